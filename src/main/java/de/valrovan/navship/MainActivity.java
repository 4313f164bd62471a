package de.valrovan.navship;

import cluster.ClusterConfig;
import cluster.ClusterEntry;
import markers.MapController;
import markers.MapMarker2;
import markers.NavWidget;

import lists.ListPanel;
import lists.RouteStore;
import utils.AppLog;
import app.map.DisplayUtils;
import app.map.MapOverlayManager;
import utils.MapUtils;
import app.map.Motion;
import app.map.UnitFormat;
import app.map2.NavPoint;
import app.map2.RouteCalculator;
import app.map2.Track;

import geo.AisReceiver;
import geo.VoiceAnnouncer;
import geo.WearMessenger;

import callbacks.ActivityCallback;
import connection.ConnectionConfig;
import connection.ConnectionReader;
import connection.ConnectionWriter;
import connection.Connector;
import display.StatusDisplay;
import positioning.LocationListener2;
import positioning.PositionProvider;
import support.SupportHandle;
import tracking.PositionCallback;
import tracking.PositionClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.drawers.NavigationDrawerFragment;
import de.valrovan.navship.layouts.TextViewFont;
import de.valrovan.navship.services.RouteService;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.Preferences;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements ActivityCallback, LocationListener2 {

    /**
     * The static references are weak so that static helpers can reach the activity without keeping
     * a destroyed instance in memory.
     */
    private static WeakReference mainActivityRef;
    private static Toast lastToast;
    private static long lastSaleCheck;
    private static WeakReference activityRef;
    public ArrayList routeItems;
    public AisReceiver aisReceiver;
    private LinearLayout infoLayout;
    private BottomSheetDialog bottomSheet;
    Class mainClass;
    private LinearLayout detailLayout;
    private BottomSheetDialog activeDialog;
    public ClusterConfig harbourClusters;
    Class serviceClass;
    private NestedScrollView detailScroll;
    private BottomSheetDialog dialog;
    public ClusterConfig marinaClusters;
    ArrayList layerItems;
    private RelativeLayout headerLayout;
    private LatLng sheetPosition;
    public ClusterConfig anchorageClusters;
    ListPanel listPanel;
    private RelativeLayout footerLayout;
    public ClusterConfig bridgeClusters;
    SensorManager sensorManager;
    private TextView titleText;
    public ClusterConfig lockClusters;
    Sensor compassSensor;
    private TextView subtitleText;
    public Uri shareUri;
    NavWidget speedWidget;
    public ClusterConfig fuelClusters;
    SearchView searchView;
    private TextView distanceText;
    NavWidget courseWidget;
    public ClusterConfig poiClusters;
    LinearLayout searchLayout;
    private TextView durationText;
    NavWidget depthWidget;
    public ClusterConfig buoyClusters;
    ImageView searchIcon;
    private TextView etaText;
    public PositionProvider positionProvider;
    NavWidget windWidget;
    public ClusterConfig lightClusters;
    ImageView clearIcon;
    private TextView speedText;
    public LatLngBounds visibleBounds;
    NavWidget timeWidget;
    public ClusterConfig wreckClusters;
    boolean searchOpen;
    private TextViewFont headingFont;
    NavWidget distanceWidget;
    public ClusterConfig hazardClusters;
    private TextViewFont speedFont;
    public MapMarker2 startMarker;
    public ClusterConfig aisClusters;
    private TextViewFont depthFont;
    public MapMarker2 endMarker;
    SupportMapFragment mapFragment;
    public ArrayList waypointItems;
    Timer gpsTimer;
    RelativeLayout mapLayout;
    public MapMarker2 selectedMarker;
    Timer routeTimer;
    public Connector connector;
    Location lastLocation;
    public ImageView compassImage;
    public MapMarker2 positionMarker;
    Timer aisTimer;
    public Connector.Listener connectorListener;
    Connector backupConnector;
    public NavigationDrawerFragment navigationDrawer;
    public TextView statusText;
    public LatLng startPosition;
    public LinearLayout buttonLayout;
    ConnectionReader connectionReader;
    public TextView messageText;
    public LatLng endPosition;
    private LatLng lastCenter;
    ConnectionWriter connectionWriter;
    private Intent serviceIntent;
    TextView hintText;
    StatusDisplay statusDisplay;
    public ArrayList positionItems;
    private Intent shareIntent;
    public LatLng targetPosition;
    RelativeLayout routeLayout;
    Timer watchTimer;
    public RouteCalculator router;
    RelativeLayout navigationLayout;
    private ArrayList viewItems;
    public Track track;
    LinearLayout controlLayout;
    ImageView aisImage;
    public Preferences preferences;
    ViewGroup contentContainer;
    public RouteStore routeStore;
    public LatLng anchorPosition;
    RelativeLayout topLayout;
    public LatLng aisPosition;
    public String lastQuery2;
    private LatLng lastTapPosition;
    RelativeLayout bottomLayout;
    public String routeTitle;
    RelativeLayout overlayLayout;
    RelativeLayout bannerLayout;
    TextView zoomText;
    RelativeLayout adLayout;
    public PositionClient positionClient;
    private ImageView anchorImage;
    public LocationRequest locationRequest;
    FloatingActionButton locateButton;
    MapMarker2 dragMarker;
    ImageView lockImage;
    public PositionCallback positionCallback;
    FloatingActionButton routeButton;
    Timer clockTimer;
    Timer speedTimer;
    private View rootView;
    public ProgressBar progressBar;
    FloatingActionButton layersButton;
    LinearLayout infoPanel;
    private long lastGpsTime;
    public ConnectionConfig connectionConfig;
    FloatingActionButton zoomInButton;
    private long lastAisTime;
    public MapOverlayManager overlayManager;
    FloatingActionButton zoomOutButton;
    private TextView coordinatesText;
    private long lastRouteTime;
    public VoiceAnnouncer voiceAnnouncer;
    FloatingActionButton anchorButton;
    private FloatingActionButton stopButton;
    private long lastSpeedTime;
    public ArrayList trackPoints;
    FloatingActionButton searchButton;
    private FloatingActionButton menuButton;
    private StringBuilder logBuilder;
    public ArrayList trackLines;
    FloatingActionButton compassButton;
    private FloatingActionButton poiButton;
    private StringBuilder nmeaBuilder;
    public NavPoint startPoint;
    FloatingActionButton aisButton;
    private FloatingActionButton shareButton;
    public NavPoint endPoint;
    private ImageView headingImage;
    public MapMarker2 anchorMarker;
    private ImageView speedImage;
    private LatLng previousPosition;
    public MapMarker2 targetMarker;
    Timer refreshTimer;
    private ImageView depthImage;
    private LatLng currentPosition;
    public MapMarker2 tapMarker;
    private TextView headingText;
    public LatLng mapCenter;
    private TextView depthText;
    public ArrayList searchResults;
    public LatLng searchPosition;
    MapController mapController;
    private TextView windText;
    private TextView timeText;
    public ArrayList poiItems;
    PowerManager powerManager;
    private TextView fuelText;
    public Bitmap boatBitmap;
    PowerManager.WakeLock wakeLock;
    private TextView courseText;
    public androidx.fragment.app.q_2 fragmentHost;
    public WearMessenger wearMessenger;
    private TextView arrivalText;
    public ArrayList overlayItems;
    private TextView remainingText;
    public ArrayList labelItems;
    private LinearLayout speedLayout;
    private LinearLayout depthLayout;
    private SupportHandle extraHandle;
    public boolean destroyed = false;
    public float zoomLevel = 10f;
    public float lastZoom = 0f;
    public String lastQuery = "";
    public boolean followMode = false;
    public String currentFilePath = "";
    public String boatName = "";
    public String avatarPath = "";
    public String boatSettings = "";
    public String boatReplace = "";
    public String currentAddress = "";
    public String aisSettingsPath = "";
    public String depthUnit = "";
    public String loginFilePath = "";
    public String distanceUnit = "";
    public String fuelUnit = "";
    public String exportFilePath = "";
    public String heightUnit = "";
    public String countriesFilePath = "";
    public String waterwaysPath = "";
    public boolean countryAccepted = false;
    public int routeStep = 0;
    public String gpsProvider2 = "unknown";
    public boolean followPosition = false;
    public boolean disclaimerShown = false;
    public ArrayList nfbList = null;
    public boolean anchorWatchActive = false;
    public String dataDirectory = "";
    public Motion currentWind = new Motion();
    public boolean collisionCheckEnabled = false;
    protected String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    protected String interstitialAdUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";
    boolean firstLaunch = true;
    int stepCount = 0;
    private ArrayList markerBuffer = new ArrayList<>();
    private ArrayList lineBuffer = new ArrayList<>();
    private ArrayList circleBuffer = new ArrayList<>();
    private long lastUpdateTime = 0L;
    private long lastSaveTime = 0L;
    private int updateCount = 0;
    public int selectedIndex = 0;
    public boolean routeActive = false;
    public boolean routePaused = false;
    public boolean autoZoom = true;
    public int selectedRouteIndex = -1;
    public Date startDate = null;
    public ArrayList timeStamps = new ArrayList<>();
    public long startTime = 0L;
    public int mapType = 1;
    public float currentSpeed = 0.0F;
    public float currentHeading = 0.0F;
    public boolean recording = false;
    com.android.billingclient.api.a_2 billingClient = null;
    float lastHeading = 0.0F;
    boolean headingUp = true;
    float averageSpeed = 0.0F;
    int gpsFixCount = 0;
    boolean aisConnected = false;
    int aisCount = 0;
    boolean showScale = true;
    int retryCount = 0;
    RelativeLayout popupLayout = null;
    RelativeLayout popupContent = null;
    TextView popupText = null;
    boolean popupShown = false;
    Handler handler = null;
    Runnable pendingRunnable = null;
    long lastClickTime = 0L;
    boolean longPressActive = false;
    LatLng longPressPosition = null;
    private boolean infoVisible = false;
    private boolean drawerOpen = false;
    private boolean mapReady = false;
    private boolean firstFix = true;
    private boolean routeLoaded = false;
    /**
     * Work state 3 is the state in which the track duration label is updated.
     */
    private int workState = 1;
    private ArrayList fabItems = new ArrayList<>();
    private boolean aisVisible = false;
    private boolean trackVisible = false;
    private String lastAisMessage = "";
    private String lastNmeaMessage = "";
    private long lastTrackTime = 0L;
    private long lastPositionTime = 0L;
    private boolean tideLoading = false;
    private boolean weatherLoading = false;
    private String tideStation = "";
    private String weatherStation = "";
    private LatLng tidePosition = null;
    private boolean routeConfirmed = false;
    private long lastTideTime = 0L;
    private long lastWeatherTime = 0L;
    private boolean sheetOpen = false;
    private float lastBearing = 0.0F;
    private boolean bearingLocked = false;
    private long lastBearingTime = 0L;
    private boolean setupDialogShown = false;
    private boolean setupDialogAllowed = true;
    private boolean anchorAlarm = false;
    private boolean anchorSet = false;
    private long anchorTime = 0L;
    private double anchorRadius = 0.0;
    int alarmCount = 0;
    private int mapStyle = 4;
    public boolean nightMode = false;
    private boolean nightModeForced = false;
    private ClusterEntry clusterEntry = null;
    private boolean showLabels = true;
    public ArrayList aisItems = new ArrayList<>();
    private boolean showAis = true;
    private boolean fullscreen = false;
    public int insetBottom = 0;
    private float touchStartX = 0.0F;
    private float touchStartY = 0.0F;
    private float touchEndX = 0.0F;
    private float touchEndY = 0.0F;
    private boolean touchMoved = false;
    private float touchDistance = 0.0F;
    /**
     * The last known position starts at 0,0 rather than null.
     */
    private LatLng lastKnownPosition = new LatLng(0.0, 0.0);
    long lastTouchTime = 0L;
    ArrayList historyItems = new ArrayList<>();
    private boolean historyLoaded = false;

    // mask selects the sides that receive the system insets; type 1 sets margins, otherwise padding
    public static void applyInsets(final Activity anchor, final View fabView, final int[] mask, final int[] gap, final int type) {

        // This runs on the UI thread because it changes layout params or padding. It may be called
        // from any thread, and the change happens asynchronously.
        anchor.runOnUiThread(() -> {
            int top = 0, bottom = 0, left = 0, right = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowInsets windowInsets = anchor.getWindowManager().getCurrentWindowMetrics().getWindowInsets();
                Insets systemBars = windowInsets.getInsets(WindowInsets.Type.systemBars());
                Insets displayCutout = windowInsets.getInsets(WindowInsets.Type.displayCutout());
                Insets navBar = windowInsets.getInsets(WindowInsets.Type.navigationBars());
                // The larger of the system-bar and navigation-bar inset is taken per side, then
                // the cutout is added. For example, a bottom bar of 48 px, a nav bar of 48 px and
                // a cutout of 0 give bottom = 48.
                left = Math.max(systemBars.left, navBar.left) + displayCutout.left;
                top = Math.max(systemBars.top, navBar.top) + displayCutout.top;
                right = Math.max(systemBars.right, navBar.right) + displayCutout.right;
                bottom = Math.max(systemBars.bottom, navBar.bottom) + displayCutout.bottom;
            } else if (isActivityAlive()) {
                Rect rect = getInstance().getVisibleRect();
                top = rect.top;
                bottom = rect.bottom;
                left = rect.left;
                right = rect.right;
            }

            // Both arrays must have exactly four entries, in the order left, top, right, bottom.
            // Otherwise nothing is applied, and a null view is also skipped.
            if (fabView != null && mask.length == 4 && gap.length == 4) {

                if (mask[0] == 0) left = 0;
                if (mask[1] == 0) top = 0;
                if (mask[2] == 0) right = 0;
                if (mask[3] == 0) bottom = 0;

                // A negative bottom gap means "use this gap only when there is no bottom inset".
                // With gap[3] = -20 and bottom = 0 the gap becomes 20 dp; with bottom = 48 px the
                // gap becomes 0 and the inset alone is applied.
                int bb = Math.round(DisplayUtils.dpToPx(gap[3]));
                if (bb < 0) {
                    bb = -bb;
                    if (bottom > 0) bb = 0;
                }
                if (type == 1) {
                    ViewGroup.MarginLayoutParams p2 = (ViewGroup.MarginLayoutParams) fabView.getLayoutParams();
                    p2.setMargins(left + Math.round(DisplayUtils.dpToPx(gap[0])),
                            top + Math.round(DisplayUtils.dpToPx(gap[1])),
                            right + Math.round(DisplayUtils.dpToPx(gap[2])),
                            bottom + Math.round(DisplayUtils.dpToPx(bb)));

                    fabView.setLayoutParams(p2);
                } else {
                    fabView.setPadding(left + Math.round(DisplayUtils.dpToPx(gap[0])),
                            top + Math.round(DisplayUtils.dpToPx(gap[1])),
                            right + Math.round(DisplayUtils.dpToPx(gap[2])),
                            bottom + bb);
                }
            }
        });
    }

    /**
     * The Rect holds inset sizes, not screen coordinates. top is the status bar height and bottom
     * is the navigation bar height; left and right stay 0.
     */
    private Rect getVisibleRect() {
        Rect r = new Rect();
        r.left = 0;
        r.top = 0;
        r.top = getStatusBarHeight();
        r.bottom = getNavigationBarHeight();
        return r;
    }

    private void showTideRoute(final NavPoint route, final LatLng point, final boolean loadPoi) {
        runOnUiThread(() -> {
            if (loadPoi) {
                handlePoiTap(point, false);
            } else {
                // The token selects the tide variant only for routes of the active type. route
                // must be non-null whenever loadPoi is false.
                showRouteSheet(route.isActiveType() ? "full_tide" : "full", point, route, getResources().getString(R.string.title_route_section));
            }
        });
    }

    private void showRouteSheet(final String token, final LatLng location, final NavPoint route, final String sectionLabel) {
        // The sheet is only built after createBottomSheets has created the dialog and a content
        // container exists. Before that, the call does nothing.
        if (dialog == null || contentContainer == null) return;
        View card = getLayoutInflater().inflate(R.layout.route_sheet, contentContainer, false);
        View openTrigger = card.findViewById(R.id.tick_info);
        View hideTrigger = card.findViewById(R.id.btnClose);
        if (hideTrigger != null) {
            hideTrigger.setOnClickListener(x -> dismissRouteSheet());
        }
        if (openTrigger != null) {
            openTrigger.setOnClickListener(x -> dismissRouteSheet());
        }
        // The single shared dialog gets a freshly inflated card on every call, so the previous
        // sheet's contents are replaced.
        dialog.setContentView(card);
        LinearLayout buttonContainer = card.findViewById(R.id.boatMenuItems);

        // The button list keeps clear of the left, right and bottom system bars. The close-button
        // container gets the right inset plus 20 dp, and the info trigger gets left-inset padding
        // plus 20/20/90/20 dp.
        applyInsets(this, buttonContainer, new int[]{1, 0, 1, 1}, new int[]{0, 0, 0, 0}, 1);
        applyInsets(this, card.findViewById(R.id.button_container), new int[]{0, 0, 1, 0}, new int[]{0, 0, 20, 0}, 1);
        applyInsets(this, openTrigger, new int[]{1, 0, 0, 0}, new int[]{20, 20, 90, 20}, 0);
        ((View) card.getParent()).setBackgroundColor(0);
        RelativeLayout bar = card.findViewById(R.id.relativeLayout3);
        bar.setVisibility(View.VISIBLE);

        TextView titleLabel = card.findViewById(R.id.textView33);
        titleLabel.setText(sectionLabel);

        // Old menu entries are removed first so that repeated openings do not stack entries.
        buttonContainer.removeAllViews();

        // Every returned item is added as a View, so buildMarkerMenu must return View instances
        // only.
        ArrayList items = buildMarkerMenu(token, location, route);
        for (Object item : items) {
            buttonContainer.addView((View) item);
        }

        dialog.show();
    }

    private void updateAverageSpeed() {
        if (track != null) {
            track.updateDuration();
            // A zero duration would make the float division produce Infinity or NaN, so the speed
            // is reported as 0 instead.
            if (track.getDuration() > 0) {
                // The total distance is multiplied by 1000 and then divided by the duration. For
                // example, 2.5 and 500 give 5.0.
                averageSpeed = (track.getTotalDistance() * 1000f) / (track.getDuration());
            } else {
                averageSpeed = 0f;
            }
        }
        // The display is refreshed even when there is no track.
        refreshDisplay();
    }

    private void startIconTimer() {
        // The task fires every 20 000 ms. In offline mode the icon stays visible and the setup
        // dialog is never offered.
        scheduleRunnable(() -> {

            ImageView img = findViewById(R.id.imageView);
            if (img != null) {
                if (General.offline) {
                    img.setVisibility(View.VISIBLE);
                    return;
                }
                showSetupDialog();
                // While the network is unavailable, the icon flips between visible and invisible
                // on each tick, which makes it blink. While connected it is always hidden.
                img.setVisibility(isNetworkConnected() || img.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            }
        }, 1000 * 20, 1000 * 20);

    }

    private void updateDistanceLabel() {

        try {
            if (track == null && durationText != null && etaText != null) {
                durationText.setText("");
                etaText.setText("");
                return;
            }

            // The duration is recomputed and shown only in work state 3.
            if (workState == 3 && durationText != null) {
                track.updateDuration();
                durationText.setText(getResources().getString(R.string.label_duration) + ": " + UnitFormat.formatDuration(this, track.getDuration(), MyBoat.travelRestrict));
            }
        } catch (Exception d) {
            d.printStackTrace();
        } catch (OutOfMemoryError o) {
            o.printStackTrace();
        }
    }

    private void deleteNavFile() {

        try {
            File fdelete = new File(currentFilePath);
            if (fdelete.exists()) {
                // The result of delete is ignored; only thrown exceptions are logged.
                fdelete.delete();
            }
        } catch (Exception ef) {
            AppLog.error("navship", "Problem with File delete");
        }

    }

    private int getZoomLimit() {
        // Offline mode allows zooming to level 21; online zoom stops at 18.
        if (General.offline) return 21;
        return 18;
    }

    private void resetRouteSystem() {

        // The old router's routes are cleared before it is replaced, so they do not outlive the
        // new instance.
        if (router != null) {
            router.clearRoutes();
            AppLog.debug("navshipstarting", "Removing old route system environment");
        }
        AppLog.debug("navshipstarting", "Init new route system environment");
        router = new RouteCalculator();

        // Buckets are initialised before the country data is loaded into the new router.
        router.initBuckets();
        router.loadCountries();
    }

    public static void showToast(final int resId) {
        // When no activity is alive, the toast is silently dropped.
        if (isActivityAlive()) {
            showToastOnUi(getInstance(), getInstance().getResources().getString(resId));
        }
    }

    private void stopRouteService() {
        if (RouteService.routing) {

            // The flag is cleared first so that repeated calls during the 50 ms delay do nothing.
            RouteService.routing = false;
            stopService(new Intent(this, RouteService.class));
            hideButtonBar();
            // Status, route and temp file are cleaned up after a 50 ms delay, once the stop
            // request for the service has been issued.
            runDelayed(50, () -> {
                RouteService.setRouteStatus(10);
                router.clearRoute();
                deleteTempFile();
            }, true);
        }
    }

    private void confirmMoveTo(final LatLng destination) {
        // After one confirmation, every later destination fetches tides without asking again for
        // this activity instance. Cancelling leaves the flag unset, so the prompt returns next
        // time.
        if (routeConfirmed) {
            fetchTides(destination);
            return;
        }

        MapUtils.showDialog(new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).setTitle(getResources().getString(R.string.nav_alert_title)).setMessage(getResources().getString(R.string.nav_alert_message) + "\r\n\r\n" + getResources().getString(R.string.navihelp_msg)).setPositiveButton(R.string.ok, ((dialog1, id) -> {

            routeConfirmed = true;
            fetchTides(destination);
        })).setNegativeButton(R.string.cancel, (dialog12, id) -> {
        }));
    }

    private void applyRouteAndRefresh(final MapMarker2 refMarker, final int remainingCount, final boolean newRouteFeatureEnabled) {
        // The point is removed before any recalculation, so the restarted route no longer contains
        // it. The position list is refreshed in every case.
        removeRoutePoint(refMarker, remainingCount, newRouteFeatureEnabled);
        if (newRouteFeatureEnabled && router != null) {
            router.reset();
            tryStartRoute(false, false, false);
        }
        refreshPositionList();

    }

    private int getDefaultMode() {

        return 1;
    }

    private void registerSensorListener() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The orientation sensor reports azimuth in degrees in values[0]. Not every device
        // provides it, hence the null check before registering.
        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        SensorEventListener compassListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {

                if (sensorEvent.values.length > 0) {
                    // The compass heading is used only when the magnetometer is enabled and GPS
                    // direction is off. The boat bearing is added to the azimuth.
                    if (General.magnetometer && !General.gpsDirection)
                        updateHeading(sensorEvent.values[0] + getBoatBearing());
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        };
        if (compassSensor != null)
            sensorManager.registerListener(compassListener, compassSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private void setWorkState(int state) {
        workState = state;
        refreshDisplay();
    }

    public static void showToastOnUi(final Context context, final String msg) {
        // The toast is posted to the live activity's UI thread, so this may be called from
        // background threads. Without a live activity nothing happens.
        if (isActivityAlive()) {
            getInstance().runOnUiThread(() -> launchFromContext(context, msg));
        }
    }

    private void showSetupDialog() {

        // The dialog is offered only while online mode is configured and airplane mode is on. It
        // is not shown again while already showing, or once the user has declined.
        if (setupDialogShown || General.offline || !isAirplaneModeOn() || !setupDialogAllowed) return;
        // The flag is set before posting to the UI thread so that timer ticks arriving meanwhile
        // cannot queue a second dialog.
        setupDialogShown = true;

        runOnUiThread(() -> {

            try {

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
                dialogBuilder.setMessage(getResources().getString(R.string.setup_message)).setTitle(getResources().getString(R.string.setup_title));
                dialogBuilder.setPositiveButton(getResources().getString(R.string.general_settings), ((dialog, id) -> {
                    resetRouting(true);
                    General.saveAndRefresh();
                    setupDialogShown = false;

                }));
                dialogBuilder.setNegativeButton(getResources().getString(R.string.no), ((dialog, id) -> {

                    // Declining suppresses the dialog for the rest of this activity instance. The
                    // accept path allows it to appear again.
                    setupDialogAllowed = false;
                    setupDialogShown = false;
                }));

                MapUtils.showDialog(dialogBuilder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void dismissRouteSheet() {
        if (dialog != null)
            dialog.dismiss();
    }

    private JSONObject buildBoatJson() throws JSONException {
        JSONObject obj = new JSONObject();
        // All numbers are stored as strings, and dynamicFuel is stored as "1" or "0".
        obj.put("length", "" + toUnit(MyBoat.length));
        obj.put("height", "" + toUnit(MyBoat.boatHeight));
        obj.put("width", "" + toUnit(MyBoat.boatWidth));
        // Knots are converted to km/h. For example, 6 kn × 1.852 = 11.112.
        obj.put("speed", "" + (MyBoat.averageKnots * 1.852));
        obj.put("fuel", MyBoat.fuelType);
        obj.put("consumption", "" + MyBoat.consumption);
        obj.put("tank", "" + MyBoat.fuelTank);
        obj.put("dynamicFuel", MyBoat.dynamicFuel ? "1" : "0");
        obj.put("currentFuel", "" + MyBoat.currentFuelPercent);
        obj.put("amountCircles", "" + MyBoat.circularAmount);
        obj.put("distanceCircles", "" + MyBoat.circularSteps);
        return obj;
    }

    private void createBottomSheets() {
        if (contentContainer == null) return;
        // Any open sheets are dismissed before the three dialogs are recreated, so no window is
        // left showing without a reference.
        dismissDialog();
        dismissInfoSheet();
        dismissRouteSheet();

        // Sheets are capped 60 dp below the full screen height. For example, 2000 px at density 3
        // gives 2000 - 180 = 1820 px.
        int maxHeight = getResources().getDisplayMetrics().heightPixels - Math.round(DisplayUtils.dpToPx(60));

        bottomSheet = new BottomSheetDialog(this, R.style.BottomSheetCustom);
        View sheetView = getLayoutInflater().inflate(R.layout.my_bottom_sheet, contentContainer, false);
        bottomSheet.setContentView(sheetView);
        bottomSheet.r().U0(maxHeight);
        bottomSheet.r().Z0(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.r().L0(true);
        // FLAG_LAYOUT_NO_LIMITS lets the sheet window extend under the system bars. That is why
        // showRouteSheet pushes its contents clear with applyInsets.
        bottomSheet.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        activeDialog = new BottomSheetDialog(this, R.style.BottomSheetCustom);
        sheetView = getLayoutInflater().inflate(R.layout.my_direction_menu, contentContainer, false);
        activeDialog.setContentView(sheetView);
        activeDialog.r().U0(maxHeight);
        activeDialog.r().Z0(BottomSheetBehavior.STATE_HIDDEN);
        activeDialog.r().L0(true);
        activeDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );


        dialog = new BottomSheetDialog(this, R.style.BottomSheetCustom);
        sheetView = getLayoutInflater().inflate(R.layout.route_sheet, contentContainer, false);
        dialog.setContentView(sheetView);
        dialog.r().U0(maxHeight);
        dialog.r().Z0(BottomSheetBehavior.STATE_HIDDEN);
        dialog.r().L0(true);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        // The banner, stop button and bar are hidden once the sheets have been rebuilt.
        View gameView = findViewById(R.id.banner_container);
        if (gameView != null)
            gameView.setVisibility(View.INVISIBLE);
        View dfl = findViewById(R.id.fab_stop_game);
        if (dfl != null) dfl.setVisibility(View.INVISIBLE);
        View bar = findViewById(R.id.relativeLayout3);
        if (bar != null) bar.setVisibility(View.INVISIBLE);

    }

}
