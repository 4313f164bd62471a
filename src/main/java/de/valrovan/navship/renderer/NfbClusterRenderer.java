/*
 * Renders clustered Nfb items on the map. Each cluster is drawn as the nfb drawable with its item
 * count written on it, and each single item is drawn as a plain icon. ClusterProgressing decides
 * whether a group is drawn as a cluster. Both cluster hooks use getDrawable, so the library gets
 * the same badged icon whichever one it calls. A static weak activity reference, set through
 * updateActivity and shared by all instances, must be live before badges or item options are
 * produced.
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
import de.valrovan.navship.routing.Nfb;

import java.lang.ref.WeakReference;

/**
 * Class to define rendering of cluster markers on map
 */

public class NfbClusterRenderer extends DefaultClusterRenderer<Nfb> {

    /**
     * Weak so the renderer does not keep a finished activity alive; while it is null or cleared,
     * clusters fall back to the unbadged drawable.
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


    public NfbClusterRenderer(final Context context, final GoogleMap map, final ClusterManager<Nfb> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * Writes the cluster size as text onto the nfb drawable, so a cluster of 12 items gets the
     * badge "12"; the activity supplies the context for drawing.
     */
    private BitmapDescriptor getDrawable(final Cluster<Nfb> cluster) {
        if (isValidInstance()) {
            return BitmapDescriptorFactory.fromBitmap(ClusterProgressing.writeBadgeOnDrawable(getInstance(), R.drawable.nfb, String.valueOf(cluster.getSize())).getBitmap());
        }
        return BitmapDescriptorFactory.fromResource(R.drawable.nfb);
    }

    @Override
    protected boolean shouldRenderAsCluster(final Cluster<Nfb> cluster) {
        return ClusterProgressing.detectIfClusterCanBeRendered(cluster);
    }

    @Override
    protected void onBeforeClusterRendered(final Cluster<Nfb> cluster, final MarkerOptions markerOptions) {
        // An anchor of 0.5, 0.5 centres the icon on the cluster position instead of placing its
        // bottom edge there.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(getDrawable(cluster));
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(final Cluster<Nfb> cluster) {
        return getDrawable(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(final Nfb item, final MarkerOptions markerOptions) {
        // With no live activity the options are left untouched, so the library's default marker is
        // shown for the item.
        if (isValidInstance()) {
            markerOptions.position(item.getPosition());
            markerOptions.anchor(0.5f, 0.5f);
            // Blocked items get the nfbx drawable, all others the normal nfb one.
            markerOptions.icon(BitmapDescriptorFactory.fromResource(item.isBlocked() ? R.drawable.nfbx : R.drawable.nfb));
            markerOptions.title(item.getTitle());
            markerOptions.snippet(item.getSnippet());
        }
    }
}
