/*
 * Represents a weir read from a property row of latitude, longitude and name, shown as an item in
 * the activity's weir cluster. A static weak reference to the activity, set through
 * updateActivity, is checked before use. Without it, the marker methods do nothing and the title
 * falls back to shorter text. Names meaning shore mark an entry as not a real weir, which changes
 * its icon and title.
 */
package de.valrovan.navship.routing;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.progressing.MarkerProgressing;

import java.lang.ref.WeakReference;

public class Weir implements ClusterItem {

    /**
     * Static and weak, shared by all weirs; null until updateActivity is called.
     */
    private static WeakReference<MainActivity> mainActivity;
    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    public static void updateActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    private final String name;

    public LatLng originCoordinates;

    /**
     * Missing latitude or longitude columns default to "0", giving the (0, 0) position that
     * WayPoint.isEmpty checks for. A non-numeric value makes Double.parseDouble throw
     * NumberFormatException. The name is the cleaned third column, or "" when absent.
     */
    public Weir(String[] properties) {
        String lat = (properties.length > 0) ? properties[0] : "0";
        String lon = (properties.length > 1) ? properties[1] : "0";

        name = WayPoint.getCleanProperty(properties, 2);
        originCoordinates = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
    }

    public String getName() {
        return name;
    }

    /**
     * The cluster change runs on the UI thread. Showing updates the item and adds it only when
     * updateItem reports it missing. Hiding clears every item in the weir cluster, not only this
     * weir.
     */
    public void showMarker(boolean show) {
        if (isValidInstance()) {
            if (getInstance().weirCluster != null) {
                final Weir weir = this;
                getInstance().runOnUiThread(() -> {
                    if (show) {
                        if (!getInstance().weirCluster.updateItem(weir))
                            getInstance().weirCluster.addItem(weir);
                    } else {
                        getInstance().weirCluster.clearItems();
                    }
                });
            }
        }
    }

    /**
     * Re-clusters the items present; does nothing without a live activity or cluster.
     */
    public static void cluster() {
        if (isValidInstance()) {
            if (getInstance().weirCluster != null) {
                getInstance().weirCluster.cluster();
            }
        }
    }

    @Override
    public LatLng getPosition() {
        return originCoordinates;
    }

    @Override
    public String getTitle() {
        // Builds "resource=<drawable id>;title=<text>". Shore entries use the dock icon and the
        // localized onshore text, which is empty without an activity. Other entries use the
        // floodgate icon with the localized weir text and the name, with the localized "at"
        // between them when isApprox is true. With no live activity, a real weir gets
        // "resource=...;" and no title.
        return (
                (isOnShore()) ? "resource=" + R.drawable.ic_dock_light + ";title=" + MarkerProgressing.cleanMarkerTitle((isValidInstance()) ? getInstance().getResources().getString(R.string.onShore) : "")
                        :
                        ((isValidInstance()) ? (
                                isApprox() ? ("resource=" + R.drawable.ic_floodgate_light + ";title=" + MarkerProgressing.cleanMarkerTitle(getInstance().getResources().getString(R.string.weir) + " " + getInstance().getResources().getString(R.string.at) + " " + getName()))
                                        : ("resource=" + R.drawable.ic_floodgate_light + ";title=" + MarkerProgressing.cleanMarkerTitle(getInstance().getResources().getString(R.string.weir) + " " + getName())))
                                : "resource=" + R.drawable.ic_floodgate_light + ";")
        );
    }

    public boolean isRealWeir() {
        return (!isOnShore());
    }

    /**
     * Exact matches only, ignoring case: "onshore", "Shore" or "LAND" count, but "on shore" does
     * not.
     */
    public boolean isOnShore() {
        return (name.equalsIgnoreCase("onshore") || name.equalsIgnoreCase("shore") || name.equalsIgnoreCase("land"));
    }

    public boolean isApprox() {
        return false;
    }

    @Override
    public String getSnippet() {
        return "";
    }

    @Override
    public Float getZIndex() {
        return null;
    }
}
