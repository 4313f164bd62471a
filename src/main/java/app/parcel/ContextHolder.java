/*
 * Wraps an Android Context in a public final field that only the constructor sets.
 */
package app.parcel;

import android.content.Context;

public final class ContextHolder implements M1.g_2 {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
