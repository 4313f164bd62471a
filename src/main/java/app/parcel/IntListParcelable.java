/*
 * Holds an int and a list and writes them as fields 2 and 3 of a field-numbered object; ids start
 * at 2, not 1. IntListParcelableCreator rebuilds the elements with ItemParcelable.CREATOR, so they
 * must be ItemParcelable instances to come back as the same type.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class IntListParcelable extends ParcelableBase {
    public static final Parcelable.Creator<IntListParcelable> CREATOR = new IntListParcelableCreator();
    public final int index;
    public final List items;

    public IntListParcelable(int index, List items) {
        this.index = index;
        this.items = items;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int index = this.index;
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 2, index);
        ParcelWriter.writeTypedList(parcel, 3, this.items, false);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
