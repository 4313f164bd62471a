/*
 * Client-side binder proxy for the wearable listener interface; it adds nothing beyond the
 * descriptor given to its base.
 */
package app.parcel;

import android.os.IBinder;

import binder.BaseProxy;

public final class WearableListenerProxy extends BaseProxy implements WearableListener {
    WearableListenerProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.wearable.internal.IWearableListener");
    }
}
