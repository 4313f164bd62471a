/*
 * Decodes IntListParcelable. Field id 2 gives index, and id 3 gives a list whose elements are
 * rebuilt with ItemParcelable.CREATOR. Any other id, including 1, is skipped. Without field 3 the
 * list stays null rather than empty, and without field 2 index stays 0.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import safeparcel.ParcelReader;

public final class IntListParcelableCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        int index = 0;
        ArrayList arrayList = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            // These ids must match writeToParcel's 2 and 3; a mismatch sends that field to
            // skipUnknownField without an error.
            if (fieldId == 2) {
                index = ParcelReader.readInt(parcel, header);
            } else if (fieldId != 3) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                arrayList = ParcelReader.createTypedList(parcel, header, ItemParcelable.CREATOR);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new IntListParcelable(index, arrayList);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new IntListParcelable[size];
    }
}
