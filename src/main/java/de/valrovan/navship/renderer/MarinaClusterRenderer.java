/*
 * Renders marina markers for the clustering library. Groups of three or more marinas collapse into
 * one marina icon with a red badge showing how many there are. Each single marina gets the plain
 * marina image, centred on its position, with its title and snippet. Badges and item styling need
 * the activity set through updateActivity; when it is missing or collected, clusters use the bare
 * image and single items are left unset here.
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
import de.valrovan.navship.progressing.Marina;

import java.lang.ref.WeakReference;

public class MarinaClusterRenderer extends DefaultClusterRenderer<Marina> {
    /**
     * Shared by every instance and held weakly, so the renderer never keeps the activity alive;
     * null before updateActivity.
     */
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity act){
        mainActivity = new WeakReference<>(act);
    }

    /**
     * Guards getInstance, which would throw while the reference has never been set.
     */
    private static boolean isValidInstance(){
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance (){
        return mainActivity.get();
    }

    public MarinaClusterRenderer(Context context, GoogleMap map, ClusterManager<Marina> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * Called by both cluster hooks, so a group of 9 marinas shows "9" in the badge in either path.
     */
    private BitmapDescriptor getDrawable(Cluster<Marina> cluster){
        if(isValidInstance()) {
            BitmapDrawable d = ClusterProgressing.writeBadgeOnDrawable(getInstance(), R.drawable.marina, String.valueOf(cluster.getSize()));
            return BitmapDescriptorFactory.fromBitmap(d.getBitmap());
        }else{
            return BitmapDescriptorFactory.fromResource(R.drawable.marina);
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<Marina> cluster, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(getDrawable(cluster));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<Marina> cluster) {
        return ClusterProgressing.detectIfClusterCanBeRendered(cluster);
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster<Marina> cluster) {
        return getDrawable(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(Marina marina, MarkerOptions markerOptions) {
        // No options are set for the marina when no activity is live.
        if (isValidInstance()) {
            markerOptions.position(marina.originCoordinates);
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marina));
            markerOptions.title(marina.getTitle());
            markerOptions.snippet(marina.getSnippet());
        }
    }
}
