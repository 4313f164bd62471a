/*
 * Cluster item for a point parsed from a string array. The array holds latitude and longitude,
 * then description, address, phone, opening hours, number and image, each stripped of HTML by
 * NavPoint. getTitle packs drawable ids and selected fields into a semicolon-separated key=value
 * string; getSnippet joins address and phone with a label. Both read resources from the activity
 * set through setActivity, so they need it alive. setHighlighted adds this marker to, or clears,
 * the activity's fuelStationLayer on the UI thread.
 */
package app.map;

import com.google.maps.android.clustering.ClusterItem;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;

import app.map2.NavPoint;

public class PortMarker implements ClusterItem {
    public LatLng position;
    public String description;
    public String image;
    public String address;
    public String openingHours;
    public String phone;
    public String number;
    public NavPoint dataSource;
    private static WeakReference activityRef;

    /**
     * Missing coordinates default to "0"; non-numeric ones throw NumberFormatException from
     * parseDouble. For example, {"53.5", "9.9"} gives (53.5, 9.9), and text fields 2 to 7 come
     * from stripHtmlAt.
     */
    public PortMarker(String[] p, NavPoint d) {
        String sz_y = "0";
        if (p.length > 0) {
            sz_y = p[0];
        }
        String sz_x = "0";
        if (p.length > 1) {
            sz_x = p[1];
        }
        this.description = NavPoint.stripHtmlAt(p, 2);
        this.address = NavPoint.stripHtmlAt(p, 3);
        this.phone = NavPoint.stripHtmlAt(p, 4);
        this.openingHours = NavPoint.stripHtmlAt(p, 5);
        this.number = NavPoint.stripHtmlAt(p, 6);
        this.image = NavPoint.stripHtmlAt(p, 7);
        this.dataSource = d;
        this.position = new LatLng(Double.parseDouble(sz_y), Double.parseDouble(sz_x));
    }

    private static MainActivity getActivity() { return (MainActivity)activityRef.get(); }
    private static boolean isActivityAlive() { return activityRef != null && activityRef.get() != null; }

    /**
     * An empty or null description falls back to the R.string.filling text, which needs a live
     * activity.
     */
    public String getDisplayName() {
        if (this.description != null && !this.description.isEmpty()) {
            return this.description;
        }
        return getActivity().getResources().getString(R.string.filling);
    }

    /**
     * Selecting adds this marker only if the layer lacks it, so repeated calls do not duplicate
     * it. Deselecting clears every marker in the layer, not just this one.
     */
    public void setHighlighted(boolean selected) {
        if (isActivityAlive() && getActivity().fuelStationLayer != null) {
            final PortMarker marker = this;
            getActivity().runOnUiThread(() -> {
                if (selected) {
                    if (!getActivity().fuelStationLayer.hasMarker(marker)) {
                        getActivity().fuelStationLayer.addMarker(marker);
                    }
                } else {
                    getActivity().fuelStationLayer.clearMarkers();
                }
            });
        }
    }

    /**
     * The address is appended to an empty string, then joined with the phone under the
     * marker_snippet label, and the whole is trimmed.
     */
    @Override
    public String getSnippet() {
        String snippet = "";
        Resources res = getActivity().getResources();
        snippet = NavPoint.joinTextWithLabel(NavPoint.appendText(snippet, this.address), res.getString(R.string.marker_snippet), this.phone);
        return snippet.trim();
    }

    public static void refreshMapMarker() {
        if (isActivityAlive() && getActivity().fuelStationLayer != null) {
            getActivity().fuelStationLayer.refresh();
        }
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    @Override
    public LatLng getPosition() {
        return this.position;
    }

    @Override
    public String getTitle() {
        // Encodes the marker data as key=value pairs
        String r = "resource=" + R.drawable.filling_marker + ";big=" + R.drawable.filling_marker_big + ";";

        // A field of five characters or fewer is left out, e.g. a five-digit number.
        if (this.image != null && this.image.length() > 5)
            r += "image=" + MapStyles.sanitize(this.image) + ";";
        if (this.number != null && this.number.length() > 5)
            r += "number=" + MapStyles.sanitize(this.number) + ";";
        if (this.openingHours != null && this.openingHours.length() > 5)
            r += "openinghours=" + MapStyles.sanitize(this.openingHours) + ";";
        // dataSource must be non-null, since its node type supplies the river entry.
        r += "river=" + MapStyles.sanitize(this.dataSource.getNodeType().getDisplayName()) + ";";
        // The title comes last and carries no trailing ";".
        r += "title=" + MapStyles.sanitize(this.getDisplayName());
        return r;
    }

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }
}
