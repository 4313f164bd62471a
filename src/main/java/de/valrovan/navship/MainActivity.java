package de.valrovan.navship;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceActivity;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.widget.NestedScrollView;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import app.map.ApiClient;
import app.map.AppLog;
import app.map.AppState;
import app.map.BackgroundExecutor;
import app.map.BerthMarker;
import app.map.BookmarkStore;
import app.map.CountryBorders;
import app.map.DisplayUtils;
import app.map.FacilityMarker;
import app.map.FuelStationMarker;
import app.map.GaugeStation;
import app.map.GeoUtils;
import app.map.GpxExporter;
import app.map.KmMarker;
import app.map.KmlLayer;
import app.map.MapMarker;
import app.map.MapMarkerItem;
import app.map.MapUtils;
import app.map.MarkerIcons;
import app.map.MooringSpot;
import app.map.Motion;
import app.map.OfflineTileProvider;
import app.map.PlaceEntry;
import app.map.PointRecord;
import app.map.PortMarker;
import app.map.PurchaseRecord;
import app.map.RiverMarker;
import app.map.RouteFileIo;
import app.map.SettingsUtils;
import app.map.SignSymbol;
import app.map.SimpleMarker;
import app.map.TideEvent;
import app.map.TileDownloader;
import app.map.TileOverlays;
import app.map.Vessel;
import app.map.WeatherData;
import app.map.ZipHelper;
import app.map2.Country;
import app.map2.CountryListParser;
import app.map2.HarborMarker;
import app.map2.MapItem;
import app.map2.NavPoint;
import app.map2.NoticeMarker;
import app.map2.Route;
import app.map2.RouteBounds;
import app.map2.RouteCalculator;
import app.map2.ShoreMarker;
import app.map2.Track;
import app.map2.TrackSegment;
import app.maps.CompatPreferenceActivity;
import app.maps.FileBrowserFragment;
import app.maps.OnlineMapsFragment;
import com.google.android.gms.tasks.Task;
import app.ui.TextInputDialog;
import app.ui.TrackPreference;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.collections.GroundOverlayManager;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.collections.PolygonManager;
import com.google.maps.android.collections.PolylineManager;
import com.google.maps.android.data.Geometry;
import com.google.maps.android.data.kml.KmlContainer;
import com.google.maps.android.data.kml.KmlLineString;
import com.google.maps.android.data.kml.KmlPlacemark;
import de.valrovan.navship.activities.PDFViewer;
import de.valrovan.navship.activities.RouteLoadInfo;
import de.valrovan.navship.activities.VideoViewer;
import de.valrovan.navship.components.ArrayAdapterWithIcon;
import de.valrovan.navship.components.LocaleHelper;
import de.valrovan.navship.components.Storage;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.LoginPreference;
import de.valrovan.navship.dialogs.PayPreference;
import de.valrovan.navship.dialogs.VoucherPreference;
import de.valrovan.navship.drawers.DrawerAdapter;
import de.valrovan.navship.drawers.DrawerItem;
import de.valrovan.navship.drawers.NavigationDrawerCallbacks;
import de.valrovan.navship.drawers.NavigationDrawerFragment;
import de.valrovan.navship.layouts.TextViewFont;
import de.valrovan.navship.routing.TargetArrived;
import de.valrovan.navship.services.AnchorWatchNotification;
import de.valrovan.navship.services.AnchorWatchService;
import de.valrovan.navship.services.RouteService;
import de.valrovan.navship.services.StartService;
import de.valrovan.navship.services.TrackHandlerService;
import de.valrovan.navship.services.TrackService;
import de.valrovan.navship.settings.AISSettings;
import de.valrovan.navship.settings.AboutInfo;
import de.valrovan.navship.settings.AccountManager;
import de.valrovan.navship.settings.AreaSelection;
import de.valrovan.navship.settings.BoatPreference;
import de.valrovan.navship.settings.CaptainsLog;
import de.valrovan.navship.settings.Disclaimer;
import de.valrovan.navship.settings.ErrorSubmission;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyAccount;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.OfflineMaps;
import de.valrovan.navship.settings.POIFragment;
import de.valrovan.navship.settings.PremiumInfo;
import de.valrovan.navship.settings.RouteInfo;
import de.valrovan.navship.settings.RoutesSettingsFragment;
import de.valrovan.navship.settings.SettingView;
import de.valrovan.navship.settings.SettingsOverview;
import de.valrovan.navship.settings.Signs;
import de.valrovan.navship.settings.TrackInfo;
import de.valrovan.navship.settings.TrackOverview;
import de.valrovan.navship.settings.WeatherSettingsFragment;
import geo.AisReceiver;
import geo.NavshipBaseActivity;
import geo.VoiceAnnouncer;
import geo.WearMessenger;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import marker.render.AnchorRenderer;
import marker.render.BuoyRenderer;
import marker.render.ClusterRenderer;
import marker.render.DepthRenderer;
import marker.render.FavouriteRenderer;
import marker.render.FontOverride;
import marker.render.HarborRenderer;
import marker.render.InfoDialog;
import marker.render.NumberRenderer;
import marker.render.PositionRenderer;
import marker.render.SpeedRenderer;
import marker.render.TrackRenderer;
import marker.render.WaypointRenderer;
import navdata.CrossingMarker;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import panels.ListPanel;
import routing.PointMarker;
import ui.RouteStore;
import util.FileTileProvider;

