/*
 * Packages a listener binder, intent filters, an action and a tag as a Parcelable. The
 * package-private constructor turns a received IBinder into a WearableListener, and writeToParcel
 * turns the listener back into its binder under tag 2, followed by the filters, action and tag
 * under tags 3 to 5.
 */
package app.parcel;

import android.content.IntentFilter;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class WearableListenerRequest extends u1.a_2 {
    public static final Parcelable.Creator<WearableListenerRequest> CREATOR = new WearableListenerRequestCreator();
    public final String action;
    public final WearableListener listener;
    public final IntentFilter[] filters;
    public final String tag;

    WearableListenerRequest(IBinder binder, IntentFilter[] filters, String action, String tag) {
        WearableListener listener;
        if (binder != null) {
            // queryLocalInterface yields the local interface only when the binder lives in this
            // process; any other result is wrapped in a WearableListenerProxy. A null binder
            // leaves listener null.
            IInterface local = binder.queryLocalInterface("com.google.android.gms.wearable.internal.IWearableListener");
            listener = local instanceof WearableListener ? (WearableListener) local : new WearableListenerProxy(binder);
        } else {
            listener = null;
        }
        this.listener = listener;
        this.filters = filters;
        this.action = action;
        this.tag = tag;
    }

    public WearableListenerRequest(WearableListenerStub wearableListenerStub) {
        this.listener = wearableListenerStub;
        throw null;
    }

    public final void writeToParcel(Parcel parcel, int i) {
        WearableListenerRequest wearableListenerRequest = this;
        int start = u1.c_2.a(parcel);
        IInterface iInterface = wearableListenerRequest.listener;
        // A null listener is written as a null binder rather than dereferenced.
        u1.c_2.j(parcel, 2, iInterface == null ? null : iInterface.asBinder(), false);
        u1.c_2.u(parcel, 3, wearableListenerRequest.filters, i, false);
        u1.c_2.r(parcel, 4, wearableListenerRequest.action, false);
        u1.c_2.r(parcel, 5, wearableListenerRequest.tag, false);
        u1.c_2.b(parcel, start);
    }
}
