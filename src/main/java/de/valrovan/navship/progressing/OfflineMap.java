/*
 * Loads cities, laterals and sea marks from asset files into spatial bucket stores on a timer
 * thread, then redraws them whenever the visible map region changes enough.
 * decideLateralFromLatLng is the entry point: it decides whether a redraw is needed, removes
 * everything drawn before, builds an enlarged area around the screen, queries the stores inside an
 * AsyncTask and posts each marker, ground overlay, polygon or polyline to the UI thread. Each
 * added object is recorded in a list so the next redraw can remove it. The activity is held in a
 * static weak reference that updateActivity must set first, since loading and drawing return early
 * without it. Zoom thresholds decide which kinds of objects appear.
 */
package de.valrovan.navship.progressing;

import android.graphics.Color;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.routing.Route;
import de.valrovan.navship.routing.WayPoint;
import de.valrovan.navship.settings.General;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles offline map content (cities, laterals, sea marks, KML layers and routes) loaded from the app assets
 *
 * @see MainActivity
 */
public class OfflineMap {

    /**
     * Static, so every instance shares one activity. getInstance and getInstanceMap dereference it
     * directly, so callers check isValidInstance first.
     */
    private static WeakReference<MainActivity> mainActivity;

    /**
     * Zoom above which sea marks, laterals and KML layers are drawn; the constructor replaces the
     * initial 12 with 9, 10 or 11 when an activity is set.
     */
    public static int ZOOM_LEVEL = 12;

    public OfflineMapBucketSystem offlineCities = null;

    private OfflineMapBucketSystem laterals = null;

    public OfflineMapBucketSystem seaMarks = null;

    /**
     * Sea marks currently shown as ground overlays, each carrying its overlay id; replaced by an
     * empty list on every redraw.
     */
    public ArrayList<SeaMark> activeNotices = null;

    /**
     * Handles of drawn objects, kept so the next redraw can remove them. They stay null until
     * removeMarkersAndOverlays first runs, which decideLateralFromLatLng does before any add
     * callback is posted.
     */
    private ArrayList<Marker> markers = null;
    private ArrayList<Polyline> polylines = null;
    private ArrayList<Polygon> polygons = null;

    /**
     * Opaque light blue shared by sea polygon fill, polygon stroke and river lines.
     */
    private static final int seaColor = Color.argb(255, 160, 160, 240);

    /**
     * Zoom of the last full redraw, compared in mayNotUpdateUI.
     */
    private float lastZoom = 0;

    /**
     * Visible bounds widened by twice their span on each side at the last redraw; null until then
     * or after the features are switched off.
     */
    LatLngBounds extendedScreenBounds = null;

    public OfflineMap() {
        // The three loaders run once, 1 ms later, on the timer's own thread so asset parsing does
        // not block the caller; cancelling first ends that thread after this single task. If
        // updateActivity has not been called by then, each loader returns and its store stays
        // null.
        java.util.Timer t = new java.util.Timer();
        t.schedule(new java.util.TimerTask() {
                       @Override
                       public void run() {
                           t.cancel();
                           initLaterals();
                           initSeaMarks();
                           initOfflineCities();
                       }
                   },
                1);

        // A 1080x2400 display gives 11 (2400 exceeds both 1200 and 1600), 800x1280 gives 10 and
        // 720x1200 keeps 9. Without an activity the static value is left as it was.
        if (isValidInstance()) {
            DisplayMetrics displayMetrics = getInstance().getResources().getDisplayMetrics();
            ZOOM_LEVEL = 9;
            if (displayMetrics.widthPixels > 1200 || displayMetrics.heightPixels > 1200) {
                ZOOM_LEVEL = 10;
                if (displayMetrics.widthPixels > 1600 || displayMetrics.heightPixels > 1600) {
                    ZOOM_LEVEL = 11;
                }
            }
        }

    }

    /**
     * Assigning the Activity to calculate
     */
    public static void updateActivity(MainActivity mainActivity) {
        OfflineMap.mainActivity = new WeakReference<>(mainActivity);
    }

