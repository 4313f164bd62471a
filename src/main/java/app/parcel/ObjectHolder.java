/*
 * Pairs an int code with one ItemData as a Parcelable, writing them under tags 2 and 3 for
 * ObjectHolderCreator to read back. The caller's flags pass along with the ItemData unchanged.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class ObjectHolder extends u1.a_2 {
    public static final Parcelable.Creator<ObjectHolder> CREATOR = new ObjectHolderCreator();

    public final int code;
    public final ItemData info;

    public ObjectHolder(int code, ItemData info) {
        this.code = code;
        this.info = info;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int code = this.code;
        int start = u1.c_2.a(dest);
        u1.c_2.k(dest, 2, code);
        u1.c_2.q(dest, 3, this.info, flags, false);
        u1.c_2.b(dest, start);
    }
}
