package de.valrovan.navship;

import cluster.ClusterConfig;

import location.LocationClient;

import mapview.MapCameraUpdate;
import mapview.MapController;
import mapview.MapEventListener;

import menu.DrawerItemListener;

import tiles.MapMarker2;
import tiles.MapObject;
import tiles.MarkerIcon;
import tiles.TileOverlay;
import tiles.TileOverlayOptions;
import tiles.UrlTileProvider;

import util.AppLog;
import util.BorderRegistry;
import app.map.DisplayUtils;
import app.map.GeoUtils;
import app.map.MapOverlayManager;
import util.MapUtils;
import app.map.RouteFileIo;
import app.map.UnitFormat;

import model.AreaItem;
import model.MapItem;
import app.map2.NavPoint;
import model.Route;
import app.map2.RouteCalculator;
import model.RouteRegion;

import geo.AisReceiver;
import geo.WearMessenger;

import android.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.drawers.DrawerItem;
import de.valrovan.navship.settings.AISSettings;
import de.valrovan.navship.settings.AccountManager;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyAccount;
import de.valrovan.navship.settings.OfflineMaps;
import de.valrovan.navship.settings.RouteInfo;
import de.valrovan.navship.settings.RoutesSettingsFragment;
import de.valrovan.navship.settings.Signs;
import de.valrovan.navship.settings.TrackOverview;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MainActivity extends AppCompatActivity implements DrawerItemListener, MapEventListener {

    public AccountManager accountSettings;

    public boolean isAnchored() {
        return anchorWatchActive;
    }

    public WearMessenger messageSink;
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

                    if (mapOverlayE != null) {
                        mapOverlayE.release();
                    }

                    if (mapController != null) {
                        mapController.release();
                    }

                    if (mapOverlayL != null) {
                        mapOverlayL.release();
                    }

                    if (mapOverlayI != null) {
                        mapOverlayI.release();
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

                    if (mapOverlayD != null) {
                        mapOverlayD.release();
                    }

                    if (mapOverlayJ != null) {
                        mapOverlayJ.release();
                    }

                    if (mapOverlayB != null) {
                        mapOverlayB.release();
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

    public RouteCalculator router;

    public LocationClient locationClient;

    MapObject mapObject;

    public LatLng lastLocation3;

    public LatLng currentLatLng;

    public boolean anchorWatchActive = false;

    public LocationRequest locationRequest;

    public MapController mapView;

    public ClusterConfig berthLayer;

    public ClusterConfig fuelStationLayer;

    public ClusterConfig floodgateLayer;

    public ClusterConfig mapOverlayD;

    public ClusterConfig mapOverlayE;

    public ClusterConfig mapOverlayJ;

    public ClusterConfig mapOverlayI;

    public ClusterConfig bridgeLayer;

    public ClusterConfig mapController;

    public ClusterConfig mapOverlayB;

    public ClusterConfig labelCollection;

    public ClusterConfig mapOverlayL;

    public NavPoint endPoint;

    public MapMarker2 targetMarker;

    public MapMarker2 positionMarker;

    SearchView searchView;

    public MapOverlayManager boatStore;

    SupportMapFragment mapFragment;

    FloatingActionButton fabSecondary;

    public MapMarker2 currentLocation;

    public AisReceiver aisClient;

    public String lastQuery2;

    private TextView statusText;

    private TextView headerText;

    public void sendCpsMessage(float cps)
    {
        // At most one CPS message every 2000 ms. Because the timestamp starts at 0, the first call
        // sends at once. Only this sender calls prepare() before send.
        if(messageSink!=null && lastSpeedTime < System.currentTimeMillis() - 2000) {
            messageSink.prepare();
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

    private long lastSensorTime = 0;

    private long lastSpeedTime = 0;

    private long lastLogTime = 0;

    int stepCount = 0;

    private long lastRouteUpdate = 0;
    public Date lastSaveDate = null;

    TextView bottomPanelView;

    RelativeLayout layoutA;

    RelativeLayout infoPanel;

    RelativeLayout layoutD;

    RelativeLayout layoutE;

    private long lastUpdateMillis = 0;

    public void showMessageDialog(boolean success)
    {
        ContextThemeWrapper themy = new ContextThemeWrapper(this, 2132017163);
        AlertDialog.Builder bd = new AlertDialog.Builder(themy);
        bd.setMessage(success ? getResources().getString(2131951953) : getResources().getString(2131951952)).setTitle(getResources().getString(2131951951));
        bd.setPositiveButton(getResources().getString(2131952328), (dialog, which)->{});
        MapUtils.showDialog(bd);
    }

    int outletCounter = 0;

    int activeCount = 0;

    @Override
    public void onDrawerItemSelected(int resId) {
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
            logEvent("identifier.equalsIgnoreCase(\"prime\")");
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
            pauseTrack();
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
            openFragment(RoutesSettingsFragment.RoutesListFragment.class.getName(), getResources().getString(2131952267), true, false, "", true);
            return;
        }
        if (identifier.equalsIgnoreCase("switch") && MainActivity.isActivityAlive()) {
            updateRouteView();
            return;
        }
        if (identifier.equalsIgnoreCase("saveroute") && MainActivity.isActivityAlive() && MainActivity.getInstance().canSaveRoute()) {
            showRouteInfo();
            return;
        }
        if (identifier.equalsIgnoreCase("addmarker")) {
            refreshNearestWaypoint();
            return;
        }
        if (identifier.equalsIgnoreCase("entireroute")) {
            showEntireRoute();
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
            if(isFeatureAllowed(9007))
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
            showExitDialog();
            return;
        }
        if (identifier.equalsIgnoreCase("savephoto")) {
            if(isFeatureAllowed(9008)) {
                if (isPremiumActive())
                    takeSnapshot(true);
                else {
                    logEvent("identifier.equalsIgnoreCase(\"savephoto\")");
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
            openAlmanac();
            return;
        }
        if (identifier.equalsIgnoreCase("weather")) {
            // Nothing happens until a current position is known.
            if(currentLatLng!=null)
                showWeatherAt(currentLatLng);
            return;
        }

        if (identifier.equalsIgnoreCase("location")) {
            showLocationInfo();
            return;
        }

        AppLog.error("navshipmenu", "No menu entry found for " + identifier);
    }

    public void centerOnRoute(LatLng latLng, NavPoint pt) {
        setPositionAndRoute(latLng, pt, true, true);

        if(router!=null)
            router.reset();
    }

    private boolean dragging = false;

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
             if(lastSaveDate!=null && !UnitFormat.isToday(lastSaveDate))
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
                    if (!activity.isCompactLayout()) {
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

    LinearLayout itemContainer;

    public void updateRouteBar(boolean removeFirst)
    {
        if(itemContainer!=null) {
            // The container is cleared on every call, so rows are rebuilt from scratch rather than
            // appended.
            itemContainer.removeAllViews();

            if (shouldShowMarkerOverlay() && router!=null && router.getCurrentRoute() != null && currentLatLng != null) {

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

                        addInfoRows(points.get(r), nextPt, itemContainer, totalLength);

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
            files = listAssetFiles("collection/" + folder);
        else
            files.add("borders.gpx");

        AppLog.info("navshipstarting", "-> File count in /" + folder + ": " + files.size());

        for(String fileName : files) {
            InputStream stream;
            // A borders.gpx found inside a folder listing is still opened from the collection
            // root.
            if(fileName.equalsIgnoreCase("borders.gpx"))
                stream = openAssetStream(fileName, "collection");
            else
                stream = openAssetStream(fileName, "collection/" + folder);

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
            RouteRegion region = new RouteRegion(regionName);
            if(type != 10 && (region.getRegion() == null || isRegionExcluded(region)))
                continue;

            ArrayList<Route> routes = RouteFileIo.readRoutes(stream, fileName, type);
            for(Route route : routes) {
                if(route == null)
                    continue;

                if(type != 10)
                    route.setRegion(region);
                // Each route is prepared before dispatch. Type 10 goes to the border registry
                // (dropped when that list is null), type 8 becomes a map item, type 9 becomes an
                // area item, and anything else goes to the router.
                route.prepare();

                if(type == 10) {
                    if(BorderRegistry.borders != null)
                        BorderRegistry.borders.add(route);
                    continue;
                }
                if(type == 8) {
                    addMapItem(new MapItem(route));
                    continue;
                }
                if(type == 9) {
                    addAreaItem(new AreaItem(route));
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
                String len = UnitFormat.formatDistance(RouteCalculator.routeLength(router.currentRoute, true));
                String info = RouteInfo.RouteInfoFragment.formatRouteInfo(this.router.currentRoute);

                text.append(len);
                text.append(" | ");
                text.append(info);
                text.append("###");

                // Zeroing both timestamps makes the DST and timed-log sends below bypass their
                // throttles for this report.
                lastLogTime = 0;
                lastUpdateMillis = 0;
                sendDstMessage(len);
                sendTimedLog( info);
            }

            for(String item : infoList)
                text.append(item).append("\r\n");

            if(messageSink!=null)
                messageSink.send(text.toString());
        }
    }

    private String currentInfoText = "";

    private String lastDestination = "";

    private boolean mapReady2 = false;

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
        if(!MapOverlayManager.refreshPending && now-2000 <= lastTimeMs)
            return; // throttle

        lastTimeMs = now;

        final MainActivity activity = this;
        runOnUiThread(() -> {
            try
             {
                // A map view width of 0 means the fragment is not laid out yet, and the visible
                // bounds are not usable then.
                if (mapView == null || activity.boatStore==null || activity.mapFragment==null || activity.mapFragment.getView()==null || activity.mapFragment.getView().getWidth()==0 || mapView.getVisibleRegion() == null || mapView.getVisibleRegion().getBounds()==null || mapView.getVisibleRegion().getBounds().latLngBounds==null) {
                     return;
                 }

                activity.boatStore.updateOverlays(mapView.getVisibleRegion().getBounds().latLngBounds, mapView.getCameraPosition().zoom);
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

    TileOverlay navWidgetA;

    public void updateWindLayer(boolean enabled)
    {
        // Clearing the cache of the existing overlay forces its tiles to be fetched again. The
        // overlay itself is not removed.
        if(navWidgetA!=null)
            navWidgetA.clearCache();

        if(!General.offlineOnly && General.showWind && enabled) {
            TileOverlayOptions opts = new TileOverlayOptions();
            opts.setTileProvider(new UrlTileProvider(256, 256) {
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
        long time = Math.round(24*7-General.hoursUsed);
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

    public void addTileLayer(MapMarker2 marker, int iconResource, String title, int labelWidth, float iconWidth, boolean highlight, boolean useText)
    {
        try {
            MarkerIcon bm2 = createLabelIcon(iconResource, title, labelWidth, iconWidth, highlight, useText);
            if (bm2 != null)
                marker.setIcon(bm2);
        } catch (Exception | OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    private LinearLayout bottomPanel;

    private LinearLayout bottomPanel4;

    private TextView distanceText;

    public void hideButtonBar()
    {
        AppLog.error("navshipbtn", "hide");

        // Posted to the UI thread so it can be called from any thread.
        runOnUiThread(()->{
            if(this.bottomPanelView!=null) this.bottomPanelView.setVisibility(View.INVISIBLE);
        });
    }

    RelativeLayout overlayPanel = null;

    long lastTimeMs = 0;

    public void addTileOverlay(final MapController googleMap, final MapCameraUpdate camera)
    {
        runWithCallback(googleMap, camera, 900);
    }

    public File getStorageDir() {
        return getExternalFilesDir(null);
    }

}
