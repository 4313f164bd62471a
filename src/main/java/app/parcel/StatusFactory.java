/*
 * Builds a Status from an int code plus a second value derived from that same code.
 */
package app.parcel;

import com.google.android.gms.common.api.Status;

public abstract class StatusFactory {
    public static Status statusFromCode(int code) {
        return new Status(code, W1.k_2.a(code));
    }
}
