package de.valrovan.navship;

import cluster.ClusterConfig;
import mapmodel.MapCircle;
import mapmodel.MapMarker2;
import mapmodel.MarkerSpec;
import mapmodel.ShapeOptions;

import tools.LocaleContextWrapper;
import tools.PrefStore;
import tools.RouteStore;
import app.map.ApiClient;
import app.map.AppLog;
import app.map.BookmarkStore;
import app.map.CountryBorders;
import app.map.MapOverlayManager;
import app.map.MapUtils;
import app.map.MarkerIcons;

import app.map2.RouteCalculator;
import app.map2.Track;

import geo.VoiceAnnouncer;
import callbacks.ActivityCallback;
import compat.PermissionCompat;
import display.ViewBounds;
import location.LocationClients;
import location.MapHandle;
import location.MapRegistry;
import maps.CameraUpdates;
import maps.LocationListener2;
import maps.MapCameraUpdate;
import maps.MapController;
import notices.MarkerGroups;
import text.CharsetConstants;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.services.AnchorWatchService;
import de.valrovan.navship.services.StartService;
import de.valrovan.navship.settings.AISSettings;
import de.valrovan.navship.settings.AccountManager;
import de.valrovan.navship.settings.AreaSelection$AreaSelectionFragment;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.OfflineMaps$OfflineMapsFragment;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ActivityCallback, LocationListener2 {

    public float zoomLevel = 10;
    public float lastZoom = 0;
    public ClusterConfig mapController;
    public String lastQuery = "";
    public MarkerGroups noticeLayer;
    public MarkerGroups.Group noticeTarget;
    public MapHandle locationCallback;
    public Uri shareUri;
    public boolean followEnabled = false;
    public String boatName = "";
    public String avatarPath = "";
    public String boatSettings = "";
    public String boatReplace = "";
    public String loginFilePath = "";
    public String heightUnit = "";
    public String countriesFilePath = "";
    public int routeStep = 0;
    public String gpsProvider2 = "unknown";
    public boolean followPosition = false;
    public boolean anchorWatchActive = false;
    public VoiceAnnouncer voiceAnnouncer;
    public LatLng lastPosition;
    public LatLng referencePoint;
    public LatLng selectedPoint;
    public LatLngBounds viewBounds;
    public Track tracker;
    public RouteStore prefsStore;
    public MapController mapView;
    public RouteCalculator router;
    public MapMarker2 boatMarker;
    public MapMarker2 currentLocation;
    MapMarker2 anchorMarker;
    public MapMarker2 targetMarker, gpsProvider, bearingLayer, destinationMarker;
    public AccountManager accountSettings;
    public MapOverlayManager boatStore;
    public String filesDirPath;
    PowerManager.WakeLock wakeLock;
    SensorManager sensorManager;
    ImageView logoView;
    private ImageView arrowView;
    TextView speedLabel;
    private TextView etaLabel;
    int stepCount = 0;
    private LinearLayout infoPanel2;
    private LinearLayout bottomPanel4;
    private LinearLayout headerLayout;
    public ProgressBar progressBar;
    public ArrayList markerList;
    public ArrayList markerList2;
    RelativeLayout infoPanel;
    FloatingActionButton fabSecondary;
    FloatingActionButton fabZoomIn;
    FloatingActionButton fabMenu;
    FloatingActionButton fabModeTrack;
    FloatingActionButton fabCenter;
    FloatingActionButton fabLock;
    FloatingActionButton centerButton;
    FloatingActionButton clearButton;
    FloatingActionButton centerButton2;
    public ArrayList pathPoints;
    public int elapsedMillis = 0;
    public Date lastSaveDate = null;
    boolean firstLaunch = true;
    boolean autoCenter = true;
    boolean searchActive = false;
    int idleTicks = 0;
    TextView errorText = null;
    public MapRegistry fusedLocationClient;
    public com.google.android.gms.location.LocationRequest locationRequest;
    boolean initialized = false;
    LatLng anchorPosition = null;
    TextView bottomPanelView;
    SupportMapFragment mapFragment;
    private Intent gpsActive;
    private Intent trackingServiceIntent;
    PowerManager powerManager;
    MapCircle alertDialog;
    // Guards the camera idle handler against re-entry
    private boolean dialogShown = false;
    private boolean needsRefocus = true;
    private boolean autoRecenter = true;

    /**
     * Runs the runnable once after i milliseconds on a new Timer thread. When z is true it is
     * posted to the UI thread; otherwise it runs on the timer thread. An OutOfMemoryError, whether
     * from scheduling or from running, is logged with the delay and shown through
     * showConfirmDialog instead of being rethrown.
     */
    public void runDelayed(final int i, final Runnable runnable, final boolean z) {
        try {
            new Timer().schedule(new TimerTask() {

                @Override
                public void run() {
                    try {
                        if (z) {
                            // The TimerTask runs on the Timer's own thread, so UI work has to be
                            // handed over here.
                            MainActivity.this.runOnUiThread(runnable);
                        } else {
                            runnable.run();
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        MainActivity.this.showConfirmDialog();
                        AppLog.error("navshipoutofmemory", "Failed 2 on runnable after " + i + "ms");
                    }
                }
            }, (long) i);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            showConfirmDialog();
            AppLog.error("navshipoutofmemory", "Failed 1 on runnable after " + i + "ms");
        }
    }

    public void stopTrackingService() {
        Intent intent = this.trackingServiceIntent;
        if (intent != null) {
            stopService(intent);
        }
    }

    public void onPermissionResult(int i, int[] iArr, int[] iArr2, int i2) {
        applyInsets(this, findViewById(i), iArr, iArr2, i2);
    }

    /**
     * The flag is cleared and the alarm is allowed to close before the service stops. gpsActive is
     * nulled so that a repeated call does not stop the service again. refreshAnchorState runs last
     * so it sees the cleared state.
     */
    public void stopAnchorWatch() {
        this.anchorWatchActive = false;
        AnchorWatchService.alarmCanClose = true;
        Intent intent = this.gpsActive;
        if (intent != null) {
            stopService(intent);
            this.gpsActive = null;
        }
        refreshAnchorState();
    }

    /**
     * This can be called from several places. Only the name "onCreate" forces the borders to
     * reload and resets startup progress. Full setup needs the required permissions and runs once,
     * when the settings are neither first-start nor outdated.
     */
    public void initMain(String instanceName) {
        final String TAG = "navship";
        AppLog.debug(TAG + "starting", "Init main started from instance " + instanceName);
        if (Objects.equals(instanceName, "onCreate")) {
            CountryBorders.borders = null;
            showProgress();
            StartService.progress = 0;
            StartService.startingUp = true;
        }
        autoRecenter = false;
        // This runs before the initialized check, so a load is scheduled on every call while the
        // borders are still null, not just the first one.
        if (CountryBorders.borders == null) {
            AppLog.debug(TAG + "starting", "Borders are not loaded yet");
            // Passing false keeps this work on the Timer thread rather than the UI thread.
            runDelayed(1, () -> {
                AppLog.debug(TAG + "starting", "Loading country data...");
                buildSortedList();
                resetRouteSystem();
                // The list is made non-null before loadCollection fills it, so later calls stop
                // scheduling another load.
                if (CountryBorders.borders == null) {
                    CountryBorders.borders = new ArrayList<>();
                }
                AppLog.debug(TAG + "starting", "Loading borders...");
                loadCollection("borders", 10);
                CountryBorders.drawBorders();
            }, false);
        }
        // initialized is set only on the path where neither firstStart nor settingsOutdated holds.
        // The other paths repeat the steps below on the next call.
        if (initialized)
            return;
        if (!hasRequiredPermissions())
            return;
        loadConsent();
        voiceAnnouncer = new VoiceAnnouncer(this);
        long startTime = System.currentTimeMillis();
        if (!General.premiumToken.isEmpty()) {
            // This replaces the current thread's StrictMode policy with one that only permits
            // network access. Earlier policy settings are not carried over.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
            ApiClient ac = new ApiClient();
            AppLog.error("navshiplogin", "check token");
            ac.addParam("token", General.premiumToken);
            ac.setOnSuccess(() -> {
                String tr = ApiClient.readResponse(ac);
                // The token counts as valid only when the response body contains the quoted string
                // "ok". Any other body, including an empty one, opens the account dialog.
                if (tr.contains("\"ok\"")) {
                    AppLog.error("navshiplogin", "token is valid, account stays logged in");
                } else {
                    AppLog.error("navshiplogin", "token is invalid, account must be logged out by force");
                    showAccountDialog();
                }
            });
            ac.post("https://routing.boatnav.example/token_validate.php");
        } else {
            AppLog.error("navshiplogin", "Token check inneccesary, user is not logged in");
        }
        // This runs whether or not a token check was started. The check's result arrives later, in
        // its success callback.
        accountSettings.loadPremiumState();
        accountSettings.fetchPremiumStatus();
        if (voiceAnnouncer != null)
            voiceAnnouncer.setEnabled(General.soundEnabled);
        updateFabIcon();
        initProgressDialog();
        reloadLastSearch();
        AISSettings.AISSettingsFragment.loadSettings();
        restartAis();
        startAutoRefresh();
        prefsStore.refresh();
        // On first start, the intro is shown only if storage allows, and an English locale
        // switches to imperial units. warnIfLowMemory runs only on later starts.
        if (General.firstStart) {
            if (hasEnoughStorage()) {
                showIntroduction(false);
            }
            if (LocaleContextWrapper.getLanguage(getInstance()).equalsIgnoreCase("en")) {
                General.useImperialUnits = true;
            }
        } else {
            warnIfLowMemory();
        }
        // When disclaimerAccepted is true, the disclaimer is shown and init stops here with
        // initialized still false.
        if (General.disclaimerAccepted) {
            showDisclaimer(true);
            return;
        }
        // If firstStart or settingsOutdated is set, this block is skipped and the area selection
        // at the end opens instead.
        if (!General.firstStart && !General.settingsOutdated) {
            if (!General.isAgbAccepted() && isActivityAlive()) {
                getInstance().showDisclaimer(true);
            }
            initialized = true;
            initBilling();
            postRunnable(() -> General.disablePremiumOnlyOptions(), 1000);
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(10, "navship:wakelock");
            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            // The anchor-watch flag is restored from the service before refreshAnchorState draws
            // it.
            if (AnchorWatchService.hasAnchorPosition) {
                anchorWatchActive = true;
            }
            refreshAnchorState();
            // If the package lookup fails, the version code and name fall back to the same
            // defaults as the fields, 0 and "unknown".
            try {
                PackageManager pm = getPackageManager();
                PackageInfo pkgInfo = pm.getPackageInfo(getPackageName(), 0);
                this.routeStep = pkgInfo.versionCode;
                this.gpsProvider2 = pkgInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                this.routeStep = 0;
                this.gpsProvider2 = "unknown";
            }
            MyBoat.loadSettings();
            fetchBoats(false);
            loadBannerAd();
            Track.startTimer();
            registerSensorListener();
            filesDirPath = getFilesDir().getPath();
            updateSpeedDisplay();
            rotateCompass(0);
            centerButton.setOnClickListener((v) -> this.resetCamera());
            fabLock.setOnClickListener((v) -> this.toggleLock(true));
            centerButton2.setOnClickListener((v) -> this.centerMap());
            clearButton.setOnClickListener((v) -> {
                if (isActivityAlive()) {
                    String message;
                    message = getString(R.string.clear_route_dialog_msg);
                    if (boatMarker != null && boatMarker.isVisible()) {
                        message = message + " " + getString(R.string.clear_route_dialog_msg2);
                    }
                    final AlertDialog.Builder clearDialog = new AlertDialog.Builder(new ContextThemeWrapper(getInstance(), R.style.DialogTheme)).setTitle(getString(R.string.clear_route_dialog_title)).setMessage(message).setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        resetRouteView();
                        lastSaveDate = null;
                        reloadLastPage();
                        tryStartRoute(true, false, true);
                        clearButton.setVisibility(View.INVISIBLE);
                        fabSecondary.setVisibility(View.INVISIBLE);
                    }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        return;
                    }).setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_close));
                    MapUtils.showDialog(clearDialog);
                }
            });
            fabSecondary.setOnClickListener((v) -> this.showDatePicker());
            fabCenter.setOnClickListener((v) -> {
                if (voiceAnnouncer != null) {
                    voiceAnnouncer.setEnabled(!voiceAnnouncer.isEnabled());
                    General.soundEnabled = voiceAnnouncer.isEnabled();
                }
                General.saveSettings();
                updateFabIcon();
            });
            this.bottomPanelView = (TextView) findViewById(R.id.windInformationText);
            findViewById(2131362574).setOnClickListener((v) -> {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://weather.openportguide.org")));
            });
            etaLabel = (TextView) findViewById(R.id.etaLabel);
            SeekBar simpleSeekBar = findViewById(R.id.windTimeSlider);
            infoPanel2 = (LinearLayout) findViewById(R.id.windTimePanel);
            showTimeOffset(0);
            simpleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Slider positions map to forecast hours: 0→0, 1→6, 2→12, 3→24, 4→36, 5→48,
                    // 6→72, and any other value gives 0. The wind layer is turned off before
                    // stepCount changes and back on afterwards.
                    int hours = 0;
                    updateWindLayer(false);
                    switch (progress) {
                        case 1:
                            hours = 6;
                            break;
                        case 2:
                            hours = 12;
                            break;
                        case 3:
                            hours = 24;
                            break;
                        case 4:
                            hours = 36;
                            break;
                        case 5:
                            hours = 48;
                            break;
                        case 6:
                            hours = 72;
                            break;
                    }
                    stepCount = hours;
                    showTimeOffset(hours);
                    updateWindLayer(true);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Each tap flips the unit and saves both MyBoat and General settings, so the choice
            // survives a restart.
            View.OnClickListener changeUnitsClickListener = (v) -> {
                General.useNauticalMiles = !General.useNauticalMiles;
                updateSpeedDisplay();
                MyBoat.saveSettings();
                General.saveSettings();
                updateUnitLabels();
            };
            // If headerLayout is null, there is no tap target for switching units.
            View unitsView = headerLayout;
            if (unitsView != null) {
                unitsView.setOnClickListener(changeUnitsClickListener);
            }
            updateUnitLabels();

            // Very large screens (3000 px or more on a side) turn the flag off
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            // For example, 1080x2400 keeps the flag true, while 1440x3200 sets it false.
            ViewBounds.standardResolution = !(screenHeight >= 3000 || screenWidth >= 3000);

            // mapView is assigned only inside this callback, so it stays null until the map is
            // ready.
            this.mapFragment.getMapAsync((controller) -> {
                String noData;
                String tryAgain;
                controller.clear();
                mapView = controller;
                // OK sets map type 0 and turns offline mode on. Cancel turns it off, saves the
                // settings and refreshes the offline maps screen.
                if (General.offline && isActivityAlive()) {
                    noData = getResources().getString(R.string.message_download_map);
                    tryAgain = getResources().getString(R.string.message_no_data);
                    final AlertDialog.Builder noDataDialog = new AlertDialog.Builder(new ContextThemeWrapper(getInstance(), R.style.DialogTheme)).setTitle(noData).setMessage(tryAgain).setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        this.mapView.setMapType(0);
                        setOfflineMode(true);
                    }).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        setOfflineMode(false);
                        General.saveSettings();
                        OfflineMaps$OfflineMapsFragment.refresh();
                    }).setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_import_export));
                    MapUtils.showDialog(noDataDialog);
                } else {
                    setOfflineLayer(false);
                }
                if (General.showWind) {
                    startPolling();
                }
                resetRouteTracking(true);
                updateAttribution();
                updateWindLayer(General.showWeatherLayer);
                initLayers();
                initMapOverlays();
                updateOverlays(true);
                refreshMapObjects();
                refreshMapLayers();
                this.mapView.setInfoWindowAdapter(new MarkerInfoAdapter(this));
                this.mapView.getUiSettings().setMapToolbarEnabled(false);
                // PermissionCompat returns 0 for a granted permission. finish() does not return
                // early, so the rest of this setup still runs on the finishing activity.
                if (PermissionCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0 && PermissionCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                    noData = getResources().getString(R.string.message_no_gps);
                    showMessage(noData);
                    finish();
                }
                // Zoom may go up to 0.9 above the limit. For example, a limit of 17 gives a max of
                // 17.9, still below the next whole level.
                this.mapView.setMaxZoomPreference(getZoomLimit() + 0.9f);
                this.mapView.setIndoorEnabled(false);
                this.mapView.getUiSettings().setZoomControlsEnabled(false);
                this.mapView.getUiSettings().setRotateGesturesEnabled(false);
                this.mapView.getUiSettings().setCompassEnabled(false);
                this.mapView.getUiSettings().setTiltGesturesEnabled(false);
                BookmarkStore.loadBookmarks();
                this.mapView.setBuildingsEnabled(false);
                // refreshMapObjects runs on every idle. The rest of the handler is guarded by
                // dialogShown. If saving the camera fails, only the save and the overlay update
                // are skipped, and loadVisibleData still runs.
                this.mapView.setOnCameraIdleListener(() -> {
                    refreshMapObjects();
                    if (!dialogShown) {
                        dialogShown = true;
                        if (mapView != null && mapView.getProjection() != null) {
                            try {
                                viewBounds = mapView.getProjection().getVisibleRegion().latLngBounds;
                                lastZoom = mapView.getCameraPosition().zoom;
                                // The camera is stored as floats. Near latitude 53 one float step
                                // is about 0.000004 degrees, well under a metre.
                                PrefStore.putFloat("lastZoom", lastZoom);
                                PrefStore.putFloat("lastLat", (float) mapView.getCameraPosition().target.latitude);
                                PrefStore.putFloat("lastLng", (float) mapView.getCameraPosition().target.longitude);
                                updateOverlays(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        loadVisibleData();
                        dialogShown = false;
                    }
                });
                // Camera moves drive route tracking and repositioning only while searchActive is
                // set. The one-second ticker clears that flag.
                this.mapView.setOnCameraChangeListener((pos) -> {
                    onCameraMoving();
                    zoomLevel = pos.zoom;
                    if (this.searchActive) {
                        resetRouteTracking(false);
                        lastPosition = pos.target;
                        scheduleReposition(pos.target);
                        scheduleRepositionAlt(pos.target);
                    }
                    updateInfoPanelVisibility(pos.zoom);
                });

                // Notices get their own marker group, so clicks on them go to showOverlayInfo
                // instead of the map-wide showItemMenu.
                this.noticeTarget = (MarkerGroups.Group) (this.noticeLayer = new MarkerGroups(this.mapView)).newGroup("notices");
                this.noticeTarget.setOnMarkerClickListener(this::showOverlayInfo);
                this.mapView.setOnInfoWindowClickListener(this::drawAisOverlay);
                this.mapView.setOnMarkerClickListener(this::showItemMenu);
                this.mapView.setOnMarkerDragListener(new MarkerDragListener(this));
                // A tap and a long press are handled the same way.
                this.mapView.setOnMapClickListener((pos) -> {
                    updateSnappedPosition(pos);
                });
                this.mapView.setOnMapLongClickListener((pos) -> {
                    updateSnappedPosition(pos);
                });
                postRunnable(() -> layoutControls(), 1000);

                // The shape starts as a two-point line with both ends at 0,0, so nothing visible
                // is drawn until its points change.
                alertDialog = this.mapView.addShape(new ShapeOptions().add(new LatLng(0, 0), new LatLng(0, 0)).width(14.0f).color(RouteCalculator.colorBlue));
                gpsProvider = MapUtils.createMarker(MapUtils.createDefaultMarkerOptions(), true);
                bearingLayer = MapUtils.createMarker(MapUtils.createSizedMarkerOptions(R.drawable.ic_bearing, 0.5f, 0.5f, 300), true);
                destinationMarker = MapUtils.createMarker(MapUtils.createSizedMarkerOptions(R.drawable.ic_adjust, 0.5f, 0.5f, 300), true);
                AppLog.error("navshipmarker", "create ship marker, map active: " + (mapView != null));
                MarkerSpec options = MapUtils.createMarkerOptions(MyBoat.getBoatIcon(), 0.5f, 0.5f);
                // If adding the ship marker throws, currentLocation stays null and the null check
                // below skips its styling.
                try {
                    this.currentLocation = mapView.addMarker(options);
                    if (currentLocation != null) {
                        currentLocation.setFlat(true);
                        // This z-index is above the target marker's 9003, so the ship draws on top
                        // of the target.
                        currentLocation.setZIndex(9009f);
                    }
                    AppLog.error("navshipmarker", "marker added: " + (currentLocation != null));
                } catch (Exception e) {
                    AppLog.error("navshipmarker", "cannot add ship marker: " + e.getMessage());
                    e.printStackTrace();
                }
                options = MapUtils.createMarkerOptions(R.drawable.ic_target, 0.5f, 1.0f);
                this.targetMarker = MapUtils.createMarker(options, true);
                if (this.targetMarker != null) {
                    this.targetMarker.setTitle(getResources().getString(R.string.title_target));
                    this.targetMarker.setSnippet(getResources().getString(R.string.snippet_target));
                    this.targetMarker.setZIndex(9003.0f);
                }
                refreshCurrentLocation();
                refreshRouteDisplay();
                // The saved camera is restored only if all three values are nonzero and not NaN. A
                // view centred exactly on latitude 0 or longitude 0 is therefore not restored.
                float lastZoom = PrefStore.getFloat("lastZoom");
                float lastLat = PrefStore.getFloat("lastLat");
                float lastLng = PrefStore.getFloat("lastLng");
                if (lastZoom != 0f && !Float.isNaN(lastZoom) && lastLat != 0f && !Float.isNaN(lastLat) && lastLng
                        != 0f && !Float.isNaN(lastLng)) {
                    MapCameraUpdate update = CameraUpdates.newCameraPosition((new CameraPosition.Builder().target(new LatLng(lastLat, lastLng)).e(lastZoom).build()));
                    moveCamera(this.mapView, update);

                }
                this.boatStore = new MapOverlayManager();

                this.postRunnable(() -> removeSnapshotViews(), 10000);
            });
            locationRequest = com.google.android.gms.location.LocationRequest.create().c0(10000L).b0(Math.round(5000.0F)).e0(100).d0(200L);
            locationCallback = new MapHandle() {
                @Override
                public void onLocationResult(com.google.android.gms.location.LocationResult locationResult) {
                    // Only the first location of each result is applied. Empty results are
                    // ignored.
                    if (!locationResult.getLocations().isEmpty()) {
                        applyLocation((Location) locationResult.getLocations().get(0));
                    }
                }
            };
            fusedLocationClient = LocationClients.getClient(this);
            startLocationUpdates();
            this.fusedLocationClient.getLastLocation().addOnSuccessListener(given -> onLastLocation((Location) given));
            arrowView = (ImageView) findViewById(R.id.arrowView);
            speedLabel = (TextView) findViewById(R.id.speedLabel);
            logoView = (ImageView) findViewById(R.id.navshipLogo);
            fabZoomIn.setOnClickListener((v) -> {
                scheduleAutoHide();
                showDetailsSheet();
            });
            fabMenu.setOnClickListener((v) -> {
                scheduleAutoHide();
                zoomBy(true);
            });
            fabModeTrack.setOnClickListener((v) -> {
                scheduleAutoHide();
                zoomBy(false);
            });
            arrowView.setOnClickListener((v) -> animateToTarget());
            speedLabel.setOnClickListener((v) -> animateToTarget());
            logoView.setOnClickListener((v) -> animateToTarget());
            startIconTimer();
            updateDistanceLabel2();
            updateTileCount(0, false);
            // Every second while not following, elapsedMillis grows by 1000 if a track exists. For
            // example, 60 such ticks add 60000.
            scheduleRunnable(() -> {
                if (!followPosition) {
                    // Search turns off on the third tick with followPosition false. For example,
                    // idleTicks going 0→1→2→3 clears it on the tick that reaches 3.
                    if (searchActive && ++idleTicks > 2) {
                        searchActive = false;
                    }
                    if (tracker != null) {
                        elapsedMillis += 1000;
                        updateDistanceLabel();
                    }
                }
            }, 1000, 1000);
            // Every minute, settings are saved. The track is autosaved only when not following.
            scheduleRunnable(() -> {
                General.saveSettings();
                if (!followPosition && tracker != null) {
                    tracker.autosave();
                }
            }, 60000, 60000);

            // In a test build, premium is enabled locally without a purchase.
            if (isTestBuild()) {
                accountSettings.premium = "premium test version";
                enablePremium();
            }
            scheduleRunnable(() -> updateCompassAndLayers(), 100, 100);
            refreshAll2();
            refreshAnchorState();
            startTimer();
            // The time is measured from just before the token check, so results that arrive later
            // in async callbacks are not included.
            long endTime = System.currentTimeMillis();
            long totalTime = endTime - startTime;
            AppLog.debug(TAG + "tag", "STARTUP TIME: " + Long.toString(totalTime) + "ms");
            return;
        }
        // Reached on first start or with outdated settings. The user is sent to area selection and
        // initialized stays false.
        resetRouteTracking(true);
        openSettingsFragment(AreaSelection$AreaSelectionFragment.class.getName(), getResources().getString(R.string.title_offline_maps), false, false, "ok");
    }

    /**
     * Opens the store app explicitly if it can handle the market URI, adding task flags only in
     * that case. Otherwise it falls back to the web page. startActivity throws
     * ActivityNotFoundException if nothing handles that fallback either.
     */
    public void openAppStorePage(Context context) {
        final String appPackageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);

        boolean found = false;
        for (ResolveInfo resInfo : list) {
            ActivityInfo actInfo = resInfo.activityInfo;
            if (actInfo.applicationInfo.packageName.equals("com.android.vending")) {
                ComponentName name = new ComponentName(actInfo.applicationInfo.packageName, actInfo.name);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(name);
                found = true;
                break;
            }
        }
        if (found) {
            context.startActivity(intent);
        } else {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Name, type and settings JSON are read on the calling thread before the background task
     * starts. Later changes to MyBoat therefore do not affect this request.
     */
    public void saveBoat() {
        try {
            final String boatName = MyBoat.removeDelimiter(MyBoat.boatName);
            // The int cast truncates toward zero. For example, 2.7 is sent as "2".
            final String boatType = "" + (int) MyBoat.boatType;
            final JSONObject jsonObject = buildBoatJson();
            AsyncTask.execute(() -> {
                try {
                    ApiClient client = new ApiClient();
                    client.addParam("token", General.premiumToken);
                    client.addParam("name", boatName);
                    client.addParam("type", boatType);
                    client.addParam("settings", jsonObject.toString());
                    // pendingBoatName is cleared as soon as it is added, so it goes out with at
                    // most one request, whether or not that request succeeds.
                    if (!MyBoat.pendingBoatName.isEmpty()) {
                        client.addParam("replace", URLEncoder.encode(MyBoat.pendingBoatName, CharsetConstants.URL_CHARSET.name()));
                        MyBoat.pendingBoatName = "";
                    }
                    // Only on success is the stored name updated and the boat list fetched again.
                    client.setOnSuccess(() -> {
                        updateBoatName(boatName);
                        fetchBoats(false);
                    });
                    client.post("https://routing.boatnav.example/save_boat.php");
                } catch (Exception ex) {
                    AppLog.error("navshipmyboat", "Save exception: " + ex.getMessage());
                }
            });
        } catch (Exception e) {
            AppLog.error("navshipmyboat", "Error saveBoat: " + e.getMessage());
        }
    }

    // Swaps the route ends: the old target becomes the new start
    public void updateRouteView() {
        // The start is boatMarker if it exists, otherwise currentLocation. If neither exists,
        // nothing changes.
        if (this.targetMarker != null && this.router != null) {
            LatLng targetPoint = this.targetMarker.getPosition();
            LatLng startPoint;

            if (this.boatMarker == null && this.currentLocation != null) {
                startPoint = this.currentLocation.getPosition();
            } else if (this.boatMarker != null) {
                startPoint = this.boatMarker.getPosition();
            } else {
                return;
            }

            reloadPanel();
            resetRouteView();
            // The old target becomes the new start and the old start becomes the new target. Each
            // end is snapped to its nearest waypoint within 20000.
            this.beginNewRoute(targetPoint, this.router.findNearestWaypoint(targetPoint, 20000D));
            this.setRouteTarget(startPoint, this.router.findNearestWaypoint(startPoint, 20000D));
            // The lists are reversed only when both are non-empty, which keeps them in the same
            // order as the swapped ends.
            if (this.markerList != null && !this.markerList.isEmpty()
                    && this.markerList2 != null && !this.markerList2.isEmpty()) {
                Collections.reverse(this.markerList);
                Collections.reverse(this.markerList2);
                refreshPositionList();
            }
            // needsRefocus is set before tryStartRoute, so the restarted route sees it.
            router.clearRoute();
            needsRefocus = true;
            tryStartRoute(true, false, false);
        }
    }
}
