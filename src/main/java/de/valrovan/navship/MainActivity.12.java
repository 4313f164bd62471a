package de.valrovan.navship;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import callbacks.ActivityCallback;
import common.AppLog;
import app.map.BerthMarker;
import app.map.DisplayUtils;
import app.map.FuelStationMarker;
import app.map.KmMarker;
import app.map.MapMarker;
import app.map.MapMarkerItem;
import app.map.MapOverlayManager;
import common.MapUtils;
import app.map.Motion;
import app.map.OfflineTileProvider;
import app.map.PlaceEntry;
import app.map.RiverMarker;
import compat.ContextPermissions;
import mapcore.LocationListener2;
import mapcore.MapController;
import mapmodel.BitmapIcons;
import mapmodel.LabelOptions;
import mapmodel.MapMarker2;
import mapmodel.MapStyle;
import mapmodel.OverlayLayer;
import mapmodel.RouteLine;
import mapmodel.TileOverlayOptions;
import panels.ListPanel;
import panels.RouteStore;
import permissions.ActivityPermissions;
import app.map2.NavPoint;
import app.map2.NoticeMarker;
import routing.PointMarker;
import routing.Route;
import app.map2.RouteCalculator;
import app.map2.ShoreMarker;
import app.map2.Track;
import storage.RegistryBox;

