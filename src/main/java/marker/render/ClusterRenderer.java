package marker.render;

import android.content.Context;

import app.map.BerthMarker;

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

import java.lang.ref.WeakReference;

public class ClusterRenderer extends BaseMarkerRenderer {
    /**
     * Static, so every ClusterRenderer shares it; the weak reference lets the activity be
     * collected. Stays null until setActivity is called.
     */
    private static WeakReference activityRef = null;

    public ClusterRenderer(Context context, MapController mapPresenter, ClusterConfig config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected MarkerIcon getIcon(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void drawItem(MapItem item, LabelOptions options) {
        // Every item given to this renderer must be a BerthMarker, or the cast throws
        // ClassCastException.
        drawHarbor((BerthMarker) item, options);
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
        // Without a live activity the count badge cannot be drawn, so the cluster shows the plain
        // icon without a number.
        if(isActivityAlive()) {
            return BitmapIcons.fromBitmap(MarkerBitmaps.createBadgeDrawable(getActivity(),
                    R.drawable.berth5, String.valueOf(cluster.getCount())).getBitmap());
        }
        else
            return BitmapIcons.fromResource(R.drawable.berth5);
    }

    protected void drawHarbor(BerthMarker item, final LabelOptions options) {
        // If the activity is gone, the options are left untouched.
        if(isActivityAlive())
        {
            options.setPosition(item.position);
            options.setAnchor(0.5f, 0.5f);
            // Private berths get their own icon.
            options.setIcon(BitmapIcons.fromResource(item.isPrivate() ? R.drawable.privatemarina : R.drawable.berth5));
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
