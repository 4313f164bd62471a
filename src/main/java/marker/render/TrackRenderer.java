/*
 * Renders SimpleMarker items as name labels on a Google map. Each item becomes its name as
 * outlined text from MapStyles.createOutlinedTextIcon, placed beside its position, drawn above
 * lower markers, and shown only when General.showNameLayers is set. Groups show the track picture
 * with a count badge. shouldRenderAsCluster is not overridden here, so the library's own rule
 * decides when items group.
 */
package marker.render;

import app.map.SimpleMarker;
import app.map.MapStyles;

import android.content.Context;
import android.graphics.Color;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.General;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;

import java.lang.ref.WeakReference;

public class TrackRenderer extends DefaultClusterRenderer {
    private static WeakReference activityRef = null;

    public TrackRenderer(Context context, GoogleMap mapPresenter, ClusterManager config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions options) {
        // Only SimpleMarker items may be used with this renderer.
        drawTrack((SimpleMarker) item, options);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster cluster, MarkerOptions options) {
        options.anchor(0.5f, 0.5f);
        options.icon(createIcon(cluster));
    }

    private BitmapDescriptor createIcon(Cluster cluster)
    {
        if(isActivityAlive()) {
            return BitmapDescriptorFactory.fromBitmap(MarkerBitmaps.createBadgeDrawable(getActivity(),
                    R.drawable.track, String.valueOf(cluster.getSize())).getBitmap());
        }
        else
            return BitmapDescriptorFactory.fromResource(R.drawable.track);
    }

    protected void drawTrack(SimpleMarker item, final MarkerOptions options) {
        // Nothing is set when the activity is gone, and no title or snippet is set even when it is
        // alive.
        if(isActivityAlive())
        {
            options.position(item.position);
            options.icon(MapStyles.createOutlinedTextIcon(item.name, Color.WHITE, Color.BLACK));
            // The setting is read each time a marker's options are built.
            options.visible(General.showNameLayers);
            // The anchor lies a tenth of the label width left of its left edge and on its bottom
            // edge, so the text starts just right of the point and sits above it.
            options.anchor(-0.1f, 1.0f);
            // A z-index of 1500 draws the label over markers with a lower z-index.
            options.zIndex(1500.0f);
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
