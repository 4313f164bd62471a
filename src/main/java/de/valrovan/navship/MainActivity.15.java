package de.valrovan.navship;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.splashscreen.SplashScreen;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import app.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import callback.ActivityCallback;
import map.AppLog;
import app.map.MapOverlayManager;
import map.MapUtils;
import app.map.MarkerIcons;
import app.map.RouteFileIo;
import app.map.UnitFormat;
import app.map.Vessel;
import app.map2.NavPoint;
import app.map2.RouteCalculator;
import ui.IconListAdapter;
import ui.LocaleContextWrapper;
import ui.RouteStore;
import de.valrovan.navship.drawers.NavigationDrawerFragment;
import de.valrovan.navship.services.AnchorWatchService;
import de.valrovan.navship.services.RouteService;
import de.valrovan.navship.services.TrackService;
import de.valrovan.navship.settings.AccountManager;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.OfflineMaps$OfflineMapsFragment;
import geo.AisReceiver;
import marker.render.FontOverride;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements ActivityCallback, OnMapsSdkInitializedCallback {
    public String avatarPath = "";
    public String boatReplace = "";
    public Uri shareUri;
    public boolean destroyed = false;
    public int selectedIndex = -1;
    public NavigationDrawerFragment drawerFragment;
    public RouteStore prefsStore;
    public ArrayList markerList;
    public NavPoint startPoint;
    public AisReceiver aisClient;
    public Marker targetMarker;
    public FragmentManager fragmentManager;
    protected String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private long lastUpdateMillis = 0L;
    SupportMapFragment mapFragment;
    public MapOverlayManager overlayManager;
    public ArrayList markerList2;
    public RouteCalculator router;
    Class activityClass;
    Class anchorWatchClass;
    ImageView imageView;
    public int mapType2 = 1;
    private boolean adsReady = true;
    public GoogleMap googleMap;
    private TextView distanceText;
    RelativeLayout bannerContainer;
    TextView bottomPanelView;
    RelativeLayout infoPanel;
    public AccountManager accountSettings;
    public String lastQuery2;
    public FusedLocationProviderClient fusedLocationClient;
    public LocationRequest locationRequest;
    public LocationCallback locationCallback;
    FloatingActionButton layersFab;
    FloatingActionButton recordFab;
    FloatingActionButton targetFab;
    private FloatingActionButton locateFab;
    Marker selectedMarker;
    private TextView infoText;
    private long lastActionTime;
    private StringBuilder textBuffer;
    public Marker boatMarker;
    public Marker anchorItem;
    public LatLng lastPosition;
    Polyline routeLine;
    public Bitmap mapSnapshot;
    PowerManager.WakeLock wakeLock;
    public float bearing = 0.0F;
    boolean firstLaunch = true;
    private int mode = 1;
    private boolean autoRecenter = true;
    private float lastZoom = 0.0F;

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
                IconListAdapter adapter = new IconListAdapter(getInstance(), items, icons);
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
                IconListAdapter.applyTitle(getResources().getString(2131952023),builder,getInstance());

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
                IconListAdapter adapter = new IconListAdapter(getInstance(), items, icons);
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
                IconListAdapter adapter = new IconListAdapter(getInstance(), items, icons);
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
                        IconListAdapter adapter = new IconListAdapter(getInstance(), items, icons);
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
                    Bitmap cameraBitmap = UnitFormat.loadSampledBitmap(data.getData(), this);

                    if (cameraBitmap != null) {
                        mapSnapshot = UnitFormat.squareThumbnail(cameraBitmap);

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
                    LocaleContextWrapper.applyLocale(getInstance(), language);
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
            openSettingsFragment(OfflineMaps$OfflineMapsFragment.class.getName(), getResources().getString(2131952324), true, false);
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

    boolean canShowAd = true;
}