public class MainActivity extends AppCompatActivity implements NavigationDrawerCallbacks, OnMapsSdkInitializedCallback {
    private static WeakReference offlineMapsFragmentRef;
    private static Toast lastToast;
    private static long lastSaleCheck;
    private static WeakReference activityRef;
    public AisReceiver aisClient;
    private BottomSheetDialog bottomSheet;
    private BottomSheetDialog activeDialog;
    private NestedScrollView scrollContainer;
    private BottomSheetDialog dialog;
    private LinearLayout headerLayout;
    ListPanel routeCache;
    RelativeLayout footerLayout;
    SensorManager sensorManager;
    Sensor compassSensor;
    public Uri shareUri;
    SearchView searchView;
    private TextView distanceText;
    private TextView infoLabel;
    private TextView detailView;
    public LatLngBounds viewBounds = null;
    public Marker startMarker;
    SupportMapFragment mapFragment;
    public Location lastLocation;
    public ImageView compassImage;
    public NavigationDrawerFragment drawerFragment;
    public TextView statusText;
    private Intent anchorServiceIntent;
    public LatLng cameraTarget;
    public RouteCalculator router;
    public Track tracker;
    ViewGroup contentContainer;
    public RouteStore prefsStore;
    public LatLng anchorPosition = null;
    public String lastQuery2 = "";
    public String routeTitle;
    RelativeLayout bannerContainer;
    public FusedLocationProviderClient fusedLocationClient;
    public LocationRequest locationRequest;
    public LocationCallback locationCallback;
    public ProgressBar progressBar;
    RelativeLayout infoPanel;
    public app.map.Route boatStore;
    private long lastWindTime = 0;
    public VoiceAnnouncer voiceAnnouncer;
    private long lastSpeedTime = 0;
    ImageView menuButton;
    public NavPoint startPoint;
    public NavPoint endPoint;
    public Marker anchorMarker;
    public Marker targetMarker;
    public LatLng currentPosition;
    private TextView headingText;
    private TextView depthText;
    public ClusterManager mapController;
    PowerManager powerManager;
    public Bitmap mapSnapshot;
    PowerManager.WakeLock wakeLock;
    public WearMessenger messageSink;
    public boolean destroyed = false;
    public float zoomLevel = 10;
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
    public String fuelUnit = "";
    public String exportFilePath = "";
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
    public int selectedIndex = -1;
    public long startTime = 0L;
    public float currentSpeed = 0.0f;
    public float heading = 0.0F;
    BillingClient billingClient = null;
    float averageSpeed = 0.0F;
    Handler handler = null;
    boolean mapReady = false;
    private int workState = 1;
    private boolean routeConfirmed = false;
    private long lastWeatherTime = 0;
    private boolean setupDialogShown = false;
    private boolean setupDialogAllowed = true;
    int activeCount = 0;
    Class activityClass;
    ImageView drawerButton;
    LinearLayout bottomBar;
    private RelativeLayout detailPanel;
    private RelativeLayout bottomPanel2;
    private TextView primaryLabel;
    TextView distanceLabel = null;
    private FloatingActionButton fabFilter;
    RelativeLayout layoutA;
    RelativeLayout layoutE;
    RelativeLayout layoutD;
    RelativeLayout bottomInsetView;
    RelativeLayout overlayPanel = null;
    RelativeLayout bottomOverlay = null;
    TextView errorText = null;
    FloatingActionButton fabCenter;
    FloatingActionButton centerButton;
    private int mode = 1;
    private LinearLayout bottomPanel;
    public ArrayList markerList;
    Timer locationTimer;
    Timer destinationTimer;
    FloatingActionButton centerButton2;
    LinearLayout bottomBar2;
    FloatingActionButton clearButton;
    private LinearLayout bottomPanel4;
    private FloatingActionButton fabModeRoute;
    private FloatingActionButton fabModeAnchor;
    FloatingActionButton fabClose;
    public LinearLayout bottomRow;
    RelativeLayout bottomPanel3;
    LinearLayout itemContainer;
    public ArrayList forecastEntries;
    public NavPoint navPoint;
    private ImageView alertIcon;
    private ImageView flagIcon;
    private TextViewFont compassText;
    private TextViewFont bearingText;
    FloatingActionButton fabSecondary;
    FloatingActionButton fabMenu;
    FloatingActionButton fabZoomIn;
    private TextView timeLabel;
    FloatingActionButton fabLock;
    FloatingActionButton fabModeTrack;
    private TextView clockLabel;
    private TextView row4Text;
    private TextView row6Text;
    private TextView row5Text;
    private TextView clockText;
    private TextView row1Text;
    public GoogleMap mapView = null;
    private ClusterItem firstInfoItem = null;
    private boolean adsReady = true;
    public Marker currentLocation;
    Timer blinkTimer;
    public ArrayList markerList2;
    public Marker boatMarker;
    private long lastTapTime = 0;
    private long lastRouteUpdate = 0;
    public boolean isRouting = false;
    public ArrayList visibleRoutes = new ArrayList<>();
    boolean autoCenter = true;
    boolean searchActive = false;
    int idleTicks = 0;
    private boolean needsRefocus = true;
    private boolean outOfRoute = false;
    private boolean bottomSheetOpen = false;
    private boolean hasTitle = false;
    private boolean isRouteValid = false;
    private String currentInfoText = "";
    private boolean alreadyCounted = false;
    private boolean countryWarningShown = false;
    private boolean poiBusy = false;
    private float accuracy = 0.0F;
    long lastCacheTime = 0L;
    ArrayList cachedInfo = new ArrayList<>();
    private boolean dragging = false;
    public Marker bearingLayer;
    public Marker gpsProvider;
    public Marker destinationMarker;
    private ArrayList pendingMessages;
    public LatLng lastLocation2;
    TextView speedLabel;
    private ImageView arrowView;
    ImageView logoView;
    Timer updateTimer;
    public Date lastSaveDate = null;
    public long lastCalcTime = (long)0;
    private String headerTitle = "";
    private boolean needsUpdate = false;
    private LatLng lastDestinationLatLng = null;
    private boolean accuracyWarned = false;
    private float headingOffset = 0.0F;
    private float lastHeadingRotation = 0.0F;
    private float lastMarkerRotation = 0.0F;
    private float lastCompassRotation = 0.0F;
    private boolean compassLocked = false;
    ArrayList pendingItems;
    public ArrayList<KmlLayer> kmlOverlays;
    public LatLng referencePosition;
    TextView bottomPanelView;
    public AccountManager accountSettings;
    public String currentTitle;
    public MarkerManager iconLoader;
    private StringBuilder weatherBuffer;
    private StringBuilder windBuffer;
    public LatLng lastLocation3;
    public ArrayList pathPoints;
    private ArrayList<TileOverlay> tileOverlays = new ArrayList<>();
    private String lastDestination = "";
    public boolean cameraFollowing = true;
    private float bearingDelta = 0;
    private LatLng centerLatLng = new LatLng(0, 0);
    private View overlayView;
    PolygonManager featureProvider;
    PolylineManager markerLayer;
    GroundOverlayManager locationSource;
    private LatLng lastAddressLocation;
    public ArrayList boatNames = new ArrayList();
    TileOverlay mapOverlay;
    public LatLng lastPosition;
    public ArrayList countryList;
    public ArrayList obstacleList;
    private ConsentInformation consentInfo;
    public String shipImagePath = "";
    public String poiFilePath = "";
    public String languageFilePath = "";
    public String settingsFilePath = "";
    public String vesselListPath = "";
    public String latestFilePath = "";
    public String myBoatFilePath = "";
    public String routesFilePath = "";
    public float currentBearing = 0;
    public LatLng selectedPosition = null;
    private String headerSubtitle = "";
    private long bestPurchaseValue = 0;
    private long bestPurchaseTime = 0;
    private boolean confirmShown = false;
    private int mapMode = 0;
    public int elapsedMillis = 0;
    public boolean isAlarmOn = false;
    public ClusterManager mapOverlayB;
    public ClusterManager mapOverlayD;
    public ClusterManager mapOverlayE;
    public ClusterManager bridgeLayer;
    public ClusterManager mapOverlayI;
    public ClusterManager mapOverlayJ;
    public ClusterManager mapOverlayL;
    public ClusterManager labelCollection;
    public ClusterManager fuelStationLayer;
    public ClusterManager floodgateLayer;
    public ClusterManager berthLayer;
    private LinearLayout infoPanel2;
    public int mapType3 = 0;
    private TextView etaLabel;
    Handler autoHideHandler = null;
    Runnable autoHideTask = null;
    private long lastSnapshotTime = 0;
    int outletCounter = 0;
    private long lastUpdateMillis = 0;
    boolean canShowAd = true;
    public ArrayList chartItems;
    public LatLng currentPosition2;
    private ArrayList pendingItems2 = new ArrayList<>();
    private ArrayList gaugeStations = new ArrayList<>();
    private LatLng lastGeocodedPosition;
    private boolean headingLocked = false;
    RelativeLayout secondaryPanel;
    RelativeLayout primaryPanel;
    FloatingActionButton trackButton;
    Timer idleTimer;
    public ArrayList items;
    public LatLng lastLatLng;
    public String userName = "";
    public int updateLevel = 1;
    public boolean mapFollowing = false;
    private double distanceNm = 0;
    private long lastSpeedUpdateMillis = 0;
    public Marker anchorItem;
    public boolean onPremiumReady = false;
    TileOverlay overlayLayer;
    public ArrayList pendingRouteOutlets;
    public LatLng lastWindLatLng;
    Polyline alertDialog;
    boolean touchActive = false;
    private float lastBoundsZoom = 0f;
    private boolean purchasePending = false;
    private ArrayList marrekriteList = new ArrayList();
    private int skuNumber = 0;
    public boolean windFetching = false;
    private int panelDivisor = 4;
    public boolean useLegacyRenderer = false;
    ImageView bannerImage;
    TileOverlay navWidgetC;
    TileOverlay bshLayer;
    TileOverlay bshAltLayer;
    Timer bannerTimer;
    Timer geocoderTimer;
    public LatLng headingReferencePosition;
    public float bearingOffset = 0;
    private boolean geocoderQueried = false;
    private LatLng lastSentPosition;
    public FragmentManager fragmentManager;
    Class anchorWatchClass;
    ImageView imageView;
    public GoogleMap googleMap;
    private TextView infoText;
    private boolean autoRecenter = true;
    private long lastSensorTime = 0;
    private long lastLogTime = 0;
    TileOverlay navWidgetA;
    long lastTimeMs = 0;
    private Intent trackingServiceIntent;
    Marker marker;
    private TextView labelText;
    public GroundOverlayManager noticeLayer;
    public GroundOverlayManager.Collection noticeTarget;
    public String filesDirPath;
    boolean initialized = false;
    private boolean dialogShown = false;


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
        if (tracker != null) {
            tracker.updateDuration();
            // A zero duration would make the float division produce Infinity or NaN, so the speed
            // is reported as 0 instead.
            if (tracker.getDuration() > 0) {
                // The total distance is multiplied by 1000 and then divided by the duration. For
                // example, 2.5 and 500 give 5.0.
                averageSpeed = (tracker.getTotalDistance() * 1000f) / (tracker.getDuration());
            } else {
                averageSpeed = 0f;
            }
        }
        // The display is refreshed even when there is no track.
        updateInfoLabels();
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
            if (tracker == null && infoLabel != null && detailView != null) {
                infoLabel.setText("");
                detailView.setText("");
                return;
            }

