package de.valrovan.navship;

import app.map.AppLog;
import app.map.DisplayUtils;
import app.map.GpxExporter;
import app.map.MapOverlayManager;
import app.map.MapUtils;
import app.map.MarkerIcons;
import app.map.Motion;
import app.map.PlaceEntry;
import app.map.PurchaseRecord;
import app.map.SignSymbol;
import app.map2.RouteCalculator;
import billing.PurchaseQueryParams;
import callbacks.ActivityCallback;
import locale.LocaleContextWrapper;
import maps.LocationListener2;
import maps.MapHandle;
import markers.MapController;
import markers.MapMarker2;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import de.valrovan.navship.services.RouteService;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;
import de.valrovan.navship.settings.OfflineMaps;
import de.valrovan.navship.settings.RouteInfo;
import de.valrovan.navship.settings.TrackInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ActivityCallback, LocationListener2 {

    private static WeakReference mainActivityRef;

    private static WeakReference activityRef;

    public Uri shareUri;
    public MapHandle mapView;
    public MapController currentLocation;
    public MapController bearingLayer;
    public MapController gpsProvider;
    public MapController destinationMarker;
    public LatLng currentPosition;
    public RouteCalculator router;
    RelativeLayout routePanel;
    private ArrayList pendingMessages;
    public LatLng lastLocation2;
    RelativeLayout bottomPanel3;
    TextView speedLabel;
    private ImageView arrowView;
    public LocationRequest locationRequest;
    FloatingActionButton fabPrimary;
    MapController trackMarker;
    ImageView logoView;
    FloatingActionButton fabRoute;
    Timer updateTimer;
    Timer statusTimer;
    FloatingActionButton clearButton;
    public MapOverlayManager overlayManager;
    FloatingActionButton fabSecondary;
    private TextView statusLabel;
    private long lastStatusTime;
    public ArrayList resultList;
    FloatingActionButton fabLayers;
    private FloatingActionButton fabMenu;
    public MapController targetMarker;
    public LatLng startPosition;
    MapMarker2 markerOverlay;
    private TextView infoLabel;
    public String countriesFilePath = "";
    public String dataDirectory = "";
    public Motion currentWind = new Motion();
    public Date lastSaveDate = null;
    public long lastCalcTime = (long)0;
    BillingClient billingClient = null;
    float heading = 0.0F;
    boolean autoCenter = true;
    boolean mapReady = false;
    private String routeMode = "";
    private boolean needsUpdate = false;
    private String pendingQuery = "";
    private LatLng lastDestinationLatLng = null;
    private boolean accuracyWarned = false;
    public int displayMode = 0;
    private float headingOffset = 0.0F;
    private float lastHeadingRotation = 0.0F;
    private float lastMarkerRotation = 0.0F;
    private float lastCompassRotation = 0.0F;
    private boolean compassLocked = false;

    /**
     * Builds a PurchaseRecord from product details. The price token is copied only when every
     * level of the nested offer chain is present. Otherwise it is logged and left unset.
     */
    private PurchaseRecord toPurchaseItem(ProductDetails purchase) {
        PurchaseRecord record = new PurchaseRecord();
        record.setProductId(purchase.e());
        if (purchase.g() == null || purchase.g().isEmpty()
                || purchase.g().get(0).b() == null
                || purchase.g().get(0).b().a() == null
                || purchase.g().get(0).b().a().isEmpty()
                || purchase.g().get(0).b().a().get(0).a() == null) {
            AppLog.error("navshipbilling", "no price available");
        } else {
            record.setPurchaseToken(purchase.g().get(0).b().a().get(0).a());
        }
        record.setTitle(purchase.h());
        record.setPrice(purchase.a());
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
        routeMode = query.trim();
        updateHeaderText();
    }

    /**
     * Does nothing when there is no billing client. The result is only logged, and nothing is
     * stored.
     */
    final void checkCachedSubscriptions() {
        if (billingClient != null) {
            AppLog.error("navshipbilling", "checkAsync");
            final PurchaseQueryParams queryPurchaseParams =
                    PurchaseQueryParams.newBuilder()
                            .setProductType("subs")
                            .build();
            
            billingClient.e(queryPurchaseParams, (billingResult, purchaseList) -> {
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
            if (shareUri != null && shareUri.toString().contains("charts.example/share/getRoute.php")) {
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
        mainActivityRef = new WeakReference<>(fragment);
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
            if (RouteService.getRouteSavePath() == -1) {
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
                switch (RouteService.getRouteSavePath()) {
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
                AppLog.debug("navshiptagged", "Returned Code " + RouteService.getRouteSavePath());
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
                    String stringUrl = "https://charts.example/geocoding/autofill.php?hl=" + LocaleContextWrapper.getLanguage(MainActivity.getInstance()) + "&city=" + URLEncoder.encode(_query, "UTF-8");

                    try {
                        URL url = new URL(stringUrl);
                        BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
                        StringBuilder response = new StringBuilder();

                        while (true) {
                            String inputLine;
                            if ((inputLine = in.readLine()) == null) {
                                in.close();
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
        return mainActivityRef != null && mainActivityRef.get() != null;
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
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }

                in.close();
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
}
