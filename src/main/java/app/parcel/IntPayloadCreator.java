/*
 * Rebuilds an IntPayloadHolder, reading tags until the position reaches size: tag 1 gives the code
 * and tag 2 a single ByteArrayParcelable read through its CREATOR.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntPayloadCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int size = u1.b_2.z(source);
        int code = 0;
        // Left null when tag 2 is absent, just as a code with no tag 1 stays 0.
        ByteArrayParcelable payload = null;
        while (source.dataPosition() < size) {
            int header = u1.b_2.q(source);
            int field = u1.b_2.k(header);
            if (field == 1) {
                code = u1.b_2.s(source, header);
            } else if (field != 2) {
                u1.b_2.y(source, header);
            } else {
                payload = (ByteArrayParcelable) u1.b_2.d(source, header, ByteArrayParcelable.CREATOR);
            }
        }
        u1.b_2.j(source, size);
        return new IntPayloadHolder(code, payload);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IntPayloadHolder[size];
    }
}
