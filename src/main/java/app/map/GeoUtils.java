/*
 * Static geographic helpers for the map: bounds tests with a small tolerance, degree and radian
 * conversion, locale-tolerant number parsing, compass sector names, and distance, offset and
 * heading math. Three of the four distance, offset and heading methods delegate to SphericalUtil.
 * getDirectionName reads resources from a MainActivity that must first be registered through
 * setActivity and is held only weakly, while getDirectionLabel takes a Context from the caller.
 * isInBounds relies on isLongitudeInBounds. parseDouble and parseFloat share normalizeDecimal,
 * then accept only a plain unsigned decimal pattern.
 */
package app.map;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import com.google.maps.android.SphericalUtil;
import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

public abstract class GeoUtils {
    /**
     * Held weakly so this static class does not keep the activity alive; it stays null until
     * setActivity is called.
     */
    private static WeakReference activityRef;

    /**
     * Callers must check hasActivity first: with no registration this throws NullPointerException,
     * and after the activity is collected it returns null.
     */
    private static MainActivity getActivity() {
        return (MainActivity)activityRef.get();
    }

    private static boolean hasActivity() {
        return activityRef != null && activityRef.get() != null;
    }

    // Handles bounds that cross the antimeridian (west > east)
    private static boolean isLongitudeInBounds(LatLngBounds latLngBounds, float longitude) {
        double west = latLngBounds.southwest.longitude;
        double east = latLngBounds.northeast.longitude;
        if (west <= east) {
            // Both edges get the same 0.025 degree margin as the latitude test in isInBounds, and
            // the east margin is that float widened to double. Example: with west 10 and east 20,
            // 20.02 is accepted but 20.03 is not.
            if (west <= (double)(0.025f + longitude) && (double)longitude <= east + 0.02500000037252903) {
                return true;
            }
            return false;
        }
        // Example of the crossing case, with west 170 and east -170: 175 passes the first test,
        // -175 passes the second, and 0 fails both.
        if (west <= (double)(longitude + 0.025f) || (double)longitude <= east + 0.02500000037252903) {
            return true;
        }
        return false;
    }

    private static double toDegrees(double radians) {
        return radians * 180.0 / 3.141592653589793;
    }

    private static double toRadians(double degrees) {
        return degrees * 3.141592653589793 / 180.0;
    }

    /**
     * When the text holds only one kind of separator, commas become dots, so 12,5 gives 12.5. When
     * it holds both, dots are treated as grouping marks and the comma as the decimal mark, so
     * 1.234,5 becomes 1234.5. Null input throws at contains.
     */
    private static String normalizeDecimal(String string) {
        String[] parts;
        if (!string.contains(".") || !string.contains(",")) return string.replace(",", ".");
        string = string.replace(".", "");
        string = string.replace(",", ".");
        // Only the both-separators branch cuts the text at the first space, so 1.234,5 m yields
        // 1234.5.
        if ((parts = string.split(" ")).length > 0) {
            string = parts[0];
        }
        // A trailing separator is dropped, so 1.234, becomes 1234. rather than 1234., and then
        // 1234.
        if (!string.endsWith(",") && !string.endsWith(".")) return string;
        return string.substring(0, string.length() - 1);
    }

    /**
     * Must run before getDirectionName can return a name; each call replaces the previous
     * reference.
     */
    public static void setActivity(MainActivity mainActivity) {
        activityRef = new WeakReference(mainActivity);
    }

    public static boolean isInBounds(LatLngBounds latLngBounds, float latitude, float longitude) {
        // Null bounds return false. Latitude gets a 0.025 degree margin on both edges, so bounds
        // of 50 to 51 accept 51.02. The sum 0.025f + latitude is computed in float before the
        // comparison widens it.
        boolean bl = latLngBounds != null && latLngBounds.southwest.latitude <= 0.025f + latitude && (double)latitude <= latLngBounds.northeast.latitude + 0.02500000037252903 && GeoUtils.isLongitudeInBounds(latLngBounds, longitude);
        return bl;
    }

    public static LatLng toLatLng(Location location) {
        if (location != null) return new LatLng(location.getLatitude(), location.getLongitude());
        return null;
    }

    public static String formatLatLng(LatLng latLng) {
        if (latLng != null) {
            // Each coordinate is rounded to four decimals, so 52.123456 prints as 52.1235.
            // Double.toString switches to exponent form below 0.001, so 0.0005 prints as 5.0E-4.
            return (double)Math.round(latLng.latitude * 10000.0) / 10000.0 + ", " + (double)Math.round(latLng.longitude * 10000.0) / 10000.0;
        }
        // Null yields the literal 0,0 with no space, unlike the comma-and-space separator used
        // above.
        return "0,0";
    }

