/*
 * Holds the app's user settings as static fields shared across the whole process, and moves them
 * between memory, a one-line settings file and the preference screen. setActivity must run first,
 * because almost every method reaches the main activity through a weak reference and does nothing
 * when that reference is absent or has been collected. saveSettings writes each value followed by
 * a '#', and loadSettings reads them back in the same order, skipping placeholder slots. The
 * language is kept in its own file, handled by loadLanguage and saveLanguage. The nested fragment
 * seeds each switch from the statics; on a change it writes the field back and calls
 * saveAndRefresh, which saves the file and asks the activity to apply the settings.
 */
package de.valrovan.navship.settings;

import com.google.android.gms.maps.GoogleMap;
import de.valrovan.navship.components.LocaleHelper;
import app.map.MapUtils;
import app.map.AppLog;
import app.map.AppState;
import app.map2.Route;



import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ColorPreferenceCategory;
import de.valrovan.navship.dialogs.ColorSwitchPreference;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.SeekBarPreference;
import de.valrovan.navship.dialogs.TextPreference;
import de.valrovan.navship.services.AnchorWatchService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Scanner;

import marker.render.FontOverride;

/**
 * The class itself is a PreferenceFragment whose only own override reports the closing of the
 * settings screen. The settings live in its static members, and the nested
 * GeneralPreferenceFragment builds the screen that edits them.
 */
public class General extends PreferenceFragment{
    /**
     * Every field here is static, so one copy is shared by the whole process. The initializers are
     * the values in force until loadSettings overwrites the ones it finds in the file. A missing
     * or outdated file leaves them untouched.
     */
    public static boolean autozoom = true, autoUpdate, magnetometer = true, gpsDirection, hugeSymbols, showSlipways;
    public static boolean resetRequired = false, sprit = false, marrekriteEnabled = false, settingsOutdated = false;
    public static boolean disclaimerPending = true, speedLimit = true, tilt = true, showLabels = true;
    public static boolean mapTypeSatellite, compatibleMode, visualizeWaterways, useRiverFlood = true, markerEnvironment = true;
    public static boolean showWeatherLayer = false, showShipMarks = true, showVtgs = true, offline, useSecondPath = false, hdSeamarkLayer = true;
    public static boolean showHeights = true, showNfbs = true, showWind = false, wearOsSupport = false, soundEnabled = true, showPegel = false;
    public static boolean showEnvironment = false, preventRouteProhibited = true, showAllMarkersOnMap = true, usedPremiumGift;
    public static boolean useLegacyMapsRenderer, showNameLayers = true, samsungBugfix, showAmenities=true;
    public static boolean useSea = true, useLower, useCoast = true, useNauticalMiles, freshUpdated = true, consumptionTime, useImperialUnits, useBinnen = true;
    public static boolean useRoutePlanner, showNoaa, showBsh, askedForRating, firstStart = true, showGpsTrack, useFirebase = true;
    public static boolean showTrackLayer, showBerths, showMarinas = true, showMilestones = true;
    /**
     * statisticDistance and statisticStarts are saved and loaded and are shown on the settings
     * screen, the distance through AppState.formatDistance. saveSettings does not write
     * routeLength.
     */
    public static double statisticDistance, routeLength;
    /**
     * settingsVersion receives the second field of the settings file, and saveSettings fills that
     * slot from the activity's routeStep. saveSettings writes firstStartTestPeriod but not
     * lastStatusCode.
     */
    public static int settingsVersion = 0, statisticStarts, lastStatusCode, firstStartTestPeriod;
    /**
     * updateCycle stays empty until the settings fragment's onCreate replaces an empty value with
     * the first entry of the update-cycle array. mapType holds whatever string the map-type list
     * preference delivers.
     */
    public static String updateCycle = "", mapType = "Standard";
    /**
     * This field starts at 0,0. loadSettings always replaces it with a new LatLng, using 0 for any
     * coordinate the file does not contain.
     */
    public static LatLng gpsPosition = new LatLng(0,0);
    /**
     * Both home-harbor coordinates start at 0.0, and resetHomeHarbor sets them back to these same
     * values.
     */
    public static double homeHarborLat = 0.0;
    public static double homeHarborLng = 0.0;
    public static int lastSyncCount = 0;
    /**
     * The debug report shows this value rounded to whole meters. saveSettings does not write it.
     */
    public static float gpsAccuracy;
    /**
     * An empty value means no language was read. loadLanguage replaces it with the device language
     * and then saves the result.
     */
    public static String language = "";
    /**
     * premiumToken is stored in the settings file. getDebugInfoHtml shows only its last five
     * characters, and only when it is longer than ten.
     */
    public static String premiumToken = "", secondTilePath = "";
    /**
     * acceptedAgbVersion is loaded from the settings file and is only ever checked through
     * isAgbAccepted.
     */
    public static String lastUpdate = "2017-01-01", acceptedAgbVersion = "";
    public static String currency = "€", lastLocationName = "";
    /**
     * Both values are saved as integers. The price seek bar has a minimum of 1, and
     * floodgateWaitMinutes is shown in summaries as "<n> min".
     */
    public static int price = 180, floodgateWaitMinutes=20;
    /**
     * The weak reference keeps this static holder from keeping the activity alive. Every
     * activity-dependent method first checks it through hasMainActivity.
     */
    private static WeakReference<MainActivity> me = null;
    public static boolean showQuickHelp = true, showFloodgates = true;
    public static boolean warningModeEnabled, warningModePending, alternativeLayout, seaMarksBlocked, detailedPanel, useLocalSearch;
    public static boolean showRouteInfo = true, tideRestricted, trialNoticeShown, showCampsites = true, showShorePower = true, showParking = true;
    public static boolean showDepths, showBridges, autoRotate, showTraffic, showTides;
    /**
     * saveSettings writes none of stage, routeLimitLevel or the flags declared below, so the file
     * keeps no trace of them.
     */
    public static int stage, routeLimitLevel;
    /** Route drawing: what stays on the map and which kinds of points along a route stand out. */
    public static boolean keepOverlays = true, showRouteNames = true, markObstacles = true, highlightNearby = true;
    public static boolean highlightLines = true, highlightLabels = true, highlightCircles = true, highlightFacilities = true;
    public static boolean highlightKmMarkers = true, highlightBerths = true, highlightPorts = true, highlightRivers = true;
    /** Route planning: the boat's size is checked against the waterways unless boat routing is off. */
    public static boolean checkBoatRestrictions = true, boatRoutingDisabled = false, countriesChosen = false;

    /**
     * disable options, that are only available on premium
     */
    public static void disablePremiumOnlyOptions() {
        // This only clears flags and saves nothing. A caller that wants the change kept must call
        // saveSettings or saveAndRefresh afterwards. Without a live activity the premium state
        // cannot be asked for, so all three flags stay as they are.
        if(hasMainActivity()){
            if(showWind && !getMainActivity().isPremiumActive()){
                showWind = false;
                AppLog.debug("navshipwind", "disabled after");
            }
            if(showPegel && !getMainActivity().isPremiumActive()){
                showPegel = false;
            }
            if(sprit && !getMainActivity().isPremiumActive()){
                sprit = false;
            }
        }
    }

    public static boolean isAgbAccepted() {
        // The check compares against one fixed version tag, ignoring case. Any other stored value
        // reads as not accepted, including one written for a different tag.
        return acceptedAgbVersion.equalsIgnoreCase("v2.0_on_17.03.2025");
    }

    private static boolean hasMainActivity() {
        // Both checks are needed. The reference is null until setActivity runs, and the referent
        // is cleared once the activity is garbage collected.
        return me != null && me.get() != null;
    }

    private static MainActivity getMainActivity() {
        // This assumes hasMainActivity was checked just before. It dereferences me directly, so
        // calling it before setActivity throws.
        return me.get();
    }

