/*
 * Renders text labels on the map: each label becomes a marker whose icon is its text drawn in
 * blue, shown or hidden by General.SHOW_NAME_LAYERS. Cluster icons paint a red count badge on the
 * nullpic image. It does not override shouldRenderAsCluster, so the clustering library's own
 * default rule decides when labels merge. Both badge drawing and label styling depend on the
 * activity registered through updateActivity.
 */
package de.valrovan.navship.renderer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.progressing.Label;
import de.valrovan.navship.progressing.MarkerProgressing;
import de.valrovan.navship.settings.General;

import java.lang.ref.WeakReference;

public class LabelClusterRenderer extends DefaultClusterRenderer<Label> {
    /**
     * Shared weakly by all instances so the activity can be collected; null until updateActivity
     * is called.
     */
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity act){
        mainActivity = new WeakReference<>(act);
    }

    /**
     * Checked before getInstance, which would throw on a reference that was never set.
     */
    private static boolean isValidInstance(){
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance (){
        return mainActivity.get();
    }

    public LabelClusterRenderer(Context context, GoogleMap map, ClusterManager<Label> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * With a live activity the count is painted on nullpic, e.g. "5" for five labels; otherwise
     * the plain nullpic image is used.
     */
    private BitmapDescriptor getDrawable(Cluster<Label> cluster){
        if(isValidInstance()) {
            BitmapDrawable d = ClusterProgressing.writeBadgeOnDrawable(getInstance(), R.drawable.nullpic, String.valueOf(cluster.getSize()));
            return BitmapDescriptorFactory.fromBitmap(d.getBitmap());
        }else{
            return BitmapDescriptorFactory.fromResource(R.drawable.nullpic);
        }
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<Label> cluster, MarkerOptions markerOptions) {
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(getDrawable(cluster));
    }

    @Override
    protected BitmapDescriptor getDescriptorForCluster(Cluster<Label> cluster) {
        return getDrawable(cluster);
    }

    @Override
    protected void onBeforeClusterItemRendered(Label label, MarkerOptions markerOptions) {
        // Labels are styled only while the registered activity is alive; otherwise none of these
        // options are set.
        if (isValidInstance()) {
            markerOptions.position(label.pos);
            markerOptions.icon(MarkerProgressing.createPureTextIcon(label.text, Color.rgb(20,20,196)));
            // Visibility is read from the setting once, when this marker is rendered.
            markerOptions.visible(General.SHOW_NAME_LAYERS);
            markerOptions.anchor(-0.1f , 1f); // text slightly to the right of the position
            markerOptions.zIndex(1500f); // above everything
        }
    }
}
