package de.valrovan.navship;

import mapmodel.LabelOptions;
import mapmodel.RouteLine;
import mapmodel.Waypoint;
import mapview.CameraMove;
import mapview.CameraMoveFactory;
import mapview.MapController;
import mapview.MapReadyCallback;
import callbacks.ActivityCallback;
import location.MapRegistry;
import ui.IconListAdapter;
import ui.LocaleUtils;
import app.ui.TextInputDialog;

import app.map.ApiClient;
import app.map.AppLog;
import app.map.GeoUtils;
import app.map.MapMarker;
import app.map.MapOverlayManager;
import app.map.MapUtils;
import app.map.SettingsUtils;
import app.map.TideEvent;
import app.map.UnitFormat;
import app.map.CountryBorders;

import app.map2.Country;
import app.map2.HarborMarker;
import app.map2.NavPoint;
import app.map2.NoticeMarker;
import app.map2.RouteCalculator;
import app.map2.Track;
import geo.WearMessenger;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.POI;
import java.lang.ref.WeakReference;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements ActivityCallback, MapReadyCallback {

    private static long lastSaleCheck;

    // For further references on this activity in other classes
    private static WeakReference activityRef;
    private TextView primaryLabel;
    SearchView searchView;
    LinearLayout bottomBar;
    ImageView menuButton;
    public MapController mapView;
    public Waypoint currentLocation;
    public LatLng currentPosition;
    public RouteCalculator router;
    RelativeLayout mapContainer;
    public Track tracker;
    LinearLayout itemContainer;
    public MapRegistry fusedLocationClient;
    public LocationRequest locationRequest;
    Waypoint anchorMarker;
    FloatingActionButton fabSecondary;
    Timer blinkTimer;
    LinearLayout bottomBar2;
    public MapOverlayManager boatStore;
    FloatingActionButton centerButton;
    private FloatingActionButton fabModeRoute;
    public ArrayList markerList;
    private FloatingActionButton fabModeAnchor;
    public ArrayList markerList2;
    private FloatingActionButton fabClose;
    public NavPoint startPoint;
    private FloatingActionButton fabFilter;
    public Waypoint boatMarker;
    public Waypoint targetMarker;
    public LatLng lastLocation;
    RouteLine routeLine;
    private TextView clockText;
    public WearMessenger messageSink;
    public String countriesFilePath = "";
    public boolean followPosition = false;
    private long lastTapTime = 0L;
    private long lastRouteUpdate = 0L;
    public boolean isRouting = false;
    public ArrayList routePointsCache = new ArrayList<>();
    float heading = 0.0F;
    boolean autoCenter = true;
    boolean searchActive = false;
    int idleTicks = 0;
    boolean mapReady = false;
    private boolean needsRefocus = true;
    private boolean outOfRoute = false;
    private int mode = 1;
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
                        String firstAreaName = ((NavPoint) points.get(0)).getArea().getName();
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
                                        String depthText = this.getResources().getString(2131952016) + ": " + UnitFormat.formatLength(firstLabel.depth);
                                        result.add(depthText);
                                        currentText = currentText + ", " + depthText;
                                    }

                                    if (firstLabel.height > 0.0) {
                                        String heightText = this.getResources().getString(2131952798) + ": " + UnitFormat.formatLength(firstLabel.height);
                                        result.add(heightText);
                                        currentText = currentText + ", " + heightText;
                                    }
                                }
                                break;
                            }

                            String routeName = nextPoint.getArea().getName();
                            if (!routeName.equalsIgnoreCase(firstAreaName)) {
                                result.add(this.getResources().getString(2131952281));
                                result.add(nextPoint.getArea().getName());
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

                    result.add(this.getResources().getString(2131952038) + " " + UnitFormat.formatDistance(totalDistance));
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

                IconListAdapter adapter;
                AlertDialog.Builder builder = (new AlertDialog.Builder(
                        getInstance())).setAdapter((adapter = new IconListAdapter(MainActivity.getInstance(), hints, variants)), (dialog, which) -> {
                    this.addPoi(estimatedPosition, nearest, bypassStartCheck, which);
                });

                IconListAdapter.applyTitle(this.getResources().getString(2131952765), builder, getInstance());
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
        if (!this.isBusy() && this.router != null) {
            MapController map = this.mapView;
            if (map != null) {
                LatLng center = map.getCameraPosition().target;
                NavPoint nearest = this.router.findNearestPoint(center, 20000.0);
                if (this.startPoint == null) {
                    this.setStartPoint(center, nearest);
                    return;
                }
                Waypoint target = this.targetMarker;
                if (target != null && !target.isVisible()) {
                    this.setTarget(center, nearest);
                    return;
                }
                this.addWaypoint(center, nearest);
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
        MapController map = this.mapView;
        if (map != null && this.currentPosition != null) {
            CameraPosition position = map.getCameraPosition();
            CameraMove move = CameraMoveFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(position.target).zoom(position.zoom + (zoomIn ? 1 : -1)).build());
            this.moveCamera(this.mapView, move);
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
        (this.messageSink = new WearMessenger()).connect(this.getApplicationContext());
        this.messageSink.setPath(this.getResources().getString(2131952786));
    }

    private void navigateToPoint(NavPoint point, LatLng position, boolean flag) {
        this.navigateTo(point, position, flag);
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
            this.applyHeading(newHeading);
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
                                    this.handleSubscription(sku);
                                    String productId = purchaseJson.getString("productId");
                                    // The order of the checks matters. A productId containing both
                                    // "month" and "year" maps to 1. A productId with none of the
                                    // three words sends months as 0.
                                    int months = productId.contains("month") ? 1
                                            : productId.contains("season") ? 3 : productId.contains("year") ? 12 : 0;
                                    AppLog.info("navshipbilling", "Call to countSale.php");
                                    ApiClient client = new ApiClient();
                                    String token = General.authToken;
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
            this.onPurchasesChecked();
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
                    builder.append(event.getLabel());
                    builder.append(": ");
                    builder.append(event.getTimeText(this));
                    builder.append(", ");
                    builder.append(UnitFormat.formatLength(event.getHeight()));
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
                                    + LocaleUtils.getLanguage(getInstance());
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
        Waypoint marker = MapUtils.createMarker(MapUtils.createMarkerOptions(2131231399, 0.5F, 1.0F), true);
        this.applyMarkerNumber(marker, whichx + 1);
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
        this.openSettingsFragment(POI.POIFragment.class.getName(), this.getResources().getString(2131952370), true, false);
    }

    /**
     * Without premium, a tracked total over 8000 shows the premium hint once and then sets
     * outOfRoute. Later ticks over the limit only log "Out 2" and stop updating the average speed.
     */
    private void onLocationTick(int position) {
        onLocationUpdate(position);
        if (!this.followPosition && this.isTrackingEnabled() && this.currentPosition != null) {
            AppLog.debug("navshiptracking", "OK here");
            if (!this.isPremiumActive() && !this.outOfRoute && this.tracker.getTotalDistance() > 8000.0F) {
                AppLog.debug("navshiptracking", "> Out 1");
                this.outOfRoute = true;
                this.showPremiumHint("update(int prio)");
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
                if (this.isRoutingEnabled()) {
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
                if (this.isTrackingEnabled()) {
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
                    MainActivity.this.centerOnRoute();
                }

                if (kind == 2) {
                    MainActivity.this.tracker = new Track(MainActivity.this.mapView);
                    MainActivity.this.refreshTrack();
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

        LabelOptions mo = MapUtils.createMarkerAt(2131231077, position);
        mo.setAnchor(0.5F, 1.0F);
        this.anchorMarker = MapUtils.createMarker(mo, true);
        this.blinkTimer = new Timer();
        TimerCleanupTask ttn = new TimerCleanupTask(this);
        this.blinkTimer.schedule(ttn, 10000L);
    }

    /**
     * Falls back to a new empty list when the router, its route or the route's points are missing.
     */
    private ArrayList getRoutePoints() {
        return General.showAllMarkersOnMap ? this.routePointsCache : (this.router != null && this.router.currentRoute != null && this.router.currentRoute.getPoints() != null ? this.router.currentRoute.getPoints() : new ArrayList());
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
}