            // The duration is recomputed and shown only in work state 3.
            if (workState == 3 && infoLabel != null) {
                tracker.updateDuration();
                infoLabel.setText(getResources().getString(R.string.label_duration) + ": " + AppState.formatDuration(this, tracker.getDuration(), MyBoat.travelRestrict));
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

    private void applyRouteAndRefresh(final Marker refMarker, final int remainingCount, final boolean newRouteFeatureEnabled) {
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
        updateInfoLabels();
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
        bottomSheet.getBehavior().setMaxHeight(maxHeight);
        bottomSheet.getBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.getBehavior().setHideable(true);
        // FLAG_LAYOUT_NO_LIMITS lets the sheet window extend under the system bars. That is why
        // showRouteSheet pushes its contents clear with applyInsets.
        bottomSheet.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        activeDialog = new BottomSheetDialog(this, R.style.BottomSheetCustom);
        sheetView = getLayoutInflater().inflate(R.layout.my_direction_menu, contentContainer, false);
        activeDialog.setContentView(sheetView);
        activeDialog.getBehavior().setMaxHeight(maxHeight);
        activeDialog.getBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
        activeDialog.getBehavior().setHideable(true);
        activeDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );


        dialog = new BottomSheetDialog(this, R.style.BottomSheetCustom);
        sheetView = getLayoutInflater().inflate(R.layout.route_sheet, contentContainer, false);
        dialog.setContentView(sheetView);
        dialog.getBehavior().setMaxHeight(maxHeight);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_HIDDEN);
        dialog.getBehavior().setHideable(true);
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