    public static void saveAndRefresh() {
        // The file is written before the activity applies the settings. Without an activity,
        // saveSettings also returns without writing, so nothing happens at all.
        saveSettings();
        if(hasMainActivity()){
            getMainActivity().applySettings();
        }
    }

    /**
     * This package-private alias lets the nested fragment ask whether the activity reference is
     * live before using it.
     */
    static boolean isReady() {
        return hasMainActivity();
    }

    private static GoogleMap getMapController() {
        // There is no null check on the reference here. The only caller, getDebugInfoHtml, tests
        // hasMainActivity first and also handles a null mapView.
        return me.get().mapView;
    }

    private static void writeBoolean(FileOutputStream fileOutput, boolean value)
    {
        // Booleans are written as "true" or "false", which are exactly the forms
        // Boolean.parseBoolean reads back in loadSettings.
        writeString(fileOutput, String.valueOf(value));
    }

    private static void writeDouble(FileOutputStream fileOutput, double value)
    {
        // String.valueOf gives text such as "52.5". loadSettings parses it back with
        // Double.parseDouble, or with Float.parseFloat for the GPS coordinates.
        writeString(fileOutput, String.valueOf(value));
    }

    private static void writeInt(FileOutputStream fileOutput, int value)
    {
        writeString(fileOutput, String.valueOf(value));
    }

