/*
 * Map marker for a fuel station whose icon and info text show its open state and prices fetched
 * from a station-detail web service. The constructor places the marker, starts a one-shot
 * background fetch and writes the initial label, which reads as closed with no prices. When the
 * response parses, setOpen and setPrices each post label and icon updates to the UI thread. The
 * icon is redrawn only once prices exist, with the price for MyBoat.fuelType drawn onto the
 * bitmap. setActivity must be called before any marker is constructed, because updateLabel uses
 * the activity straight away.
 */
package app.map;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.maps.model.LatLng;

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

public class FuelStationMarker {
    /**
     * Shared by all fuel markers; weak so that markers do not keep the activity alive.
     */
    private static WeakReference activityRef;
    private Marker marker;
    private String brand;
    private String stationId;
    private final String title;
    private final String address;
    /**
     * Stays false until a fetch succeeds, so the first label shows the closed text.
     */
    private boolean open = false;
    private double diesel = 0;
    private double e10 = 0;
    private double e5 = 0;
    /**
     * Gates updateIcon, so the marker keeps its initial drawable until a full price set has
     * arrived.
     */
    private boolean hasPrices = false;

    public FuelStationMarker(String stationId, String brand, String title, String address, LatLng position) {
        this.brand = brand;
        this.stationId = stationId;
        this.title = title;
        this.address = address;
        // createMarker may return null, which is why every later use of marker checks for null.
        this.marker = MapUtils.createMarker(MapUtils.createMarkerOptions(R.drawable.fuel, 0.5f, 0.5f), true);
        if(this.marker != null)
            this.marker.setPosition(position);
        fetchPrices();
        updateLabel();
    }

    /**
     * The label is String.valueOf the price, e.g. 1.759 gives "1.759"; zero or a negative price
     * gives an empty label. Text sits centred, then shifted right 14 and down 6 px: an 80x80
     * bitmap with 40x14 text bounds gives x = (80-40)/2+14 = 34 and y = (80+14)/2+6 = 53. Without
     * an activity, or if decoding fails, the plain open icon is returned whatever the state.
     */
    private static BitmapDescriptor createIcon(double icon, boolean open) {

        // Marker icon with the price drawn onto it
        String label = icon > 0 ? String.valueOf(icon) : "";
        if(isActivityAlive()) {
            Bitmap bm = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.fuel);
            // The closed drawable replaces the one decoded just above.
            if(!open) {
                bm = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.fuel_closed);
            }

