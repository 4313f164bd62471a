/*
 * Rebuilds a TimedListHolder, reading tags until the position reaches size: tag 2 gives the int
 * code, tag 3 a long timestamp and tag 4 a list of TimedItem read through TimedItem.CREATOR.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class TimedListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int size = u1.b_2.z(source);
        int code = 0;
        // Code, timestamp and list default to 0, 0 and null when their tags are missing.
        long timestamp = 0;
        ArrayList items = null;
        while (source.dataPosition() < size) {
            int header = u1.b_2.q(source);
            int field = u1.b_2.k(header);
            if (field == 2) {
                code = u1.b_2.s(source, header);
            } else if (field == 3) {
                timestamp = u1.b_2.v(source, header);
            } else if (field != 4) {
                u1.b_2.y(source, header);
            } else {
                items = u1.b_2.i(source, header, TimedItem.CREATOR);
            }
        }
        u1.b_2.j(source, size);
        return new TimedListHolder(code, timestamp, items);
    }

    @Override
    public final Object[] newArray(int size) {
        return new TimedListHolder[size];
    }
}