import de.valrovan.navship.activities.PDFViewer;
import de.valrovan.navship.drawers.NavigationDrawerFragment;
import de.valrovan.navship.layouts.TextViewFont;
import de.valrovan.navship.services.StartService;
import de.valrovan.navship.settings.AccountManager;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.SettingView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ActivityCallback, LocationListener2 {
    private RelativeLayout bottomPanel2;
    private ImageView alertIcon;
    private ImageView flagIcon;

    public Track tracker;

    private long lastTapTime = 0;
    public boolean cameraFollowing = true;

    private double distanceNm = 0;
    private long lastSpeedUpdateMillis = 0;


    /**
     * Returns true while the notification permission is missing on API 33 and later, asking for it
     * first. Before API 33 notifications need no runtime permission, so this returns false.
     */
    public boolean checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int anchor = ContextPermissions.check(this, Manifest.permission.POST_NOTIFICATIONS);
            AppLog.error("NAVSHIPANCHOR","Permission notify: " + anchor);
            if(anchor != PackageManager.PERMISSION_GRANTED) {
                ActivityPermissions.request(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9001);
                // true while the permission is still missing
                return ContextPermissions.check(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
            }
            if(anchor != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    private TextViewFont addressLabel;
    public LocationRequest locationRequest;

    ListPanel routeCache;

    public RouteStore prefsStore;
    public AccountManager accountSettings;

    private ArrayList pendingItems2 = new ArrayList();

    public ArrayList nfbList = null;
    public ArrayList countryList;

    public RouteCalculator router;
    public MapMarker2 currentLocation;
    public MapMarker2 bearingLayer;
    public MapMarker2 gpsProvider;
    public MapMarker2 destinationMarker;
    public MapMarker2 positionMarker;
    public Bitmap mapSnapshot;
    public LatLng lastLocation3;
    public MapMarker2 anchorItem;

    public Motion currentWind = new Motion();
    public String currentFilePath = "";

    public String fuelUnit = "";

    public boolean onPremiumReady = false;
    public boolean countryAccepted = false;
    public boolean disclaimerShown = false;
    public boolean followPosition = false;
    public LatLng lastLatLng;

    boolean followMode;

    FloatingActionButton fabSecondary;
    FloatingActionButton centerButton;
    FloatingActionButton fabCenter;
    FloatingActionButton fabMenu;
    public RegistryBox registry;
    private TextView statusText;
    private TextView timeLabel;
    private long lastUpdateTime;
    public MapOverlayManager overlayStore;
    OverlayLayer overlayLayer;
    RelativeLayout infoPanel;
    RouteLine routeLine;

    com.android.billingclient.api.a_2 billingClient = null;

    boolean autoCenter = true;
    public NavigationDrawerFragment drawerFragment;

    public MapController mapView;
    int outletCounter = 0;

    // ----------------------------------------------------------------------
    // Stations
    // ----------------------------------------------------------------------

    public void loadFuelStations(LatLng center, int radiusKm) {
        // Nothing is fetched unless fuel stations are switched on, premium is active and offline
        // mode is off.
        MainActivity _this = this;

        if ((General.showFuelStations && isPremiumActive()) && !General.offlineMode) {
            runDelayed(10, () -> {

                // The request is built from center, not lastLatLng; this check only stops the
                // fetch while no position is known yet.
                if (_this.lastLatLng == null) return;

                String apiKey = "YOUR_API_KEY";
                String urlString = "https://creativecommons.tankerkoenig.de/json/list.php?"
                        + "lat=" + center.latitude + "&lng=" + center.longitude + "&rad=" + radiusKm
                        + "&sort=price&type=diesel&apikey=" + apiKey;

                try {
                    URL url = new URL(urlString);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();

                    // Parse JSON
                    try {
                        JSONObject jsonResponse = new JSONObject(result.toString());
                        // A response without a stations array throws JSONException, which is only
                        // logged.
                        JSONArray stations = jsonResponse.getJSONArray("stations");

                        for (int i = 0; i < stations.length(); i++) {
                            JSONObject station = stations.getJSONObject(i);
                            String id = station.getString("id");
                            String brand = station.getString("brand");
                            String name = station.getString("name");
                            // Every field is read with a throwing getter, so one station missing
                            // any field ends parsing for the rest of the list; markers already
                            // posted stay.
                            String address = station.getString("street") + " " + station.getString("houseNumber") + ", " + station.getString("postCode") + " " + station.getString("place");
                            LatLng station_location = new LatLng(station.getDouble("lat"), station.getDouble("lng"));

                            // check if we have this fuel station already
                            for(Object o : pendingItems2) {
                                // Station ids are compared ignoring case against the markers
                                // already collected in pendingItems2.
                                FuelStationMarker m = (FuelStationMarker) o;
                                if(m.getId().equalsIgnoreCase(id)) {
                                    return;
                                }
                            }

                            // Zurück zum UI-Thread
                            runOnUiThread(() -> {
                                // Markers are created and added to pendingItems2 only on the UI
                                // thread.
                                FuelStationMarker stationMarker = new FuelStationMarker(id,brand,name,address, station_location);
                                pendingItems2.add(stationMarker);
                            });
                        }
                    } catch (JSONException e) {
                        AppLog.error("navshiptag", "Error parsing JSON: " + e.getMessage());
                    }
                } catch (IOException e) {
                    AppLog.error("navshiptag", "Error 1002: " + e.getMessage());
                } catch (Exception e) {
                    AppLog.error("navshiptag", "Error 1003: " + e.getMessage());
                }
            }, false);
        }

    }

    public void openSettings(String className, String windowTitle, boolean toMain, boolean showMenu, String subTitle) {
        // These statics carry the parameters to SettingView; every call sets all of them, so
        // values from an earlier call never carry over.
        SettingView.windowTitle = windowTitle;
        SettingView.toMain = toMain;
        SettingView.showMenu = showMenu;
        SettingView.subTitle = subTitle;
        SettingView.waypoints = false;

        Intent settingActivity = new Intent(this, SettingView.class);
        settingActivity.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, className);
        startActivity(settingActivity);
    }

    // ----------------------------------------------------------------------
    // Layer
    // ----------------------------------------------------------------------

    /**
     * updates the boat marker to the given LatLng
     *
     * @param recalculate if the boat marker should get removed and created again
     * @param location    the latLng position of the boat marker, the last known position if null
     */
    public void updateBoatMarker(final boolean recalculate, LatLng location) {
        if (location == null) {
            location = General.lastPosition;
        }

        try {
            // Dropping the panel makes the branch below build it anew with the current marker size
            // instead of only moving it.
            if (recalculate) {
                if (routeCache != null) {
                    routeCache.remove();
                    routeCache = null;
                }
            }

            // With the marker switched off or no position known at all, an existing panel stays
            // where it is unless recalculate removed it.
            if (MyBoat.showBoatMarker && location != null) {
                if (routeCache == null) {
                    routeCache = new ListPanel(mapView, location);
                    routeCache.show(MyBoat.markerWidth, MyBoat.markerHeight);
                } else {
                    routeCache.moveTo(location);
                }
            }
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        try {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // Stays 0 when the platform has no such resource or the lookup fails.
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return statusBarHeight;
    }

    public boolean isFollowPosition() {
        return this.followPosition;
    }

    public void openSettingsWithoutHeaders(String className, String windowTitle, boolean isRoot, boolean comingFromRoute,String SubTitle,boolean _waypoints) {
        SettingView.windowTitle = windowTitle;
        SettingView.toMain = isRoot;
        SettingView.showMenu = comingFromRoute;
        SettingView.subTitle = SubTitle;
        SettingView.waypoints = _waypoints;

        Intent settingActivity = new Intent(this, SettingView.class);
        settingActivity.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, className);
        // Unlike openSettings, the fragment opens without the header list, and waypoints is passed
        // through instead of being reset to false.
        settingActivity.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        startActivity(settingActivity);
    }

    // ----------------------------------------------------------------------
    //
    // ----------------------------------------------------------------------

    public void setBerthsVisible(boolean visible) {
        // Toggles every berth of every route point, then refreshes once. An element of another
        // type throws ClassCastException, which is caught: points before it stay changed and
        // refreshAll is skipped.
        try {
            ArrayList routePoints = this.getRoutePoints();
            for (Object o1 : routePoints) {
                NavPoint p = (NavPoint) o1;
                if (p.hasBerths()) {
                    ArrayList markers = p.getBerths();
                    for (Object o2 : markers) {
                        BerthMarker marker = (BerthMarker) o2;
                        marker.setVisible(visible);
                    }
                }
            }
            BerthMarker.refreshAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateLayerVisibility() {
        try {
            // Direction pointer
            if(this.bearingLayer != null) {
                this.bearingLayer.setVisible(MyBoat.showBearingLine);
                if(currentLocation != null) {
                    this.bearingLayer.setPosition(currentLocation.getPosition());
                }
            }

            // gps tracking point
            if(this.gpsProvider != null) {
                this.gpsProvider.setVisible(MyBoat.showGpsPoint);
                this.gpsProvider.setPosition(currentLocation.getPosition());
            }

            // wind
            if(this.destinationMarker != null) {
                // Wind is shown only when premium is active, showWind is set and a wind value
                // exists.
                this.destinationMarker.setVisible(isPremiumActive() && MyBoat.showWind && currentWind != null);
                this.destinationMarker.setPosition(currentLocation.getPosition());
            }

        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    // ----------------------------------------------------------------------
    // Drawer Menu
    // ----------------------------------------------------------------------

    public void updateDrawerHeader() {

        if (drawerFragment != null) {

            if(accountSettings.displayName != null) {
                MainActivity _this = this;
                _this.runOnUiThread(() -> {
                   // An empty display name falls back to a fixed title.
                   drawerFragment.updateHeader(_this.accountSettings.displayName.isEmpty()? "NavShip" : _this.accountSettings.displayName,mapSnapshot);
                });
            }
        }

        // Scheduled even when drawerFragment is null at call time, so the fragment is checked
        // again when this runs.
        this.runDelayed(5,() -> {
            if(this.drawerFragment != null) {
                this.drawerFragment.refreshLayout();
            }
        },true);
    }

    public boolean hasTracker() {
        return this.tracker != null;
    }

    public void openPdfViewer() {
        Intent pdfViewer = new Intent(this, PDFViewer.class);
        startActivity(pdfViewer);
    }

    public boolean hasRouteWaypoints() {
        if (router != null) {
            if ((router.getCurrentRoute() != null)) {
                ArrayList routePoints = router.getCurrentRoute().getWaypoints();
                // A null or empty waypoint list counts as no waypoints.
                return routePoints != null && !routePoints.isEmpty();
            }
        }
        return false;
    }

    public void setRouteMarkersVisible(boolean visible) {
        try {
            ArrayList routePoints = this.getRoutePoints();
            for (Object o1 : routePoints) {
                NavPoint p = (NavPoint) o1;
                if (p.hasPointMarkers()) {
                    ArrayList markers = p.getPointMarkers();
                    for (Object o2 : markers) {
                        PointMarker marker = (PointMarker) o2;
                        marker.setVisible(visible);
                    }
                }
                if (p.hasShoreMarkers()) {
                    ArrayList markers = p.getShoreMarkers();
                    for (Object o2 : markers) {
                        ShoreMarker marker = (ShoreMarker) o2;
                        marker.setVisible(visible);
                    }
                }
            }
            PointMarker.refreshAll();
            ShoreMarker.refreshAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMarkerItemsVisible(boolean visible) {
        try {
            ArrayList routePoints = this.getRoutePoints();
            for (Object o1 : routePoints) {
                NavPoint p = (NavPoint) o1;
                if (p.hasMarkerItems()) {
                    ArrayList markers = p.getMarkerItems();
                    for (Object o2 : markers) {
                        MapMarkerItem marker = (MapMarkerItem) o2;
                        marker.setVisible(visible);
                    }
                }
            }
            MapMarkerItem.refreshAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateStartMarker() {
        if (isMapAvailable()) {

            MainActivity _this = this;
            _this.runOnUiThread(() -> {

                // if anchor is still active remove it
                if (anchorItem != null) {
                    anchorItem.remove();
                    anchorItem = null;
                }

                if(mapView == null) return;

                // A coordinate of exactly 0 on either axis counts as no anchor set.
                if (General.anchorLatitude != 0 && General.anchorLongitude != 0) {

                    LabelOptions anchorMarker;
                    anchorMarker = MapUtils.createMarkerOptions(2131231033, new LatLng(General.anchorLatitude, General.anchorLongitude));

                    Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), 2131231033);

                    // The icon is scaled to a fixed 48 x 48 pixels without filtering, whatever the
                    // screen density.
                    anchorMarker.icon(BitmapIcons.fromBitmap(Bitmap.createScaledBitmap(bitmapImage, 48, 48, false)));

                    this.anchorItem = MapUtils.addMarker(anchorMarker, true);
                }
            });
        }
    }

    // Setup
    // ----------------------------------------------------------------------

    public void resetSettings(boolean reset) {
        General.showWeather = false;
        General.showDepths = false;
        General.showLocks = false;
        General.showBridges = false;

        General.showFuelPrices = false;
        General.showFuelStations = false;
        General.showMarinas = false;
        General.autoZoom = false;

        General.autoRotate = false;
        General.showTraffic = false;
        General.showTides = false;

        MyBoat.displayMode = 0;

        // The flags above are cleared and saved in either case; reset additionally re-applies them
        // to the map and layers.
        if (reset) {
            MapOverlayManager.needsReset = true;

            this.updateMapPosition();

            this.updateAttribution();

            this.clearStations();

            this.resetLayers();

            this.applySettings();

        }

        General.save();
        MyBoat.save();
    }

    public void setKmMarkersVisible(boolean visible) {
        try {
            ArrayList routePoints = this.getRoutePoints();
            for (Object o1 : routePoints) {
                NavPoint p = (NavPoint) o1;
                if (p.hasKmMarkers()) {
                    ArrayList markers = p.getKmMarkers();
                    for (Object o2 : markers) {
                        KmMarker marker = (KmMarker) o2;
                        marker.setVisible(visible);
                    }
                }
            }
            KmMarker.refreshAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateTitleLabels() {

        if(timeLabel != null) {
            String labelText = timeLabel.getText().toString();
            // Keeps only the text before the first space: "12.3 km" becomes "12.3". Empty text
            // splits into one empty part, so parts[0] always exists.
            String[] parts = labelText.split(" ");
            String routeStats = parts[0];
            timeLabel.setText(routeStats);
        }

        if(addressLabel != null) {
            this.addressLabel.setText(getSpeedUnit());
        }
    }

    public void setFollowMode(boolean drive) {
        this.followMode = drive;
        RelativeLayout followButtonOld = (RelativeLayout) findViewById(R.id.follow_button);
        RelativeLayout followButtonNew = (RelativeLayout) findViewById(R.id.follow_cancel_button);

        // followMode is stored even when the layout lacks either button.
        if (followButtonOld != null && followButtonNew != null) {
            // follow_button shows while drive is off and follow_cancel_button while it is on; with
            // cameraFollowing false both are hidden.
            followButtonOld.setVisibility((!drive && this.cameraFollowing) ? View.VISIBLE : View.INVISIBLE);
            followButtonNew.setVisibility((drive && this.cameraFollowing) ? View.VISIBLE : View.INVISIBLE);
            this.scheduleAutoHide();
        }
    }

    public void setNoticesVisible(boolean visible) {
        try {
            ArrayList routePoints = this.getRoutePoints();
            for (Object o1 : routePoints) {
                NavPoint p = (NavPoint) o1;
                if (p.hasNotices()) {
                    ArrayList markers = p.getNotices();
                    for (Object o2 : markers) {
                        NoticeMarker marker = (NoticeMarker) o2;
                        marker.setVisible(visible);
                    }
                }
            }
            NoticeMarker.refreshAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshRouteUi(boolean forceUpdate) {

        if (mapView != null) {
            if (!General.offlineMode) {

                String[] stylesArray = getResources().getStringArray(2130903049);

                // With fewer than six style names the map stays on type 1 with no style change.
                if (stylesArray.length > 5) {
                    mapView.setMapType(1);

                    // Names match ignoring case. Entry 0 or an unknown name keeps type 1 and
                    // whatever style was set before; entries 4 and 5 switch the map type instead
                    // of loading a style.
                    if (General.mapStyle.equalsIgnoreCase(stylesArray[2])) {
                        mapView.setMapStyle(MapStyle.fromRawResource(this.getApplicationContext(), 2131886086));
                    } else if (General.mapStyle.equalsIgnoreCase(stylesArray[1])) {
                        mapView.setMapStyle(MapStyle.fromRawResource(this.getApplicationContext(), 2131886084));
                    } else if (General.mapStyle.equalsIgnoreCase(stylesArray[3])) {
                        mapView.setMapStyle(MapStyle.fromRawResource(this.getApplicationContext(), 2131886085));
                    } else if (General.mapStyle.equalsIgnoreCase(stylesArray[4])) {
                        mapView.setMapType(2);
                    } else if (General.mapStyle.equalsIgnoreCase(stylesArray[5])) {
                        mapView.setMapType(4);
                    }
                } else {
                    mapView.setMapType(1);
                }

                if (forceUpdate) {
                    String msg = getResources().getString(2131952145) + ": " + General.mapStyle;
                    showMessage(msg);
                }
            }
        }

        // Update Route
        if (router != null) {
            // The route is redrawn even in offline mode or without a map.
            if (router.route != null) {
                router.route.refresh();
                this.router.showRoute(router.route);
            }
        }
    }

    public void onAccountReady() {
        this.onPremiumReady = true;
        // refreshViews touches views, so it is posted to the UI thread.
        this.runOnUiThread(this::refreshViews);
    }

    public void setMapMarkersVisible(boolean visible) {
        try {
            ArrayList routePoints = this.getRoutePoints();
            for (Object o1 : routePoints) {
                NavPoint p = (NavPoint) o1;
                if (p.hasMapMarkers()) {
                    ArrayList markers = p.getMapMarkers();
                    for (Object o2 : markers) {
                        MapMarker marker = (MapMarker) o2;
                        marker.setVisible(visible);
                    }
                }
            }
            MapMarker.refreshAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a distance in meters and, at most every 5 seconds unless deltaCheck is set, turns the
     * collected distance into fuel used and moves the gauge. The very first call only starts the
     * clock.
     */
    public void accumulateDistance(double deltaM, boolean deltaCheck) {

        try {
            this.distanceNm += deltaM;


            // The early return below comes after the distance was added, so distance from
            // throttled calls is kept and counted on the next update that gets through.
            long now = System.currentTimeMillis();

            // Avoid update spamming
            if (!deltaCheck && now <= this.lastSpeedUpdateMillis + 5000) return;


            // No update time yet: only the clock starts here, and the distance collected so far
            // waits for the next update.
            if (this.lastSpeedUpdateMillis == 0) {
                this.lastSpeedUpdateMillis = now;
                return;
            }

            // Only set when an update goes through, so the 5 second window counts from the last
            // full update, not from the last call.
            this.lastSpeedUpdateMillis = now;

            // enable bottom fuel indicator view
            if (MyBoat.showFuelGauge) {

                // update visibility of bottom panel
                if (this.bottomPanel2.getVisibility() == View.INVISIBLE) {
                    this.bottomPanel2.setVisibility(View.VISIBLE);
                }

                flagIcon.setImageResource(MyBoat.engineType.equalsIgnoreCase("electric") ? 2131230891 : 2131231017);

                // Example: a cruiseSpeed of 10 kn gives 18.52 km/h; with consumption 20 the next
                // line gives round(2000 / 18.52) = 108.
                double boatSpeedKmh = (MyBoat.cruiseSpeed * 1.852);                // kn -> km/h

                long consumpPer100meter = Math.round(MyBoat.consumption * 100 / boatSpeedKmh);

                double meter = (this.distanceNm);

                // fuel used since the last update
                double liter1km = (meter / 100000.0);
                // Continuing the example: 5000 m collected gives 5000 / 100000 = 0.05, and 108 *
                // 0.05 = 5.4 liters.
                meter = (consumpPer100meter * liter1km);

                // Cleared before the check below, so the distance is dropped even when no fuel
                // ends up deducted.
                this.distanceNm = 0; // reset

                // Only consume fuel if something was used, or if this is a forced update.
                if(!deltaCheck && !(meter > 0)) {
                    return;
                }

                // The fuel level is a percentage of tank capacity: 5.4 liters from a 200 liter
                // tank lowers it by 2.7 points. It is clamped at 0 below but never at 100.
                MyBoat.fuelLevel -= ((meter) / MyBoat.tankCapacity) * 100;

                if (MyBoat.fuelLevel < 0) {
                    MyBoat.fuelLevel = 0;
                }

                // The needle turns through 165 degrees from full to empty: a level of 75 gives
                // round(0.25 * 165) = 41, so the rotation is -41; 100 gives 0 and 0 gives -165.
                int angleStep = 165;
                int cVal = (int) Math.round(MyBoat.fuelLevel);
                float factor = (1.0f - ((float) cVal) / 100.0f);
                int angle = (int) Math.round(factor * angleStep);

                this.alertIcon.setRotation(-angle);
                MyBoat.save();

            } else {
                // With the gauge switched off the panel is hidden and distanceNm is never cleared,
                // so distance keeps adding up until the gauge is on again.
                if (this.bottomPanel2.getVisibility() == View.VISIBLE) {
                    this.bottomPanel2.setVisibility(View.INVISIBLE);
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (OutOfMemoryError err) {
            err.printStackTrace();
        }
    }

    public void setOfflineMode(boolean offline) {
        // Removing the overlay first keeps at most one offline tile overlay when this is called
        // repeatedly.
        if (overlayLayer != null) overlayLayer.remove();
        General.offlineMode = offline;
        General.saveOfflineMode();
        prefsStore.setEnabled(!offline);

        if (offline) {

            this.updateAttribution();

            if (mapView != null) {
                mapView.setMapType(0);
                // Adding 0.9 lets the camera zoom almost one level past the limit without reaching
                // the next: a limit of 14 gives 14.9.
                mapView.setMaxZoomPreference(this.getZoomLimit() + 0.9f);

                mapView.setMinZoomPreference(this.getDefaultMode());

                overlayLayer = mapView.addTileOverlay(new TileOverlayOptions().tileProvider(new OfflineTileProvider()));
                loadKmlFiles();
                loadMbtilesFiles();
            }

        } else {
            this.updateAttribution();

            if (mapView != null) {
                clearPendingCallbacks();
                clearOverlays();

                if (overlayStore != null) overlayStore.clear();
                this.refreshRouteUi(false);

                mapView.resetMinMaxZoomPreference();
            }

            this.setSearchQuery(getResources().getString(2131951715), false);
            AppLog.error("navshipwp", "! by offline");
            this.lookupAddress(lastLatLng);
        }
    }

    public void confirmRouteReset(boolean countryBorderChange) {
        if (this.countryAccepted) {
            try {
                // Cleared first, so the reset runs or is offered only once until countryAccepted
                // is set again.
                this.countryAccepted = false;
                // A border change resets at once; otherwise the user has to confirm.
                if (!countryBorderChange) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163));
                    builder.setMessage(getResources().getString(2131952261)).setTitle(getResources().getString(2131952260));

                    MainActivity _this = this;
                    builder.setPositiveButton(getResources().getString(2131952804), (dialog, id) -> {
                        if (_this.router != null) {
                            _this.resetRoute();

                            // remove places / waypoints list
                            if ((PlaceEntry.places != null) && !PlaceEntry.places.isEmpty()) {
                                PlaceEntry.places.clear();
                            }

                            Route.flushPendingOverlays();
                            _this.showProgress();
                            // Marked as processing before the timer starts, so a later
                            // confirmation waits for this run.
                            StartService.isProcessing = true;
                            _this.startTimer();
                        }

                    });

                    builder.setNegativeButton(getResources().getString(2131952283), (dialog, id) -> {
                        // User cancelled the dialog
                    });


                    // While a calculation runs the dialog waits: the timer checks every 2 seconds
                    // and shows it once, on the UI thread, after processing ends.
                    if (StartService.isProcessing) {
                        final java.util.Timer _timer = new java.util.Timer();
                        _timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (!StartService.isProcessing) {
                                    _timer.cancel();
                                    _this.runOnUiThread(() -> {
                                        MapUtils.showDialog(builder);
                                    });
                                }

                            }
                        }, 2000, 2000);

                    } else {
                        MapUtils.showDialog(builder);
                    }
                } else {
                    if (this.router != null) {
                        this.resetRoute();

                        // remove places / Waypoints
                        if ((PlaceEntry.places != null) && !PlaceEntry.places.isEmpty()) {
                            PlaceEntry.places.clear();
                        }

                        Route.flushPendingOverlays();
                        this.showProgress();
                        StartService.isProcessing = true;
                        this.startTimer();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean checkLocationPermission() {
        boolean result = false;

        // Both fine and coarse location must be granted; if either is missing this returns false,
        // even if the user grants them afterwards.
        if (ContextPermissions.check(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextPermissions.check(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            MainActivity _this = this;

            // the permission request follows once the explanation dialog is dismissed
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163))
                    .setTitle(getResources().getString(2131952101))
                    .setMessage(getResources().getString(2131952100))
                    .setPositiveButton(2131952279, (dialog, which) -> {}).setIcon(2131231047);

            // The permission request starts only once the explanation dialog is dismissed.
            builder.setOnDismissListener(dialogInterface -> {
                ActivityPermissions.request(_this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 9001);
            });

            MapUtils.showDialog(builder);
            String msg = getResources().getString(2131952292);
            showMessage(msg);

        } else {
            result = true;
        }

        return result;
    }

    public void setRiversVisible(boolean visible) {
        try {
            ArrayList routePoints = this.getRoutePoints();
            for (Object o1 : routePoints) {
                NavPoint p = (NavPoint) o1;
                if (p.hasRivers()) {
                    ArrayList markers = p.getRivers();
                    for (Object o2 : markers) {
                        RiverMarker marker = (RiverMarker) o2;
                        marker.setVisible(visible);
                    }
                }
            }
            RiverMarker.refreshAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshViews() {
        AppLog.debug("navshippremium", "update views");
        // Does nothing until premium is active.
        if (this.isPremiumActive()) {
            AppLog.debug("navshippremium", ">> OK!");
            this.updateAccountState("5");
            this.updateDrawerHeader();
            this.updateLayerVisibility();
            this.setUserRole(this.accountSettings.displayName);
        }
    }

    public boolean isWideScreen() {
        DisplayMetrics metrics = this.getDisplayMetrics2();
        // The threshold is 850 dp; at density 2.0 that is 1700 pixels.
        return metrics.widthPixels >= DisplayUtils.dpToPx(850);
    }
}
