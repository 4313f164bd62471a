/*
 * Overrides onStatus with an empty body, so any Status passed in is ignored.
 */
package app.parcel;

import com.google.android.gms.common.api.Status;

final class StatusOnlyCallback extends ResultCallback {
    @Override
    public final void onStatus(Status status) {
    }
}
