/*
 * Pairs an int code with a message string as a Parcelable; writeToParcel emits them under tags 2
 * and 3, matching the tags CodeMessageCreator reads.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class CodeMessageHolder extends u1.a_2 {
    public static final Parcelable.Creator<CodeMessageHolder> CREATOR = new CodeMessageCreator();

    public final int code;
    public final String message;

    /**
     * The creator passes null here when tag 3 is absent.
     */
    public CodeMessageHolder(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int code = this.code;
        int start = u1.c_2.a(dest);
        u1.c_2.k(dest, 2, code);
        u1.c_2.r(dest, 3, this.message, false);
        u1.c_2.b(dest, start);
    }
}
