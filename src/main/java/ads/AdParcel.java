/*
 * Holds a flag, a remote delegate and a second binder, and writes them into a Parcel as a
 * header-framed record of numbered fields: 1 for the flag, 2 for the delegate's binder, 3 for the
 * second binder. AdParcelCreator reads the same numbers back through CREATOR, so the two files
 * must change together.
 */
package ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import adremote.RemoteDelegate;
import adremote.RemoteDelegateStub;

import parcel.AbstractParcelable;
import parcel.ParcelWriter;

public final class AdParcel
  extends AbstractParcelable
{
  public static final Parcelable.Creator<AdParcel> CREATOR = new AdParcelCreator();
  private final boolean enabled;
  private final RemoteDelegate delegate;
  private final IBinder secondaryBinder;
  
  AdParcel(boolean enabled, IBinder delegateBinder, IBinder secondaryBinder) {
    this.enabled = enabled;
    // A null binder leaves delegate null, and writeToParcel then passes null for field 2.
    delegate = (delegateBinder != null ? RemoteDelegateStub.asInterface(delegateBinder) : null);
    this.secondaryBinder = secondaryBinder;
  }

  public final void writeToParcel(Parcel parcel, int flags)
  {
    int header = ParcelWriter.beginHeader(parcel);
    ParcelWriter.writeBoolean(parcel, 1, enabled);
    IInterface currentDelegate = delegate;
    ParcelWriter.writeBinder(parcel, 2, currentDelegate == null ? null : currentDelegate.asBinder(), false);
    ParcelWriter.writeBinder(parcel, 3, secondaryBinder, false);
    ParcelWriter.finishHeader(parcel, header);
  }
}
