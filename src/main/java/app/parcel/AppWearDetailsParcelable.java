/*
 * Carries the isWatchface flag and the watchfaceCategories list and writes them into a parcel as a
 * field-numbered object, with field 1 the boolean and field 2 the string list.
 * AppWearDetailsParcelableCreator reads the same ids back, so writer and reader must change
 * together. Equality, hashing and toString all cover both fields and accept a null list.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

import safeparcel.ParcelWriter;
import safeparcel.ParcelableBase;

public final class AppWearDetailsParcelable extends ParcelableBase {
    public static final Parcelable.Creator<AppWearDetailsParcelable> CREATOR = new AppWearDetailsParcelableCreator();
    public final boolean isWatchface;
    public final List watchfaceCategories;

    public AppWearDetailsParcelable(boolean isWatchface, List watchfaceCategories) {
        this.isWatchface = isWatchface;
        this.watchfaceCategories = watchfaceCategories;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing exact classes instead of using instanceof gives the same result here, because
        // the class is final.
        if (obj != null && AppWearDetailsParcelable.class == obj.getClass()) {
            AppWearDetailsParcelable appWearDetailsParcelable = (AppWearDetailsParcelable) obj;
            return this.isWatchface == appWearDetailsParcelable.isWatchface && Objects.equals(this.watchfaceCategories, appWearDetailsParcelable.watchfaceCategories);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(Boolean.valueOf(this.isWatchface), this.watchfaceCategories);
    }

    @Override
    public final String toString() {
        return "AppWearDetailsParcelable{isWatchface=" + this.isWatchface + ", watchfaceCategories=" + String.valueOf(this.watchfaceCategories) + "}";
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        boolean isWatchface = this.isWatchface;
        // The returned start position must reach finishObjectHeader after the last field, so that
        // the object closes around fields 1 and 2.
        int start = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeBoolean(parcel, 1, isWatchface);
        ParcelWriter.writeStringList(parcel, 2, this.watchfaceCategories, false);
        ParcelWriter.finishObjectHeader(parcel, start);
    }
}
