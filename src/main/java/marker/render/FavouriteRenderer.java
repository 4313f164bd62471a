/*
 * Renders NoticeMarker items on a Google map with favourite pictures. Items are drawn one by one
 * by drawFavourite until a group reaches the three-item limit of MarkerBitmaps.isCluster. From
 * then on the group is one favourite picture with a red count badge. Both the badge and the
 * single-item setup depend on the MainActivity stored through setActivity still being reachable.
 */
package marker.render;

import app.map2.NoticeMarker;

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

public class FavouriteRenderer extends DefaultClusterRenderer {
    /**
     * Static and weak: set once per class by setActivity, and cleared by garbage collection when
     * the activity goes, which isActivityAlive detects.
     */
    private static WeakReference activityRef = null;

    public FavouriteRenderer(Context context, GoogleMap mapPresenter, ClusterManager config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions options) {
        // NoticeMarker is the only item type this renderer accepts; others fail the cast.
        drawFavourite((NoticeMarker) item, options);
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
            return BitmapDescriptorFactory.fromBitmap(MarkerBitmaps.createBadgeDrawable(getActivity(),
                    R.drawable.favourite, String.valueOf(cluster.getSize())).getBitmap());
        }
        else
            return BitmapDescriptorFactory.fromResource(R.drawable.favourite);
    }

    protected void drawFavourite(NoticeMarker item, final MarkerOptions options) {
        if(isActivityAlive())
        {
            options.position(item.getPosition());
            options.anchor(0.5f, 0.5f);
            // Items whose isObstruction returns true get the obstruction favourite picture; all
            // others get the plain favourite.
            options.icon(BitmapDescriptorFactory.fromResource(item.isObstruction() ? R.drawable.obstuction_favourite : R.drawable.favourite));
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
