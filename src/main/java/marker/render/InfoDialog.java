package marker.render;

import android.content.Context;

import app.map2.ShoreMarker;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;

/**
 * Draws the weirs of the route network, one icon each and a counted badge for a cluster.
 */
public class InfoDialog extends DefaultClusterRenderer {
    /**
     * Static, so all InfoDialog instances share it; held weakly so the activity can be
     * collected. Null until setActivity runs.
     */
    private static WeakReference activityRef = null;

    public InfoDialog(Context context, GoogleMap mapPresenter, ClusterManager config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions options) {
        // Every item must be a ShoreMarker, or the cast throws ClassCastException.
        drawWeir((ShoreMarker) item, options);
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
        // With no live activity there is no context for the badge, so the cluster gets the plain
        // weir icon without its count.
        if(isActivityAlive()) {
            return BitmapDescriptorFactory.fromBitmap(MarkerBitmaps.createBadgeDrawable(getActivity(),
                    R.drawable.weir, String.valueOf(cluster.getSize())).getBitmap());
        }
        else
            return BitmapDescriptorFactory.fromResource(R.drawable.weir);
    }

    protected void drawWeir(ShoreMarker item, final MarkerOptions options) {
        // Without a live activity the options stay as they are.
        if(isActivityAlive())
        {
            options.position(item.getPosition());
            options.anchor(0.5f, 0.5f);
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.weir));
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
