/*
 * Rebuilds an IntListHolder, reading tags until the position reaches size: tag 1 gives the int
 * code and tag 2 a list built with ByteArrayParcelable.CREATOR.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class IntListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int size = u1.b_2.z(source);
        int code = 0;
        // Stays null when tag 2 is absent, so IntListHolder.items can be null; the code stays 0
        // without tag 1.
        ArrayList items = null;
        while (source.dataPosition() < size) {
            int header = u1.b_2.q(source);
            int field = u1.b_2.k(header);
            if (field == 1) {
                code = u1.b_2.s(source, header);
            } else if (field != 2) {
                u1.b_2.y(source, header);
            } else {
                items = u1.b_2.i(source, header, ByteArrayParcelable.CREATOR);
            }
        }
        u1.b_2.j(source, size);
        return new IntListHolder(code, items);
    }

    @Override
    public final Object[] newArray(int size) {
        return new IntListHolder[size];
    }
}