    public boolean handleMarkerClick(Marker marker2) {
        if (marker2 == null) return false;

        if (marker2.equals(this.anchorItem)) {
            String[] items = new String[3];
            items[0] = getResources().getString(2131951854);
            items[1] = getResources().getString(2131951893);
            items[2] = getResources().getString(2131951785);
            Integer[] icons = new Integer[3];
            icons[0] = 2131230880;
            icons[1] = 2131230992;
            icons[2] = 2131230949;

            if (isActivityAlive()) {
                ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(getInstance(), items, icons);
                AlertDialog.Builder builder = new AlertDialog.Builder(getInstance());
                builder.setAdapter(adapter, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            this.showCoordinateDialog(marker2.getPosition(), getResources().getString(2131952023));
                            break;

                        case 1:
                            General.resetHomeHarbor();
                            break;

                    }


                });
                ArrayAdapterWithIcon.setCustomTitle(getResources().getString(2131952023),builder,getInstance());

                MapUtils.showDialog(builder);
            }
            return true;
        }


        if (marker2.equals(this.boatMarker)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163));

            if (startPoint != null && startPoint.getName() != null && !startPoint.getName().isEmpty()) {
                builder.setTitle(startPoint.getName());
            } else {
                builder.setTitle(getResources().getString(2131952680));
            }

            String[] items = new String[4];

            items[0] = getResources().getString(2131952493);
            items[1] = getResources().getString(2131951854);
            items[2] = getResources().getString(2131951893);
            items[3] = getResources().getString(2131951785);

            Integer[] icons = new Integer[4];
            icons[0] = 2131230954;
            icons[1] = 2131230879;
            icons[2] = 2131230992;
            icons[3] = 2131230949;

            if (isActivityAlive()) {
                ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(getInstance(), items, icons);
                MapUtils.showDialog(new AlertDialog.Builder(getInstance()).setAdapter(adapter, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            General.setHomeHarbor(marker2.getPosition());
                            break;

                        case 1:
                            this.showCoordinateDialog(marker2.getPosition(), getResources().getString(2131952679));
                            break;

                        case 2:
                            resetRouteView();
                            tryStartRoute(false, false, false);
                            break;
                    }
                }));
            }

            return true;
        } else if (marker2.equals(this.targetMarker)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163));
            builder.setTitle(getResources().getString(2131952702));

            String[] items = new String[3];

            items[0] = getResources().getString(2131951854);
            items[1] = getResources().getString(2131951893);
            items[2] = getResources().getString(2131951785);


            Integer[] icons = new Integer[3];
            icons[0] = 2131230879;
            icons[1] = 2131230992;
            icons[2] = 2131230949;

            if (isActivityAlive()) {
                ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(getInstance(), items, icons);
                MapUtils.showDialog(new AlertDialog.Builder(getInstance()).setAdapter(adapter, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            this.showCoordinateDialog(marker2.getPosition(), getResources().getString(2131952702));
                            break;

                        case 1:
                            reloadPanel();
                            tryStartRoute(false, false, false);
                            break;
                    }
                }));
            }

            return true;
        } else if (marker2.getTitle() != null && marker2.getTitle().equals(getResources().getString(2131952442)) && this.markerList != null && !this.markerList.isEmpty()) {
            for (int i = 0; i < this.markerList.size(); i++) {
                if (marker2.equals(((Marker) this.markerList.get(i)))) {
                    final int target_number = i;
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163));
                    builder.setTitle(getResources().getString(2131952702));

                    String[] items = new String[3];

                    items[0] = getResources().getString(2131951854);
                    items[1] = getResources().getString(2131951893);
                    items[2] = getResources().getString(2131951785);


                    Integer[] icons = new Integer[3];
                    icons[0] = 2131230879;
                    icons[1] = 2131230992;
                    icons[2] = 2131230949;

                    if (isActivityAlive()) {
                        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(getInstance(), items, icons);
                        MapUtils.showDialog(new AlertDialog.Builder(getInstance()).setAdapter(adapter, (dialog, which) -> {
                            switch (which) {
                                case 0:
                                    if (marker2 != null) {
                                        this.showCoordinateDialog(marker2.getPosition(), getResources().getString(2131952765) + " #" + (target_number + 1));
                                    }
                                    break;

                                case 1:
                                    if (markerList != null && target_number < markerList.size()) {
                                        applyRouteAndRefresh((Marker) markerList.get(target_number), target_number, true);
                                    }
                                    break;
                            }
                        }));
                    }

                    return true;
                }

            }
        }

        // markers of AIS targets open the vessel info
        if (aisClient != null && aisClient.aisTargets != null) {
            for (Object item : aisClient.aisTargets) {
                Vessel vessel = (Vessel) item;
                if (vessel.getMarker() != null && vessel.getMarker().equals(marker2) ) {
                     showBoatInfo(vessel);
                        return true;
                }
            }
        }

        if (marker2.getTitle() != null && !marker2.getTitle().isEmpty() && marker2.getTitle().startsWith("resource=")) {
            showLookupSheet(marker2.getTitle(),marker2.getSnippet()!=null?marker2.getSnippet():"",marker2.getPosition());
            return true;
        }
        return false;
    }

    public void showNavshipButton() {
        AppLog.error("navshipbtn", "show");
        runOnUiThread(() -> {
            if (this.bottomPanelView != null) {
                this.bottomPanelView.setText(" " + getResources().getString(2131951775) + "  ");
                this.bottomPanelView.setCompoundDrawablesWithIntrinsicBounds(null, null, MarkerIcons.getScaledHighlightDrawable(2131230932, 24), null);
                this.bottomPanelView.setOnClickListener(view -> resetView());
                this.bottomPanelView.setVisibility(View.VISIBLE);
            }
        });
    }

    public void updateStatusText() {
        if (distanceText != null) {
            if (mode == 3) {
                distanceText.setText(getResources().getString(2131952721));
            }

            if (mode == 2) {
                if (selectedIndex == -1) {
                    distanceText.setText(getResources().getString(2131952702));
                } else {
                    distanceText.setText(getResources().getString(2131952765) + " " + (selectedIndex + 1));
                }
            }

            if (mode == 1) {
                distanceText.setText(getResources().getString(2131952265));
            }

            if (mode == 4) {
                distanceText.setText(getResources().getString(2131952458));
            }
        }
    }

    public void refreshPresenter() {
        if (router != null) {
            router.buildBuckets();
        }
    }

    public void resetRouteView() {
        resetRouteState();

        if (router != null) {
            router.reset();
        }
    }

    public void showCancelButton() {
        AppLog.error("navshipbtn", "show cancel");

        runOnUiThread(() -> {
            if (this.bottomPanelView != null) {
                this.bottomPanelView.setText(" " + getResources().getString(2131951785) + "  ");

                this.bottomPanelView.setCompoundDrawablesWithIntrinsicBounds(null, null, MarkerIcons.getScaledHighlightDrawable(2131230933, 24), null);
                this.bottomPanelView.setVisibility(View.VISIBLE);

                this.bottomPanelView.setOnClickListener(view -> stopRouteService());
            }
        });
    }

    public void reloadLastPage() {
        updateInfoText(lastQuery2);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RouteFileIo.maxFileSize && resultCode == RESULT_OK) {
            try {
                Uri uri = data.getData();
                AppLog.error("navshipactivity", "result uri: " + uri);
                OutputStream fos = getContentResolver().openOutputStream(uri);
                fos.write(RouteFileIo.pendingName.getBytes());
                RouteFileIo.pendingName = "";
                fos.flush();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error("navshipactivity", "result fail: " + e.getMessage());
            }

            return;
        }

        if (requestCode == 9009) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            accountSettings.onGoogleSignInResult(task);
            return;
        }
        if (requestCode == 9002) {
            initMain("onActivityResult " + requestCode);
            return;
        }


        //avatar selected
        if (requestCode == 1006) {
            if (resultCode == RESULT_OK) {
                try {
                    Bitmap cameraBitmap = AppState.loadSampledBitmap(data.getData(), this);

                    if (cameraBitmap != null) {
                        mapSnapshot = AppState.squareThumbnail(cameraBitmap);

                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(avatarPath);
                            mapSnapshot.compress(Bitmap.CompressFormat.PNG, 100, out);

                            MyBoat.useAvatar = true;
                            MyBoat.saveSettings();
                            updateBoatAvatar();
                        } catch (Exception e) {
                            e.printStackTrace();
                            MyBoat.useAvatar = false;
                            MyBoat.saveSettings();
                            mapSnapshot = null;
                        } finally {
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                mapSnapshot = null;
                                MyBoat.useAvatar = false;
                                MyBoat.saveSettings();
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            updateBoatAvatar();
        }
    }

    @Override
    public void onBackPressed() {
        if (RouteService.routing) {
            stopRouteService();
        } else {
            closeNavigationDrawer();
            dismissInfoSheet();
            dismissDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
       refreshAll();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen checker = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);

        checker.setKeepOnScreenCondition(() -> autoRecenter);

        initPreferences();

        accountSettings = new AccountManager();
        refreshAll2();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        runDelayed(10,()->{
            initFilePaths();

            General.loadLanguage();
            General.loadSettings();


            runOnUiThread(() -> {
                refreshAll2();

                if(!General.useLegacyMapsRenderer&&!General.samsungBugfix) {
                    AppLog.error("navshipbugfix", "usage of latest renderer, samsung bugfix has not been applied");

                    String manufacturer = Build.MANUFACTURER;

                    if (manufacturer != null && manufacturer.equalsIgnoreCase("samsung")) {
                        AppLog.error("navshipbugfix", "samsung mode activated");
                        General.useLegacyMapsRenderer = true;
                        General.samsungBugfix = true;
                        General.saveSettings();
                    }
                }

                if (General.useLegacyMapsRenderer) {
                    AppLog.error("navshipmaps", "init LEGACY render");
                    MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LEGACY, this);
                } else {
                    AppLog.error("navshipmaps", "init LATEST render");
                    MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
                }
                FontOverride.setFont(getApplicationContext(), "SERIF", "roboto.ttf");

            });

            if (!General.language.isEmpty()) {
                String language = General.toLanguageCode(General.language);

                AppLog.error("navshiplang", "LANGUAGE IS: " + General.language + ", " + language);
                if (isActivityAlive()) {
                    LocaleHelper.setLocale(getInstance(), language);
                }
            }

            Uri intentUri = getIntent().getData();
            shareUri = intentUri;
            if (shareUri != null && !shareUri.toString().contains("sharehost.example/share/getRoute.php")) {
                if (shareUri.toString().contains("auth")) {
                    String code = intentUri.getQueryParameter("code");
                    String name = intentUri.getQueryParameter("name");
                    String email = intentUri.getQueryParameter("email");

                    if (code != null) {
                        runDelayed(3000,()->{
                                    accountSettings.handleAppleAccount(name, email, code, accountSettings.loginPreference);
                                },
                        false);
                    } else {
                        AppLog.error("navshipauth", "code invalid");
                    }
                }
            }

            Locale locale = new Locale(General.toLanguageCode(General.language));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            // Updating the configuration
            runOnUiThread(() -> {

                Context context = getBaseContext();
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                context.getResources().updateConfiguration(config, dm);

                setContentView(2131558429);

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                findViews();
                createBottomSheets();

                loadSnapshot();
                final RelativeLayout holder2 = (RelativeLayout) findViewById(R.id.info_holder);

                holder2.setOnClickListener(v -> {
                });
                anchorWatchClass = AnchorWatchService.class;
                activityClass = TrackService.class;

                drawerFragment = (NavigationDrawerFragment) (fragmentManager = getSupportFragmentManager()).findFragmentById(R.id.navigation_drawer);
                drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
                mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.SupportMapFragment);
                bannerContainer = (RelativeLayout) findViewById(R.id.logo_layout);
                prefsStore = new RouteStore();
                initMain("onCreate");
            });
        },false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        adsReady = false;
        AppLog.debug("navshipbuffer", "On pause");
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        super.onPause();
        if (fusedLocationClient != null && locationRequest != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }

        canShowAd = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateToolbar(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 9008 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takeSnapshot(true);
        } else if (requestCode == 9007 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openSettingsFragment(OfflineMaps.OfflineMapsFragment.class.getName(), getResources().getString(2131952324), true, false);
        } else if(requestCode == 9001){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initMain("onRequestPermissionsResult " + requestCode);
            } else {
                onLocationPermissionDenied();
            }
        }
    }

    @Override
    public void onResume() {
        adsReady = true;
        AppLog.debug("navshipbuffer", "On resume");
        try {
            super.onResume();

            startLocationUpdates();

            canShowAd = true;

            if (wakeLock != null) {
                wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        canShowAd = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        canShowAd = false;
    }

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
        Intent intent = this.anchorServiceIntent;
        if (intent != null) {
            stopService(intent);
            this.anchorServiceIntent = null;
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
        if (!checkLocationPermission())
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
            if (LocaleHelper.getLanguage(getInstance()).equalsIgnoreCase("en")) {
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
                updateTitleLabels();
            };
            // If headerLayout is null, there is no tap target for switching units.
            View unitsView = headerLayout;
            if (unitsView != null) {
                unitsView.setOnClickListener(changeUnitsClickListener);
            }
            updateTitleLabels();

            // Very large screens (3000 px or more on a side) turn the flag off
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            // For example, 1080x2400 keeps the flag true, while 1440x3200 sets it false.
            Constants.standardResolution = !(screenHeight >= 3000 || screenWidth >= 3000);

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
                        OfflineMaps.OfflineMapsFragment.refresh();
                    }).setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_import_export));
                    MapUtils.showDialog(noDataDialog);
                } else {
                    setOfflineMode(false);
                }
                if (General.showWind) {
                    startPolling();
                }
                resetRouteTracking(true);
                updateAttribution();
                updateWindLayer(General.showWeatherLayer);
                initLayers();
                initMapOverlays();
                updateViewBounds(true);
                refreshMapObjects();
                refreshMapLayers();
                this.mapView.setInfoWindowAdapter(new MarkerInfoAdapter(this));
                this.mapView.getUiSettings().setMapToolbarEnabled(false);
                // PermissionCompat returns 0 for a granted permission. finish() does not return
                // early, so the rest of this setup still runs on the finishing activity.
                if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0 && ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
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
                                Storage.saveFloat("lastZoom", lastZoom);
                                Storage.saveFloat("lastLat", (float) mapView.getCameraPosition().target.latitude);
                                Storage.saveFloat("lastLng", (float) mapView.getCameraPosition().target.longitude);
                                updateViewBounds(false);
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
                this.noticeTarget = (GroundOverlayManager.Collection) (this.noticeLayer = new GroundOverlayManager(this.mapView)).newCollection("notices");
                this.noticeTarget.setOnGroundOverlayClickListener(this::showOverlayInfo);
                this.mapView.setOnInfoWindowClickListener(this::drawAisOverlay);
                this.mapView.setOnMarkerClickListener(this::handleMarkerClick);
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
                alertDialog = this.mapView.addPolyline(new PolylineOptions().add(new LatLng(0, 0), new LatLng(0, 0)).width(14.0f).color(RouteCalculator.colorBlue));
                gpsProvider = MapUtils.createMarker(MapUtils.createDefaultMarkerOptions(), true);
                bearingLayer = MapUtils.createMarker(MapUtils.createSizedMarkerOptions(R.drawable.ic_bearing, 0.5f, 0.5f, 300), true);
                destinationMarker = MapUtils.createMarker(MapUtils.createSizedMarkerOptions(R.drawable.ic_adjust, 0.5f, 0.5f, 300), true);
                AppLog.error("navshipmarker", "create ship marker, map active: " + (mapView != null));
                MarkerOptions options = MapUtils.createMarkerOptions(MyBoat.getBoatIcon(), 0.5f, 0.5f);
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
                float lastZoom = Storage.loadFloat("lastZoom");
                float lastLat = Storage.loadFloat("lastLat");
                float lastLng = Storage.loadFloat("lastLng");
                if (lastZoom != 0f && !Float.isNaN(lastZoom) && lastLat != 0f && !Float.isNaN(lastLat) && lastLng
                        != 0f && !Float.isNaN(lastLng)) {
                    CameraUpdate update = CameraUpdateFactory.newCameraPosition((new CameraPosition.Builder().target(new LatLng(lastLat, lastLng)).zoom(lastZoom).build()));
                    applyCameraUpdate(this.mapView, update);

                }
                this.boatStore = new app.map.Route();

                this.postRunnable(() -> removeSnapshotViews(), 10000);
            });
            locationRequest = com.google.android.gms.location.LocationRequest.create().setInterval(10000L).setFastestInterval(Math.round(5000.0F)).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY).setMaxWaitTime(200L);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(com.google.android.gms.location.LocationResult locationResult) {
                    // Only the first location of each result is applied. Empty results are
                    // ignored.
                    if (!locationResult.getLocations().isEmpty()) {
                        applyLocationUpdate((Location) locationResult.getLocations().get(0));
                    }
                }
            };
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            startLocationUpdates();
            this.fusedLocationClient.getLastLocation().addOnSuccessListener(given -> setInitialLocation((Location) given));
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
        openSettingsFragment(AreaSelection.AreaSelectionFragment.class.getName(), getResources().getString(R.string.title_offline_maps), false, false, "ok");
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
                        client.addParam("replace", URLEncoder.encode(MyBoat.pendingBoatName, StandardCharsets.UTF_8.name()));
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
    /** Hands this activity to every class that keeps a reference to it */
    private void initPreferences() {
        setActivity(this);
        PlaceEntry.setActivity(this);
        PayPreference.setMainActivity(this);
        SettingsOverview.setActivity(this);
        DisplayUtils.setActivity(this);
        MapUtils.setActivity(this);
        NavPoint.setActivityRef(this);
        ShoreMarker.setActivity(this);
        MapMarkerItem.setActivity(this);
        FacilityMarker.setActivity(this);
        KmMarker.attach(this);
        RouteCalculator.setActivity(this);
        Track.setActivity(this);
        OfflineMaps.OfflineMapsFragment.setActivity(this);
        FuelStationMarker.setActivity(this);
        MooringSpot.attach(this);
        app.map.Route.setActivity(this);
        VoiceAnnouncer.setActivity(this);
        AboutInfo.MoreInformationPreferenceFragment.setActivity(this);
        WearMessenger.setActivity(this);
        PortMarker.setActivity(this);
        NavigationDrawerFragment.setActivity(this);
        AISSettings.setMainActivity(this);
        General.setActivity(this);
        ImageTextPreference.setActivity(this);
        CompatPreferenceActivity.setActivity(this);
        SettingView.setActivity(this);
        FileBrowserFragment.setActivity(this);
        BookmarkStore.setActivity(this);
        ErrorSubmission.ErrorPreferenceFragment.updateActivity(this);
        TrackInfo.TrackFragment.updateActivity(this);
        PremiumInfo.PremiumInfoFragment.setActivity(this);
        VoucherPreference.setMainActivity(this);
        Disclaimer.DisclaimerPreferenceFragment.updateActivity(this);
        WeatherSettingsFragment.WeatherListFragment.setActivity(this);
        MyAccount.MyAccountPreferenceFragment.setActivity(this);
        AreaSelection.AreaSelectionFragment.setActivity(this);
        LoginPreference.setMainActivity(this);
        MyBoat.setActivity(this);
        MyBoat.MyBoatPreferenceFragment.setMainActivity(this);
        CaptainsLog.CaptainsLogFragment.setActivity(this);
        OnlineMapsFragment.setActivity(this);
        BoatPreference.setMainActivity(this);
        RouteInfo.RouteInfoFragment.updateActivity(this);
        ClusterRenderer.setActivity(this);
        TrackRenderer.setActivity(this);
        InfoDialog.setActivity(this);
        NumberRenderer.setActivity(this);
        WaypointRenderer.setActivity(this);
        SpeedRenderer.setActivity(this);
        AnchorRenderer.setActivity(this);
        HarborRenderer.setActivity(this);
        PositionRenderer.setActivity(this);
        FavouriteRenderer.setActivity(this);
        BuoyRenderer.setActivity(this);
        DepthRenderer.setActivity(this);
        OfflineTileProvider.setActivity(this);
        GpxExporter.setActivity(this);
        RouteFileIo.setActivity(this);
        ZipHelper.setActivity(this);
        MarkerIcons.attach(this);
        TileDownloader.setActivity(this);
        GeoUtils.setActivity(this);
        ArrayAdapterWithIcon.updateActivity(this);
        RouteStore.setActivity(this);
        TrackPreference.setMainActivity(this);
        RouteLoadInfo.setMainActivity(this);
        VideoViewer.setMainActivity(this);
        NavigationDrawerFragment.setActivity(this);
        TrackService.setMainActivity(this);
        TrackHandlerService.setActivity(this);
        AnchorWatchService.setMainActivity(this);
        AnchorWatchNotification.setActivity(this);
        StartService.setActivity(this);
        DrawerAdapter.setActivity(this);
        NavshipBaseActivity.setCurrentActivity(this);
        RouteService.setActivity(this);
    }

    /**
     * Static entry point for classes without their own context. When the activity is not alive,
     * the message is silently dropped.
     */
    public static void showMessage(String msg) {
        if (isActivityAlive()) showToastOnUi(getInstance(), msg);
    }


    private void dismissDialog() {
        // Copied to a local first, so a change of activeDialog between the null check and
        // dismiss() cannot cause a null dereference.
        AppCompatDialog dlg = activeDialog;
        if (dlg != null) dlg.dismiss();
    }


    private void showErrorSubmission(String msg) {
        // Runs before the message is stored, and the page only opens after both steps.
        prepareErrorReport();
        ErrorSubmission.ErrorPreferenceFragment.errorMessage = msg;
        // attach a map screenshot to the report when the map is available
        if (mapView != null && adsReady) {
            try {
                // The snapshot arrives asynchronously, so the error page opens from the callback
                // only after the screenshot field is set. If snapshot throws, the page opens
                // without a screenshot.
                mapView.snapshot(image -> {
                    ErrorSubmission.ErrorPreferenceFragment.screenshot = image;
                    showErrorPage();
                });
            } catch (Exception e) {
                e.printStackTrace();
                showErrorPage();
            }

        } else showErrorPage();
    }

    private void showErrorPage() {
        openSettingsFragment(ErrorSubmission.ErrorPreferenceFragment.class.getName(), getResources().getString(R.string.last_message_error),true,false);
    }

    private void updateHeading() {
        try {
            // A single +360 only normalises headings in [-360, 0): -90 becomes 270, but -400 would
            // stay at -40. Math.round can also show 359.6 as 360°.
            if (heading < 0) heading += 360;
            if (headingText != null)
                headingText.setText(Math.round(heading) + "\u00b0");
            if (compassText != null)
                compassText.setText(GeoUtils.getDirectionName(heading));
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }

    }


    private void toggleDrawer() {
        // Without a drawer fragment this does nothing.
        if (drawerFragment != null) {
            if (drawerFragment.isDrawerOpen()) {
                drawerFragment.closeDrawer();
            } else {
                drawerFragment.openDrawer();
            }
        }
    }

    /**
     * The index is incremented before showValueLabel, so labels are 1-based: the first marker gets
     * 1 and the third gets 3. A null or empty list does nothing.
     */
    private void refreshPositionList() {
        if (markerList == null || markerList.isEmpty()) return;
        int index = 0;
        while (index < markerList.size()) {
            Marker marker = markerList.get(index);
            index++;
            showValueLabel(marker, index);
        }
    }

    /** Starts the background service once, shortly after start-up. */
    private void startTimer() {
        Timer timer = new Timer();
        timer.schedule(new StartServiceTask(this, timer), 1000);
    }

    private void scheduleReposition(final LatLng position) {
        // simple debounce: clear previous timer
        if (locationTimer != null) {
            locationTimer.cancel();
        }
        locationTimer = new Timer();

        // The delayed action clears locationTimer itself, so the next call starts with no timer to
        // cancel.
        runDelayed(5000, () -> {
            if (locationTimer != null) locationTimer.cancel();
            locationTimer = null;
            loadNearbyStations(position);         // method on MainActivity
        }, false);
    }

    private void scheduleRepositionAlt(final LatLng position) {
        // simple debounce: clear previous timer
        if (destinationTimer != null) {
            destinationTimer.cancel();
        }
        destinationTimer = new Timer();

        // Same pattern as scheduleReposition, but with destinationTimer, and it ends in
        // centerOnPosition.
        runDelayed(5000, () -> {
            if (destinationTimer != null) destinationTimer.cancel();
            destinationTimer = null;
            centerOnPosition(position);
        }, false);
    }
    private void findViews() {
        footerLayout = getInstance().findViewById(2131362044);
        bottomInsetView = getInstance().findViewById(R.id.bottomInsetView);

        contentContainer = (ViewGroup)findViewById(2131362182);
        layoutD = (RelativeLayout) findViewById(R.id.bar_center_controls);
        layoutE = (RelativeLayout) findViewById(R.id.bar_status);
        bottomOverlay = (RelativeLayout)findViewById(R.id.bottomOverlay);
        errorText = (TextView)findViewById(R.id.errorText);
        overlayPanel = (RelativeLayout) findViewById(R.id.overlayPanel);
        bottomPanel3 = (RelativeLayout)findViewById(R.id.bottomPanel3);
        itemContainer = (LinearLayout)findViewById(R.id.itemContainer);
        bottomRow = (LinearLayout)findViewById(R.id.bottomRow);
        layoutA = (RelativeLayout) findViewById(R.id.bar_controls);
        fabCenter = (FloatingActionButton) findViewById(R.id.fabCenter);
        centerButton = (FloatingActionButton) findViewById(R.id.centerButton);
        fabZoomIn = (FloatingActionButton) findViewById(R.id.fabZoomIn);
        fabLock = (FloatingActionButton) findViewById(R.id.fabLock);
        fabMenu = (FloatingActionButton) findViewById(R.id.fabMenu);
        fabModeTrack = (FloatingActionButton) findViewById(R.id.fabModeTrack);
        centerButton2 = (FloatingActionButton) findViewById(R.id.centerButton2);
        clearButton = (FloatingActionButton)findViewById(R.id.clearButton);
        fabSecondary = (FloatingActionButton) findViewById(R.id.fabSecondary);
        primaryLabel = (TextView) findViewById(R.id.primaryLabel);
        distanceLabel = (TextView) findViewById(R.id.distanceLabel);
        timeLabel = (TextView) findViewById(R.id.timeLabel);
        bearingText = (TextViewFont) findViewById(R.id.bearingText);
        statusText = (TextView) findViewById(R.id.statusText);
        headingText = (TextViewFont) findViewById(R.id.headingText);
        compassText = (TextViewFont) findViewById(R.id.compassText);
        headerLayout = (LinearLayout) findViewById(R.id.headerLayout);
        bottomPanel2 = (RelativeLayout) findViewById(R.id.bottomPanel2);
        detailPanel = (RelativeLayout) findViewById(R.id.detailPanel);
        bottomPanel = (LinearLayout)findViewById(R.id.bottomPanel);
        scrollContainer = (NestedScrollView) findViewById(R.id.scrollContainer);
        infoPanel = (RelativeLayout) findViewById(R.id.infoPanel);
        bottomPanel4 = (LinearLayout)findViewById(R.id.bottomPanel4);
        infoLabel = (TextView)findViewById(R.id.infoLabel);
        detailView = (TextView)findViewById(R.id.detailView);
        distanceText = (TextView)findViewById(R.id.distanceText);
        bottomBar2 = (LinearLayout)findViewById(R.id.bottomBar2);
        fabModeRoute = (FloatingActionButton) findViewById(R.id.fabModeRoute);
        fabModeAnchor = (FloatingActionButton) findViewById(R.id.fabModeAnchor);
        fabClose = (FloatingActionButton) findViewById(R.id.fabClose);
        fabFilter = (FloatingActionButton)findViewById(R.id.fabFilter);

        flagIcon = (ImageView)findViewById(R.id.flagIcon);
        alertIcon = (ImageView)findViewById(R.id.alertIcon);

        compassImage = (ImageView)findViewById(R.id.compass_image);
        row1Text =(TextView)findViewById(R.id.row1Text);
        clockText = (TextView)findViewById(R.id.clockText);
        clockLabel = (TextView)findViewById(R.id.clockLabel);
        row4Text = (TextView)findViewById(R.id.row4Text);
        row5Text = (TextView)findViewById(R.id.row5Text);
        row6Text = (TextView)findViewById(R.id.row6Text);
        depthText = (TextView)findViewById(R.id.depthText);

        MainActivity activity = this;
        bottomRow.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.CustomAlertDialog));
            builder.setMessage(getResources().getString(R.string.disclaimer_intro2))
                    .setTitle(getResources().getString(R.string.prompt_password_warning));
            // An empty handler: the button only closes the dialog and changes no state.
            builder.setPositiveButton(getResources().getString(R.string.strOk), (dialog, which) -> {

            });
            // The exit button exists only while warning mode is on. Both flags are cleared and
            // refreshRequired is set before updateMapPosition, so the redraw already sees warning
            // mode off.
            if (General.warningModeEnabled) builder.setNegativeButton(getResources().getString(R.string.prompt_exit), (dialog, which) -> {
                General.warningModeEnabled = false;
                General.warningModePending = false;
                app.map.Route.refreshRequired = true;
                if (bottomRow != null) bottomRow.setVisibility(View.INVISIBLE);
                updateMapPosition();
                updateAttribution();
            });
            MapUtils.showDialog(builder);
        });

        // One LayoutParams instance is shared by all four buttons below, so a change to it affects
        // all of them.
        LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) fabFilter.getLayoutParams();

        RelativeLayout.LayoutParams  bottomParams = (RelativeLayout.LayoutParams) bottomBar2.getLayoutParams();

        // 28 dp, or 38 dp on large screens. At a density of 2.0 that is 56 px, giving icons of 28
        // px.
        int fabSize = Math.round(DisplayUtils.dpToPx(28));
        if (isLargeScreen()) fabSize = Math.round(DisplayUtils.dpToPx(38));
        topParams.width = fabSize;
        topParams.height = fabSize;
        // A negative bottom margin of half the button size makes bottomBar2 hang half a button
        // below its parent. For 56 px the margin is -28.
        bottomParams.setMargins(0,0,0,-fabSize/2);
        fabModeRoute.setCustomSize(fabSize);
        fabModeAnchor.setCustomSize(fabSize);
        fabClose.setCustomSize(fabSize);
        fabFilter.setCustomSize(fabSize);

        // Icons are capped at half the button size, whatever the screen class.
        fabModeRoute.setMaxImageSize(fabSize/2);
        fabModeAnchor.setMaxImageSize(fabSize/2);
        fabClose.setMaxImageSize(fabSize/2);
        fabFilter.setMaxImageSize(fabSize/2);

        bottomBar2.setLayoutParams(bottomParams);
        fabModeRoute.setLayoutParams(topParams);
        fabModeAnchor.setLayoutParams(topParams);
        fabClose.setLayoutParams(topParams);
        fabFilter.setLayoutParams(topParams);

        distanceText.setTextSize(scaledIconSize()/2);
        detailView.setTextSize(scaledIconSize()/2+1);
        infoLabel.setTextSize(scaledIconSize()/2+1);

        layoutControls();

        drawerButton = (ImageView)findViewById(R.id.drawerButton);
        menuButton = (ImageView)findViewById(R.id.menuButton);

        searchView = (SearchView)findViewById(R.id.searchView);

        bottomBar = (LinearLayout)findViewById(R.id.bottomBar);

        drawerButton.setOnClickListener(v -> toggleDrawer());
        menuButton.setOnClickListener(v -> {
            toggleSearch();
        });
        bottomBar.setOnClickListener(v -> showLocationInfo());
        // An empty listener still makes the panel clickable, so taps stop here instead of reaching
        // the views beneath.
        bottomPanel.setOnClickListener( v -> {
        });
        overlayPanel.setOnClickListener(v -> {
            // activeCount is shown as the speed in km/h.
            showMessage(getResources().getString(R.string.actual_speed)+": "+activeCount+" km/h");
        });


        menuButton.setImageResource(R.drawable.ic_search_white_24dp);

        ImageView settingsButton = (ImageView) findViewById(R.id.settingsButton);

        settingsButton.setImageDrawable(MarkerIcons.getScaledTintedDrawable(R.drawable.baseline_settings_24, 20));
        settingsButton.setOnClickListener(v -> toggleSetting());

        // A long press advances mode by one before cycleViewMode runs. setWorkState receives mode
        // as cycleViewMode leaves it.
        bottomPanel4.setOnLongClickListener(v -> {
            mode++;
            cycleViewMode();
            setWorkState(mode);
            return true;
        });
        bottomPanel4.setOnClickListener(v -> {

            // Only modes 1 to 4 react to a tap; any other value does nothing.
            if (mode == 1) showLocationInfo();
            else if (mode == 2) openRouteInfo();
            else if (mode == 4){
                // Needs firstInfoItem; a null snippet is passed as an empty string.
                if (firstInfoItem!=null)   showLookupSheet(firstInfoItem.getTitle(), firstInfoItem.getSnippet()!=null? firstInfoItem.getSnippet() : "", firstInfoItem.getPosition());
            }
            else if (mode == 3) openTrackInfo();
        });

        // Each mode button sets mode directly (2 route, 3 track, 1 boot, 4 marker) and then
        // follows the same two steps as the long press.
        fabModeRoute.setOnClickListener(v -> {
            mode = 2;
            cycleViewMode();
            setWorkState(mode);
        });
        fabModeAnchor.setOnClickListener(v -> {
            mode = 3;
            cycleViewMode();
            setWorkState(mode);
        });
        fabClose.setOnClickListener(v -> {
            mode = 1;
            cycleViewMode();
            setWorkState(mode);
        });
        fabFilter.setOnClickListener(v -> {
            mode = 4;
            cycleViewMode();
            setWorkState(mode);
        });

        // Runs after all listeners are attached, so the initial mode is applied to fully wired
        // views.
        cycleViewMode();
        refreshAll2();
    }

    private void showInterstitialAd() {
        MainActivity activity = this;
        // The load is posted to the UI thread, so this may be called from any thread.
        runOnUiThread(() -> {
            AppLog.debug("navshiptag", "AD SHOW openExternalInterstitial");
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(activity, adUnitId, adRequest, new InterstitialAdCallback(activity));
        });
    }


    private void updatePositionText() {
        try {

            if (currentLocation != null) {
                LatLng position = currentLocation.getPosition();

                infoLabel.setText(formatLongitudeText(position.longitude, false));
                detailView.setText(formatLatitudeText(position.latitude, false));

                formatLongitudeText(position.longitude, true);
                formatLatitudeText(position.latitude, true);

            } else {
                String string = getResources().getString(R.string.position_error);
                // Without a location only infoLabel changes; detailView keeps its previous text.
                infoLabel.setText(string);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void toggleSetting() {
        // The flag is saved before the redraw, so the stored setting matches the layout that is
        // shown.
        General.alternativeLayout = !General.alternativeLayout;
        General.save();
        updateRouteBar(true);
        reloadLastPage();
        updateControls();
        layoutMapPanels();

    }

    private void launchPurchaseFlow(final PurchaseRecord p) {

        com.android.billingclient.api.f_2 details = p.getDetails();

        // Logged at error level for every call, even when no flow starts.
        AppLog.error("navshipbilling", "Sku selected: " + details.b());
        // The flow starts only when billingClient is set and details.g() is non-empty with a
        // non-null a() on its first entry. Otherwise the call returns with no message. Only that
        // first entry is used.
        if (billingClient != null) {
            if (details.g() != null && !details.g().isEmpty()) {
                if (((com.android.billingclient.api.f_2.e_2) details.g().get(0)).a() != null) {
                    com.android.billingclient.api.c_2.b_2 productDetailsParamsList = com.android.billingclient.api.c_2.b_2.a().b(((com.android.billingclient.api.f_2.e_2) details.g().get(0)).a()).c(details).a();
                    List<com.android.billingclient.api.c_2.b_2> productDetailsParamsList2 = new ArrayList<>();
                    productDetailsParamsList2.add(productDetailsParamsList);
                    com.android.billingclient.api.c_2 billingFlowParams = com.android.billingclient.api.c_2.a().b(productDetailsParamsList2).a();
                    billingClient.b(this, billingFlowParams).c();
                }
            }
        }


    }

    public static void setActivity(MainActivity a) {
        MainActivity.activityRef = new WeakReference<>(a);
    }

    /**
     * True only while the referenced activity has not been collected.
     */
    static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

	// side: 0 = left, 1 = top, 2 = right, 3 = bottom
	public static int getSystemInset(int side){
		int result = 0;
		if(MainActivity.isActivityAlive()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				WindowInsets windowInsets = getInstance().getWindowManager().getCurrentWindowMetrics().getWindowInsets();
				Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
				Insets cutout = windowInsets.getInsets(WindowInsets.Type.displayCutout());
				Insets gestures = windowInsets.getInsets(WindowInsets.Type.systemGestures());
				if (side == 0) {
					result = (Math.max(insets.left, gestures.left)) + cutout.left;
				} else if (side == 1) {
					result = (Math.max(insets.top, gestures.top)) + cutout.top;
				} else if (side == 2) {
					result = (Math.max(insets.right, gestures.right)) + cutout.right;
				} else if (side == 3) {
					result = (Math.max(insets.bottom, gestures.bottom)) + cutout.bottom;
				}
			} else {
				Rect visibleRect = getInstance().getVisibleRect();
				if (side == 1) {
					result = visibleRect.top;
				} else if (side == 3) {
					result = visibleRect.bottom;
				} else if (side == 0) {
					result = visibleRect.left;
				} else if (side == 2) {
					result = visibleRect.right;
				}
			}
		}
		return result;
	}


	/**
	 * The weak reference can yield null once the activity is collected, so callers check
	 * isActivityAlive() first.
	 */
	static MainActivity getInstance() {
		return (MainActivity)MainActivity.activityRef.get();
	}

    /**
     * Only one toast is kept in the static field, and a new one cancels the previous one. Mode 0
     * uses the FAB colours, and any other value uses the accent colour with white text.
     */
    public static void showToast(Context context, final String message, int mode) {
        if (lastToast != null) {
            lastToast.cancel();  // Vorherigen Toast schließen, falls er noch aktiv ist
        }

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(24);

        lastToast = new Toast(context.getApplicationContext());
        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextSize(15);

        if (mode == 0) {
            shape.setColor(context.getResources().getColor(R.color.fab_color));
            textView.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            shape.setColor(context.getResources().getColor(R.color.fullscreen_ad_accent_color));
            textView.setTextColor(Color.WHITE);
        }

        // 240 of 255, so the background is slightly translucent.
        shape.setAlpha(240);

        textView.setBackground(shape);
        textView.setPadding(16, 16, 16, 16);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        lastToast.setDuration(Toast.LENGTH_LONG);
        lastToast.setView(textView);

        // The bottom offset is lower when the activity is not alive.
        int offset = 240;
        if (!MainActivity.isActivityAlive()) {
            offset = 130;
        }
        lastToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, DisplayUtils.pxToDp(offset));
        lastToast.show();
    }
}
