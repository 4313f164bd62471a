/*
 * Rebuilds a ParcelFdHolder, reading tags until the position reaches size: tag 2 gives the code
 * and tag 3 a ParcelFileDescriptor read through ParcelFileDescriptor.CREATOR.
 */
package app.parcel;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public final class ParcelFdCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int size = u1.b_2.z(source);
        int code = 0;
        // Stays null when tag 3 is absent, so users of the holder must allow for a missing
        // descriptor.
        ParcelFileDescriptor descriptor = null;
        while (source.dataPosition() < size) {
            int header = u1.b_2.q(source);
            int field = u1.b_2.k(header);
            if (field == 2) {
                code = u1.b_2.s(source, header);
            } else if (field != 3) {
                u1.b_2.y(source, header);
            } else {
                descriptor = (ParcelFileDescriptor) u1.b_2.d(source, header, ParcelFileDescriptor.CREATOR);
            }
        }
        u1.b_2.j(source, size);
        return new ParcelFdHolder(code, descriptor);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelFdHolder[size];
    }
}
