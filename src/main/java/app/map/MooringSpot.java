/*
 * Models a mooring spot as a clusterable map marker, filled from a positional string array whose
 * indexes 0 to 30 feed identity, Address and Facilities fields. Missing text fields become null,
 * missing flags false and missing counts -1. An unparseable or zero coordinate leaves the position
 * null. getTitle and getSnippet build the marker title and a multi-line description, localizing
 * labels by resource name through a static weak activity reference set by attach. updateOnMap and
 * refresh reach the activity's marrekriteLayer through that same reference and return without
 * effect when no activity is attached.
 */
package app.map;

import com.google.maps.android.clustering.ClusterItem;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;

public class MooringSpot implements ClusterItem {
    private static WeakReference activityRef;

    String code;
    String region;
    String name;
    String district;
    String kind;
    /**
     * Created up front so that fill can write into them without null checks.
     */
    Address address = new Address();
    Facilities details = new Facilities();

    private static boolean isAttached() {
        return activityRef != null && activityRef.get() != null;
    }
    private static MainActivity activity() {  return (MainActivity)activityRef.get(); }

    public static void attach(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }

    static public void refresh() {
        if (!isAttached() || activity().marrekriteLayer == null) return;
        activity().marrekriteLayer.redraw();
    }

    public MooringSpot(String[] params) {
        fill(params);
    }

    /**
     * Index j past the end yields null, so a short record leaves its trailing text fields null.
     */
    private String stringAt(String[] params, int j) {
        return params.length > j ? params[j] : null;
    }

    private boolean parseFlag(String[] params, int j) {
        // Only the text "1", in any case, counts as true; "0", "yes" or any other value gives
        // false.
        return params.length > j ? params[j].equalsIgnoreCase("1") : false;
    }

    private int parseIntAt(String[] params, int j) {
        // -1 marks an absent or empty count, and formatIntLine shows a placeholder for it.
        // Non-numeric text throws NumberFormatException out of fill and the constructor.
        if (j >= params.length|| params[j].isEmpty()) return -1;
        return Integer.parseInt(params[j]);
    }

    private LatLng parseLatLng(String[] params, int j) {
        if (params.length > j) {
            // Both coordinates share one field as "lat lng" split on a space, e.g. "53.2 5.8"
            // gives LatLng(53.2, 5.8).
            String[] s = params[j].split(" ");
            if (s.length > 1) try {
                double lat = Double.parseDouble(s[0]);
                double lng = Double.parseDouble(s[1]);
                // A zero on either axis is treated as missing, so the method returns null and
                // getPosition yields null for such a spot.
                if (lat != 0 && lng != 0) {
                    return new LatLng(lat, lng);
                }
            } catch (Exception e) {
                // nothing to do
            }
        }
        return null;
    }

    /**
     * Can be called again on an existing instance; every field is overwritten from the new array,
     * including with null, false or -1 where values are absent.
     */
    public void fill(String[] params) {
        code = stringAt(params, 0);
        region = stringAt(params, 1);
        name = stringAt(params, 2);
        district = stringAt(params, 3);
        kind = stringAt(params, 4);

        address.postcode = stringAt(params, 5);
        address.extra = stringAt(params, 6);
        address.city = stringAt(params, 7);
        address.street = stringAt(params, 8);
        address.houseNumber = stringAt(params, 9);
        address.note = stringAt(params, 10);
        address.position = parseLatLng(params, 11);

        details.containerWinterOpen = parseFlag(params, 12);
        details.areaNumber = stringAt(params, 13);
        details.municipality = stringAt(params, 14);
        details.remark = stringAt(params, 15);
        details.summary = stringAt(params, 16);

        details.mooringPosts = parseIntAt(params, 17);
        details.canoeSpots = parseIntAt(params, 18);
        details.mooringLength = parseIntAt(params, 19);
        details.quayLength = parseIntAt(params, 20);
        details.quays = parseIntAt(params, 21);

        details.shoreConnection = parseFlag(params, 22);
        details.connection = parseFlag(params, 23);
        details.hikingNetwork = parseFlag(params, 24);
        details.cycling = parseFlag(params, 25);
        details.cyclingNetwork = parseFlag(params, 26);
        details.camping = parseFlag(params, 27);
        details.roads = parseFlag(params, 28);
        details.bucket = parseFlag(params, 29);
        details.birdSanctuary = parseFlag(params, 30);
    }

    @Override
    public LatLng getPosition() {
        return address.position;
    }

    @Override
    public String getTitle() {
        // marker icon ids and title, encoded as key=value pairs
        return "resource=2131231094;big=2131231095;title=" + buildTitle();
    }

    public String buildTitle() {
        String title = "";
        // Joins the kind label and the name with one space. With only one of them set there is no
        // leading space, and with both null the title is empty.
        if (kind != null) {
            title += typeLabel();
        }
        if (name != null) {
            if (!title.isEmpty()) {
                title += " ";
            }
            title += name;
        }
        return title;
    }

