/*
 * Map cluster item for a shore point built from a string array, whose terrain text decides between
 * two icon sets and two title wordings. getTitle returns a semicolon-separated key=value string
 * holding drawable ids and a sanitized title. A static weak reference to the main activity, shared
 * by every instance and set through setActivity, supplies strings and the weirLayer that
 * refreshOnMap and setHighlighted act on. Every use checks first that the activity is alive.
 */
package app.map2;

import com.google.maps.android.clustering.ClusterItem;

import app.map.MapStyles;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;

public class ShoreMarker implements ClusterItem {
    private final String terrain;
    private static WeakReference activityRef;
    public LatLng position;

    /**
     * p[0] and p[1] are parsed as latitude and longitude, missing ones as "0"; p[2] is the terrain
     * with HTML removed, empty when absent. Example: {"52.5", "13.4", "shore"} gives a shore
     * marker at 52.5, 13.4. A non-numeric part throws NumberFormatException.
     */
    public ShoreMarker(String[] p) {
        String s1 = "0";
        String s2 = "0";

        if (p.length > 0) {
            s1 = p[0];
        }

        if (p.length > 1) {
            s2 = p[1];
        }

        terrain = NavPoint.stripHtmlAt(p, 2);
        position = new LatLng(Double.parseDouble(s1), Double.parseDouble(s2));
    }

    public static void setActivity(MainActivity a) {
        activityRef = new WeakReference(a);
    }

    /**
     * Runs on the calling thread, unlike setHighlighted.
     */
    public static void refreshOnMap() {
        if (isActivityAlive() && activity().weirLayer != null) {
            activity().weirLayer.refresh();
        }
    }

    private static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

    private static MainActivity activity() {
        return (MainActivity) activityRef.get();
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * The title segment comes last and has no trailing ';'. Shore markers always get one, empty if
     * the activity is gone; other markers get none without the activity, leaving only resource and
     * big.
     */
    @Override
    public String getTitle() {
        String styles = "";

        if (isShore()) {
            styles += "resource=" + R.drawable.icon_location_small + ";";
            styles += "big=" + R.drawable.icon_location + ";";

            String s = "";

            if(isActivityAlive()) {
                s = activity().getResources().getString(R.string.terrain_ashore);
            }

            styles += "title=" + MapStyles.sanitize(s);

            return styles;
        }

        String buttonLabel;

        styles += "resource=" + R.drawable.icon_location2_small + ";";
        styles += "big=" + R.drawable.icon_location2 + ";";

        if(isActivityAlive()) {
            if (isFlagged()) {
                buttonLabel = activity().getResources().getString(R.string.sudoku) + " " +
                        activity().getResources().getString(R.string.error) + " " + getTerrain();

                styles += "title=" + MapStyles.sanitize(buttonLabel);

                return styles;
            }

            buttonLabel = activity().getResources().getString(R.string.sudoku) + " " + getTerrain();

            styles += "title=" + MapStyles.sanitize(buttonLabel);
        }

        return styles;
    }

    /**
     * Case-insensitive match against exactly three words; any other terrain, including an empty
     * one, counts as offshore.
     */
    public boolean isShore() {
        return terrain.equalsIgnoreCase("onshore") ||
                terrain.equalsIgnoreCase("shore") ||
                terrain.equalsIgnoreCase("land");
    }

    public boolean isFlagged() {
        return false;
    }

    public boolean isOffshore() {
        return !isShore();
    }

    public String getTerrain() {
        return terrain;
    }

    @Override
    public String getSnippet() {
        return "";
    }

    /**
     * The change runs on the UI thread. Turning highlighting off clears every item in weirLayer,
     * not just this one.
     */
    public void setHighlighted(final boolean isHighlighted) {
        if (isActivityAlive() && activity().weirLayer != null) {
            final ShoreMarker shoreMarker = this;

            activity().runOnUiThread(() -> {
                if (isHighlighted) {
                    if (!activity().weirLayer.contains(shoreMarker)) {
                        activity().weirLayer.addItem(shoreMarker);
                    }
                } else {
                    activity().weirLayer.clearItems();
                }
            });
        }
    }

}
