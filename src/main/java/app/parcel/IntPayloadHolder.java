/*
 * Pairs an int code with one ByteArrayParcelable, writing them under tags 1 and 2 for
 * IntPayloadCreator to read back.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class IntPayloadHolder extends u1.a_2 {
    public static final Parcelable.Creator<IntPayloadHolder> CREATOR = new IntPayloadCreator();

    public final int code;
    public final ByteArrayParcelable payload;

    public IntPayloadHolder(int code, ByteArrayParcelable payload) {
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int code = this.code;
        int start = u1.c_2.a(dest);
        u1.c_2.k(dest, 1, code);
        // The caller's flags are passed along with the payload unchanged.
        u1.c_2.q(dest, 2, this.payload, flags, false);
        u1.c_2.b(dest, start);
    }
}
