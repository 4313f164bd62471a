/*
 * Rebuilds an ObjectHolder, reading tags until the position reaches size: tag 2 gives the code and
 * tag 3 an ItemData read through ItemData.CREATOR.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class ObjectHolderCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int size = u1.b_2.z(source);
        int code = 0;
        ItemData info = null;
        while (source.dataPosition() < size) {
            int header = u1.b_2.q(source);
            int field = u1.b_2.k(header);
            if (field == 2) {
                code = u1.b_2.s(source, header);
            } else if (field != 3) {
                u1.b_2.y(source, header);
            } else {
                info = (ItemData) u1.b_2.d(source, header, ItemData.CREATOR);
            }
        }
        u1.b_2.j(source, size);
        return new ObjectHolder(code, info);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ObjectHolder[size];
    }
}
