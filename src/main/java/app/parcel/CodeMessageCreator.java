/*
 * Rebuilds a CodeMessageHolder by reading tags until the position reaches size, taking tag 2 as
 * the int code and tag 3 as the message.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class CodeMessageCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int size = u1.b_2.z(source);
        int code = 0;
        String message = null;
        while (source.dataPosition() < size) {
            int header = u1.b_2.q(source);
            int field = u1.b_2.k(header);
            if (field == 2) {
                code = u1.b_2.s(source, header);
            } else if (field != 3) {
                u1.b_2.y(source, header);
            } else {
                message = u1.b_2.e(source, header);
            }
        }
        u1.b_2.j(source, size);
        return new CodeMessageHolder(code, message);
    }

    @Override
    public final Object[] newArray(int size) {
        return new CodeMessageHolder[size];
    }
}
