/*
 * Renders floodgate markers for the clustering library. A group of at least three floodgates shows
 * one floodgate icon with a red badge holding the count. A single floodgate shows the plain
 * floodgate image, centred on its position, with its title and snippet. Badges are drawn only
 * while an activity registered through updateActivity is still alive; otherwise clusters show the
 * plain image and single items get no options set here.
 */
package de.valrovan.navship.renderer;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.routing.Floodgate;

import java.lang.ref.WeakReference;

public class FloodgateClusterRenderer extends DefaultClusterRenderer<Floodgate> {
    /**
     * One weak reference shared by all instances of this renderer, so it does not keep the
     * activity alive; null until updateActivity runs.
     */
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity act){
        mainActivity = new WeakReference<>(act);
    }

    /**
     * Guards getInstance, which would throw on a reference that was never set.
     */
    private static boolean isValidInstance(){
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance (){
        return mainActivity.get();
    }

    public FloodgateClusterRenderer(Context context, GoogleMap map, ClusterManager<Floodgate> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * Used by both cluster hooks so they agree on the icon, e.g. "4" in the badge for a group of
     * four floodgates.
     */
    private BitmapDescriptor getDrawable(Cluster<Floodgate> cluster){
        if(isValidInstance()) {
            BitmapDrawable d = ClusterProgressing.writeBadgeOnDrawable(getInstance(), R.drawable.floodgate, String.valueOf(cluster.getSize()));
            return BitmapDescriptorFactory.fromBitmap(d.getBitmap());
        }else{
            return BitmapDescriptorFactory.fromResource(R.drawable.floodgate);
        }
    }

    protected BitmapDescriptor getDescriptorForCluster(Cluster<Floodgate> cluster) {
        return getDrawable(cluster);
    }

    protected void onBeforeClusterRendered(Cluster<Floodgate> cluster, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(getDrawable(cluster));
    }

    protected boolean shouldRenderAsCluster(Cluster<Floodgate> cluster) {
        return ClusterProgressing.detectIfClusterCanBeRendered(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(Floodgate floodgate, MarkerOptions markerOptions) {
        // Without a live activity the marker gets none of the position, icon or texts below.
        if (isValidInstance()) {
            markerOptions.position(floodgate.originCoordinates);
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.floodgate));
            markerOptions.title(floodgate.getTitle());
            markerOptions.snippet(floodgate.getSnippet());
        }
    }
}
