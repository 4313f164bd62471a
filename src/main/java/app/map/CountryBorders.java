/*
 * Resolves map taps against the app's country and city data and draws country regions on the map.
 * A tap does one of two things: offline, it selects a nearby city marker; online, it asks the
 * activity to reverse-geocode the point. findPortAt tests a point against the border polygons in
 * the static borders list. drawBorders turns each border into a fill-only polygon whose colour
 * depends on whether the activity's router excludes one of its countries. The activity is reached
 * through one weak reference, so setActivity must run first; while it is missing, the
 * activity-dependent paths return null or skip their work.
 */
package app.map;

import de.valrovan.navship.Constants;
import app.map2.Country;
import app.map2.Route;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.services.StartService;
import de.valrovan.navship.settings.General;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.PolyUtil;

public abstract class CountryBorders {
    /**
     * Each Route supplies its outline through getLatLngs and its countries through
     * getDataSource().getItems().
     */
    public static ArrayList<Route> borders;
    /**
     * Polygon options built by drawBorders, created on first use; nothing in this class clears it.
     */
    public static ArrayList borderPolygons;
    /**
     * Code of the country hit by the last successful findPortAt lookup; empty until then.
     */
    public static String currentCountryCode = "";
    /**
     * Weak, so this static holder does not keep the MainActivity alive; set through setActivity.
     */
    private static WeakReference activityRef;
    /**
     * A point whose latitude or longitude is exactly 0.0 is ignored, e.g. (0.0, 13.4) does
     * nothing.
     */
    public static void handleTap(LatLng point) {
        if (point != null && point.latitude != 0.0 && point.longitude != 0.0) {
            // Offline mode skips geocoding and searches the locally loaded cities instead.
            if (General.offline) {
                selectNearestMarker(point);
                return;
            }
            if (isActivityAlive()) {
                getActivity().reverseGeocode(point, true, null,false);
            }
        }
    }

