/*
 * Turns one split text record into a clusterable map marker for a river kilometre point, with
 * latitude, longitude and distance parsed from its first three fields. A static weak reference to
 * the main activity, shared by all instances and set by attach, is the only route to resources and
 * the activity's milestoneLayer. Attach must be called before getLabel, refresh or updateOnMap can
 * work. getTitle packs icon ids, waterway name and label into semicolon-separated key=value pairs.
 * getSnippet gives the waterway name and the kilometre value on two lines.
 */
package app.map;

import com.google.maps.android.clustering.ClusterItem;

import com.google.android.gms.maps.model.LatLng;

import app.map2.NavPoint;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;

public class KmMarker implements ClusterItem {
    /**
     * Weak, so that markers do not keep the activity alive; it stays null until attach runs.
     */
    private static WeakReference activityRef;

    private static MainActivity activity() { return (MainActivity) activityRef.get(); }
    private static boolean isAttached() {
        return activityRef != null && activityRef.get() != null;
    }

    public static void attach(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }

    static public void refresh() {
        if (!isAttached() || activity().milestoneLayer == null) return;
        activity().milestoneLayer.redraw();
    }

    public NavPoint river;
    public double distanceKm;
    public LatLng position;

    public KmMarker(String[] parts, NavPoint navPoint) {
        // Missing fields default to "0", so a record that is too short ends up at position (0,0).
        String lat = parts.length > 0 ? parts[0] : "0";
        String lng = parts.length > 1 ? parts[1] : "0";
        // Decimal commas are turned into points, so "12,5" parses as 12.5.
        String distance = NavPoint.stripHtmlAt(parts, 2).replace(",", ".");

        river = navPoint;
        try {
            distanceKm = !distance.isEmpty() ? Double.parseDouble(distance) : 0;
        } catch (Exception e) {
            distanceKm = 0;
        }
        try {
            position = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        } catch (Exception e) {
            position = new LatLng(0, 0);
        }
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        // marker icon ids, waterway and title, encoded as key=value pairs
        String title = "resource=2131231109;big=2131231110;";
        title = title + "river=" + MapStyles.sanitize(river.getNodeType().getDisplayName()) + ";";
        title = title + "title=" + MapStyles.sanitize(getLabel()) + ";";
        title = title + "noimage=true";
        return title;
    }

    public String getLabel() {
        return activity().getResources().getString(2131952188);
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    @Override
    public String getSnippet() {
        // A trailing ".0" is dropped, so 12.0 is shown as "KM 12" while 12.5 stays "KM 12.5".
        String info = String.valueOf(distanceKm).replaceAll("\\.0$", "");
        info = river.getNodeType().getDisplayName() + "\r\n" + "KM " + info;
        return info.trim();
    }

    public void updateOnMap(boolean withUpdates) {
        if (!isAttached() || activity().milestoneLayer == null) {
            return;
        }
        KmMarker marker = this;
        // The layer is changed on the UI thread. Passing false clears the whole layer, not only
        // this marker.
        activity().runOnUiThread(() -> {
            if (withUpdates) {
                // The contains check keeps a marker from being added twice when this is called
                // repeatedly.
                if (!activity().milestoneLayer.contains(marker)) {
                    activity().milestoneLayer.add(marker);
                }
            } else {
                activity().milestoneLayer.clear();
            }
        });
    }
}
