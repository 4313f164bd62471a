package de.valrovan.navship;

import callback.ActivityCallback;
import app.ui.TextInputDialog;
import geo.VoiceAnnouncer;
import locale.LocaleContextWrapper;
import maps.LocationListener2;
import maps.MapController;
import marker.MapMarker2;
import registry.MapRegistry;

import app.map2.Country;
import app.map2.MapItem;
import app.map2.NavPoint;
import route.Route;
import app.map2.RouteCalculator;
import app.map2.Track;

import util.AppLog;
import app.map.DisplayUtils;
import app.map.GeoUtils;
import app.map.GpxExporter;
import app.map.MapOverlayManager;
import util.MapUtils;
import app.map.MarkerIcons;
import app.map.Vessel;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.settings.AccountManager;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.json.JSONObject;

public class MainActivity
        extends AppCompatActivity
        implements ActivityCallback, LocationListener2 {

    private static Toast lastToast;

    private boolean countryWarningShown = false;
    private static long lastToastTime = 0;
    private int mode = 1;
    int outletCounter = 0;

    public Track tracker;
    public AccountManager accountSettings;
    public ArrayList markerList;
    public ArrayList markerList2;
    public ArrayList nfbList = null;
    public int mapType3 = 0;
    public int routeStep = 0;
    public MapRegistry mapRegistry;
    public LatLng pendingPosition;
    public RouteCalculator router;
    public ArrayList countryList;
    public VoiceAnnouncer adController;
    public MapController mapView;

    public boolean collisionCheckEnabled = false;
    public boolean countryAccepted = false;
    public LatLng lastLocation3;
    public String countriesFilePath = "";
    public boolean followEnabled = false;
    public String currentFilePath = "";
    public MapMarker2 currentLocation;
    public MapMarker2 gpsProvider;
    public MapMarker2 anchorMarker;
    private boolean needsRefocus = true;
    FloatingActionButton fabMenu;
    FloatingActionButton fabCenter;
    private long lastUpdateMillis = 0;

    private String currentInfoText = "";
    private ImageView arrowView;
    MapMarker2 boatMarker;
    private TextView statusText;
    public MapOverlayManager boatStore;
    public NavPoint endPoint;
    FloatingActionButton fabSecondary;
    private LatLng cameraTarget;
    FloatingActionButton centerButton;

    private FloatingActionButton fabClose;
    public MapMarker2 targetMarker;
    public Uri shareUri;
    public ProgressBar progressBar;
    public LocationRequest locationRequest;

    public String currentTitle;
    RelativeLayout infoPanel;
    ImageView logoView;
    boolean autoCenter = true;

    LatLng anchorPosition = null;

    /**
     * Recalculates the displayed route and does nothing when there is no router. The order is
     * fixed: the length limit, then the leg check, then the display, then the pending GPX export.
     * Each early return also skips the steps after it.
     */
    private void refreshRoute() {
        if (router != null) {

            // The trial notice appears only once, because the flag is set before the toast is
            // shown.
            if (!this.isPremiumActive() && General.trialMode && !General.trialNoticeShown) {
                General.trialNoticeShown = true;
                MainActivity.showToastOnUi(this.getApplicationContext(),this.getResources().getString(R.string.info_days_left).replace("{days}",getTimeRemainingText()));

            }

            runOnUiThread(() -> {
                AppLog.error("navshiptagged", "UPDATE CALC ROUTE");
                showTitle(getResources().getText(R.string.info_updated) + " " + (int) Math.round(router.getProgress() * 100) + "%");
            });

            // && binds tighter than ||, so this branch runs whenever trial mode is off, or when
            // the current route is longer than 40000.
            if (!General.trialMode || router.currentRoute != null && router.currentRoute.computeLength(false, false) > 40000) {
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
                        logEvent("routeReturnSuccess");
                        if(adController != null) {
                            adController.announceDeparture();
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
            if (General.validateLegLengths) {
                ArrayList nlist;
                // boat speed in knots converted to km/h
                double requiredLength = MyBoat.averageKnots * 1.852;
                nlist = router.currentRoute.getPoints();
                // Stays null for the first point, so only consecutive pairs are compared.
                NavPoint latNav = null;
                for (Object object : nlist) {
                    NavPoint np = (NavPoint) object;
                    if (latNav != null) {
                        if (np.getRoute() != null) {
                            if (requiredLength <= Math.abs(np.getRoute().getLength())) {
                                if ((np.getRoute().getLength() > 0 && latNav.getSuccessor() == np) || (np.getRoute().getLength() < 0 && latNav.getPredecessor() == np)) {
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
                    router.drawRouteOnMap(newRoute);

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
                                        adController.announceDistance((int) Math.round(RouteCalculator.getCurrentRouteLength()));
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

                            if (adController != null) {
                                if (minWidth > 0) {
                                    // The lambda needs an effectively final copy of the loop
                                    // result.
                                    double finalMinWidth = minWidth;
                                    runOnUiThread(() -> {
                                        adController.announceCourse(finalMinWidth);
                                    });
                                }
                                if (routeWarnings > 0) {
                                    int finalRouteWarnings = routeWarnings;
                                    runOnUiThread(() -> {
                                        adController.announceCount(finalRouteWarnings);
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
                    updateInfoPanel();
                    sendStatusReport();
                    updateStatus();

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
        if (mode == 2 && !isTrackAvailable()) mode++;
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
            targetMarker.setSelected(false);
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
                MapMarker2 nmarker = (MapMarker2) object;
                nmarker.remove();
            }
        }
        markerList = null;
        markerList2 = null;
        ArrayList mapItems = getMapItems();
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
                if (np.getRoute() != null && np.getRoute().getDisplayName() != null) {

                    title = np.getRoute().getDisplayName() + " " + getResources().getString(R.string.button_route);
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
                if (getInstance().mapOverlayJ != null)
                    getInstance().mapOverlayJ.refresh();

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
                router.setCountryExcluded(country, true);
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
                            showLocation(ilatlng, 16.0f, address);
                        else
                            showLocation(ilatlng, 16.0f, overlayText);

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

                String urlstr = "https://geocoder.example/geocoding/getCoordinates.php?hl=" + LocaleContextWrapper.wrap(getInstance()) + "&city=" + URLEncoder.encode(String.valueOf(address), "UTF-8");
                StringBuilder ttmp;
                try {
                    URL url = new URL(urlstr);
                    BufferedReader in;

                    in = new BufferedReader(
                            new InputStreamReader(url.openStream()));

                    String inputLine;
                    ttmp = new StringBuilder();
                    while ((inputLine = in.readLine()) != null) {
                        ttmp.append(inputLine);
                    }
                    in.close();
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
                                    showLocation(ll, 16.0f, address);
                                else {
                                    showError(getResources().getString(R.string.message_route_failed));
                                }
                            } else {
                                showError(getResources().getString(R.string.message_route_failed));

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

}