    /**
     * Only the first border for which B2.b_2.b(point, latLngs, true) holds is examined; later
     * borders are never tried. currentCountryCode is updated even when the result is null because
     * that country is not excluded.
     */
    public static Country findPortAt(LatLng point) {
        // isActivityAlive is evaluated before getMapController, so that method's unchecked
        // dereference is only reached with an activity present; during startup the result is null.
        if (!StartService.startingUp && isActivityAlive() && getMapController() != null) {
            if (borders != null && !borders.isEmpty() && point != null) {
                for (Route b : (ArrayList<Route>) borders) {
                    if (b != null) {
                        ArrayList latLngs = b.getLatLngs();
                        // containsLocation with geodesic true treats polygon edges as great-circle
                        // segments; the first border containing the point ends the search,
                        // whatever its data holds.
                        if (latLngs != null && PolyUtil.containsLocation(point, latLngs, true)) {
                            if (b.getDataSource() != null && b.getDataSource().getItems() != null) {
                                java.util.ArrayList<Country> al = b.getDataSource().getItems();
                                if (al != null && !al.isEmpty()) {
                                    // Only the first country of the border's data source is
                                    // considered.
                                    Country c = al.get(0);
                                    if (c != null && c.getName() != null) {
                                        currentCountryCode = c.getCode();
                                        if (isActivityAlive() && getActivity().router != null && getActivity().router.isCountryExcluded(c)) {
                                            return c;
                                        }
                                    }
                                    // Reached when the first country has no name, or the router is
                                    // missing or does not exclude it.
                                    return null;
                                }
                            }
                            return null;
                        }
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Picks a city by Manhattan distance in degrees (|dLat| + |dLng|). A city closer than 0.001 is
     * shown at once and ends the loop; otherwise the closest one under 0.1 is shown. For example,
     * cities at 0.05 and 0.02 give the 0.02 one, and a city at 0.0005 wins even if it comes last.
     */
    public static void selectNearestMarker(LatLng point) {
        if(point != null) {
            if (isActivityAlive() && getActivity().boatStore != null) {
                getActivity().boatStore.loadCities();
                java.util.ArrayList<PointRecord> listClone = getActivity().boatStore.cities.getItems();
                PointRecord closest = null;
                // 999 is far above the 0.1 limit, so the first qualifying city always replaces it.
                double closestValue = 999;

                for (PointRecord p : listClone) {
                    double distValue = Math.abs(p.x - point.latitude) + Math.abs(p.y - point.longitude);
                    if (distValue < 0.001d) {
                        showMarkerInfo(p);
                        // Cleared so the exact match is not shown a second time after the loop.
                        closest = null;
                        break;
                    }
                    // Both comparisons are strict: a city at exactly 0.1 is never chosen.
                    if (distValue < 0.1d && distValue < closestValue) {
                        closest = p;
                        closestValue = distValue;
                    }
                }
                if (closest != null) {
                    showMarkerInfo(closest);
                }
            }
        }
    }

    /**
     * Case-insensitive linear search of the activity's countryList by code; returns the first
     * match. A null argument matches nothing. Any exception while reading the list is logged and
     * turned into null.
     */
    public static Country findCountryByCode(String str) {
        try {
            if (!isActivityAlive() || getActivity().countryList == null) {
                return null;
            }
            ArrayList mcountryList = getActivity().countryList;
            int size = mcountryList.size();
            for (int i = 0; i < size; i++) {
                Country tmp = (Country) mcountryList.get(i);
                if (tmp.getCode().equalsIgnoreCase(str)) {
                    return tmp;
                }
            }
            return null;
        } catch (Exception ex) {
            AppLog.error("navshipcountry", "Get code error: " + ex.getMessage());
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Same search by name, but without the try block, so exceptions from the list reach the
     * caller.
     */
    public static Country findCountryByName(String str) {
        if (!isActivityAlive() || getActivity().countryList == null) {
            return null;
        }
        ArrayList mcountryList = getActivity().countryList;
        int size = mcountryList.size();
        for (int i = 0; i < size; i++) {
            Country tmp = (Country) mcountryList.get(i);
            if (tmp.getName().equalsIgnoreCase(str)) {
                return tmp;
            }
        }
        return null;
    }

    /**
     * Throws if setActivity has never run, which is why callers check isActivityAlive first.
     */
    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    /**
     * Same precondition as getActivity; returns the activity's mapView field.
     */
    private static GoogleMap getMapController() {
        return ((MainActivity) activityRef.get()).mapView;
    }

    /**
     * False before setActivity and after the activity has been garbage-collected.
     */
    private static boolean isActivityAlive() {
        return (activityRef == null || activityRef.get() == null) ? false : true;
    }

    /**
     * A border gets a polygon only if it has at least one country and at least one point. Each
     * call appends new entries to borderPolygons, so repeated calls accumulate them.
     */
    public static void drawBorders() {
        if (!(borders == null || borders.isEmpty())) {
            AppLog.debug("navshipcountry", "Border: " + borders.size());
            for (Route b : (ArrayList<Route>) borders) {
                // Default fill is translucent red (alpha 70 of 255); a qualifying country below
                // switches it to Constants.GREEN_COL.
                int aColor = Color.argb(70, 255, 0, 0);
                if (!(b.getDataSource() == null || b.getDataSource().getItems() == null || b.getDataSource().getItems().isEmpty())) {
                    for (Country c : (ArrayList<Country>) b.getDataSource().getItems()) {
                        // Green only when c is non-null, its code is not "XX", an activity and
                        // router exist, and the router excludes c; the first such country stops
                        // the scan.
                        if (!(c == null || c.getCode().equals("XX") || !isActivityAlive() || getActivity().router == null || !getActivity().router.isCountryExcluded(c))) {
                            aColor = Constants.GREEN_COL;
                            break;
                        }
                    }
                    if (b.getPoints() != null && !b.getPoints().isEmpty()) {
                        PolygonOptions region2 = new PolygonOptions();
                        region2.addAll(b.getLatLngs());
                        // A fully transparent stroke leaves only the fill visible.
                        region2.strokeColor(Color.argb(0, 0, 0, 0));
                        region2.fillColor(aColor);
                        if (borderPolygons == null) {
                            borderPolygons = new ArrayList();
                        }
                        borderPolygons.add(region2);
                        b.setListener(region2);
                    }
                }
            }
        }
    }

    /**
     * setSearchQuery runs on the UI thread, so callers on any thread can use this.
     */
    private static void showMarkerInfo(PointRecord obj) {
        if (isActivityAlive()) {
            getActivity().runOnUiThread(() -> getActivity().setSearchQuery(obj.name, false));
        }
    }

    /**
     * Replaces any earlier reference; every other helper here depends on it.
     */
    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }
}