    private String typeLabel() {
        Resources res = activity().getResources();
        switch (kind) {
            case "Steiger":
                return res.getString(2131952155);
            case "Damwand":
                return res.getString(2131952152);
            case "Drijvende steiger":
                return res.getString(2131952153);
            case "Kanosteiger":
                return res.getString(2131952154);
            case "Tuigsteiger":
                return res.getString(2131952156);
            case "Boei":
                return res.getString(2131952151);
            // Unrecognised kinds get the same label as "Damwand".
            default:
                return res.getString(2131952152);
        }
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    @Override
    public String getSnippet() {
        String description = "";

        if (details.summary != null) description += details.summary + "\n";

        // Picks the most complete address available. A house number is shown only with street,
        // city and postcode; each fallback drops the most specific part, e.g. street "Main St",
        // city "Town", postcode "1234" with no number gives "Main St, Town 1234". Nothing is added
        // without a postcode.
        if (hasText(address.houseNumber) && hasText(address.street) && hasText(address.city) && hasText(address.postcode)) {
            description += address.street + " " + address.houseNumber + ", " + address.city + " " + address.postcode + "\n";
        } else if (hasText(address.street) && hasText(address.city) && hasText(address.postcode)) {
            description += address.street + ", " + address.city + " " + address.postcode + "\n";
        } else if (hasText(address.city) && hasText(address.postcode)) {
            description += address.city + " " + address.postcode + "\n";
        } else if (hasText(address.postcode)) {
            description += address.postcode + "\n";
        }

        if (details.municipality != null) description += localized("gemeente_frl") + ": " + details.municipality + "\n";
        if (details.areaNumber != null) description += localized("gebiedsnummer") + ": " + details.areaNumber + "\n";

        // English fallback heading, used when no activity is attached to supply the localized one.
        String labelGoodies = "Equipment";
        if (isAttached()) {
            Resources res = activity().getResources();
            labelGoodies = res.getString(2131951944);
        }
        description += "\n" + labelGoodies + "\n";

        // Every flag gets a line whether it is true or false, in this fixed order; keys are
        // resource names resolved by localized.
        description = formatBoolLine(description, "Connection", details.connection);
        description = formatBoolLine(description, "Camping", details.camping);
        description = formatBoolLine(description, "Bucket", details.bucket);
        description = formatBoolLine(description, "container_winteropen", details.containerWinterOpen);
        description = formatIntLine(description, "meerpalen_aantal", details.mooringPosts, "");
        description = formatIntLine(description, "kanoplek", details.canoeSpots, "");
        description = formatIntLine(description, "lengte_aanleg", details.mooringLength, "m");
        description = formatIntLine(description, "lengte_walsteigers", details.quayLength, "m");
        description = formatIntLine(description, "walsteigers", details.quays, "");
        description = formatBoolLine(description, "walverbinding", details.shoreConnection);
        description = formatBoolLine(description, "aansluiting_wandelnetwerk", details.hikingNetwork);
        description = formatBoolLine(description, "fietsmogelijkheid", details.cycling);
        description = formatBoolLine(description, "aansluiting_fietsnetwerk", details.cyclingNetwork);
        description = formatBoolLine(description, "aansluiting_wegen", details.roads);
        description = formatBoolLine(description, "vogelrustgebied", details.birdSanctuary);

        // trim removes the trailing newline left by the last line.
        return description.trim();
    }

    private boolean hasText(String text) {
        return text != null && !text.isEmpty();
    }
    private static String formatBoolLine(String base, String key, boolean value) {
        // Without an attached activity, boolText returns "", so the line reads just "Key: ".
        String line = localized(key) + ": " + boolText(value) + "\n";
        return base + line;
    }

    private static String formatIntLine(String base, String key, int value, String suffix) {
        String line;
        // -1 is the absent-count sentinel from parseIntAt; for example, a mooringLength of 40 with
        // suffix "m" gives "…: 40m".
        if (value != -1) {
            line = localized(key) + ": " + value + suffix + "\n";
        } else {
            // Without an activity the placeholder is "?".
            String empty = isAttached() ? activity().getResources().getString(2131952747) : "?";
            line = localized(key) + ": " + empty + "\n";
        }
        return base + line;
    }

    private static String boolText(boolean value) {
        if (isAttached()) {
            Resources res = activity().getResources();
            return value ? res.getString(2131952804) : res.getString(2131952283);
        }
        return "";
    }

    private static String localized(String key) {
        String localized = lookupString(key);
        // lookupString returns the key itself when no resource exists; such keys longer than two
        // characters go through MapUtils.capitalizeFirst and have their underscores turned into
        // spaces. A resource whose text equals its key, ignoring case, gets the same treatment.
        if (localized.equalsIgnoreCase(key) && localized.length() > 2) {
            localized = MapUtils.capitalizeFirst(localized);
            localized = localized.replace("_", " ");
        }
        return localized;
    }

    private static String lookupString(String name) {
        // getIdentifier returns 0 when no string resource has this name. Any exception, including
        // one from a missing activity, is printed and the raw name is returned instead.
        try {
            String pkg = activity().getPackageName();
            int resId = activity().getResources().getIdentifier(name, "string", pkg);
            if (resId != 0) {
                return activity().getString(resId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    public void updateOnMap(boolean withUpdates) {
        if (!isAttached() || activity().marrekriteLayer == null) {
            return;
        }
        MooringSpot marker = this;
        // The layer is changed on the UI thread. Passing false clears the whole layer, and the
        // contains check stops the same spot from being added twice.
        activity().runOnUiThread(() -> {
            if (withUpdates) {
                if (!activity().marrekriteLayer.contains(marker)) {
                    activity().marrekriteLayer.add(marker);
                }
            } else {
                activity().marrekriteLayer.clear();
            }
        });
    }
}
