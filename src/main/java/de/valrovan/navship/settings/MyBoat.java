/*
 * Keeps the boat configuration in public static fields that other classes read directly, and
 * stores them as one line of '#'-terminated values at the activity's myBoatFilePath. loadSettings
 * and saveSettings must agree on the position of every value; fixed slots are written as literals
 * and skipped on read. The nested MyBoatPreferenceFragment loads the file in onCreate and fills
 * the summaries, then binds listeners in onViewCreated. Each change writes a static field, sets
 * settingsChanged and calls updateSummaries, which refreshes the text and saves this file and
 * General's settings. The activity is reached through weak references set by setActivity and
 * setMainActivity, and without one most work is skipped quietly.
 */
package de.valrovan.navship.settings;

import de.valrovan.navship.components.ArrayAdapterWithIcon;
import app.map.MapUtils;
import app.map.AppState;

import app.map.SettingsUtils;

import marker.render.FontOverride;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ColorPreferenceCategory;
import de.valrovan.navship.dialogs.ColorSwitchPreference;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.SeekBarFinePreference;
import de.valrovan.navship.dialogs.SeekBarPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The field defaults below apply until loadSettings finds a file, and any field beyond the end of
 * a short file keeps whatever value it already has.
 */
public class MyBoat extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Tank capacity: litres for fuel boats, or kWh when fuelType is "electric", as updateSummaries
     * labels it.
     */
    public static int fuelTank = 50;
    /**
     * Use per hour at averageKnots (l/h, or kWh per hour for electric); per-distance figures and
     * the range are derived from it.
     */
    public static int consumption = 12;
    /**
     * Weak so this static holder does not keep the activity alive; it is null until setActivity
     * runs, and hasActivity checks both cases.
     */
    private static WeakReference activityRef;
    /**
     * Knots with one decimal; the maxSpeed seek bar stores tenths, so a bar value of 90 means 9.0
     * knots.
     */
    public static double averageKnots = 9.0;
    public static int travel = 8;
    /**
     * Boat length in cm
     */
    public static int length = 600;
    public static boolean travelRestrict;
    public static int anchorWatchDrift = 100;
    public static int anchorWatchInterval = 5;
    public static boolean playRingtone;
    /**
     * Centimetres; its summary is shown together with the max-draught label.
     */
    public static int heightOffset;
    public static int boatHeight = 250;
    public static int boatWidth = 250;
    public static int courseCorrection;
    public static int kilometerMarkers;
    /**
     * Type code that selects the icon, marker and name; codes 1 and 2 are sail boats, and unknown
     * codes get the generic icon and the name "-".
     */
    public static byte boatType;
    public static String fuelType = "Diesel";
    public static String sosNumber = "";
    /**
     * Set when a boat setting was changed
     */
    public static boolean settingsChanged;
    /**
     * Only ever reset to an empty string here, and it is not written to the settings file.
     */
    public static String pendingBoatName = "";
    public static boolean compassEnabled;
    public static boolean bearingLine;
    public static boolean useAvatar;
    public static int avatarSize = 100;
    public static boolean useCircular;
    public static int circularSteps = 100;
    public static int circularAmount = 10;
    public static boolean sailLayer;
    public static boolean cruising;
    /**
     * Metres; its seek bar steps by 100 from a minimum of 1.
     */
    public static int preferredTack = 1000;
    public static boolean dynamicFuel;
    public static boolean showBoatMarker = true;
    public static int displayMode;
    /**
     * Fill level as a percent of fuelTank; the seek bar sets whole numbers, and the
     * dynamicFuelReset entry sets it back to 100.
     */
    public static double currentFuelPercent = 100;
    /**
     * Stored with every '#' removed so it cannot shift the fields that follow it in the file.
     */
    public static String boatName = "";
    public static String notes = "";

    /**
     *
     * @return int the boat icon resource identifier
     */
    public static int getBoatIcon() {
        // Codes without a case here, such as 0 and 5, fall through to the generic boat icon.
        switch (boatType) {
            case 7: return R.drawable.ic_boat_f;
            case 2: return R.drawable.ic_boat_k;
            case 1: return R.drawable.ic_boat_l;
            case 8: return R.drawable.ic_boat_m;
            case 6: return R.drawable.ic_boat_s;
            case 3: return R.drawable.ic_ferry_k;
            case 9: return R.drawable.ic_boat_kabine;
            case 4: return R.drawable.ic_res;
            default: return R.drawable.ic_boat;
        }
    }

    /**
     * Get the boat marker icon resource identifier
     * @return a drawable resource
     */
    public static int getBoatMapIcon() {
        // Same code-to-case mapping as getBoatIcon, but returning map-marker drawables; unknown
        // codes get the generic marker.
        switch (boatType) {
            case 7: return R.drawable.marker_boat_f;
            case 2: return R.drawable.marker_boat_k;
            case 1: return R.drawable.marker_boat_l;
            case 8: return R.drawable.marker_boat_m;
            case 6: return R.drawable.marker_boat_s;
            case 3: return R.drawable.marker_ferry_k;
            case 9: return R.drawable.marker_boat_kabine;
            case 4: return R.drawable.marker_res;
            default: return R.drawable.marker_boat;
        }
    }

    /**
     * Returns "-" when there is no activity to load strings from, or when the code has no case,
     * which includes the default type 0.
     */
    private static String getBoatTypeName(int type) {
        if (hasActivity()) {
            switch (type) {
                case 2:
                    return getMainActivity().getResources().getString(R.string.boat_kabine);
                case 4:
                    return getMainActivity().getResources().getString(R.string.boat_res);
                case 6:
                    return getMainActivity().getResources().getString(R.string.boat_s);
                case 7:
                    return getMainActivity().getResources().getString(R.string.boat_f);
                case 8:
                    return getMainActivity().getResources().getString(R.string.boat_m);
                case 1:
                    return getMainActivity().getResources().getString(R.string.boat_l);
                case 5:
                    return getMainActivity().getResources().getString(R.string.boat_p);
                case 3:
                    return getMainActivity().getResources().getString(R.string.boat_k_ferry);
                case 9:
                    return getMainActivity().getResources().getString(R.string.boat_kerosin);
            }
        }
        return "-";
    }

    /**
     * Throws NullPointerException if setActivity was never called; callers in this class check
     * hasActivity first.
     */
    private static MainActivity getMainActivity() {
        return (MainActivity) activityRef.get();
    }

    /**
     *
     * @return String HTML-Text
     */
    public static String buildBoatDataHtml() {
        // Joins label/value pairs separated by <br> under one heading; unlike the settings file it
        // leaves out avatarSize, sailLayer, cruising, preferredTack and notes.
        String s = "";
        s += "<h4>BOAT DATA</h4>";
        s+="AVERAGE_KNOTS: "+averageKnots+"<br>";

        s+="CONSUMPTION: "+consumption+"<br>";
        s+="TRAVEL_RESTRICT: "+travelRestrict+"<br>";
        s+="TRAVEL: "+travel+"<br>";
        s+="LENGTH: "+length+"<br>";
        s+="TANK: "+fuelTank+"<br>";
        s+="WATCH_DRIFT: "+anchorWatchDrift+"<br>";
        s+="WATCH_INTERVAL: "+anchorWatchInterval+"<br>";
        s+="PLAY_RINGTONE: "+playRingtone+"<br>";
        s+="COMPASS: "+compassEnabled+"<br>";
        s+="USE_AVATAR: "+useAvatar+"<br>";
        s+="FUEL: "+fuelType+"<br>";
        s+="USE_CIRCULAR: "+useCircular+"<br>";
        s+="CIRCULAR_STEPS: "+circularSteps+"<br>";
        s+="CIRCULAR_STEP_AMOUNT: "+circularAmount+"<br>";
        s+="SOS_NUMBER: "+sosNumber+"<br>";
        s+="HEIGHT: "+boatHeight+"<br>";
        s+="BOAT_TYPE: "+boatType+"<br>";
        s+="HEIGHT_OFFSET: "+heightOffset+"<br>";
        s+="WIDTH: "+boatWidth+"<br>";
        s+="BEARING_LINE: "+bearingLine+"<br>";
        s+="COURSE_CORRECTION: "+courseCorrection+"<br>";
        s+="KILOMETER_MARKERS: "+kilometerMarkers+"<br>";
        s+="DYNAMIC_FUEL: "+dynamicFuel+"<br>";
        s+="CURRENT_FUEL: "+currentFuelPercent+"<br>";
        s+="BOATNAME: "+boatName+"<br>";
        return s;
    }

    /**
     *
     * @return boolean
     */
    public static boolean isSailBoat() {
        // When this is true, updateSummaries forces dynamicFuel off and skips the fuel summaries,
        // and updateConsumptionArea disables the fuel section.
        return boatType == 2 || boatType == 1;
    }

    /**
     * True only after setActivity ran and while the activity has not been garbage collected.
     */
    private static boolean hasActivity() {
        return activityRef != null && activityRef.get() != null;
    }

    /**
     * Reads the boat settings from the '#' separated settings file.
     * Skipped fields are placeholders that are still written by saveSettings().
     */
    public static void loadSettings() {
        // Without an activity there is no file path, so nothing is read and every field keeps its
        // current value.
        if (hasActivity()) {
            // The path comes from myBoatFilePath; saveSettings() writes to the same path.
            final File settingsFile = new File(getMainActivity().myBoatFilePath);
            // If the file is missing, all fields keep their defaults and the avatar step below is
            // skipped as well.
            if (settingsFile.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(settingsFile);
                    InputStreamReader streamReader = new InputStreamReader(fis);
                    BufferedReader bufferedReader = new BufferedReader(streamReader);
                    // Only the first line is read, since saveSettings writes everything on one
                    // line; on an empty file readLine gives null and the Scanner constructor
                    // throws, which the catch below logs.
                    String x = bufferedReader.readLine();
                    // Closing the buffered reader also closes the wrapped reader and file stream.
                    bufferedReader.close();
                    Scanner scanner = new Scanner(x);
                    scanner.useDelimiter("#");
                    // Every read is guarded by hasNext, so a shorter file fills only its leading
                    // fields; the order must match saveSettings write for write, and these two
                    // skips consume its constant "false" and "10" slots.
                    if (scanner.hasNext()) scanner.next();
                    if (scanner.hasNext()) scanner.next();
                    // A malformed number throws NumberFormatException and ends the parse; fields
                    // already assigned keep their new values and later ones keep their old values.
                    if (scanner.hasNext()) averageKnots = Double.parseDouble(scanner.next());
                    if (scanner.hasNext()) consumption = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) scanner.next();
                    if (scanner.hasNext()) scanner.next();
                    if (scanner.hasNext()) travelRestrict = Boolean.parseBoolean(scanner.next());
                    if (scanner.hasNext()) travel = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) length = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) fuelTank = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) scanner.next();
                    if (scanner.hasNext()) scanner.next();
                    if (scanner.hasNext()) anchorWatchDrift = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) anchorWatchInterval = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) playRingtone = Boolean.parseBoolean(scanner.next());
                    // saveSettings always writes "-" here, so this can only turn compassEnabled on
                    // for files holding another value; the later compass slot then overrides it.
                    if (scanner.hasNext()) {
                        String compassUiName = scanner.next();
                        if (!compassUiName.equalsIgnoreCase("-")) compassEnabled = true;
                    }
                    if (scanner.hasNext()) useAvatar = Boolean.parseBoolean(scanner.next());
                    if (scanner.hasNext()) avatarSize = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) fuelType = scanner.next();
                    if (scanner.hasNext()) useCircular = Boolean.parseBoolean(scanner.next());
                    if (scanner.hasNext()) circularSteps = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) circularAmount = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) sosNumber = scanner.next();
                    if (scanner.hasNext()) scanner.next();
                    if (scanner.hasNext()) boatHeight = Integer.parseInt(scanner.next());
                    // Byte.parseByte accepts only -128..127; a larger stored value throws and
                    // stops the parse at this field.
                    if (scanner.hasNext()) boatType = Byte.parseByte(scanner.next());
                    if (scanner.hasNext()) scanner.next();
                    if (scanner.hasNext()) heightOffset = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) scanner.next();
                    if (scanner.hasNext()) boatWidth = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) bearingLine = Boolean.parseBoolean(scanner.next());
                    if (scanner.hasNext()) courseCorrection = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) kilometerMarkers = Integer.parseInt(scanner.next());
                    if (scanner.hasNext()) dynamicFuel = Boolean.parseBoolean(scanner.next());
                    if (scanner.hasNext()) currentFuelPercent = Double.parseDouble(scanner.next());
                    if (scanner.hasNext()) sailLayer = Boolean.parseBoolean(scanner.next());
                    if (scanner.hasNext()) cruising = Boolean.parseBoolean(scanner.next());
                    if (scanner.hasNext()) preferredTack = Integer.parseInt(scanner.next());
                    // This later slot holds the real compass flag and overwrites anything set from
                    // the "-" slot above.
                    if (scanner.hasNext()) MyBoat.compassEnabled = Boolean.parseBoolean(scanner.next());
                    if (scanner.hasNext()) boatName = scanner.next();
                    if (scanner.hasNext()) notes = scanner.next();
                    // Maps codes from 100 upward back down, e.g. 107 becomes 7; the next save then
                    // writes the reduced value.
                    if (boatType >= 100) boatType -= 100;
                    scanner.close();
                } catch (Exception e) {
                    // Parse and I/O failures are only logged, and execution continues into the
                    // avatar step below.
                    e.printStackTrace();
                }
                // Runs even after a parse failure. With the avatar file present it is decoded into
                // mapSnapshot, requesting ARGB_4444, and the drawer header is refreshed; if the
                // file is missing, useAvatar is turned off and the next save stores false.
                if (useAvatar) {
                    if (new File(getMainActivity().avatarPath).exists()) {
                        BitmapFactory.Options sampling = new BitmapFactory.Options();
                        sampling.inPreferredConfig = Bitmap.Config.ARGB_4444;
                        if (hasActivity()) {
                            getMainActivity().mapSnapshot = BitmapFactory.decodeFile(getMainActivity().avatarPath, sampling);
                            getMainActivity().updateDrawerHeader();
                        }
                    } else {
                        if (hasActivity()) getMainActivity().mapSnapshot = null;
                        useAvatar = false;
                    }
                }
            }
        }
    }

    /**
     * Removes the '#' delimiter of the settings file from a value
     * @param in String
     * @return String
     */
    public static String removeDelimiter(String in) {
        // Removes every '#', so "A#B" becomes "AB" and free text cannot add extra separators.
        return in.replace("#","");
    }

    /**
     * Overwrites the file with 41 '#'-terminated values on one line, in exactly the order
     * loadSettings reads them; the literal values fill the slots the loader skips. Nothing is
     * written without an activity.
     */
    public static void saveSettings() {
        if (hasActivity()) {
            // Opening the stream empties the existing file; try-with-resources closes it even if a
            // write fails, and an IOException is only logged, which can leave a partly written
            // line.
            try (FileOutputStream fos = new FileOutputStream(getMainActivity().myBoatFilePath)) {
                fos.write("false#".getBytes());
                fos.write("10#".getBytes());
                fos.write((averageKnots+"#").getBytes());
                fos.write((consumption+"#").getBytes());
                fos.write("false#".getBytes());
                fos.write("false#".getBytes());
                fos.write((travelRestrict+"#").getBytes());
                fos.write((travel+"#").getBytes());
                fos.write((length+"#").getBytes());
                fos.write((fuelTank+"#").getBytes());
                fos.write("0#".getBytes());
                fos.write("false#".getBytes());
                fos.write((anchorWatchDrift+"#").getBytes());
                fos.write((anchorWatchInterval+"#").getBytes());
                fos.write((playRingtone+"#").getBytes());
                // Always "-", which loadSettings reads as no change to compassEnabled; the real
                // flag is written further down.
                fos.write("-#".getBytes());
                fos.write((useAvatar+"#").getBytes());
                fos.write((avatarSize+"#").getBytes());
                // Free-text values go through removeDelimiter so they stay a single field.
                fos.write((removeDelimiter(fuelType)+"#").getBytes());
                fos.write((useCircular+"#").getBytes());
                fos.write((circularSteps+"#").getBytes());
                fos.write((circularAmount+"#").getBytes());
                fos.write((removeDelimiter(sosNumber)+"#").getBytes());
                fos.write("false#".getBytes());
                fos.write((boatHeight+"#").getBytes());
                // After loadSettings this is already the reduced code, since values from 100
                // upward were brought down on load.
                fos.write((boatType+"#").getBytes());
                fos.write("0#".getBytes());
                fos.write((heightOffset+"#").getBytes());
                fos.write("false#".getBytes());
                fos.write((boatWidth+"#").getBytes());
                fos.write((bearingLine+"#").getBytes());
                fos.write((courseCorrection+"#").getBytes());
                fos.write((kilometerMarkers+"#").getBytes());
                fos.write((dynamicFuel+"#").getBytes());
                fos.write((currentFuelPercent+"#").getBytes());
                fos.write((sailLayer+"#").getBytes());
                fos.write((cruising+"#").getBytes());
                fos.write((preferredTack+"#").getBytes());
                // The real compass flag, read back in the loader's second compass slot.
                fos.write((compassEnabled+"#").getBytes());
                // Name and notes are the last two fields.
                fos.write((removeDelimiter(boatName)+"#").getBytes());
                fos.write((removeDelimiter(notes)+"#").getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void setActivity(MainActivity a) {
        // Must be called before loadSettings or saveSettings can do anything; a new call replaces
        // the previous reference.
        activityRef = new WeakReference(a);
    }

    /**
     * Update the preference summaries with the current values and save the settings.
     */
    public static void updateSummaries(Context context, PreferenceFragment pf){
        // Expects pf to hold every key used below, with "boatType" as an ImageTextPreference; a
        // missing key makes findPreference return null and the call throws.
        ImageTextPreference boatTypePref = (ImageTextPreference) pf.findPreference("boatType");
        boatTypePref.setSummaryText(getBoatTypeName(boatType));
        boatTypePref.updateIcon(getBoatMapIcon(), true);
        pf.findPreference("fuel").setSummary(fuelType);
        // Knots to km/h rounded to one decimal: 9.0 × 1.852 = 16.668, × 10 = 166.68, rounded 167,
        // / 10 = 16.7.
        long speedLong = Math.round(averageKnots*1.852*10d);
        double speed = speedLong / 10d;
        pf.findPreference("maxSpeed").setSummary(AppState.formatSpeed(speed));
        // Use per 100 km is the hourly use divided by km per hour, times 100: 12 × 100 / 16.668 ≈
        // 72.0.
        double cons = (consumption*100)/ (averageKnots*1.852);
        String consStr = AppState.formatVolume(cons);
        if (!isSailBoat()) {
            // For electric boats the tank is relabelled as a battery and all figures are in kWh;
            // any other fuel type uses volume formatting.
            if (fuelType.equalsIgnoreCase("electric")) {
                MapUtils.setPreferenceTitle(pf.findPreference("tank"), context.getResources().getString(R.string.battery_hdl));
                // The per-NM figure rounds to one decimal: 12 / 9.0 = 1.333, × 10 = 13.33, rounded
                // 13, / 10 = 1.3 kWh/NM.
                pf.findPreference("cons").setSummary(consumption+" kWh/"+speed+" km, "+consStr+" kWh/100km, "+Math.round(consumption / averageKnots * 10.0)/10.0+" kWh/NM");
                // Range is capacity divided by use per km: 50 / (12 / 16.668) ≈ 69.45, rounded to
                // 69 before formatting.
                pf.findPreference("tank").setSummary(fuelTank+" kWh, "+context.getResources().getString(R.string.range_hdl)+": "+ AppState.formatNauticalDistance(Math.round(fuelTank / (consumption / (averageKnots*1.852)))));
                pf.findPreference("dynamicFuel").setSummary(context.getResources().getString(R.string.enable_range_manual));
                // Remaining charge is percent / 100 × capacity, e.g. 100% of 50 gives 50 kWh; the
                // percent shows one decimal, so 87.66 becomes 87.7.
                pf.findPreference("currentFuel").setSummary(Math.round((currentFuelPercent / 100) * fuelTank)+" kWh ("+(Math.round(currentFuelPercent*10) / 10f)+"%)");
            } else {
                MapUtils.setPreferenceTitle(pf.findPreference("tank"), context.getResources().getString(R.string.tankvol));
                pf.findPreference("cons").setSummary(AppState.formatVolume(consumption)+"/h, "+consStr+"/100km, "+ AppState.formatVolume(consumption/ averageKnots)+"/NM");
                pf.findPreference("tank").setSummary(AppState.formatVolume(fuelTank)+", " + context.getResources().getString(R.string.range_hdl) + ": "+ AppState.formatNauticalDistance(Math.round(fuelTank / (consumption / (averageKnots * 1.852)))));
                pf.findPreference("dynamicFuel").setSummary(context.getResources().getString(R.string.enable_dynamic_fuel));
                pf.findPreference("currentFuel").setSummary(AppState.formatVolume((currentFuelPercent / 100) * fuelTank)+ " ("+(Math.round(currentFuelPercent*10) / 10f)+"%)");
            }
        } else dynamicFuel = false;
        pf.findPreference("travel").setSummary(travel+" "+context.getResources().getString(R.string.degrees));
        // Length in meters and the speed derived from the square root of the length
        pf.findPreference("length").setSummary(AppState.formatLength(length / 100d)+", " + context.getResources().getString(R.string.target_speed) + ": "+AppState.formatSpeed(Math.sqrt(length / 100d) * 2.27 * 2));
        pf.findPreference("height").setSummary(AppState.formatSmallLength(boatHeight));
        pf.findPreference("anchorWatchInterval").setSummary(anchorWatchInterval + " min");
        pf.findPreference("anchorWatchDrift").setSummary(AppState.formatLength(anchorWatchDrift));
        pf.findPreference("circularSteps").setSummary(AppState.formatLength(circularSteps));
        pf.findPreference("preferredTack").setSummary(AppState.formatLength(preferredTack));
        pf.findPreference("circularAmount").setSummary(String.valueOf(circularAmount));
        pf.findPreference("heightOffset").setSummary(AppState.formatSmallLength(heightOffset)+", "+context.getResources().getString(R.string.max_draught));
        pf.findPreference("width").setSummary(AppState.formatSmallLength(boatWidth));
        pf.findPreference("courseCorrection").setSummary(courseCorrection+"\u00b0");
        pf.findPreference("kilometerMarkers").setSummary(AppState.formatNauticalDistance(kilometerMarkers));
        // Each summary refresh also writes the boat file, refreshes the activity and saves
        // General's settings, so every preference change handled here is stored at once.
        saveSettings();
        if (hasActivity()) getMainActivity().refreshAll();
        General.saveSettings();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Copies a list preference's selected value into its summary; other preference types are
        // left as they are.
        Preference prefs = findPreference(key);
        if (prefs instanceof ListPreference) {
            ListPreference lp = (ListPreference) prefs;
            lp.setSummary(lp.getValue());
        }
    }

    /**
     * The activity and SettingView are held in static weak references shared by all instances; the
     * delete, rename and boat-list actions do nothing until the setters have supplied them.
     */
    public static class MyBoatPreferenceFragment extends PreferenceFragment {

        private static WeakReference mainActivityRef;
        private static WeakReference settingViewRef;

        public static void setMainActivity(MainActivity a) {
            mainActivityRef = new WeakReference(a);
        }

        private static MainActivity getMainActivity() {
            return (MainActivity) mainActivityRef.get();
        }

        private static boolean hasMainActivity() {
            return mainActivityRef != null && mainActivityRef.get() != null;
        }

        public static void setSettingView(SettingView a) {
            settingViewRef = new WeakReference(a);
        }

        /**
         * Throws NullPointerException if setSettingView was never called; hasSettingView guards
         * every use here.
         */
        private static SettingView getSettingView() {
            return (SettingView) settingViewRef.get();
        }

        private static boolean hasSettingView() {
            return settingViewRef != null && settingViewRef.get() != null;
        }

        /**
         * Ask for confirmation and delete this boat
         */
        private void showDeleteDialog() {
            // Confirming clears settingsChanged before the server delete, so onDestroy does not
            // save the boat being removed, and then closes SettingView; the negative button only
            // dismisses.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogStyle));
            builder.setMessage(getResources().getString(R.string.delete_header)).setTitle(getResources().getString(R.string.deleteBoat));
            builder.setPositiveButton(getResources().getString(R.string.ok), (dialog, id) -> {
                if (hasMainActivity()) {
                    MyBoat.settingsChanged = false;
                    getMainActivity().deleteBoatOnServer();
                }
                if (hasSettingView()) getSettingView().finish();
            });
            builder.setNegativeButton(getResources().getString(R.string.no), (dialog, id) -> {
                // User cancelled the dialog
            });
            MapUtils.showDialog(builder);
        }

        /**
         * Starts a new boat: the name becomes the localized "unnamed" text and settingsChanged is
         * set so onDestroy saves it; the newBoat entry is disabled so it cannot be pressed again
         * on this screen.
         */
        private void resetBoatName() {
            MyBoat.pendingBoatName = "";
            settingsChanged = true;
            MyBoat.boatName = getResources().getString(R.string.unnamed);
            ((ImageTextPreference) findPreference("boatName")).setSummaryText(boatName);
            ((ImageTextPreference) findPreference("newBoat")).setEnabled(false);
            if (hasMainActivity()) getMainActivity().updateBoatName(MyBoat.boatName);
        }

        /**
         * Switches to the named boat: the activity takes the name, SettingView closes, and the
         * boat list is fetched again; without an activity nothing happens.
         */
        private void renameBoat(String boatName) {
            if (hasMainActivity()) {
                getMainActivity().updateBoatName(boatName);
                if (hasSettingView()) getSettingView().finish();
                getMainActivity().fetchBoats(true);
            }
        }

        /**
         * Needs both the activity and SettingView; each name in the activity's boatNames gets the
         * same icon id, and the chosen index "which" picks the name passed to renameBoat.
         */
        private void showBoatList() {
            if (hasMainActivity() && hasSettingView()) {
                final ArrayList<String> boatNames = getMainActivity().boatNames;
                String[] arr = new String[boatNames.size()];
                Integer[] icons = new Integer[boatNames.size()];
                for (int i = 0; i < boatNames.size(); i++) {
                    arr[i] = boatNames.get(i);
                    icons[i] = 2131231257;
                }
                ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(getSettingView(), arr, icons);
                AlertDialog.Builder builder = new AlertDialog.Builder(getSettingView()).setAdapter(adapter, (dialog, which) -> renameBoat(arr[which]));
                ArrayAdapterWithIcon.setCustomTitle(getResources().getString(R.string.changeBoatTitle), builder, getSettingView());
                MapUtils.showDialogOn(builder, getSettingView());
            }
        }

        /**
         * Runs from onViewCreated, after onCreate has loaded the settings. Most preferences are
         * set to the current static value and get a listener that stores the new value, sets
         * settingsChanged and calls updateSummaries, which saves. Each cast assumes the XML
         * declares that key with that preference class.
         */
        private void bindPreferences() {
            BoatPreference.setFragment(this);

            ColorSwitchPreference bearingLineSwitch = (ColorSwitchPreference) findPreference("bearingLine");
            bearingLineSwitch.setChecked(bearingLine);
            bearingLineSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                bearingLine = (boolean) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                if (hasMainActivity()) getMainActivity().refreshOverlay();
                return true;
            });

            ColorSwitchPreference dynamicFuelSwitch = (ColorSwitchPreference) findPreference("dynamicFuel");
            dynamicFuelSwitch.setChecked(dynamicFuel);
            dynamicFuelSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                dynamicFuel = (boolean) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                if (hasMainActivity()) getMainActivity().accumulateDistance(0.0, true);
                return true;
            });

            ImageTextPreference newBoatBtn = (ImageTextPreference) findPreference("newBoat");
            // Click listeners here return false, leaving the click unmarked as handled by this
            // listener.
            newBoatBtn.setOnPreferenceClickListener(preference -> {
                resetBoatName();
                return false;
            });

            ImageTextPreference manageBoats = (ImageTextPreference) findPreference("manageBoats");
            manageBoats.setOnPreferenceClickListener(preference -> {
                showBoatList();
                return false;
            });

            ImageTextPreference deleteBoatBtn = (ImageTextPreference) findPreference("deleteBoat");
            deleteBoatBtn.setOnPreferenceClickListener(preference -> {
                showDeleteDialog();
                return false;
            });
            // Boat management entries are removed when the activity lists no boats, and the whole
            // category goes when SettingsUtils reports no API key.
            if (hasMainActivity()) {
                if (getMainActivity().boatNames.isEmpty()) {
                    ColorPreferenceCategory cat = (ColorPreferenceCategory) findPreference("boatManageCat");
                    cat.removePreference(manageBoats);
                    cat.removePreference(deleteBoatBtn);
                }
            }
            if (!SettingsUtils.hasApiKey()) {
                ((PreferenceScreen)findPreference("prefScreenMyBoat")).removePreference((ColorPreferenceCategory) findPreference("boatManageCat"));
            }

            updateConsumptionArea(); // Disable fuel consumption for sail boats

            ImageTextPreference boatTypePref = (ImageTextPreference) findPreference("boatType");
            // Opens the boat type activity; settingsChanged is set on the click itself, before any
            // type is picked.
            boatTypePref.setOnPreferenceClickListener(preference -> {
                settingsChanged = true;
                if (hasMainActivity()) {
                    BoatPreference.closeOnBack = true;
                    getMainActivity().startActivity(new Intent(getMainActivity(), BoatPreference.class));
                }
                return true;
            });
            boatTypePref.setSummaryText(getBoatTypeName(boatType));
            boatTypePref.updateIcon(getBoatMapIcon(),true); // Update boat icon from boat type

            ImageTextPreference boatNamePref = (ImageTextPreference) findPreference("boatName");
            boatNamePref.setSummaryText(MyBoat.boatName);
            Context c = getActivity();
            boatNamePref.setOnPreferenceClickListener(preference -> {
                // The dialog stores and saves the name itself when confirmed; its field starts
                // with the current name.
                BoatNameDialog dialog = new BoatNameDialog(MyBoatPreferenceFragment.this, c, R.string.route_name, 0, false, boatNamePref);
                dialog.getEditText().setText(MyBoat.boatName);
                dialog.show();
                return true;
            });

            Preference fuelPicker = findPreference("fuel");
            fuelPicker.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                fuelType = (String) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                if (hasMainActivity()) getMainActivity().notifyListeners();
                return true;
            });

            SwitchPreference compassEnable = (SwitchPreference) findPreference("compassEnable");
            compassEnable.setChecked(compassEnabled);
            compassEnable.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                compassEnabled = (boolean) newValue;
                if (hasMainActivity()) getMainActivity().refreshOverlay();
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });

            ColorSwitchPreference useCircularPref = (ColorSwitchPreference) findPreference("useCircular");
            useCircularPref.setChecked(useCircular);
            useCircularPref.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                useCircular = (boolean) newValue;
                if (hasMainActivity()) getMainActivity().refreshRoute();
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });

            ColorSwitchPreference showSailLayerPref = (ColorSwitchPreference) findPreference("sailLayer");
            showSailLayerPref.setChecked(sailLayer);
            showSailLayerPref.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                sailLayer = (boolean) newValue;
                if (hasMainActivity()) getMainActivity().refreshOverlay();
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });

            ColorSwitchPreference cruisingPref = (ColorSwitchPreference) findPreference("cruising");
            cruisingPref.setChecked(cruising);
            cruisingPref.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                cruising = (boolean) newValue;
                // Unless premium is active, the stored flag is put back to false after the switch
                // change.
                if (hasMainActivity() && !getMainActivity().isPremiumActive()) cruising = false;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });

            SeekBarPreference preferredTackPref = (SeekBarPreference) findPreference("preferredTack");
            preferredTackPref.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                preferredTack = (int) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            preferredTackPref.setMinimum(1);
            preferredTackPref.setStep(100);
            preferredTackPref.setUnit("m");
            preferredTackPref.setValue(preferredTack);

            // Without premium the sail layer switch is disabled and a symbol is appended to its
            // title.
            if (hasMainActivity() && !getMainActivity().isPremiumActive()) {
                showSailLayerPref.setEnabled(false);
                MapUtils.setPreferenceTitle(showSailLayerPref,getResources().getString(R.string.show_sail_layer)+ " \ud83d\udd12");
            }

            // Despite the variable name, this bar edits circularSteps in metres with a step of 50;
            // the next block edits circularAmount.
            SeekBarPreference circularAmountPref = (SeekBarPreference) findPreference("circularSteps");
            circularAmountPref.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                circularSteps = (int) newValue;
                if (hasMainActivity()) getMainActivity().refreshRoute();
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            circularAmountPref.setUnit("m");
            circularAmountPref.setMinimum(1);
            circularAmountPref.setStep(50);
            circularAmountPref.setValue(circularSteps);

            SeekBarPreference stepAmountPref = (SeekBarPreference) findPreference("circularAmount");
            stepAmountPref.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                circularAmount = (int) newValue;
                if (hasMainActivity()) getMainActivity().refreshRoute();
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            stepAmountPref.setValue(circularAmount);
            stepAmountPref.setMinimum(1);

            ((ColorSwitchPreference)findPreference("travelRestrict")).setChecked(travelRestrict);
            findPreference("travelRestrict").setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                travelRestrict = (boolean) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });

            ColorSwitchPreference playRingtoneSwitch = (ColorSwitchPreference) findPreference("playRingtone");
            playRingtoneSwitch.setChecked(playRingtone);
            playRingtoneSwitch.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                playRingtone = (boolean) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });

            SeekBarFinePreference maxSpeed = (SeekBarFinePreference) findPreference("maxSpeed");
            maxSpeed.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                // The bar works in tenths of a knot: 95 becomes 9.5 knots, and the default value
                // set below converts back with 9.5 × 10 = 95.
                averageKnots = (int)newValue / 10d;
                if (hasMainActivity()) getMainActivity().updateSpeedDisplay();
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            maxSpeed.setDisplayedValue(averageKnots);
            maxSpeed.setMinimum(1);
            maxSpeed.setDefaultValue((int)Math.round(averageKnots*10));

            SeekBarPreference currentFuelPref = (SeekBarPreference) findPreference("currentFuel");
            currentFuelPref.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                // A whole-number percent from the bar is stored into the double field.
                currentFuelPercent = (int) newValue;
                if (hasMainActivity()) getMainActivity().accumulateDistance(0.0, true);
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            currentFuelPref.setStep(1);
            currentFuelPref.setUnit("%");
            currentFuelPref.setValue((int)Math.round(currentFuelPercent));
            findPreference("dynamicFuelReset").setOnPreferenceClickListener(preference -> {
                settingsChanged = true;
                currentFuelPercent = 100; // Reset to a full tank
                if (hasMainActivity()) getMainActivity().accumulateDistance(0.0, true);
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return false;
            });

            SeekBarPreference consSeekBar = (SeekBarPreference) findPreference("cons");
            consSeekBar.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                // The "l/h" unit set below stays the same even when fuelType is electric.
                consumption = (int) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            consSeekBar.setUnit("l/h");
            consSeekBar.setValue(consumption);
            consSeekBar.setMinimum(1);

            SeekBarPreference travelPreferenceSeekBar = (SeekBarPreference) findPreference("travel");
            travelPreferenceSeekBar.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                travel = (int) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            travelPreferenceSeekBar.setUnit(c.getResources().getString(R.string.degrees));
            travelPreferenceSeekBar.setValue(travel);
            travelPreferenceSeekBar.setMinimum(1);

            SeekBarPreference kilometerMarkersSeekBar = (SeekBarPreference) findPreference("kilometerMarkers");
            kilometerMarkersSeekBar.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                kilometerMarkers = (int) newValue;
                // The router may be null, so distance markers are redrawn only when one exists.
                if (hasMainActivity() && getMainActivity().router != null) getMainActivity().router.showDistanceMarkers(kilometerMarkers);
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            kilometerMarkersSeekBar.setUnit("km");
            kilometerMarkersSeekBar.setValue(kilometerMarkers);
            kilometerMarkersSeekBar.setStep(1);

            SeekBarPreference lengthSeekBar = (SeekBarPreference) findPreference("length");
            lengthSeekBar.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                length = (int) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            lengthSeekBar.setUnit("cm");
            lengthSeekBar.setValue(length);
            lengthSeekBar.setStep(10);
            lengthSeekBar.setMinimum(10);

            SeekBarPreference heightSeekBar = (SeekBarPreference) findPreference("height");
            heightSeekBar.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                boatHeight = (int) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            heightSeekBar.setUnit("cm");
            heightSeekBar.setStep(10);
            heightSeekBar.setMinimum(1);
            heightSeekBar.setValue(boatHeight);

            SeekBarPreference widthSeekBar = (SeekBarPreference) findPreference("width");
            widthSeekBar.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                boatWidth = (int) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            widthSeekBar.setUnit("cm");
            widthSeekBar.setStep(10);
            widthSeekBar.setMinimum(1);
            widthSeekBar.setValue(boatWidth);

            SeekBarPreference courseCorrectionSeekBar = (SeekBarPreference) findPreference("courseCorrection");
            courseCorrectionSeekBar.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                courseCorrection = (int) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            courseCorrectionSeekBar.setUnit("\u00b0");
            courseCorrectionSeekBar.setStep(1);
            courseCorrectionSeekBar.setMinimum(0);
            courseCorrectionSeekBar.setValue(courseCorrection);

            SeekBarPreference offSetSeekBar = (SeekBarPreference) findPreference("heightOffset");
            offSetSeekBar.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                heightOffset = (int) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            offSetSeekBar.setUnit("cm");
            offSetSeekBar.setValue(heightOffset);
            offSetSeekBar.setStep(10);
            offSetSeekBar.setOffset(50);

            SeekBarPreference tankSeekBar = (SeekBarPreference) findPreference("tank");
            tankSeekBar.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                fuelTank = (int) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            tankSeekBar.setStep(5);
            tankSeekBar.setUnit("ltr");
            tankSeekBar.setValue(fuelTank);

            SeekBarPreference anchorWatchDriftPreference = (SeekBarPreference) findPreference("anchorWatchDrift");
            anchorWatchDriftPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                anchorWatchDrift = (int) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            anchorWatchDriftPreference.setStep(10);
            anchorWatchDriftPreference.setMinimum(1);
            anchorWatchDriftPreference.setUnit("m");
            anchorWatchDriftPreference.setValue(anchorWatchDrift);

            SeekBarPreference anchorWatchIntervalPref = (SeekBarPreference) findPreference("anchorWatchInterval");
            anchorWatchIntervalPref.setOnPreferenceChangeListener((preference, newValue) -> {
                settingsChanged = true;
                anchorWatchInterval = (int) newValue;
                updateSummaries(getActivity(), MyBoatPreferenceFragment.this);
                return true;
            });
            anchorWatchIntervalPref.setUnit("min");
            anchorWatchIntervalPref.setMinimum(1);
            anchorWatchIntervalPref.setValue(anchorWatchInterval);
        }

        /**
         * Disable consumption area for sail boats
         */
        public void updateConsumptionArea() {
            // Sail boats get a disabled fuel section with a "not available" suffix in its title; a
            // missing "consumption_area" entry is skipped, and any exception is only logged.
            try {
                ColorPreferenceCategory area = (ColorPreferenceCategory) findPreference("consumption_area");
                if (area != null) {
                    area.setEnabled(!isSailBoat());
                    if (isSailBoat()) MapUtils.setPreferenceTitle(area, getResources().getString(R.string.fuel_hdl)+" ("+getResources().getString(R.string.not_available)+")");
                    else {
                        try {
                            MapUtils.setPreferenceTitle(area, getResources().getString(R.string.fuel_hdl));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Order matters: the XML must be inflated before updateSummaries looks up its keys,
            // and loadSettings runs first so the summaries show the stored values.
            super.onCreate(savedInstanceState);
            BoatPreference.setFragment(this);
            FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
            addPreferencesFromResource(R.xml.myboat_preferences);
            setHasOptionsMenu(true);
            MyBoat.loadSettings();
            updateSummaries(getActivity(), this);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null) {
                // Sets a solid background and lets the list fit the system windows.
                view.setBackgroundColor(getResources().getColor(R.color.main_mybutton_color));
                view.setFitsSystemWindows(true);
            }
            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // settingsChanged is static and is not cleared here, so a change flagged on any screen
            // leads to a save whenever this fragment is destroyed while the activity is reachable.
            if (settingsChanged && hasMainActivity()) getMainActivity().saveBoat();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // The toolbar home button starts SettingView as a new activity; other items go to the
            // default handling.
            if (item.getItemId() == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            } else return super.onOptionsItemSelected(item);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Listeners are bound only once the view exists, so the values loaded in onCreate are
            // the ones shown first.
            bindPreferences();
        }
    }
}
