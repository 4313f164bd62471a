/*
 * Renders clustered Slipway items on the map. Each cluster shows the slipway drawable with its
 * item count drawn on it, and each single slipway is drawn at its originCoordinates with a plain
 * icon. ClusterProgressing decides whether a group is shown as a cluster. A static weak activity
 * reference, set through updateActivity and shared by every instance, is needed for badges and
 * item options.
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
import de.valrovan.navship.progressing.Slipway;

import java.lang.ref.WeakReference;

/**
 * Class to define rendering of cluster markers on map
 */

public class SlipwayClusterRenderer extends DefaultClusterRenderer<Slipway> {

    /**
     * Weak so a destroyed activity can be collected; a null or cleared reference makes getDrawable
     * return the plain slipway drawable.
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


    public SlipwayClusterRenderer(final Context context, final GoogleMap map, final ClusterManager<Slipway> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * Badges the slipway drawable with the cluster size, for example "5" for five items.
     */
    private BitmapDescriptor getDrawable(final Cluster<Slipway> cluster) {
        if (isValidInstance()) {
            return BitmapDescriptorFactory.fromBitmap(ClusterProgressing.writeBadgeOnDrawable(getInstance(), R.drawable.slipway, String.valueOf(cluster.getSize())).getBitmap());
        }
        return BitmapDescriptorFactory.fromResource(R.drawable.slipway);
    }

    @Override
    protected boolean shouldRenderAsCluster(final Cluster<Slipway> cluster) {
        return ClusterProgressing.detectIfClusterCanBeRendered(cluster);
    }

    @Override
    protected void onBeforeClusterRendered(final Cluster<Slipway> cluster, final MarkerOptions markerOptions) {
        // Centres the icon on the cluster position, both horizontally and vertically.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(getDrawable(cluster));
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(final Cluster<Slipway> cluster) {
        // Returns the same badged icon the library would otherwise build on its own when it
        // redraws a cluster.
        return getDrawable(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(final Slipway item, final MarkerOptions markerOptions) {
        // Without a live activity the item keeps the library's default marker options.
        if (isValidInstance()) {
            markerOptions.position(item.originCoordinates);
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.slipway));
            markerOptions.title(item.getTitle());
            markerOptions.snippet(item.getSnippet());
        }
    }
}
