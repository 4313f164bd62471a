/*
 * Carries an int code, a long timestamp and a list of items as a Parcelable, written under tags 2,
 * 3 and 4, the tags TimedListCreator reads, where it rebuilds the list as TimedItem objects.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class TimedListHolder extends u1.a_2 {
    public static final Parcelable.Creator<TimedListHolder> CREATOR = new TimedListCreator();

    public final int code;
    public final long timestamp;
    public final List items;

    public TimedListHolder(int code, long timestamp, List items) {
        this.code = code;
        this.timestamp = timestamp;
        this.items = items;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int code = this.code;
        int start = u1.c_2.a(dest);
        u1.c_2.k(dest, 2, code);
        // The timestamp is a long, so it goes through a different write call from the int code.
        u1.c_2.o(dest, 3, this.timestamp);
        u1.c_2.v(dest, 4, this.items, false);
        u1.c_2.b(dest, start);
    }
}
