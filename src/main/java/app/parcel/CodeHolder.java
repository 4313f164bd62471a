/*
 * Carries one int code as a Parcelable, writing it under tag 2, the only tag CodeHolderCreator
 * keeps when rebuilding it.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class CodeHolder extends u1.a_2 {
    public static final Parcelable.Creator<CodeHolder> CREATOR = new CodeHolderCreator();

    public final int code;

    public CodeHolder(int code) {
        this.code = code;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int code = this.code;
        int start = u1.c_2.a(dest);
        u1.c_2.k(dest, 2, code);
        u1.c_2.b(dest, start);
    }
}
