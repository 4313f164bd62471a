/*
 * Holds one marina record read from a string array and serves it to the map clustering library as
 * a ClusterItem. All instances share one weak reference to the main activity, set through
 * updateActivity. showMarker, cluster and the default name do nothing useful without that
 * reference, and getSnippet needs it to be live. Position comes from the first two array entries,
 * and the title packs several fields into a ";"-separated key=value string.
 */
package de.valrovan.navship.progressing;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.routing.WayPoint;

import java.lang.ref.WeakReference;

/**
 * holds information to marinas
 */
public class Marina implements ClusterItem{

    /**
     * A weak reference, so this static field does not keep the activity alive. It is null until
     * updateActivity is first called.
     */
    private static WeakReference<MainActivity> mainActivity;

    public String name;
    public String sanitaryDumpStation;
    public String powerSupply;
    public String phone;
    public String openingHours;
    public String website;
    public String email;
    public String image;
    public String additional;
    public WayPoint assignedWayPoint;
    public LatLng originCoordinates;

    /**
     * shared reference to the main activity
     */
    public static void updateActivity(MainActivity mainActivity){
        // Replaces the reference for every Marina instance at once.
        Marina.mainActivity = new WeakReference<>(mainActivity);
    }

    /**
     * checks correct reference to static mainActivity
     */
    private static boolean isValidInstance() {
        // False before the first update and after the activity has been collected.
        return Marina.mainActivity != null && Marina.mainActivity.get() != null;
    }

    /**
     * returns mainActivity
     */
    private static MainActivity getInstance() {
        return Marina.mainActivity.get();
    }

    /**
     * initializes marina from string array
     */
    public Marina(String[] content, WayPoint wayPoint) {

        // Missing coordinates default to "0". A non-numeric value makes parseDouble throw, which
        // fails the constructor.
        String lat = content.length > 0?content[0]:"0";
        String lng = content.length > 1?content[1]:"0";

        name = WayPoint.getCleanProperty(content, 2);
        additional = WayPoint.getCleanProperty(content, 3);
        powerSupply = WayPoint.getCleanProperty(content, 4);
        sanitaryDumpStation = WayPoint.getCleanProperty(content, 5);
        openingHours = WayPoint.getCleanProperty(content, 6);
        email= WayPoint.getCleanProperty(content, 7);
        phone = WayPoint.getCleanProperty(content, 8);
        website = WayPoint.getCleanProperty(content, 9);
        image = WayPoint.getCleanProperty(content, 10);
        assignedWayPoint = wayPoint;
        originCoordinates = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
    }

    /**
     * adds or removes point from cluster
     */
    public void showMarker(boolean show){
        // Returns early without an activity or cluster. The change is posted to the UI thread, and
        // the cluster is checked again inside the task because the task runs later.
        if(!isValidInstance() || getInstance().marinaCluster == null)
            return;

        Marina marina = this;
        getInstance().runOnUiThread(() -> {
            if (show && getInstance().marinaCluster != null) {
                // updateItem returning false is taken to mean the marina is not yet in the
                // cluster, so it is added.
                if (!getInstance().marinaCluster.updateItem(marina))
                    getInstance().marinaCluster.addItem(marina);
            } else if (!show && getInstance().marinaCluster != null) {
                // Hiding removes only this marina from the cluster.
                getInstance().marinaCluster.removeItem(marina);
            }
        });
    }

    /**
     * renders current cluster
     */
    public static void cluster(){
        // Re-runs clustering so earlier add and remove calls become visible on the map.
        if(!isValidInstance() || getInstance().marinaCluster == null)
            return;
        getInstance().marinaCluster.cluster();
    }

    @Override
    public LatLng getPosition() {
        return originCoordinates;
    }

    @Override
    public String getTitle() {
        // Each value goes through cleanMarkerTitle so that ";" and "=" inside it cannot break the
        // key=value format. Image and phone are included only when longer than five characters, so
        // phone "12345" is left out. assignedWayPoint must be non-null.
        String title = "resource=2131231073;";

        if(image != null && image.length() > 5)
            title += "image=" + MarkerProgressing.cleanMarkerTitle(image) + ";";

        if(phone != null && phone.length() > 5){
            title += "additional=" + MarkerProgressing.cleanMarkerTitle(phone) + ";";
            title += "action=number;";
        }

        title += "river=" + MarkerProgressing.cleanMarkerTitle(assignedWayPoint.getRoute().getRouteName()) + ";";

        return title + "title=" + MarkerProgressing.cleanMarkerTitle(getName());
    }

    /**
     * some marinas don't have a name
     */
    public String getName() {
        // Falls back to the localized marina text, or to an empty string when no activity is
        // available.
        return name != null && !name.isEmpty() ? name : isValidInstance() ? getInstance().getResources().getString(R.string.marina) : "";
    }

    @Override
    public String getSnippet() {

        // Calls getInstance without a validity check, so a live activity is required. When every
        // property adds nothing, the "no info" text is returned.
        Resources res = getInstance().getResources();
        String description = "";

        description = WayPoint.appendNotNullProperty(description, additional);
        description = WayPoint.appendNotNullProperty(description, res.getString(R.string.openingHours), openingHours);
        description = WayPoint.appendNotNullProperty(description, res.getString(R.string.sanitaryDumpStation), sanitaryDumpStation);
        description = WayPoint.appendNotNullProperty(description, res.getString(R.string.powerSupply), powerSupply);
        description = WayPoint.appendNotNullProperty(description, res.getString(R.string.phone), phone);
        description = WayPoint.appendNotNullProperty(description, res.getString(R.string.email), email);
        description = WayPoint.appendNotNullProperty(description, res.getString(R.string.website), website);

        if(description.isEmpty()){
            return res.getString(R.string.noinfo);
        }

        return description;

    }

    @Override
    public Float getZIndex() {
        return null;
    }
}
