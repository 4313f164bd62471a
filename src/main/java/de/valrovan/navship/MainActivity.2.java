package de.valrovan.navship;

import callbacks.ActivityCallback;

import cluster.MapItem;

import markers.MapMarker2;

import mapengine.LocationListener2;
import mapengine.MapInstance;

import ui.IconListAdapter;
import ui.RouteStore;
import ui.StatusPanel;
import ui.TrackPanel;

import app.ui.TrackPreference;

import core.AppContextHolder;
import core.AppLog;
import app.map.BookmarkStore;
import app.map.DisplayUtils;
import app.map.FacilityMarker;
import app.map.FuelStationMarker;
import core.GeoUtils;
import app.map.GpxExporter;
import app.map.KmMarker;
import core.LayerManager;
import app.map.MapMarkerItem;
import app.map.MapOverlayManager;
import core.MapUtils;
import app.map.MarkerIcons;
import app.map.MooringSpot;
import app.map.OfflineTileProvider;
import core.PermissionHelper;
import app.map.PlaceEntry;
import app.map.PortMarker;
import app.map.PurchaseRecord;
import core.ResourceHelper;
import app.map.RouteFileIo;
import core.StorageHelper;
import app.map.TileDownloader;
import core.UserSettings;
import app.map.ZipHelper;

import marker.render.AnchorRenderer;
import marker.render.BuoyRenderer;
import marker.render.ClusterRenderer;
import marker.render.DepthRenderer;
import marker.render.FavouriteRenderer;
import marker.render.HarborRenderer;
import marker.render.InfoDialog;
import marker.render.NumberRenderer;
import marker.render.PositionRenderer;
import marker.render.SpeedRenderer;
import marker.render.TrackRenderer;
import marker.render.WaypointRenderer;

import app.map2.NavPoint;
import navigation.NavigationState;
import app.map2.RouteCalculator;
import navigation.RoutePlanner;
import app.map2.ShoreMarker;
import app.map2.Track;
import navigation.WaypointList;

import geo.CoordinateConverter;
import geo.NavshipBaseActivity;
import geo.VoiceAnnouncer;
import geo.WearMessenger;

import app.maps.CompatPreferenceActivity;
import app.maps.FileBrowserFragment;
import app.maps.OnlineMapsFragment;

