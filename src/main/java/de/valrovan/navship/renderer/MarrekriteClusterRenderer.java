/*
 * Renders Marrekrite markers for the clustering library. A group of at least three shows one
 * marrekrite icon with a red count badge. A single item shows the plain marrekrite image, centred
 * on the point returned by getPosition, with its title and snippet. Drawing the badge and styling
 * items both require the activity registered via updateActivity; without a live one, clusters fall
 * back to the plain image and items get no options set here.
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
import de.valrovan.navship.progressing.Marrekrite;

import java.lang.ref.WeakReference;

public class MarrekriteClusterRenderer extends DefaultClusterRenderer<Marrekrite> {
    /**
     * One weak reference shared by all instances, so the activity can be collected; it is null
     * until updateActivity runs.
     */
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity act){
        mainActivity = new WeakReference<>(act);
    }

    /**
     * Checked before getInstance, which would throw on a reference that was never set.
     */
    private static boolean isValidInstance(){
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance (){
        return mainActivity.get();
    }

    public MarrekriteClusterRenderer(Context context, GoogleMap map, ClusterManager<Marrekrite> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * Feeds both onBeforeClusterRendered and getDescriptorForCluster, so a group of 3 shows "3" in
     * the badge either way.
     */
    private BitmapDescriptor getDrawable(Cluster<Marrekrite> cluster){
        if(isValidInstance()) {
            BitmapDrawable d = ClusterProgressing.writeBadgeOnDrawable(getInstance(), R.drawable.marrekrite, String.valueOf(cluster.getSize()));
            return BitmapDescriptorFactory.fromBitmap(d.getBitmap());
        }else{
            return BitmapDescriptorFactory.fromResource(R.drawable.marrekrite);
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<Marrekrite> cluster, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(getDrawable(cluster));
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster<Marrekrite> cluster) {
        return getDrawable(cluster);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<Marrekrite> cluster) {
        return ClusterProgressing.detectIfClusterCanBeRendered(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(Marrekrite marrekrite, MarkerOptions markerOptions) {
        if (isValidInstance()) {
            // Unlike the other item renderers, the position comes from getPosition rather than an
            // originCoordinates field.
            markerOptions.position(marrekrite.getPosition());
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marrekrite));
            markerOptions.title(marrekrite.getTitle());
            markerOptions.snippet(marrekrite.getSnippet());
        }
    }
}
