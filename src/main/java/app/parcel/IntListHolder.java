/*
 * Pairs an int code with a list of items as a Parcelable, written under tags 1 and 2 so that
 * IntListCreator can read them back, rebuilding the list elements through
 * ByteArrayParcelable.CREATOR.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class IntListHolder extends u1.a_2 {
    public static final Parcelable.Creator<IntListHolder> CREATOR = new IntListCreator();

    public final int code;
    public final List items;

    public IntListHolder(int code, List items) {
        this.code = code;
        this.items = items;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int code = this.code;
        int start = u1.c_2.a(dest);
        u1.c_2.k(dest, 1, code);
        u1.c_2.v(dest, 2, this.items, false);
        u1.c_2.b(dest, start);
    }
}
