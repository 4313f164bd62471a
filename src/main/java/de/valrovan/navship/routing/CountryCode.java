/*
 * Builds a country or sea-area entry from a two-letter code, resolving a display name and a region
 * category, and sums route distance for it. Codes in seaItems take their names from string
 * resources and get category -1. Other codes get a localized country name from java.util.Locale in
 * the language that LocaleHelper reports. Their category is the index of the first countryItems
 * row that lists them, and codes found nowhere keep -2, which isValid rejects. Entries sort by
 * lowercased name and can render a flag as regional indicator characters.
 */
package de.valrovan.navship.routing;

import android.app.Activity;

import de.valrovan.navship.R;
import de.valrovan.navship.components.LocaleHelper;
import de.valrovan.navship.progressing.Log;

import java.util.Locale;

public class CountryCode implements Comparable<CountryCode> {

    private double dist = 0d;
    private int category;
    private String name;
    private String code;
    /**
     * Codes that isOcean treats as marine areas; the constructor's name chain handles exactly
     * these eight.
     */
    public static final String[] seaItems = {"XO","XN","XM","XB","XA","XI","XP","XC"};
    /**
     * The row index is the category value, so reordering rows changes the category of every
     * country in them.
     */
    public static final String[][] countryItems = {{"ME","EE","LT","LV","FI","BA","BE","HR","AT","PT","BG","DE","TR","ES","RO","CH","FR","LU","UA","AL","GR","BY","GE","IS","CZ","IE","DK","NL","HU","RU","IT","MT","PL","NO","GB","RS","SI","SK","SE","MD"},//0 Europe
                                                  {"US","CA","MX","PA","NI","SV","CR","HN","GT"},//1 NorthAmerica
                                                  {"BR","GF","VE","PE","CO","EC","SR","GY","CL","UY","PR","BO","AR"},//2 SouthAmerica
                                                  {"SG","KR","MV","IN","BD","KH","MM","MY","KP","PH","ID","JP","LK","TW","TH","VN","IL","SY","LB","AE","SA","QA"},//3 Asia
                                                  {"AU","NZ","PG"},//4 Australia
                                                  {"EG","MG","TN","TZ","UG","ZA","KE","DZ","MA","LY","MR","SN","GM","GH","MU"}};//5 Africa

    public CountryCode(final String code, final Activity activity) {
        this.code = code;
        // Any code starting with "X" takes this branch, so an X-code other than the eight handled
        // here keeps a null name and compareTo then throws when it is the receiver.
        if (this.code.startsWith("X")) {//marine area
            if (this.code.equalsIgnoreCase("XA")) {//Arctic
                this.name = activity.getResources().getString(R.string.XA);
            }
            if (this.code.equalsIgnoreCase("XB")) {//Black sea
                this.name = activity.getResources().getString(R.string.XB);
            }
            if (this.code.equalsIgnoreCase("XN")) {//North atlantic ocean
                this.name = activity.getResources().getString(R.string.XN);
            }
            if (this.code.equalsIgnoreCase("XC")) {//Central Northern America
                this.name = activity.getResources().getString(R.string.XC);
            }
            if (this.code.equalsIgnoreCase("XO")) {//Central Atlantic ocean
                this.name = activity.getResources().getString(R.string.XO);
            }
            if (this.code.equalsIgnoreCase("XI")) {//Indic
                this.name = activity.getResources().getString(R.string.XI);
            }
            if (this.code.equalsIgnoreCase("XP")) {//Pazific
                this.name = activity.getResources().getString(R.string.XP);
            }
            if (this.code.equalsIgnoreCase("XM")) {//Mediterrn
                this.name = activity.getResources().getString(R.string.XM);
            }
        } else {
            // For "DE" this gives that country's name in the user's chosen language; the Locale
            // constructor does not check that the code is real.
            this.name = new Locale(LocaleHelper.getLanguage(activity), this.code).getDisplayCountry();
        }

        Log.e("navshipcountrycodes", this.code + " -> " + this.name);
        // -2 means not found, and it stays unless a countryItems row lists the code.
        this.category = -2;
        if (!isOcean()) {
            for (int i = 0; i < countryItems.length; i++) {
                for (String item : countryItems[i]) {
                    if (item.equalsIgnoreCase(this.code)) {
                        this.category = i;
                        break;
                    }
                }
                // Ends the outer loop once the inner loop has matched, so the first row that lists
                // the code wins.
                if (this.category >= 0) {
                    break;
                }
            }
        } else {
            this.category = -1;
        }
    }

    public double getDist() {
        return dist;
    }

    /**
     * Adds to the running total instead of replacing it, so repeated calls sum up; the total
     * starts at 0.
     */
    public void addDist(final double dist) {
        this.dist += dist;
    }

    public String getCode() {
        return this.code;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * True for ocean codes (-1) and listed countries (0 to 5), false for unlisted codes (-2).
     */
    public boolean isValid() {
        return (this.category >= -1);
    }

    public int getCategory() {
        return this.category;
    }

    public static String getUnicodeFlag(final CountryCode cc) {
        if (cc.isOcean()) {
            return "\uD83C\uDF0A";
        } else {
            // Maps A–Z onto regional indicator symbols, so "DE" gives 'D' 0x44 - 0x41 + 0x1F1E6 =
            // 0x1F1E9 and 'E' gives 0x1F1EA; the code needs at least two uppercase letters.
            int firstLetter = Character.codePointAt(cc.code, 0) - 0x41 + 0x1F1E6;
            int secondLetter = Character.codePointAt(cc.code, 1) - 0x41 + 0x1F1E6;
            return new String(Character.toChars(firstLetter)) +
                    new String(Character.toChars(secondLetter));
        }
    }

    public boolean isOcean() {
        for (String item : seaItems) {
            if (item.equalsIgnoreCase(this.code)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int compareTo(final CountryCode c) {
        if (this.name == null) {
            throw new IllegalArgumentException();
        }
        // Compares lowercased names; the argument's name must also be non-null.
        return this.name.toLowerCase().compareTo(c.getName().toLowerCase());
    }

}
