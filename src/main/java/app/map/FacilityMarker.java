/*
 * Turns one row of text columns into a clusterable map marker for a facility, tied to the NavPoint
 * it belongs to. The constructor reads the coordinates and strips HTML from the text columns.
 * getTitle packs style and display values into a "key=value;" string, and getSnippet builds the
 * info text. A weakly held MainActivity is set through setActivity and shared by every instance.
 * It supplies string resources and the slipway layer that setHighlighted and refresh forward to.
 */
package app.map;

import com.google.maps.android.clustering.ClusterItem;
import app.map2.NavPoint;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;

public class FacilityMarker implements ClusterItem {

    /**
     * Static and weak, so all markers share one activity without keeping it alive; it stays null
     * until setActivity runs.
     */
    private static WeakReference activityRef;

    public LatLng position;
    public String category, facilityName, description, fee, openingHours, imageName;
    public NavPoint river;

    // columns: lat, lon, category, name, description, fee, opening hours, image
    public FacilityMarker(String[] columns, NavPoint river) {
        // Missing coordinate columns default to "0", so a short row lands at 0,0 instead of
        // failing on the index; non-numeric text still makes parseDouble throw at the end of the
        // constructor.
        String lat = "0", lon = "0";
        if (columns.length > 0) lat = columns[0];
        if (columns.length > 1) lon = columns[1];
        this.category = NavPoint.stripHtmlAt(columns, 2);
        this.facilityName = NavPoint.stripHtmlAt(columns, 3);
        this.description = NavPoint.stripHtmlAt(columns, 4);
        this.fee = NavPoint.stripHtmlAt(columns, 5);
        // Without a live activity the fee keeps its raw text, because the replacement comes from a
        // string resource. Matching ignores case, so "Free" or "NO" are replaced but "free of
        // charge" is not.
        if (hasActivity()) {
            if (this.fee.equalsIgnoreCase("no") || this.fee.equalsIgnoreCase("none") || this.fee.equalsIgnoreCase("no fee") || this.fee.equalsIgnoreCase("free")) {
                this.fee = getActivity().getResources().getString(2131951986);
            }
        }
        this.openingHours = NavPoint.stripHtmlAt(columns, 6);
        this.imageName = NavPoint.stripHtmlAt(columns, 7);
        this.river = river;
        this.position = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    /**
     * Falls back to a fixed string resource when the name column was empty; this path needs
     * setActivity to have run first.
     */
    public String getName() {
        if (facilityName != null && !facilityName.isEmpty())
            return facilityName;
        return getActivity().getResources().getString(2131952664);
    }

    // title carries "key=value;" pairs for the marker renderer
    @Override
    public String getTitle() {
        // Image and opening hours are added only when longer than five characters, so "8-18" is
        // dropped while "08:00-18:00" is kept. The title pair comes last and has no trailing
        // semicolon.
        String styleParams = "resource=2131231371;big=2131231372;";
        if (imageName != null && imageName.length() > 5) {
            styleParams += "image=" + MapStyles.sanitize(imageName) + ";";
        }
        if (openingHours != null && openingHours.length() > 5) {
            styleParams += "openinghours=" + MapStyles.sanitize(openingHours) + ";";
        }
        styleParams += "river=" + MapStyles.sanitize(river.getNodeType().getDisplayName()) + ";";
        styleParams += "title=" + MapStyles.sanitize(getName());
        return styleParams;
    }

    @Override
    public String getSnippet() {
        String s = "";
        // Needs setActivity to have run, since the fee label is a string resource; trim removes
        // any edge whitespace left by the NavPoint joins.
        Resources r = getActivity().getResources();
        s = NavPoint.appendText(s, description);
        s = NavPoint.joinTextWithLabel(s, r.getString(2131951977), fee);
        return s.trim();
    }

    public void setHighlighted(boolean highlight) {
        if (!hasActivity()) return;
        if (getActivity().slipwayLayer == null) return;
        // The lambda runs later on the UI thread. A true argument highlights this marker only if
        // it is not already highlighted; false clears whatever the layer highlights, not just this
        // marker.
        FacilityMarker ml = this;
        getActivity().runOnUiThread(() -> {
            if (highlight) {
                if (!getActivity().slipwayLayer.isHighlighted(ml))
                    getActivity().slipwayLayer.highlight(ml);
            }
            else {
                getActivity().slipwayLayer.clearHighlight();
            }
        });
    }

    /**
     * Asks the slipway layer to redraw, and does nothing before setActivity or while that layer is
     * null.
     */
    public static void refresh() {
        if (!hasActivity()) return;
        if (getActivity().slipwayLayer == null) return;
        getActivity().slipwayLayer.refresh();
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
