/*
 * Shows a gauge station as a map marker and fills in its current water level from a remote REST
 * web service. The constructor places the marker and starts fetchLevel. That method runs once on a
 * timer thread, parses the JSON reply and passes the rounded value to setLevel. Every marker
 * change is posted to the UI thread through the activity registered with the static setActivity,
 * which all stations share; with no live activity, refreshes are skipped. The icon is set only
 * once a level has arrived, which the highlighted flag records.
 */
package app.map;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.BitmapDescriptor;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GaugeStation {

    /**
     * Shared by all stations and held weakly so the activity can still be collected. It is null
     * until setActivity runs, in which case hasActivity is false and UI refreshes are dropped.
     */
    private static WeakReference activityRef;
    private Marker marker = null;
    private String stationName="";
    private String note="";
    private String timestamp="";
    private long levelCm = 0;
    /**
     * Becomes true only in setLevel after a successful fetch; refreshIcon sets the icon only while
     * it is true.
     */
    private boolean highlighted = false;

    public GaugeStation(String name, LatLng loc) {
        stationName = name;
        marker = MapUtils.createMarker(MapUtils.createMarkerOptions(R.drawable.gauge, 0.5f, 0.5f),true);
        // Without a marker or a location nothing more happens: no position, no fetch and no title.
        if (marker!=null && loc!=null) {
            marker.setPosition(loc);
            AppLog.debug("navshiptag", "ADD PEGEL: " + name + " to " + loc);
            fetchLevel();
            refreshMarker();
        }
    }

    private static BitmapDescriptor getIcon(){
      BitmapDescriptor icons = BitmapDescriptorFactory.fromResource(R.drawable.gauge);
      return icons;
    }

    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    private static boolean hasActivity() {
        return (activityRef!=null&&activityRef.get()!=null);
    }

    /**
     * Called on the timer thread; both refresh methods post their marker changes to the UI thread
     * instead of touching the marker here.
     */
    private void setLevel(long level){
      highlighted=true;
      levelCm = level;
      refreshIcon();
      refreshMarker();
    }

    public static void setActivity(MainActivity mainActivity) {
        activityRef = new WeakReference(mainActivity);
    }

    private void fetchLevel(){
        // One-shot timer: the task starts after 10 ms and cancels its own timer on entry, so the
        // timer thread ends after this single run.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // fetch the current water level of this station
                timer.cancel();
                URL url = null;
                BufferedReader reader = null;
                String stringBuffer = "";
                try {
                    // Spaces in the name become %20; all other characters go into the URL
                    // unchanged.
                    String request = "https://www.pegelonline.wsv.de/webservices/rest-api/v2/stations/"+stationName.replace(" ", "%20")+"?includeTimeseries=true&includeCurrentMeasurement=true";
                    url = new URL(request);
                    reader = new BufferedReader(new InputStreamReader(url.openStream()));
                    String p;
                    p = "";
                    while ((p = reader.readLine()) != null) {
                        // Lines are joined without separators, which the JSON parser does not
                        // need.
                        stringBuffer += p;
                    }
                    reader.close();
                } catch (IOException e) {
                    if (reader != null) {
                        try { reader.close(); } catch (IOException ignored) { }
                    }
                    AppLog.error("navshiptag", stationName+"> Error outer parsing JSON: " + e.getMessage());
                    return;
                }
                try {
                  JSONObject pegel = new JSONObject(stringBuffer);
                  // Only the first time series entry is read; a missing key or an empty array
                  // throws and is logged below.
                  pegel = pegel.getJSONArray("timeseries").getJSONObject(0);
                  pegel = pegel.getJSONObject("currentMeasurement");
                  String powerStr = pegel.getString("value");
                  // Rounded to the nearest whole number, e.g. "123.6" gives 124.
                  long powerLong = Math.round(Double.parseDouble(powerStr));
                  setLevel(powerLong);
                } catch (Exception e) {
                    AppLog.error("navshiptag", stationName+"> Error inner parsing JSON: " + e.getMessage());
                }
            }
        }, 10);
    }

    private void refreshMarker(){
      if(hasActivity()){
        getActivity().runOnUiThread(()->{
          if(marker!=null){
            // The title packs the small and big icon resource ids and the sanitized name as
            // key=value pairs separated by semicolons.
            marker.setTitle("resource="+R.drawable.gauge+";big="+R.drawable.gauge_big+";title="+MapStyles.sanitize(stationName));
            // With no timestamp set and no level fetched yet, this reads ", 0 cm".
            marker.setSnippet(timestamp+", "+levelCm+" cm");
          }
        });
      }
    }

    public Marker getMarker(){ return marker; }

    public String getStationName(){ return stationName; }

    public void setTimestamp(String t){ timestamp = t; refreshMarker(); }

    public void setNote(String t){ note = t; refreshMarker();}

    public void refreshIcon(){
      if(hasActivity()){
        GaugeStation gs = this;
        // The lambda reads highlighted when it runs on the UI thread, not when it is posted.
        getActivity().runOnUiThread(()->{
          if(gs.highlighted){
            if(marker!=null){
              marker.setIcon(getIcon());
              marker.setVisible(true);
            }
          }
        });
      }
    }

    public void removeMarker() {
        if (marker != null) marker.remove();
    }

}
