/*
 * Holds a token, a node id and a path as a Parcelable, writing them under tags 2, 3 and 4, the
 * tags ChannelInfoCreator reads back into this constructor. equals compares all three fields,
 * hashCode uses the token alone, and toString shortens long tokens.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class ChannelInfo extends u1.a_2 implements Parcelable {
    public static final Parcelable.Creator<ChannelInfo> CREATOR = new ChannelInfoCreator();

    private final String token;
    private final String nodeId;
    private final String path;

    public ChannelInfo(String token, String nodeId, String path) {
        this.token = (String) t1.q_2.l(token);
        this.nodeId = (String) t1.q_2.l(nodeId);
        this.path = (String) t1.q_2.l(path);
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ChannelInfo)) {
            return false;
        }
        ChannelInfo channelInfo = (ChannelInfo) obj;
        return this.token.equals(channelInfo.token) && t1.o_2.a(channelInfo.nodeId, this.nodeId) && t1.o_2.a(channelInfo.path, this.path);
    }

    /**
     * Equal instances always have equal tokens, so hashing the token alone keeps hashCode
     * consistent with equals.
     */
    public final int hashCode() {
        return this.token.hashCode();
    }

    public final String toString() {
        int i = 0;
        int sum = 0;
        // The sum covers the untrimmed token, spaces included, while the length test below uses
        // the trimmed text.
        for (char c : this.token.toCharArray()) {
            sum += c;
        }
        String trimmed = this.token.trim();
        int length = trimmed.length();
        // A 30-character trimmed token prints as its first 10 characters, "...", its last 10
        // characters and "::" followed by the sum; a token of 25 characters or fewer prints whole.
        if (length > 25) {
            // Long tokens are shortened to their ends plus a character sum of the full token
            StringBuilder sb = new StringBuilder();
            sb.append(trimmed.substring(0, 10));
            sb.append("...");
            sb.append(trimmed.substring(length - 10, length));
            sb.append("::");
            sb.append(sum);
            i = length;
            trimmed = sb.toString();
        }
        String shown = trimmed;
        // i only sets the builder's starting capacity, and the builder still grows as needed.
        StringBuilder sb2 = new StringBuilder(i + 12 + String.valueOf(this.nodeId).length() + String.valueOf(this.path).length());
        sb2.append("Channel{token=");
        sb2.append(shown);
        sb2.append(", nodeId=");
        sb2.append(this.nodeId);
        sb2.append(", path=");
        sb2.append(this.path);
        sb2.append("}");
        return sb2.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = u1.c_2.a(parcel);
        u1.c_2.r(parcel, 2, this.token, false);
        u1.c_2.r(parcel, 3, this.nodeId, false);
        u1.c_2.r(parcel, 4, this.path, false);
        u1.c_2.b(parcel, start);
    }
}
