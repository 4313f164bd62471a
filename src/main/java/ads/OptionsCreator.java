/*
 * Rebuilds an OptionsParcel from a Parcel by reading fields up to the end offset from the header;
 * only field 1, the flag, is read, every other field is skipped, and the flag stays false if field
 * 1 is absent.
 */
package ads;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class OptionsCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int end = ParcelReader.validateHeader(parcel);
    boolean enabled = false;
    while (parcel.dataPosition() < end)
    {
      int header = ParcelReader.readFieldHeader(parcel);
      if (ParcelReader.getFieldId(header) != 1) {
        ParcelReader.skipField(parcel, header);
      } else {
        enabled = ParcelReader.readBoolean(parcel, header);
      }
    }
    ParcelReader.ensureAtEnd(parcel, end);
    return new OptionsParcel(enabled);
  }

  public final Object[] newArray(int size) {
    return new OptionsParcel[size];
  }
}
