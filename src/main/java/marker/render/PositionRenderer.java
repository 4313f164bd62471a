/*
 * Renders MooringSpot items on a Google map with the mooringspothigh picture. A group of three or
 * more, per MarkerBitmaps.isCluster, becomes one such picture with a red count badge. Otherwise
 * drawPosition sets each item's position, centred anchor, picture, title and snippet. None of this
 * works without the MainActivity handed over by setActivity: clusters then show no count and
 * single items are left unset.
 */
package marker.render;

import app.map.MooringSpot;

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

public class PositionRenderer extends DefaultClusterRenderer {
    /**
     * Static weak reference: one value for the whole class, and no hold on the activity once it is
     * destroyed.
     */
    private static WeakReference activityRef = null;

    public PositionRenderer(Context context, GoogleMap mapPresenter, ClusterManager config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions options) {
        // Requires MooringSpot items; any other ClusterItem type fails this cast.
        drawPosition((MooringSpot) item, options);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster cluster, MarkerOptions options) {
        // Centring puts the middle of the cluster picture on the cluster position.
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
            // The count comes from cluster.getSize, e.g. "5" for five spots.
            return BitmapDescriptorFactory.fromBitmap(MarkerBitmaps.createBadgeDrawable(getActivity(),
                    R.drawable.mooringspothigh, String.valueOf(cluster.getSize())).getBitmap());
        }
        else
            return BitmapDescriptorFactory.fromResource(R.drawable.mooringspothigh);
    }

    protected void drawPosition(MooringSpot item, final MarkerOptions options) {
        if(isActivityAlive())
        {
            options.position(item.getPosition());
            options.anchor(0.5f, 0.5f);
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.mooringspothigh));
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
