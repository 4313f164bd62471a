package marker.render;

import android.content.Context;

import app.map.MapMarker;
import app.map.UnitFormat;

import clustering.Cluster;
import clustering.ClusterConfig;
import clustering.MapItem;
import clusterview.BaseMarkerRenderer;
import maps.MapController;
import mapmodel.BitmapIcons;
import mapmodel.LabelOptions;
import mapmodel.MarkerIcon;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.MyBoat;

import java.lang.ref.WeakReference;

public class DepthRenderer extends BaseMarkerRenderer {
    /**
     * Shared by all DepthRenderer instances and held weakly; null until setActivity is called.
     */
    private static WeakReference activityRef = null;

    public DepthRenderer(Context context, MapController mapPresenter, ClusterConfig config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected MarkerIcon getIcon(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void drawItem(MapItem item, LabelOptions options) {
        // Items must be MapMarker instances, or the cast throws ClassCastException.
        drawDepth((MapMarker) item, options);
    }

    @Override
    protected void drawCluster(Cluster cluster, LabelOptions options) {
        options.setAnchor(0.5f, 0.5f);
        options.setIcon(createIcon(cluster));
    }

    @Override
    protected boolean isClusterable(Cluster cluster) {
        return MarkerBitmaps.isCluster(cluster);
    }

    private MarkerIcon createIcon(Cluster cluster)
    {
        if(isActivityAlive()) {
            return BitmapIcons.fromBitmap(MarkerBitmaps.createBadgeDrawable(getActivity(),
                    R.drawable.marker_blue, String.valueOf(cluster.getCount())).getBitmap());
        }
        else
            return BitmapIcons.fromResource(R.drawable.marker_blue);
    }

    protected void drawDepth(MapMarker item, final LabelOptions options) {
        if(isActivityAlive())
        {
            options.setPosition(item.position);
            options.setAnchor(0.5f, 0.5f);

            String depthstr = UnitFormat.formatLengthFloor(item.depth);
            // Zero or negative depth shows "?", which createColoredTextDrawable draws at a third
            // of the usual size.
            if(item.depth <= 0) depthstr = "?";

            // Scaled by 100 and reduced by both boat offsets, which must use the same scale.
            // Example: depth 2.5 with heightOffset 30 and boatHeight 120 gives 250 - 150 = 100, an
            // orange marker.
            int depth =  (int)Math.round(item.depth * 100) - MyBoat.heightOffset - MyBoat.boatHeight;
            // Fixed items always get the bridge icon without text, whatever the depth.
            if(item.fixed) {
                options.setIcon(BitmapIcons.fromBitmap(MarkerBitmaps.createTextDrawable(getActivity(), R.drawable.bridge, "").getBitmap()));
            }
            else {
                int markerid;
                // Red at 0 or below, orange from 1 to 100, deep above 100.
                if (depth <= 0)
                    markerid = R.drawable.marker_red;
                else if (depth <= 100)
                    markerid = R.drawable.marker_orange;
                else
                    markerid = R.drawable.marker_deep;

                options.setIcon(BitmapIcons.fromBitmap(MarkerBitmaps.createTextDrawable(getActivity(), markerid, depthstr).getBitmap()));
            }
            options.setTitle(item.getTitle());
            options.setSnippet(item.getSnippet());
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
