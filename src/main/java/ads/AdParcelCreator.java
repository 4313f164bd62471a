/*
 * Rebuilds an AdParcel from a Parcel by reading fields until the end offset returned by
 * validateHeader, choosing each by field number: 1 is the flag, 2 and 3 are the two binders, and
 * any other number is skipped.
 */
package ads;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class AdParcelCreator
  implements Parcelable.Creator
{
  public final Object createFromParcel(Parcel parcel)
  {
    int end = ParcelReader.validateHeader(parcel);
    boolean enabled = false;
    IBinder delegateBinder = null;
    IBinder secondaryBinder = null;

    // Fields may arrive in any order; absent ones keep false and null.
    while (parcel.dataPosition() < end)
    {
      int header = ParcelReader.readFieldHeader(parcel);
      int fieldId = ParcelReader.getFieldId(header);
      if (fieldId != 1)
        switch (fieldId)
        {
        default:
          ParcelReader.skipField(parcel, header);
          break;
        case 3:
          secondaryBinder = ParcelReader.readBinder(parcel, header);
          break;
        case 2:
          delegateBinder = ParcelReader.readBinder(parcel, header);
       }
      else
        enabled = ParcelReader.readBoolean(parcel, header);
    }
    ParcelReader.ensureAtEnd(parcel, end);
    return new AdParcel(enabled, delegateBinder, secondaryBinder);
  }

  public final Object[] newArray(int size) {
    return new AdParcel[size];
  }
}
