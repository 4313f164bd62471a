package de.valrovan.navship;

import callbacks.ActivityCallback;
import maps.CameraUpdates;
import maps.LocationListener2;
import maps.MapCameraUpdate;
import maps.MapController;

import mapobjects.MapMarker;
import mapobjects.MapMarker2;

import app.map.ApiClient;
import core.AppLog;
import app.map.CountryBorders;
import app.map.GeoUtils;
import app.map.LayerState;
import app.map.MapOverlayManager;
import app.map.MarkerIcons;
import app.map.Motion;
import app.map.PurchaseRecord;
import app.map.TideEvent;
import app.map.Vessel;
import app.map.WeatherData;

import app.map2.NavPoint;
import app.map2.RouteBounds;
import app.map2.RouteCalculator;

import geo.AisReceiver;
import geo.VoiceAnnouncer;

import layers.FeatureProvider;
import layers.IconLoader;
import layers.MarkerLayer;
import layers.OverlayLayer;

import kml.KmlDocument;
import kml.KmlFeature;
import kml.KmlFolder;
import kml.KmlPath;
import kmlgeometry.KmlGeometry;

import suggestions.SimpleSuggestionsAdapter;
import suggestions.SuggestionsAdapter;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import com.android.billingclient.api.BillingResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.drawers.NavigationDrawerFragment;
import de.valrovan.navship.settings.AISSettings;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.WeatherSettingsFragment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main map screen. It owns the map, markers, search, dialogs and boat settings, and takes
 * callbacks through ActivityCallback and LocationListener2. Work that touches views is posted with
 * runOnUiThread wherever the caller may be on a background thread.
 */
public class MainActivity extends AppCompatActivity implements ActivityCallback, LocationListener2 {
    private BottomSheetDialog bottomSheet;
    public MapController mapView;
    private LinearLayout bottomPanel;

    public float zoomLevel = 10;
    LinearLayout bottomBar;
    RelativeLayout infoPanel;
    public String fuelUnit = "";

    private BottomSheetDialog activeDialog;

    ViewGroup contentContainer;
    public MapMarker2 targetMarker;
    public Motion currentWind = new Motion();
    public boolean cameraFollowing = true;
    float heading = 0;
    boolean autoCenter = true;
    boolean searchActive = false;
    Sensor compassSensor;
    RelativeLayout overlayPanel = null;
    /**
     * Heading and center last applied by updateCamera, used for its change threshold.
     */
    private float bearingDelta = 0;
    private LatLng centerLatLng = new LatLng(0, 0);

    FloatingActionButton fabCenter;
    FloatingActionButton fabAction;
    public Uri dataUri;
    public LocationRequest locationRequest;
    public IconLoader iconLoader;
    public MapOverlayManager overlayManager;
    public VoiceAnnouncer adController;
    int activeCount = 0;

