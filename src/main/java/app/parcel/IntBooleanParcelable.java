/*
 * Pairs an int index with a boolean enabled flag and writes them into a parcel as fields 1 and 2
 * of a field-numbered object; IntBooleanParcelableCreator reads them back by the same ids.
 * Equality and hashing both use the two fields, so equal values give equal hashes.
 * WearableCallbacksStub decodes this type for code 46 and passes it to onFlagChanged.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class IntBooleanParcelable extends ParcelableBase {
    public static final Parcelable.Creator<IntBooleanParcelable> CREATOR = new IntBooleanParcelableCreator();
    public final boolean enabled;
    public final int index;

    public IntBooleanParcelable(int index, boolean enabled) {
        this.index = index;
        this.enabled = enabled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, so no separate null check is needed.
        if (!(obj instanceof IntBooleanParcelable)) {
            return false;
        }
        IntBooleanParcelable intBooleanParcelable = (IntBooleanParcelable) obj;
        return this.index == intBooleanParcelable.index && this.enabled == intBooleanParcelable.enabled;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(Integer.valueOf(this.index), Boolean.valueOf(this.enabled));
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int index = this.index;
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, index);
        ParcelWriter.writeBoolean(parcel, 2, this.enabled);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
