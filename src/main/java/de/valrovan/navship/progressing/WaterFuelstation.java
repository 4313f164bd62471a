/*
 * Fuel station along a route, shown on the map as an item of the main activity's
 * waterFuelstationCluster. Each instance is parsed from a string array and tied to a WayPoint,
 * whose route name goes into its marker title. showMarker adds or updates the item on the UI
 * thread, and cluster() re-clusters afterwards. getTitle builds a semicolon-separated key=value
 * string for marker handling, while getSnippet builds the readable text. getName and getSnippet
 * read resources from the activity, so updateActivity must have been called first.
 */
package de.valrovan.navship.progressing;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.routing.WayPoint;

import java.lang.ref.WeakReference;

public class WaterFuelstation implements ClusterItem {
    /**
     * Shared by all instances and set through updateActivity.
     */
    private static WeakReference<MainActivity> mainActivity;
    public WayPoint assignedWayPoint;
    public LatLng originCoordinates;
    public String name, description, brand, openingHours, phone, image;

    public static void updateActivity(MainActivity newMainActivity) {
        mainActivity = new WeakReference<>(newMainActivity);
    }

    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    /**
     * Field order is latitude, longitude, name, description, brand, opening hours, phone, image.
     * Missing coordinates default to "0"; a non-numeric one makes Double.parseDouble throw
     * NumberFormatException.
     */
    public WaterFuelstation(String[] fs, WayPoint assignedPoint) {
        String _lat = "0", _lng = "0";
        if (fs.length > 0) _lat = fs[0];
        if (fs.length > 1) _lng = fs[1];
        name = WayPoint.getCleanProperty(fs, 2);
        description = WayPoint.getCleanProperty(fs, 3);
        brand = WayPoint.getCleanProperty(fs, 4);
        openingHours = WayPoint.getCleanProperty(fs, 5);
        phone = WayPoint.getCleanProperty(fs, 6);
        image = WayPoint.getCleanProperty(fs, 7);
        assignedWayPoint = assignedPoint;
        originCoordinates = new LatLng(Double.parseDouble(_lat), Double.parseDouble(_lng));
    }

    /**
     * Creates or removes a marker on map clusterer
     *
     * @param visibility true = Show, false = Hide and remove
     */
    public void showMarker(boolean visibility) {
        if (isValidInstance() && getInstance().waterFuelstationCluster != null) {
            WaterFuelstation wfs = this;
            // The cluster manager is only touched on the UI thread.
            getInstance().runOnUiThread(() -> {
                if (visibility) {
                    // updateItem returns false when the item is not yet held, so it is added only
                    // then and never twice.
                    if (!getInstance().waterFuelstationCluster.updateItem(wfs)) getInstance().waterFuelstationCluster.addItem(wfs);
                } else {
                    // Hiding clears every item in the cluster, not just this station.
                    getInstance().waterFuelstationCluster.clearItems();
                }
            });
        }
    }

    /**
     * Adding, updating or clearing items does not redraw; call this afterwards to apply the
     * changes.
     */
    public static void cluster() {
        if (isValidInstance() && getInstance().waterFuelstationCluster != null) {
            getInstance().waterFuelstationCluster.cluster();
        }
    }

    @Override
    public LatLng getPosition() {
        return originCoordinates;
    }

    @Override
    public String getTitle() {
        String properties = "";
        // Image and phone count only when longer than 5 characters. Example output:
        // "resource=...;additional=0123456;action=number;river=Main;title=Station".
        if (image != null && image.length() > 5) properties += "resource=2131231370;" + "image=" + MarkerProgressing.cleanMarkerTitle(image) + ";";
        else properties += "resource=2131231370;";
        if (phone != null && phone.length() > 5) properties += "additional=" + MarkerProgressing.cleanMarkerTitle(phone) + ";" + "action=number;";
        properties += "river=" + MarkerProgressing.cleanMarkerTitle(assignedWayPoint.getRoute().getRouteName()) + ";";
        properties += "title=" + MarkerProgressing.cleanMarkerTitle(getName());
        return properties;
    }

    public String getName() {
        // Falls back to the localized default name when name is null or empty.
        return name != null && !name.isEmpty() ? name : getInstance().getResources().getString(R.string.waterFuelstation);
    }

    @Override
    public String getSnippet() {
        Resources res = getInstance().getResources();
        String snippet = "";
        snippet = WayPoint.appendNotNullProperty(snippet, description);
        snippet = WayPoint.appendNotNullProperty(snippet, res.getString(R.string.type), brand);
        snippet = WayPoint.appendNotNullProperty(snippet, res.getString(R.string.priceInavailable));
        snippet = WayPoint.appendNotNullProperty(snippet, res.getString(R.string.openingHours), openingHours);
        snippet = WayPoint.appendNotNullProperty(snippet, res.getString(R.string.phone), phone);
        // The noinfo text replaces the snippet only when every append above left it empty.
        if (snippet.isEmpty()) snippet = res.getString(R.string.noinfo);
        return snippet;
    }

    @Override
    public Float getZIndex() {
        return null;
    }
}
