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
import android.location.LocationManager;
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
import app.map.ClusterLayer;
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
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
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
import de.valrovan.navship.components.ExternalStorage;
import de.valrovan.navship.activities.PremiumTrial;
import de.valrovan.navship.activities.PremiumDiscount;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyAccount;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.OfflineMaps;
import de.valrovan.navship.settings.POIFragment;
import de.valrovan.navship.settings.PremiumInfo;
import de.valrovan.navship.settings.QuickHelp;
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
    SensorEventListener compassListener;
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
    public ClusterLayer slipwayLayer;
    PowerManager powerManager;
    public Bitmap mapSnapshot;
    PowerManager.WakeLock wakeLock;
    public WearMessenger messageSink;
    public boolean destroyed = false;
    private boolean mapReady2 = false;
    public LatLng startLocation;
    public LatLng yellowHighlight;
    public AdView settingsRepo;
    int lastIndex;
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
    private boolean settingsOpen;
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
    public ArrayList<Marker> markerList;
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
    public MarkerManager markerManager;
    private StringBuilder weatherBuffer;
    private StringBuilder windBuffer;
    public LatLng lastLocation3;
    public ArrayList<TrackSegment> pathPoints;
    private ArrayList<TileOverlay> tileOverlays = new ArrayList<>();
    private String lastDestination = "";
    public boolean cameraFollowing = true;
    private float bearingDelta = 0;
    private LatLng centerLatLng = new LatLng(0, 0);
    private View overlayView;
    PolygonManager polygonManager;
    PolylineManager polylineManager;
    GroundOverlayManager groundOverlayManager;
    private LatLng lastAddressLocation;
    public ArrayList boatNames = new ArrayList();
    TileOverlay mapOverlay;
    public LatLng lastPosition;
    public ArrayList<Country> countryList;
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
    public ClusterLayer nfbLayer;
    public ClusterLayer weirLayer;
    public ClusterLayer marinaLayer;
    public ClusterLayer bridgeLayer;
    public ClusterLayer shoalLayer;
    public ClusterLayer marrekriteLayer;
    public ClusterLayer milestoneLayer;
    public ClusterLayer labelCollection;
    public ClusterLayer fuelStationLayer;
    public ClusterLayer floodgateLayer;
    public ClusterLayer berthLayer;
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
    public boolean isSatellite = false;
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
        compassListener = new SensorEventListener() {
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
                MapUtils.showDialog(builder.setAdapter(adapter, (dialog, which) -> {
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
                MapUtils.showDialog(builder.setAdapter(adapter, (dialog, which) -> {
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
                        MapUtils.showDialog(builder.setAdapter(adapter, (dialog, which) -> {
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
                this.bottomPanelView.setOnClickListener(view -> restartRoute());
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
                } catch (Exception e) {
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
            if (shareUri != null && !shareUri.toString().contains("chartshare.example/share/getRoute.php")) {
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
        if (sensorManager != null && compassListener != null) sensorManager.unregisterListener(compassListener);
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
        initWearMessenger();
        startClockTimer();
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
        // When disclaimerPending is true, the disclaimer is shown and init stops here with
        // initialized still false.
        if (General.disclaimerPending) {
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
            fabLock.setOnClickListener((v) -> this.setFollowMode(true));
            centerButton2.setOnClickListener((v) -> this.resetCamera());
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
                        if (isOfflineMapsOpen()) getOfflineMapsFragment().refresh();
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
                this.mapView.setOnGroundOverlayClickListener(this::drawAisOverlay);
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
                updateStartMarker();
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
                        handleLocation((Location) locationResult.getLocations().get(0));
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
        openSettings(AreaSelection.AreaSelectionFragment.class.getName(), getResources().getString(R.string.title_offline_maps), false, false, "ok");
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
            this.setTargetPoint(startPoint, this.router.findNearestWaypoint(startPoint, 20000D));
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
        Route.setActivity(this);
        VoiceAnnouncer.setActivity(this);
        AboutInfo.MoreInformationPreferenceFragment.setMainActivity(this);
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
        AreaSelection.AreaSelectionFragment.setMainActivity(this);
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
        AccountManager.setMainActivity(this);
        ExternalStorage.updateActivity(this);
        Storage.updateActivity(this);
        RoutesSettingsFragment.RoutesListFragment.setActivity(this);
        PremiumTrial.updateActivity(this);
        PremiumDiscount.updateActivity(this);
        HarborMarker.setActivity(this);
        NoticeMarker.setActivity(this);
        Vessel.setActivity(this);
        GaugeStation.setActivity(this);
        MapMarker.setActivity(this);
        CountryBorders.setActivity(this);
        BerthMarker.setActivity(this);
        RiverMarker.setActivity(this);
        AisReceiver.setActivity(this);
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
                    ErrorSubmission.ErrorPreferenceFragment.savedBitmap = image;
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

        // The delayed action runs on locationTimer, so the next call cancels it, and it clears
        // locationTimer itself, so the next call after it starts with no timer to cancel.
        locationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (locationTimer != null) locationTimer.cancel();
                locationTimer = null;
                loadNearbyStations(position);         // method on MainActivity
            }
        }, 5000);
    }

    private void scheduleRepositionAlt(final LatLng position) {
        // simple debounce: clear previous timer
        if (destinationTimer != null) {
            destinationTimer.cancel();
        }
        destinationTimer = new Timer();

        // Same pattern as scheduleReposition, but with destinationTimer, and it ends in
        // centerOnPosition.
        destinationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (destinationTimer != null) destinationTimer.cancel();
                destinationTimer = null;
                centerOnPosition(position);
            }
        }, 5000);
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
        trackButton = (FloatingActionButton) findViewById(R.id.trackButton);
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
            // refreshPending is set before updateMapPosition, so the redraw already sees warning
            // mode off.
            if (General.warningModeEnabled) builder.setNegativeButton(getResources().getString(R.string.prompt_exit), (dialog, which) -> {
                General.warningModeEnabled = false;
                General.warningModePending = false;
                app.map.Route.refreshPending = true;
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

                infoLabel.setText(formatLongitudeText(position.latitude, false));
                detailView.setText(formatLatitudeText(position.longitude, false));

                formatLongitudeText(position.latitude, true);
                formatLatitudeText(position.longitude, true);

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
        General.saveSettings();
        updateRouteBar(true);
        reloadLastPage();
        updateControls();
        layoutMapPanels();

    }

    private void launchPurchaseFlow(final PurchaseRecord p) {

        ProductDetails details = p.getDetails();

        // Logged at error level for every call, even when no flow starts.
        AppLog.error("navshipbilling", "Sku selected: " + details.getName());
        // The flow starts only when billingClient is set and details.getSubscriptionOfferDetails() is non-empty with an
        // offer token on its first entry. Otherwise the call returns with no message. Only that
        // first entry is used.
        if (billingClient != null) {
            if (details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
                if (details.getSubscriptionOfferDetails().get(0).getOfferToken() != null) {
                    BillingFlowParams.ProductDetailsParams productDetailsParamsList = BillingFlowParams.ProductDetailsParams.newBuilder().setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken()).setProductDetails(details).build();
                    List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList2 = new ArrayList<>();
                    productDetailsParamsList2.add(productDetailsParamsList);
                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList2).build();
                    billingClient.launchBillingFlow(this, billingFlowParams).getResponseCode();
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
	public static MainActivity getInstance() {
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
        if (isActivityAlive() && getInstance().fusedLocationClient != null) {
            LatLng myLocation = getInstance().getTargetPosition();

            if (myLocation != null) {
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(myLocation.latitude);
                location.setLongitude(myLocation.longitude);
                getInstance().runOnUiThread(() -> getInstance().applyLocationUpdate(location));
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
            fetchWind();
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
                && cameraTarget != null
                && mapView != null) {

            // Only move the camera once heading or position changed noticeably
            if (Math.abs(heading - bearingDelta) >= 0.25f ||
                    GeoUtils.distanceMeters(centerLatLng, cameraTarget) >= 1.0f) {
                float tiltValue = General.tilt ? 67.5f : 0f;
                CameraPosition cp = new CameraPosition.Builder()
                        .target(cameraTarget)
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
                centerLatLng = cameraTarget;
                CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cp);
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
            if (fabCenter != null && voiceAnnouncer != null) {
                fabCenter.setImageResource(voiceAnnouncer.isEnabled()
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
    private void drawAisOverlay(GroundOverlay boatMarker) {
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

            MyBoat.boatName = name;
            // The cast keeps only the low 8 bits, so type values outside -128..127 wrap.
            MyBoat.boatType = (byte) type;
            MyBoat.length = toCents(settingsBoat.getDouble("length"));
            MyBoat.boatHeight = toCents(settingsBoat.getDouble("height"));
            MyBoat.boatWidth = toCents(settingsBoat.getDouble("width"));
            // Divides by 1.852 (km per nautical mile), turning km/h into knots. For example, 18.52
            // becomes 10.
            MyBoat.averageKnots = (settingsBoat.getDouble("speed") / 1.852);
            MyBoat.fuelType = settingsBoat.getString("fuel");
            MyBoat.consumption = settingsBoat.getInt("consumption");
            MyBoat.fuelTank = settingsBoat.getInt("tank");
            // Only 1 enables dynamic fuel; any other number disables it.
            MyBoat.dynamicFuel = (settingsBoat.getInt("dynamicFuel") == 1 ? true : false);
            MyBoat.currentFuelPercent = settingsBoat.getDouble("currentFuel");

            MyBoat.circularAmount = settingsBoat.getInt("amountCircles");
            MyBoat.circularSteps = settingsBoat.getInt("distanceCircles");

            updateBoatMarker(true, null);
            accumulateDistance(0, true);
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
    /**
     * Untagged overlays are ignored. The tag text is shown as the dialog message.
     */
    private void showOverlayInfo(GroundOverlay overlay) {
        if (overlay.getTag() != null) {
            String tag = overlay.getTag().toString();
            showErrorDialog(tag);
        }
    }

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

        CursorAdapter adapter = new SimpleCursorAdapter(this,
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
                entry.setTemperatureKelvin(mainObj.getDouble("temp_max"));
                entry.setMinTemperatureKelvin(mainObj.getDouble("temp_min"));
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

                    if (MyBoat.boatName.isEmpty()) {
                        updateBoatName(name);
                    }

                    if (MyBoat.boatName.equalsIgnoreCase(name)) {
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
    /**
     * Does nothing once the activity is gone. Layer visibility is copied from General. Sprit needs
     * both the setting and an active premium. Layers are disposed after all flags are set.
     */
    public void applySettings() {

        if (isActivityAlive()) {
            runOnUiThread(() -> {
                if (router != null) {
                    router.clearTrackingOverlays(false);
                }
                getInstance().setBerthsVisible(General.showBerths);
                getInstance().setFloodgatesVisible(General.showFloodgates);
                getInstance().setMarinasVisible(General.showMarinas);
                getInstance().highlightFacilities(General.showSlipways);
                getInstance().setLabelsVisible(General.showLabels);
                getInstance().setMilestonesVisible(General.showMilestones);
                getInstance().setNfbsVisible(General.showNfbs);
                getInstance().setHeightsVisible(General.showHeights);
                getInstance().highlightPorts(General.sprit && getInstance().isPremiumActive());
                getInstance().disposeLayers();
                getInstance().updateStartMarker();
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
                com.google.maps.android.data.kml.KmlLayer document = new com.google.maps.android.data.kml.KmlLayer(mapView, stream,
                        getApplicationContext(), markerManager, polygonManager,
                        polylineManager, groundOverlayManager, null);

                if (kmlOverlays == null) {
                    kmlOverlays = new ArrayList();
                }
                KmlLayer result = new KmlLayer(document);
                AppLog.error("navshipkml", "OK");

                LatLngBounds.Builder bounds = new LatLngBounds.Builder();

                document.addLayerToMap();

                try {
                    AppLog.error("navshipkml", "TRY " + document.getContainers().toString());
                    for (KmlContainer folder : (Iterable<KmlContainer>) document.getContainers()) {
                        AppLog.error("navshipkml", "Container A " + folder.getProperty("name"));
                        for (KmlContainer sub : (Iterable<KmlContainer>) folder.getContainers()) {
                            AppLog.error("navshipkml", "Container B " + sub.getProperty("name"));
                            try {
                                for (KmlPlacemark placemark : (Iterable<KmlPlacemark>) sub.getPlacemarks()) {
                                    Geometry geom = placemark.getGeometry();
                                    AppLog.error("navshipkml", "GEOMETRY: " + geom.getGeometryType());
                                    if (geom instanceof KmlLineString) {
                                        for (LatLng latLng : (List<LatLng>) ((KmlLineString) geom).getGeometryObject()) {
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
    final void processSkuDetails(BillingResult billingResult, QueryProductDetailsResult result) {
        try {
            AppLog.error("navshipbilling", "sku check");
            if (result == null) {
                AppLog.error("navshipbilling", "Error getting Sku!");
                General.lastSyncCount = billingResult.getResponseCode();
            } else {
                List<ProductDetails> skuList = result.getProductDetailsList();

                if (!skuList.isEmpty()) {
                    AppLog.error("navshipbilling", "sku amount: " + skuList.size());
                    AppLog.error("navshipbilling", "billingResult code: " + billingResult.getResponseCode());

                    for (ProductDetails skuDetails : skuList) {
                        PurchaseRecord item = toPurchaseItem(skuDetails);

                        if (item != null) {
                            PurchaseRecord.register(item);
                            AppLog.error("navshipbilling", "Add sku: " + skuDetails.getTitle() + ", " + skuDetails.getDescription()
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

    /**
     * Sets the highlight on every polygon of every route point, then refreshes once. Any
     * exception, including a failed cast to FacilityMarker, is printed and swallowed, and the
     * refresh is skipped.
     */
    public void highlightFacilities(boolean show){
        try{
		for(Object o: getRoutePoints()){
			NavPoint p = (NavPoint) o;
			if( p.hasPolygons() ) {
                for (Object pol : p.getPolygons()) {
                    ((FacilityMarker) pol).setHighlighted(show);
                }
            }
		}
		// One refresh after all highlight changes, not one per marker.
		FacilityMarker.refresh();
		}catch(Exception er){er.printStackTrace();}
    }

    /**
     * Clears both labels, then fills them for the current mode. Does nothing if either view is
     * still null. Catches OutOfMemoryError as well as exceptions, so a failure only leaves the
     * labels partly filled.
     */
    public void updateInfoLabels(){
		try{
		if( infoLabel==null || detailView==null){ return; }
			
			//reset
			infoLabel.setText("");
			detailView.setText("");

           cycleViewMode();

            //Set Fab color
            updateFabColors();

            updateStatusText();        


            StringBuilder sb = new StringBuilder();

            if(mode==3 && tracker!=null){
                String wayRecording = getResources().getString(2131952717);
                sb.append(wayRecording);
				sb.append(": ");
				
				// sb still holds the duration text after this, so it must be cleared before the
				// distance line is built.
				infoLabel.setText(sb.append(AppState.formatDuration(this,tracker.getDuration(),MyBoat.travelRestrict)).toString());

                float dst = tracker.getTotalDistance();
                    sb.setLength(0);
                    sb.append(getResources().getString(2131951918)); sb.append(": "); sb.append(AppState.formatDistance( dst ));
                    detailView.setText(sb.toString());
				}
				
			if((mode==2)  && targetMarker!=null && targetMarker.isVisible() && router!=null &&  router.getCurrentRoute()!=null){
				
        		// On the UI thread this runs at once, before the distance block below clears sb.
        		// From another thread it runs later, against whatever sb then holds.
        		runOnUiThread(()->{
				
				Route r = null;
				
				// selectedIndex -1 means the whole route. Otherwise sub-routes are merged up to
				// that index. An index at or past the sub-route count leaves r null and the label
				// empty.
				if(selectedIndex == -1){//get total
                        r = router.getCurrentRoute();
					 } else if(selectedIndex < router.getCurrentRoute().getSubRoutes().size()) {
						r = router.getCurrentRoute().mergeUpTo(selectedIndex);
					}

					if(r != null){
	            		String label = getResources().getString(2131951723);
                		sb.append(label); sb.append(": "); sb.append(RouteInfo.RouteInfoFragment.getTravelTimeFormated(r));
					
					
                    infoLabel.setText(sb.toString());
					
					}

				});
					
					//get total
					
					Route r = null;
					
					if(selectedIndex == -1){
                        r = router.getCurrentRoute();
					} else if(selectedIndex < router.getCurrentRoute().getSubRoutes().size()) {
						
						r = router.getCurrentRoute().mergeUpTo(selectedIndex);
					}
					
					if(r!=null ){
						// The second argument is true only for the whole route (selectedIndex -1).
						double dst = RouteCalculator.routeLength(r, selectedIndex < 0);
                    	sb.setLength(0); sb.append(getResources().getString(2131951918)); sb.append(": "); sb.append(AppState.formatDistance( dst ));
                    	detailView.setText(sb.toString());
					}
				}
				
				if(mode==1){
					updatePositionText();
				}
				
			if(mode==4 ){
			
				ArrayList data = getInfoLines();
			
					if(data!=null){
						sb.setLength(0);
						  if (!data.isEmpty()) {
								
								// The icon is chosen by comparing the first line with localized
								// strings, so matching follows the active locale. Anything
								// unmatched gets the default icon.
								String ln1 = (String) data.get(0);
                                if(fabFilter!=null) {
                                    if (ln1.equals(getResources().getString(2131951982))) {
                                        setFilterIcon(2131231013);
                                    } else if (ln1.equals(getResources().getString(2131952777))) {
                                        setFilterIcon(2131231162);
                                    } else if (ln1.equals(getResources().getString(2131952675))) {
                                        setFilterIcon(2131231164);
                                    } else if (ln1.equals(getResources().getString(2131952146))) {
                                        setFilterIcon(2131231092);
                                    } else if (ln1.equals(getResources().getString(2131951762))) {
                                        setFilterIcon(2131230914);
                                    } else {
                                        setFilterIcon(2131230877);
                                    }
                                }
								sb.append(ln1);
								
								}
								
								// A second line, when present, replaces the first as the label
								// text. The first line is then used only to pick the icon.
								if(data.size()>1){

									sb.setLength(0);
									sb.append((String) data.get(1));
								
								}
								
								
								infoLabel.setText(sb.toString());
								
								
								//Set long text
							
								StringBuilder val = appendAddressParts(data, sb);
							
								detailView.setText(val.toString());

							}

					}

				updateInfoViews();
				
			} catch(Exception e){	
				e.printStackTrace();
			} catch(OutOfMemoryError oome){
				oome.printStackTrace();
			}
			
    }


/* Check memory */
public long getAvailableMemory() {
    // Result is in units of 1000 bytes, not 1024. For example, 2,000,000,000 available bytes
    // returns 2,000,000.
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(memInfo);

    // Available memory in bytes divided by 1000
    return memInfo.availMem/1000;
}
      public String getStoragePath(){
		 
		 // The alternate path is used only when enabled and non-empty, and always gets a trailing
		 // slash: "/sdcard/tiles" becomes "/sdcard/tiles/". dataDirectory is returned as stored.
		 if(General.useSecondPath && !General.secondTilePath.isEmpty()){
			 return  (General.secondTilePath.endsWith("/") ? General.secondTilePath : General.secondTilePath+"/");
		 }
		
		 return dataDirectory;
	 }
	 
	 public boolean checkStoragePermission(int requestCode){
		  // Check for storage permission 
		  if( Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			  return true;
		  }

		  if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The request is asynchronous. Returning false tells the caller to wait for the
                // permission result that carries requestCode.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                showMessage(getResources().getString(2131952292));
                return false;
            }
        
       return true;
	  }

/**
 * Same pattern as highlightFacilities, for the routes of each route point, cast to PortMarker.
 */
public void highlightPorts(boolean show){
    try{
          for(Object o: getRoutePoints()){
              NavPoint p = (NavPoint) o;
              if(p.hasRoutes()) {
                  for (Object pol : p.getRoutes()) {
                      ((PortMarker) pol).setHighlighted(show);
                  }
              }
          }
          PortMarker.refreshMapMarker();
        }catch (Exception ex){
            ex.printStackTrace();
        }
	}

    @Override
    protected void attachBaseContext(Context context) {
        // The locale wrapper must be in place before super, so resources resolve through it from
        // the start.
        Context newContext = LocaleHelper.onAttach(context);

        super.attachBaseContext(newContext);
    }

    public void applyCameraUpdate(GoogleMap ctrl, CameraUpdate update) {
        ctrl.moveCamera(update);
    }

    public void showPremiumInfo(String reason){
        AppLog.error("navshippremiuminfo","Show: "+reason);

		openSettingsFragment(PremiumInfo.PremiumInfoFragment.class.getName(),
                            getResources().getString(2131951998), true, false);//Show premium info


    }

		public void enableFollowing(){
		    followPosition = true;

            if(tracker!=null) {
                // Adds a track point at the moment following starts, before the view refresh.
                tracker.addDefaultPoint();
            }

		    refreshViews();

        }

		
public void repositionBottomPanel(){

		if(bottomPanelView==null || bottomPanel==null || layoutA==null || infoPanel==null){return;}
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // The panel may sit in either parent. addView throws if the view still has a parent, so it
        // is removed from both first; removing from the parent that doesn't hold it has no effect.
        layoutA.removeView(bottomPanelView);
		infoPanel.removeView(bottomPanelView);
		
		
		if(!isWideScreen()) {
      
			    infoPanel.addView(bottomPanelView);
			
				params.bottomMargin = Math.round(DisplayUtils.dpToPx(8));
				params.addRule(RelativeLayout.ABOVE, R.id.infoBbar);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
			}else {
    
			    layoutA.addView(bottomPanelView);
				// Centers the view vertically on bottomPanel, plus 10dp. Example: panel 120 px and
				// view 40 px give 60 - 20 + 10dp. Both heights are 0 before the first layout pass.
				params.bottomMargin = bottomPanel.getHeight()/2 - bottomPanelView.getHeight()/2 + Math.round(DisplayUtils.dpToPx(10)); 
				params.addRule(RelativeLayout.START_OF, R.id.distanceLabel);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.setMarginEnd(Math.round(DisplayUtils.dpToPx(20)));
				
			}
			

			bottomPanelView.setLayoutParams(params);

			
		}
    


    /**
     * If a watch is already running, the message is shown but the watch still restarts with the
     * current position.
     */
    public void startAnchorWatch(){

        //if already started show info
        if(isAnchored()){
            showMessage(getResources().getString(2131952778));
        }
        //Set anchor file
        String anchorPath = this.getFilesDir().getPath();
        anchorPath += "/anchorwatch.set";
        AnchorWatchService.settingsPath = anchorPath;

        AnchorWatchService.saveAnchorPosition(currentPosition);

        anchorWatchActive = true;
		AnchorWatchService.alarmCanClose = false;

        AnchorWatchService.hasAnchorPosition = true;

        // Stops any earlier service instance before a new one is started.
        if(anchorServiceIntent!=null){
            stopService(anchorServiceIntent);
        }

        // Two 200 ms delays separate stopping and starting. Liveness is checked before the intent
        // is built, because the activity may have gone away during the wait.
        runDelayed(200, () -> {
            if(!isActivityAlive()){return;}

            anchorServiceIntent = new Intent(getInstance(), anchorWatchClass);
            AppLog.error("NAVSHIPANCHOR", "start foreground service main");

                runDelayed(200, () -> {

                try {
                    // Any failure to start the service is reported to the user and printed. The
                    // flags set above stay true.
                    startForegroundService(anchorServiceIntent);

                    showMessage(getResources().getString(2131951702));

                    refreshViews();

                } catch (Exception error) {

                    showMessage(getResources().getString(2131951945));

                    error.printStackTrace();
                }
            }, true);
        }, true);
    }


    public ArrayList getObstacles(){
        return obstacleList;
    }

    public void purchaseProduct(String skuCode){

        PurchaseRecord sd = PurchaseRecord.findByProductId(skuCode);
        if(sd!=null){

            try {
                // Keeps only the digits of the token: "ab12c3" gives 123. No digits, or a value
                // above 2147483647, fails parsing; that is logged and skuNumber keeps its old
                // value.
                String num = sd.getPurchaseToken().replaceAll("\\D", "");
                skuNumber = Integer.parseInt(num);
            }catch(Exception err){AppLog.error("navshipbilling", "Sku parse error!");err.printStackTrace();}

            if(sd.isAcknowledged()) {
                showMessage(getResources().getString(2131951700));return;
            }else{

                AppLog.error("navshipbilling", "PURCHASING: "+skuCode);

                // Set before the flow starts, so a result arriving early already sees a purchase
                // in progress.
                purchasePending = true;
				
				launchPurchaseFlow(sd);
            }

        }else{
            AppLog.error("navshipbilling", "Error Purchasing "+skuCode);

            if(!PremiumInfo.showPremiumStatus(false)){
                showToast(2131951965);
            }
        }
    }

    public boolean isBasicAccess(){
        // True during the first three starts, unless collisionCheckEnabled is set.
        return (General.statisticStarts <= 3 && !collisionCheckEnabled);
    }

    public void  updateWeather(LatLng latlng){

        dismissDialog2();

        if(!isPremiumActive()) {
            showPremiumInfo("initMarkerDecisionListView");//view Premium info
            return;
        };
        // Falls back to the current position. With neither available, nothing happens.
        if(latlng==null){latlng=currentPosition;}
        if(latlng==null){return;}


        // Near the last fetch point, the cached buffer is parsed again and no request is made.
        if(isNearLastLocation(latlng)){
            parseWeather( weatherBuffer );
            return;
        }


        if(General.offline){return;};

        // latlng is reassigned above, so the lambda needs this effectively final copy.
        LatLng position = latlng;
		
		runDelayed(1000, () -> {

            String req ="https://marinedata.example/getweather.php?lat="+position.latitude+"&lon="+position.longitude; 
		
			AppLog.error("navshipweather", "URL: "+req);

            if (req.equalsIgnoreCase("")) {
				
                showMessage(getResources().getString(2131951956));
                return;
            }

            try {

                URL url = new URL(req);


                BufferedReader bf = new BufferedReader(new InputStreamReader(url.openStream()));

                StringBuilder sb = new StringBuilder();

                String temp2 = "";

                try {
                    while ((temp2 = bf.readLine()) != null) {

                        sb.append(temp2);//Wetterdaten einsammeln
                    }
                } finally {
                    bf.close();
                }

                // Buffer and time are stored only after parsing returns. Only IOException is
                // caught here.
                parseWeather(sb);

                weatherBuffer = sb;
                lastWeatherTime = System.currentTimeMillis();

            } catch (IOException io) {

                AppLog.error("navshiptag", "Error 1001: " + io.getMessage());

                showMessage(getResources().getString(2131951955));
            }
        },false);

			
    }



    public void moveCameraTo(LatLng latLng, float zoom, String address) {

       if (latLng == null || mapView == null) return;

        try {
			// Route tracking is reset before the camera moves.
			resetRouteTracking(false);
			
            CameraPosition camPos = new CameraPosition.Builder().zoom(zoom).target(latLng).build();
            CameraUpdate update = CameraUpdateFactory.newCameraPosition(camPos);
            mapView.moveCamera(update);

            if(address!=null && !address.isEmpty()) {
                NavPoint p = router.findNearestWaypoint(latLng,20000.0);
                if(p!=null) {
                    lookupAddress(p, latLng, address);
                }
            }

            //set temporary marker...
            showTemporaryMarker(latLng);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void openAppStore(){

        openAppStorePage(getApplicationContext());
    }
	
public void fitCameraToRoutes() {

        if (!isActivityAlive() || !getInstance().isMapAvailable()) return;
		
		resetRouteTracking(true);
		
		animateToTarget();
	    
        // If nothing is included below, build() throws IllegalStateException, which the catch
        // absorbs.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (lastLocation3 != null) {
            builder.include(lastLocation3);
        }

        if (currentPosition2 != null) {
            builder.include(currentPosition2);
        } 
		
		if(shouldShowMarkerOverlay() && currentLocation!=null){

			builder.include(currentLocation.getPosition());
        }

        // Without a route only the positions above are fitted.
        if (router != null && router.getCurrentRoute() != null) {
            ArrayList<LatLng> points = router.getCurrentRoute().getLatLngs();
            for (LatLng point : points) {
                builder.include(point);
            }
        }
		
       try {
		   // Padding in pixels: 80, or 220 on screens taller than 720 px.
		   int pad = 80; if(getDisplayMetrics2().heightPixels > 720){pad = 220;}
           CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), pad);
		   
		   addTileOverlay(mapView, cameraUpdate);
		  
		  if(currentPosition!=null)
		   {
					router.updateRouteDisplay(currentPosition);
					reloadLastPage();
		    }
		   
		}catch(Exception er){er.printStackTrace();}
    }


	
public void updateDistanceLabel2(){
	
	try{
	
	if(bottomOverlay!=null){
	
	// Wide layouts split the width into 6 parts, others into 4. On a 1080 px screen the overlay is
	// 1080/4 = 270 px wide.
	panelDivisor = isWideScreen() ? 6:4;
	 RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) bottomOverlay.getLayoutParams();
	params2.width =  getDisplayMetrics2().widthPixels / panelDivisor ;
	bottomOverlay.setLayoutParams(params2);
	}

	if(distanceLabel!=null && mapView!=null){
		
		VisibleRegion region = mapView.getProjection().getVisibleRegion();
		
		if(region!=null){
			
			double lookup_radius = GeoUtils.getDistance(region.nearLeft, region.nearRight);
			
			// Scales the span to the overlay's share of the width. Example: 8000 / 4 = 2000, which
			// falls in 1000..10000 and so gets precision 10.
			lookup_radius /= panelDivisor;//for horizonzal panel
			
			int prec = (lookup_radius >= 1000 && lookup_radius <= 10000) ? 10 : 1;
		
			distanceLabel.setText(AppState.formatDistancePrecise(lookup_radius,prec));
		}

		}
		
	} catch(Exception er){
		er.printStackTrace();
	}
	
}

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		// Every touch counts as activity and resets the idle counter.
		touchActive = true;
		idleTicks = 0;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            //Close navigation drawer by touching outside
		if(drawerFragment!=null && drawerFragment.isDrawerOpen()){
		
			Rect outRect = new Rect();
			drawerFragment.getView().getGlobalVisibleRect(outRect);
			
			// Check if the motion event's coordinates are outside the bounds of navDrawer
            if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
				closeNavigationDrawer();//hide drawer
            }
		}
		
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer){
        // Records which map renderer the SDK chose. Other values change nothing.
        switch (renderer) {
            case LATEST:
                isSatellite = false;
                AppLog.error("NavShipMapsSDK","The LATEST version of the renderer is used.");
                break;
            case LEGACY:
                isSatellite = true;
                AppLog.error("NavShipMapsSDK","The LEGACY version of the renderer is used.");
                break;
            default:
                break;
        }
    }

	public void hideBannerAd(String btn){

		AppLog.debug("navshippremium","closeBannerAd: "+btn);
		
		// Views may only change on the UI thread, and callers may be on other threads. INVISIBLE
		// keeps the container's layout space.
		runOnUiThread(() -> {
			
			if(bannerContainer!= null){
			
			bannerContainer.removeAllViews();
			bannerContainer.setVisibility(View.INVISIBLE);
			
			}
		
		});

		
	}

    public  void moveCameraWithZoom(LatLng latLng, String address) {

       if (latLng == null || mapView == null) return;

        // Keeps the camera's current zoom value while moving.
        moveCameraTo(latLng, mapView.getCameraPosition().zoom, address);
    }


    public void updateViewBounds(boolean forceAction) {

        if (General.showAllMarkersOnMap) {

            if (viewBounds != null && lastZoom != 0) {

                // Rebuilds only when forced, on first use, when the center has moved more than
                // 400, or when zoom changed by more than 1 (12 to 13.5 triggers, 12 to 12.8 does
                // not).
                if (forceAction || lastLatLng == null || lastBoundsZoom == 0f
                        || GeoUtils.distanceMeters(lastLatLng, viewBounds.getCenter()) > 400
                        || Math.abs(lastBoundsZoom - lastZoom) > 1) {
                    lastBoundsZoom = lastZoom;
                    lastLatLng = viewBounds.getCenter();
                    clearOverlays2();
                    visibleRoutes = getRoutesInBounds(viewBounds, lastZoom);
                }
            }

        } else {
            clearOverlays2();
        }

        // Settings are applied on every call, whether or not the overlays were rebuilt.
        applySettings();
    }

    public void fetchWind() {
        // Early exit if already fetching or disabled
        if (windFetching || !General.showWind) {
            return;
        }

        AppLog.debug("navshipwind", "> Get wind called");

        try {
            if (currentPosition != null) {
                // Check if existing wind data is still valid
                if (lastWindLatLng != null &&
                        GeoUtils.distanceMeters(lastWindLatLng, currentPosition) < 1000 &&
                        isRecentlyUpdated()) {
                    parseWind(windBuffer);
                    AppLog.debug("navshipwind", "> Read wind from buffer");
                    return;
                }

                // Update last wind location
                lastWindLatLng = currentPosition;
            }


        if(General.offline){return;}

			AppLog.debug("navshipwind","> !OFFLINE");
		
        // Fetch wind in background
        runDelayed(1000, () -> {

            windFetching = false;
            
			AppLog.debug("navshipwind","> try wind update");


			// Checked again after the delay, since the setting or position may have changed while
			// waiting.
			if(General.showWind && currentPosition != null) {

                AppLog.debug("navshipwind", "> LOC OK");

                String windUrl = "https://marinedata.example/getwind.php?lat="+currentPosition.latitude+"&lon="+currentPosition.longitude;

                AppLog.debug("navshipwind", ">> request url: "+windUrl);
				try { //Get Wind Data
                     URL startUrl = new URL(windUrl);

                     AppLog.debug("navshipwind", "> url called");
                    BufferedReader bf = new BufferedReader(new InputStreamReader(startUrl.openStream()));

                    StringBuilder buffer = new StringBuilder();
                    String temp = "";
                    try {
                        while ((temp = bf.readLine()) != null) {
                            buffer.append(temp);//Wetterdaten einsammeln
                        }
                    } finally {
                        bf.close();
                    }

                    // Stored before parsing. A parse error is caught below and logged, and the raw
                    // data stays cached.
                    windBuffer = buffer;
                    lastWindTime = System.currentTimeMillis();

                        parseWind(buffer);

                    }catch (IOException io) {
                       AppLog.error("navshiptag","Error: "+io.getMessage());
                    }catch(Exception err){
                        AppLog.error("navshiptag","Common error: "+err.getMessage());
                    }
			  }
			  
				},false);

        } catch (Exception ex) {
            ex.printStackTrace();
            windFetching = false;
        }
    }
	
	public void showExitRatingDialog(){
		 MainActivity win = this;
		
		MapUtils.showDialog(new AlertDialog.Builder(new ContextThemeWrapper(win, 2132017163))
							.setTitle(getResources().getString(2131952101))
							.setMessage(getResources().getString(2131952010))
							.setNegativeButton(2131952415, (dialog,which)->{
								// Negative button leaves the app. Positive opens the rating dialog
								// instead.
								win.finish();
							})
							.setPositiveButton(2131952279, (dialog,which)->{


                                        win.openAppStore();
							}).setIcon(2131231047));
		
	
	}

    public void updateBoatMarker(){

        if(currentLocation==null){return;}

        currentLocation.setIcon(BitmapDescriptorFactory.fromResource(MyBoat.getBoatIcon()));


    }
	
    public void loadMarrekriteList(){


        //Default markers from asset file

        AppLog.debug("navshipmarre", "check");

        // Loads once: only while the list is empty and the map exists.
        if((marrekriteList==null || marrekriteList.isEmpty()) && mapView!=null) {
            marrekriteList = new ArrayList();

            AppLog.debug("navshipmarre", "init");
			
	
		try {
		
		
		    if (isActivityAlive()) {
			BufferedReader bf = new BufferedReader(  new InputStreamReader(  getInstance().getAssets().open("setting/marrekrite.ngpx")));

            // A non-null start value so the loop runs at least once. The loop ends on the break at
            // end of file.
            String temp = "...";
            while (temp!=null) {

            try{
                temp = bf.readLine();
                if(temp==null){break;}
                // An empty line skips to the next line. If that is the end of file, split fails,
                // the inner catch logs it, and the loop then exits because temp is null.
                if(temp.equalsIgnoreCase("")||temp.equalsIgnoreCase("\r\n")){temp = bf.readLine();}

                String[] ln = temp.split(";");

                // Each line is split on ';' into one spot. A line that fails is logged and skipped
                // without stopping the load.
                MooringSpot m = new MooringSpot(ln);
                
                marrekriteList.add(m);
			
				} catch (Exception er) {
					er.printStackTrace();
					AppLog.debug("navshipmarre","Marrekrite inner "+er.getMessage());
				}
            }
		    }


        } catch (Exception ex) {
            ex.printStackTrace();
			AppLog.debug("navshipmarre","Marrekrite outer "+ex.getMessage());
        }

    }

        if(General.marrekriteEnabled) {

            for (Object o : marrekriteList)
            {
                MooringSpot m = (MooringSpot) o;
                m.updateOnMap(true);
            }
			
			MooringSpot.refresh();
			
        }else{
            refreshOverlay();
        }
    }


    public void onPositionChanged(LatLng latLng){

        if (currentLocation != null) {

            // Distance is measured from the old marker position, so it must come before the marker
            // is moved.
            double distance = GeoUtils.getDistance(currentLocation.getPosition(), latLng);

            // Steps of 2500 or more are left out of the statistics as position jumps.
            if(distance < 2500) {
                General.statisticDistance += distance;
                accumulateDistance(distance, false);
            }

            currentLocation.setPosition( latLng);

            // currentPosition2 follows the position only while there is no boatMarker.
            if(boatMarker==null) {
                currentPosition2 = latLng;
            }
        }

        updateMarkers(false,  latLng);

		if(bearingLayer!=null){
		
			bearingLayer.setPosition(latLng);
		}
			
        if(destinationMarker!=null){
			destinationMarker.setPosition(latLng);			  
		}
			
			
		if(gpsProvider!=null){
			gpsProvider.setPosition(latLng);
		}		
 

        handlePoiTap(latLng, true);
    }

  /**
   * Rebuilds pathPoints from scratch on every call, grouping routes by display name. Any exception
   * is logged and swallowed, which can leave pathPoints only partly filled.
   */
  public void addWaterwayLabels() {
    try {
      pathPoints = new ArrayList();
      if (router != null) {
        ArrayList routes = router.getRoutes();

        for (int i = 0, size = routes.size(); i < size; i++) {
          Route route = (Route) routes.get(i);

          if (route != null) {
            // (1) Gewichtung für die Karten hinzufügen
            if (route.getDataSource() != null && route.getDataSource().getItems() != null) {
              ArrayList countries = route.getDataSource().getItems();

              for (int j = 0, csize = countries.size(); j < csize; j++) {
                Country country = (Country) countries.get(j);
                if (country != null) {
                  // Every country of the route's data source gets the full route length added, so
                  // a route spanning two countries weighs on both.
                  double weight = route.computeLength(false, false);

                  country.addWeight(weight);
                }
              }
            }

            // (2) Nach dem Gruppennamen suchen
            TrackSegment item = findItemByName(route.getDisplayName());
            if (item != null) {
              item.addItem(route);
            } else {
              // A new group takes its label from the route type and its distance from this first
              // route only. Later routes with the same name join through addItem.
              item = new TrackSegment(route);
              item.setLabel(String.valueOf(route.getType()));

              double distance = route.computeLength(false, false);
              item.setTotalDistance(distance);
              pathPoints.add(item);
            }

            // On first launch, routes are only grouped and no map labels are placed.
            if (firstLaunch) {
              continue;
            }

            // (3) skip if no points for this route
            ArrayList points = route.getPoints();
            if (points == null) {
              continue;
            }

            boolean hasVisibleLabel = false;
            double totalDistance = 0;
            NavPoint previous = null;

            for (Object entry : points) {
              NavPoint point = (NavPoint) entry;
              // Routes with fewer than two points get a label at every point. Otherwise a label
              // lands on the point after the one that set hasVisibleLabel.
              if (hasVisibleLabel || route.getPoints().size() < 2) {
                AppLog.debug("LABELNAV", route.getDisplayName());

                NavPoint current = point;

                // Markers are added on the UI thread. current is captured so each posted task
                // keeps its own point.
                runOnUiThread(() -> {
                  SimpleMarker marker = new SimpleMarker(route.getDisplayName(), current.position);

                  labelCollection.addMarker(marker);
                });

                hasVisibleLabel = false;
              }

              if (previous == null) {
                hasVisibleLabel = true;
              }

              if (previous != null) {
                totalDistance += point.distanceToNode(previous);
              }

              // Every 50 km we show a label
              if (totalDistance > 50 * 1000) {
                totalDistance = 0;
                previous = null;
                hasVisibleLabel = false;
              } else {
                previous = point;
              }
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.error("navshiptag", "Waterways add label error: " + e.getMessage());
    }
  }

  /**
   * Returns nothing when there is no router or the zoom is at most zoomThreshold - 3.
   */
  public ArrayList getRoutesInBounds(LatLngBounds region, float zoomLevel) {
    if (router == null || !(zoomLevel > app.map.Route.zoomThreshold - 3)) {
      return new ArrayList();
    }

    LatLng fixedPoint = region.getCenter();

    // find best path points within screen dimensions
    double optimizedDistance = GeoUtils.distanceMeters(region.northeast, region.southwest) / 2.0D;
    if (optimizedDistance < 400) {
      optimizedDistance = 400;
    }

    return router.findWaypointsWithin(fixedPoint, null, optimizedDistance, -1, false);
  }

  public void loadBannerAd() {
    runOnUiThread(
        () -> {
          AppLog.debug("navshippremium", "loadBannerAd");

          if (!isPremiumActive() && bannerContainer != null) {
            AppLog.debug("navshippremium", "> valid to load");

            applyViewLayouts();

            bannerContainer.setOnClickListener((v) -> showPremiumInfo("loadBannerAd by relative layout"));

            // Cancelling the old timer keeps only one banner load pending, 30 s after the latest
            // call.
            if (bannerTimer != null) bannerTimer.cancel();

            bannerTimer = new Timer();

            BannerAdLoadTask newTask = new BannerAdLoadTask(this);

            bannerTimer.schedule(newTask, 30000); // 30 sec
          }

          // The stage is raised to 4 whether or not premium is active.
          if (General.stage < 4) {
            setStage("4");
          }
        });
  }

  public void showCoordinateDialog(LatLng pos, String text) {
    AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163));
    String coords = formatLongitudeText(pos.latitude, true) + " " + formatLatitudeText(pos.longitude, true);
    b.setMessage(coords);
    b.setTitle(text);

    // BUTTONS
    b.setNegativeButton(
        getResources().getString(2131951856),
        (dialog, which) -> {
          ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          ClipData clipData = ClipData.newPlainText(text, coords);
          manager.setPrimaryClip(clipData);
        });

    b.setPositiveButton(
        getResources().getString(2131952328),
        (dialog, which) -> {
        });

    MapUtils.showDialog(b);
  }

  /**
   * Links each pending outlet node to nearby route points until its countdown of missing
   * connections reaches zero. Runs once per filled list: the list is cleared at the end, but an
   * early return leaves it in place.
   */
  public void connectRouteOutlets() {
    int connections = 0, found = 0, checked = 0, engineTrails = 10;

    if (pendingRouteOutlets != null && router != null) {
      int currentCount = 0;
      int previousCount = pendingRouteOutlets.size();

      AppLog.debug(
          "navshipstarting", "Connecting " + previousCount + " route outlets");

      panelLoop:
      for (int i = 0; i < previousCount; i++) {
        currentCount = 0;
        if (pendingRouteOutlets != null) currentCount = pendingRouteOutlets.size();

        // If the outlet list changed size since the last pass, the pass starts over from index 0.
        // After ten restarts the eleventh change aborts the whole method.
        if (previousCount == currentCount && currentCount != 0) {
          NavPoint node = (NavPoint) pendingRouteOutlets.get(i);

          // Outlet already inserted
          if (node.getCountdown() <= 0) {
            continue panelLoop;
          }

          // search radius, limited to 1..6250
          double optimizedDistance = 2500D;
          if (node.getSuccessor() != null)
            optimizedDistance = node.distanceTo(node.getSuccessor());
          else if (node.getPredecessor() != null)
            optimizedDistance = node.distanceTo(node.getPredecessor());

          if (optimizedDistance > 6250D) optimizedDistance = 6250D;
          else if (optimizedDistance < 1D) optimizedDistance = 1D;

          if (router == null) {
            AppLog.error("navshipstarting", "abort, route system was not found");
            return;
          }

          // The countdown is passed as the maximum number of matches, so a full result has exactly
          // countdown entries.
          ArrayList paths =
              router.findWaypointsWithin(
                  node.getPosition(), node, optimizedDistance, node.getCountdown(), true);

          checked++;
          if (node.getCountdown() == paths.size()) {
            found++;
          } else {
            AppLog.debug(
                "navshipoutlet",
                "Not all connections found: "
                    + node.getPosition().toString()
                    + ", "
                    + node.getNodeType().getDisplayName()
                    + " -> "
                    + paths.size()
                    + "/"
                    + node.getCountdown());

            for (Object a : paths) {
              AppLog.debug("navshipoutlet", ">>> " + ((NavPoint) a).getPosition().toString());
            }
          }

          for (Object a : paths) {
            NavPoint pathTarget = (NavPoint) a;

            if (pathTarget == null) continue;

            // Both directions are checked so an existing link is never added twice. The countdown
            // only drops for links that are new.
            if (!node.isConnectedTo(pathTarget) && !pathTarget.isConnectedTo(node)) {
              node.decrementCountdown();
              node.addConnected(pathTarget);
              pathTarget.addConnected(node);
              connections++;
            }
          }
        } else {
          engineTrails--;

          if (engineTrails < 0) {
            AppLog.error("navshipstarting", "trials exceeded. Problem with modification.");
            return;
          }

          previousCount = currentCount;

          // The loop's i++ turns this into 0, so the scan restarts at the first outlet.
          i = -1;
        }
      }

      pendingRouteOutlets = null;
    }

    AppLog.debug("navshipstarting", "-> Found " + connections + " route outlet connections");
    // One decimal place: found 7 of 9 gives round(777.8) = 778, then 77.8%. With nothing checked,
    // 0.0/0 is NaN, Math.round(NaN) is 0, and the log reads 0.0%.
    AppLog.debug(
        "navshipstarting",
        "-> Total: "
            + found
            + " / "
            + checked
            + " => "
            + (Math.round((1000.0 * found) / checked) / 10.0)
            + "%");
  }

  public void refreshAll() {
    MainActivity main = this;

    // Deferred by 10 ms before refreshing and closing open drawers, sheets and dialogs.
    runDelayed(
        10,
        () -> {
          this.refreshAll2();

          this.closeNavigationDrawer();
          this.dismissInfoSheet();
          this.dismissDialog();
          main.updateRouteBar(true);
          main.reloadLastPage();
          main.layoutControls();
          main.layoutMapPanels();
          main.updateLayerVisibility();
          main.createBottomSheets();
        },
        true);
  }

  public void updateAttribution() {
    String attribution = getResources().getString(2131952076);
    if (de.valrovan.navship.settings.General.showNoaa)
      attribution += ", noaa.gov";
    if (de.valrovan.navship.settings.General.showBsh)
      attribution += ", bsh.de";

    statusText.setText(attribution);

    // Old overlays are removed first so that toggling a setting does not stack duplicate tile
    // layers. Offline mode skips every online overlay.
    if (mapOverlay != null) {
      mapOverlay.remove();
    }
    if (navWidgetC != null) {
      navWidgetC.remove();
    }
    if (bshAltLayer != null) {
      bshAltLayer.remove();
    }
    if (bshLayer != null) {
      bshLayer.remove();
    }

    if (mapView != null) {
      if (!de.valrovan.navship.settings.General.offline && de.valrovan.navship.settings.General.showBsh) {
        bshLayer = mapView.addTileOverlay(TileOverlays.createBshOverlay(true));
        bshAltLayer = mapView.addTileOverlay(TileOverlays.createBshOverlay(false));
      }

      if (!de.valrovan.navship.settings.General.offline
          && !de.valrovan.navship.settings.General.seaMarksBlocked
          && de.valrovan.navship.settings.General.showShipMarks) {
        mapOverlay = mapView.addTileOverlay(TileOverlays.createOpenSeaMapOverlay());
      }

      if (!de.valrovan.navship.settings.General.offline && de.valrovan.navship.settings.General.showNoaa) {
        // NOAA
        navWidgetC = mapView.addTileOverlay(TileOverlays.createNoaaOverlay());
      }
    }
  }

  public long getTotalMemory() {
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);

    // totalMem is in bytes, and dividing by 1000 gives decimal kilobytes: 4,000,000,000 becomes
    // 4,000,000.
    return mi.totalMem / 1000;
  }

  public void showLocationInfo() {
    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163));

    StringBuilder text = new StringBuilder();

    if (currentLocation != null) {
      LatLng loc = currentLocation.getPosition();

      text.append(getResources().getString(2131951883));
      text.append(": ");
      text.append(formatLongitudeText(loc.latitude, true));
      text.append(" ");
      text.append(formatLatitudeText(loc.longitude, true));
      text.append("\n");

      text.append(getResources().getString(2131951881));
      text.append(": ");
      text.append(GeoUtils.formatLatLng(loc));
    }

    if (de.valrovan.navship.settings.General.lastLocationName != null
        && !de.valrovan.navship.settings.General.lastLocationName.isEmpty()) {
      // Sections are separated by a blank line only when text already precedes them. With no
      // sections at all, a fallback message is shown.
      if (text.length() > 0) {
        text.append("\n\n");
      }

      text.append(getResources().getString(2131952280));
      text.append(":\n");
      text.append(de.valrovan.navship.settings.General.lastLocationName.trim());
    }

    if (lastQuery2 != null && !lastQuery2.isEmpty()) {
      if (text.length() > 0) {
        text.append("\n\n");
      }

      text.append(getResources().getString(2131952281));
      text.append(":\n");
      text.append(lastQuery2.trim());
    }

    if (text.length() > 0) {
      builder.setMessage(text.toString());
    } else {
      builder.setMessage(getResources().getString(2131952310));
    }

    builder.setTitle(getResources().getString(2131952265));
    builder.setPositiveButton(
        getResources().getString(2131952328),
        (dialog, which) -> {
        });

    builder.setNegativeButton(
        getResources().getString(2131951856),
        (dialog, which) -> {
          ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          ClipData clipData =
              ClipData.newPlainText(getResources().getString(2131952265), text);

          manager.setPrimaryClip(clipData);
        });

    MapUtils.showDialog(builder);
  }

  public void updateSpeedDisplay() {
    // Both panel variants are detached first, because a view that already has a parent cannot be
    // added again.
    if (headerLayout.getParent() != null) {
      bottomPanel.removeView(headerLayout);
    }
    if (detailPanel.getParent() != null) {
      bottomPanel.removeView(detailPanel);
    }
    bottomPanel.addView(General.detailedPanel ? detailPanel : headerLayout);

    // Scale labels are multiples of one bucket: a bucket of 5 shows 15, 10, 20, 5, 25 and 30.
    // Knots win over mph if both are set.
    int baseDepth = computeSpeedBucket();
    row1Text.setText(String.valueOf(baseDepth * 3));
    clockText.setText(padShortText(String.valueOf(baseDepth * 2)));
    clockLabel.setText(padShortText(String.valueOf(baseDepth * 4)));
    row4Text.setText(padShortText(String.valueOf(baseDepth)));
    row5Text.setText(padShortText(String.valueOf(baseDepth * 5)));
    row6Text.setText(padShortText(String.valueOf(baseDepth * 6)));

    if (General.useNauticalMiles) {
      depthText.setText("knt");
    } else if (General.useImperialUnits) {
      depthText.setText("mph");
    } else {
      depthText.setText("km/h");
    }
  }

  public void updateLocation(LatLng location, int depth) {
    // a stored destination overrides the reported location
    if (lastDestinationLatLng != null) {
      currentPosition = lastDestinationLatLng;

      location = lastDestinationLatLng;
    }

    // Drops null fixes and any fix with latitude or longitude exactly 0, including real points on
    // the equator or prime meridian. Also drops calls within 100 ms of the last accepted one.
    if (location == null
        || location.latitude == 0
        || location.longitude == 0
        || System.currentTimeMillis() - lastCalcTime <= 100) {
      return;
    }

    lastCalcTime = System.currentTimeMillis();

    LatLng val = new LatLng(location.latitude, location.longitude);

    boolean hasNetwork = isNetworkConnected();

    // first entry of location (set position to new val)
    if (currentPosition == null) {
      // boat
      scheduleReposition(val);

      // map
      scheduleRepositionAlt(val);
    }

    // update boat bearing from the GPS movement
    if (General.gpsDirection && headingReferencePosition != null) {
      double distanceInDeltaMeter = GeoUtils.distanceMeters(headingReferencePosition, val);

      AppLog.error("navshipheading", "Distance: " + distanceInDeltaMeter);

      // The heading changes only after more than 10 m of movement. The reference stays put unless
      // updateHeading accepts the value, so small steps add up until they pass 10 m.
      if (distanceInDeltaMeter > 10) {
        double headingChange =
            GeoUtils.getBearing(this.headingReferencePosition, val);

        AppLog.error("navshipheading", "--> Update: " + headingChange);

        if (updateHeading((float) headingChange)) {
          // valid re-adjust for heading needed
          headingReferencePosition = val;
        }
      }
    }

    currentPosition = val;

    if (headingReferencePosition == null) {
      headingReferencePosition = val;
    }

    if (router != null) {
      updateRouteBar(true);

      NavPoint node = router.findNearestWaypoint(this.currentPosition, 20000.0d);
      if (node != null) {
        updateInfoText(node.getNodeType().getDisplayName() + formatDistanceKm(node, currentPosition));
      } else {
        updateInfoText(getResources().getString(2131952334));
      }

    } else {
      // not enabled / found (anywhere)
      updateInfoText(getResources().getString(2131952334));
    }

    updateDistanceInfo();

    // GEOCODE
    if (lastGeocodedPosition == null
        || GeoUtils.distanceMeters(lastGeocodedPosition, currentPosition) > 500) {
      lastGeocodedPosition = currentPosition;
      AppLog.error("navshipwp", "! lastgeocoder");

      lookupAddress(currentPosition);

      // The search query is set only once per activity, on the first lookup.
      if (!geocoderQueried) {
        if (geocoderTimer != null) {
          geocoderTimer.cancel();
        }

        geocoderQueried = true;

        if (hasNetwork) {
          if (!de.valrovan.navship.settings.General.lastLocationName.isEmpty()) {
            setSearchQuery(General.lastLocationName, false);
          } else {
            setSearchQuery(getResources().getString(2131951715), false);
          }
        } else {
          if (!de.valrovan.navship.settings.General.offline) {
            setSearchQuery(getResources().getString(2131952286), true);
          }
        }
      }
    }

    // The manual bearing offset applies only when neither GPS nor sensor direction drives the
    // heading.
    if (bearingOffset != 0 && !General.gpsDirection && !General.magnetometer) {
      updateHeading(bearingOffset + getBoatBearing());
    }

    updateCamera(100);

    onLocationTick(depth);
  }

  public void showNoticeDialog() {
    MapUtils.showDialog(
        new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163))
            .setTitle(getResources().getString(2131952287))
            .setMessage(getResources().getString(2131952288))
            .setPositiveButton(
                2131952328,
                (dialog, which) -> {

                  // Nothing
                })
            .setIcon(MarkerIcons.getDefaultTintedDrawable(2131230880)));
  }

  public void requestConsent() {
    try {
      AppLog.error("navshipconsent", "> consent must requested");

      UserMessagingPlatform.loadConsentForm(
          this,
          (form) -> {
            // The form is shown only for consent status 2, and consent is reloaded once the form
            // closes. Load errors are ignored.
            if (consentInfo.getConsentStatus() == 2) {
              form.show(this, (formError) -> loadConsent());
            }
          },
          (formError) -> {
          });
    } catch (Exception | OutOfMemoryError e) {
      e.printStackTrace();
    }
  }

  public void reloadBannerAd() {
    if (bannerContainer != null && !isPremiumActive()) {
      // The image is rebuilt when missing or when the container has lost all its children.
      if (bannerImage == null || bannerContainer.getChildCount() < 1) {

        AppLog.error("navshipadplace", "recreate");

        bannerImage = new ImageView(this);
        bannerImage.setImageDrawable(getDrawable(2131231160));

        bannerImage.setOnClickListener((v) -> showPremiumInfo("loadBannerAd by image"));
      }

      // The image is detached before re-adding, since a view can have only one parent.
      if (bannerImage.getParent() != null) {
        AppLog.error("navshipadplace", "removed");
        bannerContainer.removeView(bannerImage);
      }

      AppLog.error("navshipadplace", "reload");

      RelativeLayout.LayoutParams layoutParams =
          new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      bannerImage.setZ(0);
      bannerImage.setAdjustViewBounds(true);
      bannerImage.setScaleType(ImageView.ScaleType.FIT_START);
      RelativeLayout.LayoutParams containerParams;

      if (isWideScreen()) {
        int rule = RelativeLayout.BELOW;

        containerParams =
            new RelativeLayout.LayoutParams(
                Math.round(DisplayUtils.dpToPx(320)), Math.round(DisplayUtils.dpToPx(54)));

        containerParams.addRule(rule, R.id.badge_map_alt);
        containerParams.setMargins(Math.round(DisplayUtils.dpToPx(10)), Math.round(DisplayUtils.dpToPx(10)), Math.round(DisplayUtils.dpToPx(10)), 0);
        containerParams.addRule(RelativeLayout.ALIGN_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        bannerContainer.setLayoutParams(containerParams);
      } else {
        int rule = RelativeLayout.BELOW;

        containerParams =
            new RelativeLayout.LayoutParams(-1, Math.round(DisplayUtils.dpToPx(54)));
        containerParams.addRule(rule, R.id.badge_map_alt);
        containerParams.setMargins(Math.round(DisplayUtils.dpToPx(70)), Math.round(DisplayUtils.dpToPx(10)), Math.round(DisplayUtils.dpToPx(70)), 0);

        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        bannerContainer.setLayoutParams(containerParams);
      }

      // Index 0 puts the image beneath any other children of the container.
      bannerContainer.addView(bannerImage, 0);
      bannerImage.setLayoutParams(layoutParams);

      bannerContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Binary search over boatStore.cities, which must be sorted by name ignoring case. Returns an
   * exact match ignoring case, else the last probed entry whose lowercased name starts with str as
   * given. Lists with fewer than two entries always give null.
   */
  public PointRecord findItemByName2(String str) {
    PointRecord Result = null;

    try {
      // Sortiert suchen
      // Eintraege, wo der String mit dem Eintrag anfaengt ist trefferfuehrend.
      String first = str;

      ArrayList cities = boatStore.cities.getItems();

      if (cities.size() > 1) {
        int searchKey = cities.size() / 2;
        int index = 0;
        int lastIndex = cities.size() - 1;

        while (true) {
          PointRecord node = (PointRecord) cities.get(searchKey);

          int compare = node.name.compareToIgnoreCase(first);
          if (compare == 0) {
            return node;
          }

          if (node.name.toLowerCase().startsWith(first)) {
            Result = node;
          }

          // the entry sorts before str: search right of it
          if (compare < 0) {
            index = searchKey + 1;
          }

          // the entry sorts after str: search left of it
          if (compare > 0) {
            lastIndex = searchKey - 1;
          }

          // The search ends once no entry is left between the bounds, so it always terminates.
          if (index > lastIndex) {
            break;
          }

          searchKey = (index + lastIndex) / 2;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return Result;
  }

  public void resetState() {
    Track.startTimer();

    this.updateAverageSpeed();

    this.updateLayerVisibility();
  }

  /**
   * Adds the reported position to the tracker's track, ignoring moves of 10 m or less and
   * throttling entries to one per 100 ms.
   */
  public void handlePosition(LatLng latLng) {
    if (!hasTracker()) return;

    if (isFollowPosition()) {
      // Clearing the reference makes the next unlocked position count as a 100 m move, so it is
      // recorded immediately.
      lastSentPosition = null;
      return;
    }

    // a stored destination overrides the reported location
    if (lastDestinationLatLng != null) {
      latLng = lastDestinationLatLng;
    }

    // Get the distance from the last location when is available
    double distance = 100d;
    if (lastSentPosition != null) {
      distance = GeoUtils.distanceMeters(latLng, lastSentPosition);
    }

    // Add the new location to the track
    if (distance < 5000) {
      // Any normal move above 10 m also resets the counter of large jumps.
      if (distance > 10) {

        lastRouteUpdate = 0;

        if (System.currentTimeMillis() - lastTapTime > 100) {
          lastTapTime = System.currentTimeMillis();
          lastSentPosition = latLng;

          if (isActivityAlive() && getInstance().tracker != null) {
            getInstance()
                .tracker.addPoint(
                    latLng,
                    new java.util.Date().toString(),
                    false,
                    true);
          }
        }
      }
    } else if (++lastRouteUpdate > 3) {
      lastRouteUpdate = 0;

      if (isActivityAlive() && getInstance().tracker != null) {
        getInstance()
            .tracker.addPoint(
                new LatLng(0, 0),
                new java.util.Date().toString(),
                true,
                true);
      }

      lastTapTime = System.currentTimeMillis();
      lastSentPosition = latLng;
    }
  }


    /**
     * Builds the info lines for the next notable point on the current route. The lines are the
     * point's heading and details, then always a final distance line. Results are cached for 1 s,
     * and the same list instance is returned to callers within that window.
     */
    private ArrayList getInfoLines() {
        if (this.cachedInfo != null && System.currentTimeMillis() - this.lastCacheTime < 1000L) {
            return this.cachedInfo;
        } else {
            // The timestamp is set before the work starts. A computation that throws still caches
            // its partial result for a second.
            this.lastCacheTime = System.currentTimeMillis();
            ArrayList result = new ArrayList();
            try {
                if (this.currentLocation != null && this.router != null && this.router.getCurrentRoute() != null) {
                    ArrayList points = this.router.getCurrentRoute().getPoints();
                    double totalDistance = 0.0;
                    String currentText = "";
                    // A route needs at least two points to be walked. Otherwise the distance is a
                    // straight line to the target marker, or 0 when there is no target.
                    if (points != null && points.size() > 1) {
                        // The distance starts with the leg from the current location to the first
                        // route point. Each later leg is added as the walk proceeds, so the total
                        // runs up to the point where the walk stops.
                        totalDistance = GeoUtils.getDistance(this.currentLocation.getPosition(), ((NavPoint) points.get(0)).getPosition());
                        String firstAreaName = ((NavPoint) points.get(0)).getNodeType().getDisplayName();
                        NavPoint previousPoint = null;
                        Iterator pointIterator = points.iterator();

                        while (pointIterator.hasNext()) {
                            NavPoint nextPoint = (NavPoint) pointIterator.next();
                            if (previousPoint != null) {
                                totalDistance += nextPoint.distanceToNode(previousPoint);
                            }

                            // The walk stops at the first point that has lines, passes the checks,
                            // has labels, or lies in a different area from the first point. Each
                            // branch breaks even when its list turns out empty, so that point ends
                            // the walk with no detail lines.
                            if (nextPoint.hasLines()) {
                                Iterator line = nextPoint.getLines().iterator();

                                if (line.hasNext()) {
                                    HarborMarker firstHarbor = (HarborMarker) line.next();
                                    String line1 = this.getResources().getString(2131951982);
                                    String line2 = firstHarbor.getAddress();
                                    currentText = line1 + "\n" + line2;
                                    result.add(line1);
                                    result.add(line2);
                                }
                                break;
                            }

                            if (nextPoint.allChecksPassed()) {
                                Iterator warning = nextPoint.getWarnings().iterator();

                                if (warning.hasNext()) {
                                    NoticeMarker firstWarning = (NoticeMarker) warning.next();
                                    String s = this.getResources().getString(2131952777);
                                    if (firstWarning.isObstruction()) {
                                        s = this.getResources().getString(2131952675);
                                    }

                                    String validity = firstWarning.getValidity();
                                    String line = firstWarning.getTranslation();
                                    String description = firstWarning.getSubject();
                                    currentText = s + "\n" + validity;
                                    if (description.length() > 2) {
                                        currentText += "\n" + description;
                                    }

                                    if (line.length() > 2) {
                                        currentText += "\n" + line;
                                    }

                                    // The list order here is heading, translation, validity. The
                                    // combined text uses validity first, and adds subject and
                                    // translation only when they are longer than 2 characters.
                                    result.add(s);
                                    result.add(line);
                                    result.add(validity);
                                }
                                break;
                            }

                            if (nextPoint.hasLabels()) {
                                Iterator captionLine = nextPoint.getLabels().iterator();

                                if (captionLine.hasNext()) {
                                    MapMarker firstLabel = (MapMarker) captionLine.next();
                                    String caption = this.getResources().getString(2131951762);
                                    String captionText = firstLabel.label;
                                    result.add(caption);
                                    result.add(captionText);
                                    currentText = caption + "\n" + captionText;
                                    if (firstLabel.depth > 0.0) {
                                        String depthText = this.getResources().getString(2131952016) + ": " + AppState.formatLength(firstLabel.depth);
                                        result.add(depthText);
                                        currentText = currentText + ", " + depthText;
                                    }

                                    if (firstLabel.height > 0.0) {
                                        String heightText = this.getResources().getString(2131952798) + ": " + AppState.formatLength(firstLabel.height);
                                        result.add(heightText);
                                        currentText = currentText + ", " + heightText;
                                    }
                                }
                                break;
                            }

                            String routeName = nextPoint.getNodeType().getDisplayName();
                            if (!routeName.equalsIgnoreCase(firstAreaName)) {
                                result.add(this.getResources().getString(2131952281));
                                result.add(nextPoint.getNodeType().getDisplayName());
                                break;
                            }

                            previousPoint = nextPoint;
                        }
                    } else if (this.targetMarker != null) {
                        totalDistance = GeoUtils.getDistance(this.currentLocation.getPosition(), this.targetMarker.getPosition());
                    }

                    // The placeholder line is added only when no notable point added anything. The
                    // distance line is added in every case.
                    if (result.isEmpty()) {
                        result.add(this.getResources().getString(2131952702));
                    }

                    result.add(this.getResources().getString(2131952038) + " " + AppState.formatDistance(totalDistance));
                    if (!currentText.isEmpty()) {
                        String[] lines = currentText.split("\n");
                        if (lines.length > 1) {
                            String sign = lines[0];
                            String value = lines[1];
                        }
                    }

                    this.cachedInfo = result;
                    return result;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This is reached when location or router is missing, or after an exception. In either
            // case whatever was collected, possibly nothing, is cached.
            this.cachedInfo = result;
            return result;
        }
    }

    /**
     * Lets the user pick where a new point goes among the existing ones. The first entry inserts
     * at index 0, and entry k inserts before the current entry k. Picking the last entry appends.
     */
    private void showMarkerChoice(LatLng estimatedPosition, NavPoint nearest, boolean bypassStartCheck, boolean forceChoice) {
        if (markerList == null) {
            markerList = new ArrayList();
        }

        if (markerList2 == null) {
            markerList2 = new ArrayList();
        }

        // With no points yet, or when a choice is forced, the point is added directly at the end
        // without a dialog.
        if (markerList.isEmpty() || forceChoice) {
            addPoi(estimatedPosition, nearest, bypassStartCheck, -1);
        } else {
            new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163));
            String[] hints = new String[markerList2.size() + 1];
            Integer[] variants = new Integer[markerList2.size() + 1];
            hints[0] = this.getResources().getString(2131951683);
            variants[0] = 2131230956;

            for (int listener = 1; listener <= markerList2.size(); ++listener) {
                hints[listener] = this.getResources().getString(2131951684) + " " + listener;
                variants[listener] = 2131230958;
            }

            // The dialog is only built while the activity reference is alive, so calls that arrive
            // after it is gone add nothing.
            if (isActivityAlive()) {

                ArrayAdapterWithIcon adapter;
                AlertDialog.Builder builder = (new AlertDialog.Builder(
                        getInstance())).setAdapter((adapter = new ArrayAdapterWithIcon(MainActivity.getInstance(), hints, variants)), (dialog, which) -> {
                    this.addPoi(estimatedPosition, nearest, bypassStartCheck, which);
                });

                ArrayAdapterWithIcon.setCustomTitle(this.getResources().getString(2131952765), builder, getInstance());
                MapUtils.showDialog(builder);
            }

        }
    }

    public static void openSubscriptions() {
        if (isActivityAlive()) {
            Intent i = new Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=" + getInstance().getPackageName()));
            getInstance().startActivity(i);
        }
    }

    /**
     * The map centre becomes the start point first, then the target while the target is hidden,
     * and only after that an extra waypoint.
     */
    private void addPointAtMapCenter() {
        if (!this.warnIfServiceRunning() && this.router != null) {
            GoogleMap map = this.mapView;
            if (map != null) {
                LatLng center = map.getCameraPosition().target;
                NavPoint nearest = this.router.findNearestWaypoint(center, 20000.0);
                if (this.startPoint == null) {
                    this.beginNewRoute(center, nearest);
                    return;
                }
                Marker target = this.targetMarker;
                if (target != null && !target.isVisible()) {
                    this.setTargetPoint(center, nearest);
                    return;
                }
                this.setPositionAndRoute(center, nearest, false, true);
            }
        }
    }

    private void toggleSearch() {
        this.dragging = !this.dragging;

        if (this.dragging) {
            setupSearchView();
            this.menuButton.setImageResource(2131230963);
            this.bottomBar.setVisibility(View.INVISIBLE);
            this.searchView.setVisibility(View.VISIBLE);
            this.searchView.setFocusable(true);
            EditText editText = searchView.findViewById(2131362402);
            // -1 is opaque white as an ARGB int.
            editText.setTextColor(-1);
            editText.setHintTextColor(-1);
            // Waits 100 ms after the search view is shown, then requests focus. It collapses and
            // re-expands the view so that it opens expanded.
            this.runDelayed(100, () -> {
                this.searchView.requestFocusFromTouch();
                this.searchView.setIconified(true);
                this.searchView.setIconified(false);

            }, true);
        } else {
            this.menuButton.setImageResource(2131231314);
            this.menuButton.setVisibility(View.VISIBLE);
            this.bottomBar.setVisibility(View.VISIBLE);
            this.searchView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Changes the zoom by one level around the current camera target. It does nothing until a
     * current position is known.
     */
    private void zoomBy(boolean zoomIn) {
        GoogleMap map = this.mapView;
        if (map != null && this.currentPosition != null) {
            CameraPosition position = map.getCameraPosition();
            CameraUpdate move = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(position.target).zoom(position.zoom + (zoomIn ? 1 : -1)).build());
            this.applyCameraUpdate(this.mapView, move);
        }
    }

    /**
     * needsRefocus is set before the restart so that tryStartRoute sees it.
     */
    private void restartRoute() {
        this.needsRefocus = true;
        this.tryStartRoute(true, false, false);
    }

    /**
     * The first tick comes after 1 s, then one each second. mapReady is cleared before the timer
     * starts.
     */
    private void startClockTimer() {
        this.mapReady = false;
        Timer timer = new Timer();
        timer.schedule(new ClockTimerTask(this, timer), 1000L, 1000L);
    }

    private void initWearMessenger() {
        (this.messageSink = new WearMessenger()).init(this.getApplicationContext());
        this.messageSink.setPath(this.getResources().getString(2131952786));
    }

    /** Makes the point the route's target and, with start set, plans the route to it. */
    private void navigateToPoint(NavPoint point, LatLng position, boolean start) {
        this.setTargetPoint(position, point);
        if (start) {
            this.tryStartRoute(true, false, false);
        }
    }

    /**
     * Maps a negative heading into the 0..360 range before comparing. Changes under 1° are
     * ignored, including across north: 359.5 to 0.2 gives 359.3 and is skipped. Returns true only
     * when the new heading was applied.
     */
    private boolean updateHeading(float newHeading) {
        if (newHeading < 0.0F) {
            newHeading += 360.0F;
        }
        float difference = Math.abs(newHeading - this.heading);
        if (difference >= 1.0F && difference <= 359.0F) {
            this.heading = newHeading;
            this.updateHeading();
            return true;
        }
        return false;
    }

    /**
     * Runs at most once per 10 s across all instances, because lastSaleCheck is static and starts
     * at 0. Each SKU gets its own background task.
     */
    private void reportSale(JSONObject purchaseJson, int amount, ArrayList skus) {
        // Report at most once every ten seconds
        if (lastSaleCheck < System.currentTimeMillis() - 10000L) {
            lastSaleCheck = System.currentTimeMillis();
            AppLog.info("navshipbilling", "call skus (" + skus.size() + "): " + skus);
            for (Object item : skus) {
                String sku = (String) item;
                AsyncTask.execute(() -> {
                    AppLog.info("navshipbilling", "> call " + sku);
                    // alreadyCounted is set only after the post in the inner task. It stays false
                    // until one sale report has been sent.
                    if (!this.alreadyCounted) {
                        AppLog.info("navshipbilling", "> not already counted");
                        AsyncTask.execute(() -> {
                            try {
                                if (purchaseJson.get("autoRenewing") != null && purchaseJson.getBoolean("autoRenewing")) {
                                    this.onPremiumSkuOwned(sku);
                                    String productId = purchaseJson.getString("productId");
                                    // The order of the checks matters. A productId containing both
                                    // "month" and "year" maps to 1. A productId with none of the
                                    // three words sends months as 0.
                                    int months = productId.contains("month") ? 1
                                            : productId.contains("season") ? 3 : productId.contains("year") ? 12 : 0;
                                    AppLog.info("navshipbilling", "Call to countSale.php");
                                    ApiClient client = new ApiClient();
                                    String token = General.premiumToken;
                                    // A missing auth token is sent as an empty parameter rather
                                    // than left out.
                                    client.addParam("token", token == null ? "" : token);
                                    client.addParam("amount", String.valueOf(amount));
                                    client.addParam("months", String.valueOf(months));
                                    client.addParam("platform", "android");
                                    client.addParam("stats", purchaseJson.toString());
                                    PackageInfo packageInfo = this.getPackageManager()
                                            .getPackageInfo(this.getPackageName(), 1);
                                    client.addParam("version", packageInfo.versionName + " (" + packageInfo.versionCode + ")");
                                    AppLog.debug("navshipbilling",
                                            "Version: " + packageInfo.versionName + " (" + packageInfo.versionCode + ")");
                                    client.setOnSuccess(() -> AppLog.info("navshipbilling", "call billing success"));
                                    client.post("countSale.php");
                                    this.alreadyCounted = true;
                                }
                            } catch (Exception e) {
                                AppLog.info("navshipbilling", "Error in http connection " + e);
                            }
                        });
                    }
                });
            }
            // Called as soon as the tasks are queued, not after they finish.
            this.refreshPremiumFeatures();
        }
    }

    private void setFilterIcon(int resId) {
        FloatingActionButton button = this.fabFilter;
        if (button != null) {
            button.setImageResource(resId);
        }
    }

    /**
     * Together with isListBarVisible, at most one of the two bars is visible, chosen by
     * General.showEnvironment.
     */
    private boolean isChartBarVisible() {
        return this.shouldShowMarkerOverlay() && this.itemContainer.getChildCount() > 0 && General.showEnvironment && this.isOverlayAllowed();
    }

    /**
     * Builds the text on the UI thread. The heading is added once before the first event, and a
     * null or empty list switches to the no-data title and message.
     */
    private void showTides(ArrayList events, LatLng position) {
        this.runOnUiThread(() -> {
            StringBuilder builder = new StringBuilder();
            if (events != null && !events.isEmpty()) {
                for (Object item : events) {
                    TideEvent event = (TideEvent) item;
                    if (builder.length() > 0) {
                        builder.append("\r\n");
                    } else {
                        builder.append(this.getResources().getString(2131952713));
                        builder.append("\r\n\r\n");
                    }
                    builder.append(event.getLocalizedType(this));
                    builder.append(": ");
                    builder.append(event.getTimeText());
                    builder.append(", ");
                    builder.append(AppState.formatLength(event.getValue()));
                }
            }
            MapUtils.showDialog(new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163))
                    .setTitle(builder.length() == 0 ? this.getResources().getString(2131952088)
                            : this.getResources().getString(2131952712))
                    .setMessage(builder.length() == 0 ? this.getResources().getString(2131952714)
                            : builder.toString())
                    .setPositiveButton(2131951800, (dialog, which) -> {
                        // Opens the tide chart only when a position was given and the activity
                        // reference is still alive.
                        if (position != null && isActivityAlive()) {
                            String url = "https://charts.example/tides/chart.php?lat=" + position.latitude + "&lng=" + position.longitude + "&hl="
                                    + LocaleHelper.getLanguage(getInstance());
                            this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        }
                    })
                    .setNegativeButton(2131952328, (dialog, which) -> {}));
        });
    }

    /**
     * Works out the end of the current premium period from the purchase time and the length
     * implied by the SKU names. It only logs; it does not check whether the purchase is still
     * valid.
     */
    private long getPremiumExpiry(Purchase purchase) {
        long expiry = purchase.getPurchaseTime();
        AppLog.debug("navshipbilling", "PREMIUM PURCHASED AT " + expiry);
        ArrayList skus = purchase.getSkus();
        long days = 0L;
        // The first SKU that matches any suffix decides the length, and the suffixes are tested in
        // this order for each SKU. A SKU that contains both "premium_year" and "premium_month"
        // counts as a year.
        for (Object item : skus) {
            String sku = (String) item;
            if (sku.contains("premium_year")) {
                days = 365L;
                break;
            }
            if (sku.contains("premium_half")) {
                days = 183L;
                break;
            }
            if (sku.contains("premium_seasonal")) {
                days = 92L;
                break;
            }
            if (sku.contains("premium_month")) {
                days = 31L;
                break;
            }
            if (sku.contains("premium_week")) {
                days = 7L;
                break;
            }
        }
        // There are 86,400,000 ms in a day, so a year is 31,536,000,000 ms. That needs a long and
        // would overflow an int.
        long period = days * 86400000L;
        long currentTimeMillis = System.currentTimeMillis();
        try {
            // Instant.now() takes precedence when it works. If it throws, the
            // System.currentTimeMillis() value read above stays in use.
            currentTimeMillis = Instant.now().toEpochMilli();
        } catch (Exception e) {}
        AppLog.debug("navshipbilling", "CHECK " + expiry + " <> " + currentTimeMillis);
        // Advance by whole subscription periods until the date lies in the future
        for (; period > 0L && expiry < currentTimeMillis; expiry += period) {}
        AppLog.debug("navshipbilling", "PREMIUM EXPIRES AT: " + expiry);
        return expiry;
    }

    /**
     * markerList and markerList2 are kept as parallel lists, and a marker and its nearest route
     * point always go in at the same index. An index of -1, or one at or past the end, appends.
     * The marker number shown is whichx + 1, so an append from showMarkerChoice is labelled 0.
     */
    private void addPoi(LatLng estimatedPosition, NavPoint nearest, boolean bypassStartCheck, int whichx) {
        Marker marker = MapUtils.createMarker(MapUtils.createMarkerOptions(2131231399, 0.5F, 1.0F), true);
        this.showValueLabel(marker, whichx + 1);
        marker.setDraggable(true);
        marker.setZIndex(9002.0F);
        marker.setTitle(this.getResources().getString(2131952442));
        marker.setSnippet(this.getResources().getString(2131952440));
        marker.setPosition(estimatedPosition);
        if (whichx >= 0 && whichx < this.markerList.size()) {
            this.markerList.add(whichx, marker);
            this.markerList2.add(whichx, nearest);
        } else {
            this.markerList.add(marker);
            this.markerList2.add(nearest);
        }

        this.refreshPositionList();
        // The route is recalculated only when the caller asks, so several additions can be made
        // without restarting it each time.
        if (bypassStartCheck) {
            this.tryStartRoute(false, false, false);
        }

    }

    private void openPoiList() {
        this.openSettingsFragment(POIFragment.class.getName(), this.getResources().getString(2131952370), true, false);
    }

    /**
     * Without premium, a tracked total over 8000 shows the premium hint once and then sets
     * outOfRoute. Later ticks over the limit only log "Out 2" and stop updating the average speed.
     */
    private void onLocationTick(int position) {
        onLocationUpdate(position);
        if (!this.followPosition && this.hasTracker() && this.currentPosition != null) {
            AppLog.debug("navshiptracking", "OK here");
            if (!this.isPremiumActive() && !this.outOfRoute && this.tracker.getTotalDistance() > 8000.0F) {
                AppLog.debug("navshiptracking", "> Out 1");
                this.outOfRoute = true;
                this.showPremiumInfo("update(int prio)");
            } else if (this.isPremiumActive() || this.tracker.getTotalDistance() <= 8000.0F) {
                if (this.isRouting) {
                    this.isRouting = false;
                }

                this.updateAverageSpeed();
            } else {
                AppLog.debug("navshiptracking", "> Out 2");
            }
        }
    }

    private boolean isListBarVisible() {
        return this.shouldShowMarkerOverlay() && this.itemContainer.getChildCount() > 0 && !General.showEnvironment && this.isOverlayAllowed();
    }

    /**
     * Converts hundredths to units, so 250 gives 2.5.
     */
    private double toUnit(int value) {
        return value / 100.0;
    }

    /**
     * A null name shows a message instead of acting. With an API key the route is shared,
     * otherwise it is saved under the name with ".rou" appended. Always returns true.
     */
    private TextInputDialog createLoadRouteDialog() {
        return new TextInputDialog(this, 2131951941, 2131951940, false) {
            @Override
            public boolean onConfirm(String name) {
                if (name != null) {
                    if (SettingsUtils.hasApiKey()) {
                        router.shareRoute(name);
                    } else {
                        router.saveRoute(name + ".rou");
                    }
                } else {
                    MainActivity.showMessage(MainActivity.this.getResources().getString(2131952278));
                }

                return true;
            }
        };
    }

    /**
     * resetState runs first, so the flags set after it are not overwritten by it.
     */
    private void showTitle(String text) {
        this.resetState();
        this.primaryLabel.setText(text);
        this.bottomSheetOpen = false;
        this.hasTitle = true;
    }

    /**
     * Highlights the button that matches mode: 2 route, 3 anchor, 1 close, 4 filter. It adds or
     * removes buttons according to the feature flags.
     */
    private void updateFabColors() {
        this.runOnUiThread(() -> {
            if (this.fabModeRoute != null) {
                int modeRouteColor = this.getResources().getColor(this.mode == 2 ? 2131100594 : 2131100595);
                this.fabModeRoute.setBackgroundTintList(ColorStateList.valueOf(modeRouteColor));
                if (this.isRouting) {
                    // The parent check keeps a button from being added twice. ViewGroup.addView
                    // throws when the child already has a parent.
                    if (this.fabModeRoute.getParent() == null) {
                        this.bottomBar2.addView(this.fabModeRoute);
                    }
                } else if (this.fabModeRoute.getParent() != null) {
                    this.bottomBar2.removeView(this.fabModeRoute);
                }
            }

            if (this.fabModeAnchor != null) {
                int modeAnchorColor = this.getResources().getColor(this.mode == 3 ? 2131100594 : 2131100595);
                this.fabModeAnchor.setBackgroundTintList(ColorStateList.valueOf(modeAnchorColor));
                if (this.hasTracker()) {
                    if (this.fabModeAnchor.getParent() == null) {
                        this.bottomBar2.addView(this.fabModeAnchor);
                    }
                } else if (this.fabModeAnchor.getParent() != null) {
                    this.bottomBar2.removeView(this.fabModeAnchor);
                }
            }

            if (this.fabClose != null) {
                int closeColor = this.getResources().getColor(this.mode == 1 ? 2131100594 : 2131100595);
                this.fabClose.setBackgroundTintList(ColorStateList.valueOf(closeColor));
            }

            if (this.fabFilter != null) {
                int filterColor = this.getResources().getColor(this.mode == 4 ? 2131100594 : 2131100595);
                this.fabFilter.setBackgroundTintList(ColorStateList.valueOf(filterColor));
                if (this.shouldShowMarkerOverlay()) {
                    if (this.fabFilter.getParent() == null) {
                        this.bottomBar2.addView(this.fabFilter);
                    }
                } else if (this.fabFilter.getParent() != null) {
                    this.bottomBar2.removeView(this.fabFilter);
                }
            }

        });
    }

    /**
     * Kind 1 starts a new route and centres on it, and kind 2 replaces the tracker with a fresh
     * Track. Any other kind only saves.
     */
    private TextInputDialog createSaveRouteDialog(int kind) {
        return new TextInputDialog(this, 2131951942, 2131951942, false) {
            @Override
            public boolean onConfirm(String name) {
                MainActivity.this.isRouteValid = false;
                MainActivity.this.tracker.setTitle(name);
                MainActivity.this.tracker.setFileName(null);
                MainActivity.this.tracker.save();
                if (kind == 1) {
                    MainActivity.this.newRoute();
                    MainActivity.this.fitCameraToRoutes();
                }

                if (kind == 2) {
                    MainActivity.this.tracker = new Track(MainActivity.this.mapView);
                    if (tracker != null) tracker.refreshOverlays();
                }

                return true;
            }
        };
    }

    /**
     * Only one temporary marker exists at a time. The old marker is removed and its timer
     * cancelled before the new ones are created. The cleanup task runs once, after 10 s.
     */
    private void showTemporaryMarker(LatLng position) {
        if (this.anchorMarker != null) {
            this.anchorMarker.remove();
        }

        if (this.blinkTimer != null) {
            this.blinkTimer.cancel();
        }

        MarkerOptions mo = MapUtils.createMarkerAt(2131231077, position);
        mo.anchor(0.5F, 1.0F);
        this.anchorMarker = MapUtils.createMarker(mo, true);
        this.blinkTimer = new Timer();
        TimerCleanupTask ttn = new TimerCleanupTask(this);
        this.blinkTimer.schedule(ttn, 10000L);
    }

    /**
     * Falls back to a new empty list when the router, its route or the route's points are missing.
     */
    private ArrayList getRoutePoints() {
        return General.showAllMarkersOnMap ? this.visibleRoutes : (this.router != null && this.router.currentRoute != null && this.router.currentRoute.getPoints() != null ? this.router.currentRoute.getPoints() : new ArrayList());
    }

    /**
     * Compares the night bits of uiMode: mask 0x30 against 0x20, which is night mode on.
     */
    private boolean isDarkMode() {
        return (getResources().getConfiguration().uiMode & 48) == 32;
    }

    /**
     * Runs when auto-centre is off or the user asked, and only if setControlsVisible(true) returns
     * true.
     */
    private void resetRouteTracking(boolean byUser) {
        if ((!this.autoCenter || byUser) && this.setControlsVisible(true)) {
            this.searchActive = false;
            this.idleTicks = 3;
            this.autoCenter = true;
            if (this.targetMarker != null && this.targetMarker.isVisible()) {
                this.centerOnRoute();
            }

        }
    }

    /**
     * Calls not made by the user always go ahead, even with a null position. User taps need a
     * position and no shown country warning, and are refused while a previous tap is still within
     * its 10 s busy window.
     */
    private void handlePoiTap(LatLng position, boolean byUser) {
        if (!byUser || !this.countryWarningShown && !this.poiBusy && position != null) {
            this.poiBusy = true;
            // The busy flag clears after 10 s whatever the outcome of the lookup below.
            this.runDelayed(10000, () -> {
                this.poiBusy = false;
            }, false);
            Country hit = CountryBorders.findPortAt(position);
            if (hit != null) {
                this.showCountryDialog(hit, byUser);
            } else if (!byUser) {
                this.showRouteSheet("only_poi", position, (NavPoint) null, this.getResources().getString(2131952494));
            }

        }
    }

    /**
     * Recalculates the displayed route and does nothing when there is no router. The order is
     * fixed: the length limit, then the leg check, then the display, then the pending GPX export.
     * Each early return also skips the steps after it.
     */
    public void refreshRoute() {
        if (router != null) {

            // The trial notice appears only once, because the flag is set before the toast is
            // shown.
            if (!this.isPremiumActive() && General.showTrackLayer && !General.trialNoticeShown) {
                General.trialNoticeShown = true;
                MainActivity.showToastOnUi(this.getApplicationContext(),this.getResources().getString(R.string.info_days_left).replace("{days}",getTimeRemainingText()));

            }

            runOnUiThread(() -> {
                AppLog.error("navshiptagged", "UPDATE CALC ROUTE");
                showTitle(getResources().getText(R.string.info_updated) + " " + (int) Math.round(router.getProgress() * 100) + "%");
            });

            // && binds tighter than ||, so this branch runs whenever trial mode is off, or when
            // the current route is longer than 40000.
            if (!General.showTrackLayer || router.currentRoute != null && router.currentRoute.computeLength(false, false) > 40000) {
                if (!this.isPremiumActive()) {
                    if (router.currentRoute.computeLength(false, false) > 40000) {
                        // Level 2 records that the 40000 limit was exceeded. Level 1 covers every
                        // other non-premium case that reaches here.
                        General.routeLimitLevel = 2;
                    } else {
                        General.routeLimitLevel = 1;
                    }
                    // For a non-premium user the route is discarded and not shown. needsRefocus is
                    // set again so the next route that does get shown triggers its announcements.
                    runOnUiThread(() -> {
                        router.clearRoute();
                        needsRefocus = true;
                        this.deleteTempFile();
                        showPremiumInfo("routeReturnSuccess");
                        if(voiceAnnouncer != null) {
                            voiceAnnouncer.announceDeparture();
                        }
                        resetPanelState();
                        runDelayed(1000, () -> showNavshipButton(), true);
                    });
                    // Cleared so that a route discarded here is never exported later.
                    GpxExporter.exportEnabled = false;
                    return;
                }
            }

            // requiredLength is the boat speed scaled by 1.852, e.g. 6 knots gives 11.112. The
            // loop stops at the first leg whose absolute length is at least that value. A positive
            // length must link the previous point to this one as its successor, and a negative
            // length as its predecessor.
            if (General.useRiverFlood) {
                ArrayList nlist;
                // boat speed in knots converted to km/h
                double requiredLength = MyBoat.averageKnots * 1.852;
                nlist = router.currentRoute.getPoints();
                // Stays null for the first point, so only consecutive pairs are compared.
                NavPoint latNav = null;
                for (Object object : nlist) {
                    NavPoint np = (NavPoint) object;
                    if (latNav != null) {
                        if (np.getNodeType() != null) {
                            if (requiredLength <= Math.abs(np.getNodeType().getLength())) {
                                if ((np.getNodeType().getLength() > 0 && latNav.getSuccessor() == np) || (np.getNodeType().getLength() < 0 && latNav.getPredecessor() == np)) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, 2132017163));
                                            builder.setTitle(getResources().getString(R.string.title_navigation_too_short)).setMessage(getResources().getString(R.string.info_navigation_too_short)).setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                            });
                                            builder.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_service_error));
                                            MapUtils.showDialog(builder);
                                    // Leaves refreshRoute entirely, so the route is not drawn and
                                    // no export runs.
                                    return;
                                }
                            }
                        }
                    }
                    latNav = np;
                }

            }


            try {
                warnLowAccuracy();

                // Taken before posting, so the UI runnable installs this exact route after
                // clearRoute has run.
                Route newRoute = router.getLastCalculatedRoute();

                runOnUiThread(() -> {
                    router.clearRoute();

                    router.currentRoute = newRoute;

                    // display the current navigation route on the map
                    newRoute.mapPoints = newRoute.getPoints();
                    router.redrawRoute(newRoute);

                    showTitle(getResources().getText(R.string.info_loading) + "…");

                    // Route display and distance markers are deferred by 50 ms, after the loading
                    // title has been set.
                    runDelayed(50, () -> {
                        router.showRoute(newRoute, mapView);
                        router.showDistanceMarkers(MyBoat.kilometerMarkers);

                        // Announcements happen only once per route. resetRoute and the limit
                        // branch set needsRefocus to true again.
                        if (needsRefocus) {
                            needsRefocus = false;

                            runOnUiThread(() -> {
                                        voiceAnnouncer.announceDistance((int) Math.round(RouteCalculator.getCurrentRouteLength()));
                                    }
                            );

                            Route routeData = router.getLastCalculatedRoute();
                            ArrayList routePoints = routeData.getPoints();
                            int routeWarnings = 0;
                            // -1 means no width was found yet. Only positive label widths are
                            // considered.
                            double minWidth = -1;
                            for (Object currentObject : routePoints) {
                                NavPoint currentPoint = (NavPoint) currentObject;

                                // Warnings are counted only from points whose checks all passed.
                                if (currentPoint.allChecksPassed()) {
                                    routeWarnings += currentPoint.getWarnings().size();
                                }

                                if (currentPoint.hasLabels()) {
                                    double labelWidth = currentPoint.getMaxWidth();
                                    if (labelWidth > 0 && (labelWidth < minWidth || minWidth == -1)) {
                                        minWidth = labelWidth;
                                    }
                                }
                            }

                            if (voiceAnnouncer != null) {
                                if (minWidth > 0) {
                                    // The lambda needs an effectively final copy of the loop
                                    // result.
                                    double finalMinWidth = minWidth;
                                    runOnUiThread(() -> {
                                        voiceAnnouncer.announceCourse(finalMinWidth);
                                    });
                                }
                                if (routeWarnings > 0) {
                                    int finalRouteWarnings = routeWarnings;
                                    runOnUiThread(() -> {
                                        voiceAnnouncer.announceCount(finalRouteWarnings);
                                    });
                                }
                            }
                        }

                        resetPanelState();
                        showPendingMessages();

                    }, false);

                    // display the waypoints
                    showWaypoints();

                    // update UI state
                    setWorkState(2);
                    updateRouteBar(true);
                    reloadLastPage();
                    updateInfoLabels();
                    sendStatusReport();
                    updateStatusText();

                    // outletCounter starts at 0, so the ad check runs on the first refresh. After
                    // that it runs on every second one: 0→-1 shows and resets to 2, then 2→1, then
                    // 1→0 shows.
                    outletCounter--;
                    if (outletCounter <= 0) {
                        outletCounter = 2;

                        maybeShowAd();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (GpxExporter.exportEnabled) {
                // The flag is consumed before the checks, so a refused export is not retried on
                // the next refresh.
                GpxExporter.exportEnabled = false;

                if (router != null
                        && router.currentRoute != null
                        && isPremiumActive()
                        && isActivityAlive()) {
                    GpxExporter.exportRoute(router.currentRoute, getInstance());
                }
            }
        }
    }

    /**
     * A null boat shows nothing. The MMSI line appears only for named boats, and the length, width
     * and rate lines appear only when their value is positive.
     */
    private void showBoatInfo(final Vessel boat) {
        if (boat != null) {
            Context context = new ContextThemeWrapper(MainActivity.this, 2132017163);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle((!boat.hasName() ? getResources().getString(R.string.name_unknown) + " " : "") + boat.getDisplayName());
            builder.setMessage((boat.getShipTypeName().isEmpty() ? "" : getResources().getString(R.string.label_type) + ": " + boat.getShipTypeName() + "\n") +
                    (boat.hasName() ? "MMSI: " + boat.getMmsi() + "\n" : "") +
                    getResources().getString(R.string.label_updated) + ": " + boat.getTimestampText() + "\n" +
                    getResources().getString(R.string.label_speed) + ": " + boat.getSpeed() + " knt" + "\n" +
                    getResources().getString(R.string.label_course) + ": " + boat.getHeading() + "°" + "\n" +
                    (boat.getNavStatus() > 0 ? getResources().getString(R.string.label_length) + ": " + boat.getNavStatus() + " m" + "\n" : "") +
                    (boat.getReportCount() > 0 ? getResources().getString(R.string.label_width) + ": " + boat.getReportCount() + " m" + "\n" : "") +
                    (boat.getRateOfTurn() > 0 ? getResources().getString(R.string.label_rot) + ": " + boat.getRateOfTurn() + " m" + "\n" : "") +
                    boat.getDirectionName());
            MapUtils.showDialog(builder);
        } else return;
    }

    /**
     * Brings mode back into the range 1..4 and skips any mode whose overlay is unavailable. The
     * skips cascade, e.g. mode 2 with no track, no boat overlay and no marker overlay goes 2→3→4→5
     * and wraps to 1. Mode 1 is the only mode never skipped.
     */
    private void cycleViewMode() {
        if (mode > 4) mode = 1;
        if (mode < 1) mode = 4;
        if (mode == 2 && !hasTracker()) mode++;
        if (mode == 3 && !isBoatOverlayAvailable()) mode++;
        if (mode == 4 && !shouldShowMarkerOverlay()) mode++;
        if (mode > 4) mode = 1;
        updateFabColors();
    }

    private LatLng getTargetPosition() {
        return cameraTarget;
    }

    /**
     * updateStartPoint and updateMarkers run while endPoint still holds the old selection.
     */
    private void clearSelection() {
        if (targetMarker != null) {
            targetMarker.hideInfoWindow();
        }
        updateStartPoint();
        updateMarkers();
        endPoint = null;
    }

    /**
     * Tears down all route state and markers. Both marker lists end up null, not empty, so later
     * users must check for null. Work state 1 is the no-route state, and 2 is used once a route is
     * shown.
     */
    public void resetRoute() {
        releaseNavigation();
        needsRefocus = true;
        resetRouteState();

        clearSelection();
        if (markerList != null && !markerList.isEmpty()) {
            for (Object object : markerList) {
                Marker nmarker = (Marker) object;
                nmarker.remove();
            }
        }
        markerList = null;
        markerList2 = null;
        ArrayList mapItems = getObstacles();
        if (mapItems != null && !mapItems.isEmpty()) {
            for (Object object : mapItems) {
                MapItem mapItem = (MapItem) object;
                mapItem.release();
            }
        }
        clearOverlays();
        deleteNavFile();
        setWorkState(1);
    }

    /**
     * Prefills the name with the first point's route name plus the route label. The field is left
     * empty when there is no such name.
     */
    public void showRouteInfo() {
        if (router.currentRoute != null) {
            String title = "";
            TextInputDialog requestDeleteDialog = createLoadRouteDialog();
            requestDeleteDialog.setTitle(getResources().getString(R.string.title_route_name));
            requestDeleteDialog.setMessage(getResources().getString(R.string.route_address_hint));
            if (router != null && router.currentRoute != null && router.currentRoute.getPoints() != null && !router.currentRoute.getPoints().isEmpty()) {
                NavPoint np = (NavPoint) router.currentRoute.getPoints().get(0);
                if (np.getNodeType() != null && np.getNodeType().getDisplayName() != null) {

                    title = np.getNodeType().getDisplayName() + " " + getResources().getString(R.string.button_route);
                }
            }
            requestDeleteDialog.getEditText().setText(title);

            requestDeleteDialog.show();
        }
    }

    /**
     * Does nothing once the activity is gone. The refresh and layer disposal run on the UI thread.
     */
    public void refreshOverlay() {
        if (isActivityAlive()) {
            getInstance().runOnUiThread(() -> {
                if (getInstance().marrekriteLayer != null)
                    getInstance().marrekriteLayer.refresh();

                getInstance().disposeLayers();
            });

        }
    }

    /**
     * countryWarningShown is set as soon as the warning dialog is requested, whatever the user
     * answers. Only OK excludes the country in the router, and Cancel changes nothing.
     */
    public void showCountryDialog(final Country country, final boolean showWarning) {

        if (showWarning) {
            countryWarningShown = true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, 2132017163));
        if (showWarning) {
            builder.setMessage(getResources().getString(R.string.message_country_warning).replace("{country}", country.getName()) + "\n\n" + getResources().getString(R.string.info_excluded_countries_only_via_settings))
                    .setTitle(getResources().getString(R.string.message_condition_title));
        } else {
            builder.setMessage(getResources().getString(R.string.message_country_excluded).replace("{country}", country.getName()) + "\n\n" + getResources().getString(R.string.info_excluded_countries_only_via_settings))
                    .setTitle(getResources().getString(R.string.message_condition_title));
        }
        builder.setPositiveButton(getResources().getString(R.string.button_ok_persistent), (dialog, which) -> {
            countryAccepted = true;

            if (router != null) {
                router.setCountryAllowed(country, true);
                updateFabState(true);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.button_cancel), (dialog, which) -> {
        });

        MapUtils.showDialog(builder);
    }

    public void deleteTempFile() {
        File tempFile = new File(currentFilePath);
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }


    /**
     * First tries the address as "lat,lng", using only the first two comma-separated fields. If
     * parsing fails, it falls through to a name search. That search is local when enabled and a
     * store exists, and otherwise remote on a background thread.
     */
    public void searchLocation(final String address, final String overlayText) {
        if (address != null && address.contains(",")) {
            AppLog.info("navshipaction", "search for " + address);

            String[] fpc = address.split(",");
            if (fpc.length > 1) {
                try {
                    LatLng ilatlng = new LatLng(GeoUtils.parseDouble(fpc[0]), GeoUtils.parseDouble(fpc[1]));

                    MainActivity.this.runOnUiThread(() -> {
                        // An empty overlayText means the address itself is used as the label.
                        if (overlayText.equalsIgnoreCase(""))
                            moveCameraTo(ilatlng, 16.0f, address);
                        else
                            moveCameraTo(ilatlng, 16.0f, overlayText);

                        enableSearch();
                        invalidateOptionsMenu();
                    });
                    return;
                } catch (Exception e) {
                    AppLog.info("navshiptag", "> abort");
                }
            }
        }

        AppLog.info("navshiptag", "> next");
        if (General.useLocalSearch && boatStore != null) {
            boatStore.gotoPlace(address);
            return;
        }
        AsyncTask.execute(() -> {

            try {
                // Skips the network request if the activity is already gone.
                if (!isActivityAlive()) return;

                String urlstr = "https://geocoder.example/geocoding/getCoordinates.php?hl=" + LocaleHelper.getLanguage(getInstance()) + "&city=" + URLEncoder.encode(String.valueOf(address), "UTF-8");
                StringBuilder ttmp;
                try {
                    URL url = new URL(urlstr);
                    BufferedReader in;

                    in = new BufferedReader(
                            new InputStreamReader(url.openStream()));

                    String inputLine;
                    ttmp = new StringBuilder();
                    try {
                        while ((inputLine = in.readLine()) != null) {
                            ttmp.append(inputLine);
                        }
                    } finally {
                        in.close();
                    }
                } catch (MalformedURLException ex) {
                    AppLog.error("navshiptag", "MALFORMED C: " + ex.getMessage());
                    // Every failure path ends in sendMessage(address), so the caller is notified
                    // once per failed search.
                    sendMessage(address);
                    return;
                } catch (IOException ex) {
                    AppLog.error("navshiptag", "IOEXCEPTION C: " + ex.getMessage());
                    sendMessage(address);
                    return;
                }

                try {
                    JSONObject jsonObj = new JSONObject(ttmp.toString());

                    try {
                        double lat = jsonObj.getDouble("lat");
                        double lng = jsonObj.getDouble("lng");
                        LatLng ll = new LatLng(lat, lng);

                        AppLog.info("navshiptag", "> found" + ll);
                        runOnUiThread(() -> {
                            // A reply with 0.0 or -1.0 in either coordinate counts as not found.
                            if (ll.latitude != 0.0 && ll.longitude != 0.0) {
                                if (ll.latitude != -1.0 && ll.longitude != -1.0)
                                    moveCameraTo(ll, 16.0f, address);
                                else {
                                    showMessage(getResources().getString(R.string.message_route_failed));
                                }
                            } else {
                                showMessage(getResources().getString(R.string.message_route_failed));

                            }
                            enableSearch();
                            invalidateOptionsMenu();
                        });

                        return;
                    } catch (Exception e) {
                        AppLog.error("navshiptag", "Error A: " + e.getMessage());
                        sendMessage(address);
                        return;

                    }
                } catch (Exception e) {
                    AppLog.error("navshiptag", "Error B: " + e.getMessage());
                    sendMessage(address);
                    return;
                }


            } catch (Exception e) {
                AppLog.error("navshiptag", "Error D: " + e.getMessage());
                sendMessage(address);
                return;
            }
        });

    }


    /**
     * Builds and shows the info sheet for a map item. The name holds ';'-separated key=value
     * entries. Nothing happens when the name is null or empty, or when the sheet or container is
     * missing.
     */
    public void showLookupSheet(String name, String description, LatLng position) {
        int bigImage=0;
        String video="";
        String website="";
        boolean noimage=false;
        String groupText="";
        String title="";
        if(name==null||name.isEmpty()|| bottomSheet ==null||contentContainer==null){
            return;
        }
        View lookupView= getLayoutInflater().inflate(R.layout.view_lookup, contentContainer, false);
        TextView titleView= lookupView.findViewById(R.id.title);
        TextView textView= lookupView.findViewById(R.id.text);
        ImageView imageView= lookupView.findViewById(R.id.image);
        if(MainActivity.this.isDarkMode()){
            imageView.setImageResource(R.drawable.ic_pin_nav);
        }else{
            imageView.setImageResource(R.drawable.ic_pin);
        }
        FloatingActionButton bigButton= lookupView.findViewById(R.id.btnBig);
        LinearLayout buttons= lookupView.findViewById(R.id.buttonsLayout);
        buttons.removeAllViews();
        Button btnNavigate=createButtonFromRes(R.string.action_navigate, R.drawable.baseline_navigation_24, v -> {
            dismissInfoSheet();
            updateSnappedPosition(position);
        },false);
        Button btnFocus=createButtonFromRes(R.string.action_focus, R.drawable.bx_focus, v -> moveCameraTo(position),false);
        buttons.addView(btnNavigate);
        buttons.addView(btnFocus);
        AppLog.debug("navshiptag", "lookup: " + name);
        // entries are key=value pairs separated by ';'
        String[] items = name.split(";");
        if(items.length>0){
            for (String item : items) {
                String[] items2 = item.split("=");
                if(items2.length>1){
                    String capitalized=items2[0];
                    String title2= MapUtils.cleanLabel(items2[1]);
                    if(capitalized.equalsIgnoreCase("title")){
                        title=title2;
                    }else if(capitalized.equalsIgnoreCase("river")){
                        groupText=title2;
                    }else if(capitalized.equalsIgnoreCase("number")||capitalized.equalsIgnoreCase("address")||capitalized.equalsIgnoreCase("email")||capitalized.equalsIgnoreCase("website")||capitalized.equalsIgnoreCase("translate")||capitalized.equalsIgnoreCase("openinghours")||capitalized.equalsIgnoreCase("attachment")){
                        addActionButton(title2, capitalized, buttons);
                    }else if(capitalized.equalsIgnoreCase("resource")||capitalized.equalsIgnoreCase("big")){
                        // The value must be an integer resource id. A non-numeric value throws
                        // NumberFormatException out of this method, and nothing here catches it.
                        bigImage=Integer.parseInt(title2);
                    }else if(capitalized.equalsIgnoreCase("noimage")){
                        noimage=true;
                    }else if(capitalized.equalsIgnoreCase("image")){
                        video=title2;
                    }
                }
            }
        }else{
            title= MapUtils.cleanLabel(name);
        }

        AppLog.debug("navshipaction",title+", "+description);
        // The description must not be null. One leading CRLF is stripped before links and phone
        // numbers are searched for.
        if(description.startsWith("\r\n")){
            description=description.substring(2);
        }
        boolean hasResult=false;
        if(!description.isEmpty()){
            String[] splitted;
            splitted = description.split("http://");
            if (splitted.length > 1) {
                String[] prefix = splitted[1].split("\n");
                String itemProcessed=MapUtils.cleanLabel(prefix[0]);
                website="http://"+itemProcessed;
                addActionButton("website", "http://" + itemProcessed, buttons);
                hasResult=true;
            }
            if(website.length()==0){
                splitted = description.split("https://");
                if (splitted.length > 1) {
                    String[] prefix = splitted[1].split("\n");
                    String itemProcessed=MapUtils.cleanLabel(prefix[0]);
                    website="https://"+itemProcessed;
                    addActionButton("website", "https://" + itemProcessed, buttons);
                    hasResult=true;
                }
            }
        }else{
            LinearLayout buttonsTab=lookupView.findViewById(R.id.actionRow);
            if(buttonsTab!=null){
                buttonsTab.removeAllViews();
                buttonsTab.setVisibility(View.INVISIBLE);
            }
        }
        // Values longer than 5 characters are treated as an image link. The image button is added
        // only when no website button exists. The download runs in the background, and the view is
        // updated on the UI thread. A click opens the link as given, not the ensureHttps form.
        if(video.length()>5){
            if(!hasResult){
                addActionButton("image", video, buttons);
            }
            final String image2=ensureHttps(video);
            final String imageLink=video;
            AsyncTask.execute(() -> {
                AppLog.error("navshipimage", "> Load image resource "+image2);
                Drawable img = MapUtils.loadImageFromUrl(image2, 512);
                if (img != null) {
                    runOnUiThread(() -> {
                        if (img != null) {
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            imageView.setImageDrawable(img);
                            imageView.setOnClickListener(v -> {
                                final Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(imageLink));
                                startActivity(browser);
                            });

                        }
                    });
                }
            });
        }else if(!noimage) {
            boolean gaugeShown=false;
            // Gauge images appear only for premium users with the gauge setting on, and only when
            // no website was found. A station matches only when its marker position equals this
            // position exactly.
            if(!hasResult&&isPremiumActive()&& General.showPegel&&gaugeStations!=null&&!gaugeStations.isEmpty()) {
                for (Object item : gaugeStations) {
                    GaugeStation station = (GaugeStation) item;
                    if(position.equals(station.getMarker().getPosition())){
                        String gaugeImage = "https://www.pegelonline.wsv.de/webservices/rest-api/v2/stations/" + station.getStationName() + "/W/measurements.png";
                        addActionButton("pegel", gaugeImage, buttons);
                        // This placeholder stays in place until the gauge image loads. If loading
                        // returns null, the placeholder remains.
                        imageView.setImageResource(R.drawable.wave_1);
                        AsyncTask.execute(() -> {
                            Drawable img = MapUtils.loadImageFromUrl(gaugeImage, 512);
                            if (img != null) {
                                runOnUiThread(() -> {
                                    imageView.setScaleType(ImageView.ScaleType.FIT_END);
                                    imageView.setImageDrawable(img);
                                });
                            }
                        });
                        gaugeShown=true;
                        hasResult=true;
                        break;
                    }
                }
            }
            // The server image lookup is skipped for titles of 2 characters or fewer, for titles
            // equal to a generic map label, and for titles starting with the loading text.
            if(!gaugeShown&& video.length()<=5&&title.length()>2&&!title.equalsIgnoreCase(getResources().getString(R.string.label_beacon))&&!title.equalsIgnoreCase(getResources().getString(R.string.label_pier))&&!title.equalsIgnoreCase(getResources().getString(R.string.status_ship))&&!title.equalsIgnoreCase(getResources().getString(R.string.label_tug))&&!title.startsWith(getResources().getString(R.string.status_loading))&&!title.equalsIgnoreCase(getResources().getString(R.string.label_bridge))&&!title.equalsIgnoreCase(getResources().getString(R.string.label_locks))&&!title.equalsIgnoreCase(getResources().getString(R.string.label_fuel))&&!title.equalsIgnoreCase(getResources().getString(R.string.label_hills))&&!title.equalsIgnoreCase(getResources().getString(R.string.status_location_incoming))&&!title.equalsIgnoreCase(getResources().getString(R.string.status_location_outgoing))&&!title.equalsIgnoreCase(getResources().getString(R.string.status_buoy))
            ){
                if(!groupText.isEmpty()){
                    groupText=" "+groupText;
                }
                // The river name is appended after a space. Title "Lock X" with river "Main" is
                // sent URL-encoded as "Lock X Main".
                String searchString=title+groupText;
                try {
                    String encodedName = URLEncoder.encode(searchString, StandardCharsets.UTF_8.name());
                    String url ="getImage.php?request=" + encodedName;
                    AppLog.error("navshipimages","Call: "+url);
                    ApiClient itemImage=fetchImageInfo(name,description, position);
                    itemImage.post(url);
                } catch (UnsupportedEncodingException e) {
                    AppLog.error("navshipimages","Encoding failed");
                }
            }
        }
        if(!hasResult&&!description.isEmpty()){
            // The phone number is the text after the localized phone label and ':' up to the end
            // of the line. It is used only when no website or gauge was found.
            String[] p=description.split(getResources().getString(R.string.label_phone)+":");
            if (p.length>1) {
                addActionButton("number", p[1].split("\n")[0], buttons);
            }
        }
        titleView.setText(MapUtils.capitalizeFirst(title));
        textView.setText(MapUtils.capitalizeFirst(description));
        // INVISIBLE keeps the button's layout space, so the other views do not shift.
        bigButton.setVisibility(bigImage!=0?View.VISIBLE:View.INVISIBLE);
        if(bigImage!=0){
            bigButton.setImageResource(bigImage);
        }
        if (bottomSheet != null) {
            bottomSheet.setContentView(lookupView);
            View btnClose=lookupView.findViewById(R.id.btnClose);
            View imageDismiss=lookupView.findViewById(R.id.imageDismiss);
            if(btnClose!=null){
                btnClose.setOnClickListener(view -> dismissInfoSheet());
            }
            if(imageDismiss!=null){

                imageDismiss.setOnClickListener(view -> dismissInfoSheet());
            }

            RelativeLayout infoPanel=lookupView.findViewById(R.id.infoPanel);
            if(infoPanel!=null){
                applyInsets(this,infoPanel, new int[]{1, 0, 0, 1}, new int[]{0,0,0,0}, 1);
            }
            LinearLayout tabRowTitle=lookupView.findViewById(R.id.tabRowTitle);
            if(tabRowTitle!=null){
                applyInsets(this,tabRowTitle, new int[]{0, 0, 1, 1}, new int[]{0,0,0,0}, 1);
            }
            LinearLayout tabRow=lookupView.findViewById(R.id.tabRow);
            if(tabRow!=null){
                applyInsets(this,tabRow, new int[]{1, 0, 1, 1}, new int[]{0,0,0,0}, 1);
            }
            applyInsets(this,bigButton, new int[]{0, 0, 1, 0}, new int[]{0,0,20,0}, 1);
            applyInsets(this, btnClose, new int[]{1, 0, 0, 0}, new int[]{20, 20, 90, 20}, 0);
            ((View)lookupView.getParent()).setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout lookupContainer=lookupView.findViewById(R.id.lookupContainer);
            lookupContainer.setVisibility(View.VISIBLE);
            bottomSheet.show();
        }
    }

    /**
     * Mode 1 starts a new route after saving and mode 2 continues with a fresh track; any other
     * mode only saves. Without points or a real file name (case-insensitive "autosave.nsr" counts
     * as none), the user is asked for a name first.
     */
    public void saveOrPrompt(int mode){
        Track track=this.tracker;
        if(track==null){
            return;
        }
        // The counter is reset even when the name dialog is later cancelled.
        this.elapsedMillis =0;
        if(tracker.getPoints()!=null&&this.tracker.getFileName()!=null&&!this.tracker.getFileName().equalsIgnoreCase("autosave.nsr")&&!this.tracker.getPoints().isEmpty()){
            this.tracker.save();
            if(mode==1){
                newRoute();
                fitCameraToRoutes();
            }
            if(mode==2){
                this.tracker=new Track(this.mapView);
                restartTracking();
            }
        }else{
            TextInputDialog dialog=createSaveRouteDialog(mode);
            dialog.setTitle(getResources().getString(R.string.title_route_name));
            dialog.setMessage(getResources().getString(R.string.message_route_name));
            dialog.getEditText().setText(this.tracker.getTitle());
            dialog.show();
        }
    }

    /**
     * Every entry must be a GaugeStation, or the cast throws. Markers are removed from the map
     * before the list is replaced.
     */
    public void clearStations(){
        if(gaugeStations!=null&&!gaugeStations.isEmpty()){
            for(Object item: gaugeStations){
                ((GaugeStation)item).removeMarker();
            }
        }
        gaugeStations =new ArrayList<>();
    }

    public void showExitDialog() {
        MainActivity me=this;
        // Exit is on the negative button and cancel on the positive one. Swapping them changes
        // which choice calls finish().
        MapUtils.showDialog(new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_NavShip_Dialog)).setTitle(getResources().getString(R.string.action_exit)).setMessage(getResources().getString(R.string.question_exit)).setNegativeButton(R.string.action_exit, (dialog, which) -> me.finish()).setPositiveButton(R.string.action_cancel, null).setIcon(R.drawable.ic_close));
    }

    public void showAreaSelection(){
        MainActivity.this.openSettingsFragment(AreaSelection.AreaSelectionFragment.class.getName(), getResources().getString(R.string.settings_download_title),true, false);
    }

    /**
     * The header is updated through runOnUiThread, so this may be called from a background thread.
     * The save may happen before the header changes.
     */
    public void updateBoatName(String newName){
        MyBoat.boatName=newName;
        runOnUiThread(() -> {
            MainActivity.this.drawerFragment.setHeaderTitle(newName);
        });
        MyBoat.saveSettings();
    }

    /**
     * Every pending entry must be a FuelStationMarker. Markers are removed from the map before the
     * list is replaced.
     */
    public void clearPending(){
        if(null!= this.pendingItems2){
            for(Object item: this.pendingItems2){
                ((FuelStationMarker)item).remove();
            }
        }
        this.pendingItems2 =new ArrayList<>();
    }

    /**
     * Shown at most once per activity instance. The flag is set before the fragment opens, so a
     * second call made meanwhile does nothing.
     */
    public void showDisclaimer(boolean fromStart){
        if(disclaimerShown){
            return;
        }
        disclaimerShown=true;
        SettingView.windowTitle=getResources().getString(R.string.settings_disclaimer);
        MainActivity.this.openSettings(Disclaimer.DisclaimerPreferenceFragment.class.getName(), getResources().getString(R.string.settings_disclaimer),!fromStart,false, fromStart?"next":"");
    }

    /**
     * The last location becomes the current location's position, or null when there is none.
     */
    public void resetRouteState(){
        if(this.boatMarker!=null){
            this.boatMarker.remove();
            this.boatMarker =null;
        }
        this.startPoint=null;
        this.lastLocation3=null;
        if(this.currentLocation!=null) {
            this.lastLocation3 = this.currentLocation.getPosition();
        }
    }

    /**
     * The temporary track lets setWorkState and updateAverageSpeed run on a track with duration
     * -1000. The tracker is left null afterwards, so saveOrPrompt returns at once until a new
     * Track is created.
     */
    public void newRoute(){
        if(null!= this.tracker){
            this.tracker.refreshOverlays();
        }
        stopTrackingService();
        this.tracker=new Track(this.mapView);
        setWorkState(1);
        this.tracker.durationMillis=-1000L;
        updateAverageSpeed();
        this.elapsedMillis =0;
        this.tracker=null;
    }

    /**
     * The start point comes from the target marker if it has a position. Otherwise it is the last
     * route marker, and otherwise it is null.
     */
    public void updateStartPoint(){
        if(null!= this.targetMarker&& (this.targetMarker.getPosition() != null)){
            this.currentPosition2=this.targetMarker.getPosition();
        }else if(this.markerList!=null&&!this.markerList.isEmpty()){
            this.currentPosition2=((Marker)this.markerList.get(this.markerList.size()-1)).getPosition();
        }else{
            this.currentPosition2=null;
        }
    }

    /**
     * Runs only when an API key exists. The response is read in a second background task after the
     * request succeeds.
     */
    public void fetchBoats(boolean showDialog){

        if(SettingsUtils.hasApiKey()){
            AsyncTask.execute(() -> {
                try {
                    ApiClient onlineManager2=new ApiClient();
                    onlineManager2.addParam("token", General.premiumToken);
                    onlineManager2.setOnSuccess(() -> {
                        AsyncTask.execute(() -> {
                            String requestOutput= ApiClient.readResponse(onlineManager2);
                            try {
                                JSONObject object = new JSONObject(requestOutput);
                                JSONArray boatList=object.getJSONArray("boats");
                                loadBoats(boatList);
                                if(showDialog){
                                    showBoatSettings();
                                }
                            }catch (Exception e){
                                AppLog.error("navshipmyboat", "myboat json error: "+e.getMessage());
                            }

                        });
                    });
                    onlineManager2.post("https://routing.vesselapp.example/get_boats.php");
                    // This is set only when posting did not throw.
                    alreadyCounted =true;
                } catch (Exception e){
                    AppLog.error("navshipmyboat", "Error in http connection "+e);
                }
            });
        }

    }

    public void tryStartRoute(boolean startNavigation, boolean isResume, boolean forceDialog) {
        try {
            // Starting navigation without a boat marker or start point first asks where to start.
            // Recursive calls pass forceDialog=true, which skips this block, so the recursion ends
            // after one level.
            if(startNavigation&&!forceDialog&&(this.boatMarker==null||this.startPoint==null)) {
                // A home harbor with a latitude or longitude of exactly 0 counts as unset. In that
                // case the current location is used without asking.
                if (General.homeHarborLat != 0 && General.homeHarborLng != 0) {
                    AlertDialog.Builder dialog=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_NavShip_Dialog));
                    String[] titles={getResources().getString(R.string.select_start_current), getResources().getString(R.string.select_start_home), getResources().getString(R.string.action_cancel)};
                    Integer[] imageIds={R.drawable.ic_menu_current_location, R.drawable.ic_menu_home, R.drawable.ic_menu_cancel};
                    // When the activity is not alive, no dialog is shown and the method returns
                    // without starting.
                    if(MainActivity.isActivityAlive()){
                        ArrayAdapterWithIcon adapter=new ArrayAdapterWithIcon(MainActivity.getInstance(), titles, imageIds);
                        AlertDialog.Builder builder=new AlertDialog.Builder(MainActivity.getInstance()).setAdapter(adapter, (dialog1, which) -> {
                            switch(which){
                                case 0:
                                    tryStartRoute(startNavigation, isResume, true);
                                    break;
                                case 1:
                                    resetRouteView();
                                    LatLng startPoint=new LatLng(General.homeHarborLat,General.homeHarborLng);
                                    // The home harbor is snapped to the nearest waypoint within
                                    // 20000.0 before routing. The cancel entry (index 2) falls
                                    // through and does nothing.
                                    beginNewRoute(startPoint, router.findNearestWaypoint(startPoint,20000.0));
                                    tryStartRoute(startNavigation, isResume, true);
                                    break;
                            }
                        });
                        ArrayAdapterWithIcon.setCustomTitle(getResources().getString(R.string.action_start_navigation), builder, MainActivity.getInstance());
                        MapUtils.showDialog(builder);
                        return;
                    }
                }else{
                    tryStartRoute(startNavigation, isResume, true);
                    return;
                }
                return;
            }
            // With no positioned target and no marker list, there is nothing to route to, so the
            // controls are reset.
            if((targetMarker==null||!(targetMarker.getPosition() != null))&&markerList==null) {
                resetRouteControls();
                reloadLastSearch();
            } else {
                if (startNavigation && (this.boatMarker != null && this.boatMarker.getPosition() != null || this.currentLocation != null)) {
                    if (this.voiceAnnouncer != null) {
                        this.voiceAnnouncer.announceCancel();
                    }
                    showCancelButton();
                    reloadLastSearch();
                    showTitle("" + getResources().getText(R.string.action_create_route));
                    this.runDelayed(25, () -> startRouteService(isResume),true);
                } else if (startNavigation) {
                    AppLog.error("navshipstartroute", "UNAVAILABLE");
                    showNoticeDialog();
                } else {
                    if (((targetMarker==null||!(targetMarker.getPosition() != null)))&&(markerList==null|| markerList.isEmpty())) {
                        // We just want to show Map Controls/Data if we have something
                    } else {
                        AppLog.debug("navshiptag", "show button");
                        this.showNavshipButton();
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void restartApp(){
        // isRouteValid keeps the save/discard dialog from being shown twice. Either button clears
        // it again.
        if(!isRouteValid&&hasStaleFix()){
            isRouteValid =true;
            Intent mStartActivity = new Intent(this.getApplicationContext(), MainActivity.class);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(mStartActivity);
            AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_NavShip_Dialog));
            dialog.setMessage(getResources().getString(R.string.start_text8)).setTitle(getResources().getString(R.string.start_title8));
            dialog.setPositiveButton(getResources().getString(R.string.action_save_route), (dialog1, which) -> {
                isRouteValid =false;
                saveOrPrompt(1);
            });
            dialog.setNegativeButton(getResources().getString(R.string.action_discard_route), (dialog1, which) -> {
                isRouteValid =false;
                newRoute();
                fitCameraToRoutes();
            });
            MapUtils.showDialog(dialog);
        }else{
            isRouteValid =false;
            newRoute();
            fitCameraToRoutes();
        }
    }

    /**
     * Returns 0 when the system dimension does not exist or the lookup fails.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        try {
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = getResources().getDimensionPixelSize(resourceId);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public void removeRoutePoint(Marker item, int itemIndex, boolean updateRouter){
        // markerList and markerList2 are parallel, so the same index is removed from both.
        // itemIndex must be valid in each. An emptied markerList becomes null, which other methods
        // read as "no markers".
        if(this.markerList != null && this.markerList2 != null) {
            // The start point is recomputed while the removed marker is still in the list.
            updateStartPoint();
            if(updateRouter) {
                if (this.router != null) {
                    this.router.reset();
                }
            }
            item.setVisible(false);
            item.remove();
            this.markerList.remove(itemIndex);
            this.markerList2.remove(itemIndex);
            if(this.markerList.isEmpty()){
                this.markerList =null;
            }
        }
    }

    public void loadNfbs(){
        if(this.nfbList!=null||General.offline){
            return;
        }
        // A non-null list marks notices as loaded or loading. Because it is set before the
        // download, repeated calls do nothing, and a failed download is not retried later.
        this.nfbList =new ArrayList<NoticeMarker>();
        runDelayed(10, () -> {
            URL jsonUrl = null;
            try {
                jsonUrl = new URL("https://vesselapp.example/nts/all.json");
                final BufferedReader readerForm = new BufferedReader(new InputStreamReader(jsonUrl.openStream()));
                StringBuilder sb = new StringBuilder();
                String jsonString;

                try {
                    while ((jsonString = readerForm.readLine()) != null) {
                        sb.append(jsonString);
                    }
                } finally {
                    readerForm.close();
                }
                try {
                    JSONArray jsonArray = new JSONArray(sb.toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj != null) {
                            // A missing key makes getString throw JSONException, which aborts the
                            // whole parse and not just this entry.
                            LatLng waypoint = RouteCalculator.parseLatLng(obj.getString("position"));
                            if (waypoint != null) {
                                String contents = obj.getString("contents");
                                String sourceText = obj.getString("source");
                                if (contents == null || contents.isEmpty()) {
                                    // Empty contents fall back to the digest label when a source
                                    // is given, and to the generic notice label otherwise.
                                    if (sourceText != null && !sourceText.isEmpty()) {
                                        contents = getResources().getString(R.string.status_digest);
                                    } else {
                                        contents = getResources().getString(R.string.status_notice);
                                    }
                                }
                                // An entry is kept only when a router exists, f and g are both
                                // nonzero, and a waypoint lies within 2000.0. Kept notices are
                                // attached to that waypoint.
                                if ( this.router != null && waypoint.latitude!=0 && waypoint.longitude!=0) {
                                    NoticeMarker nfb = new NoticeMarker(obj.getString("country"), obj.getString("section"), contents,
                                            obj.getString("validity_period"), waypoint, obj.getString("code"), sourceText);
                                    NavPoint nfbTarget = router.findNearestWaypoint(waypoint, 2000.0);
                                    if (nfbTarget != null && this.nfbList!=null) {
                                        nfb.reset();
                                        nfbTarget.addNotice(nfb);
                                        nfbList.add(nfb);
                                    }
                                }
                            }
                        }
                    }
                    setNoticesVisible(  true);
                    if(MainActivity.isActivityAlive()&&MainActivity.getInstance().nfbList!=null){
                        AppLog.error("navshipnfb", "> Successfully read Nfbs "+MainActivity.getInstance().nfbList.size());
                    }
                } catch (JSONException jsonEx) {
                    AppLog.error("navshipnfb","Error parsing NFB JSON: "+jsonEx.getMessage());
                    MainActivity.showMessage(getResources().getString(R.string.action_error_nfbs));
                }
            } catch (Exception e) {
                AppLog.error("navshipnfb","NFB Parser Error: "+e.getMessage());
                MainActivity.showMessage(getResources().getString(R.string.action_error_nfbs));
            }

        },false);
    }

    /**
     * One failing item ends the loop, so the remaining stations are not geocoded.
     */
    public void geocodeStations() {
        try {
            if (!General.offline && this.chartItems != null && !this.chartItems.isEmpty()) {
                for (Object item : this.chartItems) {
                    NavPoint item2 = (NavPoint) item;
                    reverseGeocode(item2.getPosition(), false,  item2,true);
                }
            }
        }catch (Exception e){
            AppLog.error("navshiptag","Error NavShip Internal Geocoder: "+e.getMessage());
        }
    }

    /**
     * No ad is shown for premium users or while the heading is locked. Online, about 60% of calls
     * open the premium video. Offline, the interstitial is always used.
     */
    public void maybeShowAd(){
        if(!isPremiumActive()&&canShowAd&&!headingLocked) {
            if(!General.offline&&Math.random() < 0.6){
                openPremiumVideo();
            }else {
                showInterstitialAd();
            }
        }
    }

    public boolean isAnchored() {
        return anchorWatchActive;
    }
    public void sendMessage(String msg)
    {
        if(boatStore!=null) {
            boatStore.gotoPlace(msg);
        }
    }

    /**
     * Runs on the UI thread, and mapReady2 acts as a re-entrancy guard so a second call made while
     * the releases are running does nothing. The flag is cleared on both the normal and the
     * exception path. If one release throws, the layers after it in this order are not released.
     */
    public void disposeLayers() {
        final MainActivity activity = this;
        runOnUiThread(()->{
            if(!activity.mapReady2) {
                try {
                    activity.mapReady2 = true;

                    if (bridgeLayer != null) {
                        bridgeLayer.release();
                    }

                    if (marinaLayer != null) {
                        marinaLayer.release();
                    }

                    if (slipwayLayer != null) {
                        slipwayLayer.release();
                    }

                    if (milestoneLayer != null) {
                        milestoneLayer.release();
                    }

                    if (shoalLayer != null) {
                        shoalLayer.release();
                    }

                    if (berthLayer != null) {
                        berthLayer.release();
                    }

                    if (fuelStationLayer != null) {
                        fuelStationLayer.release();
                    }

                    if (floodgateLayer != null) {
                        floodgateLayer.release();
                    }

                    if (weirLayer != null) {
                        weirLayer.release();
                    }

                    if (marrekriteLayer != null) {
                        marrekriteLayer.release();
                    }

                    if (nfbLayer != null) {
                        nfbLayer.release();
                    }

                    if (labelCollection != null) {
                        labelCollection.release();
                    }

                    activity.mapReady2 = false;
                }catch (Exception e) {
                    activity.mapReady2 = false;
                    e.printStackTrace();
                }
            }
        });
    }

    public void sendCpsMessage(float cps)
    {
        // At most one CPS message every 2000 ms. Because the timestamp starts at 0, the first call
        // sends at once. Only this sender calls prepare() before send.
        if(messageSink!=null && lastSpeedTime < System.currentTimeMillis() - 2000) {
            messageSink.start2();
            messageSink.send("CPS:" + cps);
            lastSpeedTime = System.currentTimeMillis();
        }
    }

    public void sendSogMessage(float sog){
        // SOG messages have their own 2000 ms throttle, independent of the CPS one.
        if(messageSink!=null && lastSensorTime < System.currentTimeMillis() - 2000) {
            messageSink.send("SOG:" + sog);
            lastSensorTime = System.currentTimeMillis();
        }
    }

    public void showMessageDialog(boolean success)
    {
        ContextThemeWrapper themy = new ContextThemeWrapper(this, 2132017163);
        AlertDialog.Builder bd = new AlertDialog.Builder(themy);
        bd.setMessage(success ? getResources().getString(2131951953) : getResources().getString(2131951952)).setTitle(getResources().getString(2131951951));
        bd.setPositiveButton(getResources().getString(2131952328), (dialog, which)->{});
        MapUtils.showDialog(bd);
    }

    @Override
    public void onNavigationDrawerItemSelected(int resId) {
        // Matching is case-insensitive, and the first matching branch wins. "switch" and
        // "saveroute" fall through to the error log at the end when their guards fail.
        String identifier = DrawerItem.getItemId(resId);
        if (identifier.equalsIgnoreCase("settings")) {
            openSettingsFragment(General.GeneralPreferenceFragment.class.getName(), getResources().getString(2131952497), true, false);
            return;
        }
        if (identifier.equalsIgnoreCase("myboat")) {
            showBoatSettings();
            return;
        }
        if (identifier.equalsIgnoreCase("account")) {
            openSettingsFragment(MyAccount.MyAccountPreferenceFragment.class.getName(), getResources().getString(2131952262), true, false);
            return;
        }
        if (identifier.equalsIgnoreCase("prime")) {
            showPremiumInfo("identifier.equalsIgnoreCase(\"prime\")");
            return;
        }
        if (identifier.equalsIgnoreCase("overview")) {
            showAreaSelection();
            return;
        }
        if (identifier.equalsIgnoreCase("newtrack")) {
            confirmExit();
            return;
        }
        if (identifier.equalsIgnoreCase("loadtrack")) {
            openSettingsFragment(TrackOverview.TrackFragment.class.getName(), getResources().getString(2131952724), true, false);
            return;
        }
        if (identifier.equalsIgnoreCase("savetrack")) {
            saveOrPrompt(0);
            return;
        }
        if (identifier.equalsIgnoreCase("continuetrack")) {
            resetState();
            return;
        }
        if (identifier.equalsIgnoreCase("pausetrack")) {
            enableFollowing();
            return;
        }
        if (identifier.equalsIgnoreCase("infotrack")) {
            openTrackInfo();
            return;
        }
        if (identifier.equalsIgnoreCase("finishtrack")) {
            restartApp();
            return;
        }
        if (identifier.equalsIgnoreCase("myroutes")) {
            if(warnIfServiceRunning()) return;
            if(router ==null || mapView == null) return;
            // The shared-routes flag is cleared before the routes list opens.
            RoutesSettingsFragment.commonRoutes = false;
            openSettingsWithoutHeaders(RoutesSettingsFragment.RoutesListFragment.class.getName(), getResources().getString(2131952267), true, false, "", true);
            return;
        }
        if (identifier.equalsIgnoreCase("switch") && MainActivity.isActivityAlive()) {
            updateRouteView();
            return;
        }
        if (identifier.equalsIgnoreCase("saveroute") && MainActivity.isActivityAlive() && MainActivity.getInstance().hasRouteWaypoints()) {
            showRouteInfo();
            return;
        }
        if (identifier.equalsIgnoreCase("addmarker")) {
            addPointAtMapCenter();
            return;
        }
        if (identifier.equalsIgnoreCase("entireroute")) {
            fitCameraToRoutes();
            return;
        }
        if (identifier.equalsIgnoreCase("inforoute")) {
            openRouteInfo();
            return;
        }
        if (identifier.equalsIgnoreCase("deleteroute")) {
            resetRoute();
            return;
        }
        if (identifier.equalsIgnoreCase("ais")) {
            openSettingsFragment(AISSettings.AISSettingsFragment.class.getName(), getResources().getString(2131951687), true, false);
            return;
        }
        if (identifier.equalsIgnoreCase("anchor")) {
            // After toggling, search is re-enabled and the options menu is invalidated so its
            // items reflect the new anchor state.
            if (isAnchored())
                stopAnchorWatch();
            else
                startAnchorWatch();
            enableSearch();
            invalidateOptionsMenu();
            return;
        }
        if (identifier.equalsIgnoreCase("notes")) {
            openPoiList();
            return;
        }
        if (identifier.equalsIgnoreCase("mapmenu")) {
            if(checkStoragePermission(9007))
                openSettingsFragment(OfflineMaps.OfflineMapsFragment.class.getName(), getResources().getString(2131952324), true, false);
            return;
        }
        if (identifier.equalsIgnoreCase("about")) {
            openMoreInformation();
            return;
        }
        if (identifier.equalsIgnoreCase("privacy")) {
            openPrivacyPolicy();
            return;
        }
        if (identifier.equalsIgnoreCase("quit")) {
            showExitRatingDialog();
            return;
        }
        if (identifier.equalsIgnoreCase("savephoto")) {
            if(checkStoragePermission(9008)) {
                if (isPremiumActive())
                    takeSnapshot(true);
                else {
                    showPremiumInfo("identifier.equalsIgnoreCase(\"savephoto\")");
                }
            }
            return;
        }
        if (identifier.equalsIgnoreCase("error")) {
            showErrorSubmission("");
            return;
        }
        if (identifier.equalsIgnoreCase("signs")) {
            openSettingsFragment(Signs.SignFragment.class.getName(), getResources().getString(2131952486), true, false);
            return;
        }
        if (identifier.equalsIgnoreCase("almanak")) {
            openPdfViewer();
            return;
        }
        if (identifier.equalsIgnoreCase("weather")) {
            // Nothing happens until a current position is known.
            if(currentPosition!=null)
                updateWeather(currentPosition);
            return;
        }

        if (identifier.equalsIgnoreCase("location")) {
            showLocationInfo();
            return;
        }

        AppLog.error("navshipmenu", "No menu entry found for " + identifier);
    }

    /** Centres the camera on the route's target. */
    private void centerOnRoute() {
        if (mapView != null && targetMarker.getPosition() != null) {
            mapView.animateCamera(CameraUpdateFactory.newLatLng(targetMarker.getPosition()));
        }
    }

    public void centerOnRoute(LatLng latLng, NavPoint pt) {
        setPositionAndRoute(latLng, pt, true, true);

        if(router!=null)
            router.reset();
    }

    public void enableSearch()
    {
        if(searchView!=null) {
            // dragging is set before toggleSearch runs.
            dragging=true;
            toggleSearch();
        }
    }

    public void updateInfoText(String customText)
    {
         try {
             if((itemContainer==null || layoutD==null)) {
                 return;
             }

             boolean hasCustomText = false;
             if (customText != null && !customText.isEmpty()) {
                 hasCustomText = true;
                 // Text over 32 characters is cut to 30 plus "...", and both forms are then padded
                 // with a space on each side. A 40-character text ends up 35 characters long.
                 if (customText.length() > 32)
                     customText = customText.substring(0, 30) + "...";
                 customText = " " + customText + " ";
             }
             String addon = "";
             // The save date is appended only when it is not today. The comma separator is added
             // only when custom text precedes it.
             if(lastSaveDate!=null && !AppState.isToday(lastSaveDate))
             {
                 DateFormat dfmt = new SimpleDateFormat("dd.MM.yyyy");
                 if (hasCustomText)
                     addon = "" + ",";
                 addon = addon + " " + dfmt.format(lastSaveDate);
             }
             setSearchQuery((customText!=null ? customText : "")+addon);
             // Stores only the trimmed and padded text, without the date suffix.
             lastQuery2 = customText;

             ArrayList<String> infoLines = getInfoLines();

             if(infoLines!=null && !infoLines.isEmpty()) {

                 if(infoLines.size()>1) {
                     updateNavshipButton();
                 }
             }

             final MainActivity activity = this;
             // Margins default to 10dp each side. A positive system inset on side 0 or side 2
             // replaces the start or end margin.
             runDelayed(100, ()-> {
                 int offsetLeft = Math.round(DisplayUtils.dpToPx(10));
                 int offsetRight = Math.round(DisplayUtils.dpToPx(10));

                 if(getSystemInset(0)>0)
                     offsetLeft = getSystemInset(0);

                 if(getSystemInset(2)>0)
                     offsetRight = getSystemInset(2);

                 if(activity.layoutA!=null) {
                     RelativeLayout.LayoutParams lpm = (RelativeLayout.LayoutParams) activity.layoutA.getLayoutParams();
                     lpm.setMarginEnd(offsetRight);
                     lpm.setMarginStart(offsetLeft);
                     activity.layoutA.setLayoutParams(lpm);
                 }

                if (activity.bottomPanel != null && activity.bottomPanel4 != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.bottomPanel.getLayoutParams();
                    if (!activity.isCompactHeader()) {
                        params.height = Math.round(DisplayUtils.dpToPx(72));
                        // The parent checks make the remove and add idempotent. Adding a view that
                        // already has a parent throws IllegalStateException.
                        if (activity.distanceText.getParent() != null) {
                            activity.bottomPanel4.removeView(activity.distanceText);
                        }
                        activity.onPermissionResult(2131361999, new int[]{0, 0, 0, 0}, new int[]{0, -6, 0, 0}, 1);
                        activity.onPermissionResult(2131362433, new int[]{0, 0, 0, 0}, new int[]{0, -4, 0, 0}, 1);
                    } else {
                        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT.
                        params.height = -2;
                        if (activity.distanceText.getParent() == null) {
                            activity.bottomPanel4.addView(activity.distanceText, 0);
                        }
                        activity.onPermissionResult(2131361999, new int[]{0, 0, 0, 0}, new int[]{0, 0, 0, 0}, 1);
                        activity.onPermissionResult(2131362433, new int[]{0, 0, 0, 0}, new int[]{0, 0, 0, 0}, 1);
                    }
                    activity.bottomPanel.setLayoutParams(params);
                }

                activity.updateRouteBar(true);

             }, true);
         }
         catch (Exception ex)
         {
             ex.printStackTrace();
         }
    }

    public void setPositionAndRoute(LatLng currentPos, NavPoint endPos, boolean reverseGeocode, boolean rebuildRoutes)
    {
        // The dialog is dismissed even when the call returns early on a null position.
        dismissDialog2();

        if(currentPos==null || endPos==null)
            return;
        releaseNavigation();
        updateStartPoint();
        showMarkerChoice(currentPos, endPos, reverseGeocode, rebuildRoutes);

        if(!endPos.hasName())
            reverseGeocode(currentPos, false, endPos, true);

        if(router!=null)
            router.reset();
    }

    public void updateRouteBar(boolean removeFirst)
    {
        if(itemContainer!=null) {
            // The container is cleared on every call, so rows are rebuilt from scratch rather than
            // appended.
            itemContainer.removeAllViews();

            if (shouldShowMarkerOverlay() && router!=null && router.getCurrentRoute() != null && currentPosition != null) {

                // INVISIBLE rather than GONE keeps the container's layout space.
                itemContainer.setVisibility(removeFirst && General.showRouteInfo ? View.VISIBLE : View.INVISIBLE);

                ArrayList<NavPoint> points = router.getCurrentRoute().getPoints();

                currentInfoText = "";
                lastDestination = "";

                // Rows are built only for routes with more than two points. The loop starts at
                // index 1, so the first point never gets its own row, and the last point gets a
                // null next point.
                if(points!=null && points.size()>2)
                {
                    // Distances are cumulative. The first entry is the leg from the current
                    // location to the first point, then each leg is added. With a 1-unit approach,
                    // A to B of 2 and B to C of 3, B is labelled 3 and C is labelled 6.
                    double totalLength=0;

                    if(currentLocation!=null)
                        totalLength+= points.get(0).distanceToPoint(currentLocation.getPosition());

                    for(int r=1;r<points.size();r++)
                    {
                        totalLength += points.get(r-1).distanceToNode(points.get(r));

                        NavPoint nextPt = null;
                        if(r<points.size()-1)
                            nextPt = points.get(r+1);

                        addInfoRows(nextPt, points.get(r), itemContainer, totalLength);

                        // Stops once the container holds 10 views, which limits the list length.
                        if(itemContainer.getChildCount()>=10)
                            break;
                    }
                }
            }

            // The total-length row is added whenever a route and a target marker exist, even when
            // the per-point rows above were skipped.
            if(router!=null && router.currentRoute!=null && targetMarker!=null) {

                String fullLength = formatValue(RouteCalculator.routeLength(router.currentRoute, true));
                View lineItem = MapUtils.createLabeledRow(2131230854, null, fullLength, getResources().getString(2131952702), GeoUtils.formatLatLng(targetMarker.getPosition()));
                itemContainer.addView(lineItem);
            }
        }

        if(layoutD!=null)
            layoutD.setVisibility(isChartBarVisible() ? View.VISIBLE : View.INVISIBLE);

        if(layoutE!=null)
            layoutE.setVisibility(isListBarVisible() ? View.VISIBLE : View.INVISIBLE);
    }

    public boolean loadCollection(String folder, int type)
    {
        // Type 10 reads only borders.gpx from the collection root, ignoring folder. Every other
        // type lists collection/<folder>.
        ArrayList<String> files = new ArrayList<>();
        // type 10 only loads the shared borders file
        if(type != 10)
            files = listAssets("collection/" + folder);
        else
            files.add("borders.gpx");

        AppLog.info("navshipstarting", "-> File count in /" + folder + ": " + files.size());

        for(String fileName : files) {
            InputStream stream;
            // A borders.gpx found inside a folder listing is still opened from the collection
            // root.
            if(fileName.equalsIgnoreCase("borders.gpx"))
                stream = openAsset(fileName, "collection");
            else
                stream = openAsset(fileName, "collection/" + folder);

            // The first missing asset aborts the whole load with false. Routes already added from
            // earlier files stay registered.
            if(stream==null) {
                AppLog.info("navshipstarting", fileName + " -> FAILED");
                return false;
            }

            // Turns the file name into the region name, for example "a_b.gpx" becomes "a,b". For
            // types other than 10, a file is skipped when that name yields no region or the region
            // is excluded.
            String regionName = fileName.replace("_", ",").replace(".gpx", "");
            CountryListParser region = new CountryListParser(regionName);
            if(type != 10 && (region.getItems() == null || isPoiSaved(region)))
                continue;

            ArrayList<Route> routes = RouteFileIo.readRoutes(stream, fileName, type);
            for(Route route : routes) {
                if(route == null)
                    continue;

                if(type != 10)
                    route.setDataSource(region);
                // Each route is prepared before dispatch. Type 10 goes to the border registry
                // (dropped when that list is null), type 8 becomes a map item, type 9 becomes an
                // area item, and anything else goes to the router.
                route.updateName();

                if(type == 10) {
                    if(CountryBorders.borders != null)
                        CountryBorders.borders.add(route);
                    continue;
                }
                if(type == 8) {
                    addRouteEntry(new MapItem(route));
                    continue;
                }
                if(type == 9) {
                    addRouteItem(new RouteBounds(route));
                    continue;
                }
                if(router != null)
                    router.addRoute(route);
            }
        }
        return true;
    }

    public void updateBadge(int count)
    {
        View badge = overlayPanel;
        // activeCount is updated only when the badge view exists. A count of zero or less hides
        // the badge but keeps its space.
        if(badge != null) {
            activeCount = count;
            if(count > 0) {
                showBadge();
                ((TextView) findViewById(2131362440)).setText(String.valueOf(count));
                return;
            }
            badge.setVisibility(View.INVISIBLE);
        }
    }

    public void sendStatusReport()
    {
        final ArrayList<String> infoList = this.getInfoLines();

        if(infoList!=null) {

            // The message is "MSG:" followed by, when a route exists, "length | info###", and then
            // each info line ended by CRLF. Nothing is sent when getInfoLines returns null.
            StringBuilder text = new StringBuilder("MSG:");

            if(router!=null && router.currentRoute!=null) {
                String len = AppState.formatDistance(RouteCalculator.routeLength(router.currentRoute, true));
                String info = RouteInfo.RouteInfoFragment.getTravelTimeFormated(this.router.currentRoute);

                text.append(len);
                text.append(" | ");
                text.append(info);
                text.append("###");

                // Zeroing both timestamps makes the DST and timed-log sends below bypass their
                // throttles for this report.
                lastLogTime = 0;
                lastUpdateMillis = 0;
                sendDstMessage(len);
                sendTimerUpdate( info);
            }

            for(String item : infoList)
                text.append(item).append("\r\n");

            if(messageSink!=null)
                messageSink.send(text.toString());
        }
    }

    public void setTargetPoint(LatLng latLng, NavPoint pt)
    {
        if(router==null || latLng == null)
            return;

        // Requires targetMarker to be non-null whenever router and latLng are both set.
        targetMarker.setVisible(true);
        lastLocation3 = latLng;

        // Without an explicit point, the nearest router waypoint within 20000.0 of the new
        // location is used. It may be null, in which case no reverse geocoding happens.
        if(pt!=null)
            endPoint = pt;
        else
            endPoint = router.findNearestWaypoint(MainActivity.getInstance().lastLocation3,20000.0);

        if(endPoint !=null && !endPoint.hasName()) {
            reverseGeocode(latLng, false, endPoint, true);

        }

        if(lastLocation3!=null)
            targetMarker.setPosition(MainActivity.getInstance().lastLocation3);
    }

    public void updateMapPosition()
    {
        // Runs at most once per 2000 ms unless MapOverlayManager.refreshPending is set. The
        // timestamp is taken before the UI-thread check, so an update that later bails out still
        // counts against the throttle.
        long now = System.currentTimeMillis();
        if(!app.map.Route.refreshPending && now-2000 <= lastTimeMs)
            return; // throttle

        lastTimeMs = now;

        final MainActivity activity = this;
        runOnUiThread(() -> {
            try
             {
                // A map view width of 0 means the fragment is not laid out yet, and the visible
                // bounds are not usable then.
                if (mapView == null || activity.boatStore==null || activity.mapFragment==null || activity.mapFragment.getView()==null || activity.mapFragment.getView().getWidth()==0 || mapView.getProjection().getVisibleRegion() == null || mapView.getProjection().getVisibleRegion().latLngBounds==null || mapView.getProjection().getVisibleRegion().latLngBounds==null) {
                     return;
                 }

                activity.boatStore.updateOverlays(mapView.getProjection().getVisibleRegion().latLngBounds, mapView.getCameraPosition().zoom);
             }
             catch(Exception ex)
             {
                 AppLog.error("navshiplateral", "offline error outer: " + ex.getMessage());
             }
        });
    }

    public void restartAis()
    {
        // The old receiver is always stopped, so turning AIS off here leaves no receiver running.
        // A new one is started only while AIS is active.
        if(aisClient!=null)
            aisClient.stop();

        if(AISSettings.aisActive) {
            AISSettings.logMessage("Attempt AIS restart", true);
            aisClient =  new AisReceiver();
            aisClient.start();
        }
    }

    public void updateWindLayer(boolean enabled)
    {
        // Clearing the cache of the existing overlay forces its tiles to be fetched again. The
        // overlay itself is not removed.
        if(navWidgetA!=null)
            navWidgetA.clearCache();

        if(!General.offline && General.showWind && enabled) {
            TileOverlayOptions opts = new TileOverlayOptions();
            opts.tileProvider(new UrlTileProvider(256, 256) {
                @Override
                public URL getTileUrl(int x, int y, int zoom) {
                    try {
                        // stepCount is part of every tile URL, so changing it makes later fetches
                        // request different tiles.
                        return new URL(String.format("https://windlayer.example/getWindLayer.php?t=%d&z=%d&x=%d&y=%d", stepCount, zoom, x, y));
                    } catch (MalformedURLException e) {
                        // Returning null gives no tile for that position instead of throwing.
                        return null;
                    }
                }
            });
            if(mapView!=null)
                navWidgetA = mapView.addTileOverlay(opts);
        }else
            updateInfoPanelVisibility(0f);
    }

    public void sendDstMessage(String msg)
    {
        // DST messages are throttled to one per 10000 ms.
        if(messageSink!=null && lastUpdateMillis < System.currentTimeMillis() - 10000) {
            messageSink.send("DST:" + msg);
            lastUpdateMillis = System.currentTimeMillis();
        }
    }

    public String getTimeRemainingText()
    {
        // remaining part of a one-week (168 hour) period
        long time = Math.round(24*7-General.routeLength);
        int days = Math.round(time/24);

        // Singular and plural resources are chosen separately for one day and for one hour.
        if(days==1)
            return days+" "+getResources().getString(2131951878);
        else if(days>1)
            return days+" "+getResources().getString(2131951879);
        else {
            if(time!=1)
                return time + " " + getResources().getString(2131952025);
            else
                return time + " " + getResources().getString(2131952024);
        }
    }

    public void addTileLayer(Marker marker, int iconResource, String title, int labelWidth, float iconWidth, boolean highlight, boolean useText)
    {
        try {
            BitmapDescriptor bm2 = createLabelIcon(iconResource, title, labelWidth, iconWidth, highlight, useText);
            if (bm2 != null)
                marker.setIcon(bm2);
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    public void hideButtonBar()
    {
        AppLog.error("navshipbtn", "hide");

        // Posted to the UI thread so it can be called from any thread.
        runOnUiThread(()->{
            if(this.bottomPanelView!=null) this.bottomPanelView.setVisibility(View.INVISIBLE);
        });
    }

    public void addTileOverlay(final GoogleMap googleMap, final CameraUpdate camera)
    {
        runWithCallback(googleMap, camera, 900);
    }

    public File getStorageDir() {
        return getExternalFilesDir(null);
    }


	private void onPremiumSkuOwned(String billingProductId) {
		AppLog.error("navshipbilling","CheckSku - You purchased already: " + billingProductId);

		// Mark the local purchase record as acknowledged
		PurchaseRecord found = PurchaseRecord.findByProductId(billingProductId);
		if (found != null) {
			found.setAcknowledged(true);
			AppLog.error("navshipbilling", "> SETTED AS TRUE");
		}
		// Only the premium subscription products unlock premium
		if (!billingProductId.contains("premium_year_version")
			&& !billingProductId.contains("premium_seasonal_version")
			&& !billingProductId.contains("premium_week_version")
			&& !billingProductId.contains("premium_month_version")) return;

		AppLog.debug("navshipbilling", "contained");
		collisionCheckEnabled = true;
		refreshPremiumFeatures();
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.DialogTheme))
				.setTitle(getResources().getString(R.string.thanks))
				.setMessage(getResources().getString(R.string.alreadypurchased))
				.setPositiveButton(R.string.ok, (dialog, id) -> {
					// The OK button resets the view only while the bottom panel is on screen.
					if (bottomPanelView != null && bottomPanelView.getVisibility() == View.VISIBLE) {
						restartRoute();
					}
				}).setIcon(R.drawable.download_icon);
		// Posted to the UI thread so the dialog can be shown whichever thread reports the
		// purchase.
		MainActivity.this.runOnUiThread(() -> MapUtils.showDialog(builder));
	}

	private int toCents(double price) {
		// 5.99 -> 599, 11.99 -> 1199, 268.66 -> 26866
		return (int) Math.round(price * 100.0);
	}


	private void requestTideAt(LatLng target) {
		// The open dialog is closed first. The premium check runs before the restriction check, so
		// non-premium users always get the premium prompt.
		dismissDialog2();
		if (!isPremiumActive()) {
			showPremiumInfo("getTideOnLocation");
			return;
		}
		if (General.tideRestricted) {
			onTideRestricted();
			return;
		}
		confirmMoveTo(target);
	}

	private boolean isNearLastLocation(LatLng newLocation) {
		if (weatherBuffer == null) return false;
		// With no anchor yet, 99999 counts as far away, so the first fix becomes the anchor and
		// the result is false.
		double lastLongitute2 = anchorPosition != null
				? GeoUtils.distanceMeters(anchorPosition, newLocation)
				: 99999;

		if(lastLongitute2 > 1000) anchorPosition = newLocation;

		// True only within 1000 m of the anchor and when lastAlertTime falls in the last 2 minutes
		// (120_000 ms). The anchor moves only after a jump of more than 1000 m, so small moves
		// never shift it.
		return lastLongitute2 <= 1000 && lastWeatherTime > System.currentTimeMillis() - 120_000;
	}

	/**
	 * Shows a message and returns true while {@link StartService} is starting up
	 * or {@link RouteService} is routing; returns false when both are idle.
	 */
	private boolean warnIfServiceRunning() {
		// Startup is checked first, so its message wins when both services are busy.
		if (StartService.startingUp) {
			MainActivity.showMessage(getResources().getString(R.string.app_starting_not_berth));
			return true;
		}
		if (RouteService.routing) {
			MainActivity.showMessage(getResources().getString(R.string.app_routing_not_berth));
			return true;
		}
		return false;
	}

	private String padShortText(String shortText) {
		// Only strings of length 0 or 1 get two spaces appended ("A" becomes "A  "). A null string
		// throws.
		if(shortText.length() < 2) shortText += "  ";
		return shortText;
	}



	private ArrayList<File> findFilesRecursive(File directory, boolean includeSubfolder, String ext, int level) {

		AppLog.error("navtiles","Search Folder " + directory + " for " + ext + " level " +  level  );

		ArrayList<File> files = new ArrayList<File>();

		// level is a depth budget: at 0 or below nothing is listed. A subfolder is searched with
		// the current budget, which then drops by one for the subfolders listed after it.
		if(level > 0) {
			// Create an array of all the files in the directory
			File[] fList = directory.listFiles();
			if(fList != null) {
				for (File file : fList) {
					if (file != null) {

						if (file.isDirectory()) {
							if(includeSubfolder) {
								files.addAll(findFilesRecursive(file, includeSubfolder, ext,  level));
								level --;
							}

						} else if (file.getName().endsWith(ext)){
							files.add(file);
						}
					}
				}
			}
		}
		return files;
	}

	private void checkTargetArrival() {
		// Only when a route is active and the marker overlay is shown
		if(router != null && router.currentRoute != null && currentLocation != null
				&& targetMarker != null && shouldShowMarkerOverlay()){

			if(markerList != null && !markerList.isEmpty()){
				// Intermediate waypoints take priority: the target is checked only once markerList
				// is null or empty. Both use a 100 m radius.
				if(GeoUtils.distanceMeters(currentLocation.getPosition(),markerList.get(0).getPosition()) < 100){
					applyRouteAndRefresh(markerList.get(0), 0, false);
					if(voiceAnnouncer != null) voiceAnnouncer.announceWaypointReached();
					// Static flag set before starting TargetArrived so that screen can tell a
					// waypoint from the final stop.
					TargetArrived.viaWaypoint = true;
					startActivity(new Intent(this, TargetArrived.class));
				}
			}else{
				// Last stop of the route
				if(GeoUtils.distanceMeters(currentLocation.getPosition(),targetMarker.getPosition()) < 100){
					resetRoute();
					if(voiceAnnouncer != null) voiceAnnouncer.announceTargetReached();
					TargetArrived.viaWaypoint = false;
					startActivity(new Intent(this, TargetArrived.class));
				}
			}
		}
	}

	private TrackSegment findItemByName(String itemName) {
		// Returns the first segment whose name matches ignoring case, or null. pathPoints must not
		// be null.
		for(Object segmentItem: pathPoints){ TrackSegment segment = (TrackSegment) segmentItem;
			if(segment.getName().equalsIgnoreCase(itemName)) return segment;
		}
		return null;

	}

	private boolean isRecentlyUpdated() {
		if(windBuffer == null) return false;
		// Same 2-minute window as isNearLastLocation, based on lastRouteTime.
		return lastWindTime > System.currentTimeMillis() - 120_000;
	}

	private void updateInfoViews() {
		try {
			bottomPanel4.removeAllViews();
			// In landscape the distance text goes first. Views are removed and re-added in a fixed
			// order each time.
			if (isLandscape()) bottomPanel4.addView(distanceText);
			bottomPanel4.addView(infoLabel);
			bottomPanel4.addView(detailView);

			boolean tooShort = false;
			// An empty info label is removed, and the detail view is then kept even when it is
			// empty too.
			if (infoLabel.getText().length() < 1) {
				bottomPanel4.removeView(infoLabel);
				tooShort = true;
			}
			if (detailView.getText().length() < 1 && !tooShort) bottomPanel4.removeView(detailView);

			updateFabColors();
		}catch(Exception e){e.printStackTrace();}catch(OutOfMemoryError e){e.printStackTrace();}
	}

	private void addInfoRows(NavPoint nextPoint, NavPoint currentPoint, LinearLayout layout, double routeLength ) {
		// Adds up to 10 rows; a row whose text equals the last one shown is skipped
		String separ = isLandscape() ? ": " : "\r\n";

		String routeDistance = formatValue(routeLength);

		// A shuttle row appears only when the two points lie in regions with different names,
		// compared ignoring case.
		if (nextPoint != null && currentPoint != null &&
				nextPoint.getNodeType() != null && currentPoint.getNodeType() != null &&
				nextPoint.getNodeType().getDisplayName() != null && currentPoint.getNodeType().getDisplayName() != null &&
				!nextPoint.getNodeType().getDisplayName().equalsIgnoreCase(currentPoint.getNodeType().getDisplayName()) &&
				layout.getChildCount() < 10 ) {
				float shuttleAngle = (float)GeoUtils.getBearing(nextPoint.getPosition(),currentPoint.getPosition());
				currentInfoText = getResources().getString(R.string.shuttle) + " ("+ getResources().getString(R.string.distance)+ " " + routeDistance + ")"
						+separ + currentPoint.getNodeType().getDisplayName();
				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createListRow(R.drawable.shuttle_map_icon, null, shuttleAngle, currentInfoText, true));
				}
		}

		// currentPoint is used here without a null check, so callers must pass a non-null point.
		if (currentPoint.hasWarnings() && layout.getChildCount() < 10) {
				for (Object noticeItem : currentPoint.getWarnings()) { NoticeMarker notice = (NoticeMarker) noticeItem;
					String notMes = notice.getTranslation().replace(":\r\n\r\n"," ").replace(":\n\n"," ");
					if(notice.getSubject().length() > 1) notMes = notice.getSubject()+"\r\n" + notMes;
					String shortMes = getResources().getString(R.string.notice);
					currentInfoText = notice.getTitle()+ "\r\n"  + notMes;

					if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
						layout.addView(MapUtils.createLabeledRow(
								!notice.isActive() ? R.drawable.question_24 : R.drawable.info_24,
								notice,
								routeDistance,
								shortMes,
								currentInfoText));
						// Keeps the first item added until firstInfoItem is reset to null.
						if (firstInfoItem == null) firstInfoItem = notice;
						if (layout.getChildCount() >= 10) break;
					}
				}
		}

		if (currentPoint.hasLines() && layout.getChildCount() < 10) {
			for(Object harborItem: currentPoint.getLines()) { HarborMarker point2 = (HarborMarker) harborItem;
				String harbTxt = point2.getSnippet();
				String harborPhone = point2.getPhone();
				if(harborPhone != null && !harborPhone.isEmpty()){
					harbTxt += "\r\n" + getResources().getString(R.string.tlf) + ": " + harborPhone;
				}
				String shortMes = getResources().getString(R.string.app_harbor);
				currentInfoText = harbTxt;

				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(R.drawable.ferry_24,
							point2,routeDistance,shortMes,currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (currentPoint.hasCrossings() && layout.getChildCount() < 10) {
			for(CrossingMarker point2: currentPoint.getCrossings()) {
				String infoText = point2.getSnippet();
				String shortMes = getResources().getString(R.string.lintel);
				if(point2.isRailwayCrossing()) shortMes = getResources().getString(R.string.railway_level_crossing);
				currentInfoText = infoText;

				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(point2.isRailwayCrossing() ? R.drawable.level_cross : R.drawable.pponds,
						point2,routeDistance,shortMes,currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (currentPoint.hasLabels() && layout.getChildCount() < 10) {
			for(Object labelItem: currentPoint.getLabels()) { MapMarker point2 = (MapMarker) labelItem;
				String textNext = point2.getSnippet();
				String shortMes = getResources().getString(R.string.checkpoint);
				if(point2.getTitle().length() > 2 && !point2.getTitle().startsWith(getResources().getString(R.string.checkpoint))){
					shortMes = point2.getTitle();
				}
				if(point2.movable) shortMes = getResources().getString(R.string.draw_action_lock);

				currentInfoText = textNext;
				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(point2.movable ? R.drawable.padlock: R.drawable.fester,
							point2,routeDistance,shortMes,currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (General.showCampsites && currentPoint.hasCircles() && layout.getChildCount() < 10) {
			for(Object circleItem: currentPoint.getCircles()) { MapMarkerItem point2 = (MapMarkerItem) circleItem;
				String txr = getResources().getString(R.string.campsite);
				if(!point2.getTitle().isEmpty())
					txr = point2.getTitle().toLowerCase().contains(txr.toLowerCase()) ? point2.getTitle() : txr + " " + point2.getTitle();

				currentInfoText = point2.getSnippet();
				if(!currentInfoText.equalsIgnoreCase(lastDestination)){

					layout.addView(MapUtils.createLabeledRow(R.drawable.tent_marker,
							point2,routeDistance,txr,currentInfoText));

					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (General.showShorePower && currentPoint.hasRoutes() && layout.getChildCount() < 10) {
			for(Object portItem: currentPoint.getRoutes()) { PortMarker point2 = (PortMarker) portItem;
				String txr = getResources().getString(R.string.lithium_ion_battery);
				String textNext = "";
				if(!point2.getTitle().isEmpty() && !point2.getTitle().equalsIgnoreCase(txr)) textNext = point2.getTitle() +separ;
				currentInfoText = textNext + point2.getSnippet();

				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(R.drawable.shore_power,
							point2,routeDistance,txr,currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (General.showPegel && currentPoint.hasShores() && layout.getChildCount() < 10) {
			for(Object riverItem: currentPoint.getShores()) { RiverMarker point2 = (RiverMarker) riverItem;
				String txr = getResources().getString(R.string.river_gauge);
				currentInfoText = getResources().getString(R.string.app_water_level) + ": " + point2.getSnippet();

				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(R.drawable.river_sign, point2, routeDistance, txr, currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (General.showParking && currentPoint.hasPolygons() && layout.getChildCount() < 10) {
			for(Object facilityItem: currentPoint.getPolygons()) { FacilityMarker point2 = (FacilityMarker) facilityItem;
				String txr = getResources().getString(R.string.parking);
				String textNext = "";
				if(!point2.getTitle().isEmpty() && !point2.getTitle().equalsIgnoreCase(txr)) textNext = point2.getTitle() +separ;
				currentInfoText = textNext+point2.getSnippet();

				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(R.drawable.parking,
							point2,routeDistance,txr,currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		if (General.showBerths && currentPoint.hasMarkers() && layout.getChildCount() < 10) {
			for(Object berthItem: currentPoint.getMarkers()) { BerthMarker point2 = (BerthMarker) berthItem;
				String txr = getResources().getString(R.string.berth);
				int b23 = R.drawable.waiting_spot;
				if(point2.isPrivate()) b23 = R.drawable.raise;

				String textNext = "";
				if(point2.getTitle().startsWith(getResources().getString(R.string.berth))) {
					textNext = point2.getSnippet();
				}else{
					textNext = point2.getTitle()+separ+point2.getSnippet();
				}
				currentInfoText = textNext;
				if(!currentInfoText.equalsIgnoreCase(lastDestination)) {
					layout.addView(MapUtils.createLabeledRow(b23, point2, routeDistance, txr, currentInfoText));
					if (firstInfoItem == null) firstInfoItem = point2;
				if (layout.getChildCount() >= 10) break;
				}
			}
		}

		// Remembered so the next call skips a row whose text matches this one, ignoring case.
		lastDestination = currentInfoText;
	}

	private void showAccountDialog() {
		if(accountSettings != null){
			// Login is flagged as pending before the dialog appears, whichever button is chosen.
			accountSettings.setLoginPending(true);
			MainActivity activityRef = this;
			MapUtils.showDialog(
				new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme))
				.setMessage(getResources().getString(R.string.account))
				.setTitle(getResources().getString(R.string.notice))
				.setPositiveButton(getResources().getString(R.string.settings),
					(id, btn) ->activityRef.openSettingsFragment( MyAccount.MyAccountPreferenceFragment.class.getName(),
						activityRef.getResources().getString(R.string.maintitle), true, false))
					.setNegativeButton(getResources().getString(R.string.cancel), (id, btn) -> {
					})

					.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.admin_24))
			);

		}
	}


	private void clearOverlays() {
		if(kmlOverlays != null && !kmlOverlays.isEmpty()){
			for(KmlLayer kmlLayer: kmlOverlays) {

				// Only visible overlays are removed; the list is then replaced rather than
				// cleared.
				if(kmlLayer.getSource() != null && kmlLayer.getSource().isLayerOnMap())
					kmlLayer.getSource().removeLayerFromMap();
			}
		}
		kmlOverlays = new ArrayList<>();
	}

	/**
	 * Below 1000 m whole metres are shown; otherwise kilometres rounded half up, so 1499 m gives
	 * "1 km" and 1500 m gives "2 km".
	 */
	private String formatDistance(double routeLength) {
		if(routeLength < 1000) {
			return String.format("%d m", Math.round(routeLength));
		} else {
			return String.format("%d km", Math.round(routeLength/1000));
		}
	}

	private boolean onMarkerClick(Cluster clu) {
		// Zoom in one level onto the tapped cluster
		mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(clu.getPosition(),(float)Math.floor( mapView.getCameraPosition().zoom +1F)),300, null);
		// Returning true consumes the tap.
		return true;
	}

	private void showDistanceDialog(LatLng endPoint) {
		dismissDialog2();
		if(referencePosition != null) {
			AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme));

			b.setTitle(getResources().getString(R.string.dialog_distmeas));
			double routeLength = GeoUtils.getDistance(referencePosition, endPoint);
			if (routeLength > 1000) {
				// Splits the rounded metres at the last three digits: 12345.6 m gives "12346",
				// shown as "12 km (12.346 m)". Because the value is above 1000 it always has at
				// least four digits.
				String number = String.format("%d", Math.round(routeLength));
				String thousand = number.substring(0, number.length() - 3);
				String hundreds = number.substring(number.length() - 3);
				b.setMessage(formatDistance(routeLength) + " (" + thousand + "." + hundreds + " m)");
			} else {
				b.setMessage(formatDistance(routeLength));
			}

			MapUtils.showDialog(b);
		}
	}

	private void updateSpeedColor() {
		// m/s to km/h
		float ap = currentSpeed*3.6f;

		if(timeLabel != null){
			// activeCount is a km/h limit, and 0 turns the check off. Red starts one km/h above
			// it: with a limit of 10, 11 km/h is red and 10.98 km/h (3.05 m/s) stays white.
			if(activeCount > 0 && ap >= activeCount +1) {
				timeLabel.setTextColor(Color.RED);
			} else {
				timeLabel.setTextColor(Color.WHITE);
			}
		}
	}

	private void loadKmlFiles() {
		AppLog.error("navtiles","KML PATH " + getMapsFolderPath());
		// Level 2 with subfolders, so .kml files one folder deep are included.
		ArrayList<File> kmlFiles = findFilesRecursive(new File(getMapsFolderPath()), true,".kml", 2);
		AppLog.error("navtiles","KML FILES " + kmlFiles);
		ProgressDialog dialog = ProgressDialog.show(MainActivity.this, getResources().getString(R.string.load)+" 0%",
				getResources().getString(R.string.app_starting_not_berth), true);
		AsyncTask.execute(() -> {
			try {
				// A reused pool thread already has its looper.
				if (Looper.myLooper() == null) Looper.prepare();
				int count = 0;
				if(kmlFiles != null && !kmlFiles.isEmpty()) {
					for (File kmlFile : kmlFiles) {

						count++;
						// A per-iteration copy, because the lambda needs an effectively final
						// value and count keeps changing.
						int progressIndex = count;
						runOnUiThread(() -> {
							// Integer percent per file, capped at 99 so the title never reads 100%
							// before the dialog closes; with 3 files it shows 33, 66, then 99.
							int percent = (progressIndex * 100) / kmlFiles.size();
							if(percent > 99 ) percent = 99;
							dialog.setTitle(getResources().getString(R.string.load) + " " +  percent + "%");
						});
						// Each file is parsed on the UI thread; the loop only queues the work, and
						// because posts run in order, the dismiss below runs after every load.
						runOnUiThread(() -> loadKmlFile(kmlFile));
					}
				}
				runOnUiThread(dialog::dismiss);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});

	}

	private void clearPendingCallbacks() {
		if(tileOverlays != null && !tileOverlays.isEmpty()){
			for(TileOverlay layer: tileOverlays) {
				// Every tile layer is removed from the map before the list is replaced.
				layer.remove();
			}
		}
		tileOverlays = new ArrayList<>();
	}

	private void loadMbtilesFiles() {
		AppLog.error("navtiles","PATH " + getMapsFolderPath());
		// Level 1 without subfolders: only .mbtiles files directly in the maps folder are found.
		ArrayList<File> mbtilesFiles = findFilesRecursive(new File(getMapsFolderPath()),false,".mbtiles", 1);
		AppLog.error("navtiles","FILES " + mbtilesFiles);

		for (File mbtilesFile : mbtilesFiles) {
			AppLog.error("navtiles","FILE " + mbtilesFiles);
			addOverlayTile(mbtilesFile);
		}
	}




	private ClusterLayer createLayerForType(String type) {
		ClusterLayer clusterManager = new ClusterLayer(this, mapView, markerManager);
		clusterManager.setAlgorithm(new NonHierarchicalDistanceBasedAlgorithm());
		// Each type is matched ignoring case in separate if statements, so a later matching line
		// replaces an earlier renderer. A type matching none gets no setRenderer call.
		if(type.equalsIgnoreCase("bridge")) clusterManager.setRenderer(new DepthRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("marina")) clusterManager.setRenderer(new HarborRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("slipway")) clusterManager.setRenderer(new WaypointRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("shoal"))clusterManager.setRenderer(new SpeedRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("milestone"))clusterManager.setRenderer(new NumberRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("berth"))clusterManager.setRenderer(new ClusterRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("waterfuelstation"))clusterManager.setRenderer(new AnchorRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("marrekrite"))clusterManager.setRenderer(new PositionRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("floodgate"))clusterManager.setRenderer(new BuoyRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("weir")) clusterManager.setRenderer(new InfoDialog(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("marina"))clusterManager.setRenderer(new HarborRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("nfb"))clusterManager.setRenderer(new FavouriteRenderer(this,mapView, clusterManager));
		if(type.equalsIgnoreCase("label"))clusterManager.setRenderer(new TrackRenderer(this,mapView, clusterManager));

		// Route item and cluster taps to the activity
		clusterManager.setOnClusterItemClickListener(item -> MainActivity.this.onClusterItemTapped(item));
		clusterManager.setOnClusterClickListener(cluster -> MainActivity.this.onMarkerClick(cluster));

		return clusterManager;

	}

	private String ensureHttps(String ds) {
		if (!ds.startsWith("http://") && !ds.startsWith("https://")) {
			return "https://" + ds;
		}
		return ds;
	}

	private void loadConsent() {
		AppLog.error("navshipconsent", "load consent");
		
		
		// The consent update is requested only once per activity instance; later calls return
		// here.
		if (consentInfo != null) {
			return;
		}

		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
		.setAdMobAppId("YOUR_ADMOB_APP_ID")
		.setTagForUnderAgeOfConsent(false)
		.build();

		consentInfo = UserMessagingPlatform.getConsentInformation(this);
		consentInfo.requestConsentInfoUpdate(
			this,
			params,
			() -> {
				MainActivity activity = MainActivity.this;
				
				// Request consent only if required
				
				AppLog.error("navshipconsent", "consent check");
				
				
				// The consent form is requested only after the update succeeds and ads may not be
				// requested yet.
				if (!activity.consentInfo.canRequestAds()) {
					activity.requestConsent();
				}
			},
			error -> {
				// Consent update failed
				AppLog.error("navshipconsent", "consent error " + error.getMessage());
			}
		);
	}
	private void refreshAll2() {
		updateHeaderText();
		applyViewLayouts();
		updateBottomPanelLayout();
	}

	/**
	 * A zero bucket makes the division infinite, and the 300 cap absorbs that. With a bucket of 5
	 * (bucketSize 30), 15 degrees turns the image 135°. Any input of 0 or below leaves the
	 * previous rotation untouched.
	 */
	private void rotateCompass(float degrees) {
		float bucketSize = computeSpeedBucket() * 6.0f;

		if (degrees > 0.0f) {
			float angle = (float) (degrees / bucketSize * 270.0);
			if (angle > 300.0f) {
				angle = 300.0f;
			}
			if (angle < 0.0f) {
				angle = 0.0f;
			}
			compassImage.setRotation(angle);
		}
	}
	public static void handleLocation(android.location.Location location) {

		if (isActivityAlive()) {
			// Updates are dropped when no live activity exists; the camera target is set before
			// the update is applied.
			getInstance().cameraTarget = GeoUtils.toLatLng(location);
			getInstance().applyLocationUpdate(location);
		}
	}
	private void addOverlayTile(File tileFile) {
		try {
			// Tiles are read as 256×256. A failure is only logged, and the overlay is skipped.
			FileTileProvider tileProvider = new FileTileProvider(tileFile, 256, 256);

			if (tileOverlays == null) {
				tileOverlays = new ArrayList();
			}

			// A handle to each added overlay is kept in tileOverlays.
			tileOverlays.add(mapView.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider)));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Splits decimal degrees into degrees, minutes and seconds. For example, 52.5208 gives 52° 31'
	 * and 14.88 seconds, printed as 15 when roundSeconds is set. The Double is unboxed, so it must
	 * not be null.
	 */
	private String formatCoordinate(Double coordinate, boolean roundSeconds) {
		StringBuilder sb = new StringBuilder();
		int degrees = (int) Math.floor(coordinate);
		sb.append(degrees);
		sb.append("° ");
		double minutesDecimal = (coordinate - degrees) * 60;
		int minutes = (int) Math.floor(minutesDecimal);
		sb.append(minutes);
		sb.append("' ");
		double secondsDecimal = (minutesDecimal - minutes) * 60;
		// Seconds are cut to three decimals first, so the unrounded form prints no long
		// floating-point tail.
		secondsDecimal = Math.round(secondsDecimal * 1000) / 1000d;
		int seconds = (int) Math.round(secondsDecimal);

		if (roundSeconds) {
			sb.append(seconds);
		} else {
			sb.append(secondsDecimal);
		}

		sb.append("'' ");
		return sb.toString();
	}
	private ArrayList buildMarkerMenu(String title, LatLng position, NavPoint nearestPoint) {

		boolean isAdmin = isAdminUser();
		ArrayList listElements = new ArrayList();

		// Route actions need a nearest route point; without one a placeholder text takes their
		// place.
		if (nearestPoint != null) {
			Button item1 = createButtonFromRes(R.string.locationlist_route_current, R.drawable.ic_route, view -> {
				beginNewRoute(position, nearestPoint);
			}, false);
			listElements.add(item1);
			Button item2 = createButtonFromRes(R.string.heading_route_arrow, R.drawable.ic_arrow, view -> {
				setPositionAndRoute(position, nearestPoint, true, false);
			}, false);
			listElements.add(item2);
			Button item3 = createButtonFromRes(R.string.locationlist_position, R.drawable.ic_pin, view -> {
				applyLocation(position, nearestPoint);
			}, false);
			listElements.add(item3);
		} else {
			TextView nolocation = (TextView) createPlaceholderText();
			listElements.add(nolocation);
		}

		View separator1 = createDivider();
		listElements.add(separator1);
		Button btnsave = createButtonFromRes(R.string.details_waypoint_name, R.drawable.ic_save, view -> {
			showSaveWaypointDialog(position);
		}, false);
		listElements.add(btnsave);
		Button btndistance = createButtonFromRes(R.string.locationlist_ruler, R.drawable.ic_distance, view -> {
			showDistanceDialog(position);
		}, false);
		listElements.add(btndistance);
		Button btnsavepoi = createButtonFromRes(R.string.details_save_poi, R.drawable.ic_poi, view -> {
			showSaveWaypointDialog(position);
		}, true);
		listElements.add(btnsavepoi);
		
		// The tide graph entry appears only for the "full_tide" title; the POI and tide entries
		// are premium.
		if (title.equals("full_tide")){
			Button btngraph = createButtonFromRes(R.string.heading_graph_tide, R.drawable.ic_graph, view -> {
				requestTideAt(position);
			}, true);
			listElements.add(btngraph);
		} 

		Button btnerror = createButtonFromRes(R.string.settings_title_error,R.drawable.ic_error, view -> {
			String errorSubmission = getResources().getString(R.string.watchlist_position) + ": " + GeoUtils.formatLatLng(position);
			showErrorSubmission(errorSubmission);
		}, false);
		listElements.add(btnerror);

		// Setting a custom position is offered only to admin users.
		if (isAdmin) {
			View separator2 = createDivider();
			listElements.add(separator2);

			Button btnadmin = createButtonFromRes(R.string.custompos_title, R.drawable.ic_bug, view -> {
				setCurrentPosition(position);
			}, false);
			listElements.add(btnadmin);
		}

		return listElements;
	}
	private boolean onClusterItemTapped(ClusterItem clusterItem) {
		AppLog.error("navshipmarker", "CLUSTER ITEM TIPPED: " + clusterItem.getTitle());
		// Returning false reports the tap as unhandled; only titles starting with "resource=" open
		// the lookup sheet.
		if (clusterItem.getTitle() == null || clusterItem.getTitle().isEmpty() || !clusterItem.getTitle().startsWith("resource=")) {
			return false;
		}

		// A missing snippet becomes an empty title.
		String markerTitle = clusterItem.getSnippet() != null ? clusterItem.getSnippet() : "";
		LatLng markerPosition = clusterItem.getPosition();
		showLookupSheet(clusterItem.getTitle(), markerTitle, markerPosition);
		return true;
	}
	private void showConfirmDialog() {
		// This flag keeps a second dialog from stacking on an open one; both buttons clear it.
		if (confirmShown) {
			return;
		}
		
		confirmShown = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogStyle));
		String message = getResources().getString(R.string.display_settings_cancel);
		builder.setMessage(message).setTitle(getResources().getString(R.string.details_misplaced_coordinates));
		builder.setPositiveButton(getResources().getString(R.string.settings_title_error), (dialog, which) -> {
			confirmShown = false;
			// confirmed
			showErrorSubmission(getResources().getString(R.string.details_misplaced_coordinates));
		});
		
		builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), (dialog, which) -> {
			confirmShown = false;
			// cancelled
		});
		MapUtils.showDialog(builder);
	}
	private void updateHeaderText() {

		if (!isActivityAlive()) {
			return;
		}

		MainActivity activity = getInstance();
		activity.runOnUiThread(
			() -> {
				ViewGroup container = findViewById(R.id.info_panel_container);
				// While hasTitle is set the header is left alone; resetPanelState clears it.
				if (container == null || primaryLabel == null || distanceLabel == null || hasTitle) {
					return;
				}
				
				// The compact layout puts title and subtitle on one label and takes the distance
				// label out of the container. The " | " separator appears only when both parts are
				// present, so "Lock" and "km 5" give "Lock | km 5", and an empty title gives just
				// "km 5".
				if (isCompactHeader()) {
					String infoText = "";
					if (!headerSubtitle.isEmpty()) {
						infoText = headerTitle.isEmpty() ? headerSubtitle : " | " + headerSubtitle;
					}
					primaryLabel.setText(headerTitle + infoText);
					distanceLabel.setText("");
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) primaryLabel.getLayoutParams();
					params.weight = 3.0f;
					primaryLabel.setLayoutParams(params);
					primaryLabel.setTextSize(20);
					primaryLabel.setPadding(0, Math.round(DisplayUtils.dpToPx(8)), 0, 0);
					container.removeView(distanceLabel);
				} else {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) primaryLabel.getLayoutParams();
					params.weight = 2.0f;
					primaryLabel.setLayoutParams(params);
					primaryLabel.setText(headerTitle);
					// The literal text "null" is treated like an empty subtitle.
					if (headerSubtitle.isEmpty() || headerSubtitle.equals("null")) {
						distanceLabel.setText(getResources().getString(R.string.place_list_dialog_title));
					} else {
						distanceLabel.setText(headerSubtitle);
					}
					primaryLabel.setTextSize(18);
					primaryLabel.setPadding(0, Math.round(DisplayUtils.dpToPx(2)), 0, 0);
					// The label is re-added only when it is detached, because adding a view that
					// already has a parent throws.
					if (distanceLabel.getParent() == null) {
						container.addView(distanceLabel);
					}
				}
			}
		);
	}
	private void showSaveWaypointDialog(LatLng cameraTarget) {
		// The bottom sheet is closed before the name dialog opens.
		dismissDialog2();
		final TextInputDialog waypointDialog = new TextInputDialog(this, R.string.theme_mode_system, R.string.invite_ok, false) {
			@Override
			public boolean onConfirm(String title) {
				// An empty name falls back to the default waypoint name.
				String resultTitle = title.isEmpty() ? MainActivity.this.getResources().getString(R.string.details_waypoint_name) : title;
				BookmarkStore.addBookmark(cameraTarget, resultTitle);
				return true;
			}
		};
		waypointDialog.getEditText().setText("");
		waypointDialog.show();
	}
	private static boolean isPoiSaved(CountryListParser result) {
		// Returns false when there is no result, no live activity or no router.
		if (result == null || !isActivityAlive() || getInstance().router == null) {
			return false;
		}

		return getInstance().router.allCountriesExcluded(result.getItems());
	}

	private void onMarkerClicked(Marker clickedMarker) {
		// Get Information for clicked marker
		AppLog.debug("navshipmarker", "Klicked " + clickedMarker.getTitle());
		if (clickedMarker.getTitle() == null) {
			return;
		}
		// A marker that is one of the saved bookmarks opens the POI list. Any other marker opens a
		// web search for its title.
		if (BookmarkStore.bookmarks != null && !BookmarkStore.bookmarks.isEmpty()) {
			for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
				if (clickedMarker.equals(BookmarkStore.bookmarks.get(i))) {
					openPoiList();
					return;
				}
			}
		}
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?btnI&q=" + clickedMarker.getTitle()));
		startActivity(browserIntent);
	}
	/**
	 * Build the country list, sorted by name with the app language's collation
	 */
	private void buildSortedList() {
		// Sorting reorders the whole list, so the special entries added first do not stay in front
		// after the sort.
		countryList = new ArrayList();
		// first add some super areas
		for (String code : Country.specialCodes) {
			countryList.add(new Country(code, this));
		}

		for (String code[] : Country.regionCodes) {
			for (String codeb : code) {
				countryList.add(new Country(codeb, this));
			}
		}
		if (isActivityAlive()) {
			MainActivity activity = getInstance();
			Locale currentLocale = new Locale(LocaleHelper.getLanguage(activity));
			Collator order = Collator.getInstance(currentLocale);
			// Ignore case
			order.setStrength(Collator.PRIMARY);
			countryList.sort(Comparator.comparing(Country::getName, order));
		} else {
			// Without a live activity the plain String order is used, which is case-sensitive and
			// locale-blind.
			countryList.sort(Comparator.comparing(Country::getName));
		}
	}
	private void reloadPanel() {
		clearSelection();
		if (router != null) {
			router.reset();
		}
	}
	private void beginNewRoute(LatLng cameraTarget, NavPoint targetPoint) {
		dismissDialog2();
		if (cameraTarget == null || targetPoint == null) {
			return;
		}

		// The old navigation and route endpoints are cleared before the new start point is set and
		// a route is started from it.
		releaseNavigation();
		resetRouteView();
		if (router != null) {
			router.routeStart = null;
			router.routeEnd = null;
		}
		startPoint = targetPoint;

		showPosition(cameraTarget, targetPoint);
		tryStartRoute(false, false, true);
	}
	private View createDivider() {
		View divider = new View(getApplicationContext());
		// Full width and 1 dp tall.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(DisplayUtils.dpToPx(1)));
		int divColor = getResources().getColor(R.color.divider);
		divider.setBackgroundColor(divColor);
		divider.setLayoutParams(params);
		return divider;
	}
	private int getBoatBearing() {
		// Only corrections strictly between 0 and 360 count; 0, 360 and negatives give 0. The cast
		// truncates, so 359.9 becomes 359.
		if (MyBoat.courseCorrection > 0 && MyBoat.courseCorrection < 360) {
			return (int) MyBoat.courseCorrection;
		} else {
			return 0;
		}
	}
	private void loadSnapshot() {

		final String pic_name = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/navship/snapshots/" + "latest" + ".png";

		// decodeFile returns null for an unreadable image, which leaves the preview empty.
		if (new File(pic_name).exists()) {
			ImageView imgView = (ImageView) findViewById(R.id.imageViewPreview);
			Bitmap myBitmap = BitmapFactory.decodeFile(pic_name);

			imgView.setImageBitmap(myBitmap);
		}
	}
	private void removeSnapshotViews() {
		runOnUiThread(() -> {
			RelativeLayout viewLayout = findViewById(R.id.view_container);
			viewLayout.removeView(findViewById(R.id.imageViewPreview));
			viewLayout.removeView(findViewById(R.id.imageViewPreviewFresh));
			viewLayout.removeView(findViewById(R.id.imageViewPreviewShare));
		});
	}
	private void addRouteEntry(MapItem markerItem) {
		// The list is created even when the item is then rejected. Items without points are never
		// added.
		if (obstacleList == null) {
			obstacleList = new ArrayList();
		}
		if (markerItem == null || markerItem.getItem() == null || markerItem.getItem().getPoints() == null) {
			return;
		}
		obstacleList.add(markerItem);
	}

	/**
	 * Interpolates the kilometre mark between this point and whichever neighbour is closer to the
	 * position, weighting each by the other's distance. With weights 10 and 11, distance 300 and
	 * distanceNext 100, the result is (10*100 + 11*300) / 400 = 10.75, shown as " KM 10.8".
	 */
	private String formatDistanceKm(NavPoint routePoint, LatLng position) {
		if (routePoint.getNodeType() == null || !routePoint.getNodeType().hasKilometers()) {
			return "";
		}
		double weight = routePoint.weight;

		NavPoint next = routePoint.getSuccessor();
		NavPoint previous = routePoint.getPredecessor();
		// At the first or last point of a waterway one neighbour is missing, so the point's own
		// weight is used unchanged.
		if (next != null && previous != null) {
			double distance = routePoint.distanceToPoint(position);
			double distanceNext = next.distanceToPoint(position);
			double distancePrevious = previous.distanceToPoint(position);
			if (distanceNext < distancePrevious) {
				weight = (routePoint.weight * distanceNext + next.weight * distance) / (distance + distanceNext);
			} else {
				weight = (routePoint.weight * distancePrevious + previous.weight * distance) / (distance + distancePrevious);
			}
		}
		weight = Math.round(weight * 10d) / 10d;
		// Whole values lose their trailing ".0", so 12.0 is shown as " KM 12".
		return " KM " + String.valueOf(weight).replace(".0", "");
	}
	private void handlePurchase(Purchase license) {
		AppLog.debug("navshipbilling", "PURCHASE IN " + license.getPurchaseState() + ": " + license.getProducts() + "> " + license.getPurchaseTime());
		// state 1 means purchased
		if (license.getPurchaseState() != 1) {
			return;
		}
		AppLog.debug("navshipbilling", "PURCHASE OK " + license.getProducts());
		collisionCheckEnabled = true;
		applyPremium();
		long purchaseTime = license.getPurchaseTime();
		long expiry = getPremiumExpiry(license);
		// Across several purchases, the one with the latest expiry wins; 0 means none has been
		// seen yet.
		if (bestPurchaseValue == 0 || expiry > bestPurchaseValue) {
			bestPurchaseValue = expiry;
			bestPurchaseTime = purchaseTime;
		}
		// Only purchases not yet acknowledged are sent back, and only while a billing client
		// exists. Premium has already been applied at this point, whatever the acknowledgement
		// result.
		if (!license.isAcknowledged()) {
			AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(license.getPurchaseToken()).build();
			if (billingClient != null) {
				billingClient.acknowledgePurchase(ackParams, result -> AppLog.debug("navshiptag", "PURCHASE has been acked " + result.getResponseCode()));
			}
		}
	}
	private void initFilePaths() {
		countriesFilePath = getFilesDir().getPath() + "/countries_ok.set";
		routesFilePath = getFilesDir().getPath() + "/routes.set";
		shipImagePath = getFilesDir().getPath() + "/ship.png";
		avatarPath = getFilesDir().getPath() + "/avatar.png";
		poiFilePath = getFilesDir().getPath() + "/poi.nav";
		loginFilePath = getFilesDir().getPath() + "/login.set";
		settingsFilePath = getFilesDir().getPath() + "/settings.set";
		languageFilePath = getFilesDir().getPath() + "/language.set";
		aisSettingsPath = getFilesDir().getPath() + "/ais_settings.set";
		vesselListPath = getFilesDir().getPath() + "/vessel_list.set";
		latestFilePath = getFilesDir().getPath() + "/latest.set";
		currentFilePath = getFilesDir().getPath() + "/current.set";
		myBoatFilePath = getFilesDir().getPath() + "/myboat.set";
		exportFilePath = getFilesDir().getPath() + "/navship_export.gpx";
		waterwaysPath = getFilesDir().getPath() + "/waterways/";
		// routes and tracks are kept in the waterways folder
		currentTitle = waterwaysPath;
		dataDirectory = getStorageDir() + "/navship/tiles/";
		// Runs last, after every path has been assigned.
		ensureCacheDirs();
	}
	private Button createButtonFromRes(int titleRes, int iconRes, View.OnClickListener clickListener, boolean premium) {
		String title;
		title = getResources().getString(titleRes);
		title = MapUtils.capitalizeFirst(title);
		return buildButton(title, iconRes, clickListener, premium);
	}
	private String formatValue(double value) {
		return AppState.formatDistance(value);
	}
	private void applyLocationUpdate(Location newLocation) {
		if (newLocation != null) {
			currentSpeed = newLocation.getSpeed();
			// Speed, bearing and accuracy are stored before the position handlers run, so they see
			// the new values.
			currentBearing = newLocation.getBearing();
			General.gpsAccuracy = newLocation.getAccuracy();
			LatLng vecCenter = GeoUtils.toLatLng(newLocation);
			updateLocation(vecCenter, 1);
			handlePosition(vecCenter);
			setInitialLocation(newLocation);
		}
	}
	private void handleSharedRoute(final Uri shareLink) {
		// Only links containing the shared-route path are handled; anything else does nothing.
		if (shareLink != null && shareLink.toString().contains("chartshare.example/share/getRoute.php")) {
			String routeTitle = shareLink.getQueryParameter("title");
			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogStyle));
			dialog.setTitle(routeTitle);
			dialog.setMessage(getResources().getString(R.string.setup_share_code_route_overlay_label));
			dialog.setNegativeButton(android.R.string.cancel, (dialog1, whichButton) -> {
				});

			dialog.setPositiveButton(android.R.string.yes, (fi1, whichButton) -> {
				// Call service
				final String routeId = shareLink.getQueryParameter("id");
				String routeHash = shareLink.getQueryParameter("hash");
				final ApiClient apiClient = new ApiClient();
				apiClient.setOnSuccess(() -> {
					// The response is read and parsed off the UI thread, and only the route
					// loading goes back to it.
					AsyncTask.execute(() -> {
						String response = ApiClient.readResponse(apiClient);
						AppLog.debug("navshiproutes", "Call response: " + response);
						try {
							// A missing key makes getString throw. That is caught below and only
							// logged, so nothing is loaded.
							JSONObject jsonReader = new JSONObject(response);
							String status = jsonReader.getString("status");
							if (status.equalsIgnoreCase("ok")) {
								String content = jsonReader.getString("content");
								String createdAt = jsonReader.getString("created_at");
								if (content == null || content.isEmpty()) return;
								runOnUiThread(() -> {
									// The route name has the form ">id_createdAt_hash", for
									// example ">42_x_h". It is followed by "!!!" and the content
									// with CRLF line ends turned into LF.
									String currentName = ">" + routeId + "_" + createdAt + "_" + routeHash;
									router.loadRouteByName(currentName + "!!!" + content.replace("\r\n", "\n"), false, false);
								});
							}
						} catch (Exception fi) {
							fi.printStackTrace();
						}
					});
				});
				// Id and hash are URL-encoded before they go into the query.
				apiClient.post("https://sharehost.example/share/get_public_route.php?id=" + Uri.encode(routeId) + "&hash=" + Uri.encode(routeHash));
			});
			MapUtils.showDialog(dialog);
		}
	}
	final void reloadLastSearch() {
		setSearchQuery(headerTitle, bottomSheetOpen);
	}
	private Button buildButton(String name, int iconRes, View.OnClickListener clickListener, boolean premium) {
		int buttonPadding = Math.round(DisplayUtils.dpToPx(10));
		String final_name = name;
		Context context = getApplicationContext();
		Button button = new Button(context);
		// URLs and anything containing "@" keep their case, so links and addresses are not
		// altered.
		if (!name.startsWith("http:") && !name.startsWith("https:") && !name.contains("@")) {
			final_name = MapUtils.capitalizeFirst(name);
		}
		// Premium entries get a lock suffix only while premium is inactive.
		final_name = premium ? final_name + (isPremiumActive() ? "" : " 🔒") : final_name;
		button.setGravity(Gravity.LEFT | Gravity.START);
		button.setText(final_name);
		button.setAllCaps(false);
		button.setCompoundDrawablePadding((int) Math.round(buttonPadding * 1.5));
		button.setTextSize(18);
		button.setEllipsize(TextUtils.TruncateAt.END);
		button.setLines(1);
		button.setPadding(0, buttonPadding, 0, buttonPadding);
		button.setBackgroundColor(getResources().getColor(R.color.surface));
		button.setTextColor(getResources().getColor(R.color.text_primary));
		Drawable drawable = MarkerIcons.getScaledTintedDrawable(iconRes, 32);
		button.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		if (clickListener != null) {
			button.setOnClickListener(clickListener);
		}
		return button;
	}
	private void clearOverlays2() {
		if (visibleRoutes != null && !visibleRoutes.isEmpty()) {
			// Every marked point is deselected before the list is replaced with an empty one.
			for (Object navPoint : visibleRoutes) {
				((NavPoint) navPoint).deselectAll();
			}
		}
		visibleRoutes = new ArrayList();
	}
	private void setInitialLocation(Location newLocation) {
		// Only the first fix is kept as lastLocation and triggers an address lookup.
		if (lastLocation == null && newLocation != null) {
			AppLog.error("navshipwp", "live location is " + newLocation.getLatitude() + "," + newLocation.getLongitude());
			lastLocation = newLocation;
			lookupAddress(GeoUtils.toLatLng(newLocation));
		}
	}
	private void dismissDialog2() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}
	private void animateToTarget() {
		if (mapView != null && lastPosition != null) {
			resetRouteTracking(true);
			CameraUpdate currentLocationUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(lastPosition)
				.bearing(mapView.getCameraPosition().bearing).zoom(mapView.getCameraPosition().zoom).tilt(0).build());
			addTileOverlay(mapView, currentLocationUpdate);
		}
	}
	private void populateSuggestions(ArrayList results) {
		// An empty result clears the suggestions instead of showing an empty cursor.
		if (results.isEmpty()) {
			clearSuggestions();
			return;
		}
		String[] cursorColumns = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_ICON_1, SearchManager.SUGGEST_COLUMN_TEXT_1,
			SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA};
		final MatrixCursor possibilities;

		try {
			possibilities = new MatrixCursor(cursorColumns);
			for (int j = 0; j < results.size(); j++) {
				// The second text column carries "lat,lng" of the place; the row id is its list
				// index.
				possibilities.addRow(new String[] {Integer.toString(j), Integer.toString(PlaceEntry.getIconForType(((PlaceEntry) results.get(j)).type)),
							     ((PlaceEntry) results.get(j)).name, ((PlaceEntry) results.get(j)).latitude + "," + ((PlaceEntry) results.get(j)).longitude,
							     "COLUMN_INTENT_DATA"});
			}
			// The cursor is built on the calling thread and handed to the adapter on the UI
			// thread.
			runOnUiThread(() -> searchView.getSuggestionsAdapter().changeCursor(possibilities));
		} catch (Exception fi) {
			fi.printStackTrace();
		}
	}
	private void updateAisIconScale() {
		runOnUiThread(() -> {
			if (aisClient != null && aisClient.aisTargets != null) {
				// One scale is read once and applied to every target; null targets or icons are
				// skipped.
				final float scale = aisClient.getIconScale();
				for (Object item : aisClient.aisTargets) {
					Vessel target = (Vessel) item;
					if (target != null) {
						GroundOverlay marker = target.getIcon();
						if (marker != null) {
							marker.setDimensions(scale);
						}
					}
				}
			}
		});
	}
	private static OfflineMaps.OfflineMapsFragment getOfflineMapsFragment() {
		// The reference is weak, so this returns null once the fragment has been collected.
		return (OfflineMaps.OfflineMapsFragment) offlineMapsFragmentRef.get();
	}
	private void resetPanelState() {
		// Clearing hasTitle lets updateHeaderText write the header again.
		hasTitle = false;
		setSearchQuery(General.lastLocationName, false);
	}
	private View createPlaceholderText() {
		int buttonPadding = Math.round(DisplayUtils.dpToPx(10));
		TextView button = new TextView(getApplicationContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		button.setPadding(0, buttonPadding, 0, buttonPadding);
		button.setLayoutParams(params);
		button.setBackgroundColor(getResources().getColor(R.color.surface));
		button.setTextColor(getResources().getColor(R.color.text_primary));
		button.setText(getResources().getString(R.string.view_place_detail_no_results));
		button.setTextSize(18);
		return button;
	}

	public void showPosition(LatLng location, NavPoint nearest) {
		// Returns with nothing changed if router or location is null.
		if (router == null || location == null) {
			return;
		}
		// The old boat marker is removed first, so only one exists at a time.
		if (boatMarker != null) {
			boatMarker.remove();
		}
		if (nearest != null) {
			startPoint = nearest;
		} else {
			// Without a given waypoint, the nearest one within 20000 of the position is used. It
			// may be null.
			startPoint = router.findNearestWaypoint(location, 20000);
		}
		if (startPoint != null) {
			// Only unnamed start points are named, using rounded coordinates (doubleCheck true).
			if (!startPoint.hasName()) {
				reverseGeocode(location, false, startPoint, true);
			}
		}

		boatMarker = MapUtils.createMarker(MapUtils.createMarkerOptions(R.drawable.boatoblate, 0.5f, 1), true);
		boatMarker.setPosition(location);
		// A high z-index draws the boat above markers with lower values.
		boatMarker.setZIndex(9001f);
		currentPosition2 = location;
		boatMarker.setVisible(true);
	}

	// Sends at most one timer message every 10 seconds
	public void sendTimerUpdate(String message) {
		// Throttles to one message per 10 s. lastMessageTime starts at 0, so the first call always
		// sends. A call inside the window is dropped, not queued.
		if (messageSink != null && lastLogTime < System.currentTimeMillis() - 10000) {
			messageSink.send("TIM:" + message);
			lastLogTime = System.currentTimeMillis();
		}
	}

	public void runWithCallback(GoogleMap updateMap, CameraUpdate update, int duration) {
		updateMap.animateCamera(update, duration, new GoogleMap.CancelableCallback() {
			@Override
			public void onFinish() {
			}

			@Override
			public void onCancel() {

			}
		});
	}

	public BitmapDescriptor createLabelIcon(int iconId, String label, int color, float scale, boolean direction, boolean setSize)
	{
		try
		{
			int size = Math.round(DisplayUtils.dpToPx(General.hugeSymbols ? 60 : 40));
			int flagHeight = Math.round(DisplayUtils.dpToPx(General.hugeSymbols ? 75 : 50));
			// setSize forces fixed 32/42 pixel sizes. It ignores density and the hugeSymbols
			// setting.
			if (setSize) {
				size = 32;
				flagHeight = 42;
			}
			Bitmap bmp = MapUtils.loadScaledBitmap(iconId, size);
			if (direction) {
				// With direction, a blank bitmap taller than the icon is combined with it. The
				// label is then drawn with its baseline on the bottom edge.
				Bitmap upperBmp = Bitmap.createBitmap(size, flagHeight, Bitmap.Config.ARGB_4444);
				bmp = overlayBitmaps(upperBmp, bmp);
			}

			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setStyle(Paint.Style.FILL);
			p.setColor(color);
			p.setTextSize(34);

			int width = 68;
			Rect txtBounds = new Rect();
			p.getTextBounds(label, 0, label.length(), txtBounds);

			// Scales the label to about a quarter of the bitmap width. Example: width 120, text
			// bounds 60 px: round(30 * 68 / 60) = 34, halved to 17, capped at 24, then times scale
			// 1.5 gives 26.
			int textSize = Math.round(Math.round(bmp.getWidth() * 0.25) * (float) width / txtBounds.width());
			float textSize2 = (float) textSize / 2;
			if (textSize2 > 24) {
				textSize2 = 24;
			}
			textSize = Math.round(textSize2 * scale);
			p.setTextSize(textSize);
			p.setTextAlign(Paint.Align.CENTER);

			Canvas canvas = new Canvas(bmp);
			if (direction) {
				canvas.drawText(label, (float) bmp.getWidth() / 2, bmp.getHeight(), p);
			} else {
				// Baseline sits at 1.25/3 of the height plus 3 per scale unit. Example: height
				// 120, scale 1 gives 50 + 3 = 53.
				canvas.drawText(label, (float) bmp.getWidth() / 2, ((float) bmp.getHeight() * 1.25f) / 3 + scale * 3, p);
			}

			BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap((new BitmapDrawable(getResources(), bmp)).getBitmap());
			return icon;
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
		catch (OutOfMemoryError e1)
		{
			e1.printStackTrace();
		}
		// Returns null after any exception or OutOfMemoryError, so callers must handle a missing
		// icon.
		return null;
	}

	public long getPlayServicesVersion()
	{
		// Stays 0 when the Play services package can't be read or isn't installed.
		long version = 0;
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
			version = PackageInfoCompat.getLongVersionCode(pInfo);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return version;
	}

	public DisplayMetrics getDisplayMetrics2()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public void addUniqueName2(String name) {
		if (pendingMessages == null) {
			pendingMessages = new ArrayList();
		}
		name = MapUtils.cleanLabel(name);
		// Duplicates are checked after cleanLabel, so names that differ only in what it strips are
		// added once.
		if (!pendingMessages.contains(name)) {
			pendingMessages.add(name);
		}
	}

	public void applyInsetMargins() {
		if (!General.useRoutePlanner) {
			return;
		}
		MainActivity activity = this;

		runOnUiThread(() -> {
			int statusHeight = 0;
			int bottomHeight = 0;

			// From API 30, each edge takes the larger of the status and gesture insets plus the
			// system inset. Older versions use the visible rect instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				WindowInsets windowInsets = MainActivity.getInstance().getWindowManager().getCurrentWindowMetrics().getWindowInsets();
				Insets statusInsets = windowInsets.getInsets(WindowInsets.Type.statusBars());

				Insets sysInsets = windowInsets.getInsets(WindowInsets.Type.systemBars());

				Insets gestureInsets = windowInsets.getInsets(WindowInsets.Type.systemGestures());
				statusHeight = Math.max(statusInsets.top, gestureInsets.top);
				bottomHeight = Math.max(statusInsets.bottom, gestureInsets.bottom);
				statusHeight += sysInsets.top;
				bottomHeight += sysInsets.bottom;
			} else {
				Rect visibleRect = activity.getVisibleRect();
				statusHeight = visibleRect.top;
				bottomHeight = visibleRect.bottom;
			}

			if (activity.footerLayout != null) {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) activity.footerLayout.getLayoutParams();
				// The top view gets the top inset height and is hidden when that height is 0. The
				// bottom view below follows the same rule.
				params.height = statusHeight;
				activity.footerLayout.setLayoutParams(params);
				activity.footerLayout.setVisibility(statusHeight > 0 ? TextView.VISIBLE : TextView.INVISIBLE);
				activity.footerLayout.bringToFront();
			}
			if (activity.bottomInsetView != null) {
				// Add bottom insets
				ViewGroup.MarginLayoutParams bottomParams = (ViewGroup.MarginLayoutParams) activity.bottomInsetView.getLayoutParams();
				bottomParams.height = bottomHeight;
				activity.bottomInsetView.setLayoutParams(bottomParams);
				activity.bottomInsetView.setVisibility(bottomHeight > 0 ? TextView.VISIBLE : TextView.INVISIBLE);
				activity.bottomInsetView.bringToFront();
			}
		});
	}

	public InputStream openAsset(String name, String folder) {
		// An empty folder opens the name from the asset root without a leading slash.
		if (!folder.isEmpty()) {
			folder += "/";
		}
		InputStream is = null;

		// "none.gpx" (any case) opens nothing and yields null.
		if (!name.equalsIgnoreCase("none.gpx")) {
			try {
				is = getAssets().open(folder + name);
			} catch (IOException e) {
				e.printStackTrace();
				AppLog.error("navship", "ERROR " + e.getMessage());
			}
		}

		// Null means the asset was skipped or failed to open.
		if (is != null) {
			return is;
		}
		return null;
	}

	public void startRouteService(boolean newIdea) {
		try {
			// Point order is start, then the via points in list order, then end. Without a start
			// point, the nearest waypoint within 20000 of currentPosition is used if one is found.
			ArrayList points = new ArrayList();

			if (startPoint != null) {
				points.add(startPoint);
			} else if (currentPosition != null) {
				NavPoint start = router.findNearestWaypoint(currentPosition, 20000);

				if (start != null) {
					points.add(start);
				}
			}
			if (markerList2 != null) {
				points.addAll(markerList2);
			}
			if (endPoint != null) {
				points.add(endPoint);
			}
			// With fewer than two points there is no route, so the last search is reloaded
			// instead.
			if (points.size() < 2) {
				reloadLastSearch();
				return;
			}
			final ArrayList task = points;
			MainActivity activity = this;

			BackgroundExecutor be = new BackgroundExecutor();
			be.submit(() -> {
				if (router != null) {
					// Clears the previous route ends before the new route is handed to the
					// service.
					router.routeStart = null;
					router.routeEnd = null;
				}
				AppLog.debug("navshiptask", "Task runner called");

				// Static fields are set before startService so RouteService reads this route and
				// option when it starts.
				RouteService.setRoute(task);
				RouteService.routeOption = newIdea;
				RouteService.routing = true;
				startService(new Intent(activity, RouteService.class));
				activity.startUpdateTimer();
				return null;
			}, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showResourceMessage() {
		runOnUiThread(() -> showMessage(getResources().getString(R.string.misc_noplayservice)));
	}

	public void startTracking(boolean newIdea) {
		// Any running tracking service is stopped first. The existing Track is kept unless newIdea
		// is set or none exists.
		stopTrackingService();
		if (newIdea || tracker == null) {
			tracker = new Track(mapView);
		}
		// Start tracking service
		try {
			trackingServiceIntent = new Intent(this, activityClass);
			startForegroundService(trackingServiceIntent);
		} catch (Exception e) {
			e.printStackTrace();
			showMessage(getResources().getString(R.string.notsupported));
		}
		// Tracking work state
		setWorkState(3);
	}

	public void reverseGeocode(LatLng location, boolean address, NavPoint station, boolean doubleCheck) {
		AppLog.error("navshipwp", "> geocode call");

		AsyncTask.execute(() ->
		{
			try {
				// Checked on the background thread before the network call, so nothing is fetched
				// for an activity that is gone.
				if (!isActivityAlive()) {
					return;
				}
				String urlString = "&lat=" + location.latitude + "&lng=" + location.longitude;

				if (doubleCheck) {
					// Rounds to three decimals, e.g. 52.52049 gives Math.round(52520.49) = 52520,
					// so 52.52. Nearby fixes then map to the same request, on a grid of about 111
					// m in latitude.
					double p = Math.round(location.latitude * 1000) / 1000.0;
					double o = Math.round(location.longitude * 1000) / 1000.0;
					urlString = "&lat=" + p + "&lng=" + o;
				}
				urlString = "https://geo.service.example/geocoding/getLocation.php?hl=" + LocaleHelper.getLanguage(MainActivity.getInstance()) + urlString + "&platform=android";
				String lastUrl = urlString;

				AppLog.error("navshipwp", "> call: " + lastUrl);
				StringBuilder answer;
				try {
					URL url = new URL(lastUrl);
					// Lines are joined without separators, which suits a single JSON body.
					BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
					String inputLine;
					answer = new StringBuilder();
					try {
						while ((inputLine = in.readLine()) != null) {
							answer.append(inputLine);
						}
					} finally {
						in.close();
					}

					AppLog.debug("navshipwp", "> returns: " + answer);
				} catch (MalformedURLException e) {
					AppLog.error("navshipwp", "MALFORMED C: " + e.getMessage());
					return;
				} catch (IOException e) {
					AppLog.error("navshipwp", "IOEXCEPTION C: " + e.getMessage());
					return;
				} catch (Exception e) {
					AppLog.error("navshipwp", "EXCEPTION C: " + e.getMessage());
					return;
				}

				try {
					JSONObject jsonObject = new JSONObject(answer.toString());

					try {
						// Keeps only the text before the first comma of "city". If "city" is
						// missing, getString throws and control moves to the "error" fallback
						// below.
						String address2 = jsonObject.getString("city").split(",")[0];

						// Neither an address update nor a station was asked for, so nothing is
						// posted to the UI thread.
						if (!address && station == null) {
							return;
						}
						runOnUiThread(() -> {
							if (address) {
								General.lastLocationName = address2;
								General.saveSettings();

								setSearchQuery(address2, false);
							} else {
								if (station != null) {
									station.setName(address2, getInstance());
									// An unnamed neighbour within 1250 (in distanceToNode units)
									// of the station takes the same name. Named neighbours are
									// left unchanged.
									if (station.getPredecessor() != null && !station.getPredecessor().hasName() && station.getPredecessor().distanceToNode(station) < 1250) {
										station.getPredecessor().setName(address2, getInstance());
									}
									if (station.getSuccessor() != null && !station.getSuccessor().hasName() && station.getSuccessor().distanceToNode(station) < 1250) {
										station.getSuccessor().setName(address2, getInstance());
									}
									AppLog.debug("navshipwp", "> " + station.position + " to " + address2);
								}
							}
						});
					} catch (Exception e) {
						// Runs when the reply has no "city". Only the exact error "location not
						// found" (any case) puts the map name in as the last location. Any other
						// error is just logged.
						try {
							String error = jsonObject.getString("error");

							if (error.equalsIgnoreCase("location not found")) {
								String mapname = getResources().getString(R.string.mapname);
								General.lastLocationName = mapname;
								General.saveSettings();

								setSearchQuery(mapname, false);
							}
						} catch (Exception e2) {
							AppLog.error("navshipwp", "Error A inner: " + e2.getMessage());
						}
					}
				} catch (Exception e) {
					AppLog.error("navshipwp", "Error B: " + e.getMessage());
				}
			} catch (Exception e) {
				AppLog.error("navshipwp", "Error D: " + e.getMessage());
			}
		});
	}

	public void applyViewLayouts() {
		onPermissionResult(R.id.infoText,
				new int[]{1, 0, 1, 1},
				new int[]{15, 0, 15, -10}, 1
		);
		onPermissionResult(R.id.trackButton,
				new int[]{1, 0, 1, 0},
				new int[]{100, 2, 100, 0}, 1
		);
		onPermissionResult(R.id.boatButton,
				new int[]{1, 1, 1, 1},
				new int[]{5, 5, 5, 0}, 1
		);
		onPermissionResult(R.id.centerButton,
				new int[]{1, 1, 1, 0},
				new int[]{15, 0, 15, 0}, 0
		);
		reloadBannerAd();
		// Bottom panel margins depend on whether a banner is shown.
		if (hasBottomBanner()) {
			onPermissionResult(R.id.bottomPanel,
					new int[]{1, 0, 1, 1},
					new int[]{10, 10, 10, 10}, 1
			);
		} else {
			onPermissionResult(R.id.bottomPanel,
					new int[]{1, 0, 1, 0},
					new int[]{70, 10, 70, 10}, 1
			);
		}
		applyInsetMargins();
	}

	public ArrayList getRouteList() {
		return pendingItems;
	}

	public void setupSettingsButtons() {
		if (overlayView != null) {
			ImageView osmBg = overlayView.findViewById(R.id.osmBg);
			ImageView osmNight = overlayView.findViewById(R.id.osmNight);
			ImageView osmMain = overlayView.findViewById(R.id.osmMain);
			ImageView osmSea = overlayView.findViewById(R.id.osmSea);
			ImageView ions = overlayView.findViewById(R.id.ions);
			ImageView nautical = overlayView.findViewById(R.id.nautical);

			Button layerSet1 = overlayView.findViewById(R.id.layerSet1);
			Button layerSet2 = overlayView.findViewById(R.id.layerSet2);
			Button layerSet3 = overlayView.findViewById(R.id.layerSet3);
			Button layerSet4 = overlayView.findViewById(R.id.layerSet4);
			Button layerSet5 = overlayView.findViewById(R.id.layerSet5);
			Button layerSet6 = overlayView.findViewById(R.id.layerSet6);
			Button layerSet7 = overlayView.findViewById(R.id.layerSet7);
			Button layerSet8 = overlayView.findViewById(R.id.layerSet8);
			Button layerSet9 = overlayView.findViewById(R.id.layerSet9);
			Button layerSet10 = overlayView.findViewById(R.id.layerSet10);
			Button layerSet11 = overlayView.findViewById(R.id.layerSet11);
			Button layerSet13 = overlayView.findViewById(R.id.layerSet13);
			Button layerSet14 = overlayView.findViewById(R.id.layerSet14);
			Button layerSet15 = overlayView.findViewById(R.id.layerSet15);
			Button layerSet16 = overlayView.findViewById(R.id.layerSet16);

			if (!isPremiumActive()) {
				layerSet13.setText(getResources().getString(R.string.builder_optimum) + " \uD83D\uDD12");
				layerSet14.setText(getResources().getString(R.string.map_pegel_layer) + " \uD83D\uDD12");
				layerSet15.setText(getResources().getString(R.string.map_bsh_title) + " \uD83D\uDD12");
			} else {
				layerSet13.setText(getResources().getString(R.string.builder_optimum));
				layerSet14.setText(getResources().getString(R.string.map_pegel_layer));
				layerSet15.setText(getResources().getString(R.string.map_bsh_title));
			}
			String mapKeys[] = getResources().getStringArray(R.array.map_preferences);

			// The map-type listeners are set only when the array has at least six keys, indices
			// 0–5.
			if (mapKeys.length > 5) {
				osmBg.setOnClickListener(v -> {
					General.mapType = mapKeys[0];
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().reloadMapLayers(true);
					}
				});
				osmNight.setOnClickListener(v -> {
					General.mapType = mapKeys[1];
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().reloadMapLayers(true);
					}
				});
				osmMain.setOnClickListener(v -> {
					General.mapType = mapKeys[2];
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().reloadMapLayers(true);
					}
				});
				osmSea.setOnClickListener(v -> {
					General.mapType = mapKeys[3];
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().reloadMapLayers(true);
					}
				});
				ions.setOnClickListener(v -> {
					General.mapType = mapKeys[4];
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().reloadMapLayers(true);
					}
				});
				nautical.setOnClickListener(v -> {
					General.mapType = mapKeys[5];
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().reloadMapLayers(true);
					}
				});
			}
			layerSet1.setOnClickListener(v -> {
				// The assignment inside the call flips the flag and passes the new value in one
				// step.
				setFloodgatesVisible(General.showFloodgates = !General.showFloodgates);
				General.saveAndRefresh();
			});
			layerSet2.setOnClickListener(v -> {
				General.showShipMarks = !General.showShipMarks;
				updateAttribution();
				General.saveAndRefresh();
			});
			layerSet3.setOnClickListener(v -> {
				setNfbsVisible(General.showNfbs = !General.showNfbs);
				General.saveAndRefresh();
			});
			layerSet4.setOnClickListener(v -> {
				setHeightsVisible(General.showHeights = !General.showHeights);
				General.saveAndRefresh();
			});
			layerSet5.setOnClickListener(v -> {
				General.showNameLayers = !General.showNameLayers;
				if (router != null && mapView != null) {
					router.refreshMap(mapView);
				}
				General.saveAndRefresh();
			});
			layerSet6.setOnClickListener(v -> {
				setShowWeather(General.showWeatherLayer = !General.showWeatherLayer);
				General.saveAndRefresh();
			});
			layerSet7.setOnClickListener(v -> {
				setMarinasVisible(General.showMarinas = !General.showMarinas);
				General.saveAndRefresh();
			});
			layerSet8.setOnClickListener(v -> {
				highlightFacilities(General.showSlipways = !General.showSlipways);
				General.saveAndRefresh();
			});
			layerSet9.setOnClickListener(v -> {
				setBerthsVisible(General.showBerths = !General.showBerths);
				General.saveAndRefresh();
			});
			layerSet10.setOnClickListener(v -> {
				setMilestonesVisible(General.showMilestones = !General.showMilestones);
				General.saveAndRefresh();
			});
			layerSet11.setOnClickListener(v -> {
				General.marrekriteEnabled = !General.marrekriteEnabled;
				applyMarrekrite();
				General.saveAndRefresh();
			});
			layerSet13.setOnClickListener(v -> {
				if (isPremiumActive()) {
					boolean spritEnabled = General.sprit;
					General.sprit = !spritEnabled;
					// Sprit is enabled only if the new value is on, the activity is alive and
					// premium is active. General.sprit is toggled either way.
					highlightPorts(!spritEnabled && isActivityAlive() && getInstance().isPremiumActive());
					General.updateSprit();
					General.saveAndRefresh();
				} else {
					// Without premium, the tap is only logged and the flag stays unchanged.
					showPremiumInfo("layerSet13.setOnClickListener");
				}
			});
			layerSet14.setOnClickListener(v -> {
				if (isPremiumActive()) {
					General.showPegel = !General.showPegel;
					// Turning Pegel off clears the stations already shown.
					if (isActivityAlive() && !General.showPegel) {
						getInstance().clearStations();
					}
					General.saveAndRefresh();
				} else {
					showPremiumInfo("layerSet14.setOnClickListener");
				}
			});
			layerSet15.setOnClickListener(v -> {
				if (isPremiumActive()) {
					General.showBsh = !General.showBsh;
					General.saveAndRefresh();
					if (isActivityAlive()) {
						getInstance().updateAttribution();
					}
				} else {
					showPremiumInfo("layerSet15.setOnClickListener");
				}
			});
			layerSet16.setOnClickListener(v -> {
				setLabelsVisible(General.showLabels = !General.showLabels);
				General.saveAndRefresh();
			});

			if (isPremiumActive()) {
				layerSet13.setText(getResources().getString(R.string.builder_optimum));
			} else {
				layerSet13.setText(getResources().getString(R.string.builder_optimum) + " \uD83D\uDD12");
			}

			AppLog.debug("navshiptag", "TYPE: " + General.mapType);
			// The active map type is fully opaque. The other map types are dimmed to 0.3.
			osmBg.setAlpha(General.mapType.equalsIgnoreCase(mapKeys[0]) ? 1f : 0.3f);
			osmNight.setAlpha(General.mapType.equalsIgnoreCase(mapKeys[1]) ? 1f : 0.3f);
			osmMain.setAlpha(General.mapType.equalsIgnoreCase(mapKeys[2]) ? 1f : 0.3f);
			osmSea.setAlpha(General.mapType.equalsIgnoreCase(mapKeys[3]) ? 1f : 0.3f);
			ions.setAlpha(General.mapType.equalsIgnoreCase(mapKeys[4]) ? 1f : 0.3f);
			nautical.setAlpha(General.mapType.equalsIgnoreCase(mapKeys[5]) ? 1f : 0.3f);

			layerSet1.setAlpha(General.showFloodgates ? 1f : 0.3f);
			layerSet2.setAlpha(General.showShipMarks ? 1f : 0.3f);
			layerSet3.setAlpha(General.showNfbs ? 1f : 0.3f);
			layerSet4.setAlpha(General.showHeights ? 1f : 0.3f);
			layerSet5.setAlpha(General.showNameLayers ? 1f : 0.3f);
			layerSet6.setAlpha(General.showWeatherLayer ? 1f : 0.3f);
			layerSet7.setAlpha(General.showMarinas ? 1f : 0.3f);
			layerSet8.setAlpha(General.showSlipways ? 1f : 0.3f);
			layerSet9.setAlpha(General.showBerths ? 1f : 0.3f);
			layerSet10.setAlpha(General.showMilestones ? 1f : 0.3f);
			layerSet11.setAlpha(General.marrekriteEnabled ? 1f : 0.3f);
			// Premium layers show dimmed without premium even if their flag is set.
			layerSet13.setAlpha(General.sprit && isPremiumActive() ? 1f : 0.3f);
			layerSet14.setAlpha(General.showPegel && isPremiumActive() ? 1f : 0.3f);
			layerSet15.setAlpha(General.showBsh && isPremiumActive() ? 1f : 0.3f);
			layerSet16.setAlpha(General.showLabels ? 1f : 0.3f);
		}
	}


    /**
     * Builds a PurchaseRecord from product details. The price token is copied only when every
     * level of the nested offer chain is present. Otherwise it is logged and left unset.
     */
    private PurchaseRecord toPurchaseItem(ProductDetails purchase) {
        PurchaseRecord record = new PurchaseRecord();
        record.setProductId(purchase.getProductId());
        if (purchase.getSubscriptionOfferDetails() == null || purchase.getSubscriptionOfferDetails().isEmpty()
                || purchase.getSubscriptionOfferDetails().get(0).getPricingPhases() == null
                || purchase.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList() == null
                || purchase.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().isEmpty()
                || purchase.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() == null) {
            AppLog.error("navshipbilling", "no price available");
        } else {
            record.setPurchaseToken(purchase.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
        }
        record.setTitle(purchase.getTitle());
        record.setPrice(purchase.getDescription());
        // The quantity is the term in months: year 12, half 6, seasonal 3, month 1, week 0. IDs
        // matching none keep the record's default. The checks run in order, so if an ID held two
        // keywords, the last match would win.
        if (record.getProductId().contains("premium_year")) {
            record.setQuantity(12);
        }
        if (record.getProductId().contains("premium_half")) {
            record.setQuantity(6);
        }
        if (record.getProductId().contains("premium_seasonal")) {
            record.setQuantity(3);
        }
        if (record.getProductId().contains("premium_month")) {
            record.setQuantity(1);
        }
        if (record.getProductId().contains("premium_week")) {
            record.setQuantity(0);
        }
        record.setDetails(purchase);
        return record;
    }

    private void openRouteInfo() {
        openSettingsFragment(RouteInfo.RouteInfoFragment.class.getName(), getResources().getString(R.string.drawer_module_info_route), true, true);
    }

    private void setSearchQuery(String query) {
        headerTitle = query.trim();
        updateHeaderText();
    }

    /**
     * Does nothing when there is no billing client. The result is only logged, and nothing is
     * stored.
     */
    final void checkCachedSubscriptions() {
        if (billingClient != null) {
            AppLog.error("navshipbilling", "checkAsync");
            final QueryPurchasesParams queryPurchaseParams =
                    QueryPurchasesParams.newBuilder()
                            .setProductType("subs")
                            .build();
            
            billingClient.queryPurchasesAsync(queryPurchaseParams, (billingResult, purchaseList) -> {
                AppLog.error("navshipbilling", "checkCached result: " + purchaseList);
            });
        }
    }

    private void updateCompassAndLayers() {
        try {
            // the compass follows the negated map bearing
            float compassRotation = mapView != null && mapView.getCameraPosition() != null ? -mapView.getCameraPosition().bearing : 0.0F;
            // This local value shadows the field. It adds the compass rotation to the sensor
            // heading, so the marker turns with the map.
            float heading = this.heading + compassRotation;
            // Changes under 0.25 degrees are ignored so small sensor jitter does not rotate views
            // on every call.
            boolean headingUpdated = Math.abs(heading - this.headingOffset) >= 0.25F;

            if (currentLocation != null) {
                if (autoCenter) {
                    if (headingUpdated) {
                        currentLocation.setRotation(heading);
                        headingOffset = heading;
                        compassLocked = false;
                    }
                } else {
                    // With auto-center off, the marker is reset to 0 once. compassLocked stops the
                    // reset from repeating until auto-center turns it on again.
                    if (!compassLocked) {
                        currentLocation.setRotation(0.0F);
                        compassLocked = true;
                    }
                }
            }

            updateCamera(100);
            if (headingUpdated) {
                sendCpsMessage(this.heading);
                refreshHeadingViews();
                updateHeading();
                headingOffset = this.heading;
            }

            if (Math.abs(this.lastCompassRotation - compassRotation) >= 0.25F) {
                if (arrowView != null) {
                    arrowView.setRotation(compassRotation);
                }
                if (bearingLayer != null) {
                    bearingLayer.setRotation(compassRotation);
                }
                lastCompassRotation = compassRotation;
            }

            // The wind heading is rounded to whole degrees before it is added. For example,
            // compass -30 and wind 45.6 give -30 + 46 = 16.
            float windRotation = compassRotation + (int) Math.round(currentWind.getHeading());
            if (destinationMarker != null && currentWind != null) {
                destinationMarker.setRotation(windRotation);
            }

            // The GPS marker copies the location marker's rotation, again only on changes of 0.25
            // degrees or more.
            if (gpsProvider != null && currentLocation != null && Math.abs(lastMarkerRotation - currentLocation.getRotation()) >= 0.25F) {
                gpsProvider.setRotation(currentLocation.getRotation());
                lastMarkerRotation = currentLocation.getRotation();
            }

            if (logoView != null && currentWind != null && Math.abs(windRotation - lastHeadingRotation) >= 0.25F) {
                logoView.setRotation(windRotation);
                lastHeadingRotation = windRotation;
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            AppLog.error("navshipoutofmemory", "out of memory in doNear(): " + error.getMessage());
        } catch (Exception error) {
            error.printStackTrace();
            AppLog.error("navshiperror", "common exception in doNear(): " + error.getMessage());
        }
    }

    /**
     * Returns a new list on each call. Each ID has to contain one of the keywords checked in
     * toPurchaseItem to get a quantity.
     */
    final List premiumProductIds() {
        List owned = new ArrayList();
        owned.add("premium_year_version_1");
        owned.add("premium_year_version_2");
        owned.add("premium_year_version_3");
        owned.add("premium_year_version_4");
        owned.add("premium_year_version_5");
        owned.add("premium_seasonal_version_1");
        owned.add("premium_seasonal_version_2");
        owned.add("premium_seasonal_version_3");
        owned.add("premium_seasonal_version_4");
        owned.add("premium_seasonal_version_5");
        owned.add("premium_month_version_1");
        owned.add("premium_month_version_2");
        owned.add("premium_month_version_3");
        owned.add("premium_month_version_4");
        owned.add("premium_month_version_5");
        owned.add("premium_year_version_winter2018");
        owned.add("premium_week_version");
        return owned;
    }

    /**
     * res[0] is the title resource and res[1] is the message resource. A value of 0 means none,
     * and the generic error title or "..." is used instead.
     */
    private void showErrorDialog(String errorCode) {
        int[] res = SignSymbol.getTextResourceIds(errorCode);
        String title = getResources().getString(R.string.error);
        if (res[0] != 0) {
            title = getResources().getString(res[0]);
        }
        String message = "...";
          if (res[1] != 0) {
              message = getResources().getString(res[1]);
          }
          AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163));
          alertDialog.setTitle(title);
          alertDialog.setMessage(message);
          MapUtils.showDialog(alertDialog);
    }

    /**
     * Shows the queued messages in one dialog, separated by a blank line, or falls back to the
     * startup notice when there are none.
     */
    private void showPendingMessages() {
        if (isActivityAlive() && getInstance().router != null && pendingMessages != null && !pendingMessages.isEmpty()) {
            StringBuilder message = new StringBuilder();
            Iterator<String> iterator = pendingMessages.iterator();

            while (iterator.hasNext()) {
                String item = iterator.next();
                if (message.length() > 0) {
                    message.append("\r\n\r\n");
                }

                message.append(item);
            }

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163))
                    .setTitle(getResources().getString(R.string.title_loading))
                    .setMessage(message.toString())
                    .setCancelable(false)
                    .setPositiveButton(2131952032, (dialogInterface, i) -> showStartupNotice())
                    .setNegativeButton(R.string.action_load_last_route, (dialogInterface, i) -> tryStartRoute(true, true, false))
                    .setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_warning_black_24dp));

            if (lastLocation2 != null) {
                // The "show on map" button is added only when a last location is known. It zooms
                // to level 14.
                alertBuilder.setNeutralButton(R.string.show_on_map, (dialog, which) -> moveCameraTo(lastLocation2, 14.0F, null));
            }

            MapUtils.showDialog(alertBuilder);
        } else {
            showStartupNotice();
        }

        // The queue is cleared on both paths, so each message is shown only once.
        pendingMessages = null;
    }

    /**
     * Runs once per activity, and only after the router exists. mapReady guards against a second
     * run.
     */
    final void handleIncomingShare() {
        if (!mapReady && router != null) {
            mapReady = true;
            // Priority order: a shared route link first, then the cached route string, then the
            // last saved route.
            if (shareUri != null && shareUri.toString().contains("chartshare.example/share/getRoute.php")) {
                handleSharedRoute(shareUri);
            } else {
                if (!RouteCalculator.lastRouteString.isEmpty()) {
                    router.loadRouteFromString(RouteCalculator.lastRouteString, RouteCalculator.loadedAsCoordinates, RouteCalculator.loadedWithOptions);
                } else {
                    router.loadLastRoute(true, false);
                }

            }
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private boolean hasEnoughStorage() {
        return getTotalMemory() < 4_000_000L;
    }

    /**
     * Warns at most once per activity instance, and only above 500 after rounding. For example,
     * 500.4 rounds to 500 and gives no warning, while 500.5 rounds to 501 and does.
     */
    private void warnLowAccuracy() {
        int accuracy = Math.round(General.gpsAccuracy);
        if (accuracyWarned || accuracy <= 500) {
            return;
        }
        // The flag is set before the alive check, so a warning skipped because the activity is
        // gone is not retried.
        accuracyWarned = true;
        if (isActivityAlive()) {
            MapUtils.showDialog(new AlertDialog.Builder(new ContextThemeWrapper(getInstance(), 2132017163))
                    .setTitle(getResources().getString(R.string.gps_accuracy_too_low))
                    .setMessage(getResources().getString(R.string.info_gps_accuracy_too_low).replace("{accuracy}", String.valueOf(accuracy)))
                    .setPositiveButton(R.string.settings, (dialog, which) -> startActivity(new Intent(
                            "android.settings.LOCATION_SOURCE_SETTINGS")))
                    .setNegativeButton(2131952032, (dialog, which) -> {
                    })
                    .setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_warning_black_24dp)));
        }
    }

    /**
     * The result takes the base bitmap's size and config. The overlay is drawn unscaled at the
     * origin, and anything beyond the base's size is clipped.
     */
    private Bitmap overlayBitmaps(Bitmap base, Bitmap overlay) {
        Bitmap merged = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(base, new Matrix(), null);
        canvas.drawBitmap(overlay, new Matrix(), null);
        return merged;
    }

    private void ensureCacheDirs() {
        File cacheDir = new File(dataDirectory);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        MapUtils.createNoMediaFile(getStorageDir() + "/navship");
        MapUtils.createNoMediaFile(getStorageDir() + "/navship/tiles");
        new File(currentTitle).mkdirs();
    }

    /**
     * Converts the average boat speed into a step number for every 6 units. Knots become km/h
     * (x1.852), then mph when imperial units are set. Nautical mode uses knots directly and
     * overrides the imperial setting.
     */
    private int computeSpeedBucket() {
        double speedKmh = MyBoat.averageKnots * 1.852d;
        double speed = General.useImperialUnits ? speedKmh * 0.621371f : speedKmh;
        // Step = floor(speed / 6) + 1. For example, 10 kn in metric is 18.52 km/h, and floor(3.09)
        // + 1 = 4. In nautical mode it is floor(1.67) + 1 = 2. A speed of 0 gives 1.
        return (int) Math.round(Math.floor((General.useNauticalMiles ? MyBoat.averageKnots : speed) / 6d) + 1d);
    }

    /**
     * The picker starts at the last save date, or today if there is none.
     */
    private void showDatePicker() {
        Date baseDate = lastSaveDate != null ? lastSaveDate : new Date();
        new DatePickerDialog(this,
                R.style.DialogPickerTheme,
                (view, year, month, day) -> {
                    // Starts from the current time so the time of day is kept. Date years count
                    // from 1900, and months are 0-based, like the picker's.
                    Date selected = new Date();
                    selected.setYear(year - 1900);
                    selected.setMonth(month);
                    selected.setDate(day);
                    lastSaveDate = selected;
                    tryStartRoute(true, false, true);
                    clearButton.setVisibility(View.INVISIBLE);
                    fabSecondary.setVisibility(View.INVISIBLE);
                    reloadLastPage();
                },
                baseDate.getYear() + 1900,
                baseDate.getMonth(),
                baseDate.getDate()).show();
    }

    /**
     * A weak reference, so this static field does not keep the fragment alive. isOfflineMapsOpen
     * is true only while the fragment is still reachable.
     */
    public static void setOfflineMapsFragment(OfflineMaps.OfflineMapsFragment fragment) {
        offlineMapsFragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Parts 0 and 1 are not used here. ": " is added to fullAddress only when a third part exists,
     * followed by up to parts 2 to 4. For example, [a, b, c, d] appends ": c, d".
     */
    private StringBuilder appendAddressParts(ArrayList<String> addressParts, StringBuilder fullAddress) {
        StringBuilder extra = new StringBuilder();
        if (addressParts.size() > 2) {
            fullAddress.append(": ");
            extra.append(addressParts.get(2));
        }
        if (addressParts.size() > 3) {
            extra.append(", ");
            extra.append(addressParts.get(3));
        }
        if (addressParts.size() > 4) {
            extra.append(", ");
            extra.append(addressParts.get(4));
        }
        fullAddress.append(extra);
        // Returns only the extra text, without the ": " prefix.
        return extra;
    }

    private boolean isSimReady() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(MainActivity.TELEPHONY_SERVICE);
        return telephony != null && telephony.getSimState() == 5;
    }

    private void openTrackInfo() {
        openSettingsFragment(TrackInfo.TrackFragment.class.getName(), getResources().getString(R.string.track), true, true);
    }

    /**
     * Polls the route service. A code of -1 means the job is still running: it shows progress as a
     * percentage and returns false. For example, progress 0.426 shows as 43%. Any other code
     * returns true after its case runs.
     */
    private boolean handleRouteServiceState() {
        try {
            if (RouteService.getRouteStatus() == -1) {
                runOnUiThread(() -> {
                    AppLog.error("navshiptagged", "UPDATE");
                    Resources resources = getResources();
                    if (router != null && resources != null) {
                        showTitle(resources.getText(R.string.preparing_training) + " " + (int) Math.round(router.getProgress() * 100.0) + "%");
                    }
                });
                return false;
            } else {
                String prefix = " " + getResources().getString(R.string.file_name_saved_prefix);
                // Most codes reset the panel and turn off GPX export before showing a message.
                // Code 5 does neither, and code 13 resets the panel but leaves export unchanged.
                // Codes with no case, such as 0 or 7, skip to the reload below.
                switch (RouteService.getRouteStatus()) {
                    case 1:
                        resetPanelState();
                        GpxExporter.exportEnabled = false;
                        showMessage(getResources().getString(2131952296));
                        showNavshipButton();
                        break;
                    case 2:
                        resetPanelState();
                        GpxExporter.exportEnabled = false;
                        showMessage(getResources().getString(2131952295));
                        showNavshipButton();
                        break;
                    case 3:
                        resetPanelState();
                        GpxExporter.exportEnabled = false;
                        showMessage(getResources().getString(2131952706) + prefix);
                        showNavshipButton();
                        break;
                    case 4:
                        resetPanelState();
                        GpxExporter.exportEnabled = false;
                        showMessage(getResources().getString(2131952707) + prefix);
                        showNavshipButton();
                        break;
                    case 5:
                        showMessage(getResources().getString(2131952705) + prefix);
                        showNavshipButton();
                        break;
                    case 6:
                        resetPanelState();
                        GpxExporter.exportEnabled = false;
                        showMessage(getResources().getString(2131952704) + prefix);
                        showNavshipButton();
                        break;
                    case 8:
                        resetPanelState();
                        GpxExporter.exportEnabled = false;
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163))
                                .setTitle(getResources().getString(2131952457))
                                .setMessage(getResources().getString(2131952463))
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                                .setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_warning_black_24dp));

                        // The dialog is shown through runOnUiThread while the rest of this case
                        // continues.
                        runOnUiThread(() -> MapUtils.showDialog(alertDialog));
                        showNavshipButton();
                        break;
                    case 9:
                        // Code 9 is the only case that refreshes the route and hides the button
                        // bar instead of showing a message.
                        refreshRoute();
                        hideButtonBar();
                        break;
                    case 10:
                        resetPanelState();
                        GpxExporter.exportEnabled = false;
                        showMessage(getResources().getString(2131952457));
                        showNavshipButton();
                        break;
                    case 11:
                        resetPanelState();
                        GpxExporter.exportEnabled = false;
                        showMessage(getResources().getString(2131952463));
                        showNavshipButton();
                        break;
                    case 12:
                        resetPanelState();
                        GpxExporter.exportEnabled = false;
                        showMessage(getResources().getString(2131952684) + prefix);
                        showNavshipButton();
                        break;
                    case 13:
                        resetPanelState();
                        showMessage(getResources().getString(2131952685) + prefix);
                        showNavshipButton();
                        break;
                    case 14:
                        resetPanelState();
                        GpxExporter.exportEnabled = false;
                        showMessage(getResources().getString(2131952683) + prefix);
                        showNavshipButton();
                        break;
                    case 15:
                        resetPanelState();
                        GpxExporter.exportEnabled = false;
                        showMessage(getResources().getString(2131952682) + prefix);
                        showNavshipButton();
                        break;
                    default:
                        break;
                }
                // Reloading the search and refreshing the controls happens for every finished
                // code, including those with no case.
                runOnUiThread(() -> {
                    reloadLastSearch();
                    refreshControls();
                });
                AppLog.debug("navshiptagged", "Returned Code " + RouteService.getRouteStatus());
                return true;
            }
        } catch (Exception error) {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * Local matches are shown at once. The remote lookup runs in the background only when there
     * are fewer than 5 local hits, and its results are merged with the full local list.
     */
    final void autofillCity(final String _query) {
        final ArrayList autofillListFull = PlaceEntry.search(_query);
        ArrayList autofillList = autofillListFull;
        if (!autofillList.isEmpty()) {
            populateSuggestions(autofillList);
        }

        if (autofillList.size() < 5) {
            AsyncTask.execute(() -> {
                try {
                    // The activity may be gone by the time the task runs, so the request is
                    // skipped in that case.
                    if (!isActivityAlive()) {
                        return;
                    }

                    // The query is URL-encoded as UTF-8 and the interface language is passed
                    // along.
                    String stringUrl = "https://charts.example/geocoding/autofill.php?hl=" + LocaleHelper.getLanguage(MainActivity.getInstance()) + "&city=" + URLEncoder.encode(_query, "UTF-8");

                    try {
                        URL url = new URL(stringUrl);
                        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                        StringBuilder response = new StringBuilder();

                        try {
                            while (true) {
                                String inputLine;
                                if ((inputLine = in.readLine()) == null) {
                                    JSONObject jsonOb = new JSONObject(response.toString());
                                    // A reply without "results", or with an empty list, leaves the
                                    // local suggestions as they are.
                                    if (jsonOb.has("results")) {

                                        try {
                                            JSONArray placesList = jsonOb.getJSONArray("results");
                                            if (placesList.length() > 0) {
                                                populateSuggestions(PlaceEntry.mergeNames(autofillListFull, placesList));
                                            }
                                        } catch (Exception parseError) {
                                            parseError.printStackTrace();
                                        }
                                    }
                                    break;
                                }

                                response.append(inputLine);
                            }
                        } finally {
                            in.close();
                        }
                    } catch (MalformedURLException malformedError) {
                        AppLog.error("navshiptag", "MALFORMED C: " + malformedError.getMessage());
                    } catch (IOException ioError) {
                        AppLog.error("navshiptag", "IOEXCEPTION C: " + ioError.getMessage());
                    } catch (Exception otherError) {
                        AppLog.error("navshiptag", "Error B: " + otherError.getMessage());
                    }
                } catch (Exception error) {
                    AppLog.error("navshiptag", "Error D: " + error.getMessage());
                }

            });
        }
    }

    /**
     * Shown at most once per instance. The flag is set even when the activity is not alive.
     */
    private void showStartupNotice() {
        if (!needsUpdate) {
            needsUpdate = true;
            if (isActivityAlive()) {
                MapUtils.showDialog(new AlertDialog.Builder(new ContextThemeWrapper(getInstance(), 2132017163))
                        .setTitle(getResources().getString(R.string.update_available_title))
                        .setCancelable(false)
                        .setMessage(getResources().getString(R.string.update_available_message))
                        .setPositiveButton(2131952328, (dialog, which) -> {
                        })
                        .setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_warning_black_24dp)));
            }
        }
    }

    /**
     * Shrinks the 22 dp base size when the font scale is above 1. For example, a scale of 1.3
     * gives round(16.92) = 17. Scales of 1 or below keep 22.
     */
    private int scaledIconSize() {
        float scale = getResources().getConfiguration().fontScale;
        int baseSizeDp = 22;
        return scale > 1.0F ? Math.round(22.0F / scale) : baseSizeDp;
    }

    private static boolean isOfflineMapsOpen() {
        return offlineMapsFragmentRef != null && offlineMapsFragmentRef.get() != null;
    }

    /**
     * The new position becomes both the destination and the current position. lastCalcTime is
     * reset to 0 before the tick and the position updates run.
     */
    private void setCurrentPosition(LatLng position) {
        dismissDialog2();
        lastDestinationLatLng = position;
        currentPosition = position;
        lastCalcTime = (long)0;
        onLocationTick(10);
        handlePosition(this.currentPosition);
        updateLocation(this.currentPosition, 1);
    }

    /**
     * Pads the map so that its controls and the system insets do not cover the content. halfButton
     * is 10 dp in pixels.
     */
    private void layoutControls() {
        if (mapView != null) {
            int halfButton = Math.round(DisplayUtils.dpToPx(10));
            int leftSafe = getSystemInset(0);
            int topSafe = getSystemInset(1);
            int rightSafe = getSystemInset(2);
            int bottomSafe = getSystemInset(3);
            int left = halfButton * 2 + leftSafe;
            // The top padding is 8 x halfButton (80 dp) plus the top inset.
            int top = halfButton * 5 + halfButton * 3 + topSafe;
            int right = halfButton * 2 + rightSafe;
            if (isBottomBarHidden()) {
                // With the bottom bar hidden, 10 dp is added only when the system gives no bottom
                // inset. Otherwise the bar height (72 dp) plus 30 dp is added.
                bottomSafe += bottomSafe != 0 ? 0 : halfButton;
            } else {
                bottomSafe += Math.round(DisplayUtils.dpToPx(48 + 24) + halfButton * 3);
            }

            mapView.setPadding(left, top, right, bottomSafe);
            if (bottomPanel3 != null && arrowView != null) {
                ViewGroup.LayoutParams arrowParams = arrowView.getLayoutParams();
                final int smallUiSize;
                if (isBottomBarHidden()) {
                    bottomPanel3.setPadding(0, 0, 0, halfButton * 3);
                    smallUiSize = 80;
                    arrowParams.height = Math.round(DisplayUtils.dpToPx(smallUiSize));
                    arrowParams.width = Math.round(DisplayUtils.dpToPx(smallUiSize));
                    speedLabel.setTextSize(12.0F);
                } else {
                    bottomPanel3.setPadding(0, 0, 0, Math.round(DisplayUtils.dpToPx(48 + 24) + halfButton * 5));
                    int largeUiSize = 60;
                    arrowParams.height = Math.round(DisplayUtils.dpToPx(largeUiSize));
                    arrowParams.width = Math.round(DisplayUtils.dpToPx(largeUiSize));
                    speedLabel.setTextSize(10.0F);
                }

                // One LayoutParams object is shared by the arrow, the logo and the speed label, so
                // all three always get the same size: 80 dp with the bar hidden, 60 dp otherwise.
                arrowView.setLayoutParams(arrowParams);
                logoView.setLayoutParams(arrowParams);
                speedLabel.setLayoutParams(arrowParams);
            }

            refreshMapPadding();
        }
    }

    /**
     * Runs on a background thread. Lines are joined without separators before parsing, and
     * failures are only logged.
     */
    private void fetchTides(LatLng position) {
        AsyncTask.execute(() -> {
            AppLog.error("navshiptide", "Location Request: " + position.toString());
            String stringUrl = "https://charts.example/tides/get.php?lat=" + position.latitude + "&lng=" + position.longitude;

            try {
                URL url = new URL(stringUrl);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                StringBuilder response = new StringBuilder();

                String inputLine;
                try {
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                } finally {
                    in.close();
                }
                parseTideForecast(response, position);
            } catch (IOException e) {
                AppLog.error("navshiptide", "Error 1009: " + e.getMessage());
            } catch (Exception ex) {
                AppLog.error("navshiptide", "Common error: " + ex.getMessage());
            }

        });
    }

    /**
     * Does nothing without an active route. Overlays are cleared and the status display refreshed
     * before the router is reset and the route dropped.
     */
    private void releaseNavigation() {
        if (router != null && router.currentRoute != null) {

            router.clearTrackingOverlays(true);
            router.refreshStatusDisplay();
            router.reset();
            router.currentRoute = null;
        }
    }
	/**
	 * AIS is restarted only when the setting is on and there is no client or it has stopped
	 * listening, so a working receiver is left alone.
	 */
	private void startAutoRefresh() {
		scheduleRunnable(() -> {
			if (AISSettings.aisActive && (aisClient == null || !aisClient.isListening())) {
				restartAis();
			}
		}, 60000, 60000);
	}



	/**
	 * Two modes. With force set, writes a timestamped PNG with the logo drawn at the top-left and
	 * opens it in a viewer. Without it, overwrites latest.png with quality-50 JPEG data and no
	 * logo. Nothing is captured while adsReady is false.
	 */
	private void takeSnapshot(boolean force){
		AppLog.error("navshiperror","Try snapshot");
		try{
			if(mapView!=null && adsReady) {
				mapView.snapshot(bitmap -> {
					FileOutputStream fout = null;
					try {
						// Make sure dir exists
						File dir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/navship/snapshots/");
						if (!dir.exists()) {
							dir.mkdirs();
						}
						String fPath = "";
						if (force) {
							fPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/navship/snapshots/snap" + new Date().getTime() + ".png";
						} else {
							fPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/navship/snapshots/latest.png";
						}
						fout = new FileOutputStream(fPath);
						Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.logo_sm);
						// RGB_565 has no alpha channel, so any transparent pixels in the map or
						// logo come out opaque.
						Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(result);
						canvas.drawBitmap(bitmap, new Matrix(), null);
						if (force) {
							canvas.drawBitmap(source, 0, 0, null);
							result.compress(Bitmap.CompressFormat.PNG, 100, fout);
						} else {
							result.compress(Bitmap.CompressFormat.JPEG, 50, fout);
						}
						if (force) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							File file = new File(fPath);
							// The viewer gets read access to the content URI only through this
							// grant flag.
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							Uri uri = null;
							try {
								// The authority must match a provider declared for this app. A
								// mismatch, or a file outside the provider's configured paths,
								// throws here, so no viewer opens but the file stays written.
								uri = FileProvider.getUriForFile(getApplicationContext(), "de.valrovan.navship.provider", file);
								intent.setDataAndType(uri, "image/*");
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						AppLog.debug("navshiptag", "Finish, snapshot OK");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						AppLog.error("navshiptag", "ERROR PHOTO:" + e.getMessage());
					}
				});
			}
		}catch(Exception e){
			AppLog.error("navshiperror","Skipping snapshot whilst in background");
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing when type or value is null or empty. Types match case-insensitively, unknown
	 * types add nothing, and any exception is swallowed so one bad entry cannot stop the panel
	 * from building.
	 */
	private void addActionButton(String value, String type, LinearLayout layout){
		if(type==null || type.isEmpty() || value == null || value.isEmpty()){
			return;
		}
		try{
			AppLog.debug("navshiptag","Action button content: "+value);
			if(type.equalsIgnoreCase("website")) {
				layout.addView(buildButton(value, R.drawable.ic_website, (View.OnClickListener) v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttps(value)))), false));
			}
			if(type.equalsIgnoreCase("email")) {
				layout.addView(buildButton(value, R.drawable.ic_email, (View.OnClickListener) v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" +value))), false));
			}
			if(type.equalsIgnoreCase("translate")) {
				layout.addView(createButtonFromRes(R.string.routing_directions, R.drawable.ic_directions, (View.OnClickListener) v -> {
					String url = "https://translate.google.com/?sl=auto&tl={tl}&text={txt}&op=translate".replace("{tl}", Locale.getDefault().getCountry()).replace("{txt}", value);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttps(url))));
				}, false));
			}
			
			if(type.equalsIgnoreCase("attachment")) {
				layout.addView(createButtonFromRes(R.string.information_attachment, R.drawable.ic_file, (View.OnClickListener) v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttps(value)))), false));
			}
			if(type.equalsIgnoreCase("openinghours")) {
				// Opening hours are display-only: the click does nothing and up to 7 lines show.
				TextView openinghours = buildButton(value, R.drawable.ic_hours, (View.OnClickListener) v -> {
				}, false);
				openinghours.setMaxLines(7);
				layout.addView(openinghours);
			}
			if(type.equalsIgnoreCase("image")) {
				layout.addView(buildButton(value, R.drawable.ic_image, (View.OnClickListener) v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttps(value)))), false));
			}
			if(type.equalsIgnoreCase("pegel")) {
				layout.addView((createButtonFromRes(R.string.information_waterlevel, R.drawable.ic_level, (View.OnClickListener) v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ensureHttps(value)))), false)));
			}
			if(type.equalsIgnoreCase("number")){
				LinearLayout finalLayout = layout;
				finalLayout.addView(buildButton(value, R.drawable.ic_phone, (View.OnClickListener) v -> {
					// Dialing is offered only with a ready SIM; otherwise the user gets a message.
					boolean simReady=isSimReady();
					if (simReady) {
						String p = value;
						startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", p, null)));
					} else {
						showMessage(getResources().getString(R.string.no_phone));
					}
				}, false));
			}
			if(type.equalsIgnoreCase("address")){
				TextView addressLink = buildButton(getResources().getString(R.string.message_maps)+'\n'+value, R.drawable.ic_address, (View.OnClickListener) v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps?q="+value))), false);
				addressLink.setLines(2);
				layout.addView(addressLink);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Returns early when there is no router or warnIfServiceRunning() is true. Otherwise it saves
	 * an automatic snapshot at most once per 30000 ms, then snaps the position to the route.
	 */
	private void updateSnappedPosition(LatLng position){
		if(router==null || warnIfServiceRunning()) return;
		if(Constants.autoSnapshot && System.currentTimeMillis()>(lastSnapshotTime+30000)){
			lastSnapshotTime=System.currentTimeMillis();
			runOnUiThread(() -> takeSnapshot(false));
		}
		NavPoint ps = router.findNearestWaypoint(position, 20000);

		// Only segments of type 5, 2 or 3 are refined by projecting the GPS position. All other
		// cases, including no match, fall through to show the snapped waypoint as is.
		if(ps==null || ps.getNodeType()==null || (ps.getNodeType().getType() != 5 && ps.getNodeType().getType() != 2 && ps.getNodeType().getType() != 3)){
		}else{
			// try fix the waypoint with our gps
			NavPoint projectedPC = new NavPoint(position);
			if(router.projectOnto(ps,projectedPC)){
				// The projected point takes the matched segment and is linked both ways with the
				// snapped waypoint before replacing it.
				projectedPC.setNodeType(ps.getNodeType());
				projectedPC.addConnected(ps);
				ps.addConnected(projectedPC);
				ps=projectedPC;
				showTideRoute(ps,position, false);
				return;
			}
		}

		showTideRoute(ps,position, ps==null);
	}
	/**
	 * Controls hide 5000 ms after the most recent call, because each call cancels the pending hide
	 * and starts over. The Runnable is built once since removeCallbacks matches by identity; a
	 * fresh lambda per call would leave old hides queued.
	 */
	private void scheduleAutoHide(){
		if(autoHideTask==null){
			autoHideTask=() -> runOnUiThread(() -> {
				if(autoHideHandler!=null){
					autoHideHandler.removeCallbacksAndMessages(autoHideTask);
				}
				autoHideHandler=null;
				setControlsVisible(false);
			});
		}
		if(autoHideHandler != null){
			autoHideHandler.removeCallbacks(autoHideTask);
		}
		// A no-argument Handler binds to the calling thread's Looper, so this must run on a thread
		// that has one.
		autoHideHandler = new Handler();
		autoHideHandler.postDelayed(autoHideTask,5000);
	}
	private String getSpeedUnit(){
		// The nautical setting takes priority over the imperial one.
		if(!General.useNauticalMiles){
			if(General.useImperialUnits){
				return "mph";
			}else{
				return "km/h";
			}
		}else{
			return "knt";
		}
	}

	private void lookupAddress(NavPoint waypoint, LatLng position, String label){
		// No address lookup is started while StartService is running.
		if(StartService.startingUp) return;
		startRequest("addressLookup", position, waypoint, label);
	}

	private void startLocationUpdates() {
		if(fusedLocationClient!=null && locationRequest!=null && locationCallback!=null) {
			// Permission is requested only when both fine and coarse location are denied; either
			// grant is enough to start updates.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				checkLocationPermission();
			}else{
				// Location callbacks are delivered on the main thread.
				fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
			}
		}
	}

	/**
	 * Shows the current time plus value hours in the default time zone; for example, 2 at 14:30
	 * shows 16:30.
	 */
	private void showTimeOffset(int value){
		SimpleDateFormat df = new SimpleDateFormat("dd.MM, HH:mm");
		long time = System.currentTimeMillis();
		time = time+(3600000L)*value;
		Date final_value = new Date(time);
		System.out.println(df.format(final_value));
		etaLabel.setText(df.format(final_value));
	}

	private void showValueLabel(Marker marker, int waypointSpeed) {
		addTileLayer(marker, R.drawable.ic_speed, String.valueOf(waypointSpeed),Color.WHITE,2.0f,false, false);
	}

	private void initBilling(){
		// Purchases are processed only when the result code is 0. Each one goes to handlePurchase
		// and then to checkSubscriptions; a JSON parse failure skips only the server check for
		// that purchase.
		PurchasesUpdatedListener pul = (billingResult, purchases) -> {
			AppLog.error("navshipbilling","billingResult: "+billingResult.getResponseCode());
			if(purchases!=null){
				AppLog.error("navshipbilling","purchase updated "+purchases.size());
				if ((billingResult.getResponseCode() == 0)){
					AppLog.error("navshipbilling", "purchase ok");
					for (Purchase purchase : purchases) {
						AppLog.error("navshipbilling", "purchase check: " + purchase.getOrderId());
						AppLog.error("navshipbilling", "+ : " + purchase.getOriginalJson());
						AppLog.error("navshipbilling", "+ : " + purchase.getPurchaseToken());
						handlePurchase(purchase);
						try {
							AppLog.error("navshipbilling", "call to server");
							reportSale(new JSONObject(purchase.getOriginalJson()), mapMode, new ArrayList(purchase.getProducts()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				AppLog.error("navshipbilling","finish");
			}else{
				AppLog.error("navshipbilling","purchases empty");
			}
		};
		PendingPurchasesParams enablePendingPurchases =
				PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts()
						.enablePrepaidPlans()
						.build();
		billingClient = BillingClient.newBuilder(this).setListener(pul).enablePendingPurchases(enablePendingPurchases).build();
		AppLog.error("navshipbilling","Init");
		billingClient.startConnection(new BillingSetupListener(this));
	}
	/**
	 * Any recording is stopped first. With a tracker and more than 30000 elapsed ms, the user
	 * chooses between saving and leaving; otherwise tracking restarts directly.
	 */
	private void confirmExit(){
		if (stopRecording()) {
			showMessage(getResources().getString(R.string.recording_stopped));
		}
		if (hasStaleFix()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.AlertDialogCustom));
			builder.setMessage(getResources().getString(R.string.exit_text)).setTitle(getResources().getString(R.string.exit_title));
			builder.setPositiveButton(getResources().getString(R.string.exit_save), (dialog1, which) -> saveOrPrompt(2));
			builder.setNegativeButton(getResources().getString(R.string.exit_okay), (dialog12, which) -> {
				startTracking(true);
			});
			MapUtils.showDialog(builder);
		} else {
			startTracking(true);
		}
	}

	private boolean hasStaleFix(){
		return tracker!=null && elapsedMillis>30000;
	}
	private void updateInfoPanelVisibility(float zoomLevel){
		if(infoPanel2 !=null){
		if(General.showWeatherLayer && !General.offline){
				// The weather panel shows only below zoom 8, with the layer enabled and not
				// offline.
				infoPanel2.setVisibility(zoomLevel < 8.0f ? View.VISIBLE : View.INVISIBLE);
			}else{
			infoPanel2.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Panel width is the screen width minus 120 dp and the left and right insets, capped at 850
	 * dp. The scroll area gets that minus the bottom panel's width and 65 dp. At density 1 on a
	 * 1080 px screen with no insets: 960 is capped to 850, and with a 300 px bottom panel the
	 * scroll area is 485.
	 */
	private void layoutMapPanels(){
		if(scrollContainer==null || bottomPanel==null) return;
		int width = getDisplayMetrics2().widthPixels - Math.round(DisplayUtils.dpToPx(120))-getSystemInset(0)-getSystemInset(2);
		if(width>Math.round(DisplayUtils.dpToPx(850))){
			width = Math.round(DisplayUtils.dpToPx(850));
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)layoutD.getLayoutParams();
		lp.width = width;
		lp = (RelativeLayout.LayoutParams)scrollContainer.getLayoutParams();
		// bottomPanel.getWidth() is 0 until the panel has been laid out, which makes the scroll
		// area wider on an early call.
		mapType3 = width - bottomPanel.getWidth()-Math.round(DisplayUtils.dpToPx(65));
		lp.width=mapType3;
		scrollContainer.setLayoutParams(lp);
	}
	public static void launchFromContext(Context ctx, String destinationId) {
		showToast(ctx, destinationId, 0);
	}


	/**
	 * Both marker groups share the same click handlers. The map's own click listeners are set to
	 * markerManager last, after the groups exist, so it can dispatch events to them.
	 */
	private void initLayers(){
		markerManager = new MarkerManager(mapView);
		MarkerManager.Collection dynamicMarkers = (MarkerManager.Collection) markerManager.newCollection("dynamic");
		MarkerManager.Collection staticMarkers = (MarkerManager.Collection) markerManager.newCollection("static");
		dynamicMarkers.setOnMarkerClickListener(this::handleMarkerClick);
		dynamicMarkers.setOnInfoWindowClickListener(marker -> MainActivity.this.onMarkerClicked(marker));
		staticMarkers.setOnMarkerClickListener(this::handleMarkerClick);
		staticMarkers.setOnInfoWindowClickListener(marker -> MainActivity.this.onMarkerClicked(marker));

		groundOverlayManager = new GroundOverlayManager(mapView);
		polygonManager = new PolygonManager(mapView);
		polylineManager = new PolylineManager(mapView);
		bridgeLayer = createLayerForType("bridge");
		marinaLayer = createLayerForType("marina");
		slipwayLayer = createLayerForType("slipway");
		milestoneLayer = createLayerForType("milestone");
		shoalLayer = createLayerForType("shoal");
		berthLayer = createLayerForType("berth");
		fuelStationLayer = createLayerForType("waterfuelstation");
		marrekriteLayer = createLayerForType("marrekrite");
		floodgateLayer = createLayerForType("floodgate");
		weirLayer = createLayerForType("weir");
		nfbLayer = createLayerForType("nfb");
		labelCollection = createLayerForType("label");
		mapView.setOnMarkerClickListener(markerManager);
		mapView.setOnInfoWindowClickListener(markerManager);
	}

    public void loadNearbyStations(final LatLng origin) {
        // Station lookup needs the Pegel layer, premium status and online mode.
        if (!General.showPegel || !isPremiumActive() || General.offline)
            return;
        runDelayed(10, () -> {
            // Checks the current fix, but the request uses the origin passed in.
            if (currentPosition == null) {
                return;
            }
            String request = "https://www.pegelonline.wsv.de/webservices/rest-api/v2/stations.json?latitude=" + origin.latitude + "&longitude=" + origin.longitude + "&radius=30";
            try {
                URL url = new URL(request);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(url.openStream()));
                StringBuilder buffer = new StringBuilder();
                String line;
                try {
                    while ((line = in.readLine()) != null) buffer.append(line);
                } finally {
                    in.close();
                }
                JSONArray arr = null;
                try {
                    arr = new JSONArray(buffer.toString());
                    stationLoop:
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject object = arr.getJSONObject(i);
                        final String name = object.getString("shortname");
                        final LatLng marker = new LatLng(object.getDouble("latitude"), object.getDouble("longitude"));
                        // skip a station that is already known
                        try {
                            for (Object stationItem : gaugeStations) { GaugeStation station = (GaugeStation) stationItem;
                                if (station.getStationName().equalsIgnoreCase(name)) {
                                    // Only this station is skipped; the later stations in the
                                    // response are still added.
                                    continue stationLoop;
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

        if (hasTracker()) {
            trackButton.setVisibility(isVisible);

            // The clear and secondary buttons show only while following and while the boat marker
            // is displayed.
            int subVisible = (follow && boatMarker != null && boatMarker.isVisible()) ? View.VISIBLE : View.INVISIBLE;
            clearButton.setVisibility(subVisible);
            fabSecondary.setVisibility(subVisible);
        } else {
            trackButton.setVisibility(View.INVISIBLE);
            clearButton.setVisibility(View.INVISIBLE);
            fabSecondary.setVisibility(View.INVISIBLE);
        }
        setFollowMode(followMode);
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
                    voiceAnnouncer.shutdownTts();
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
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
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
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 300);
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
        if (pendingItems2 != null) {
            for (Object stationItem : pendingItems2) { FuelStationMarker item = (FuelStationMarker) stationItem;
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
                // the boat's name without the delimiter.
                request.addParam("name", "null");
                request.addParam("type", "null");
                request.addParam("settings", "null");
                request.addParam("replace", MyBoat.removeDelimiter(MyBoat.boatName));
                request.setOnSuccess(() -> AppLog.debug("navshipmyboat", "boat deleted successfully: " + MyBoat.boatName));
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
        return (collisionCheckEnabled || accountSettings.premium.contains("premium") || accountSettings.plan.equals("full premium") || accountSettings.accountValidUntil > premiumTerm || accountSettings.couponValidUntil > premiumTerm);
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
        headerTitle = query.trim();
        bottomSheetOpen = openResults;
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
            if (!isLandscape()) {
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
            repositionBottomPanel();
        }, true);
    }

    public void queryCachedPurchases() {
        if (billingClient == null) return;
        AppLog.error("navshipbilling", "checkCached");
        QueryPurchasesParams paramsEx = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
        billingClient.queryPurchasesAsync(paramsEx, (billingResult, purchases) -> {
            // Assumes the purchase list is never null.
            AppLog.error("navshipbilling", "purchases: " + purchases.size());
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
            // The bonus is applied once, after all purchases are handled. The fields are then
            // reset to 0 so a later query does not apply it again.
            if (bestPurchaseValue != 0 && bestPurchaseTime != 0) {
                MyAccount.MyAccountPreferenceFragment.sendPremium(bestPurchaseValue, bestPurchaseTime);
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
        if (hasTracker() && (boatMarker == null || !boatMarker.isVisible())) {
            return true;
        }
        return false;
    }

    public void openSettingsFragment(String name, String title, boolean exit, boolean showMenu) {
        // SettingView reads these static fields when it starts, so they must be set before
        // startActivity. The subtitle and waypoints are reset so values from an earlier call do
        // not carry over.
        SettingView.windowTitle = MapUtils.capitalizeFirst(title);
        SettingView.toMain = exit;
        SettingView.showMenu = showMenu;
        SettingView.subTitle = "";
        SettingView.waypoints = false;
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
        if (mapView == null || currentPosition == null || mapView.getCameraPosition() == null) {
            return;
        }
        // Only calls at or above the last accepted level refresh the map and the speed, and each
        // accepted call raises the level to num.
        if (num >= updateLevel) {
            updateLevel = num;
            General.gpsPosition = currentPosition;

            // show nearest speed limit
            if (null != router && General.speedLimit) {
                // Shows the value of the nearest waypoint within 2500.0, or a badge of 0 when none
                // is found.
                NavPoint limit = router.findNearestWaypoint(General.gpsPosition, 2500.0);
                if (limit != null) {
                    updateBadge(limit.getNodeType().getStrokeWidth());
                } else {
                    updateBadge(0);
                }
            }
            // add GPS position to routing
            onPositionChanged(currentPosition);
            if (router != null) {
                router.addWaypoint(currentPosition);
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


    /**
     * Returns true while the notification permission is missing on API 33 and later, asking for it
     * first. Before API 33 notifications need no runtime permission, so this returns false.
     */
    public boolean checkNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int anchor = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS);
            AppLog.error("NAVSHIPANCHOR","Permission notify: " + anchor);
            if(anchor != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9001);
                // true while the permission is still missing
                return ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
            }
            if(anchor != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    // ----------------------------------------------------------------------
    // Stations
    // ----------------------------------------------------------------------

    public void loadFuelStations(LatLng center, int radiusKm) {
        // Nothing is fetched unless fuel stations are switched on, premium is active and offline
        // mode is off.
        MainActivity _this = this;

        if ((General.sprit && isPremiumActive()) && !General.offline) {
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
                    try {
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                    } finally {
                        reader.close();
                    }

                    // Parse JSON
                    try {
                        JSONObject jsonResponse = new JSONObject(result.toString());
                        // A response without a stations array throws JSONException, which is only
                        // logged.
                        JSONArray stations = jsonResponse.getJSONArray("stations");

                        stationLoop:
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
                                if(m.getStationId().equalsIgnoreCase(id)) {
                                    continue stationLoop;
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
            location = General.gpsPosition;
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
                    routeCache.show(MyBoat.boatWidth, MyBoat.length);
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
                if (p.hasMarkers()) {
                    ArrayList markers = p.getMarkers();
                    for (Object o2 : markers) {
                        BerthMarker marker = (BerthMarker) o2;
                        marker.setSelected(visible);
                    }
                }
            }
            BerthMarker.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateLayerVisibility() {
        try {
            // Direction pointer
            if(this.bearingLayer != null) {
                this.bearingLayer.setVisible(MyBoat.bearingLine);
                if(currentLocation != null) {
                    this.bearingLayer.setPosition(currentLocation.getPosition());
                }
            }

            // gps tracking point
            if(this.gpsProvider != null) {
                this.gpsProvider.setVisible(General.showGpsTrack);
                this.gpsProvider.setPosition(currentLocation.getPosition());
            }

            // wind
            if(this.destinationMarker != null) {
                // Wind is shown only when premium is active, showWind is set and a wind value
                // exists.
                this.destinationMarker.setVisible(isPremiumActive() && General.showWind && currentWind != null);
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

            if(accountSettings.username != null) {
                MainActivity _this = this;
                _this.runOnUiThread(() -> {
                   // An empty display name falls back to a fixed title.
                   drawerFragment.updateHeader(_this.accountSettings.username.isEmpty()? "NavShip" : _this.accountSettings.username,mapSnapshot);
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
                ArrayList routePoints = router.getCurrentRoute().getPoints();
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
                if (p.hasZones()) {
                    ArrayList markers = p.getZones();
                    for (Object o2 : markers) {
                        ShoreMarker marker = (ShoreMarker) o2;
                        marker.setHighlighted(visible);
                    }
                }
            }
            PointMarker.refreshAll();
            ShoreMarker.refreshOnMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMarkerItemsVisible(boolean visible) {
        try {
            ArrayList routePoints = this.getRoutePoints();
            for (Object o1 : routePoints) {
                NavPoint p = (NavPoint) o1;
                if (p.hasCircles()) {
                    ArrayList markers = p.getCircles();
                    for (Object o2 : markers) {
                        MapMarkerItem marker = (MapMarkerItem) o2;
                        marker.refreshOnMap(visible);
                    }
                }
            }
            MapMarkerItem.refreshMarkers();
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
                if (General.homeHarborLat != 0 && General.homeHarborLng != 0) {

                    MarkerOptions anchorMarker;
                    anchorMarker = MapUtils.createMarkerOptions(2131231033, 0.5f, 0.5f).position(new LatLng(General.homeHarborLat, General.homeHarborLng));

                    Bitmap bitmapImage = BitmapFactory.decodeResource(getResources(), 2131231033);

                    // The icon is scaled to a fixed 48 x 48 pixels without filtering, whatever the
                    // screen density.
                    anchorMarker.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmapImage, 48, 48, false)));

                    this.anchorItem = MapUtils.createMarker(anchorMarker, true);
                }
            });
        }
    }

    // Setup
    // ----------------------------------------------------------------------

    public void resetSettings(boolean reset) {
        General.showWeatherLayer = false;
        General.showDepths = false;
        General.showFloodgates = false;
        General.showBridges = false;

        General.sprit = false;
        General.sprit = false;
        General.showMarinas = false;
        General.autozoom = false;

        General.autoRotate = false;
        General.showTraffic = false;
        General.showTides = false;

        MyBoat.displayMode = 0;

        // The flags above are cleared and saved in either case; reset additionally re-applies them
        // to the map and layers.
        if (reset) {
            app.map.Route.refreshPending = true;

            this.updateMapPosition();

            this.updateAttribution();

            this.clearStations();

            this.disposeLayers();

            this.applySettings();

        }

        General.saveSettings();
        MyBoat.saveSettings();
    }

    public void setKmMarkersVisible(boolean visible) {
        try {
            ArrayList routePoints = this.getRoutePoints();
            for (Object o1 : routePoints) {
                NavPoint p = (NavPoint) o1;
                if (p.hasOverlays()) {
                    ArrayList markers = p.getOverlays();
                    for (Object o2 : markers) {
                        KmMarker marker = (KmMarker) o2;
                        marker.updateOnMap(visible);
                    }
                }
            }
            KmMarker.refresh();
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

        if(bearingText != null) {
            this.bearingText.setText(getSpeedUnit());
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
                if (p.hasWarnings()) {
                    ArrayList markers = p.getWarnings();
                    for (Object o2 : markers) {
                        NoticeMarker marker = (NoticeMarker) o2;
                        marker.setOnMap(visible);
                    }
                }
            }
            NoticeMarker.refreshNotices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshRouteUi(boolean forceUpdate) {

        if (mapView != null) {
            if (!General.offline) {

                String[] stylesArray = getResources().getStringArray(2130903049);

                // With fewer than six style names the map stays on type 1 with no style change.
                if (stylesArray.length > 5) {
                    mapView.setMapType(1);

                    // Names match ignoring case. Entry 0 or an unknown name keeps type 1 and
                    // whatever style was set before; entries 4 and 5 switch the map type instead
                    // of loading a style.
                    if (General.mapType.equalsIgnoreCase(stylesArray[2])) {
                        mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(this.getApplicationContext(), 2131886086));
                    } else if (General.mapType.equalsIgnoreCase(stylesArray[1])) {
                        mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(this.getApplicationContext(), 2131886084));
                    } else if (General.mapType.equalsIgnoreCase(stylesArray[3])) {
                        mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(this.getApplicationContext(), 2131886085));
                    } else if (General.mapType.equalsIgnoreCase(stylesArray[4])) {
                        mapView.setMapType(2);
                    } else if (General.mapType.equalsIgnoreCase(stylesArray[5])) {
                        mapView.setMapType(4);
                    }
                } else {
                    mapView.setMapType(1);
                }

                if (forceUpdate) {
                    String msg = getResources().getString(2131952145) + ": " + General.mapType;
                    showMessage(msg);
                }
            }
        }

        // Update Route
        if (router != null) {
            // The route is redrawn even in offline mode or without a map.
            if (router.currentRoute != null) {
                router.currentRoute.clearCaches();
                this.router.showRoute(router.currentRoute, mapView);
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
                if (p.hasLabels()) {
                    ArrayList markers = p.getLabels();
                    for (Object o2 : markers) {
                        MapMarker marker = (MapMarker) o2;
                        marker.setSelected(visible);
                    }
                }
            }
            MapMarker.refreshOverlay();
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
            if (MyBoat.dynamicFuel) {

                // update visibility of bottom panel
                if (this.bottomPanel2.getVisibility() == View.INVISIBLE) {
                    this.bottomPanel2.setVisibility(View.VISIBLE);
                }

                flagIcon.setImageResource(MyBoat.fuelType.equalsIgnoreCase("electric") ? 2131230891 : 2131231017);

                // Example: a cruiseSpeed of 10 kn gives 18.52 km/h; with consumption 20 the next
                // line gives round(2000 / 18.52) = 108.
                double boatSpeedKmh = (MyBoat.averageKnots * 1.852);                // kn -> km/h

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
                MyBoat.currentFuelPercent -= ((meter) / MyBoat.fuelTank) * 100;

                if (MyBoat.currentFuelPercent < 0) {
                    MyBoat.currentFuelPercent = 0;
                }

                // The needle turns through 165 degrees from full to empty: a level of 75 gives
                // round(0.25 * 165) = 41, so the rotation is -41; 100 gives 0 and 0 gives -165.
                int angleStep = 165;
                int cVal = (int) Math.round(MyBoat.currentFuelPercent);
                float factor = (1.0f - ((float) cVal) / 100.0f);
                int angle = (int) Math.round(factor * angleStep);

                this.alertIcon.setRotation(-angle);
                MyBoat.saveSettings();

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
        General.offline = offline;
        General.saveSettings();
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

                if (boatStore != null) boatStore.clearOverlays();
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
                            StartService.startingUp = true;
                            _this.startTimer();
                        }

                    });

                    builder.setNegativeButton(getResources().getString(2131952283), (dialog, id) -> {
                        // User cancelled the dialog
                    });


                    // While a calculation runs the dialog waits: the timer checks every 2 seconds
                    // and shows it once, on the UI thread, after processing ends.
                    if (StartService.startingUp) {
                        final java.util.Timer _timer = new java.util.Timer();
                        _timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (!StartService.startingUp) {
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
                        StartService.startingUp = true;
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
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            MainActivity _this = this;

            // the permission request follows once the explanation dialog is dismissed
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, 2132017163))
                    .setTitle(getResources().getString(2131952101))
                    .setMessage(getResources().getString(2131952100))
                    .setPositiveButton(2131952279, (dialog, which) -> {}).setIcon(2131231047);

            // The permission request starts only once the explanation dialog is dismissed.
            builder.setOnDismissListener(dialogInterface -> {
                ActivityCompat.requestPermissions(_this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 9001);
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
                if (p.hasShores()) {
                    ArrayList markers = p.getShores();
                    for (Object o2 : markers) {
                        RiverMarker marker = (RiverMarker) o2;
                        marker.setHighlighted(visible);
                    }
                }
            }
            RiverMarker.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshViews() {
        AppLog.debug("navshippremium", "update views");
        // Does nothing until premium is active.
        if (this.isPremiumActive()) {
            AppLog.debug("navshippremium", ">> OK!");
            this.setStage("5");
            this.updateDrawerHeader();
            this.updateLayerVisibility();
            this.setUserRole(this.accountSettings.username);
        }
    }

    public boolean isWideScreen() {
        DisplayMetrics metrics = this.getDisplayMetrics2();
        // The threshold is 850 dp; at density 2.0 that is 1700 pixels.
        return metrics.widthPixels >= DisplayUtils.dpToPx(850);
    }

    // ----------------------------------------------------------------------
    // Members that the merged pieces call and that no piece held
    // ----------------------------------------------------------------------

    /** The environment bar shows only while the markers' environment is switched on. */
    private boolean isOverlayAllowed() {
        return General.markerEnvironment;
    }

    private boolean isMapAvailable() {
        return mapView != null;
    }

    private boolean isBoatOverlayAvailable() {
        return boatStore != null;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private boolean isLargeScreen() {
        return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The header puts title and subtitle on one line when the screen is too narrow for two. */
    private boolean isCompactHeader() {
        return !isWideScreen();
    }

    private boolean isBottomBarHidden() {
        return bottomBar == null || bottomBar.getVisibility() != View.VISIBLE;
    }

    private boolean hasBottomBanner() {
        return !isPremiumActive() && bannerContainer != null && bannerContainer.getVisibility() == View.VISIBLE;
    }

    /** The route bar button shows only while a route is planned. */
    private boolean isNavshipEnabled() {
        return router != null && router.getCurrentRoute() != null;
    }

    /** This build is a store build: premium comes only from a purchase. */
    private boolean isTestBuild() {
        return false;
    }

    public void enablePremium() {
        collisionCheckEnabled = true;
        refreshPremiumFeatures();
    }

    private void applyPremium() {
        refreshPremiumFeatures();
    }

    /** Premium layers and the drawer follow the premium state. */
    public void refreshPremiumFeatures() {
        runOnUiThread(() -> {
            refreshNavigationDrawer();
            if (isPremiumActive()) hideBannerAd("premium");
            updateAttribution();
        });
    }

    private void onTideRestricted() {
        showPremiumInfo("getTideOnLocation");
    }

    private void onLocationPermissionDenied() {
        showMessage(getResources().getString(R.string.message_no_gps));
    }

    private void initProgressDialog() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    /** The introduction is the quick help, shown on the first start. */
    private void showIntroduction(boolean fromMenu) {
        startActivity(new Intent(this, QuickHelp.class));
    }

    private void initMapOverlays() {
        updateOverlayVisibility();
    }

    private void refreshMapObjects() {
        updateLayerVisibility();
    }

    private void refreshMapLayers() {
        refreshOverlay();
    }

    private void refreshMapOverlays() {
        updateOverlayVisibility();
    }

    private void refreshBoatLayers() {
        updateLayerVisibility();
    }

    public void reloadMapLayers(boolean force) {
        refreshRouteUi(force);
        updateAttribution();
    }

    /** Loads what the visible part of the map shows: fuel stations and water levels nearby. */
    private void loadVisibleData() {
        if (mapView != null) {
            loadNearbyStations(mapView.getCameraPosition().target);
            loadFuelStations(mapView.getCameraPosition().target, 10);
        }
    }

    private void onCameraMoving() {
        lastTapTime = System.currentTimeMillis();
    }

    private void refreshRouteDisplay() {
        if (router != null && router.currentRoute != null) router.redrawRoute(router.currentRoute);
    }

    private void showWaypoints() {
        refreshPositionList();
    }

    private void updateMarkers() {
        updateLayerVisibility();
    }

    private void updateMarkers(boolean recalculate, LatLng position) {
        updateBoatMarker(recalculate, position);
    }

    private void refreshHeadingViews() {
        rotateCompass(Math.round(heading));
    }

    private void updateDistanceInfo() {
        updateDistanceLabel();
    }

    private void updateTileCount(int count, boolean show) {
        if (badgeCount() != null) {
            badgeCount().setText(String.valueOf(count));
            badgeCount().setVisibility(show && count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    private TextView badgeCount() {
        return findViewById(2131362440);
    }

    private void showBadge() {
        View badge = findViewById(R.id.badge_map_alt);
        if (badge != null) badge.setVisibility(View.VISIBLE);
    }

    private void updateFabState(boolean refresh) {
        updateFabColors();
        if (refresh) updateFabIcon();
    }

    private void updateToolbar(boolean searching) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(!searching);
        }
    }

    private void updateControls() {
        setControlsVisible(true);
    }

    private void refreshControls() {
        updateFabIcon();
        updateFabColors();
    }

    private void refreshMapPadding() {
        if (mapView != null) {
            mapView.setPadding(getSystemInset(0), getSystemInset(1), getSystemInset(2), getSystemInset(3));
        }
    }

    public void updateBoatIcon() {
        if (currentLocation != null) {
            currentLocation.setIcon(BitmapDescriptorFactory.fromResource(MyBoat.getBoatIcon()));
        }
    }

    private void updateBoatAvatar() {
        refreshNavigationDrawer();
    }

    public void resetRouteControls() {
        resetPanelState();
        updateFabColors();
    }

    private void resetRouting(boolean clear) {
        if (clear) resetRoute();
    }

    private void resetSpeedState() {
        currentSpeed = 0f;
    }

    private void clearTarget() {
        cameraTarget = null;
    }

    private void animateCameraTo(LatLng position, int durationMs) {
        if (mapView != null) {
            mapView.animateCamera(CameraUpdateFactory.newLatLng(position), Math.max(1, durationMs), null);
        }
    }

    private void refreshAnchorState() {
        if (fabModeAnchor != null) {
            fabModeAnchor.setSelected(isAnchored());
        }
    }

    private void restartTracking() {
        startTracking(false);
    }

    private void setTrackingActive(boolean active) {
        if (active) startTracking(false); else stopTrackingService();
    }

    /** Stops a running recording; true when one was running. */
    private boolean stopRecording() {
        boolean running = hasTracker();
        if (running) {
            stopTrackingService();
            setWorkState(1);
        }
        return running;
    }

    private void setFloodgatesVisible(boolean visible) {
        for (Object o : getRoutePoints()) {
            NavPoint p = (NavPoint) o;
            if (p.hasLines()) {
                for (Object line : p.getLines()) ((HarborMarker) line).setOnMap(visible);
            }
        }
        HarborMarker.refreshMarkers();
    }

    private void setLabelsVisible(boolean visible) {
        setMarkerLayerVisible(labelCollection, visible);
    }

    private void setHeightsVisible(boolean visible) {
        setMapMarkersVisible(visible);
    }

    private void setMarinasVisible(boolean visible) {
        setMarkerItemsVisible(visible);
    }

    private void setMilestonesVisible(boolean visible) {
        setKmMarkersVisible(visible);
    }

    private void setNfbsVisible(boolean visible) {
        setNoticesVisible(visible);
    }

    private void setMarkerLayerVisible(ClusterLayer layer, boolean visible) {
        if (layer == null) return;
        for (Marker marker : layer.getMarkerCollection().getMarkers()) marker.setVisible(visible);
        for (Marker marker : layer.getClusterMarkerCollection().getMarkers()) marker.setVisible(visible);
    }

    public void setShowWeather(boolean visible) {
        updateWindLayer(visible);
    }

    /** The marrekrite moorings are loaded once and shown while switched on. */
    private void applyMarrekrite() {
        if (General.marrekriteEnabled) {
            loadMarrekriteList();
            if (marrekriteLayer != null) marrekriteLayer.refresh();
        } else if (marrekriteLayer != null) {
            marrekriteLayer.clear();
            marrekriteLayer.refresh();
            marrekriteList = new ArrayList();
        }
    }

    private void setStage(String stage) {
        General.stage = Integer.parseInt(stage);
        General.saveSettings();
    }

    private String getExportDirectory() {
        return getStoragePath();
    }

    private String getMapsFolderPath() {
        return getStoragePath() + "maps";
    }

    private void prepareErrorReport() {
        takeSnapshot(true);
    }

    /** Starts the server request of the given kind; an address lookup is a reverse geocode. */
    private void startRequest(String kind, LatLng position, NavPoint waypoint, String label) {
        AppLog.debug("navship", kind + " " + label);
        reverseGeocode(position, true, waypoint, false);
    }

    /** Without all markers on the map, route markers wait for a closer zoom. */
    public boolean isReducedDetailMode() {
        return !General.showAllMarkersOnMap;
    }

    /** A premium chart layer is drawn over the map. */
    public boolean isProMapDisplayed() {
        return !General.offline && General.showBsh;
    }

    public void setExportProgress(int progress) {
        if (progressBar != null) progressBar.setProgress(progress);
    }

    public void showOfflineNotice() {
        showMessage(getResources().getString(R.string.offline_mode));
    }

    public void setSettingsOpen(boolean open) {
        settingsOpen = open;
    }

    /** Premium that only a coupon grants, running out with it. */
    public boolean isTemporaryPremium() {
        return accountSettings.couponValidUntil > System.currentTimeMillis() && !accountSettings.premium.contains("premium");
    }

    public void onPremiumGiftUsed() {
        refreshPremiumFeatures();
    }

    public void showBundleHelp() {
        showMessage(getResources().getString(R.string.premium_bundle_help));
    }
}
