/*
 * Shows one fuel station as a map marker and fills in its opening state and prices from an online
 * detail request. The constructor creates the marker, starts updateSprit on a timer thread and
 * sets an initial title; when the response arrives, setOpen and setPrice store the values and each
 * posts title and icon refreshes to the UI thread through the activity held in a static weak
 * reference. updateIcon writes the price of the fuel chosen in MyBoat.FUEL onto the pump bitmap.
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
import de.valrovan.navship.settings.MyBoat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Sprit {
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity ma) {
        mainActivity = new WeakReference<>(ma);
    }

    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    private final String address;
    private final String name;
    private Marker marker;
    private String id;
    private String brand;
    /**
     * Starts closed and without prices, so the first title shows the closed text until the request
     * answers.
     */
    private boolean isOpen = false;
    private double diesel = 0.0;
    private double e10 = 0.0;
    private double e5 = 0.0;
    public final static String API_KEY = "YOUR_TANKERKOENIG_API_KEY";
    /**
     * Set only by setPrice; until then updateIcon leaves the marker icon untouched.
     */
    private boolean active = false;

    public Sprit(String id, String brand, String name, String address, LatLng latLng) {
        this.brand = brand;
        this.id = id;
        this.name = name;
        this.address = address;
        // The marker may be null, so every later marker access checks for it.
        marker = UIProgressing.addMarkerToMap(UIProgressing.createMarker(R.drawable.tanke, 0.5f, 0.5f));
        if (marker != null) {
            marker.setPosition(latLng);
        }

        // The request runs asynchronously, so updateTitle below normally runs first with the
        // closed defaults.
        updateSprit();
        updateTitle();
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Removes the marker from the map; does nothing when no marker was created.
     */
    public void vanish() {
        if(marker != null) {
            getMarker().remove();
        }
    }

    public void show(boolean visible){
        if(marker != null) {
            marker.setVisible(visible);
        }
    }

    /**
     * Title and snippet are written on the UI thread; the activity is checked again inside because
     * it can go away before the posted task runs.
     */
    private void updateTitle() {
        final MainActivity activity = isValidInstance() ? getInstance() : null;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (marker != null && isValidInstance()) {
                // Uses the same "resource=...;title=..." key format as the other marker titles,
                // with the icon picked by open state; the brand is not part of it.
                marker.setTitle("resource=" + getImageResource() + ";" + "title=" + MarkerProgressing.cleanMarkerTitle(name));
                if (isOpen) {
                    // Prices follow the address on their own CRLF-separated line, e.g. "Diesel:
                    // 1.79€, E10: 1.85€, E5: 1.91€", then the data attribution string.
                    marker.setSnippet(address + "\r\n" + "Diesel: " + diesel + "€, E10: " + e10 + "€, E5: " + e5 + "€" + "\r\n" + getInstance().getResources().getString(R.string.tankerkoenig));
                } else {
                    marker.setSnippet(address + "\r\n" + getInstance().getResources().getString(R.string.closed) + "\r\n" + getInstance().getResources().getString(R.string.tankerkoenig));
                }
            }
        });
    }

    private int getImageResource() {
        if (!isOpen) {
            return R.drawable.tanke_closed;
        } else {
            return R.drawable.tanke;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
        updateTitle();
    }

    public void setPrice(double diesel, double e10, double e5) {
        this.diesel = diesel;
        this.e10 = e10;
        this.e5 = e5;
        active = true;
        updateTitle();
        updateIcon();
    }

    public void setOpen(boolean open) {
        isOpen = open;
        updateTitle();
        updateIcon();
    }

    /**
     * Returns the open or closed pump bitmap with the price written on it in white at text size
     * 19; a price of 0 or less draws an empty string, leaving the plain icon.
     */
    private static BitmapDescriptor drawImageFromPrice(double price, boolean sprit_isopen){
        String text;
        if(price > 0d){
            text = String.valueOf(price);
        } else {
            text = "";
        }

        if(Sprit.isValidInstance()) {
            Bitmap bitmap = BitmapFactory.decodeResource(getInstance().getResources(), R.drawable.tanke);
            if(!sprit_isopen){
                bitmap = BitmapFactory.decodeResource(getInstance().getResources(), R.drawable.tanke_closed);
            }
            if (bitmap != null) {
                Bitmap.Config bitmapConfig = bitmap.getConfig();
                if (bitmapConfig != null) {
                    // Decoded resource bitmaps are usually immutable and a Canvas needs a mutable
                    // bitmap, so the text is drawn on a copy.
                    bitmap = bitmap.copy(bitmapConfig, true);

                    if (bitmap != null) {
                        final Rect bounds = new Rect();
                        final Paint textPaint = new Paint();

                        textPaint.setTextSize(19);
                        textPaint.setColor(Color.WHITE);
                        textPaint.getTextBounds(text, 0, text.length(), bounds);

                        // Centers the measured text bounds on the bitmap, then shifts them by
                        // fixed pixel offsets.
                        int newx = (bitmap.getWidth() - bounds.width()) / 2 + 14;
                        int newy = (bitmap.getHeight() + bounds.height()) / 2 + 6;

                        Canvas canvas = new Canvas(bitmap);
                        canvas.drawText(text, newx, newy, textPaint);

                        return BitmapDescriptorFactory.fromBitmap(bitmap);
                    }
                }
            }
        }

        // Reached without an activity or when decoding or copying fails; it uses the open icon
        // with no price, whatever the open state.
        return BitmapDescriptorFactory.fromResource(R.drawable.tanke);
    }

    public void updateIcon(){
        final MainActivity activity = isValidInstance() ? getInstance() : null;
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(()-> {
            if (active && getMarker() != null) {
                // An unmatched fuel name draws with price 0, so the icon gets no text; every case
                // ends with the marker made visible.
                switch (MyBoat.FUEL) {
                    case "Super E5":
                        getMarker().setIcon(drawImageFromPrice(e5, isOpen));
                        break;
                    case "Super E10":
                        getMarker().setIcon(drawImageFromPrice(e10, isOpen));
                        break;
                    case "Diesel":
                        getMarker().setIcon(drawImageFromPrice(diesel, isOpen));
                        break;
                    default:
                        getMarker().setIcon(drawImageFromPrice(0.0, isOpen));
                        break;
                }
                getMarker().setVisible(true);
            }
        });
    }

    /**
     * Fetches the station detail once: the timer fires after 10 ms on its own background thread,
     * keeping the network call off the UI thread.
     */
    private void updateSprit() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // Cancelling first lets the timer thread end after this single run.
                timer.cancel();
                // Only spaces in the id are percent-encoded; other characters go into the URL
                // unchanged.
                String urlString = "https://creativecommons.tankerkoenig.de/json/detail.php?id=" + id.replace(" ", "%20") + "&apikey=" + API_KEY;

                String result = "";
                try {
                    URL url = new URL(urlString);
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()))) {
                        String inputLine;
                        // Lines are joined without separators, which the JSON parser does not
                        // need.
                        while ((inputLine = in.readLine()) != null)
                            result += inputLine;
                    }
                    try {
                        // A missing key, a non-numeric price or a malformed body is caught below
                        // and only logged, so the marker keeps its closed default.
                        JSONObject jsonObject = new JSONObject(result);
                        JSONObject stationdetail = jsonObject.getJSONObject("station");
                        double diesel = Double.parseDouble(stationdetail.getString("diesel"));
                        double e10 = Double.parseDouble(stationdetail.getString("e10"));
                        double e5 = Double.parseDouble(stationdetail.getString("e5"));
                        boolean isOpen = stationdetail.getBoolean("isOpen");
                        // setOpen's icon update is skipped because active is still false; setPrice
                        // then sets active and draws the icon with the open state already stored.
                        setOpen(isOpen);
                        setPrice(diesel, e10, e5);
                    } catch (Exception e) {
                        // no station
                        Log.e("navshiptag", "> Error inner parsing JSON: " + e.getMessage());
                    }
                } catch (IOException e) {
                    // A malformed URL or a failed connection or read ends here and leaves the
                    // marker as it was built.
                    Log.e("navshiptag", "> Error outer parsing JSON: " + e.getMessage());
                }
            }
        }, 10);
    }
}
