/*
 * Wraps a two-letter code with a localized display name and a region row, so countries can be
 * sorted by name and grouped. Codes in specialCodes get their name from app string resources and
 * region -1. Every other code takes its country name from a Locale built with the app language,
 * then searches regionCodes for a row. Sorting through compareTo delegates to the case-insensitive
 * name comparison.
 */
package app.map2;

import de.valrovan.navship.components.LocaleHelper;

import android.app.Activity;

import de.valrovan.navship.R;

import java.util.Locale;

public class Country implements Comparable {
    /**
     * Each of these eight codes has its own branch in the constructor, so adding one here needs a
     * matching display-name branch there.
     */
    public static final String[] specialCodes = new String[]{"XO", "XN", "XM", "XB", "XA", "XI", "XP", "XC"};
    /**
     * The row index, not the code's position inside the row, becomes regionIndex; a code listed in
     * two rows takes the first row.
     */
    public static final String[][] regionCodes = new String[][]{
            {"ME", "EE", "LT", "LV", "FI", "BA", "BE", "HR", "AT", "PT", "BG", "DE", "TR", "ES", "RO", "CH", "FR", "LU", "UA", "AL", "GR", "BY", "GE", "IS", "CZ", "IE", "DK", "NL", "HU", "RU", "IT", "MT", "PL", "NO", "GB", "RS", "SI", "SK", "SE", "MD"},
            {"US", "CA", "MX", "PA", "NI", "SV", "CR", "HN", "GT"},
            {"BR", "GF", "VE", "PE", "CO", "EC", "SR", "GY", "CL", "UY", "PR", "BO", "AR"},
            {"SG", "KR", "MV", "IN", "BD", "KH", "MM", "MY", "KP", "PH", "ID", "JP", "LK", "TW", "TH", "VN", "IL", "SY", "LB", "AE", "SA", "QA"},
            {"AU", "NZ", "PG"},
            {"EG", "MG", "TN", "TZ", "UG", "ZA", "KE", "DZ", "MA", "LY", "MR", "SN", "GM", "GH", "MU"}
    };
    private double weight = 0;
    private String code;
    private String displayName;
    private int regionIndex;

    public Country(String isoCode, Activity a) {
        this.code = isoCode;

        // An X code outside specialCodes matches none of these branches and leaves displayName
        // null, which later makes compareByName throw.
        if (this.code.startsWith("X")) {
            if (this.code.equalsIgnoreCase("XA")) {
                this.displayName = a.getResources().getString(R.string.Afrika);
            }

            if (this.code.equalsIgnoreCase("XB")) {
                this.displayName = a.getResources().getString(R.string.antarctic);
            }

            if (this.code.equalsIgnoreCase("XN")) {
                this.displayName = a.getResources().getString(R.string.North_America);
            }

            if (this.code.equalsIgnoreCase("XC")) {
                this.displayName = a.getResources().getString(R.string.caribbean);
            }

            if (this.code.equalsIgnoreCase("XO")) {
                this.displayName = a.getResources().getString(R.string.Oceania);
            }

            if (this.code.equalsIgnoreCase("XI")) {
                this.displayName = a.getResources().getString(R.string.Indonesian_archipelago);
            }

            if (this.code.equalsIgnoreCase("XP")) {
                this.displayName = a.getResources().getString(R.string.pacific);
            }

            if (this.code.equalsIgnoreCase("XM")) {
                this.displayName = a.getResources().getString(R.string.mediterranean);
            }
        } else {
            Locale loc = new Locale(LocaleHelper.getLanguage(a), code);

            displayName = loc.getDisplayCountry();
        }

        // -2 marks a code found in no row and stays only if both the special check and the table
        // search fail. Example: "de" matches "DE" in row 0, giving 0, while "ZZ" keeps -2.
        regionIndex = -2;

        if (isSpecial()) {
            regionIndex = -1;
            return;
        }

        for (int i = 0; i < regionCodes.length; i++) {
            for (String regionCode : regionCodes[i]) {
                if (regionCode.equalsIgnoreCase(this.code)) {
                    regionIndex = i;
                    // break leaves only the inner loop; the check below stops the outer one.
                    break;
                }
            }

            if (regionIndex >= 0) {
                break;
            }
        }
    }

    public static String flagEmoji(Country country) {
        if (country.isSpecial()) {
            return "\uD83C\uDF0A";
        }

        int l = -127397; // negated offset from 'A' to REGIONAL INDICATOR SYMBOL LETTER A

        // Subtracting the negative offset adds 127397, so 'D' (68) becomes 127465, the regional
        // indicator for D; two such symbols side by side form a flag. The code needs at least two
        // characters.
        int codePoint1 = Character.codePointAt(country.code, 0) - l;
        int codePoint2 = Character.codePointAt(country.code, 1) - l;

        return new String(Character.toChars(codePoint1)) + new String(Character.toChars(codePoint2));
    }

    public void addWeight(double weight) {
        this.weight += weight;
    }

    /**
     * Compares lowercased display names; this object's name must be set or it throws, and the
     * other country's name must be non-null too.
     */
    public int compareByName(Country another) {
        if (displayName == null) {
            throw new IllegalArgumentException();
        }

        return displayName.toLowerCase().compareTo(another.getName().toLowerCase());
    }

    public int getRegionIndex() {
        return regionIndex;
    }

    @Override
    public int compareTo(Object another) {
        return this.compareByName((Country) another);
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.displayName;
    }

    public boolean isSpecial() {
        for (String specialCode : specialCodes) {
            if (specialCode.equalsIgnoreCase(code)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True for special codes (-1) and table hits (0 and up), false for -2.
     */
    public boolean isValidRegion() {
        return regionIndex >= -1;
    }
}
