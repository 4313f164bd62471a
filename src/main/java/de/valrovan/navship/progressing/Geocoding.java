/*
 * Keeps country border polygons and the device's current country, and resolves places to names.
 * loadBorders turns each Route in borders that has countries and waypoints into a translucent
 * polygon, appends it to borderLines and attaches it to the route. getBorderArea finds the first
 * border containing a point, stores that border's first country code and returns the country only
 * when RouteSystem lists it as blocked. Lookups go through the MainActivity held weakly via
 * updateActivity; in offline mode the nearest stored city becomes the toolbar title.
 */
package de.valrovan.navship.progressing;

import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;

import de.valrovan.navship.Constants;
import de.valrovan.navship.MainActivity;
import de.valrovan.navship.routing.CountryCode;
import de.valrovan.navship.routing.Route;
import de.valrovan.navship.routing.RouteSystem;
import de.valrovan.navship.services.StartService;
import de.valrovan.navship.settings.General;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Geocoding {
    /**
     * Created on first use by loadBorders and only appended to, so each call adds a further
     * polygon per route.
     */
    public static ArrayList<PolygonOptions> borderLines;
    public static ArrayList<Route> borders;
    /**
     * Written by getBorderArea whether or not the country is blocked; stays empty until a point
     * falls inside a border.
     */
    public static String currentCountryWhereIAm = "";
    private static WeakReference<MainActivity> mainActivity;

    public static void loadBorders() {
        if (borders==null || borders.isEmpty()) {
            return;
        }
        Log.d("navshipcountry", "Border: "+borders.size());
        for (Route r : borders) {
            // Red at alpha 70 of 255 is the colour unless a usable country is found below.
            int color = Color.argb(70,255,0,0);
            if (r.getCountry()!=null && r.getCountry().getCountries()!=null && !r.getCountry().getCountries().isEmpty()) {
                for (CountryCode c : r.getCountry().getCountries()) {
                    // One country that is non-null, not "XX" and not blocked is enough to colour
                    // the whole border green.
                    if (c != null && !c.getCode().equals("XX") && !RouteSystem.containsBlocked(c)) {
                        color = Constants.GREEN_COL;
                        break;
                    }
                }
                if (r.getWaypoints() != null && !r.getWaypoints().isEmpty()) {
                    PolygonOptions o = new PolygonOptions();
                    o.addAll(r.getIterable());
                    // The stroke is fully transparent, so only the fill shows.
                    o.strokeColor(Color.argb(0, 0, 0, 0));
                    o.fillColor(color);
                    if (borderLines==null) {
                        borderLines = new ArrayList<PolygonOptions>();
                    }
                    borderLines.add(o);
                    r.setBorder(o);
                }
            }
        }
    }

    public static CountryCode getBorderArea(LatLng latLng) {
        // Returns null while StartService.progressing is set or when no activity or map is
        // present. The map check relies on isValidInstance being tested first.
        if (StartService.progressing || !isValidInstance() || getInstanceMap() == null) return null;

        if (borders == null || borders.isEmpty() || latLng == null) return null;

        for (Route r : borders) {
            if (r == null) continue;
            ArrayList<LatLng> waypos = r.getIterable();
            // The final true makes polygon edges follow great circles instead of straight lines in
            // projected coordinates.
            if (waypos != null && PolyUtil.containsLocation(latLng, waypos, true)) {
                if(r.getCountry() != null && r.getCountry().getCountries() != null) {
                    ArrayList<CountryCode> countries = r.getCountry().getCountries();

                    if (!countries.isEmpty()) {
                        // Only the first country of the border is considered.
                        CountryCode test = countries.get(0);
                        if(test != null && test.getName() != null) {
                            currentCountryWhereIAm = test.getCode();
                            if(!RouteSystem.containsBlocked(test)) {
                                return null;
                            } else {
                                return test;
                            }
                        }
                    }
                }
                // Stops at the first containing polygon even when it has no usable country, so
                // overlapping borders listed later are never checked.
                break;
            }
        }

        return null;
    }

    /**
     * Case-insensitive; returns the first match, or null when nothing matches or no activity or
     * country list is present.
     */
    public static CountryCode getCountryCode(String code) {
        if (isValidInstance() && getInstance().countries != null) {
            for (CountryCode cc : getInstance().countries) {
                if (cc.getCode().equalsIgnoreCase(code)) {
                    return cc;
                }
            }
        }

        return null;
    }

    /**
     * Same as getCountryCode but compares names.
     */
    public static CountryCode getCountryCodeByName(String countryName) {
        if (isValidInstance() && getInstance().countries != null) {
            for (CountryCode cc : getInstance().countries) {
                if (cc.getName().equalsIgnoreCase(countryName)) {
                    return cc;
                }
            }
        }

        return null;
    }

    /**
     * A latitude or longitude of exactly zero is treated as no fix and skipped. Offline, the
     * stored city list is used; otherwise the activity's geocoder is asked.
     */
    public static void getAddressFromLocation(LatLng l) {
        if (l == null || l.latitude == 0 || l.longitude == 0) return;

        if(General.OFFLINE) {
            Geocoding.getCityByLatLng(l);
        } else if(isValidInstance()) {
            getInstance().useNavshipGeocoder(l, true, null, false);
        }
    }

    public static void updateActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static GoogleMap getInstanceMap() {
        return mainActivity.get().map;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    /**
     * Loads the offline cities first, then scans them by the sum of absolute degree differences. A
     * sum under 0.001 sets the title at once. Otherwise the smallest sum under 0.1 wins; for
     * example, differences of 0.03 and 0.02 give 0.05, which qualifies. lastDiff starts at 999, so
     * the first candidate under 0.1 is always taken.
     */
    public static void getCityByLatLng(LatLng l) {
        if(l == null) return;

        if(isValidInstance() && getInstance().offlineMap != null) {
            getInstance().offlineMap.initOfflineCities();

            City closestCity = null;
            double lastDiff = 999;

            for(City city : (ArrayList<City>) (ArrayList) getInstance().offlineMap.offlineCities.getAll()) {
                double diffLat = Math.abs(city.lat - l.latitude);
                double diffLng = Math.abs(city.lng - l.longitude);
                double compare = diffLat + diffLng;

                if (compare < 0.001) {
                    setCityToolbarTitle(city);
                    return;
                } else if(compare < 0.1) {
                    if(compare < lastDiff) {
                        closestCity = city;
                        lastDiff = compare;
                    }
                }
            }

            if(closestCity != null) {
                setCityToolbarTitle(closestCity);
            }
        }
    }

    private static void setCityToolbarTitle(City city) {
        if(isValidInstance()) {
            // The title is set on the UI thread, and the lambda calls getInstance() again only
            // when it runs.
            getInstance().runOnUiThread(() -> getInstance().setToolbarTitle(city.name, false));
        }
    }
}
