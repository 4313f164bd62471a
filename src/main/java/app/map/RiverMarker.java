/*
 * Builds a clusterable map marker for a river depth reading from a row of text columns. It works
 * the same way as the facility marker. A shared weak MainActivity reference supplies string
 * resources and the shoal layer. getTitle encodes style values as "key=value;" pairs, and
 * setHighlighted and refresh forward to that layer on the UI thread.
 */
package app.map;

import com.google.maps.android.clustering.ClusterItem;
import app.map2.NavPoint;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;

public class RiverMarker implements ClusterItem {

    /**
     * Static and weak, shared by every depth marker; null until setActivity runs.
     */
    private static WeakReference activityRef;

    public LatLng position;
    public double depth;
    public String note;
    public NavPoint river;

    // columns: lat, lon, depth, note
    public RiverMarker(String[] columns, NavPoint river) {
        // Absent coordinate columns default to "0", so the marker sits at 0,0 rather than failing
        // on the index.
        String lat = "0", lon = "0";
        if (columns.length > 0) lat = columns[0];
        if (columns.length > 1) lon = columns[1];
        // This local holds the depth column, not the note. An empty depth becomes 0, which
        // getSnippet shows as the no-depth text; non-numeric text throws NumberFormatException.
        String note = NavPoint.stripHtmlAt(columns, 2);
        this.depth = note.isEmpty() ? 0 : Double.parseDouble(note);
        this.note = NavPoint.stripHtmlAt(columns, 3);
        this.river = river;
        position = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    public String getName() {
        // Every depth marker gets the same name from one string resource; it needs setActivity
        // first.
        return getActivity().getResources().getString(2131952506);
    }

    // title carries "key=value;" pairs for the marker renderer
    @Override
    public String getTitle() {
        // Unlike the facility title there are no optional image or hours pairs, only the two
        // resource ids, the river and the title.
        String styleParams = "resource=2131231328;big=2131231329;";
        styleParams += "river=" + MapStyles.sanitize(river.getNodeType().getDisplayName()) + ";";
        styleParams += "title=" + MapStyles.sanitize(getName());
        return styleParams;
    }

    @Override
    public String getSnippet() {
        Resources r = getActivity().getResources();
        String s = "";
        // A depth of exactly 0, which includes a missing depth column, picks the alternate string
        // instead of a labelled value formatted by AppState.formatLength.
        if (depth != 0) {
            s += r.getString(2131951903) + ": " + AppState.formatLength(depth);
        }
        else {
            s += r.getString(2131952749);
        }
        return s.trim();
    }

    public void setHighlighted(boolean highlight) {
        if (!hasActivity()) return;
        if (getActivity().shoalLayer == null) return;
        // A true argument highlights this marker on the shoal layer unless it is already
        // highlighted; false clears the layer's highlight whichever marker holds it.
        RiverMarker ml = this;
        getActivity().runOnUiThread(() -> {
            if (highlight) {
                if (!getActivity().shoalLayer.isHighlighted(ml))
                    getActivity().shoalLayer.highlight(ml);
            }
            else {
                getActivity().shoalLayer.clearHighlight();
            }
        });
    }

    /**
     * Asks the shoal layer to redraw, and does nothing before setActivity or while that layer is
     * null.
     */
    public static void refresh() {
        if (!hasActivity()) return;
        if (getActivity().shoalLayer == null) return;
        getActivity().shoalLayer.refresh();
    }

    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    private static boolean hasActivity() {
        return activityRef != null && activityRef.get() != null;
    }

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }
}
