package de.valrovan.navship;

import billing.PurchaseQuery;

import app.map.ApiClient;
import common.AppLog;
import app.map.DisplayUtils;
import app.map.FuelStationMarker;
import app.map.GaugeStation;
import app.map.MapOverlayManager;
import common.MapUtils;
import app.map.ZipHelper;

import core.ActivityCallback;

import maps.CameraUpdates;
import maps.MapCameraUpdate;
import maps.MapController;
import maps.MapEventListener;

import markers.MapMarker;
import markers.MapShape;

import app.map2.NavPoint;
import app.map2.RouteCalculator;
import app.map2.Track;

import geo.VoiceAnnouncer;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.activities.VideoViewer;
import de.valrovan.navship.drawers.NavigationDrawerFragment;
import de.valrovan.navship.layouts.TextViewFont;
import de.valrovan.navship.settings.AboutInfo;
import de.valrovan.navship.settings.AccountManager;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyAccount;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.SettingView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ActivityCallback, MapEventListener {

    private TextView timeLabel;
    public MapController mapView;
    boolean followMode;
    private TextViewFont bearingText;
    public MapMarker mainMarker;
    public NavigationDrawerFragment drawerFragment;
    public LatLng currentLatLng;
    public RouteCalculator router;
    RelativeLayout infoPanel;
    public Track tracker;
    public AccountManager accountSettings;
    RelativeLayout secondaryPanel;
    RelativeLayout primaryPanel;
    TextView speedLabel;
    public LocationRequest locationRequest;
    FloatingActionButton fabCenter;
    FloatingActionButton centerButton;
    MapMarker otherMarker;
    ImageView logoView;
    FloatingActionButton trackButton;
    Timer updateTimer;
    Timer idleTimer;
    FloatingActionButton clearButton;
    public MapOverlayManager overlayManager;
    FloatingActionButton fabSecondary;
    public VoiceAnnouncer voiceAnnouncer;
    FloatingActionButton fabZoomIn;
    FloatingActionButton fabModeTrack;
    public ArrayList items;
    FloatingActionButton fabMenu;
    public NavPoint navPoint;
    public MapMarker boatMarker;
    public LatLng lastLatLng;
    MapShape mapShape;
    public String userName = "";
    public boolean followEnabled = false;
    public String boatReplace = "";
    private ArrayList<FuelStationMarker> stationMarkers = new ArrayList<>();
    private ArrayList<GaugeStation> gaugeStations = new ArrayList<>();
    private long lastTapTime = 0;
    public boolean cameraFollowing = true;
    public int updateLevel = 1;
    public float currentSpeed = 0.0f;
    public boolean mapFollowing = false;
    BillingClient billingClient = null;
    float lastSpeed = 0.0f;
    float averageSpeed = 0.0f;
    private boolean showResults = false;
    private String searchQuery = "";
    private long bestPurchaseValue = 0;
    private long bestPurchaseTime = 0;
    public ArrayList boatNames = new ArrayList<>();
    public int currentIndex = 0;
    private float bearingDelta = 0.0f;

    public void loadNearbyStations(final LatLng origin) {
        // Station lookup needs the Pegel layer, premium status and online mode.
        if (!General.showPegel || !isPremiumActive() || General.offline)
            return;
        runDelayed(10, () -> {
            // Checks the current fix, but the request uses the origin passed in.
            if (currentLatLng == null) {
                return;
            }
            String request = "https://www.pegelonline.wsv.de/webservices/rest-api/v2/stations.json?latitude=" + origin.latitude + "&longitude=" + origin.longitude + "&radius=30";
            try {
                URL url = new URL(request);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()));
                StringBuilder buffer = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) buffer.append(line);
                in.close();
                JSONArray arr = null;
                try {
                    arr = new JSONArray(buffer.toString());
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject object = arr.getJSONObject(i);
                        final String name = object.getString("shortname");
                        final LatLng marker = new LatLng(object.getDouble("latitude"), object.getDouble("longitude"));
                        // stop as soon as a station is already known
                        try {
                            for (GaugeStation station : gaugeStations) {
                                if (station.getStationName().equalsIgnoreCase(name)) {
                                    // This return leaves the whole background runnable, so none of
                                    // the later stations in the response are added either.
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        // The station is built on the UI thread from the captured JSON object. A
                        // missing "km" or "agency" skips only this station.
                        runOnUiThread(() -> {
                            try {
                                GaugeStation stationMarker = new GaugeStation(name, marker);
                                stationMarker.setNote(object.getString("km"));
                                stationMarker.setTimestamp(object.getString("agency"));
                                gaugeStations.add(stationMarker);
                            } catch (JSONException e) {
                                AppLog.error("navshiptag", "Error parsing JSON inner: " + e.getMessage());
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A malformed response or element stops the loop; the stations already queued
                    // are still added.
                    AppLog.error("navshiptag", "Error parsing JSON: " + e.getMessage());
                }
            } catch (IOException e) {
                AppLog.error("navshiptag", "Error 1003: " + e.getMessage());
            }
        }, false);
    }

    public void startPolling() {
        // Cancels any running timer first so only one SpeedDisplayTask polls. It runs after 1 s
        // and then every 5 s.
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        if (General.showWind) {
            mapFollowing = false;
            resetSpeedState();
            idleTimer = new Timer();
            SpeedDisplayTask speed = new SpeedDisplayTask(this);
            idleTimer.schedule(speed, 1000, 5000);
        } else {
            if (logoView != null && speedLabel != null) {
                logoView.setVisibility(View.INVISIBLE);
                speedLabel.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showBoatSettings() {
        // The pending name and the change flag are reset before the boat settings open.
        MyBoat.settingsChanged = false;
        MyBoat.pendingBoatName = MyBoat.boatName;
        runOnUiThread(() -> {
            String title = getResources().getString(R.string.boat_configuration);
            // The title changes to the active-boat title when more than one boat exists.
            if (boatNames.size() > 1) {
                title = getResources().getString(R.string.active_boat);
            }
            openSettingsFragment(MyBoat.MyBoatPreferenceFragment.class.getName(), title, true, false);
        });
    }

    public void extractZipArchive(final String path) {
        showMessage(getResources().getString(R.string.open_offline_maps));
        // Created on the main looper so messages posted from the background task reach the UI.
        Handler handler = new Handler(Looper.getMainLooper());
        if (!isOfflineMapsOpen()) return;
        getOfflineMapsFragment().setZipPath(path);
        if (getOfflineMapsFragment().isAdded()) {
            getOfflineMapsFragment().refresh();
        }
        AsyncTask.execute(() -> {
            // Checked again in the background because the offline maps screen may have closed by
            // now.
            if (!isOfflineMapsOpen()) return;
            try {
                final File f = new File(path);
                ZipHelper.unzip(f, new File(getExportDirectory()));
                getOfflineMapsFragment().onZipExtracted(path);
                // delete zip file
                if (f.exists() && f.getPath().replace(f.getName(), "").equalsIgnoreCase(getExportDirectory())) {
                    f.delete();
                }
                // refresh fragment
                if (getOfflineMapsFragment().isAdded()) {
                    getOfflineMapsFragment().refresh();
                }

                handler.post(() -> showMessage(getResources().getString(R.string.offline_map_added) + "\r\n" + path));
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions without a message are only printed; the user sees no error.
                if (e.getMessage() != null) {
                    AppLog.error("navshiptag", "ZIP ERROR: " + e.getMessage());
                    handler.post(() -> showMessage(getResources().getString(R.string.unzip_error) + " - " + e.getMessage()));
                }
            }
        });
    }

    public boolean setControlsVisible(boolean follow) {
        // The follow state and the overlays are updated even when the method returns false because
        // a button is still null.
        cameraFollowing = follow;
        updateOverlayVisibility();
        int isVisible = (follow) ? View.VISIBLE : View.INVISIBLE;
        if (centerButton == null || fabZoomIn == null || fabMenu == null || fabModeTrack == null || fabCenter == null || fabSecondary == null || clearButton == null) {
            return false;
        }
        centerButton.setVisibility(isVisible);
        fabZoomIn.setVisibility(isVisible);
        fabMenu.setVisibility(isVisible);
        fabModeTrack.setVisibility(isVisible);
        fabCenter.setVisibility(isVisible);

        if (isTrackingEnabled()) {
            trackButton.setVisibility(isVisible);

            // The clear and secondary buttons show only while following and while the boat marker
            // is displayed.
            int subVisible = (follow && boatMarker != null && boatMarker.isShown()) ? View.VISIBLE : View.INVISIBLE;
            clearButton.setVisibility(subVisible);
            fabSecondary.setVisibility(subVisible);
        } else {
            trackButton.setVisibility(View.INVISIBLE);
            clearButton.setVisibility(View.INVISIBLE);
            fabSecondary.setVisibility(View.INVISIBLE);
        }
        applyFollowMode(followMode);
        return true;
    }

    public boolean isAdminUser() {
        // Compared without regard to case.
        return (userName != null && userName.equalsIgnoreCase("admin"));
    }

    public void openPremiumVideo() {
        runOnUiThread(() -> {
            try {
                AppLog.debug("navshiptag", "AD SHOW openPremiumInternalVideo");
                Intent i = new Intent(this, VideoViewer.class);
                // Stops announcements before the video activity starts; launch errors are only
                // printed.
                if (voiceAnnouncer != null) {
                    voiceAnnouncer.stop();
                }
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void moveCameraTo(LatLng target) {
        if (target == null || mapView == null) return;
        dismissInfoSheet();
        try {
            CameraPosition position = mapView.getCameraPosition();
            resetRouteTracking(false);
            MapCameraUpdate cameraUpdate = CameraUpdates.newCameraPosition(new CameraPosition.Builder()
                .target(target).zoom((position != null && position.zoom < 10.0f ? 16.0f : 18.0f))
                .build());
            mapView.moveCamera(cameraUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void postRunnable(final Runnable r, final int delay) {
        try {
            // A period of -1 makes the run one-shot.
            scheduleRunnable(r, delay, -1);
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    public boolean isAirplaneModeOn() {
        // Reads 0 as off when the setting is absent.
        return Settings.Global.getInt(getApplicationContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public void openMoreInformation() {
        openSettingsFragment(AboutInfo.MoreInformationPreferenceFragment.class.getName(), getResources().getString(R.string.about_information), true, false);
    }

    public void zoomToFitRoute() {

        if (tracker == null || tracker.getPoints() == null || tracker.getPoints().isEmpty()) return;
        resetRouteTracking(false);
        animateToTarget();

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Object point : tracker.getPoints()) {
            LatLng position = (LatLng) point;
            // Points with a zero latitude or longitude are left out of the bounds. Every point
            // must be a LatLng, because this cast sits outside the try block.
            if (position.latitude == 0 || position.longitude == 0) continue;
            builder.include(new LatLng(position.latitude, position.longitude));
        }

        try {
            // If every point was skipped, build() throws, and the catch below leaves the camera
            // where it is. The 300 is the padding around the bounds.
            MapCameraUpdate cameraUpdate = CameraUpdates.newLatLngBounds(builder.build(), 300);
            addTileOverlay(mapView, cameraUpdate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scheduleRunnable(final Runnable action, final int delay, final int period) {
        try {
            final Timer timer = new Timer();
            final TimerTask runnable = new TimerTask() {
                @Override
                public void run() {
                    if (period <= 0) {
                        // A one-shot run cancels its own Timer so the timer thread ends.
                        // Cancelling from inside the task still lets the current run finish.
                        // Periodic runs (period > 0) keep their Timer alive.
                        timer.cancel();
                    }
                    try {
                        runOnUiThread(action);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            };
            if (period > 0) {
                timer.schedule(runnable, delay, period);
            } else {
                timer.schedule(runnable, delay);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    public void openPrivacyPolicy() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://marine-app.example/privacy"));
        startActivity(intent);
    }

    public void notifyListeners() {
        if (stationMarkers != null) {
            for (FuelStationMarker item : stationMarkers) {
                item.updateIcon();
            }
        }
    }

    public void deleteBoatOnServer() {
        AsyncTask.execute(() -> {
            try {
                ApiClient request = new ApiClient();
                request.addParam("token", General.premiumToken);
                // The fields of the boat are sent as the literal string "null"; "replace" carries
                // the notes without the delimiter.
                request.addParam("name", "null");
                request.addParam("type", "null");
                request.addParam("settings", "null");
                request.addParam("replace", MyBoat.removeDelimiter(MyBoat.notes));
                request.setOnSuccess(() -> AppLog.debug("navshipmyboat", "boat deleted successfully: " + MyBoat.notes));
                request.post("https://routing.marine-app.example/save_boat.php");
            } catch (Exception e) {
                AppLog.error("navshipmyboat", "delete error: " + e.getMessage());
            }
        });
    }

    public boolean isPremiumActive() {
        final long premiumTerm = System.currentTimeMillis();
        // Any one source grants premium. Validity times are compared with the current epoch
        // milliseconds, and accountSettings with its premium and plan strings must be non-null.
        return (followEnabled || accountSettings.premium.contains("premium") || accountSettings.plan.equals("full premium") || accountSettings.accountValidUntil > premiumTerm || accountSettings.couponValidUntil > premiumTerm);
    }

    public void refreshNavigationDrawer() {
        if (drawerFragment != null) {
            drawerFragment.updateBoatIcon();
        }
    }

    public boolean hasRemainingFeatures() {
        // Starts at 2 when milestones are shown and at 3 otherwise, and each enabled layer lowers
        // it. Kilometer markers from 1 to 9 count twice, and the heavier layers count 2 or 3.
        // Example: 3 minus berths minus Pegel gives 1, so true; adding the HD seamark layer gives
        // -2, so false.
        int threshold = (General.showMilestones) ? 2 : 3;
        if (General.showBerths) threshold--;
        if (General.showSlipways) threshold--;
        if (General.sprit) threshold--;
        if (General.showNameLayers) threshold--;
        if (General.showPegel) threshold--;
        if (MyBoat.kilometerMarkers > 0) threshold--;
        if (MyBoat.kilometerMarkers > 0 && MyBoat.kilometerMarkers < 10) threshold--;
        if (General.marrekriteEnabled) threshold -= 2;
        if (General.showBsh) threshold -= 2;
        if (General.showNoaa) threshold -= 2;
        if (General.hdSeamarkLayer) threshold -= 3;
        if (General.showAllMarkersOnMap) threshold -= 3;
        if (threshold > 0) {
            return true;
        }
        return false;
    }

    public void setSearchQuery(String query, boolean openResults) {
        // query must not be null.
        searchQuery = query.trim();
        showResults = openResults;
        updateHeaderText();
    }

    public void updateBottomPanelLayout() {
        runDelayed(100, () -> {
            int padding = Math.round(DisplayUtils.dpToPx(10));
            int lPadding = padding;
            // A non-zero inset at index 0 removes the left margin, and one at index 2 removes the
            // right margin.
            if (getSystemInset(0) > 0) lPadding = 0;
            int rPadding = padding;
            if (getSystemInset(2) > 0) rPadding = 0;
            if (!isLandscapeLayout()) {
                // Portrait uses a full-width panel 152 dp high at the bottom; landscape uses a 500
                // x 172 dp panel at the bottom end.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.round(DisplayUtils.dpToPx(152)));
                if (infoPanel != null) {
                    infoPanel.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                }
                params.setMargins(lPadding, 0, rPadding, padding);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                if (infoPanel != null) infoPanel.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Math.round(DisplayUtils.dpToPx(500)), Math.round(DisplayUtils.dpToPx(172)));
                if (infoPanel != null) {
                    infoPanel.setGravity(Gravity.BOTTOM | Gravity.END);
                }
                params.addRule(RelativeLayout.ALIGN_PARENT_END);
                params.setMargins(0, 0, 0, padding);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                if (infoPanel != null) {
                    infoPanel.setLayoutParams(params);
                }
            }
            if (primaryPanel != null) primaryPanel.setBackground(getDrawable(R.drawable.panel_rounded));
            if (secondaryPanel != null) secondaryPanel.setBackground(getDrawable(R.drawable.panel_rounded));
            updateSpeedColor();
            updateInfoPanelSize();
        }, true);
    }

    public void queryCachedPurchases() {
        if (billingClient == null) return;
        AppLog.error("navshipbilling", "checkCached");
        PurchaseQuery paramsEx = PurchaseQuery.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        billingClient.e(paramsEx, (billingResult, purchases) -> {
            // Assumes the purchase list is never null.
            AppLog.error("navshipbilling", "purchases: " + purchases.size());
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            // The bonus is applied once, after all purchases are handled. The fields are then
            // reset to 0 so a later query does not apply it again.
            if (bestPurchaseValue != 0 && bestPurchaseTime != 0) {
                MyAccount.MyAccountPreferenceFragment.applyBonus(bestPurchaseValue, bestPurchaseTime);
                bestPurchaseValue = 0;
                bestPurchaseTime = 0;
            }
        });
    }

    public void warnIfLowMemory() {
        final long totalMemory = getTotalMemory();
        if (hasEnoughStorage()) {
            // The dialog appears only when storage is sufficient and no further features remain;
            // OK turns tracking on.
            if (!hasRemainingFeatures()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(this, R.style.App_MaterialAlertDialog)
                );
                builder.setTitle(getResources().getString(R.string.low_storage))
                    .setMessage(getResources().getString(R.string.used_only_one_feature).replace("{RAM}", String
                        .valueOf(Math.round(totalMemory / 100000) / 10f)));
                builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, which) -> setTrackingActive(true));
                builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {
                });
                MapUtils.showDialog(builder);
            }
        }
        AppLog.error("navshipram", "Available RAM on device: " + totalMemory);
    }

    public void centerOnPosition(LatLng position) {
        animateCameraTo(position, 1);
    }

    public boolean shouldShowMarkerOverlay() {
        if (isTrackingEnabled() && (boatMarker == null || !boatMarker.isShown())) {
            return true;
        }
        return false;
    }

    public void openSettingsFragment(String name, String title, boolean exit, boolean showMenu) {
        // SettingView reads these static fields when it starts, so they must be set before
        // startActivity. The menu action and menu items are reset so values from an earlier call
        // do not carry over.
        SettingView.menuTitle = MapUtils.capitalizeFirst(title);
        SettingView.backClosesActivity = exit;
        SettingView.showSearchMenu = showMenu;
        SettingView.menuAction = "";
        SettingView.showMenuItems = false;
        Intent intent = new Intent(this, SettingView.class);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, name);
        startActivity(intent);
    }

    public void setUserRole(String username) {
        // A null name is stored as an empty string.
        userName = (username == null) ? "" : username;
        runOnUiThread(() -> {
            // push user status to drawer
            if (drawerFragment != null) {
                drawerFragment.setUsername(userName);
            }
        });
    }

    public void onLocationUpdate(final int num) {
        if (mapView == null || currentLatLng == null || mapView.getCameraPosition() == null) {
            return;
        }
        // Only calls at or above the last accepted level refresh the map and the speed, and each
        // accepted call raises the level to num.
        if (num >= updateLevel) {
            updateLevel = num;
            General.gpsPosition = currentLatLng;

            // show nearest speed limit
            if (null != router && General.speedLimit) {
                // Shows the value of the nearest waypoint within 2500.0, or a badge of 0 when none
                // is found.
                NavPoint limit = router.findNearestWaypoint(General.gpsPosition, 2500.0);
                if (limit != null) {
                    setBadgeCount(limit.getDetails().getValue());
                } else {
                    setBadgeCount(0);
                }
            }
            // add GPS position to routing
            updateBoatPosition(currentLatLng);
            if (router != null) {
                router.addWaypoint(currentLatLng);
            }
            checkTargetArrival();
            refreshBoatLayers();
            refreshMapOverlays();
            updateCamera(500);

            // present speed on screen
            String spd;
            // Converts m/s to km/h, e.g. 5 m/s is 18 km/h. The SOG message and averageSpeed use
            // this km/h value before any unit conversion.
            float speed = currentSpeed * 3.6f;
            if (tracker == null || tracker.getDuration() <= 0) {
                averageSpeed = speed;
            }
            updateSpeedColor();
            sendSogMessage(speed);
            if (General.useNauticalMiles) {
                speed = speed * 0.539957f;
            } else if (General.useImperialUnits) {
                speed = speed * 0.621371f;
            }
            // Values between 0 and 10 show one decimal, e.g. 18 km/h in nautical miles is 9.72,
            // shown as "9.7". Zero, negative and larger values are rounded to whole numbers.
            if (speed < 10 && speed > 0) {
                spd = String.valueOf(Math.round(speed * 10.0f) / 10.0f);
            } else {
                spd = String.valueOf(Math.round(speed));
            }
            rotateCompass(speed);
            if (timeLabel != null) timeLabel.setText(spd);
            if (bearingText != null) bearingText.setText(getSpeedUnit());
        } else {
            // A call below the current level lowers the level by one, so lower levels get through
            // again after enough calls. Example: with level 3, two calls with num 1 drop it to 1,
            // and the third call with num 1 is processed.
            updateLevel--;
        }
    }
}
