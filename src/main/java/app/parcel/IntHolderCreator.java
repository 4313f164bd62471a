/*
 * Rebuilds an IntHolder from a parcel by reading tags until the position reaches size and keeping
 * the int under tag 2.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntHolderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int size = u1.b_2.z(source);
        // Remains 0 if tag 2 never appears, and takes the last value if the tag repeats.
        int code = 0;
        while (source.dataPosition() < size) {
            int header = u1.b_2.q(source);
            if (u1.b_2.k(header) != 2) {
                u1.b_2.y(source, header);
            } else {
                code = u1.b_2.s(source, header);
            }
        }
        u1.b_2.j(source, size);
        return new IntHolder(code);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IntHolder[size];
    }
}
