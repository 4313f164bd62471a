package marker.render;

import app.map.MapMarkerItem;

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

public class HarborRenderer extends BaseMarkerRenderer {
    /**
     * Static, so all HarborRenderer instances share it; the weak reference lets the activity be
     * collected. Null until setActivity runs.
     */
    private static WeakReference activityRef = null;

    public HarborRenderer(Context context, MapController mapPresenter, ClusterConfig config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected MarkerIcon getIcon(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void drawItem(MapItem item, LabelOptions options) {
        // Every item must be a MapMarkerItem, or the cast throws ClassCastException.
        drawHarborItem((MapMarkerItem)item, options);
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
        // With no live activity the badge cannot be drawn, so the cluster shows the plain icon
        // without a number.
        if(isActivityAlive()) {
            return BitmapIcons.fromBitmap(MarkerBitmaps.createBadgeDrawable(getActivity(),
                    R.drawable.dalben, String.valueOf(cluster.getCount())).getBitmap());
        }
        else
            return BitmapIcons.fromResource(R.drawable.dalben);
    }

    protected void drawHarborItem(MapMarkerItem item, final LabelOptions options) {
        // If the activity is gone, the options are left untouched.
        if(isActivityAlive())
        {
            options.setPosition(item.position);
            options.setAnchor(0.5f, 0.5f);
            options.setIcon(BitmapIcons.fromResource(R.drawable.dalben));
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
