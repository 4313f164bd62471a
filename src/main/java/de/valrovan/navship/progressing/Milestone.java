/*
 * Milestone is a distance marker along a route. It is built from a CSV row of latitude, longitude
 * and kilometer and tied to the WayPoint whose route supplies its name. Like the other cluster
 * items it reads a shared, weakly held activity set through updateActivity, both for localized
 * text and for its cluster manager. showMarker posts add, update or clear calls to the UI thread.
 * getTitle and getSnippet format the route name, the localized milestone label and the kilometer
 * for the marker.
 */
package de.valrovan.navship.progressing;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.routing.WayPoint;

import java.lang.ref.WeakReference;

public class Milestone implements ClusterItem
{
    private static WeakReference<MainActivity> mainActivity;
    public static void updateActivity(MainActivity activity) {    mainActivity = new WeakReference<>(activity); }
    private static boolean isValidInstance() {    return mainActivity != null && mainActivity.get() != null;    }
    private static MainActivity getInstance() {    return mainActivity.get();    }

    /**
     * Falls back to (0, 0) when either coordinate is unparsable; a missing column reads as 0.
     */
    public LatLng originCoordinates;
    public WayPoint assignedWayPoint;
    /**
     * Set to 0.0 when the column is empty or unparsable.
     */
    public double kilometer;

    public Milestone(String[] csvRows, WayPoint assignedWayPoint)
    {
        String lat  = "0";
        String lon  = "0";
        if(csvRows.length > 0)
        {   lat = csvRows[0];    }
        if(csvRows.length > 1)
        {   lon = csvRows[1];    }
        // Decimal commas are turned into dots, so 12,5 parses as 12.5.
        String km = WayPoint.getCleanProperty(csvRows, 2).replace(",", ".");
        this.assignedWayPoint = assignedWayPoint;

        try {  this.kilometer = km.isEmpty() ? 0.0 : Double.parseDouble(km);   }
        catch (Exception e) {  this.kilometer = 0.0;   }

        try {
            this.originCoordinates  = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
        } catch (Exception e) {  this.originCoordinates  = new LatLng(0.0, 0.0);  }
    }

    public void showMarker(boolean show)
    {
        if(isValidInstance() && getInstance().milestoneCluster != null)
        {
            final Milestone milestone = this;
            getInstance().runOnUiThread(() -> {
                if(show)
                {
                    // Adds the item only when updateItem reports it is not already in the manager.
                    if(!getInstance().milestoneCluster.updateItem(milestone))
                    {   getInstance().milestoneCluster.addItem(milestone);  }
                }
                else
                {   getInstance().milestoneCluster.clearItems(); }
            });
        }
    }
    public static void cluster()
    {
        if(isValidInstance() && getInstance().milestoneCluster != null)
        {  getInstance().milestoneCluster.cluster(); }
    }
    @Override
    public LatLng getPosition() {
        return originCoordinates;
    }
    @Override
    public String getTitle() {
        String result = "";
        // The route name goes through cleanMarkerTitle before it joins the semicolon-separated
        // pairs; assignedWayPoint must be non-null here.
        result += "resource=" + 2131231089 + ";river=" + MarkerProgressing.cleanMarkerTitle(this.assignedWayPoint.getRoute().getRouteName()) + ";";
        result += "title=" + MarkerProgressing.cleanMarkerTitle(getName()) + ";";
        result += "noimage=true";
        return  result;
    }
    /**
     * Reads the localized label through the activity, so one must be registered.
     */
    public String getName() {    return getInstance().getResources().getString(R.string.milestone); }
    @Override
    public String getSnippet() {
        String snippet = "";
        String kilometerString = String.valueOf(this.kilometer);
        // Whole kilometers drop the trailing .0, so 12.0 shows as KM 12 while 12.5 stays KM 12.5.
        if(kilometerString.endsWith(".0"))
        {   kilometerString = kilometerString.substring(0, kilometerString.length() - 2);   }
        snippet += this.assignedWayPoint.getRoute().getRouteName() + "\r\n" +"KM "+kilometerString;
        return snippet;
    }
    @Override
    public Float getZIndex() {
        return null;
    }
}
