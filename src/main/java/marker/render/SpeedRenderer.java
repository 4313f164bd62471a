/*
 * Renders RiverMarker items as speed markers, reading the speed from the item's depth field. A
 * single item with value zero gets the plain speed picture. Any other value is rounded and written
 * in white on an upward arrow picture, pushed 7 pixels below centre. Groups of three or more show
 * the speed picture with a count badge, and every path depends on the MainActivity stored by
 * setActivity.
 */
package marker.render;

import app.map.RiverMarker;

import android.content.Context;
import android.graphics.Color;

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

public class SpeedRenderer extends DefaultClusterRenderer {
    private static WeakReference activityRef = null;

    public SpeedRenderer(Context context, GoogleMap mapPresenter, ClusterManager config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions options) {
        drawSpeed((RiverMarker) item, options);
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
                    R.drawable.speednew, String.valueOf(cluster.getSize())).getBitmap());
        }
        else
            return BitmapDescriptorFactory.fromResource(R.drawable.speednew);
    }

    protected void drawSpeed(RiverMarker item, final MarkerOptions options) {
        if(isActivityAlive())
        {
            options.position(item.position);
            options.anchor(0.5f, 0.5f);

            if(item.depth == 0) {
                // Exactly zero draws the picture with empty text, which adds nothing to the
                // bitmap.
                options.icon(BitmapDescriptorFactory.fromBitmap(MarkerBitmaps.createTextDrawable(getActivity(), R.drawable.speednew, "").getBitmap()));
            }
            else {
                double speed = item.depth;
                // Values of 10 or more lose their fraction, and values from 0.1 to below 10 keep
                // one decimal. For example, 12.4 prints as "12.0" since speed stays a double, and
                // 3.46 prints as "3.5". Values below 0.1, negatives included, are printed
                // unrounded, e.g. 0.05 as "0.05".
                if(speed >= 0.1)
                {
                    if(speed >= 10) {
                        speed = (int)Math.round(speed);
                    }
                    else {
                        speed = (double)Math.round(speed * 10) / 10;
                    }
                }

                String speedstr = String.valueOf(speed);
                // The yoffset of 7 moves the baseline down from the vertical centre computed in
                // createColoredTextDrawable.
                options.icon(BitmapDescriptorFactory.fromBitmap(MarkerBitmaps.createColoredTextDrawable(getActivity(), R.drawable.arrow_up, speedstr, 7, Color.WHITE).getBitmap()));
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
