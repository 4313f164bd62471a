/*
 * Rebuilds an AppWearDetailsParcelable from what its writeToParcel produced. It reads field 1 as
 * the boolean and field 2 as a string list, and skips any other id. Fields may arrive in any
 * order. A field that never appears keeps its default, false or a null list.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import safeparcel.ParcelReader;

public final class AppWearDetailsParcelableCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        ArrayList arrayList = null;
        boolean isWatchface = false;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                isWatchface = ParcelReader.readBoolean(parcel, header);
            } else if (fieldId != 2) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                arrayList = ParcelReader.createStringList(parcel, header);
            }
        }
        // This check runs only after the loop has read up to end, so it sees the position the last
        // field left behind.
        ParcelReader.ensureAtEnd(parcel, end);
        return new AppWearDetailsParcelable(isWatchface, arrayList);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new AppWearDetailsParcelable[size];
    }
}
