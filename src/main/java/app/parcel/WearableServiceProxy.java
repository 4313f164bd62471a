/*
 * Client-side binder proxy for the wearable service. Each method takes a request parcel from the
 * base and writes the caller's callbacks binder first, then any further arguments. It then sends
 * the parcel under a fixed transaction code, 16, 15 or 12, and reads back any remote exception.
 */
package app.parcel;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import binder.BaseProxy;
import binder.ParcelUtil;

public final class WearableServiceProxy extends BaseProxy implements IInterface {
    WearableServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.wearable.internal.IWearableService");
    }

    public final void addListener(WearableCallbacks wearableCallbacks, WearableListenerRequest wearableListenerRequest) throws RemoteException {
        Parcel data = obtainRequest();
        // The callbacks object must itself be an IBinder, or this cast throws ClassCastException
        // before anything is sent.
        data.writeStrongBinder((IBinder) wearableCallbacks);
        ParcelUtil.writeParcelable(data, wearableListenerRequest);
        transactAndReadException(16, data);
    }

    public final void removeListener(WearableCallbacks wearableCallbacks) throws RemoteException {
        Parcel data = obtainRequest();
        data.writeStrongBinder((IBinder) wearableCallbacks);
        transactAndReadException(15, data);
    }

    public final void sendMessage(WearableCallbacks wearableCallbacks, String str, String str2, byte[] bArr) throws RemoteException {
        Parcel data = obtainRequest();
        data.writeStrongBinder((IBinder) wearableCallbacks);
        data.writeString(str);
        data.writeString(str2);
        // sendMessage writes its arguments in the order binder, two strings, byte array, and the
        // bytes go in as given.
        data.writeByteArray(bArr);
        transactAndReadException(12, data);
    }
}
