/*
 * Renders MapMarker items as depth markers on a Google map. A single item shows its depth as text
 * on a marker whose colour comes from comparing that depth with the boat values in MyBoat, or a
 * bridge picture when the item is movable. Groups of three or more become one blue marker badged
 * with the count. All text drawing needs the MainActivity kept by setActivity, and drawDepth does
 * nothing without it.
 */
package marker.render;

import android.content.Context;

import app.map.MapMarker;
import app.map.AppState;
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
import de.valrovan.navship.settings.MyBoat;

import java.lang.ref.WeakReference;

public class DepthRenderer extends DefaultClusterRenderer {
    private static WeakReference activityRef = null;

    public DepthRenderer(Context context, GoogleMap mapPresenter, ClusterManager config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions options) {
        drawDepth((MapMarker) item, options);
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
                    R.drawable.marker_blue, String.valueOf(cluster.getSize())).getBitmap());
        }
        else
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_blue);
    }

    protected void drawDepth(MapMarker item, final MarkerOptions options) {
        if(isActivityAlive())
        {
            options.position(item.position);
            options.anchor(0.5f, 0.5f);

            // Zero or negative depth is printed as "?", which createColoredTextDrawable draws at a
            // third of the usual text size.
            String depthstr = AppState.formatLengthFloor(item.depth);
            if(item.depth <= 0) depthstr = "?";

            // The depth is scaled by 100 and the two MyBoat values are subtracted in those units;
            // e.g. depth 2.5 with heightOffset 20 and boatHeight 150 gives 250 - 170 = 80.
            int depth =  (int)Math.round(item.depth * 100) - MyBoat.heightOffset - MyBoat.boatHeight;
            // Movable items always get the bridge icon without text, whatever the depth.
            if(item.movable) {
                options.icon(BitmapDescriptorFactory.fromBitmap(MarkerBitmaps.createTextDrawable(getActivity(), R.drawable.bridge, "").getBitmap()));
            }
            else {
                int markerid;
                // Zero or less picks red, up to 100 orange, and above that the deep marker, so the
                // 80 from the example above is orange and 101 would be deep.
                if (depth <= 0)
                    markerid = R.drawable.marker_red;
                else if (depth <= 100)
                    markerid = R.drawable.marker_orange;
                else
                    markerid = R.drawable.marker_deep;

                // The text is the formatted depth, not the reduced value that chose the colour.
                options.icon(BitmapDescriptorFactory.fromBitmap(MarkerBitmaps.createTextDrawable(getActivity(), markerid, depthstr).getBitmap()));
            }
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