    public static double parseDouble(String string) {
        try {
            // Null input makes normalizeDecimal throw; the exception is caught here, logged, and
            // turned into 0.0.
            String normalized = GeoUtils.normalizeDecimal(string);
            // Only unsigned digits with an optional fractional part pass. Text such as -3.5 or 1e5
            // therefore falls through to 0.0 without any log entry.
            if (normalized.matches("\\d+(?:\\.\\d+)?")) {
                return Double.parseDouble(normalized);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            AppLog.error("navshipCleanDouble", "Failed incoming: " + string);
        }
        return 0.0;
    }

    public static float parseFloat(String string) {
        try {
            // Uses the same normalization and pattern as parseDouble, but a failure is only
            // printed, not sent to AppLog.
            String normalized = GeoUtils.normalizeDecimal(string);
            if (normalized.matches("\\d+(?:\\.\\d+)?")) {
                return Float.parseFloat(normalized);
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return 0.0f;
    }

    /**
     * Sixteen sectors of 22.5 degrees cover 11.25 to 348.75. Everything else, including 348.75 to
     * 360 and 0 to 11.25, keeps the default name. Negative input is shifted once by 360, so -30 is
     * read as 330. Values below -360, or at 360 and above, fall to the default. Upper bounds are
     * inclusive, so 33.75 belongs to the lower sector. Returns an empty string when no activity is
     * registered.
     */
    public static String getDirectionName(float f) {
        if (!GeoUtils.hasActivity()) return "";
        float degrees = f;
        if (f < 0.0f) {
            degrees = f + 360.0f;
        }
        Resources resources = GeoUtils.getActivity().getResources();
        // The default name covers the unmatched ranges. Each sector below builds its name by
        // concatenating one to three of four resource strings.
        String name = resources.getString(2131951624);
        // The ranges are disjoint and checked by separate ifs, so at most one assignment takes
        // effect; for example, 22.5 matches only this first sector.
        if (degrees > 11.25f && degrees <= 33.75f) {
            name = resources.getString(2131951624) + resources.getString(2131951624) + resources.getString(2131951621);
        }
        if (degrees > 33.75f && degrees <= 56.25f) {
            name = resources.getString(2131951624) + resources.getString(2131951621);
        }
        if (degrees > 56.25f && degrees <= 78.75f) {
            name = resources.getString(2131951621) + resources.getString(2131951624) + resources.getString(2131951621);
        }
        if (degrees > 78.75f && degrees <= 101.25f) {
            name = resources.getString(2131951621);
        }
        if (degrees > 101.25f && degrees <= 123.75f) {
            name = resources.getString(2131951621) + resources.getString(2131951637) + resources.getString(2131951621);
        }
        if (degrees > 123.75f && degrees <= 146.25f) {
            name = resources.getString(2131951637) + resources.getString(2131951621);
        }
        if (degrees > 146.25f && degrees <= 168.75f) {
            name = resources.getString(2131951637) + resources.getString(2131951637) + resources.getString(2131951621);
        }
        if (degrees > 168.75f && degrees <= 191.25f) {
            name = resources.getString(2131951637);
        }
        if (degrees > 191.25f && degrees <= 213.75f) {
            name = resources.getString(2131951637) + resources.getString(2131951637) + resources.getString(2131951642);
        }
        if (degrees > 213.75f && degrees <= 236.25f) {
            name = resources.getString(2131951637) + resources.getString(2131951642);
        }
        if (degrees > 236.25f && degrees <= 258.75f) {
            name = resources.getString(2131951642) + resources.getString(2131951637) + resources.getString(2131951642);
        }
        if (degrees > 258.75f && degrees <= 281.25f) {
            name = resources.getString(2131951642);
        }
        if (degrees > 281.25f && degrees <= 303.75f) {
            name = resources.getString(2131951642) + resources.getString(2131951624) + resources.getString(2131951642);
        }
        if (degrees > 303.75f && degrees <= 326.25f) {
            name = resources.getString(2131951624) + resources.getString(2131951642);
        }
        if (degrees > 326.25f && degrees <= 348.75f) {
            return resources.getString(2131951624) + resources.getString(2131951624) + resources.getString(2131951642);
        }
        return name;
    }

    /**
     * Uses the same sector boundaries and negative shift as getDirectionName, but reads resources
     * from the given Context, so no registered activity is needed. Cardinal sectors use the
     * full-name strings, and the other sectors join part strings. Example: 45 degrees falls in the
     * 33.75 to 56.25 sector and gives label, space, northPart, separator, eastPart.
     */
    public static String getDirectionLabel(float f, Context context) {
        float degrees = f;
        if (f < 0.0f) {
            degrees = f + 360.0f;
        }
        String label = context.getResources().getString(2131951907);
        String separator = " ";
        String prefix = label + " ";
        String northName = context.getResources().getString(2131952313);
        String eastName = context.getResources().getString(2131951938);
        String southName = context.getResources().getString(2131952669);
        String westName = context.getResources().getString(2131952797);
        String northPart = context.getResources().getString(2131952312);
        String eastPart = context.getResources().getString(2131951937);
        String southPart = context.getResources().getString(2131952668);
        String westPart = context.getResources().getString(2131952796);
        // Locale.equals compares language and country exactly, so only de and de_DE switch the
        // joiner to a hyphen; de_AT, for example, keeps the space.
        if (Locale.getDefault().equals(Locale.GERMAN) || Locale.getDefault().equals(Locale.GERMANY)) {
            separator = "-";
        }
        String result = prefix + northName;
        if (degrees > 11.25f && degrees <= 33.75f) {
            result = prefix + northPart + separator + northPart + separator + eastPart;
        }
        if (degrees > 33.75f && degrees <= 56.25f) {
            result = prefix + northPart + separator + eastPart;
        }
        if (degrees > 56.25f && degrees <= 78.75f) {
            result = prefix + eastPart + separator + northPart + separator + eastPart;
        }
        if (degrees > 78.75f && degrees <= 101.25f) {
            result = prefix + eastName;
        }
        if (degrees > 101.25f && degrees <= 123.75f) {
            result = prefix + eastPart + separator + southPart + separator + eastPart;
        }
        if (degrees > 123.75f && degrees <= 146.25f) {
            result = prefix + southPart + separator + eastPart;
        }
        if (degrees > 146.25f && degrees <= 168.75f) {
            result = prefix + southPart + separator + southPart + separator + eastPart;
        }
        if (degrees > 168.75f && degrees <= 191.25f) {
            result = prefix + southName;
        }
        if (degrees > 191.25f && degrees <= 213.75f) {
            result = prefix + southPart + separator + southPart + separator + westPart;
        }
        if (degrees > 213.75f && degrees <= 236.25f) {
            result = prefix + southPart + separator + westPart;
        }
        if (degrees > 236.25f && degrees <= 258.75f) {
            result = prefix + westPart + separator + southPart + separator + westPart;
        }
        if (degrees > 258.75f && degrees <= 281.25f) {
            result = prefix + westName;
        }
        if (degrees > 281.25f && degrees <= 303.75f) {
            result = prefix + westPart + separator + northPart + separator + westPart;
        }
        if (degrees > 303.75f && degrees <= 326.25f) {
            result = prefix + northPart + separator + westPart;
        }
        if (degrees > 326.25f && degrees <= 348.75f) {
            return prefix + northPart + separator + northPart + separator + westPart;
        }
        return result;
    }

    public static double getDistance(LatLng latLng, LatLng latLng2) {
        return SphericalUtil.computeDistanceBetween(latLng, latLng2);
    }

    public static LatLng offsetLatLng(LatLng latLng, double d, double d2) {
        // Moves the point d meters along heading d2, given in degrees clockwise from north.
        return SphericalUtil.computeOffset(latLng, d, d2);
    }

    // Great-circle distance via the spherical law of cosines, rounded to whole meters
    public static double distanceMeters(LatLng latLng, LatLng latLng2) {
        // Example: two points on the equator one degree of longitude apart give cosine cos(1°), an
        // arc of 1 degree, and 111189.577 m, rounded to 111190. Floating error can push cosine
        // slightly above 1 for identical points; acos then yields NaN, which Math.round turns into
        // 0.
        double deltaLongitude = latLng.longitude - latLng2.longitude;
        double cosine = Math.sin(toRadians(latLng.latitude)) * Math.sin(toRadians(latLng2.latitude)) + Math.cos(toRadians(latLng.latitude)) * Math.cos(toRadians(latLng2.latitude)) * Math.cos(toRadians(deltaLongitude));
        return Math.round(toDegrees(Math.acos(cosine)) * 111.18957696d * 1000.0);
    }

    public static double getBearing(LatLng latLng, LatLng latLng2) {
        // Heading in degrees clockwise from north, from the first point toward the second.
        return SphericalUtil.computeHeading(latLng, latLng2) % 360.0;
    }
}
