/*
 * Builds a ChunkEvent from two ints read under tags 2 and 3, which go to its constructor in that
 * order.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class PairCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int size = u1.b_2.z(source);
        // Both default to 0, so a parcel missing either tag still yields a ChunkEvent; a repeated
        // tag keeps its last value.
        int a = 0;
        int b = 0;
        while (source.dataPosition() < size) {
            int header = u1.b_2.q(source);
            int field = u1.b_2.k(header);
            if (field == 2) {
                a = u1.b_2.s(source, header);
            } else if (field != 3) {
                u1.b_2.y(source, header);
            } else {
                b = u1.b_2.s(source, header);
            }
        }
        u1.b_2.j(source, size);
        return new ChunkEvent(a, b);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ChunkEvent[size];
    }
}
