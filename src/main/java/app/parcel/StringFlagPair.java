/*
 * Holds a token string and an enabled flag as a Parcelable, writing them under tags 1 and 2 for
 * StringFlagCreator to read back. equals treats two pairs as equal when their tokens match, both
 * null included, and their flags match. hashCode is built from the same two fields, so equal pairs
 * hash alike.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class StringFlagPair extends u1.a_2 {
    public static final Parcelable.Creator<StringFlagPair> CREATOR = new StringFlagCreator();
    /**
     * The fields are declared in a different order from the parcel, where the token is tag 1 and
     * the flag tag 2.
     */
    private final boolean enabled;
    private final String token;

    public StringFlagPair(String token, boolean enabled) {
        this.token = token;
        this.enabled = enabled;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StringFlagPair)) {
            return false;
        }
        StringFlagPair stringFlagPair = (StringFlagPair) obj;
        // A null token equals only another null token. hashCode combines the
        // same two fields.
        return (this.token == null ? stringFlagPair.token == null : this.token.equals(stringFlagPair.token))
                && this.enabled == stringFlagPair.enabled;
    }

    public final int hashCode() {
        return t1.o_2.b(this.token, Boolean.valueOf(this.enabled));
    }

    public final void writeToParcel(Parcel parcel, int i) {
        StringFlagPair stringFlagPair = this;
        int start = u1.c_2.a(parcel);
        u1.c_2.r(parcel, 1, stringFlagPair.token, false);
        u1.c_2.c(parcel, 2, stringFlagPair.enabled);
        u1.c_2.b(parcel, start);
    }
}