    /**
     * Checking if the activity has been assigned
     */
    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    /**
     * Getting the assigned mainActivity
     */
    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    /**
     * Getting directly the Map Object from mainActivity
     */
    private static GoogleMap getInstanceMap() {
        return mainActivity.get().map;
    }

    /**
     * Loads all offline Cities to a bucket store and registers them as search suggestions
     */
    public void initOfflineCities() {
        // The null check makes repeated calls load only once.
        if (!isValidInstance()) {
            return;
        }
        if (offlineCities != null) {
            return;
        }
        offlineCities = new OfflineMapBucketSystem();

        // Both files feed one store. A line with four or more ';' fields uses the four-argument
        // City constructor, three fields the three-argument one, and shorter lines are ignored;
        // each city also becomes a search suggestion with type byte 1.
        ArrayList<String> toLoad = new ArrayList<>();
        toLoad.add("setting/cities.ngpx");
        toLoad.add("setting/bigcities.ngpx");

        for (String one : toLoad) {
            try (InputStream inputStream = getInstance().getAssets().open(one);
                 BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
                String line = "...";
                while (line != null) {
                    // The inner catch logs a bad line and moves on to the next; the outer catch
                    // covers a missing or unreadable asset, after which the next file is still
                    // tried.
                    try {
                        line = br.readLine();
                        if (line == null) {
                            break;
                        }
                        // A single blank line is skipped by reading the following line in its
                        // place before splitting.
                        if (line.equalsIgnoreCase("") || line.equalsIgnoreCase("\r\n")) {
                            line = br.readLine();
                        }
                        String[] viLi = line.split(";");
                        if (viLi.length > 3) {
                            City newCity = new City(viLi[0], viLi[1], viLi[2], viLi[3]);
                            offlineCities.insert(newCity.lat, newCity.lng, newCity);
                            Suggestion.addSuggestion(newCity.name, newCity.lat, newCity.lng, (byte) 1);
                        } else if (viLi.length > 2) {
                            City newCity = new City(viLi[0], viLi[1], viLi[2]);
                            offlineCities.insert(newCity.lat, newCity.lng, newCity);
                            Suggestion.addSuggestion(newCity.name, newCity.lat, newCity.lng, (byte) 1);
                        }
                    } catch (Exception | OutOfMemoryError ignored) {
                        ignored.printStackTrace();
                    }
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called when searching inside the Search bar, for an offline city
     *
     * @see MainActivity#getCityByName(String)
     **/
    public void getOfflineCityByName(String filter) {
        if (!isValidInstance()) {
            return;
        }
        // The name is lower-cased before lookup. The not-found toast is raised directly, while the
        // camera jump, search reset and menu refresh are posted to the UI thread.
        City found = getInstance().getCityByName(filter.toLowerCase());
        if (found == null) {
            MainActivity.toaster(getInstance().getResources().getString(R.string.notFound));
        } else {
            getInstance().runOnUiThread(() -> {
                getInstance().jumpToLatLng(new LatLng(found.lat, found.lng), found.name);
                getInstance().resetSearchView();
                getInstance().invalidateOptionsMenu();
            });
        }
    }


    /**
     * Adds the Lateral Marker to the Google Map
     */
    private void addLateralSymbolToMap(final Lateral newLateral) {
        if (!isValidInstance() || getInstanceMap() == null) {
            return;
        }
        // Laterals that report themselves unknown are never drawn.
        if (!newLateral.isKnown()) {
            return;
        }

        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(newLateral.lat, newLateral.lng));

        final int resImage = newLateral.getImageResource();
        String title = newLateral.getTitle(getInstance());
        String snippet = newLateral.getDescription(getInstance());
        if (!snippet.isEmpty()) {
            markerOptions.snippet(snippet);
        }
        // For lights the shape string replaces the description as snippet.
        if (newLateral.isLight()) {
            markerOptions.snippet(newLateral.getShapeString(getInstance()));
        }

        // The title packs resource id, title and name as key=value pairs separated by ';'.
        // Laterals whose image is 0 or the nullpic drawable return here, before any marker is
        // created.
        markerOptions.title("resource=" + resImage + ";title=" + title + ": " + newLateral.name + ";noimage=true");
        if (resImage == 0 || resImage == R.drawable.nullpic) {
            return;
        }

        getInstance().runOnUiThread(() -> {
            Marker addM = UIProgressing.addMarkerToMap(markerOptions);
            if (addM == null) {
                return;
            }
            // Named laterals get a text label drawn with the icon; lights show their quick code
            // instead of the name. Text under three characters is padded with underscores and text
            // over eight is cut to seven plus "..": "A" becomes "_A_", "Fairway12" becomes
            // "Fairway..". Unnamed laterals only get the plain resource icon.
            if (!newLateral.name.isEmpty()) {
                boolean trick = true;
                float[] anc = newLateral.getAnchor(trick);
                addM.setAnchor(anc[0], anc[1]);
                String result = newLateral.name;
                if (newLateral.isLight()) {
                    result = newLateral.getQuickCode();
                }
                if (result.length() < 3) {
                    result = "_" + result + "_";
                }
                if (result.length() > 8) {
                    result = result.substring(0, 7) + "..";
                }
                getInstance().createMarkerWithText(addM, resImage, result, Color.BLACK, 3.6f, true, true);
            } else {
                boolean trick = false;
                float[] anc = newLateral.getAnchor(trick);
                addM.setIcon(BitmapDescriptorFactory.fromResource(resImage));
            }

            // Recorded so the next removeMarkersAndOverlays takes it off the map.
            markers.add(addM);
        });
    }

    /**
     * Draws a sea mark as a clickable ground overlay worldScale metres wide and high, centred on
     * its position, rotated by its rotation and at z-index 10, above the z-index 1 water shapes.
     * The overlay is tagged with the mark's type, and the overlay id is stored on the mark before
     * it joins activeNotices, linking the two.
     */
    private void addSeaMarkSymbolToMap(final SeaMark newNotice, final float worldScale) {
        if (!isValidInstance() || getInstanceMap() == null) {
            return;
        }
        if (!newNotice.isKnown()) {
            return;
        }

        GroundOverlayOptions gpOptions = new GroundOverlayOptions();
        gpOptions.position(new LatLng(newNotice.lat, newNotice.lng), worldScale, worldScale);
        gpOptions.anchor(0.5f, 0.5f);
        gpOptions.zIndex(10f);
        gpOptions.image(newNotice.getImageResource());
        gpOptions.bearing(newNotice.rotation);
        gpOptions.clickable(true);

        getInstance().runOnUiThread(() -> {
            GroundOverlay addGP = getInstance().groundOverlayNoticeCollection.addGroundOverlay(gpOptions);
            if (addGP == null) {
                return;
            }
            addGP.setTag(newNotice.type);

            newNotice.setId(addGP.getId());
            activeNotices.add(newNotice);
        });
    }

    /**
     * Adding the City name text to the google maps UI
     *
     * @see UIProgressing#addMarkerToMap(MarkerOptions)
     */
    private void addCitySymbolToMap(final City newCity) {
        // City names become text-only icons centred on the city, added on the UI thread and
        // recorded in markers.
        if (!isValidInstance() || getInstanceMap() == null) {
            return;
        }
        final MarkerOptions markerOptions = new MarkerOptions();

        markerOptions.position(new LatLng(newCity.lat, newCity.lng));
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.icon(MarkerProgressing.createPureTextIcon(newCity.name, Color.rgb(0, 0, 0)));

        getInstance().runOnUiThread(() -> markers.add(UIProgressing.addMarkerToMap(markerOptions)));
    }

    /**
     * Every waypoint becomes a polygon vertex, but the polygon is added only if at least one
     * vertex lies inside the bounds.
     */
    private void drawSeaOnMap(Route forSea, LatLngBounds bounds) {

        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.fillColor(seaColor);
        polygonOptions.strokeColor(seaColor);
        polygonOptions.zIndex(1);

        boolean isPossibleToBeOnScreen = false;
        for (WayPoint one : forSea.getWaypoints()) {
            polygonOptions.add(one.getCoordinate());
            if (bounds.contains(one.getCoordinate())) {
                isPossibleToBeOnScreen = true;
            }
        }
        if (!isPossibleToBeOnScreen) {
            return;
        }

        if (!isValidInstance()) {
            return;
        }

        getInstance().runOnUiThread(() -> {
            Polygon newPolygon = getInstanceMap().addPolygon(polygonOptions);
            polygons.add(newPolygon);
        });
    }

    /**
     * Only waypoints inside the bounds are kept, joined in their route order; if none is inside,
     * no line is added.
     */
    private void drawRiverOnMap(Route forRiver, LatLngBounds bounds) {

        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(4f);
        polylineOptions.color(seaColor);
        polylineOptions.zIndex(1);

        for (WayPoint one : forRiver.getWaypoints()) {
            if (bounds.contains(one.getCoordinate())) {
                polylineOptions.add(one.getCoordinate());
            }
        }
        if (polylineOptions.getPoints().isEmpty()) {
            return;
        }

        if (!isValidInstance()) {
            return;
        }
        getInstance().runOnUiThread(() -> {
            Polyline newPolly = getInstanceMap().addPolyline(polylineOptions);
            polylines.add(newPolly);
        });
    }

    private void drawRouteOnMap(Route forPolygon, LatLngBounds bounds) {
        if (!isValidInstance() || getInstanceMap() == null) {
            return;
        }

        // Tag 5 is drawn as a filled area, tags 1, 2, 4, 6 and 7 as lines; routes with any other
        // tag are not drawn.
        if (forPolygon.getTag() == 5) {
            drawSeaOnMap(forPolygon, bounds);

        } else if (forPolygon.getTag() == 4 || forPolygon.getTag() == 1 || forPolygon.getTag() == 2 || forPolygon.getTag() == 6 || forPolygon.getTag() == 7) {
            drawRiverOnMap(forPolygon, bounds);
        }
    }

    /**
     * Called when the laterals will get deleted
     **/
    public void removeMarkersAndOverlays() {
        // Removes every tracked marker, polygon and polyline and clears the activity's whole
        // notice overlay collection, then installs fresh empty lists; this also creates the lists
        // on the first call.
        if (markers != null) {
            for (Marker rem : markers) {
                rem.remove();
            }
        }
        getInstance().groundOverlayNoticeCollection.clear();

        if (polygons != null) {
            for (Polygon rem : polygons) {
                rem.remove();
            }
        }
        if (polylines != null) {
            for (Polyline rem : polylines) {
                rem.remove();
            }
        }

        markers = new ArrayList<>();
        polygons = new ArrayList<>();
        polylines = new ArrayList<>();
        activeNotices = new ArrayList<>();
    }


    /**
     * True when the two boxes overlap: on each axis each box must start before the other ends. The
     * comparisons are strict, so boxes that only share an edge do not count.
     */
    private boolean boundsCovering(LatLngBounds bounds, LatLngBounds bounds2) {
        return bounds != null && bounds2 != null &&
                bounds.southwest.longitude < bounds2.northeast.longitude &&
                bounds.northeast.longitude > bounds2.southwest.longitude &&
                bounds.northeast.latitude > bounds2.southwest.latitude &&
                bounds.southwest.latitude < bounds2.northeast.latitude;
    }

    /**
     * A hidden layer is shown when zoom is above ZOOM_LEVEL and its bounds overlap the area; a
     * shown layer is hidden once zoom falls to ZOOM_LEVEL or below or it leaves the area. Layers
     * already in the wanted state are left alone.
     */
    private void decideKMLFromBounding(LatLngBounds visibleBounds, float zoom) {
        try {
            if (!isValidInstance()) {
                return;
            }
            if (getInstance().kmlObjects != null && !getInstance().kmlObjects.isEmpty()) {
                for (KMLObject kmlObj : getInstance().kmlObjects) {
                    if (!kmlObj.isVisible() && zoom > ZOOM_LEVEL) {
                        if (boundsCovering(visibleBounds, kmlObj.bounds)) {
                            showKMLLayer(kmlObj, true);
                        }
                    } else if (kmlObj.isVisible() && (zoom <= ZOOM_LEVEL || !boundsCovering(visibleBounds, kmlObj.bounds))) {
                        showKMLLayer(kmlObj, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The map change is posted to the UI thread, but the visible flag is set at once, so the next
     * decideKMLFromBounding pass already sees the new state.
     */
    private void showKMLLayer(KMLObject kmlObj, boolean shouldShow) {
        try {
            getInstance().runOnUiThread(() -> {
                try {
                    if (shouldShow) {
                        kmlObj.getLayer().addLayerToMap();
                    } else {
                        kmlObj.getLayer().removeLayerFromMap();
                    }
                } catch (Exception e) {
                    Log.e("navtiles", "KML Layer ERROR inner " + e.getMessage());
                }
            });
            kmlObj.setVisible(shouldShow);
        } catch (Exception e) {
            Log.e("navtiles", "KML Layer ERROR " + e.getMessage());
        }
    }


    /**
     * True means skip: the zoom changed by at most one level and both corners of the visible
     * bounds lie inside the last extended area. With lastZoom 12, zoom 12.8 after a small pan
     * skips, while 13.5 redraws. Before the first redraw extendedScreenBounds is null, so it
     * returns false.
     */
    private boolean mayNotUpdateUI(float zoom, LatLngBounds bounds) {
        if (Math.abs(lastZoom - zoom) > 1) {
            return false;
        }
        return (extendedScreenBounds != null && extendedScreenBounds.contains(bounds.southwest) && extendedScreenBounds.contains(bounds.northeast));
    }

    /**
     * Forces the next decideLateralFromLatLng call to redraw even when mayNotUpdateUI would skip;
     * the call resets it to false.
     */
    public static boolean forceReloadLaterals = false;

    /**
     * Reloads cities, laterals, sea marks, KML layers and routes inside the extended screen bounds
     * The loading of the bucket contents runs in the background via AsyncTask
     **/
    public void decideLateralFromLatLng(LatLngBounds visibleBounds, float zoom) {

        // With neither the HD sea mark layer nor offline mode on, nothing is drawn, and dropping
        // the extended area makes the first call after either is enabled redraw.
        if (!forceReloadLaterals && !General.HD_SEAMARK_LAYER && !General.OFFLINE) {
            extendedScreenBounds = null;
            return;
        }
        if (forceReloadLaterals) {
            forceReloadLaterals = false;
        } else if (mayNotUpdateUI(zoom, visibleBounds)) {
            return;
        }


        Log.e("navshipofflinetest", "> UPDATE LATERALS");

        // Removal comes before the settings re-check, so a forced reload with both features off
        // still clears the map before returning.
        removeMarkersAndOverlays();
        if (!General.HD_SEAMARK_LAYER && !General.OFFLINE) {
            return;
        }
        lastZoom = zoom;

        // Growing by twice the span on each side makes the area five times as tall and wide:
        // latitudes 50 to 51 become 48 to 53.
        double marginLat = Math.abs(visibleBounds.northeast.latitude - visibleBounds.southwest.latitude) * 2;
        double marginLng = Math.abs(visibleBounds.northeast.longitude - visibleBounds.southwest.longitude) * 2;

        extendedScreenBounds = new LatLngBounds(new LatLng(visibleBounds.southwest.latitude - marginLat, visibleBounds.southwest.longitude - marginLng), new LatLng(visibleBounds.northeast.latitude + marginLat, visibleBounds.northeast.longitude + marginLng));

        if (getInstanceMap() != null) {
            // GoogleMap calls belong on the main thread, so both zoom values are read here, before
            // the background task.
            final float maxZoomlevel = getInstanceMap().getMaxZoomLevel() + 1;
            final float cameraZoom = getInstanceMap().getCameraPosition().zoom;

            AsyncTask.execute(() -> {


                if (General.OFFLINE) {
                    decideKMLFromBounding(extendedScreenBounds, zoom);
                }

                if (zoom > ZOOM_LEVEL) {
                    if (seaMarks != null && (General.HD_SEAMARK_LAYER || General.SHOW_SHIPPING_MARKS) && isValidInstance() && getInstanceMap() != null) {
                        // worldScale is the squared distance to one above max zoom. With max zoom
                        // 21 and camera at 14, delta is 8 and each overlay side is 64 metres; at
                        // camera 13 it becomes 81, so marks grow in metres as the camera zooms
                        // out.
                        float deltaZoom = (maxZoomlevel - cameraZoom);
                        float worldScale = deltaZoom * deltaZoom;

                        // getOfBounds returns whole cells around sampled points, so each candidate
                        // is checked against the extended area again before drawing.
                        ArrayList<SeaMark> addit = (ArrayList<SeaMark>) (ArrayList) seaMarks.getOfBounds(extendedScreenBounds);

                        for (SeaMark curS : addit) {
                            if (GPSProgressing.containsLatLngInBounds(extendedScreenBounds, curS.lat, curS.lng)) {
                                addSeaMarkSymbolToMap(curS, worldScale);
                            }
                        }
                    }

                    if (laterals != null && (General.SHOW_SHIPPING_MARKS || General.HD_SEAMARK_LAYER)) {
                        ArrayList<Lateral> addit = (ArrayList<Lateral>) (ArrayList) laterals.getOfBounds(extendedScreenBounds);

                        for (Lateral curt : addit) {
                            if (GPSProgressing.containsLatLngInBounds(extendedScreenBounds, curt.lat, curt.lng)) {
                                addLateralSymbolToMap(curt);
                            }
                        }
                    }
                }
                // Offline cities appear above zoom 8. The population threshold is 49000 times
                // 1.5^(13 - zoom), capped at 1,700,000: zoom 12 gives 73,500 and zoom 9 about
                // 248,063. Above zoom 12, a city inside the area is drawn only when its population
                // is below 1; at lower zoom, or for a city outside the area, it is drawn when its
                // population exceeds the threshold.
                if (General.OFFLINE && zoom > 8 && offlineCities != null) {

                    double population = Math.pow(1.5, 13f - zoom) * 49000;
                    if (population > 1700000) {
                        population = 1700000;
                    }

                    ArrayList<City> addit2 = (ArrayList<City>) (ArrayList) offlineCities.getOfBounds(extendedScreenBounds);

                    for (City curt : addit2) {
                        if (zoom > 12 && GPSProgressing.containsLatLngInBounds(extendedScreenBounds, curt.lat, curt.lng)) {
                            if (curt.population < 1) {
                                addCitySymbolToMap(curt);
                            }
                        } else if (curt.population > population) {
                            addCitySymbolToMap(curt);
                        }
                    }
                }

            });
        }

        // Routes are handled on the calling thread once zoom exceeds ZOOM_LEVEL minus 4; each draw
        // method posts its shape to the UI thread. Exceptions are caught around the whole loop.
        if (General.OFFLINE && zoom > ZOOM_LEVEL - 4 && isValidInstance() && getInstance().routeSystem != null) {
            try {
                for (Route route : getInstance().routeSystem.getRoutes()) {
                    drawRouteOnMap(route, extendedScreenBounds);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Loads all laterals into the memory
     *
     * @see #getLateral(String[])
     **/
    private void initLaterals() {
        // Loads once; each line of laterals.ngpx is split on ';' and turned into a Lateral by
        // getLateral, which rejects lines with fewer than three fields.
        if (!isValidInstance()) {
            return;
        }
        if (laterals != null) {
            return;
        }
        laterals = new OfflineMapBucketSystem();
        try (InputStream inputStream = getInstance().getAssets().open("setting/laterals.ngpx");
             BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line = "...";
            while (line != null) {
                try {
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    if (line.equalsIgnoreCase("") || line.equalsIgnoreCase("\r\n")) {
                        line = br.readLine();
                    }

                    Lateral useWay;

                    String[] viLi = line.split(";");

                    useWay = getLateral(viLi);

                    if (useWay != null) {
                        laterals.insert(useWay.lat, useWay.lng, useWay);
                    }
                } catch (Exception | OutOfMemoryError ignored) {

                    ignored.printStackTrace();
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps at most the first 64 characters, so a 100-character field is cut to 64 and shorter
     * ones stay whole.
     */
    private static String shortenString(String getS) {
        return getS.substring(0, Math.min(getS.length(), 64));
    }

    /**
     * Fields are id, type and name, then a layout chosen by type. "lig" needs at least six fields:
     * format from index 3, initial format from 4, and with at least eight a light sequence of
     * fields 4 to 7 joined by ";;;" ("x;lig;n;F;Fl;a;b;c" gives sequence "Fl;;;a;;;b;;;c"). "wrk"
     * takes only format from 3. Any other type takes initial format from 3, format from 4 and
     * sequence from 5 when present. Fewer than three fields give null.
     */
    private Lateral getLateral(String[] viLi) {
        Lateral useWay;
        if (viLi.length > 2) {

            final String id = viLi[0];
            final String type = shortenString(viLi[1]);
            final String name = shortenString(viLi[2]);
            String initialformat = "";
            String format = "";
            StringBuilder lightSequence = new StringBuilder();

            final boolean isLight = type.equals("lig");

            if (isLight) {
                if (viLi.length > 5) {
                    format = shortenString(viLi[3]);
                    initialformat = shortenString(viLi[4]);
                    if (viLi.length > 7) {
                        lightSequence.append(shortenString(viLi[4]));
                        lightSequence.append(";;;");
                        lightSequence.append(shortenString(viLi[5]));
                        lightSequence.append(";;;");
                        lightSequence.append(shortenString(viLi[6]));
                        lightSequence.append(";;;");
                        lightSequence.append(shortenString(viLi[7]));
                    }
                }
            } else if (type.equals("wrk")) {
                if (viLi.length > 3) {
                    format = shortenString(viLi[3]);
                }
            } else {
                if (viLi.length > 3) {
                    initialformat = shortenString(viLi[3]);
                }
                if (viLi.length > 4) {
                    format = shortenString(viLi[4]);
                }
                if (viLi.length > 5) {
                    lightSequence.append(shortenString(viLi[5]));
                }
            }

            useWay = new Lateral(id, type, name, initialformat, format, lightSequence.toString());

        } else {
            useWay = null;
        }
        return useWay;
    }

    /**
     * Loads all sea marks from the assets into the system memory
     */
    private void initSeaMarks() {

        // Loads once; each line of notices.ngpx needs at least two fields, with an optional third
        // parsed by getCleanFloat and rounded as the rotation, so 44.6 becomes 45 and a missing
        // one is 0. Only Exception is caught here, so an OutOfMemoryError ends the load.
        if (!isValidInstance()) {
            return;
        }
        if (seaMarks != null) {
            return;
        }
        seaMarks = new OfflineMapBucketSystem();
        try (InputStream inputStream = getInstance().getAssets().open("setting/notices.ngpx");
             BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            SeaMark useWay;
            String line = "...";
            while (line != null) {
                try {
                    line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    if (line.equalsIgnoreCase("") || line.equalsIgnoreCase("\r\n")) {
                        line = br.readLine();
                    }

                    String[] viLi = line.split(";");
                    if (viLi.length > 1) {
                        final int rotation;
                        if (viLi.length > 2) {
                            rotation = Math.round(GPSProgressing.getCleanFloat(viLi[2]));
                        } else {
                            rotation = 0;
                        }
                        useWay = new SeaMark(viLi[0], viLi[1], rotation);
                        seaMarks.insert(useWay.lat, useWay.lng, useWay);
                    }
                } catch (Exception ignored) {

                    ignored.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
