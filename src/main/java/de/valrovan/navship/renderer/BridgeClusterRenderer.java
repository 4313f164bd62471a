/*
 * Renders bridge markers for the clustering library. Groups of three or more share the height
 * image with a red count badge. Each single bridge gets an icon chosen by the clearance left for
 * the boat, with its rounded maximum height written across it; draw bridges get a bridge image
 * with no text instead. All bitmap work goes through ClusterProgressing and needs the activity set
 * via updateActivity; without it, clusters use the bare height image and single bridges are not
 * styled here.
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
import de.valrovan.navship.progressing.Bridge;
import de.valrovan.navship.settings.MyBoat;

import java.lang.ref.WeakReference;

public class BridgeClusterRenderer extends DefaultClusterRenderer<Bridge> {
    /**
     * Shared by all instances and held weakly so the activity can still be collected; null until
     * updateActivity is called.
     */
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity act){
        mainActivity = new WeakReference<>(act);
    }

    /**
     * Checked before every use of getInstance, which would throw on a reference that was never
     * set.
     */
    private static boolean isValidInstance(){
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance (){
        return mainActivity.get();
    }

    public BridgeClusterRenderer(Context context, GoogleMap map, ClusterManager<Bridge> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * Serves both onBeforeClusterRendered and getDescriptorForCluster, so each path shows the same
     * badge, e.g. "12" for twelve bridges.
     */
    private BitmapDescriptor getDrawable(Cluster<Bridge> cluster){
        if(isValidInstance()) {
            BitmapDrawable d = ClusterProgressing.writeBadgeOnDrawable(getInstance(), R.drawable.height, String.valueOf(cluster.getSize()));
            return BitmapDescriptorFactory.fromBitmap(d.getBitmap());
        }else{
            return BitmapDescriptorFactory.fromResource(R.drawable.height);
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<Bridge> cluster, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(getDrawable(cluster));
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster<Bridge> cluster) {
        return getDrawable(cluster);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<Bridge> cluster) {
        return ClusterProgressing.detectIfClusterCanBeRendered(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(Bridge bridge, MarkerOptions markerOptions) {
        // When no activity is live, none of the options below are set for this bridge.
        if (isValidInstance()) {
            markerOptions.position(bridge.originCoordinates);
            markerOptions.anchor(0.5f, 0.5f);
            // Heights of 10 m or more are rounded whole, from 0.1 to 10 m to one decimal, and
            // below 0.1 m printed raw. Each branch is converted to text on its own, so
            // 12.4 shows "12", while 3.456 shows "3.5".
            String textBelow = bridge.maxHeight >= 0.1? (bridge.maxHeight >= 10? String.valueOf((int) Math.round(bridge.maxHeight)) : String.valueOf(Math.round(bridge.maxHeight*10.0)/10.0)) : String.valueOf(bridge.maxHeight);
            // clearance left above the boat in centimetres
            int safeValue = (int) Math.round(bridge.maxHeight*100.0) - MyBoat.HEIGHT_OFFSET - MyBoat.HEIGHT;
            BitmapDrawable d;
            // Draw bridges skip the clearance choice entirely and get the bridge image with empty
            // text, so no height appears on them.
            if(bridge.isDrawBridge){
                d = ClusterProgressing.writeOnDrawable(getInstance(), R.drawable.bridge, "");
            }else{
                int drawable;
                // Thresholds are in centimetres of clearance: a 4.2 m bridge gives 420 minus the
                // boat's offset and height; if those summed to 200, the 220 left is under 250 and
                // picks height_safe2, while 80 left would pick height_critical.
                if(safeValue < 100){
                    drawable = R.drawable.height_critical;
                } else if(safeValue < 250){
                    drawable = R.drawable.height_safe2;
                }else{
                    drawable = R.drawable.height_safe;
                }
                // The rounded height text is centred over whichever coloured image was picked.
                d = ClusterProgressing.writeOnDrawable(getInstance(), drawable, textBelow);
            }
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(d.getBitmap()));
            markerOptions.title(bridge.getTitle());
            markerOptions.snippet(bridge.getSnippet());
        }
    }
}
