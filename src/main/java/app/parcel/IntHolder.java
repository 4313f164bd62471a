/*
 * Carries one int code as a Parcelable written under tag 2, the tag IntHolderCreator reads back;
 * it is laid out the same way as CodeHolder.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntHolder extends u1.a_2 {
    public static final Parcelable.Creator<IntHolder> CREATOR = new IntHolderCreator();
    public final int code;

    public IntHolder(int i) {
        this.code = i;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = u1.c_2.a(parcel);
        u1.c_2.k(parcel, 2, this.code);
        u1.c_2.b(parcel, start);
    }
}