            if(bm != null) {
                Bitmap.Config bitmapConfig = bm.getConfig();
                if(bitmapConfig != null) {
                    // Canvas needs a mutable bitmap, and decoded resources need not be mutable, so
                    // a mutable copy is drawn on instead.
                    bm = bm.copy(bitmapConfig, true);
                    if(bm != null) {
                        Rect bounds = new Rect();
                        Paint textPaint = new Paint();
                        int textSize = 19;
                        int color = Color.WHITE;
                        textPaint.setTextSize(textSize);
                        textPaint.setColor(color);
                        textPaint.getTextBounds(label, 0, label.length(), bounds);
                        int x = (bm.getWidth() - bounds.width()) / 2 + 14;
                        int y = (bm.getHeight() + bounds.height()) / 2 + 6;
                        Canvas canvas = new Canvas(bm);
                        canvas.drawText(label, x, y, textPaint);
                        return BitmapDescriptorFactory.fromBitmap(bm);
                    }
                }
            }
        }
        return BitmapDescriptorFactory.fromResource(R.drawable.fuel);
    }

    /**
     * Resource id written into the title string so the map shows the open or closed icon.
     */
    private int getResourceIcon() {
        return open == true ? R.drawable.fuel : R.drawable.fuel_closed;
    }

    private int getBigResourceIcon() {
        return open == true ? R.drawable.fuel_selected : R.drawable.fuel_closed_selected;
    }

    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    private static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }

    /**
     * Runs once on the Timer's own thread after 10 ms; cancelling inside run lets that thread
     * finish after this single run. Only spaces in the station id are escaped, and the response
     * lines are joined without separators before parsing.
     */
    private void fetchPrices() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();

                // API call to Tankerkönig
                String id = stationId;
                id = id.replace(" ", "%20");
                String url = "https://creativecommons.tankerkoenig.de/json/detail.php?id=" + id + "&apikey=YOUR_API_KEY";

                try {
                    URL stationURL = new URL(url);
                    String result = "";
                    String inputLine = "";
                    try (BufferedReader in = new BufferedReader(
                            new InputStreamReader(stationURL.openStream()))) {
                        while ((inputLine = in.readLine()) != null) {
                            result += inputLine;
                        }
                    }
                    try {
                        JSONObject root = new JSONObject(result);
                        JSONObject jsonStation = root.getJSONObject("station");
                        // All three prices are parsed before isOpen is read, so a missing or
                        // non-numeric price aborts the update and leaves both state and prices
                        // unchanged.
                        double diesel = Double.parseDouble(jsonStation.getString("diesel"));
                        double e10 = Double.parseDouble(jsonStation.getString("e10"));
                        double e5 = Double.parseDouble(jsonStation.getString("e5"));
                        // setOpen runs first; its icon update does nothing because hasPrices is
                        // still false, and setPrices then redraws with both values.
                        setOpen(jsonStation.getBoolean("isOpen"));
                        setPrices(diesel, e10, e5);
                    } catch(Exception e) {
                        AppLog.error("navshiptag", "> Error inner parsing JSON: " + e.getMessage());
                    }

                } catch(IOException e) {
                    AppLog.error("navshiptag", "> Error outer parsing JSON: " + e.getMessage());
                }
            }
        }, 10);
    }

    /**
     * The title becomes "resource=<id>;big=<id>;title=<name>", with ";address=<addr>" added only
     * when the address is longer than 5 characters. An open station's snippet lists the three
     * prices in euros, and a closed one shows the closed text, each followed by CRLF and the
     * click-for-details hint.
     */
    private void updateLabel() {
        FuelStationMarker self = this;
        // getActivity is called before the alive check inside the lambda, so setActivity must have
        // been given an activity first.
        getActivity().runOnUiThread(() -> {
            if(self.marker != null && isActivityAlive()) {
                String s = "resource=" + self.getResourceIcon() + ";";
                s += "big=" + self.getBigResourceIcon() + ";";
                s += "title=" + MapStyles.sanitize(self.title);
                if(self.address != null && self.address.length() > 5) {
                    s += ";address=" + MapStyles.sanitize(self.address);
                }
                self.marker.setTitle(s);
                if(self.open)
                    self.marker.setSnippet("Diesel: " + self.diesel + "\u20AC" + ", E10: " + self.e10 + "\u20AC" + ", E5: " + self.e5 + "\u20AC" + "\r\n" + getActivity().getResources().getString(R.string.click_for_details));
                else
                    self.marker.setSnippet(getActivity().getResources().getString(R.string.station_closed)  + "\r\n" + getActivity().getResources().getString(R.string.click_for_details));
            }
        });
    }

    public String getStationId() {
        return this.stationId;
    }

    public void setOpen(boolean isOpen) {
        this.open = isOpen;
        updateLabel();
        updateIcon();
    }

    public void setPrices(double diesel, double e10, double e5) {
        this.diesel = diesel;
        this.e10 = e10;
        this.e5 = e5;
        this.hasPrices = true;
        updateLabel();
        updateIcon();
    }

    /**
     * Chooses the price by exact string match on MyBoat.fuelType ("Diesel", "Super E10", "Super
     * E5"); any other value draws no price. The fields are read when the lambda runs, not when it
     * is posted.
     */
    public void updateIcon() {
        FuelStationMarker self = this;
        getActivity().runOnUiThread(() -> {
            if(self.hasPrices && self.marker != null) {
                switch (MyBoat.fuelType) {
                    case "Diesel":
                        self.marker.setIcon(createIcon(diesel, open));
                        break;
                    case "Super E10":
                        self.marker.setIcon(createIcon(e10, open));
                        break;
                    case "Super E5":
                        self.marker.setIcon(createIcon(e5, open));
                        break;
                    default:
                        self.marker.setIcon(createIcon(0, open));
                        break;
                }
                // The marker is made visible only here, so it shows once prices exist.
                self.marker.setVisible(true);
            }
        });
    }

    /**
     * Takes the marker off the map; a marker that failed to be created is ignored.
     */
    public void remove() {
        if(marker != null)
            marker.remove();
    }
}
