/*
 * Static helpers for map positions. They cover a padded bounds test, parsing of numbers written
 * with dots or commas, thin SphericalUtil wrappers for offset, heading and distance plus a quick
 * coordinate-sum estimate, and conversion of a bearing into a 16-sector compass label. The short
 * label is built from single-letter resources of the activity held weakly through updateActivity.
 * The long label is built from a passed Context. Until updateActivity has been called with a live
 * activity, getDirection returns an empty string.
 */
package de.valrovan.navship.progressing;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class GPSProgressing {
    /**
     * Held weakly so this static field does not keep the activity reachable; once the activity is
     * collected get() yields null, which isValidInstance checks before any use.
     */
    private static WeakReference<MainActivity> mainActivity;
    /**
     * The value 0.539957 matches nautical miles per kilometre.
     */
    public static float SEAMILES = 0.539957f;
    /**
     * Padding in degrees added to every edge in the bounds tests; 0.025 degrees of latitude is
     * roughly 2.8 km.
     */
    private final static float ADD_EXTENDED_LATLNG = 0.025f;

    public static void updateActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    /**
     * When west <= east the box is an ordinary range and lng must lie in [west - 0.025, east +
     * 0.025]. Otherwise the box crosses the antimeridian, and being past either edge is enough.
     * Example: west 179, east -179, lng -179.5 passes the second clause because -179.5 <=
     * -178.975.
     */
    private static boolean containsLongitude(final LatLngBounds llB, final float lng) {
        final double west = llB.southwest.longitude;
        final double east = llB.northeast.longitude;

        if (west <= east) {
            return west <= lng + ADD_EXTENDED_LATLNG && lng <= llB.northeast.longitude + ADD_EXTENDED_LATLNG;
        } else {
            return west <= lng + ADD_EXTENDED_LATLNG || lng <= llB.northeast.longitude + ADD_EXTENDED_LATLNG;
        }
    }

    /**
     * A null bounds gives false. Latitude uses the same padding, so with bounds spanning latitudes
     * 50 to 51, lat 51.02 still counts as inside because 51.02 <= 51.025.
     */
    public static boolean containsLatLngInBounds(final LatLngBounds llB, float lat, float lng) {
        return llB != null && llB.southwest.latitude <= lat + ADD_EXTENDED_LATLNG && lat <= llB.northeast.latitude + ADD_EXTENDED_LATLNG && containsLongitude(llB, lng);
    }

    /**
     * With only commas, each comma becomes a decimal point ("3,5" becomes "3.5"); a string with
     * only dots is returned unchanged. With both, dots are treated as thousands separators:
     * "1.234,5 km" becomes "1234.5 km", and only the first space-separated token "1234.5" is kept.
     */
    private static String cleanString(String in) {
        String out = in.replace(",", ".");

        if(in.contains(".") && in.contains(",")){
            out = in.replace(".","").replace(",",".");
            String[] split = out.split(" ");
            out = (split.length > 0)?split[0]:out;
            if(out.endsWith(",") || out.endsWith(".")){
                out = out.substring(0, out.length()-1);
            }
        }

        return out;
    }

    /**
     * Accepts only unsigned digits with an optional fraction, so "-3" or "abc" yields 0. A null
     * input throws inside cleanString, which is caught and also yields 0. Callers therefore cannot
     * tell a parsed zero from a failure.
     */
    public static float getCleanFloat(String in) {
        try {
            String cleaned = cleanString(in);
            if (cleaned.matches("\\d+(?:\\.\\d+)?")) {
                return Float.parseFloat(cleaned);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return 0.0f;
    }

    /**
     * Same rules as getCleanFloat, and it also logs the raw input when an exception is caught.
     */
    public static double getCleanDouble(String in) {
        try {
            String cleaned = cleanString(in);
            if (cleaned.matches("\\d+(?:\\.\\d+)?")) {
                return Double.parseDouble(cleaned);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
            Log.e("navshipCleanDouble", "Failed incoming: " + in);
        }

        return 0.0;
    }

    /**
     * A null location yields null rather than throwing.
     */
    public static LatLng locationToLatLng(Location location) {
        if(location != null) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }
        return null;
    }

    /**
     * Averages latitude and longitude separately rather than taking a great-circle midpoint.
     */
    static LatLng getBetween(final LatLng a, final LatLng b) {
        return new LatLng((a.latitude + b.latitude) / 2.0, (a.longitude + b.longitude) / 2.0);
    }

    /**
     * SphericalUtil takes the distance in metres and the heading in degrees clockwise from north.
     */
    public static LatLng getOffset(final LatLng origin, final double distance, final double heading) {
        return SphericalUtil.computeOffset(origin, distance, heading);
    }

    /**
     * computeHeading returns values from -180 up to 180. Headings west of north stay negative
     * here, for example -90 for due west, and getDirection and getDirectionFull add 360 to
     * negatives.
     */
    public static double getHeading(final LatLng from, final LatLng to) {
        final double heading = SphericalUtil.computeHeading(from, to);

        return heading % 360.0;
    }

    /**
     * Great-circle distance in metres.
     */
    public static double getDistance(final LatLng from, final LatLng to) {
        return SphericalUtil.computeDistanceBetween(from, to);
    }

    /**
     * Treats every degree of latitude or longitude difference as 80 km. For example, differences
     * of 0.5 in latitude and 0.25 in longitude give 80,000 * 0.75 = 60,000.
     */
    public static double getDistanceApproxButQuick(final LatLng from, final LatLng to) {
        return 80_000 * (Math.abs(from.latitude - to.latitude) + Math.abs(from.longitude - to.longitude));
    }

    /**
     * A negative bearing is shifted by 360 first, so -45 becomes 315 and falls in (300.5, 322.75],
     * giving N+W. The ranges start at 11.25 and do not overlap, so at most one assignment matches.
     * Anything left over, from 0 to 11.25, above 345, or above 360, keeps the default N.
     */
    public static String getDirection(float bearing) {
        if (!isValidInstance()) return "";

        String currentDirection;

        if (bearing < 0) {
            bearing = 360 + bearing;
        }

        // The default label; each following line replaces it only when the bearing lies in that
        // line's half-open range.
        currentDirection = getInstance().getResources().getString(R.string.N);
        currentDirection = (bearing > 11.25 && bearing <= 33.5) ? getInstance().getResources().getString(R.string.N) + getInstance().getResources().getString(R.string.N) + getInstance().getResources().getString(R.string.E) : currentDirection;
        currentDirection = (bearing > 33.5 && bearing <= 55.75) ? getInstance().getResources().getString(R.string.N) + getInstance().getResources().getString(R.string.E) : currentDirection;
        currentDirection = (bearing > 55.75 && bearing <= 78.0) ? getInstance().getResources().getString(R.string.E) + getInstance().getResources().getString(R.string.N) + getInstance().getResources().getString(R.string.E) : currentDirection;
        currentDirection = (bearing > 78.0 && bearing <= 100.25) ? getInstance().getResources().getString(R.string.E) : currentDirection;
        currentDirection = (bearing > 100.25 && bearing <= 122.5) ? getInstance().getResources().getString(R.string.E) + getInstance().getResources().getString(R.string.S) + getInstance().getResources().getString(R.string.E) : currentDirection;
        currentDirection = (bearing > 122.5 && bearing <= 144.75) ? getInstance().getResources().getString(R.string.S) + getInstance().getResources().getString(R.string.E) : currentDirection;
        currentDirection = (bearing > 144.75 && bearing <= 167.0) ? getInstance().getResources().getString(R.string.S) + getInstance().getResources().getString(R.string.S) + getInstance().getResources().getString(R.string.E) : currentDirection;
        currentDirection = (bearing > 167.0 && bearing <= 189.25) ? getInstance().getResources().getString(R.string.S) : currentDirection;
        currentDirection = (bearing > 189.25 && bearing <= 211.5) ? getInstance().getResources().getString(R.string.S) + getInstance().getResources().getString(R.string.S) + getInstance().getResources().getString(R.string.W) : currentDirection;
        currentDirection = (bearing > 211.5 && bearing <= 233.75) ? getInstance().getResources().getString(R.string.S) + getInstance().getResources().getString(R.string.W) : currentDirection;
        currentDirection = (bearing > 233.75 && bearing <= 256.0) ? getInstance().getResources().getString(R.string.W) + getInstance().getResources().getString(R.string.S) + getInstance().getResources().getString(R.string.W) : currentDirection;
        currentDirection = (bearing > 256.0 && bearing <= 278.25) ? getInstance().getResources().getString(R.string.W) : currentDirection;
        currentDirection = (bearing > 278.25 && bearing <= 300.5) ? getInstance().getResources().getString(R.string.W) + getInstance().getResources().getString(R.string.N) + getInstance().getResources().getString(R.string.W) : currentDirection;
        currentDirection = (bearing > 300.5 && bearing <= 322.75) ? getInstance().getResources().getString(R.string.N) + getInstance().getResources().getString(R.string.W) : currentDirection;
        currentDirection = (bearing > 322.75 && bearing <= 345.0) ? getInstance().getResources().getString(R.string.N) + getInstance().getResources().getString(R.string.N) + getInstance().getResources().getString(R.string.W) : currentDirection;

        return currentDirection;
    }

    /**
     * A string of one character or none is uppercased whole; a null string throws. toUpperCase
     * uses the default locale.
     */
    public static String firstCharUpper(String s) {
        if (s.length() > 1) {
            return s.substring(0, 1).toUpperCase() + s.substring(1);
        } else {
            return s.toUpperCase();
        }
    }

    /**
     * Uses the same sector bounds as getDirection, prefixed by the "directed" resource and a
     * space. The four cardinal sectors use the single-word resources. The intermediate ones join
     * full names with pref, for example north, pref, east for bearings in (33.5, 55.75].
     */
    public static String getDirectionFull(float bearing, Context context) {
        String currentDirection = "";
        String pref = " ";

        if (bearing < 0) {
            bearing = 360 + bearing;
        }

        String fDirected = context.getResources().getString(R.string.directed)+" ";
        String sN = context.getResources().getString(R.string.northSingle);
        String sE = context.getResources().getString(R.string.eastSingle);
        String sS = context.getResources().getString(R.string.southSingle);
        String sW = context.getResources().getString(R.string.westSingle);
        String mN = context.getResources().getString(R.string.north);
        String mE = context.getResources().getString(R.string.east);
        String mS = context.getResources().getString(R.string.south);
        String mW = context.getResources().getString(R.string.west);


        // Locale.equals compares the whole locale, so only plain German or Germany switch the
        // separator to a hyphen; other German-speaking regions keep the space.
        if (Locale.getDefault().equals(Locale.GERMAN) || Locale.getDefault().equals(Locale.GERMANY)) {
            pref = "-";
        }

        currentDirection = fDirected+sN;
        currentDirection = (bearing > 11.25F && bearing <= 33.5F) ? fDirected+mN + pref + mN + pref + mE : currentDirection;
        currentDirection = (bearing > 33.5F && bearing <= 55.75F) ? fDirected+mN + pref + mE : currentDirection;
        currentDirection = (bearing > 55.75F && bearing <= 78.0F) ? fDirected+mE + pref + mN + pref + mE : currentDirection;
        currentDirection = (bearing > 78.0F && bearing <= 100.25F) ? fDirected+sE : currentDirection;
        currentDirection = (bearing > 100.25F && bearing <= 122.5F) ? fDirected+mE + pref + mS + pref + mE : currentDirection;
        currentDirection = (bearing > 122.5F && bearing <= 144.75F) ? fDirected+mS + pref + mE : currentDirection;
        currentDirection = (bearing > 144.75F && bearing <= 167.0F) ? fDirected+mS + pref + mS + pref + mE : currentDirection;
        currentDirection = (bearing > 167.0F && bearing <= 189.25F) ? fDirected+sS : currentDirection;
        currentDirection = (bearing > 189.25F && bearing <= 211.5F) ? fDirected+mS + pref + mS + pref + mW : currentDirection;
        currentDirection = (bearing > 211.5F && bearing <= 233.75F) ? fDirected+mS + pref + mW : currentDirection;
        currentDirection = (bearing > 233.75F && bearing <= 256.0F) ? fDirected+mW + pref + mS + pref + mW : currentDirection;
        currentDirection = (bearing > 256.0F && bearing <= 278.25F) ? fDirected+sW : currentDirection;
        currentDirection = (bearing > 278.25F && bearing <= 300.5F) ? fDirected+mW + pref + mN + pref + mW : currentDirection;
        currentDirection = (bearing > 300.5F && bearing <= 322.75F) ? fDirected+mN + pref + mW : currentDirection;
        currentDirection = (bearing > 322.75F && bearing <= 345.0F) ? fDirected+mN + pref + mN + pref + mW : currentDirection;

        return currentDirection;
    }
}
