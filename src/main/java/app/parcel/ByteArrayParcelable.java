/*
 * Wraps a byte array and writes it into a parcel as field 1 of a field-numbered object, which
 * ByteArrayParcelableCreator reads back.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class ByteArrayParcelable extends ParcelableBase {
    public static final Parcelable.Creator<ByteArrayParcelable> CREATOR = new ByteArrayParcelableCreator();
    private final byte[] bytes;

    public ByteArrayParcelable(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        byte[] bArr = this.bytes;
        int start = ParcelWriter.beginObjectHeader(parcel);
        // The array is cloned before writing, so bytes must not be null here, or clone throws
        // NullPointerException.
        ParcelWriter.writeByteArray(parcel, 1, (byte[]) bArr.clone(), false);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
