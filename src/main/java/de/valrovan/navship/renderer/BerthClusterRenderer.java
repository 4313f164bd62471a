/*
 * Draws berth markers on a Google Map through the clustering library. Groups of at least three
 * berths become one berth icon with a red badge holding the count. A single berth gets a plain or
 * private berth icon, with its title and snippet. Badges and item styling both need the activity
 * stored by updateActivity; while none is live, clusters fall back to the bare berth image and
 * single items get nothing set here.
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
import de.valrovan.navship.progressing.Berth;

import java.lang.ref.WeakReference;

public class BerthClusterRenderer extends DefaultClusterRenderer<Berth> {
    /**
     * Held weakly and shared by every instance of this class, so a renderer never keeps the
     * activity from being collected; it stays null until updateActivity runs.
     */
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity act){
        mainActivity = new WeakReference<>(act);
    }

    /**
     * True only when an activity was registered and has not been collected; callers check this
     * first because getInstance would throw while the reference itself is still null.
     */
    private static boolean isValidInstance(){
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance (){
        return mainActivity.get();
    }

    public BerthClusterRenderer(Context context, GoogleMap map, ClusterManager<Berth> clusterManager) {
        super(context, map, clusterManager);
    }

    protected boolean shouldRenderAsCluster(Cluster<Berth> cluster) {
        return ClusterProgressing.detectIfClusterCanBeRendered(cluster);
    }

    /**
     * Both cluster hooks use this, so a cluster of 7 berths shows the berth image with "7" in the
     * badge, or the plain image when no activity is live.
     */
    private BitmapDescriptor getDrawable(Cluster<Berth> cluster){
        if(isValidInstance()) {
            BitmapDrawable d = ClusterProgressing.writeBadgeOnDrawable(getInstance(), R.drawable.berth, String.valueOf(cluster.getSize()));
            return BitmapDescriptorFactory.fromBitmap(d.getBitmap());
        }else{
            return BitmapDescriptorFactory.fromResource(R.drawable.berth);
        }
    }

    protected BitmapDescriptor getDescriptorForCluster(Cluster<Berth> cluster) {
        return getDrawable(cluster);
    }

    protected void onBeforeClusterRendered(Cluster<Berth> cluster, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(getDrawable(cluster));
    }

    @Override
    protected void onBeforeClusterItemRendered(Berth berth, MarkerOptions markerOptions) {
        // Without a live activity no position, icon or text is set on these options.
        if (isValidInstance()) {
            markerOptions.position(berth.originCoordinates);
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(berth.isPrivate() ? R.drawable.berth_private : R.drawable.berth));
            markerOptions.title(berth.getTitle());
            markerOptions.snippet(berth.getSnippet());
        }
    }
}
