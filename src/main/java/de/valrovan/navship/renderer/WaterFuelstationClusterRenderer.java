/*
 * Renders clustered WaterFuelstation items on the map. A cluster appears as the water_fuelstation
 * drawable with the number of stations written on it. A single station appears at its
 * originCoordinates with the same drawable and no badge. Grouping is decided by
 * ClusterProgressing. Badging and item options depend on a static weak activity reference that
 * updateActivity sets for all instances.
 */
package de.valrovan.navship.renderer;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.progressing.WaterFuelstation;

import java.lang.ref.WeakReference;

/**
 * Class to define rendering of cluster markers on map
 */

public class WaterFuelstationClusterRenderer extends DefaultClusterRenderer<WaterFuelstation> {

    /**
     * Shared by all renderers of this type and held weakly; when it is empty or cleared the
     * unbadged fallback icon is used.
     */
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(final MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }
    private static boolean isValidInstance() {
        return (mainActivity != null && mainActivity.get() != null);
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }


    public WaterFuelstationClusterRenderer(final Context context, final GoogleMap map, final ClusterManager<WaterFuelstation> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * Turns the cluster size into text and draws it on the drawable, so a cluster of 3 stations
     * shows "3"; without an activity there is no context to draw with.
     */
    private BitmapDescriptor getDrawable(final Cluster<WaterFuelstation> cluster) {
        if (isValidInstance()) {
            return BitmapDescriptorFactory.fromBitmap(ClusterProgressing.writeBadgeOnDrawable(getInstance(), R.drawable.water_fuelstation, String.valueOf(cluster.getSize())).getBitmap());
        }
        return BitmapDescriptorFactory.fromResource(R.drawable.water_fuelstation);
    }

    @Override
    protected boolean shouldRenderAsCluster(final Cluster<WaterFuelstation> cluster) {
        return ClusterProgressing.detectIfClusterCanBeRendered(cluster);
    }

    @Override
    protected void onBeforeClusterRendered(final Cluster<WaterFuelstation> cluster, final MarkerOptions markerOptions) {
        // A 0.5, 0.5 anchor puts the icon's centre on the cluster position.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(getDrawable(cluster));
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(final Cluster<WaterFuelstation> cluster) {
        // Routed through getDrawable so updated clusters get the same badged icon as new ones.
        return getDrawable(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(final WaterFuelstation item, final MarkerOptions markerOptions) {
        // Options are only filled while the activity is alive; otherwise the library defaults
        // stay.
        if (isValidInstance()) {
            markerOptions.position(item.originCoordinates);
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.water_fuelstation));
            markerOptions.title(item.getTitle());
            markerOptions.snippet(item.getSnippet());
        }
    }
}
