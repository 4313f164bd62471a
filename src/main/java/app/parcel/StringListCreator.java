/*
 * Builds an ItemParcelable from a string under tag 2 and a list of ItemData under tag 3, read
 * through ItemData.CREATOR until the position reaches size.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class StringListCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel source) {
        int size = u1.b_2.z(source);
        // Both stay null when their tags are absent, and the constructor receives them in
        // string-then-list order.
        String morePages = null;
        ArrayList items = null;
        while (source.dataPosition() < size) {
            int header = u1.b_2.q(source);
            int field = u1.b_2.k(header);
            if (field == 2) {
                morePages = u1.b_2.e(source, header);
            } else if (field != 3) {
                u1.b_2.y(source, header);
            } else {
                items = u1.b_2.i(source, header, ItemData.CREATOR);
            }
        }
        u1.b_2.j(source, size);
        return new ItemParcelable(morePages, items);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ItemParcelable[size];
    }
}
