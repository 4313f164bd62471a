/*
 * Rebuilds a StringFlagPair, reading tags until the position reaches size: tag 1 gives the token
 * string and tag 2 the enabled flag.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringFlagCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int size = u1.b_2.z(parcel);
        // Without tag 2 the flag stays false, and without tag 1 the token stays null, a value
        // StringFlagPair.equals handles.
        boolean enabled = false;
        String token = null;
        while (parcel.dataPosition() < size) {
            int header = u1.b_2.q(parcel);
            int field = u1.b_2.k(header);
            if (field == 1) {
                token = u1.b_2.e(parcel, header);
            } else if (field != 2) {
                u1.b_2.y(parcel, header);
            } else {
                enabled = u1.b_2.l(parcel, header);
            }
        }
        u1.b_2.j(parcel, size);
        return new StringFlagPair(token, enabled);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringFlagPair[size];
    }
}
