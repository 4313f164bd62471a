/*
 * Carries one boolean and writes it as field 1 of a header-framed record, the layout
 * OptionsCreator reads back through CREATOR.
 */
package ads;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.AbstractParcelable;
import parcel.ParcelWriter;

public final class OptionsParcel
  extends AbstractParcelable
{
  public static final Parcelable.Creator<OptionsParcel> CREATOR = new OptionsCreator();

  private final boolean enabled;

  OptionsParcel(boolean enabled)
  {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public final void writeToParcel(Parcel parcel, int flags) {
    int header = ParcelWriter.beginHeader(parcel);
    ParcelWriter.writeBoolean(parcel, 1, isEnabled());
    ParcelWriter.finishHeader(parcel, header);
  }
}
