/*
 * Renders BerthMarker items on a Google map through the maps-utils clustering hooks. Single items
 * and groups of up to two get a berth picture, swapped for a private-marina picture when the item
 * reports isPrivate. Groups of three or more collapse into one berth picture carrying a red badge
 * with the item count. The badge is drawn with the MainActivity held in the static weak reference
 * set by setActivity.
 */
package marker.render;

import android.content.Context;

import app.map.BerthMarker;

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

public class ClusterRenderer extends DefaultClusterRenderer {
    private static WeakReference activityRef = null;

    public ClusterRenderer(Context context, GoogleMap mapPresenter, ClusterManager config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions options) {
        // The cast assumes the ClusterManager feeds this renderer BerthMarker items only.
        drawHarbor((BerthMarker) item, options);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster cluster, MarkerOptions options) {
        options.anchor(0.5f, 0.5f);
        // Cluster markers are centred on their position, the same anchor drawHarbor uses for
        // single items.
        options.icon(createIcon(cluster));
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        return MarkerBitmaps.isCluster(cluster);
    }

    private BitmapDescriptor createIcon(Cluster cluster)
    {
        // When the activity is gone the plain berth picture is returned without any count, so
        // large groups still get an icon.
        if(isActivityAlive()) {
            return BitmapDescriptorFactory.fromBitmap(MarkerBitmaps.createBadgeDrawable(getActivity(),
                    R.drawable.berth5, String.valueOf(cluster.getSize())).getBitmap());
        }
        else
            return BitmapDescriptorFactory.fromResource(R.drawable.berth5);
    }

    protected void drawHarbor(BerthMarker item, final MarkerOptions options) {
        if(isActivityAlive())
        {
            options.position(item.position);
            options.anchor(0.5f, 0.5f);
            // isPrivate picks the marina picture; title and snippet come from the item either way.
            options.icon(BitmapDescriptorFactory.fromResource(item.isPrivate() ? R.drawable.privatemarina : R.drawable.berth5));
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
