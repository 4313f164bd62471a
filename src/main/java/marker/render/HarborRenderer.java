/*
 * Renders MapMarkerItem items on a Google map, using the same dalben picture for every single item
 * and every group. Groups of three or more, as MarkerBitmaps.isCluster decides, are shown as one
 * picture carrying a red badge with the count. Smaller groups show each item with its own title
 * and snippet from drawHarborItem. The static setActivity must supply the MainActivity first,
 * since badges and item setup both check it.
 */
package marker.render;

import app.map.MapMarkerItem;

import android.content.Context;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;

import java.lang.ref.WeakReference;

public class HarborRenderer extends DefaultClusterRenderer {
    /**
     * Held weakly so the renderer does not keep a finished activity in memory; shared by all
     * instances of this class.
     */
    private static WeakReference activityRef = null;

    public HarborRenderer(Context context, GoogleMap mapPresenter, ClusterManager config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions options) {
        // Items added to the ClusterManager for this renderer must be MapMarkerItem instances.
        drawHarborItem((MapMarkerItem)item, options);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster cluster, MarkerOptions options) {
        options.anchor(0.5f, 0.5f);
        options.icon(createIcon(cluster));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        return MarkerBitmaps.isCluster(cluster);
    }

    private BitmapDescriptor createIcon(Cluster cluster)
    {
        if(isActivityAlive()) {
            // For a group of 12 the badge reads "12"; a fresh bitmap is decoded and drawn on every
            // call.
            return BitmapDescriptorFactory.fromBitmap(MarkerBitmaps.createBadgeDrawable(getActivity(),
                    R.drawable.dalben, String.valueOf(cluster.getSize())).getBitmap());
        }
        else
            return BitmapDescriptorFactory.fromResource(R.drawable.dalben);
    }

    protected void drawHarborItem(MapMarkerItem item, final MarkerOptions options) {
        if(isActivityAlive())
        {
            options.position(item.position);
            options.anchor(0.5f, 0.5f);
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.dalben));
            options.title(item.getTitle());
            options.snippet(item.getSnippet());
        }
    }

    private static MainActivity getActivity(){
        return (MainActivity)activityRef.get();
    }

    private static boolean isActivityAlive(){
        return ((activityRef != null) && (activityRef.get() != null));
    }

    public static void setActivity(MainActivity activity){
        activityRef = new WeakReference(activity);

    }
}
