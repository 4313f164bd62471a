/*
 * Renders kilometre milestones for the clustering library. Groups of at least three share the
 * milestone image with a red count badge. Each single milestone gets an icon built by the
 * activity's createTextForMarker, showing its kilometre value in purple; when that returns null,
 * the plain milestone_map image is used instead. Without a live activity registered through
 * updateActivity, clusters fall back to the plain milestone image and single markers are left
 * unset here.
 */
package de.valrovan.navship.renderer;

import android.content.Context;
import android.graphics.Color;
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
import de.valrovan.navship.progressing.Milestone;

import java.lang.ref.WeakReference;

public class MilestoneClusterRenderer extends DefaultClusterRenderer<Milestone> {
    /**
     * Shared weakly by all instances; null until updateActivity is called.
     */
    private static WeakReference<MainActivity> mainActivity;
    /**
     * Text colour passed to createTextForMarker for every single milestone.
     */
    private static final int purple = Color.rgb(224,7,195);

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

    public MilestoneClusterRenderer(Context context, GoogleMap map, ClusterManager<Milestone> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * Serves both cluster hooks, so a group of 6 milestones shows "6" in the badge in either path.
     */
    private BitmapDescriptor getDrawable(Cluster<Milestone> cluster){
        if(isValidInstance()) {
            BitmapDrawable d = ClusterProgressing.writeBadgeOnDrawable(getInstance(), R.drawable.milestone, String.valueOf(cluster.getSize()));
            return BitmapDescriptorFactory.fromBitmap(d.getBitmap());
        }else{
            return BitmapDescriptorFactory.fromResource(R.drawable.milestone);
        }
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<Milestone> cluster) {
        return ClusterProgressing.detectIfClusterCanBeRendered(cluster);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<Milestone> cluster, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(getDrawable(cluster));
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster<Milestone> cluster) {
        return getDrawable(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(Milestone km, MarkerOptions markerOptions) {
        if (isValidInstance()) {
            // Only a trailing ".0" is removed, so 12.0 becomes "12" while 12.5 stays "12.5".
            String textBelow = String.valueOf(km.kilometer).replaceAll("\\.0$","");
            // The size argument grows with the text length: 1.2 for one character, 1.6 for two and
            // 2.6 for three or more, so "7" gets 1.2 and "12.5" gets 2.6.
            BitmapDescriptor customMarker = getInstance().createTextForMarker(R.drawable.milestone_map, textBelow, purple, textBelow.length() < 3?(textBelow.length() < 2? 1.2f : 1.6f) : 2.6f, false, false);
            markerOptions.position(km.originCoordinates);
            // Centred horizontally, with the anchor at 0.65625 of the icon height, below its
            // middle.
            markerOptions.anchor(0.5f, 0.65625f);
            // createTextForMarker may return null; the plain milestone_map image keeps the marker
            // visible in that case.
            if(customMarker != null){
                markerOptions.icon(customMarker);
            }else{
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.milestone_map));
            }
            markerOptions.title(km.getTitle());
            markerOptions.snippet(km.getSnippet());
        }
    }
}
