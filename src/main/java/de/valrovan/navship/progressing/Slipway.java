/*
 * Models one boat slipway as a map cluster item built from a positional string array, holding its
 * coordinates, descriptive fields and the waypoint whose route names its river. A static weak
 * reference to the main activity, set through updateActivity, supplies localized strings and the
 * shared slipway cluster; calls that need the activity check isValidInstance first and do nothing
 * when it is gone. showMarker and cluster change that shared cluster, while getTitle and
 * getSnippet build the texts the marker shows.
 */
package de.valrovan.navship.progressing;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.routing.WayPoint;

import java.lang.ref.WeakReference;

public class Slipway implements ClusterItem {
    /**
     * Weak so the static field does not keep a destroyed activity alive; it stays null until
     * updateActivity is first called.
     */
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity ma) {
        mainActivity = new WeakReference<>(ma);
    }

    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    public String type, fee, additional, openingHours, name, image;
    public LatLng originCoordinates;
    public WayPoint assignedWayPoint; // river to show info

    /**
     * Fields 0 and 1 are latitude and longitude, 2 to 7 type, name, additional text, fee, opening
     * hours and image; missing coordinates default to "0", and a non-numeric one makes parseDouble
     * throw.
     */
    public Slipway(String[] islandPoint, WayPoint associatedRevier) {
        String lat = islandPoint.length > 0 ? islandPoint[0] : "0";
        String lng = islandPoint.length > 1 ? islandPoint[1] : "0";
        type = WayPoint.getCleanProperty(islandPoint, 2);
        name = WayPoint.getCleanProperty(islandPoint, 3);
        additional = WayPoint.getCleanProperty(islandPoint, 4);
        fee = WayPoint.getCleanProperty(islandPoint, 5);
        // A fee of "no", "none", "no fee" or "free", in any case, becomes the localized free
        // label, but only if an activity is registered when the slipway is built.
        if (isValidInstance() && (fee.equalsIgnoreCase("no") || fee.equalsIgnoreCase("none")|| fee.equalsIgnoreCase("no fee") || fee.equalsIgnoreCase("free"))) {
            fee = getInstance().getResources().getString(R.string.free);
        }
        openingHours = WayPoint.getCleanProperty(islandPoint, 6);
        image = WayPoint.getCleanProperty(islandPoint, 7);
        this.assignedWayPoint = associatedRevier;
        this.originCoordinates = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
    }

    public void showMarker(boolean show) {
        if (isValidInstance() && getInstance().slipwayCluster != null) {
            Slipway suggestion = this;
            // Cluster changes are posted to the UI thread; updateItem returns false for an item
            // not yet in the cluster, so it is added instead.
            getInstance().runOnUiThread(() -> {
                if (show) {
                    if (!getInstance().slipwayCluster.updateItem(suggestion)) { // add if not update success
                        getInstance().slipwayCluster.addItem(suggestion);
                    }
                } else {
                    // Hiding removes every item from the cluster, not only this slipway.
                    getInstance().slipwayCluster.clearItems();
                }
            });
        }
    }

    /**
     * showMarker never reclusters by itself; this regroups the items currently in the shared
     * cluster.
     */
    public static void cluster() {
        if (isValidInstance() && getInstance().slipwayCluster != null) {
            getInstance().slipwayCluster.cluster();
        }
    }

    @Override
    public LatLng getPosition() {
        return originCoordinates;
    }

    @Override
    public String getTitle() {
        String title = "";

        // The title is a semicolon-separated key=value list, e.g.
        // "resource=<id>;image=<image>;river=<route>;title=<name>"; an image value of five
        // characters or fewer is left out.
        if (image != null && image.length() > 5) {
            title += "resource=" + R.drawable.slipway + ";" + "image=" + MarkerProgressing.cleanMarkerTitle(image) + ";";
        } else {
            title += "resource=" + R.drawable.slipway +";";
        }
        title += "river=" + MarkerProgressing.cleanMarkerTitle(assignedWayPoint.getRoute().getRouteName()) + ";";
        title += "title=" + MarkerProgressing.cleanMarkerTitle(getName());

        return title;
    }

    /**
     * Falls back to the localized slipway label when the name is null or empty.
     */
    public String getName(){
        if(name != null && !name.isEmpty()){
            return name;
        } else {
            return  getInstance().getResources().getString(R.string.slipway);
        }
    }


    @Override
    public String getSnippet() {
        String snippet = "";
        Resources res = getInstance().getResources();

        snippet = WayPoint.appendNotNullProperty(snippet, additional);
        snippet = WayPoint.appendNotNullProperty(snippet, res.getString(R.string.openingHours), openingHours);
        snippet = WayPoint.appendNotNullProperty(snippet, res.getString(R.string.fee), fee);
        // The localized no-info text appears only when none of the three fields added anything.
        if(snippet.isEmpty()){
            snippet = res.getString(R.string.noinfo);
        }

        return snippet;
    }

    @Override
    public Float getZIndex() {
        return null;
    }
}
