/*
 * Shows one station's current measurement as a map marker. The constructor places a marker with a
 * default icon and, when given a position, starts a one-off background download of that station's
 * data by name. When a value arrives, setDepth marks the station active and, on the UI thread,
 * redraws the icon with the rounded value painted on it and rebuilds the title and snippet from
 * the fields. A static weak reference to MainActivity, set by updateActivity, supplies the UI
 * thread and resources.
 */
package de.valrovan.navship.progressing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class Pegel {
    /**
     * km and agency start empty so the snippet never shows "null" before setAgency is called.
     */
    private String name, km = "", agency = "";
    private long depth = 0;
    /**
     * Stays false until a measurement arrives; until then updateIcon leaves the default icon in
     * place.
     */
    private boolean active = false;
    private Marker marker;

    private static WeakReference<MainActivity> mainActivity;

    public Pegel(String name, LatLng position) {
        this.name = name;
        // If the marker or the position is null, nothing is fetched and no title is set.
        this.marker = UIProgressing.addMarkerToMap(UIProgressing.createMarker(R.drawable.pegel_high, 0.7f, 1f));
        if (marker != null) {
            if (position == null) {
                return;
            }
            marker.setPosition(position);
            Log.d("navshiptag", "ADD PEGEL: " + name + " to " + position);
            updatePegel();
            updateTitle();
        }
    }

    public static void updateActivity(MainActivity ma) {
        mainActivity = new WeakReference<>(ma);
    }
    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }
    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker m) {
        this.marker = m;
    }

    public void vanish() {
        if (marker != null) {
            marker.remove();
        }
    }

    /**
     * Posted to the UI thread because setDepth calls this from the timer thread. Title looks like
     * "resource=<drawable id>;title=<cleaned name>" and the snippet like "agency, 124 cm";
     * updateActivity must have set a live activity first.
     */
    private void updateTitle() {
        getInstance().runOnUiThread(() -> {
            if (marker == null) {
                return;
            }
            marker.setTitle("resource=" + getResourceImage() + ";title=" + MarkerProgressing.cleanMarkerTitle(name));
            marker.setSnippet(agency + ", " + depth + " cm");
        });
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        updateTitle();
    }

    public String getKm() {
        return km;
    }

    public void setKm(String km) {
        this.km = km;
        updateTitle();
    }

    public void setAgency(String agency) {
        this.agency = agency;
        updateTitle();
    }

    /**
     * Each failure step falls back to the plain default icon, and so does a missing activity.
     */
    private static BitmapDescriptor drawImageFromPegel(long depth) {
        String s = String.valueOf(depth);
        if (isValidInstance()) {
            android.graphics.Bitmap redAndWhiteMarker = BitmapFactory.decodeResource(getInstance().getResources(), R.drawable.pegel_middle);
            if (redAndWhiteMarker == null) {
                return BitmapDescriptorFactory.fromResource(R.drawable.pegel_high);
            }
            android.graphics.Bitmap.Config bitmapConfig = redAndWhiteMarker.getConfig();
            if (bitmapConfig == null) {
                return BitmapDescriptorFactory.fromResource(R.drawable.pegel_high);
            }
            // A mutable copy is drawn on, because a Canvas needs a mutable bitmap.
            android.graphics.Bitmap combinedBitmap = redAndWhiteMarker.copy(bitmapConfig, true);
            if (combinedBitmap == null) {
                return BitmapDescriptorFactory.fromResource(R.drawable.pegel_high);
            }
            Rect bounds = new Rect();
            Paint textPaint = new Paint();

            textPaint.setTextSize(34);
            textPaint.setColor(Color.WHITE);
            textPaint.getTextBounds(s, 0, s.length(), bounds);

            // Centres the text box, then shifts it: for a 100x120 bitmap and a 40x25 text box, x =
            // 30 + 22 = 52 and y = 72 - 32 = 40, the text baseline.
            int x = (combinedBitmap.getWidth() - bounds.width()) / 2;
            int y = (combinedBitmap.getHeight() + bounds.height()) / 2;
            x += 22;
            y -= 32; // y goes down :)

            Canvas canvas = new Canvas(combinedBitmap);
            canvas.drawText(s, x, y, textPaint);
            return BitmapDescriptorFactory.fromBitmap(combinedBitmap);
        }
        return BitmapDescriptorFactory.fromResource(R.drawable.pegel_high);
    }

    private void setDepth(long depth) {
        this.active = true;

        this.depth = depth;
        updateIcon();
        updateTitle();
    }

    public void updateIcon() {
        getInstance().runOnUiThread(() -> {
            if (active && marker != null) {
                marker.setIcon(drawImageFromPegel(depth));
                marker.setVisible(true);
            }
        });
    }

    private void updatePegel() {
        Timer timer = new Timer();
        // Runs once after 10 ms on the Timer's own thread; cancelling at the start ends that
        // thread after this run.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                // Only spaces in the station name are percent-encoded; other characters go into
                // the path unchanged.
                String url = "https://www.pegelonline.wsv.de/webservices/rest-api/v2/stations/" + name.replace(" ", "%20") + "?includeTimeseries=true&includeCurrentMeasurement=true";

                URL obj = null;
                try {
                    obj = new URL(url);

                    BufferedReader reader = new BufferedReader(new InputStreamReader(obj.openStream()));
                    String line;
                    String total = "";
                    try {
                        while ((line = reader.readLine()) != null) {
                            total += line;
                        }
                    } finally {
                        reader.close();
                    }

                    try {
                        // Reads timeseries[0].currentMeasurement.value and rounds it, so 123.6
                        // becomes 124; a missing key, an empty array or a bad number is logged and
                        // the station stays inactive.
                        JSONObject jobj = new JSONObject(total);
                        JSONArray arrOfJ = jobj.getJSONArray("timeseries");
                        JSONObject oneTImeSeries = arrOfJ.getJSONObject(0);
                        JSONObject oneTImeSeriesMeasure = oneTImeSeries.getJSONObject("currentMeasurement");
                        String tValue = oneTImeSeriesMeasure.getString("value");

                        long value = Math.round(Double.parseDouble(tValue));

                        setDepth(value);
                    } catch (Exception e) {
                        Log.e("navshiptag", name + "> Error inner parsing JSON: " + e.getMessage());
                    }

                } catch (IOException e) {
                    Log.e("navshiptag", name + "> Error outer parsing JSON: " + e.getMessage());
                }
            }
        }, 10);
    }

    /**
     * Always the middle icon; its resource ID goes into the marker title through updateTitle.
     */
    private int getResourceImage() {
        return R.drawable.pegel_middle;
    }
}
