/*
 * Renders KmMarker items as distance labels on a Google map. Each single item shows its kilometre
 * value, drawn by MainActivity.createLabelIcon on the number picture in labelColor, with a scale
 * factor chosen by label length. Groups of three or more show the marker_number picture with a red
 * count badge. Everything depends on the MainActivity kept by setActivity, which drawNumber calls
 * into directly.
 */
package marker.render;

import app.map.KmMarker;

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

public class NumberRenderer extends DefaultClusterRenderer {
    private static WeakReference activityRef = null;

    public NumberRenderer(Context context, GoogleMap mapPresenter, ClusterManager config) {
        super(context, mapPresenter, config);
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster cluster) {
        return createIcon(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions options) {
        // This cast requires KmMarker items only.
        drawNumber((KmMarker) item, options);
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
                    R.drawable.marker_number, String.valueOf(cluster.getSize())).getBitmap());
        }
        else
            return BitmapDescriptorFactory.fromResource(R.drawable.marker_number);
    }

    private static final int labelColor = Color.rgb(224, 7, 195);

    protected void drawNumber(KmMarker item, final MarkerOptions options) {
        if(isActivityAlive())
        {
            // A trailing ".0" is removed, so 12.0 prints as "12" while 12.5 stays "12.5".
            String dist = String.valueOf(item.distanceKm).replaceAll("\\.0$", "");

            // Shorter labels get a larger factor: one character uses 1.8, two use 1.6, and three
            // or more use 1.5. For example, "12.5" has four characters and gets 1.5.
            float factor = 1;
            if(dist.length() < 3) {
                factor = dist.length() < 2 ? (float)1.8 : (float)1.6;
            }
            else {
                factor = (float)1.5;
            }

            int color = labelColor;
            BitmapDescriptor icon = getActivity().createLabelIcon(R.drawable.number, dist, color, factor, false, false);

            options.position(item.position);
            // The point 65.625 percent down the picture, centred across, sits on the item's
            // position, unlike the centred anchor used for clusters.
            options.anchor(0.5f, 0.65625f);
            // When createLabelIcon returns null, the plain number picture without text is used
            // instead.
            if (icon != null) {
                options.icon(icon);
            } else {
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.number));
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
