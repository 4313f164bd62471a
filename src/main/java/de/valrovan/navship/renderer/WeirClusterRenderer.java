/*
 * Renders clustered Weir items on the map. Each cluster is shown as the weir drawable with its
 * item count written on it. Each single weir is placed at its originCoordinates, and onshore weirs
 * get a different icon. ClusterProgressing makes the decision to cluster. A static weak activity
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
import de.valrovan.navship.routing.Weir;

import java.lang.ref.WeakReference;

/**
 * Class to define rendering of cluster markers on map
 */

public class WeirClusterRenderer extends DefaultClusterRenderer<Weir> {

    /**
     * Held weakly so the activity can be collected; getDrawable falls back to the plain weir
     * drawable whenever it is unset or cleared.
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


    public WeirClusterRenderer(final Context context, final GoogleMap map, final ClusterManager<Weir> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * Draws the cluster size onto the weir drawable, so 8 weirs give the badge "8".
     */
    private BitmapDescriptor getDrawable(final Cluster<Weir> cluster) {
        if (isValidInstance()) {
            return BitmapDescriptorFactory.fromBitmap(ClusterProgressing.writeBadgeOnDrawable(getInstance(), R.drawable.weir, String.valueOf(cluster.getSize())).getBitmap());
        }
        return BitmapDescriptorFactory.fromResource(R.drawable.weir);
    }

    @Override
    protected boolean shouldRenderAsCluster(final Cluster<Weir> cluster) {
        return ClusterProgressing.detectIfClusterCanBeRendered(cluster);
    }

    @Override
    protected void onBeforeClusterRendered(final Cluster<Weir> cluster, final MarkerOptions markerOptions) {
        // Centring anchor: the middle of the icon sits on the cluster position.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(getDrawable(cluster));
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(final Cluster<Weir> cluster) {
        return getDrawable(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(final Weir item, final MarkerOptions markerOptions) {
        // With no live activity the library's default marker options are kept.
        if (isValidInstance()) {
            markerOptions.position(item.originCoordinates);
            markerOptions.anchor(0.5f, 0.5f);
            // Items reporting isOnShore get the onshore drawable, the rest the weir drawable.
            markerOptions.icon(BitmapDescriptorFactory.fromResource(item.isOnShore() ? R.drawable.onshore : R.drawable.weir));
            markerOptions.title(item.getTitle());
            markerOptions.snippet(item.getSnippet());
        }
    }
}