import ads.AdRequestData;
import interstitial.InterstitialLoader;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.activities.RouteLoadInfo;
import de.valrovan.navship.activities.VideoViewer;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.LoginPreference;
import de.valrovan.navship.dialogs.PayPreference;
import de.valrovan.navship.dialogs.VoucherPreference;
import de.valrovan.navship.drawers.DrawerAdapter;
import de.valrovan.navship.drawers.NavigationDrawerFragment;
import de.valrovan.navship.layouts.TextViewFont;
import de.valrovan.navship.services.AnchorWatchNotification;
import de.valrovan.navship.services.AnchorWatchService;
import de.valrovan.navship.services.RouteService;
import de.valrovan.navship.services.StartService;
import de.valrovan.navship.services.TrackHandlerService;
import de.valrovan.navship.services.TrackService;
import de.valrovan.navship.settings.AISSettings;
import de.valrovan.navship.settings.AboutInfo$MoreInformationPreferenceFragment;
import de.valrovan.navship.settings.AreaSelection$AreaSelectionFragment;
import de.valrovan.navship.settings.BoatPreference;
import de.valrovan.navship.settings.CaptainsLog;
import de.valrovan.navship.settings.Disclaimer$DisclaimerPreferenceFragment;
import de.valrovan.navship.settings.ErrorSubmission$ErrorPreferenceFragment;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyAccount;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.OfflineMaps$OfflineMapsFragment;
import de.valrovan.navship.settings.PremiumInfo;
import de.valrovan.navship.settings.RouteInfo$RouteInfoFragment;
import de.valrovan.navship.settings.SettingView;
import de.valrovan.navship.settings.SettingsOverview;
import de.valrovan.navship.settings.TrackInfo$TrackFragment;
import de.valrovan.navship.settings.TrackOverview$TrackFragment;
import de.valrovan.navship.settings.WeatherSettingsFragment;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class MainActivity extends AppCompatActivity implements ActivityCallback, LocationListener2 {

    public boolean destroyed = false;

    protected String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

    com.android.billingclient.api.a_2 billingClient = null;

    float heading = 0;

    int activeCount=0;
    RelativeLayout infoPanel;
    /** Hands this activity to every class that keeps a reference to it */
    private void initPreferences() {
        setActivity(this);
        PlaceEntry.setActivity(this);
        TrackOverview$TrackFragment.setActivity(this);
        PayPreference.setActivity(this);
        SettingsOverview.setActivity(this);
        AppContextHolder.setActivity(this);
        DisplayUtils.setActivity(this);
        MapUtils.setActivity(this);
        RoutePlanner.setActivity(this);
        NavPoint.setActivity(this);
        WaypointList.setActivity(this);
        ShoreMarker.setActivity(this);
        MapMarkerItem.setActivity(this);
        FacilityMarker.setActivity(this);
        KmMarker.setActivity(this);
        RouteCalculator.setActivity(this);
        Track.setActivity(this);
        NavigationState.setActivity(this);
        OfflineMaps$OfflineMapsFragment.setActivity(this);
        FuelStationMarker.setActivity(this);
        ResourceHelper.setActivity(this);
        MooringSpot.setActivity(this);
        MapOverlayManager.setActivity(this);
        VoiceAnnouncer.setActivity(this);
        AboutInfo$MoreInformationPreferenceFragment.setActivity(this);
        WearMessenger.setActivity(this);
        CoordinateConverter.setActivity(this);
        LayerManager.setActivity(this);
        PermissionHelper.setActivity(this);
        StorageHelper.setActivity(this);
        PortMarker.setActivity(this);
        NavigationDrawerFragment.setActivity(this);
        UserSettings.setActivity(this);
        AISSettings.setActivity(this);
        General.setActivity(this);
        ImageTextPreference.setActivity(this);
        CompatPreferenceActivity.setActivity(this);
        SettingView.setActivity(this);
        FileBrowserFragment.setActivity(this);
        BookmarkStore.setActivity(this);
        ErrorSubmission$ErrorPreferenceFragment.setActivity(this);
        TrackInfo$TrackFragment.setActivity(this);
        PremiumInfo.PremiumInfoFragment.setActivity(this);
        VoucherPreference.setActivity(this);
        Disclaimer$DisclaimerPreferenceFragment.setActivity(this);
        WeatherSettingsFragment.ContentFragment.setActivity(this);
        MyAccount.MyAccountPreferenceFragment.setActivity(this);
        AreaSelection$AreaSelectionFragment.setActivity(this);
        LoginPreference.setActivity(this);
        MyBoat.setActivity(this);
        MyBoat.MyBoatPreferenceFragment.setActivity(this);
        CaptainsLog.CaptainsLogFragment.setActivity(this);
        OnlineMapsFragment.setActivity(this);
        BoatPreference.setActivity(this);
        RouteInfo$RouteInfoFragment.setActivity(this);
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
        MarkerIcons.setActivity(this);
        TileDownloader.setActivity(this);
        GeoUtils.setActivity(this);
        TrackPanel.setActivity(this);
        IconListAdapter.setActivity(this);
        StatusPanel.setActivity(this);
        RouteStore.setActivity(this);
        TrackPreference.setActivity(this);
        RouteLoadInfo.setActivity(this);
        VideoViewer.setActivity(this);
        NavigationDrawerFragment.setActivity(this);
        TrackService.setActivity(this);
        TrackHandlerService.setActivity(this);
        AnchorWatchService.setActivity(this);
        AnchorWatchNotification.setActivity(this);
        StartService.setActivity(this);
        DrawerAdapter.setActivity(this);
        NavshipBaseActivity.setActivity(this);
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
        ErrorSubmission$ErrorPreferenceFragment.errorMessage = msg;
        // attach a map screenshot to the report when the map is available
        if (mapView != null && adsReady) {
            try {
                // The snapshot arrives asynchronously, so the error page opens from the callback
                // only after the screenshot field is set. If snapshot throws, the page opens
                // without a screenshot.
                mapView.snapshot(image -> {
                    ErrorSubmission$ErrorPreferenceFragment.screenshot = image;
                    showErrorPage();
                });
            } catch (Exception e) {
                e.printStackTrace();
                showErrorPage();
            }

        } else showErrorPage();
    }

    private void showErrorPage() {
        openSettingsFragment(ErrorSubmission$ErrorPreferenceFragment.class.getName(), getResources().getString(R.string.last_message_error),true,false);
    }

    Class activityClass;

    private BottomSheetDialog activeDialog;
    public NavigationDrawerFragment drawerFragment;
    ImageView drawerButton;
    ImageView menuButton;
    LinearLayout bottomBar;
    private NestedScrollView scrollContainer;
    private RelativeLayout detailPanel;
    private RelativeLayout bottomPanel2;
    private TextView primaryLabel;
    private TextView distanceLabel;
    private FloatingActionButton fabFilter;
    RelativeLayout layoutA;
    RelativeLayout layoutE;
    RelativeLayout layoutD;
    ViewGroup contentContainer;
    RelativeLayout footerLayout;
    RelativeLayout bottomInsetView;
    RelativeLayout overlayPanel = null;
    RelativeLayout bottomOverlay = null;
    TextView errorText = null;
    FloatingActionButton fabCenter;
    FloatingActionButton centerButton;

    /**
     * The click handlers only act on 1 to 4, but the long press can push mode beyond 4 before
     * cycleViewMode runs.
     */
    private int mode = 1; // 1: Boot, 2:Route, 3:Track, 4: Marker

    private LinearLayout headerLayout;

    private LinearLayout bottomPanel;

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

    public ArrayList<MapMarker2> markerList;

    /**
     * The index is incremented before showValueLabel, so labels are 1-based: the first marker gets
     * 1 and the third gets 3. A null or empty list does nothing.
     */
    private void refreshPositionList() {
        if (markerList == null || markerList.isEmpty()) return;
        int index = 0;
        while (index < markerList.size()) {
            MapMarker2 marker = markerList.get(index);
            index++;
            showValueLabel(marker, index);
        }
    }

    Timer locationTimer;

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

    Timer destinationTimer;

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

    FloatingActionButton centerButton2;

    LinearLayout bottomBar2;
    FloatingActionButton clearButton;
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
                MapOverlayManager.refreshRequired = true;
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
            AdRequestData adRequest = new AdRequestData.Builder().build();
            InterstitialLoader.load(activity, adUnitId, adRequest, new InterstitialAdCallback(activity));
        });
    }

    private LinearLayout bottomPanel4;

    private TextView infoLabel;
    private TextView detailView;
    private TextView distanceText;

    private FloatingActionButton fabModeRoute;
    private FloatingActionButton fabModeAnchor;
    private FloatingActionButton fabClose;


    private void updatePositionText() {
        try {

            if (currentLocation != null) {
                LatLng position = currentLocation.getLatLng();

                infoLabel.setText(formatLongitudeText(position.f, false));
                detailView.setText(formatLatitudeText(position.g, false));

                formatLongitudeText(position.f, true);
                formatLatitudeText(position.g, true);

            } else {
                String string = getResources().getString(R.string.position_error);
                // Without a location only infoLabel changes; detailView keeps its previous text.
                infoLabel.setText(string);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LinearLayout bottomRow;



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
    RelativeLayout bottomPanel3;
    LinearLayout itemContainer;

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

    public ArrayList forecastEntries;

    public LocationRequest locationRequest;
    public MapOverlayManager boatStore;
    public NavPoint navPoint;

    private TextView statusText;

    private ImageView alertIcon;
    private ImageView flagIcon;

    private TextViewFont compassText;
    private TextViewFont headingText;


    private TextViewFont bearingText;

    FloatingActionButton fabSecondary;

    FloatingActionButton fabMenu;
    FloatingActionButton fabZoomIn;

    private TextView timeLabel;
    FloatingActionButton fabLock;

    private ImageView compassImage ;

    SearchView searchView ;

    FloatingActionButton fabModeTrack;

    private TextView clockLabel;
    private TextView row4Text ;
    private TextView depthText ;
    private TextView row6Text ;
    private TextView row5Text ;
    private TextView clockText ;
    private TextView row1Text;

    public MapInstance mapView;


    private MapItem firstInfoItem = null;

    /**
     * Starts true, so error reports try to attach a snapshot unless this is cleared.
     */
    private boolean adsReady = true;

    public MapMarker2 currentLocation;

}
