package marker.render;

import app.map.PortMarker;

import android.content.Context;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import clustering.Cluster;
import clustering.ClusterConfig;
import clustering.MapItem;
import clusterview.BaseMarkerRenderer;
import maps.MapController;
import mapmodel.BitmapIcons;
import mapmodel.LabelOptions;
import mapmodel.MarkerIcon;

import java.lang.ref.WeakReference;

public class AnchorRenderer extends BaseMarkerRenderer {
    /**
     * Shared by every AnchorRenderer and held weakly so the activity can be collected; null until
     * setActivity is called.
     */
    private static WeakReference activityRef = null;

    public AnchorRenderer(Context context, MapController mapPresenter, ClusterConfig config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected MarkerIcon getIcon(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void drawItem(MapItem item, LabelOptions options) {
        // Items must be PortMarker instances, or the cast throws ClassCastException.
        drawAnchor((PortMarker) item, options);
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
        // Without a live activity there is no context for the badge, so the cluster shows the
        // plain anchor icon without its count.
        if(isActivityAlive()) {
            return BitmapIcons.fromBitmap(MarkerBitmaps.createBadgeDrawable(getActivity(),
                    R.drawable.anchor, String.valueOf(cluster.getCount())).getBitmap());
        }
        else
            return BitmapIcons.fromResource(R.drawable.anchor);
    }

    protected void drawAnchor(PortMarker item, final LabelOptions options) {
        // With no live activity the options are left as they are.
        if(isActivityAlive())
        {
            options.setPosition(item.position);
            options.setAnchor(0.5f, 0.5f);
            options.setIcon(BitmapIcons.fromResource(R.drawable.anchor));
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