    /**
     * Expects a JSON array of objects with timestamp, state and height. A missing key in any entry
     * throws and drops the whole forecast. An empty array and every failure end in showTides(null,
     * null), so the caller always gets a result.
     */
    private void parseTideForecast(StringBuilder sb, LatLng targetLocation) {
        String outString = sb.toString();
        AppLog.error("navshiptide", "outString: " + outString);
        ArrayList<TideEvent> tides;
        try {
            JSONArray array = new JSONArray(outString);
            tides = new ArrayList<>();

            int size = array.length();
            if (size > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject tideJSON = array.getJSONObject(i);
                    TideEvent tide = new TideEvent();
                    tide.setTime(tideJSON.getLong("timestamp"));
                    tide.setType(tideJSON.getString("state"));
                    tide.setValue(tideJSON.getDouble("height"));
                    tides.add(tide);
                }
            } else {
                AppLog.error("navshiptide", "Tide forecast failed");
            }

            if (!tides.isEmpty()) {
                AppLog.error("navshiptide", "Tide forecast size: " + tides.size());
                showTides(tides, targetLocation);
            } else {
                AppLog.error("navshiptide", "Tide forecast failed");
                showTides(null, null);
            }
        } catch (JSONException e) {
            AppLog.error("navshiptide", "Error parsing JSON: " + e.getMessage());
            showTides(null, null);
        } catch (ArrayIndexOutOfBoundsException e) {
            AppLog.error("navshiptide", "Index out of bounds: " + e.getMessage());
            showTides(null, null);
        } catch (Exception e) {
            AppLog.error("navshiptide", "Common error: " + e.getMessage());
            showTides(null, null);
        }
    }

    /**
     * Both paths hide bottomPanelView. layoutE is shown only while the list bar is visible.
     */
    private void updateNavshipButton() {
        if (isNavshipEnabled() && bottomPanel != null && layoutE != null) {
            ImageView pushButton = findViewById(R.id.nav_icon);
            pushButton.setImageDrawable(
                    MarkerIcons.getScaledTintedDrawable(
                            2131230863, 20));

            layoutE.setOnClickListener(v -> toggleSetting());

            AppLog.error("navshipbtn", "hide 2");
            bottomPanelView.setVisibility(View.INVISIBLE);
            layoutE.setVisibility(isListBarVisible() ?
                    View.VISIBLE : View.INVISIBLE);
            return;
        }
        if (bottomPanelView != null) {
            AppLog.error("navshipbtn", "hide 3");
            bottomPanelView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Static, so it can be called from any thread. It goes through getInstance() and posts the
     * update to the UI thread. A null position is skipped.
     */
    public static void refreshCurrentLocation() {
        if (isActivityAlive() && getInstance().locationProvider != null) {
            LatLng myLocation = getInstance().getTargetPosition();

            if (myLocation != null) {
                getInstance().runOnUiThread(() -> getInstance().applyLocationUpdate(myLocation));
            }
        }
    }

    /**
     * A repeated lookup is skipped only on exactly equal coordinates, and the wind refresh is then
     * skipped too. The offline setting or a missing network switches to selectNearestMarker
     * instead of handleTap.
     */
    private void lookupAddress(LatLng selectedPosition) {
        if (selectedPosition != null) {
            if (lastAddressLocation != null) {
                if (lastAddressLocation.latitude == selectedPosition.latitude
                        && lastAddressLocation.longitude == selectedPosition.longitude) {
                    return;
                }
            }

            lastAddressLocation = selectedPosition;

        } else {
            AppLog.error("navshipwp", "location address lookup NULL");
        }
        if (!General.offline && isNetworkConnected()) {
            CountryBorders.handleTap(selectedPosition);
        } else {
            CountryBorders.selectNearestMarker(selectedPosition);
        }
        if (General.showWind) {
            refreshWind();
        }
    }

    /**
     * Does nothing unless setControlsVisible(false) returns true. Both flags are cleared before
     * the location update because updateCamera moves the camera only while both are false.
     */
    private void resetCamera() {
        if (setControlsVisible(false)) {
            clearTarget();
            autoCenter = false;
            searchActive = false;
            this.onLocationUpdate(1);
        }
    }

    Timer updateTimer;

    /**
     * Cancels any earlier timer so only one runs. The check first fires after 10 ms and then every
     * second on the timer's own thread, until handleRouteServiceState returns true.
     */
    private void startUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        updateTimer = new Timer();

        TimerTask scheduledTask = new TimerTask() {
            @Override
            public void run() {
                if (handleRouteServiceState()) {
                    updateTimer.cancel();
                }
            }
        };

        updateTimer.schedule(scheduledTask, 10, 1000);
    }

    /**
     * All parsing runs on the UI thread. Only the first entry becomes currentWind. An empty or
     * absent list leaves the previous wind in place.
     */
    private void parseWind(StringBuilder sb) {
        runOnUiThread(() -> {
            try {
                JSONObject windData = new JSONObject(sb.toString());
                ArrayList<Motion> windList = new ArrayList<>();
                JSONArray list = windData.getJSONArray("wind");

                if (list != null && list.length() > 0) {

                    for (int i = 0; i < list.length(); i++) {
                        JSONObject time = list.getJSONObject(i);
                        Motion wind = new Motion();

                        // A missing field does not drop the entry. It is still added with whatever
                        // fields were set before the failure.
                        try {
                            wind.setTimestamp(time.getLong("timestamp"));
                            wind.setHeading(time.getDouble("degree"));
                            // Multiplies by 3.6, turning m/s into km/h. For example, 5 becomes 18.
                            wind.setSpeed(time.getDouble("speed") * 3.6f);
                        } catch (JSONException e) {
                            AppLog.error("navshipwind", "Error parsing JSON inner: " + e.getMessage());
                        }
                        windList.add(wind);
                    }
                }

                if (!windList.isEmpty()) {
                    currentWind = windList.get(0);
                }
            } catch (JSONException e) {
                AppLog.error("navshipwind", "Error parsing JSON: " + e.getMessage());
            } catch (ArrayIndexOutOfBoundsException e) {
                AppLog.error("navshipwind", "Index out of bounds: " + e.getMessage());
            } catch (Exception e) {
                AppLog.error("navshipwind", "Common error: " + e.getMessage());
            }
        });
    }

    private View overlayView;
    public ArrayList forecastEntries;

    /**
     * Needs both the dialog and the container. Inflating with attachToRoot false leaves attaching
     * to setContentView.
     */
    private void showDetailsSheet() {
        if (activeDialog == null || contentContainer == null) return;

        // Инфлейт кастомного макета
        LayoutInflater inflater = getLayoutInflater();
        View sheetView = inflater.inflate(2131558466,
                contentContainer, false);

        activeDialog.setContentView(sheetView);

        View button = sheetView.findViewById(R.id.close_button);
        View cancel = sheetView.findViewById(R.id.cancel_button);
        if (button != null) {
            button.setOnClickListener(view1 -> MainActivity.this.dismissDialog());
        }

        if (cancel != null) {
            cancel.setOnClickListener(view1 -> MainActivity.this.dismissDialog());
        }
        LinearLayout infoContainer = sheetView.findViewById(R.id.info_container);
        View infoHolder = sheetView.findViewById(R.id.details_title2);

        applyInsets(this, infoContainer, new int[]{1, 0, 1, 1}, new int[]{0, 0, 0, 0}, 1);
        applyInsets(this, infoHolder, new int[]{0, 0, 1, 0}, new int[]{0, 0, 20, 0}, 1);
        applyInsets(this, button, new int[]{1, 0, 0, 0}, new int[]{20, 20, 30 * 3, 20}, 0);

        // The parent exists only after setContentView has attached the view. A background of 0
        // makes it transparent.
        View parent = (View) sheetView.getParent();
        parent.setBackgroundColor(0);

        RelativeLayout placesLayout = sheetView.findViewById(R.id.from_label);
        overlayView = sheetView;

        placesLayout.setVisibility(View.VISIBLE);

        setupSettingsButtons();

        activeDialog.show();
    }

    /**
     * Runs on the UI thread. Detaching the cursor empties the suggestion list.
     */
    final void clearSuggestions() {
        runOnUiThread(() -> {
            try {
                if (searchView.getSuggestionsAdapter() != null) {
                    searchView.getSuggestionsAdapter().changeCursor(null);
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Moves the camera only while both autoCenter and searchActive are false and a target and map
     * exist. Tilt is 67.5 degrees when tilt is enabled, otherwise flat. Autozoom pins the zoom at
     * 17.5; without it the current zoom is kept.
     */
    private void updateCamera(int mode) {
        if (!autoCenter && !searchActive
                && targetPosition != null
                && mapView != null) {

            // Only move the camera once heading or position changed noticeably
            if (Math.abs(heading - bearingDelta) >= 0.25f ||
                    GeoUtils.distanceMeters(centerLatLng, targetPosition) >= 1.0f) {
                float tiltValue = General.tiltEnabled ? 67.5f : 0f;
                CameraPosition cp = new CameraPosition.Builder()
                        .target(targetPosition)
                        .bearing(heading)
                        .tilt(tiltValue)
                        .zoom(General.autozoom ?
                                17.5f : mapView.getCameraPosition().zoom)
                        .build();

                // Records the last camera state actually applied. Small changes therefore add up
                // against this baseline until they pass the threshold. For example, heading 90.0
                // then 90.1 then 90.3 moves only on the third call. Because centerLatLng starts at
                // 0,0, the first real fix almost always moves the camera.
                bearingDelta = heading;
                centerLatLng = targetPosition;
                MapCameraUpdate cu = CameraUpdates.fromCameraPosition(cp);
                runWithCallback(mapView, cu, mode);
            }
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(1);
        }
    }

    private void updateFabIcon() {
        runOnUiThread(() -> {
            if (fabCenter != null && adController != null) {
                fabCenter.setImageResource(adController.isEnabled()
                        ? 2131231374 : 2131231373);
            }
        });
    }

    /**
     * The dialog is dismissed even when either argument is null. Otherwise the previous navigation
     * is released before the marker and endPoint change, and the route starts last, once the
     * target is set.
     */
    private void applyLocation(LatLng selectedPosition, NavPoint point) {
        dismissDialog2();
        if (selectedPosition != null && point != null) {
            releaseNavigation();
            targetMarker.setPosition(selectedPosition);
            endPoint = point;
            setTargetPoint(selectedPosition, point);
            showNavshipButton();
            tryStartRoute(false, false, false);
        }
    }

    /**
     * The response is read in an AsyncTask, and only the sheet is shown on the UI thread. The
     * sheet opens only for status ok with a url longer than 5 characters. The url is appended to
     * saveText as ";image=". Errors are only printed.
     */
    private ApiClient fetchImageInfo(String saveText, String coords, LatLng selectedPosition) {
        ApiClient client = new ApiClient();
        client.setOnSuccess(() -> AsyncTask.execute(() -> {
            String out = ApiClient.readResponse(client);

            AppLog.debug("navshipimages", "Call response: " + out);
            try {
                JSONObject infoResponse = new JSONObject(out);
                String status = infoResponse.getString("status");

                if (status.equalsIgnoreCase("ok")) {
                    String url = infoResponse.getString("url");

                    if (url != null && url.length() > 5) {
                        runOnUiThread(() -> showLookupSheet(saveText + ";image=" + url, coords, selectedPosition));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        return client;
    }

    /**
     * Only runs when AIS targets exist. A tag that is not a Vessel is caught and logged.
     */
    private void drawAisOverlay(MapMarker boatMarker) {
        if (aisClient != null && aisClient.aisTargets != null) {
            if (boatMarker != null) {
                try {
                    if (boatMarker.getTag() != null) {
                        showBoatInfo((Vessel) boatMarker.getTag());
                    }
                } catch (Exception e) {
                    AppLog.error("navshiptag", "No valid AIS on ground overlay");
                    AISSettings.logMessage("Failed to draw AIS", true);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every key is required. A missing one aborts at that point, but MyBoat fields already
     * assigned keep their new values, and none of the display refreshes below run.
     */
    private void loadBoatSettings(JSONObject boat) {
        try {
            String name = boat.getString("name");
            int type = boat.getInt("type");
            String settings = boat.getString("settings");

            JSONObject settingsBoat = new JSONObject(settings);

            MyBoat.name = name;
            // The cast keeps only the low 8 bits, so type values outside -128..127 wrap.
            MyBoat.type = (byte) type;
            MyBoat.length = toCents(settingsBoat.getDouble("length"));
            MyBoat.height = toCents(settingsBoat.getDouble("height"));
            MyBoat.width = toCents(settingsBoat.getDouble("width"));
            // Divides by 1.852 (km per nautical mile), turning km/h into knots. For example, 18.52
            // becomes 10.
            MyBoat.speed = (settingsBoat.getDouble("speed") / 1.852);
            MyBoat.fuelType = settingsBoat.getString("fuel");
            MyBoat.consumption = settingsBoat.getInt("consumption");
            MyBoat.tankSize = settingsBoat.getInt("tank");
            // Only 1 enables dynamic fuel; any other number disables it.
            MyBoat.dynamicFuel = (settingsBoat.getInt("dynamicFuel") == 1 ? true : false);
            MyBoat.currentFuel = settingsBoat.getDouble("currentFuel");

            MyBoat.amountCircles = settingsBoat.getInt("amountCircles");
            MyBoat.distanceCircles = settingsBoat.getInt("distanceCircles");

            updateBoatDisplay(true, null);
            updateFuelState(0, true);
            updateBoatIcon();
            updateBoatName(name);
            refreshAll2();
        } catch (Exception e) {
            AppLog.error("navshipmyboat", "loadBoatSettings error: " + e.getMessage());
        }
    }

    /**
     * Shown only when the speed limit setting is on and activeCount is above zero. INVISIBLE keeps
     * the panel's layout space.
     */
    private void updateOverlayVisibility() {
        if (overlayPanel != null) {
            if (General.speedLimit && activeCount > 0) {
                overlayPanel.setVisibility(View.VISIBLE);
            } else {
                overlayPanel.setVisibility(View.INVISIBLE);
            }
        }
    }

    ArrayList pendingItems;

    /**
     * Lazily creates the list. Results without a route or points are ignored silently.
     */
    private void addRouteItem(RouteBounds result) {
        if (pendingItems == null) {
            pendingItems = new ArrayList<>();
        }

        if (result != null) {
            if (result.getRoute() != null) {
                if (result.getRoute().getPoints() != null) {
                    pendingItems.add(result);
                }
            }
        }
    }

    /**
     * Positive values take the first prefix; zero and negatives take the second. The value must
     * not be null, since it is unboxed.
     */
    private String formatLongitudeText(Double value, boolean acurate) {
        StringBuilder sb = new StringBuilder();

        if (value > 0) {
            sb.append(getResources().getString(2131951624));
        } else {
            sb.append(getResources().getString(2131951637));
        }

        sb.append(" ").append(formatCoordinate(Math.abs(value), acurate));
        return sb.toString();
    }

    public NavPoint endPoint;
    public ArrayList kmlOverlays;
    public RouteCalculator router;
    public LatLng targetPosition;
    public AisReceiver aisClient;
    FeatureProvider featureProvider;
    MarkerLayer markerLayer;
    private Intent gpsActive;
    /**
     * Untagged overlays are ignored. The tag text is shown as the dialog message.
     */
    private void showOverlayInfo(MapMarker overlay) {
        if (overlay.getTag() != null) {
            String tag = overlay.getTag().toString();
            showErrorDialog(tag);
        }
    }

    RelativeLayout layoutE;
    OverlayLayer locationSource;
    public ProgressBar progressBar;
    private LatLng lastAddressLocation;
    SearchView searchView;
    TextView bottomPanelView;
    public LatLng lastLocation3;

    public NavigationDrawerFragment drawerFragment;

    public boolean destroyed = false;

    private void dismissInfoSheet() {
        AppCompatDialog dialog = bottomSheet;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Does nothing if searchView was not created. The from and to arrays pair up by index, so
     * their order must match.
     */
    private void setupSearchView() {
        if (this.searchView == null) {
            return;
        }
        SearchManager searchManager = (SearchManager) this.getSystemService(
                Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        String[] from = new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_ICON_1
        };

        int[] to = new int[]{android.R.id.text1, android.R.id.text2, android.R.id.icon1};

        SuggestionsAdapter adapter = new SimpleSuggestionsAdapter(this,
                2131558434,
                null,
                from,
                to,
                0);

        searchView.setSuggestionsAdapter(adapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true marks the selection as handled, so SearchView does not rewrite
                // the query text.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);

                // Columns are read by position. Index 2 is the search term and index 3 the
                // coordinates, so the cursor's column order must stay fixed.
                String selectedTerm = cursor.getString(2);
                String model = cursor.getString(3);

                AppLog.error("navshiptag", "SUGGEST CLICK " + selectedTerm);
                AppLog.error("navshiptag", "SUGGEST2 CLICK " + model);

                // A zero position means the suggestion has no coordinates, so the search runs on
                // the term alone. Otherwise the coordinates go first and the term second.
                if (model.equalsIgnoreCase("0,0")
                        || model.equalsIgnoreCase("0.0,0.0")) {
                    searchLocation(selectedTerm, "");
                } else {
                    searchLocation(model, selectedTerm);
                }
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchQueryListener(MainActivity.this));
    }

    /**
     * Never returns null. An IOException yields an empty list.
     */
    private ArrayList listAssets(String assetsPath) {
        ArrayList fileNames = new ArrayList();
        try {
            String[] files = getAssets().list(assetsPath);
            fileNames.addAll(Arrays.asList(files));
        } catch (IOException e) {
            AppLog.error("navshipstarting", e.getMessage());
        }
        return fileNames;
    }

    /**
     * Parses on the calling thread and posts only the fragment opening. Every field is required
     * except gust. A failure aborts with a message, but the city fields may already be set and
     * forecastEntries partly filled. forecastEntries is replaced on every call.
     */
    private void parseWeather(StringBuilder sb) {
        try {
            JSONObject mainWeather = new JSONObject(sb.toString());
            WeatherSettingsFragment.location = mainWeather.getJSONObject("city").getString("name");
            WeatherSettingsFragment.sunset = mainWeather.getJSONObject("city").getLong("sunset");
            WeatherSettingsFragment.sunrise = mainWeather.getJSONObject("city").getLong("sunrise");
            forecastEntries = new ArrayList();

            for (int i = 0; i < mainWeather.getJSONArray("list").length(); i++) {
                JSONObject weatherObj = mainWeather.getJSONArray("list").getJSONObject(i);

                WeatherData entry = new WeatherData();
                entry.setTimestamp(weatherObj.getLong("dt"));

                JSONObject windObj = weatherObj.getJSONObject("wind");
                JSONObject mainObj = weatherObj.getJSONObject("main");

                entry.setHumidity(mainObj.getDouble("humidity"));
                entry.setPressure(mainObj.getDouble("pressure"));
                entry.setMaxTemperature(mainObj.getDouble("temp_max"));
                entry.setMinTemperature(mainObj.getDouble("temp_min"));
                entry.setWindSpeed(windObj.getDouble("speed"));
                entry.setWindDirection(windObj.getDouble("deg"));

                if (windObj.has("gust")) {
                    entry.setGust(windObj.getDouble("gust"));
                }

                // Only the first element of the weather array supplies the description.
                JSONObject parameters = weatherObj.getJSONArray("weather").getJSONObject(0);
                entry.setDescription(parameters.getString("main"));
                forecastEntries.add(entry);
            }

            runOnUiThread(() -> {
                        openSettingsFragment(WeatherSettingsFragment.WeatherListFragment.class.getName(),
                                getResources().getString(2131952788), true, false);
                    }
            );
        } catch (JSONException e) {
            AppLog.error("navshiptag", "Error parsing JSON: " + e.getMessage());
            showMessage(getResources().getString(2131951955));
        }
    }

    private void closeNavigationDrawer() {
        NavigationDrawerFragment drawerFragment = this.drawerFragment;
        if (drawerFragment != null && drawerFragment.isDrawerOpen()) {
            this.drawerFragment.closeDrawer();
        }
    }

    /**
     * An empty array leaves the previous boatNames untouched. Names are stripped with
     * removeDelimiter before the case-insensitive comparison with the selected boat. A JSON error
     * stops the loop and keeps the names collected so far.
     */
    private void loadBoats(JSONArray boatsAmount) {
        AppLog.debug("navshiproutes", "loadBoatsNow: Boats count: " + boatsAmount.length());
        if (boatsAmount.length() > 0) {
            boatNames = new ArrayList<>();

            try {
                for (int i = 0; i < boatsAmount.length(); i++) {
                    JSONObject boat = boatsAmount.getJSONObject(i);
                    String name = MyBoat.removeDelimiter(boat.getString("name"));

                    boatNames.add(name);

                    if (MyBoat.selectedBoat.isEmpty()) {
                        updateBoatName(name);
                    }

                    if (MyBoat.selectedBoat.equalsIgnoreCase(name)) {
                        AppLog.debug("navshiproutes", "Loading boat: " + name);
                        // Settings for the matching boat are applied on the UI thread because they
                        // refresh views.
                        runOnUiThread(() -> {
                            loadBoatSettings(boat);
                        });
                    }
                }
            } catch (Exception e) {
                AppLog.debug("navshiproutes", "loadBoatsNow: JSON ERROR: " + e.getMessage());
            }
        }
    }

    public ArrayList boatNames = new ArrayList();
    /**
     * Does nothing once the activity is gone. Layer visibility is copied from General. Sprit needs
     * both the setting and an active premium. Layers are disposed after all flags are set.
     */
    private void applySettings() {

        if (isActivityAlive()) {
            runOnUiThread(() -> {
                if (router != null) {
                    router.clearTrackingOverlays(false);
                }
                getInstance().setBerthsVisible(General.showBerths);
                getInstance().setFloodgatesVisible(General.showFloodgates);
                getInstance().setMarinasVisible(General.showMarinas);
                getInstance().setSlipwaysVisible(General.showSlipways);
                getInstance().setLabelsVisible(General.showLabels);
                getInstance().setMilestonesVisible(General.showMilestones);
                getInstance().setNfbsVisible(General.showNfbs);
                getInstance().setHeightsVisible(General.showHeights);
                getInstance().setSpritEnabled(General.sprit && getInstance().isPremiumActive());
                getInstance().disposeLayers();
            });
        }
    }

    /**
     * Needs mapView and does nothing without it. Bounds are collected only from KmlPath
     * coordinates in the second level of folders (container, then folder, then feature). Features
     * sitting directly in a top container do not widen the bounds.
     */
    private void loadKmlFile(File item) {
        if (mapView != null) {
            try {
                AppLog.error("navtiles", "KML FILE " + item.toString());
                InputStream stream = Files.newInputStream(item.toPath());
                KmlDocument document = new KmlDocument(mapView, stream,
                        getApplicationContext(), iconLoader, featureProvider,
                        markerLayer, locationSource, null);

                if (kmlOverlays == null) {
                    kmlOverlays = new ArrayList();
                }
                LayerState result = new LayerState(document);
                AppLog.error("navshipkml", "OK");

                LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                document.parse();

                try {
                    AppLog.error("navshipkml", "TRY " + document.getContainers().toString());
                    for (KmlFolder folder : (Iterable<KmlFolder>) document.getContainers()) {
                        AppLog.error("navshipkml", "Container A " + folder.getName());
                        for (KmlFolder sub : (Iterable<KmlFolder>) folder.getFolders()) {
                            AppLog.error("navshipkml", "Container B " + sub.getName());
                            try {
                                for (KmlFeature placemark : (Iterable<KmlFeature>) sub.getFeatures()) {
                                    KmlGeometry geom = placemark.getGeometry();
                                    AppLog.error("navshipkml", "GEOMETRY: " + geom.getType());
                                    if (geom instanceof KmlPath) {
                                        for (LatLng latLng : (List<LatLng>) ((KmlPath) geom).getCoordinates()) {
                                            bounds.include(latLng);
                                        }
                                    }
                                }
                            } catch (Exception | OutOfMemoryError e) {
                                AppLog.error("navshipkml", "> Inner" + e.getMessage());
                            }
                        }
                    }

                    // LatLngBounds.Builder.build() throws IllegalStateException when no point was
                    // included. The catch below takes it, and the layer is still added without
                    // bounds.
                    result.setBounds(bounds.build());
                    AppLog.error("navshipkml", ">> SET BOUNDS " + result.bounds.toString());
                } catch (Exception | OutOfMemoryError e){
                    AppLog.error("navshipkml", "> FAILED: " + e.getMessage());
                }

                // Runs even when bounds failed, so every parsed document ends up in kmlOverlays.
                kmlOverlays.add(result);
                stream.close();
                document.destroy();
            } catch (Exception | OutOfMemoryError e) {
                AppLog.error("navtiles", "ERROR " + item.getAbsolutePath());
                AppLog.error("navtiles", "ERROR >> " + e.getMessage());
            }
        }

    }

    /**
     * Same rule as longitude. Zero counts with the negatives, and the magnitude is formatted
     * without its sign.
     */
    private String formatLatitudeText(Double value, boolean acurate) {
        StringBuilder sb = new StringBuilder();

        if (value > 0) {
            sb.append(getResources().getString(2131951621));
        } else {
            sb.append(getResources().getString(2131951642));
        }
        sb.append(" ").append(formatCoordinate(Math.abs(value), acurate));
        return sb.toString();
    }

    /**
     * A null result records only the billing response code. Items whose conversion returns null
     * are skipped. Any exception is reported as error 1011.
     */
    final void processSkuDetails(BillingResult billingResult, com.android.billingclient.api.h_2 result) {
        try {
            AppLog.error("navshipbilling", "sku check");
            if (result == null) {
                AppLog.error("navshipbilling", "Error getting Sku!");
                General.billingResponseCode = billingResult.getResponseCode();
            } else {
                List<com.android.billingclient.api.f_2> skuList = result.a();

                if (!skuList.isEmpty()) {
                    AppLog.error("navshipbilling", "sku amount: " + skuList.size());
                    AppLog.error("navshipbilling", "billingResult code: " + billingResult.getResponseCode());

                    for (com.android.billingclient.api.f_2 skuDetails : skuList) {
                        PurchaseRecord item = toPurchaseItem(skuDetails);

                        if (item != null) {
                            PurchaseRecord.register(item);
                            AppLog.error("navshipbilling", "Add sku: " + skuDetails.h() + ", " + skuDetails.a()
                                    + ", " + item.getPurchaseToken());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("navshipbilling", "ERROR 1011: " + e.getMessage());
            showMessage("Error 1011: " + e.getMessage());
        }
    }

}