    private static void writeString(FileOutputStream fileOutput, String value)
    {
        try {
            // Each value goes through MyBoat.removeDelimiter before its '#' terminator is added.
            // loadSettings splits on '#', so a value that still held one would shift every later
            // field. Failures are caught per value, so the remaining writes are still attempted.
            fileOutput.write((MyBoat.removeDelimiter(value)+"#").getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * load the application language
     */
    public static void loadLanguage(){
        // Without a live activity there is no file path, and language keeps its current value.
        if(hasMainActivity()){
            //load language
            File file = new File(getMainActivity().languageFilePath);
            if(file.exists())
            {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                    // Only the first line of the language file is read. saveLanguage writes the
                    // name with no line break.
                    String line = reader.readLine();
                    reader.close();
                    Scanner sc = new Scanner(line);

                    // The Scanner splits on whitespace, so only the first word is taken. Every
                    // name known to toLanguageName is a single word. An empty line leaves the
                    // previous value in place.
                    if(sc.hasNext()) language = sc.next();
                    sc.close();
                } catch (Exception ex) {
                    // On a read failure language keeps its previous value. If that value is empty,
                    // the device-language fallback below still runs.
                    ex.printStackTrace();
                }
            }
            else {
                // A missing file clears the language, which forces the fallback below.
                language = "";
            }

            //check, if language is set, otherwise fall back to the device language
            if(language.equalsIgnoreCase ("")) {
                String code;
                if (hasMainActivity()) {
                    code = LocaleHelper.getLanguage(getMainActivity());
                } else {
                    code = "en";
                }
                // toLanguageName lowercases the code first, so a device code of "DE" also yields
                // "Deutsch".
                language = toLanguageName(code);
                General.saveLanguage();
                AppLog.error("navshiplang", "LANGUAGE SET TO DEFAULT: " + language + ", " + code);
            }
        }
    }

    /**
     * load application settings of user
     */
    public static void loadSettings(){
        if(hasMainActivity()){
            // settingsFilePath comes from the activity. It is the same path saveSettings writes
            // to.
            File file = new File(getMainActivity().settingsFilePath);
            // With no file there is nothing to parse. resetRequired is raised and every field
            // keeps its initializer.
            if(!file.exists())
            {
                resetRequired = true;
                return;
            }

            try
            {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                // saveSettings writes the whole settings record on a single line, so one readLine
                // gets all of it.
                String line = reader.readLine();
                reader.close();
                Scanner sc = new Scanner(line);

                // '#' is the terminator that writeString appends after every value.
                sc.useDelimiter("#");

                // This number must equal curSaveVersion in saveSettings and the SETTINGS_ID
                // printed in getDebugInfoHtml. A file that starts with a lower number, such as
                // "6#...", sets both flags and returns before any other field is read.
                int curSaveVersion = 7;
                int cv = Integer.parseInt(sc.next());
                if (cv < curSaveVersion) {
                    resetRequired = true;
                    settingsOutdated = true;
                    sc.close();
                    return;
                }

                // The second field has no hasNext guard. A file holding only the version token
                // throws here, and the catch below leaves every field unchanged.
                settingsVersion = Integer.parseInt(sc.next());
                // Each later read is guarded by hasNext, so a shorter file written before more
                // fields were added still loads, and the missing trailing fields keep their
                // current values. Boolean.parseBoolean never throws and turns anything but "true",
                // in any case, into false.
                if (sc.hasNext()) useSea = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) useCoast = Boolean.parseBoolean(sc.next());
                // A bare sc.next() consumes a placeholder slot that saveSettings fills with a
                // fixed value. Without it, every following field would be read one position early.
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) showShipMarks = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) useBinnen = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) showFloodgates = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) disclaimerPending = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) useLower = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) firstStart = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) autoUpdate = Boolean.parseBoolean(sc.next());
                // lastUpdate and updateCycle are kept as raw strings. No format is checked here.
                if (sc.hasNext()) lastUpdate = sc.next();
                if (sc.hasNext()) freshUpdated = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) updateCycle = sc.next();
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) offline = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) secondTilePath = sc.next();
                if (sc.hasNext()) useSecondPath = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) {
                    // Integer.parseInt throws on text that is not a number. The catch then leaves
                    // this field and all later fields unread.
                    statisticStarts = Integer.parseInt(sc.next());
                }
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) showVtgs = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) {
                    statisticDistance = Double.parseDouble(sc.next());
                }
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) autozoom = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) mapTypeSatellite = Boolean.parseBoolean(sc.next());
                // Missing coordinates stay 0, so a file that ends before them still gives
                // gpsPosition a value of 0,0.
                float lat = 0;
                float lng = 0;
                if (sc.hasNext()) {
                    lat = Float.parseFloat(sc.next());
                }
                if (sc.hasNext()) {
                    lng = Float.parseFloat(sc.next());
                }

                gpsPosition = new LatLng(lat, lng);
                if (sc.hasNext()) useNauticalMiles = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) askedForRating = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) speedLimit = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) magnetometer = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) tilt = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) {
                    showWind = Boolean.parseBoolean(sc.next());
                }
                // The loaded wind flag is logged. disablePremiumOnlyOptions may clear it later if
                // premium is not active.
                AppLog.debug("navshipwind", "LOAD WIND: "+showWind);

                if (sc.hasNext()) showPegel = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) sprit = Boolean.parseBoolean(sc.next());

                if (sc.hasNext()) mapType = sc.next();

                if (sc.hasNext()) sc.next();

                if (sc.hasNext()) useFirebase = Boolean.parseBoolean(sc.next());
                // The stored text is what isAgbAccepted compares against.
                if (sc.hasNext()) acceptedAgbVersion = sc.next();

                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) sc.next();

                if (sc.hasNext()) showNfbs = Boolean.parseBoolean(sc.next());

                if (sc.hasNext()) soundEnabled = Boolean.parseBoolean(sc.next());

                if (sc.hasNext()) showHeights = Boolean.parseBoolean(sc.next());

                if (sc.hasNext()) showNameLayers = Boolean.parseBoolean(sc.next());

                if (sc.hasNext()) homeHarborLat = Double.parseDouble(sc.next());
                if (sc.hasNext()) homeHarborLng = Double.parseDouble(sc.next());

                if (sc.hasNext()) showQuickHelp = Boolean.parseBoolean(sc.next());

                if (sc.hasNext()) wearOsSupport = Boolean.parseBoolean(sc.next());

                if (sc.hasNext()) usedPremiumGift = Boolean.parseBoolean(sc.next());

                if (sc.hasNext()) showWeatherLayer = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) showMarinas = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) preventRouteProhibited = Boolean.parseBoolean(sc.next());
                // The token is read as text with no checks.
                if (sc.hasNext()) premiumToken = sc.next();
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) useRiverFlood = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) marrekriteEnabled = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) showSlipways = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) compatibleMode = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) visualizeWaterways = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) showBerths = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) markerEnvironment = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) showNoaa = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) showAllMarkersOnMap = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) sc.next();
                if (sc.hasNext()) showBsh = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) hdSeamarkLayer = Boolean.parseBoolean(sc.next());
                // Integer fields such as firstStartTestPeriod, floodgateWaitMinutes and price are
                // parsed with Integer.parseInt. A malformed one stops all parsing at that point.
                if (sc.hasNext()) firstStartTestPeriod = Integer.parseInt(sc.next());
                if (sc.hasNext()) lastLocationName = sc.next();
                if (sc.hasNext()) gpsDirection = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) showMilestones = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) hugeSymbols = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) showLabels = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) floodgateWaitMinutes = Integer.parseInt(sc.next());
                if (sc.hasNext()) {
                    consumptionTime = Boolean.parseBoolean(sc.next());
                }
                if (sc.hasNext()) useImperialUnits = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) price = Integer.parseInt(sc.next());
                // currency is stored with its delimiter removed, so it comes back as a single
                // token.
                if (sc.hasNext()) currency = sc.next();
                if (sc.hasNext()) useLegacyMapsRenderer = Boolean.parseBoolean(sc.next());
                if (sc.hasNext()) samsungBugfix = Boolean.parseBoolean(sc.next());

                // A saved true here forces one reset and is cleared in memory. The next
                // saveSettings then writes false, so the following load does not reset again.
                if(freshUpdated) {
                    resetRequired = true;
                    freshUpdated = false;
                }

                // The scanner is closed only on this success path and on the outdated-version
                // return above.
                sc.close();
            }
            catch (Exception ex)
            {
                // Any exception ends parsing. Fields read before the failure keep their new
                // values, and the rest keep their previous ones.
                ex.printStackTrace();
            }
        }
    }
    public static void setActivity(MainActivity activity) {
        // This replaces any earlier reference. It must run before loadSettings, loadLanguage or
        // saveSettings can do anything.
        me = new WeakReference<>(activity);
    }
    @Override
    public void onDestroy() {
        // When the fragment is destroyed, the activity is told the settings screen is closed, but
        // only if the activity is still alive.
        super.onDestroy();
        if(hasMainActivity()){
            getMainActivity().setSettingsOpen(false);
        }
    }

    /**
     * convert the language into the code that the system can parse
     * @param language the language like "English" or "Deutsch"
     * @return the language code
     */
    public static String toLanguageCode(String language)
    {
        // default is grouped with "English", so any name not listed, such as "Suomi", returns
        // "en". Matching is exact and case-sensitive, unlike the lowercased lookup in
        // toLanguageName.
        switch(language)
        {
            default:
            case "English":
                return "en";

            case "Deutsch":
                return "de";

            case "Español":
                return "es";

            case "Polskie":
                return "pl";

            case "Svenska":
                return "sv";

            case "Français":
                return "fr";

            case "Italiano":
                return "it";

            case "Nederlands":
                return "nl";

            case "русский":
                return "ru";

            case "Dansk":
                return "da";

            case "Norsk":
                return "no";

            case "Română":
                return "ro";
        }
    }

    /**
     * convert the language code that the system can parse into the language
     * @param code the language code
     * @return the language like "English" or "Deutsch"
     */
    private static String toLanguageName(String code)
    {
        // The code is lowercased before matching, so "DE" and "de" both give "Deutsch". Unknown
        // codes fall to English. The twelve pairs mirror toLanguageCode, so each listed name
        // survives a round trip through code and back.
        switch (code.toLowerCase()) {
            default:
            case "en":
                return "English";

            case "de":
                return "Deutsch";

            case "es":
                return "Español";

            case "pl":
                return "Polskie";

            case "sv":
                return "Svenska";

            case "fr":
                return "Français";

            case "it":
                return "Italiano";

            case "nl":
                return "Nederlands";

            case "ru":
                return "русский";

            case "da":
                return "Dansk";

            case "no":
                return "Norsk";

            case "ro":
                return "Română";
        }
    }

    private static String getAppBuildDate(Context context) {
        try {
            if(hasMainActivity()){
                // The Context argument supplies the PackageManager, while the package name is
                // taken from the activity.
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getMainActivity().getPackageName(), 0);
                // The time reported is the last-modified time of the installed package file at
                // sourceDir.
                long time = new File(applicationInfo.sourceDir).lastModified();
                return new Date(time).toLocaleString();
            }
        } catch (Exception e) {
            AppLog.error("navshiperrorsub", "Err date: "+e.getMessage());
            e.printStackTrace();
        }
        // An HTML-marked placeholder is returned when there is no activity or the lookup throws,
        // so the report always has a value.
        return "<i>Unknown</i>";
    }

    public static void setHomeHarbor(LatLng position) {
        // The coordinates change in memory even without an activity. They are saved and applied
        // only when one is live, and pending state is cleared first.
        homeHarborLat = position.latitude;
        homeHarborLng = position.longitude;
        if(hasMainActivity()){
            getMainActivity().clearPending();
            saveAndRefresh();
        }
    }

    public static void resetHomeHarbor() {
        // These are the same 0.0 values the fields start with. As with setHomeHarbor, saving
        // happens only with a live activity.
        homeHarborLat = 0.0;
        homeHarborLng = 0.0;
        if(hasMainActivity()){
            getMainActivity().clearPending();
            saveAndRefresh();
        }
    }

    public static String getDebugInfoHtml() {
        // The report is assembled as one HTML string. Sections that need the activity are skipped
        // or replaced with a notice when it is gone.
        String info = "---" + "<h4>USER INFO</h4>";

        if(hasMainActivity()){
            info += "<b>Username</b>: " + getMainActivity().accountSettings.username + "<br>";
        }
        else{
            info += "<b>Username</b>: Invalid Instance of User<br>";
        }

        String token = "<i>not set</i>";
        // Only tokens longer than ten characters are shown, masked to the last five. For example,
        // "abcdefghijkl" becomes "*****hijkl". Shorter tokens, including an empty one, print as
        // not set.
        if (General.premiumToken.length() > 10)
        {
            token = General.premiumToken;
            token = "*****" + token.substring(token.length() - 5);
        }

        info += "<b>Token</b>: " + token + "<br>";
        if(hasMainActivity()){
            // The label text is printed with the activity's gpsProvider2 and routeStep fields as
            // they stand.
            info += "<b>App version</b>: " + me.get().gpsProvider2 + " (" + me.get().routeStep + ")" + "<br>";
            info += "<b>Version from</b>: " + getAppBuildDate(me.get()) + "<br>";
            info += "<b>Premium</b>: " + getMainActivity().isPremiumActive() + "<br>";
        }

        info += "<br><h4>DEVICE INFO</h4>";
        info += "<b>Android version</b>: " + Build.VERSION.RELEASE + " (" + Build.VERSION.CODENAME + ", " + Build.VERSION.SDK_INT + ")" + "<br>";
        info += "<b>Device model</b>: " + Build.MANUFACTURER + ", " + Build.BRAND + " (" + Build.MODEL + ")" + "<br>";
        if(hasMainActivity()){
            // The raw value is divided by 10000, rounded, then divided by 100, which keeps two
            // decimals of the value over one million. For example, 4,123,456 becomes 412 and then
            // 4.12.
            info += "<b>Available RAM on device</b>: " + (Math.round(getMainActivity().getTotalMemory() / 10000L)) / 100.0f + " GB" + "<br>";
            info += "<b>Free RAM on device</b>: " + (Math.round(getMainActivity().getAvailableMemory() / 10000L)) / 100.0f + " GB" + "<br>";
            info += "<b>Activated performance mode</b>: " + getMainActivity().hasRemainingFeatures() +"<br><br>";
        }
        info += "<h4>PREMIUM INFO</h4>";
        if (hasMainActivity())
        {
            info += "<b>Premium coupon</b>: " + getMainActivity().accountSettings.plan + "<br>";
            info += "<b>Premium coupon validity</b>: " + getMainActivity().accountSettings.couponValidUntil + "<br>";
            info += "<b>Premium account validity</b>: " + getMainActivity().accountSettings.accountValidUntil + "<br><br>";
        }
        else{
            info += "<b>Failed</b>: Invalid instance<br><br>";
        }
        info += "<h4>GPS DATA</h4>";
        info += "<b>GPS accuracy</b>: " + Math.round(gpsAccuracy) + "m" + "<br>";
        info += "<b>GPS position</b>: " + gpsPosition.toString() + "<br>";
        // The camera target is read only when both the activity and its mapView exist. Otherwise
        // "Unknown" is printed.
        info += "<b>Map position</b>: " + ((!hasMainActivity() || getMapController() == null) ? "Unknown" : getMapController().getCameraPosition().target) + "<br><br>";
        info += "<h4>ROUTING</h4>";
        if (hasMainActivity()){
            // "YES" requires both a router and a last calculated route.
            info += "<b>ACTIVE ROUTE CALCULATED</b>: " + ((getMainActivity().router != null && getMainActivity().router.getLastCalculatedRoute() != null) ? "YES" : "NO") + "<br>";
            info += "<b>START MARKER</b>: " + (getMainActivity().boatMarker != null ? getMainActivity().boatMarker.getPosition() : "<i>not set</i>") + "<br>";
            info += "<b>END MARKER</b>: " + (getMainActivity().targetMarker != null ? getMainActivity().targetMarker.getPosition() : "<i>not set</i>") + "<br>";
            // Via markers are numbered from 0, in list order.
            if (getMainActivity().markerList != null && !getMainActivity().markerList.isEmpty()) {
                for (int i = 0; i < getMainActivity().markerList.size(); i++) {
                    info += "<b>VIA MARKER #" + i + "</b>: " + getMainActivity().markerList.get(i).getPosition() + "<br>";
                }
            }
            info += "<br>";
        }
        info += "<h4>USER SETTINGS</h4>";
        // This literal must track curSaveVersion in saveSettings and loadSettings.
        info += "SETTINGS_ID: " + 7 + "<br>";
        info += "WAIT_FLOODGATE: " + floodgateWaitMinutes + "<br>";
        info += "USE_SEA: " + useSea + "<br>";
        info += "USE_COAST: " + useCoast + "<br>";
        info += "SHOW_SHIPPING_MARKS: " + showShipMarks + "<br>";
        info += "SHOW_NOAA: " + showNoaa + "<br>";
        info += "SHOW_BSH: " + showBsh + "<br>";
        info += "USE_BINNEN: " + useBinnen + "<br>";
        info += "SHOW_FLOODGATES: " + showFloodgates + "<br>";
        info += "DISCLAIMER: " + disclaimerPending + "<br>";
        info += "USE_LOWER: " + useLower + "<br>";
        info += "FIRST_START: " + firstStart + "<br>";
        info += "AUTO_UPDATE: " + autoUpdate + "<br>";
        info += "LAST_UPDATE: " + lastUpdate + "<br>";
        info += "FRESH_UPDATED: " + freshUpdated + "<br>";
        info += "UPDATE_CYCLE: " + updateCycle + "<br>";
        info += "OFFLINE: " + offline + "<br>";
        info += "SECOND_TILE_PATH: " + secondTilePath + "<br>";
        info += "SECOND_PATH: " + useSecondPath + "<br>";
        info += "STATISTIC_STARTS: " + statisticStarts + "<br>";
        info += "SHOW_VTGS: " + showVtgs + "<br>";
        info += "STATISTIC_DISTANCE: " + statisticDistance + "<br>";
        info += "AUTOZOOM: " + autozoom + "<br>";
        info += "MAPTYPE_SATELLITE: " + mapTypeSatellite + "<br>";
        info += "USE_NAUTICAL_MILES: " + useNauticalMiles + "<br>";
        info += "ASKED_FOR_RATING: " + askedForRating + "<br>";
        info += "SPEED_LIMIT: " + speedLimit + "<br>";
        info += "MAGNETOMETER: " + magnetometer + "<br>";
        info += "TILT: " + tilt + "<br>";
        info += "WIND: " + showWind + "<br>";
        info += "PEGEL: " + showPegel + "<br>";
        info += "SPRIT: " + sprit + "<br>";
        info += "MAP_TYPE: " + mapType + "<br>";
        info += "USE_FIREBASE: "+useFirebase+"<br>";
        info += "ACCEPTED_AGB_VERSION: "+acceptedAgbVersion+"<br>";
        info += "SHOW_NFBS: "+showNfbs+"<br>";
        info += "SOUND_ENABLED: "+soundEnabled+"<br>";
        info += "SHOW_HEIGHTS: "+showHeights+"<br>";
        info += "SHOW_NAME_LAYERS: "+showNameLayers+"<br>";
        info += "HOME_HARBOR_LAT: "+homeHarborLat+"<br>";
        info += "HOME_HARBOR_LNG: "+homeHarborLng+"<br>";
        info += "SHOW_QUICK_HELP: "+showQuickHelp+"<br>";
        info += "WEAR_OS_SUPPORT: "+wearOsSupport+"<br>";
        info += "USED_PREMIUM_GIFT: "+usedPremiumGift+"<br>";
        info += "SHOW_WEATHER_LAYER: "+showWeatherLayer+"<br>";
        info += "SHOW_MARINAS: "+showMarinas+"<br>";
        info += "SHOW_SLIPWAYS: "+showSlipways+"<br>";
        info += "SHOW_BERTHS: "+showBerths+"<br>";
        info += "SHOW_MILESTONES: "+showMilestones+"<br>";
        info += "MARKER_ENVIRONMENT: "+markerEnvironment+"<br>";
        info += "SHOW_ENVIRONMENT: "+showEnvironment+"<br>";
        info += "SHOW_ALL_MARKERS_ON_MAP: "+showAllMarkersOnMap+"<br>";
        info += "PREVENT_ROUTE_PROHIBITED: "+preventRouteProhibited+"<br>";
        info += "USE_RIVER_FLOOD: "+useRiverFlood+"<br>";
        info += "MARREKRITE: "+marrekriteEnabled+"<br>";
        info += "COMPATIBLE_MODE: "+compatibleMode+"<br>";
        info += "HD_SEAMARK_LAYER: "+hdSeamarkLayer+"<br>";
        info += "FIRST_START_TEST_PERIOD: "+firstStartTestPeriod+"<br>";
        info += "LAST_LOC_NAME: "+lastLocationName+"<br>";
        info += "GPS_DIRECTION: "+gpsDirection+"<br>";
        info += "HUGE_SYMBOLS: "+hugeSymbols+"<br>";
        info += "CONSUMPTION_TIME: "+consumptionTime+"<br>";
        info += "CURRENCY: "+currency+"<br>";
        info += "PRICE: "+price+"<br>";
        info += "USE_LEGACY_MAPS_RENDERER: "+useLegacyMapsRenderer+"<br>";
        if(hasMainActivity()){
            // The activity's isSatellite value is printed under this label as it stands.
            info += "IS_TRULY_USING_LEGACY_RENDER: "+getMainActivity().isSatellite + "<br>";
            info += "GOOGLE_PLAY_SERVICES_VERSION: "+getMainActivity().getPlayServicesVersion() + "<br>";
        }
        info += "SAMSUNG_BUGFIX: "+samsungBugfix+"<br>";
        info += "USE_IMPERIAL_UNITS: "+useImperialUnits+"<br><br>";

        info += "<h4>AIS SETTINGS</h4>";
        // The AIS values are read from AISSettings statics and do not need the activity.
        info += "AIS_ACTIVE: " + AISSettings.aisActive + "<br>";
        info += "AIS_IP: " + AISSettings.aisHost + "<br>";
        info += "AIS_PORT: " + AISSettings.aisPort + "<br>";
        info += "CHARSET: " + AISSettings.charset + "<br>";
        info += "VISUALIZE_SHIPS: " + AISSettings.visualizeShips + "<br>";
        info += "REMOVE_ANCHORING_SHIPS: " + AISSettings.removeAnchoringShips + "<br>";
        info += "LAST_AIS: " + AISSettings.lastMessage + "<br>";
        info += "LAST_STATE_TIME: " + AISSettings.lastMessageTime + "<br>";
        if(hasMainActivity()){
            info+="AIS_SETTINGS_PATH: " + getMainActivity().aisSettingsPath + "<br>";
        }
        info += "<br>";

        info += "<h4>ANCHOR ALERT SETTINGS</h4>";
        // The anchor-watch values come from AnchorWatchService statics.
        info += "ACTIVATED: " + AnchorWatchService.hasAnchorPosition + "<br>";
        info += "CAN_CLOSE: " + AnchorWatchService.alarmCanClose + "<br>";
        info += "WATCH_DRIFT: " + AnchorWatchService.alarmDistance + "<br>";
        info += "WATCH_INTERVAL: " + AnchorWatchService.intervalMinutes + "<br>";
        info += "PLAY_RINGTONE: " + AnchorWatchService.useDefaultAlarm + "<br><br>";

        info += "<h4>AREAS</h4>";
        // This section needs both the activity and its router.
        if(!hasMainActivity() || getMainActivity().router ==null){
            info += "Invalid route system detected<br>";
        }
        else {
            // Commas get a following space. Braces are stripped from the disabled list.
            info += "ENABLED: " + getMainActivity().router.buildCountryString().replace(",", ", ");
            info += "<br>DISABLED: " + getMainActivity().router.countryStatusString().replace("{", "").replace("}", "") + "<br><br>";
        }

        // The boat section is built by MyBoat.
        info += MyBoat.buildBoatDataHtml() + "<br>";

        info += "<h4>SYSTEM ERROR LOG</h4>";
        // Entries are numbered from 1 in iteration order. Null and empty logs both print the
        // placeholder line.
        if (AppLog.entries != null && !AppLog.entries.isEmpty()) {
            int l = 1;
            for (String i : AppLog.entries) {
                info += l + " - " + i + "<br>";
                l++;
            }
        } else {
            info += "<i>No system errors logged</i><br>";
        }
        info += "<br>";

        info += "<h4>AIS ERROR LOG</h4>";
        // The AIS messages are listed the same way as the system log, numbered from 1.
        if (AISSettings.recentMessages != null && !AISSettings.recentMessages.isEmpty()) {
            int l = 1;
            for (String i : AISSettings.recentMessages) {
                info += l + " - " + i + "<br>";
                l++;
            }
        } else {
            info += "<i>No ais errors logged</i><br>";
        }
        info += "<br>";
        return info;
    }

    public static void updateSprit(){
        // Without an activity nothing changes. Like disablePremiumOnlyOptions, this method does
        // not save.
        if(hasMainActivity()) {
            if (!sprit) {
                // When fuel prices are off, port highlighting is switched off.
                getMainActivity().highlightPorts(false);
            }
            // When turned on without premium, the flag is cleared again and the premium notice is
            // shown, tagged with "spritInit".
            if (sprit && !getMainActivity().isPremiumActive()) {
                sprit = false;
                getMainActivity().showPremiumInfo("spritInit");
            }
        }
    }

    public static void saveSettings() {
        // Without an activity there is no path, and nothing is written.
        if(hasMainActivity()) {
            FileOutputStream FileOutput;
            try {
                // Opening a FileOutputStream truncates the existing file, so it afterwards holds
                // only this record, on one line with no line break. A new field must be appended
                // at the same position here and in loadSettings. Placing it anywhere else shifts
                // every later value.
                FileOutput = new FileOutputStream(getMainActivity().settingsFilePath);
                // Raising this value makes loadSettings treat every older file as outdated and
                // reset it.
                int curSaveVersion = 7;
                // the fixed values keep the field order that loadSettings skips over
                writeInt(FileOutput, curSaveVersion);
                // routeStep fills the slot that loadSettings reads into settingsVersion.
                writeInt(FileOutput, getMainActivity().routeStep);
                writeBoolean(FileOutput, useSea);
                writeBoolean(FileOutput, useCoast);
                writeString(FileOutput, "true");
                writeBoolean(FileOutput, showShipMarks);
                writeBoolean(FileOutput, useBinnen);
                writeBoolean(FileOutput, showFloodgates);
                writeString(FileOutput, "false");
                writeBoolean(FileOutput, disclaimerPending);
                writeString(FileOutput, "false");
                writeString(FileOutput, "false");
                writeString(FileOutput, "false");
                writeString(FileOutput, "true");
                writeBoolean(FileOutput, useLower);
                writeString(FileOutput, "false");
                writeString(FileOutput, "true");
                writeBoolean(FileOutput, firstStart);
                writeBoolean(FileOutput, autoUpdate);
                writeString(FileOutput, lastUpdate);
                writeBoolean(FileOutput, freshUpdated);
                writeString(FileOutput, updateCycle);
                writeString(FileOutput, "true");
                writeBoolean(FileOutput, offline);
                writeString(FileOutput, secondTilePath);
                writeBoolean(FileOutput, useSecondPath);
                writeInt(FileOutput, statisticStarts);
                writeString(FileOutput, "true");
                writeString(FileOutput, "false");
                writeString(FileOutput, "false");
                writeBoolean(FileOutput, showVtgs);
                writeDouble(FileOutput, statisticDistance);
                writeString(FileOutput, "false");
                writeBoolean(FileOutput, autozoom);
                writeBoolean(FileOutput, mapTypeSatellite);
                // The coordinates are written as doubles. loadSettings reads them back with
                // Float.parseFloat.
                writeDouble(FileOutput, gpsPosition.latitude);
                writeDouble(FileOutput, gpsPosition.longitude);
                writeBoolean(FileOutput, useNauticalMiles);
                writeBoolean(FileOutput, askedForRating);
                writeBoolean(FileOutput, speedLimit);
                writeBoolean(FileOutput, magnetometer);
                writeBoolean(FileOutput, tilt);
                writeBoolean(FileOutput, showWind);
                writeBoolean(FileOutput, showPegel);
                writeBoolean(FileOutput, sprit);
                writeString(FileOutput, mapType);
                writeString(FileOutput, "true");
                writeBoolean(FileOutput, useFirebase);
                writeString(FileOutput, acceptedAgbVersion);
                writeString(FileOutput, "false");
                writeString(FileOutput, "false");
                writeBoolean(FileOutput, showNfbs);
                writeBoolean(FileOutput, soundEnabled);
                writeBoolean(FileOutput, showHeights);
                writeBoolean(FileOutput, showNameLayers);
                writeDouble(FileOutput, homeHarborLat);
                writeDouble(FileOutput, homeHarborLng);
                writeBoolean(FileOutput, showQuickHelp);
                writeBoolean(FileOutput, wearOsSupport);
                writeBoolean(FileOutput, usedPremiumGift);
                writeBoolean(FileOutput, showWeatherLayer);
                writeString(FileOutput, "false");

                writeBoolean(FileOutput, showMarinas);
                writeString(FileOutput, "false");
                writeBoolean(FileOutput, preventRouteProhibited);
                writeString(FileOutput, premiumToken);
                writeString(FileOutput, "true");
                writeBoolean(FileOutput, useRiverFlood);
                writeBoolean(FileOutput, false);
                writeBoolean(FileOutput, marrekriteEnabled);
                writeBoolean(FileOutput, true);
                writeBoolean(FileOutput, false);
                writeBoolean(FileOutput, showSlipways);
                writeBoolean(FileOutput, compatibleMode);
                writeBoolean(FileOutput, visualizeWaterways);
                writeBoolean(FileOutput, showBerths);
                writeBoolean(FileOutput, markerEnvironment);
                writeBoolean(FileOutput, showNoaa);
                writeBoolean(FileOutput, showAllMarkersOnMap);
                writeBoolean(FileOutput, true);
                writeBoolean(FileOutput, showBsh);
                writeBoolean(FileOutput, hdSeamarkLayer);
                writeInt(FileOutput, firstStartTestPeriod);
                writeString(FileOutput, lastLocationName);
                writeBoolean(FileOutput, gpsDirection);
                writeBoolean(FileOutput, showMilestones);
                writeBoolean(FileOutput, hugeSymbols);
                writeBoolean(FileOutput, showLabels);
                writeInt(FileOutput, floodgateWaitMinutes);
                writeBoolean(FileOutput, consumptionTime);
                writeBoolean(FileOutput, useImperialUnits);
                writeInt(FileOutput, price);
                // currency is passed through MyBoat.removeDelimiter here as well as inside
                // writeString.
                writeString(FileOutput, MyBoat.removeDelimiter(currency));
                writeBoolean(FileOutput, useLegacyMapsRenderer);
                writeBoolean(FileOutput, samsungBugfix);
                // The write helpers catch their own exceptions, so only a failure to open or close
                // the stream reaches this catch.
                FileOutput.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveLanguage(){
        if(hasMainActivity()){
            FileOutputStream fileOutput;
            try {
                // The language file holds just the name, with no delimiter or line break. That is
                // the form loadLanguage reads back as the first word of the first line.
                fileOutput = new FileOutputStream(getMainActivity().languageFilePath);
                // getBytes uses the platform default charset, as does the InputStreamReader in
                // loadLanguage. So a non-ASCII name such as "русский" reads back the same on the
                // same device.
                fileOutput.write(language.getBytes());
                fileOutput.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The fragment builds the general settings screen from R.xml.preferences_general. Each
     * control's current state comes from the static fields of General, and each listener writes
     * the new value back and saves it.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment{

        /**
         * SettingView is held weakly so this static does not keep it alive. It is used only to
         * recreate the view after a language change.
         */
        private static WeakReference<SettingView> settingViewRef;

        private static SettingView getSettingView() {
            // This assumes isSettingViewAlive was checked. It throws if setSettingView was never
            // called.
            return settingViewRef.get();
        }
        private static boolean isSettingViewAlive() {
            return settingViewRef != null && settingViewRef.get() != null;
        }

        public static void setSettingView(SettingView settingView) {
            General.GeneralPreferenceFragment.settingViewRef = new WeakReference<>(settingView);
        }

        /**
         * These two rows display statistics only. No change listener is attached to them.
         */
        TextPreference statisticStartedPref;
        TextPreference statisticDistancePref;

        /**
         * Each list preference is null-checked because refreshSummaries can run on a screen that
         * lacks one of them.
         */
        public void refreshSummaries() {

            //set select field summaries
            ListPreference fuelCalcPref = (ListPreference)findPreference("consumption");
            ListPreference knotsPref = (ListPreference)findPreference("avgKnots");
            ListPreference metricPref = (ListPreference)findPreference("metric");
            ListPreference currencyPref = (ListPreference)findPreference("currency");

            if(fuelCalcPref != null) {
                // The summary is picked by array index. consumptionTime true shows entry 1. For
                // the next two, a true flag shows entry 0 and false shows entry 1.
                fuelCalcPref.setSummary(getResources().getStringArray(R.array.pref_time_units)[consumptionTime ? 1 : 0]);
            }

            if(knotsPref != null) {
                knotsPref.setSummary(getResources().getStringArray(R.array.pref_speed_units)[useNauticalMiles ? 0 : 1]);
            }

            if(metricPref != null) {
                metricPref.setSummary(getResources().getStringArray(R.array.pref_length_units)[useImperialUnits ? 0 : 1]);
            }

            if(currencyPref != null) {
                currencyPref.setSummary(currency);
            }

            SeekBarPreference priceList = (SeekBarPreference) (findPreference("price"));
            if(priceList != null) {
                // The price summary is formatted by AppState.formatFuelPrice from the stored
                // integer.
                priceList.setSummary(AppState.formatFuelPrice(price));
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The font override is applied before the preferences are inflated.
            FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
            addPreferencesFromResource(R.xml.preferences_general);
            setHasOptionsMenu(true);

            //ACTIVATE STATISTIC DATA
            statisticDistancePref = (TextPreference)findPreference("statisticDistance");
            statisticStartedPref = (TextPreference)findPreference("statisticStarted");

            // The statistic rows are filled only when the activity and its resources are
            // available. Otherwise they keep their layout text.
            if(General.isReady() && General.getMainActivity().getResources() != null) {
                if(statisticStartedPref != null) {
                    statisticStartedPref.setPlainText(me.get().getResources().getString(R.string.started) + ": " + statisticStarts + " " + me.get().getResources().getString(R.string.time));
                }

                if(statisticDistancePref != null) {
                    statisticDistancePref.setPlainText(General.getMainActivity().getResources().getString(R.string.distance) + ": " + AppState.formatDistance(statisticDistance));
                }
            }

            // An empty updateCycle, as after a fresh start or a file without the field, gets the
            // first entry of the update-cycle array. The saveAndRefresh call further down stores
            // it.
            if(updateCycle.isEmpty())
            {
                String[] updateCycles = getResources().getStringArray(R.array.pref_update_cycle);
                updateCycle = updateCycles[0];
            }

            //INIT FAQ
            ImageTextPreference faqPref = (ImageTextPreference)findPreference("faq");
            // The click listener opens the FAQ in a browser through ACTION_VIEW and returns false,
            // so default click handling still runs.
            faqPref.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sailnav.example/faq")));
                return false;
            });

            //MARK LICENCE-BLOCKED OPTIONS
            if(General.isReady()){
                if(General.getMainActivity().isPremiumActive()){
                    MapUtils.setPreferenceTitle(findPreference("sprit"), getResources().getString(R.string.captionSprit));
                    MapUtils.setPreferenceTitle(findPreference("wind"), getResources().getString(R.string.captionWind));
                    MapUtils.setPreferenceTitle(findPreference("noaa"), getResources().getString(R.string.captionNoaa));
                    MapUtils.setPreferenceTitle(findPreference("bsh"), getResources().getString(R.string.captionBsh));
                }
                else{
                    MapUtils.setPreferenceTitle(findPreference("sprit"), getResources().getString(R.string.captionSprit) + " \uD83D\uDD12");
                    MapUtils.setPreferenceTitle(findPreference("wind"), getResources().getString(R.string.captionWind) + " \uD83D\uDD12");
                    MapUtils.setPreferenceTitle(findPreference("noaa"), getResources().getString(R.string.captionNoaa) + " \uD83D\uDD12");
                    MapUtils.setPreferenceTitle(findPreference("bsh"), getResources().getString(R.string.captionBsh) + " \uD83D\uDD12");
                }
            }

            //load
            ColorSwitchPreference skipBinnenPref = (ColorSwitchPreference)findPreference("skipBinnen");
            // Each switch below follows the same pattern. It is checked from its static field, and
            // its listener copies the new Boolean back and calls saveAndRefresh. Returning true
            // lets the switch keep the new state.
            skipBinnenPref.setChecked(useBinnen);
            findPreference("skipBinnen").setOnPreferenceChangeListener((preference, newValue) -> {
                General.useBinnen = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference skipCoastPref = (ColorSwitchPreference)findPreference("skipCoast");
            skipCoastPref.setChecked(useCoast);
            findPreference("skipCoast").setOnPreferenceChangeListener((preference, newValue) -> {
                General.useCoast = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference skipSeaPref = (ColorSwitchPreference)findPreference("skipSea");
            skipSeaPref.setChecked(useSea);
            findPreference("skipSea").setOnPreferenceChangeListener((preference, newValue) -> {
                General.useSea = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            SeekBarPreference waitFloodgatePref = (SeekBarPreference)findPreference("waitFloodgate");
            // The listener is attached before setValue, and the new value arrives as an Integer.
            // For example, 25 becomes a summary of "25 min".
            waitFloodgatePref.setOnPreferenceChangeListener((preference, newValue) -> {
                General.floodgateWaitMinutes = (int)newValue;
                preference.setSummary(General.floodgateWaitMinutes+" min");
                General.saveAndRefresh();
                return true;
            });
            waitFloodgatePref.setStep(1);
            waitFloodgatePref.setValue(floodgateWaitMinutes);
            waitFloodgatePref.setUnit("min");
            waitFloodgatePref.setSummary(floodgateWaitMinutes+" min");

            //set change listener
            Preference languagePref = findPreference("language");

            // A language change writes the language file at once, switches the locale using the
            // code from toLanguageCode, and recreates the settings view so its text reloads in the
            // new language.
            languagePref.setOnPreferenceChangeListener((preference, newValue) -> {
                General.language = (String)newValue; //save
                General.saveLanguage();
                findPreference("language").setSummary(General.language); //update summary

                if(General.isReady()){
                    LocaleHelper.setLocale(
                            General.getMainActivity(),
                            toLanguageCode(General.language)
                    );
                }
                if(isSettingViewAlive()) {
                    getSettingView().recreate();
                }
                return true;
            });

            ColorSwitchPreference skipLowerPref = (ColorSwitchPreference)findPreference("skipLower");
            skipLowerPref.setChecked(useLower);
            findPreference("skipLower").setOnPreferenceChangeListener((preference, newValue) -> {
                General.useLower = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference wearOsPref = (ColorSwitchPreference)findPreference("wearOS");
            wearOsPref.setChecked(wearOsSupport);
            findPreference("wearOS").setOnPreferenceChangeListener((preference, newValue) -> {
                General.wearOsSupport = (boolean)newValue;
                // The sink is always stopped first and restarted with start2 only when support is
                // now on. Turning it off therefore just stops it.
                if(General.isReady() && General.getMainActivity().messageSink != null) {
                    General.getMainActivity().messageSink.stop();
                    if(wearOsSupport) {
                        General.getMainActivity().messageSink.start2();
                    }
                }
                General.saveAndRefresh();
                return true;
            });

            //set change listener
            Preference mapTypePref = findPreference("maptype");

            mapTypePref.setOnPreferenceChangeListener((preference, newValue) -> {
                General.mapType = (String)newValue;
                General.saveAndRefresh();
                if(General.isReady())
                {
                    // The map type is saved before the route UI is refreshed, and the summary
                    // shows the raw type string.
                    General.getMainActivity().refreshRouteUi(false);
                }

                //update summary
                findPreference("maptype").setSummary(General.mapType);
                return true;
            });

            ColorSwitchPreference spritPref = (ColorSwitchPreference)findPreference("sprit");
            spritPref.setChecked(sprit);
            findPreference("sprit").setOnPreferenceChangeListener((preference, newValue) -> {
                General.sprit = (boolean)newValue;
                if(General.isReady()){
                    // Ports are highlighted only when the flag is on and premium is active.
                    // updateSprit then clears the flag and shows the premium notice if premium is
                    // missing.
                    General.getMainActivity().highlightPorts(sprit && General.getMainActivity().isPremiumActive());
                    updateSprit();
                    General.saveAndRefresh();
                }
                return true;
            });

            ColorSwitchPreference legacyMapsPref = (ColorSwitchPreference)findPreference("legacyMaps");
            legacyMapsPref.setChecked(useLegacyMapsRenderer);
            findPreference("legacyMaps").setOnPreferenceChangeListener((preference, newValue) -> {
                General.useLegacyMapsRenderer = (boolean)newValue;
                if(General.isReady()) {
                    General.saveAndRefresh();
                }
                return true;
            });

            ColorSwitchPreference markerAllPref = (ColorSwitchPreference)findPreference("drawMarkersAll");
            markerAllPref.setChecked(showAllMarkersOnMap);
            findPreference("drawMarkersAll").setOnPreferenceChangeListener((preference, newValue) -> {
                General.showAllMarkersOnMap = (boolean)newValue;
                if(General.isReady()) {
                    // Turning the all-markers option on disables the marker-environment switch.
                    // The same rule is applied when that switch is created below.
                    General.getMainActivity().reloadMapLayers(true);
                }
                findPreference("markerEnvironment").setEnabled(!showAllMarkersOnMap);
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference markerEnvironmentPref = (ColorSwitchPreference)findPreference("markerEnvironment");
            markerEnvironmentPref.setChecked(markerEnvironment);
            findPreference("markerEnvironment").setEnabled(!showAllMarkersOnMap);
            findPreference("markerEnvironment").setOnPreferenceChangeListener((preference, newValue) -> {
                General.markerEnvironment = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference magnetPref = (ColorSwitchPreference)findPreference("magnet");
            magnetPref.setChecked(magnetometer);
            // The magnetometer switch is disabled while GPS direction is on. The gpsdirection
            // listener below keeps this in step on every change.
            findPreference("magnet").setEnabled(!gpsDirection);
            findPreference("magnet").setOnPreferenceChangeListener((preference, newValue) -> {
                General.magnetometer = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference gpsDirPref = (ColorSwitchPreference)findPreference("gpsdirection");
            gpsDirPref.setChecked(gpsDirection);
            findPreference("gpsdirection").setOnPreferenceChangeListener((preference, newValue) -> {
                General.gpsDirection = (boolean)newValue;
                findPreference("magnet").setEnabled(!gpsDirection);
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference hugeSymbolsPref = (ColorSwitchPreference)findPreference("hugesymbols");
            hugeSymbolsPref.setChecked(hugeSymbols);
            findPreference("hugesymbols").setOnPreferenceChangeListener((preference, newValue) -> {
                General.hugeSymbols = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference autozoomPref = (ColorSwitchPreference)findPreference("autozoom");
            autozoomPref.setChecked(autozoom);
            findPreference("autozoom").setOnPreferenceChangeListener((preference, newValue) -> {
                General.autozoom = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference shipMarksPref = (ColorSwitchPreference)findPreference("shipMarks");
            shipMarksPref.setChecked(showShipMarks);
            findPreference("shipMarks").setOnPreferenceChangeListener((preference, newValue) -> {
                General.showShipMarks = (boolean)newValue;
                if(General.isReady())
                {
                    General.getMainActivity().refreshOverlay();
                }
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference noaaPref = (ColorSwitchPreference)findPreference("noaa");
            noaaPref.setChecked(showNoaa);
            findPreference("noaa").setOnPreferenceChangeListener((preference, newValue) -> {
                General.showNoaa = (boolean)newValue;
                if(General.isReady()) {
                    // Without premium, the flag is cleared, saved and the premium notice shown,
                    // and the overlay is not refreshed. The listener still returns true. The bsh
                    // and wind listeners follow the same path.
                    if(General.showNoaa && !General.getMainActivity().isPremiumActive()){
                        General.showNoaa = false;
                        AppLog.error("navshiptag", "NOAA DISABLED PER DEFAULT");
                        General.saveAndRefresh();
                        me.get().showPremiumInfo(" findPreference(\"noaa\").setOnPreferenceChangeListener");
                       return true;
                    }
                    General.getMainActivity().refreshOverlay();
                }
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference bshPref = (ColorSwitchPreference)findPreference("bsh");
            bshPref.setChecked(showBsh);
            findPreference("bsh").setOnPreferenceChangeListener((preference, newValue) -> {
                General.showBsh = (boolean)newValue;
                if(General.isReady()) {
                    if(General.showBsh && !General.getMainActivity().isPremiumActive()){
                        General.showBsh = false;
                        AppLog.error("navshiptag", "BSH DISABLED PER DEFAULT");
                        General.saveAndRefresh();
                        me.get().showPremiumInfo("findPreference(\"bsh\").setOnPreferenceChangeListener");
                        return true;
                    }
                    General.getMainActivity().refreshOverlay();
                }
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference weatherPref = (ColorSwitchPreference)findPreference("showWeatherLayer");
            weatherPref.setChecked(showWeatherLayer);
            findPreference("showWeatherLayer").setOnPreferenceChangeListener((preference, newValue) -> {
                General.showWeatherLayer = (boolean)newValue;
                if(General.isReady())
                {
                    General.getMainActivity().setShowWeather(showWeatherLayer);
                }
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference vtgPref = (ColorSwitchPreference)findPreference("vtg");
            vtgPref.setChecked(showVtgs);
            findPreference("vtg").setOnPreferenceChangeListener((preference, newValue) -> {
                General.showVtgs = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference windPref = (ColorSwitchPreference)findPreference("wind");
            windPref.setChecked(showWind);
            findPreference("wind").setOnPreferenceChangeListener((preference, newValue) -> {
                General.showWind = (boolean)newValue;
                if(General.isReady()) {
                    if(General.showWind && !General.getMainActivity().isPremiumActive()){
                        General.showWind = false;
                        AppLog.error("navshipwind", "DISABLED PER DEFAULT");
                        General.saveAndRefresh();
                        me.get().showPremiumInfo("findPreference(\"wind\").setOnPreferenceChangeListener");
                        return true;
                    }
                    // With premium, or once the flag is turned off, polling is started.
                    General.getMainActivity().startPolling();
                }
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference tiltPref = (ColorSwitchPreference)findPreference("tilt");
            tiltPref.setChecked(tilt);
            findPreference("tilt").setOnPreferenceChangeListener((preference, newValue) -> {
                General.tilt = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference routeRestrictionPref = (ColorSwitchPreference)findPreference("routePrevent");
            routeRestrictionPref.setChecked(preventRouteProhibited);
            findPreference("routePrevent").setOnPreferenceChangeListener((preference, newValue) -> {
                General.preventRouteProhibited = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference riverFlowPref = (ColorSwitchPreference)findPreference("riverFlow");
            riverFlowPref.setChecked(useRiverFlood);
            findPreference("riverFlow").setOnPreferenceChangeListener((preference, newValue) -> {
                General.useRiverFlood = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference compatibilityPref = (ColorSwitchPreference)findPreference("compatible");
            compatibilityPref.setChecked(compatibleMode);
            findPreference("compatible").setOnPreferenceChangeListener((preference, newValue) -> {
                General.compatibleMode = (boolean)newValue;
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference hdSeamarkPref = (ColorSwitchPreference)findPreference("hdseamarklayer");
            hdSeamarkPref.setChecked(hdSeamarkLayer);
            findPreference("hdseamarklayer").setOnPreferenceChangeListener((preference, newValue) -> {
                General.hdSeamarkLayer = (boolean)newValue;
                // The static refresh flag on app.map.Route is set before the map position and
                // overlay are refreshed.
                app.map.Route.refreshPending = true;
                if(General.isReady())
                {
                    General.getMainActivity().updateMapPosition();
                    General.getMainActivity().refreshOverlay();
                }
                General.saveAndRefresh();
                return true;
            });

            ColorSwitchPreference speedLimitPref = (ColorSwitchPreference)findPreference("speedLimit");
            speedLimitPref.setChecked(speedLimit);
            findPreference("speedLimit").setOnPreferenceChangeListener((preference, newValue) -> {
                General.speedLimit = (boolean)newValue;
                // Turning the speed limit off resets the badge to 0.
                if(!speedLimit && General.isReady()) {
                    General.getMainActivity().updateBadge(0);
                }
                General.saveAndRefresh();
                return true;
            });

            speedLimitPref = (ColorSwitchPreference)findPreference("visualizeWaterways");
            speedLimitPref.setChecked(visualizeWaterways);
            findPreference("visualizeWaterways").setOnPreferenceChangeListener((preference, newValue) -> {
                General.visualizeWaterways = (boolean)newValue;
                // Switching on draws all waterways through app.map2.Route. Switching off flushes
                // its pending overlays.
                if(visualizeWaterways) {
                    Route.drawAll();
                } else {
                    Route.flushPendingOverlays();
                }
                General.saveAndRefresh();
                return true;
            });

            // For non-admin users the waterway switch is removed from its category. When the
            // activity is not ready the switch stays.
            if(General.isReady() && !General.getMainActivity().isAdminUser()) {
                ColorPreferenceCategory generalLayerCat = (ColorPreferenceCategory)findPreference("generalLayers");
                if(generalLayerCat != null) {
                    try {
                        generalLayerCat.removePreference(findPreference("visualizeWaterways"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            //store settings to app instance
            General.saveAndRefresh();

            //update summary after loading the correct language
            findPreference("maptype").setSummary(General.mapType);
            // The summaries are set after saveAndRefresh, from the values now in memory.
            findPreference("language").setSummary(General.language);

            ListPreference metricPref = (ListPreference)findPreference("metric");

            metricPref.setOnPreferenceChangeListener(((preference, newValue) -> {
                String selectedItem = (String)newValue;
                // Imperial units are chosen exactly when the first entry of the resource array is
                // selected. Any other entry means metric.
                useImperialUnits = selectedItem.equals(getResources().getStringArray(2130903046)[0]);
                refreshSummaries();
                General.saveAndRefresh();
                return true;
            }));

            ListPreference fuelCalcPref = (ListPreference)findPreference("consumption");

            fuelCalcPref.setOnPreferenceChangeListener(((preference, newValue) -> {
                String selectedItem = (String)newValue;
                // Here the test is inverted. Any selection other than the first entry sets
                // consumptionTime.
                consumptionTime = !selectedItem.equals(getResources().getStringArray(2130903046)[0]);
                refreshSummaries();
                General.saveAndRefresh();
                return true;
            }));

            ListPreference knotsPref = (ListPreference)findPreference("avgKnots");

            knotsPref.setOnPreferenceChangeListener(((preference, newValue) -> {
                String selectedItem = (String)newValue;
                // Picking the first entry selects nautical miles, and the activity's speed display
                // is refreshed before the summaries.
                useNauticalMiles = selectedItem.equals(getResources().getStringArray(2130903046)[0]);
                if(General.isReady()) {
                    General.getMainActivity().updateSpeedDisplay();
                }
                refreshSummaries();
                General.saveAndRefresh();
                return true;
            }));

            ListPreference currencyPref = (ListPreference)findPreference("currency");

            currencyPref.setOnPreferenceChangeListener(((preference, newValue) -> {
                String selectedItem = (String)newValue;
                // The currency is stored as chosen. saveSettings strips the delimiter when it
                // writes the value.
                currency = selectedItem;
                refreshSummaries();
                General.saveAndRefresh();
                return true;
            }));

            //set change listener
            SeekBarPreference priceList = (SeekBarPreference) (findPreference("price"));
            // The price arrives as an Integer and is stored unscaled. refreshSummaries formats it
            // for display.
            priceList.setOnPreferenceChangeListener((preference, newValue) -> {
                price = (int)newValue;
                refreshSummaries();
                General.saveAndRefresh();
                return true;
            });
            priceList.setValue(price);
            priceList.setUnit("pricePerLiter");
            priceList.setMinimum(1.0);

            // A final refresh shows summaries for the values loaded at startup, not only after a
            // change.
            refreshSummaries();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // The view from the superclass is null-checked before it is styled.
            if (view != null) {
                view.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                view.setFitsSystemWindows(true);
            }
            return view;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // The home button starts SettingView as a new activity. All other items go to the
            // superclass.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
