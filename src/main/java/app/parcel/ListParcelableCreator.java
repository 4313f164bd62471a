/*
 * Rebuilds a ListParcelable from three numbered fields: id 1 is an int, id 2 a list decoded with
 * ListItemParcelable.CREATOR, and id 3 a nested ListDetailParcelable decoded with its own CREATOR.
 * Unknown ids are skipped. The stub uses this type for code 40 before calling onNodeListChanged.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import safeparcel.ParcelReader;

public final class ListParcelableCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        ArrayList arrayList = null;
        // value stays 0 and both references stay null unless their fields appear, so the
        // ListParcelable constructor can receive null for the list and for the detail.
        int value = 0;
        ListDetailParcelable detail = null;
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                value = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                arrayList = ParcelReader.createTypedList(parcel, header, ListItemParcelable.CREATOR);
            } else if (fieldId != 3) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                detail = (ListDetailParcelable) ParcelReader.createParcelable(parcel, header, ListDetailParcelable.CREATOR);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new ListParcelable(value, arrayList, detail);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new ListParcelable[size];
    }
}
