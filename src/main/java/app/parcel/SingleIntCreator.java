/*
 * Builds a CommandEvent from the single int under tag 2, reading tags until the parcel position
 * reaches size.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class SingleIntCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel source) {
        int size = u1.b_2.z(source);
        // Defaults to 0 when tag 2 is missing; if the tag repeats, the last value is used.
        int value = 0;
        while (source.dataPosition() < size) {
            int header = u1.b_2.q(source);
            if (u1.b_2.k(header) != 2) {
                u1.b_2.y(source, header);
            } else {
                value = u1.b_2.s(source, header);
            }
        }
        u1.b_2.j(source, size);
        return new CommandEvent(value);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new CommandEvent[size];
    }
}
