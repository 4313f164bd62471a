/*
 * Pairs an int code with a ParcelFileDescriptor as a Parcelable, written under tags 2 and 3 for
 * ParcelFdCreator to read back.
 */
package app.parcel;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

public final class ParcelFdHolder extends u1.a_2 {
    public static final Parcelable.Creator<ParcelFdHolder> CREATOR = new ParcelFdCreator();

    public final int code;
    public final ParcelFileDescriptor descriptor;

    public ParcelFdHolder(int code, ParcelFileDescriptor descriptor) {
        this.code = code;
        this.descriptor = descriptor;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int code = this.code;
        int start = u1.c_2.a(dest);
        u1.c_2.k(dest, 2, code);
        // The lowest flag bit is set before the descriptor is written, whereas the other holders
        // pass the caller's flags unchanged.
        u1.c_2.q(dest, 3, this.descriptor, flags | 1, false);
        u1.c_2.b(dest, start);
    }
}
