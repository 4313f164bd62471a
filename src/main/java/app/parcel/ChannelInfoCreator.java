/*
 * Rebuilds a ChannelInfo from a parcel by reading tagged fields until the parcel position reaches
 * size, keeping the fields tagged 2, 3 and 4 as token, node id and path.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class ChannelInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int size = u1.b_2.z(source);
        String token = null;
        String nodeId = null;
        String path = null;
        while (source.dataPosition() < size) {
            int header = u1.b_2.q(source);
            int field = u1.b_2.k(header);
            if (field == 2) {
                token = u1.b_2.e(source, header);
            } else if (field == 3) {
                nodeId = u1.b_2.e(source, header);
            } else if (field != 4) {
                u1.b_2.y(source, header);
            } else {
                path = u1.b_2.e(source, header);
            }
        }
        u1.b_2.j(source, size);
        return new ChannelInfo(token, nodeId, path);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ChannelInfo[size];
    }
}
