/*
 * Settings fragment that lists countries as switches grouped by area, embeds a Google map of the
 * enabled countries' borders and estimates a loading time from the border sizes. onCreate inflates
 * the preferences and fills the country switches from the main activity's country list and router.
 * It then schedules AddBordersTask, which places a MapView into a child of the setting view's
 * list. Once that map is ready, ZoomToBordersTask draws the border of every non-excluded country
 * and animates the camera to cover them all. Toggling a switch redraws that country's border,
 * updates the router and the enabled count, and may show a one-time limit warning. The main
 * activity and the setting view are held through static weak references and checked before use.
 */
package de.valrovan.navship.settings;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.PolygonOptions;
import app.map.AppLog;
import app.map.GeoUtils;
import app.map.MapUtils;


import app.map.CountryBorders;
import app.map.DisplayUtils;

import marker.render.FontOverride;

import app.map2.Country;
import app.map2.Route;
import app.map2.TrackSegment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ColorPreferenceCategory;
import de.valrovan.navship.dialogs.ColorSwitchPreference;
import de.valrovan.navship.dialogs.MapPreference;
import de.valrovan.navship.dialogs.TextPreference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only wraps the nested fragment; it has no members of its own.
 */
public class AreaSelection {

public static class AreaSelectionFragment extends PreferenceFragment {

    /**
     * Set only in the getMapAsync callback of addMapView; addCountryBorders treats null as "map
     * not ready" and rebuilds the map view instead of drawing.
     */
    public GoogleMap map;
    /**
     * Static, so one flag covers every instance; onCreateView resets it to false, which allows one
     * limit dialog per created view.
     */
    public static boolean dialogShown;

    /**
     * Shows the warning only while the setting view is alive, only once until the flag is reset,
     * and only when count exceeds 3; e.g. count 4 shows it and count 3 does not. The "{count}"
     * placeholder is filled with the literal "3", not with the count passed in, and the OK button
     * only dismisses.
     */
    public static void showCountryLimitDialog(int count, Activity context) {
        if (!dialogShown && isSettingViewAlive()) {
            if (count > 3) {
                dialogShown = true;
                // The dialog is themed over the setting view, while its texts come from the main
                // activity's resources.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getSettingView(), R.style.AlertDialogCustom));
                alertDialogBuilder.setMessage(getMainActivity().getResources().getString(R.string.warning_country)
                        .replace("{count}", "3")).setTitle(getMainActivity().getResources().getString(R.string.warning)).setPositiveButton(getMainActivity().getResources().getString(R.string.ok), (dialog, which) -> {
                });
                MapUtils.showDialogOn(alertDialogBuilder, context);
            }
        }
    }

    private TextPreference loadingPreference;
    /**
     * Raw list of LatLng points that addCountryBorders gathers when called with
     * scheduledLoadingIfNotReady false; ZoomToBordersTask reads it to build the combined camera
     * bounds. Static, so all fragment instances share it.
     */
    public static ArrayList borderPoints;
    /**
     * Saved state from onCreate, passed on by the timer tasks and the switch listener so that map
     * views built later receive it in MapView.onCreate.
     */
    Bundle savedBundle;

    /**
     * Builds one category per string in R.array.areas, each added to the "dataOverviewFragment"
     * screen, then one switch per valid country. Runs in onCreate after the XML is inflated, so
     * both findPreference lookups resolve.
     */
    private void populateCountries(Context context) {

        ColorPreferenceCategory countries1 = (ColorPreferenceCategory) findPreference("countries1");
        PreferenceScreen countriesOverview = (PreferenceScreen) findPreference("dataOverviewFragment");

        String[] areas = getResources().getStringArray(R.array.areas);

        // A category's index here equals its index in R.array.areas, which is what
        // country.getRegionIndex() is matched against below.
        ArrayList<ColorPreferenceCategory> areaCategories = new ArrayList();

        for (String area : areas) {
            ColorPreferenceCategory a = new ColorPreferenceCategory(getActivity().getApplicationContext());
            MapUtils.setPreferenceTitle(a, area);
            countriesOverview.addPreference(a);
            areaCategories.add(a);
        }

        // Needs both the country list and the router; without either, every area category stays
        // empty.
        if (isMainActivityAlive() && getMainActivity().countryList != null && getMainActivity().router != null) {
            for (Country country : getMainActivity().countryList) {
                if (country.isValidRegion()) {
                    // A switch starts checked when the router does not exclude the country, and
                    // createCountryPreference then counts it into enabledCount.
                    ColorSwitchPreference preferenceCountry = createCountryPreference(context, country, !getMainActivity().router.isCountryExcluded(country));
                    if (country.isSpecial()) {
                        countries1.addPreference(preferenceCountry);
                    } else {
                        int reg = country.getRegionIndex();
                        // Region indexes outside the area list are dropped without a log entry;
                        // e.g. with 6 areas, index 6 or -1 adds nothing.
                        if (reg >= 0 && reg < areaCategories.size()) {
                            areaCategories.get(reg).addPreference(preferenceCountry);
                        }
                    }
                } else {
                    AppLog.debug("navshipcountryenabled", "Invalid Country: " + country.getCode());
                }
            }
        }

        updateLoadingInfo(loadingPreference);

        ArrayList sorted = new ArrayList();
        ArrayList unsorted = new ArrayList();

        if (isMainActivityAlive() && getMainActivity().pathPoints != null && !getMainActivity().pathPoints.isEmpty()) {
            for (int i = 0; i < getMainActivity().pathPoints.size(); i++) {
                TrackSegment pair = getMainActivity().pathPoints.get(i);
                String[] entry = new String[3];
                entry[0] = pair.getName();
                entry[1] = pair.getLabel();
                // The total distance is divided by 1000, rounded and kept as text; e.g. 12499
                // gives "12" and 12500 gives "13".
                entry[2] = String.valueOf(Math.round(pair.getTotalDistance() / 1000d));
                sorted.add(pair.getName());
                unsorted.add(entry);
            }
        }

        // Names are sorted case-sensitively here, while the matching below ignores case.
        Collections.sort(sorted);
        ArrayList<String[]> sortedEntries = new ArrayList();

        for (Object s : sorted) {
            String sort = (String) s;
            for (int i = 0; i < unsorted.size(); i++) {
                String[] entry = (String[]) unsorted.get(i);
                // The first matching triple is taken and removed, so duplicate names each claim a
                // different triple; e.g. two tracks named "A" yield both entries in turn rather
                // than the first one twice.
                if (entry[0].equalsIgnoreCase(sort)) {
                    sortedEntries.add(entry);
                    unsorted.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Number of checked country switches, counted when they are created and adjusted on every
     * toggle; showCountryLimitDialog compares it against the limit.
     */
    private int enabledCount = 0;

    /**
     * Returns null once the weak reference has been cleared, so callers test isMainActivityAlive
     * first.
     */
    static MainActivity getMainActivity() {
        MainActivity a = (MainActivity) mainActivityRef.get();
        return a;
    }

    /**
     * Same weak-reference lookup for the setting view, guarded by isSettingViewAlive.
     */
    public static SettingView getSettingView() {
        SettingView a = (SettingView) settingViewRef.get();
        return a;
    }

    /**
     * The title is the flag emoji, a space and the country name; the change listener parses that
     * title back, so the format must stay in step with it.
     */
    private ColorSwitchPreference createCountryPreference(Context context, Country country, boolean enabled) {
        ColorSwitchPreference preference = new ColorSwitchPreference(context);
        preference.setChecked(enabled);
        if (enabled) {
            enabledCount++;
        }
        MapUtils.setPreferenceTitle(preference, Country.flagEmoji(country) + " " + country.getName());
        AreaSelection.AreaSelectionFragment fragment = this;
        // Runs before the switch stores its new value; returning true at the end lets the change
        // through.
        preference.setOnPreferenceChangeListener((preference1, newValue) -> {
            boolean addBorders = (Boolean) newValue;
            String name = preference1.getTitle().toString();
            // the title starts with the flag, followed by a space and the country name
            name = name.substring(name.indexOf(" ") + 1);
            // The country is resolved again by name through CountryBorders instead of reusing the
            // country parameter.
            Country c = CountryBorders.findCountryByName(name);
            AppLog.error("navshipcountryenabled", "ENABLE: " + name);
            // zoomToBoundaries follows the new value: enabling redraws the filled polygon and
            // disabling only removes it. The final true makes the camera jump to that country's
            // bounds either way. If the map is not ready, this call rebuilds the map view and
            // draws nothing.
            fragment.addCountryBorders(c, General.firstStart ? 4 : 1, (boolean) newValue, fragment.getActivity(), fragment.savedBundle, true);
            if (isMainActivityAlive() && getMainActivity().router != null) {
                getMainActivity().router.setCountryAllowed(c, addBorders);
            }
            if ((boolean) newValue) {
                enabledCount++;
                if (isMainActivityAlive()) {
                    getMainActivity().countryAccepted = true;
                }
                // Checked after the increment, so enabling the fourth country is what first
                // triggers the warning.
                showCountryLimitDialog(enabledCount, getSettingView());
            } else {
                enabledCount--;
            }
            // Refreshes the time estimate, which depends on the router exclusions just updated.
            updateLoadingInfo(loadingPreference);
            return true;
        });
        return preference;
    }

    /**
     * Fallback used by retryAddBorders when the list has too few children: it embeds a map with a
     * fixed 220 dp height and border zoom into the MapPreference's own container. Does nothing if
     * the preference is absent or has no container yet.
     */
    private void addMapPreference(Preference preference, Activity activity, Bundle savedInstanceState) {
        if (preference != null) {
            // The "mapOverview" preference must be a MapPreference; any other type throws
            // ClassCastException, which retryAddBorders catches.
            MapPreference mp = (MapPreference) preference;
            if (mp.getMapContainer() != null) {
                addMapView(mp.getMapContainer(), activity, savedInstanceState, true, 220);
            }
        }
    }

    /**
     * Weak, so this static field does not keep the setting view alive.
     */
    private static WeakReference settingViewRef;

    public static void setSettingView(SettingView settingView) {
        settingViewRef = new WeakReference(settingView);
    }

    /**
     * Creates and attaches a new MapView; the map itself arrives asynchronously and is stored in
     * the map field. With zoomToBoundaries, ZoomToBordersTask is scheduled once the map is ready.
     */
    private void addMapView(LinearLayout container, Activity activity, Bundle savedInstanceState, boolean zoomToBoundaries, int mapHeight) {
        if (isMainActivityAlive()) {
            MapView mapView = new MapView(activity);
            container.setBackgroundColor(getResources().getColor(R.color.map_background));

            mapView.setClickable(true);

            int screenHeight = getMainActivity().getResources().getDisplayMetrics().heightPixels;

            // The default height is half the screen in pixels, at least 320 px, and a positive
            // mapHeight in dp overrides it. E.g. a 560 px tall screen gives 280, raised to 320,
            // and mapHeight 220 gives dpToPx(220).
            int height = screenHeight /2;
            if(height < 320) height = 320;

            if(mapHeight > 0){
                height = Math.round(DisplayUtils.dpToPx(mapHeight));
            }

            LinearLayout.LayoutParams parameter = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, height);

            parameter.setMargins(0, 20, 24, 0); // left - top - righ- bottom

            mapView.setLayoutParams(parameter);

            // The MapView is used without a MapFragment, so its lifecycle calls are forwarded by
            // hand; without onCreate and onResume the map does not render.
            mapView.onCreate(savedInstanceState);

            mapView.onResume();

            container.addView(mapView);

            AppLog.error("navshipcountry", "ADDED");

            AreaSelection.AreaSelectionFragment fragment = this;

            // The callback runs later on the main thread; until then addCountryBorders still sees
            // the map field as it was, which is null after onCreate.
            mapView.getMapAsync(
                    map -> {
                        AppLog.error("navshipcountry", "MAP READY!");
                        // Removes any overlays on the map, then turns off the zoom buttons,
                        // compass, map toolbar and rotation gestures.
                        map.clear();
                        map.getUiSettings().setZoomControlsEnabled(false);
                        map.getUiSettings().setCompassEnabled(false);
                        map.getUiSettings().setMapToolbarEnabled(false);
                        map.getUiSettings().setRotateGesturesEnabled(false);

                        fragment.map = map;

                        // Centres at zoom 3 on the last known location when there is one;
                        // ZoomToBordersTask later replaces this view with the border bounds.
                        if (getMainActivity().lastLocation != null) {
                            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                    .zoom(3)
                                    .target(GeoUtils.toLatLng(getMainActivity().lastLocation))
                                    .build()
                            ));
                        }
                        // Only retryAddBorders with layout 1 and the MapPreference fallback pass
                        // true here.
                        if (zoomToBoundaries) {
                            scheduleBorderZoom();
                        }
                    }
            );
        }
    }

    /**
     * Adds a single-line, ellipsized close button that finishes the hosting activity.
     */
    private void addCloseButton(LinearLayout container, Activity activity) {
        Button btn = new Button(activity);
        btn.setBackgroundColor(getResources().getColor(R.color.background_dark));
        btn.setTextColor(Color.WHITE);
        btn.setText(getResources().getString(R.string.close));
        LinearLayout.LayoutParams parametersBtn = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        parametersBtn.setMargins(0, 8, 24, 0);

        btn.setEllipsize(TextUtils.TruncateAt.END);
        btn.setLines(1);

        btn.setLayoutParams(parametersBtn);
        btn.setOnClickListener(v -> activity.finish());
        container.addView(btn);
    }

    /**
     * True only after setMainActivity has run and while the activity has not been collected.
     */
    static boolean isMainActivityAlive() {
        return mainActivityRef != null && mainActivityRef.get() != null;
    }

    private static boolean isSettingViewAlive() {
        return settingViewRef != null && settingViewRef.get() != null;
    }

    /**
     * Weak, so this static field does not stop the main activity from being garbage-collected.
     */
    private static WeakReference mainActivityRef;

    public static void setMainActivity(MainActivity activity) {
        mainActivityRef = new WeakReference(activity);
    }

    /**
     * Starts at 15 seconds and adds, for each border route with points whose first country the
     * router does not exclude, the rounded square root of half its point count. E.g. one border of
     * 200 points adds sqrt(100) = 10, giving "25 s". A 201-point border also adds 10, because the
     * halving is integer division.
     */
    public void updateLoadingInfo(TextPreference loadingInfoPreference) {
        if (isMainActivityAlive() && loadingInfoPreference != null) {
            int seconds = 15;

            if (CountryBorders.borders != null) {
                for (Route d : CountryBorders.borders) {
                    if (d != null && d.getDataSource() != null && d.getDataSource().getItems() != null && !d.getDataSource().getItems().isEmpty() && d.getPoints() != null && !d.getPoints().isEmpty()) {
                        // Only the first country in the route's data source decides whether the
                        // route counts.
                        if (getMainActivity().router != null && !getMainActivity().router.isCountryExcluded((Country) d.getDataSource().getItems().get(0))) {
                            double s = d.getPoints().size() / 2;
                            s = Math.sqrt(s);
                            long l = Math.round(s);
                            seconds += l;
                        }
                    }
                }
            }
            String info = "" + seconds + " s";
            // seconds / 60 is integer division, so minutes are whole before rounding; e.g. 135 s
            // gives "2 min, 15 s". From 300 s on only minutes are shown; e.g. 359 s gives "5 min".
            if (seconds >= 60) {
                double div = seconds / 60;
                info = Math.round(div) + " min" + ", " + (seconds % 60) + " s";
                if (seconds >= 300) {
                    info = Math.round(div) + " min";
                }
            }
            loadingInfoPreference.setPlainText(getMainActivity().getResources().getString(R.string.loading) + ": " + info);
        }
    }

    /**
     * Runs ZoomToBordersTask once on a timer thread, one second later; it needs the country list
     * because that task iterates over it.
     */
    public void scheduleBorderZoom() {
        if (isMainActivityAlive() && getMainActivity().countryList != null) {
            ZoomToBordersTask zoomToBordersTask = new ZoomToBordersTask(this);
            scheduleOnce(zoomToBordersTask, 1000);
        }
    }

    /**
     * Each call starts its own Timer thread; cancelling it in finally ends that thread after the
     * single run, even when the task throws.
     */
    private static void scheduleOnce(TimerTask task, long delay) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    timer.cancel();
                }
            }
        }, delay);
    }

    /**
     * Draws or removes one country's border and collects its points. With
     * scheduledLoadingIfNotReady true the camera moves to this country at once; with false the
     * points are appended to borderPoints for ZoomToBordersTask's combined zoom. mapLayout matters
     * only when the map is not ready yet.
     */
    public void addCountryBorders(Country country, int mapLayout, boolean zoomToBoundaries, Activity activity, Bundle savedInstanceState, boolean scheduledLoadingIfNotReady) {
        if (map == null) {
            AppLog.error("navshipcountryenabled", "FAIL");
            // Nothing is drawn in this call; the rebuilt map starts ZoomToBordersTask only when
            // mapLayout is 1.
            retryAddBorders(savedInstanceState, activity, mapLayout);
            return;
        }
        try {
            AppLog.error("navshipcountryenabled", "OK");
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            // Countries are matched by code, ignoring case, against every country attached to each
            // border route, so one country may match several routes.
            for (Route b : CountryBorders.borders) {
                if (b.getDataSource().getItems() != null && country != null) {
                    for (Country c2 : b.getDataSource().getItems()) {
                        if (c2 != null && c2.getCode().equalsIgnoreCase(country.getCode())) {
                            AppLog.error("navshipcountryenabled", "BORDER FOUND: " + c2.getCode());
                            // The previous polygon is removed first, so repeated toggles do not
                            // stack polygons and a disabled country is left with none.
                            if (b.tooltip != null) {
                                b.tooltip.remove();
                                b.tooltip = null;
                            }
                            PolygonOptions pl = b.getListener();
                            if (pl != null) {
                                for (Object latLngObj : pl.getPoints()) {
                                    LatLng latLng = (LatLng) latLngObj;
                                    if (latLng != null) {
                                        builder.include(latLng);
                                        // points are collected for the delayed zoom over all borders
                                        if (!scheduledLoadingIfNotReady) {
                                            if (AreaSelection.AreaSelectionFragment.borderPoints == null) {
                                                AreaSelection.AreaSelectionFragment.borderPoints = new ArrayList();
                                            }
                                            AreaSelection.AreaSelectionFragment.borderPoints.add(latLng);
                                        }
                                    }
                                }
                                if (zoomToBoundaries) {
                                    // The fill is set on the route's PolygonOptions before it is
                                    // added; the returned Polygon is kept in tooltip so the next
                                    // call can remove it.
                                    pl.fillColor(0x70009A00);
                                    b.tooltip = map.addPolygon(pl);
                                }
                            }
                        }
                    }
                }
            }
            // LatLngBounds.Builder.build() throws IllegalStateException when no point was
            // included, e.g. for a null country or one with no matching border. That exception
            // lands in the catch below and the camera does not move. The 50 is padding in pixels.
            if (scheduledLoadingIfNotReady) {
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 50);
                map.moveCamera(update);
            }
        } catch (Exception e) {
            // Any failure, including a camera move before the map view has a size, is only
            // printed.
            e.printStackTrace();
        }
    }

    /**
     * Places a map into the child at index layout of the setting view's list, but only when that
     * child exists. The close button goes into the next child only when there are more than 4
     * children and that next child exists. If the map was placed, the "mapOverview" preference is removed; otherwise the map
     * goes into that preference's container. Failures are only logged, and "DONE" is always
     * logged.
     */
    public void retryAddBorders(Bundle savedInstanceState, Activity activity, int layout) {
        try {
            if (isSettingViewAlive()) {
                ViewGroup childRegions1 = getSettingView().getListView();
                boolean wasMapAdded = false;
                if (childRegions1 != null && childRegions1.getChildCount() > layout) {
                    LinearLayout containerBorders = (LinearLayout) childRegions1.getChildAt(layout);
                    containerBorders.removeAllViews();
                    // Clearing the container first keeps retries from stacking maps. Only layout 1
                    // asks for the border zoom, so the first-start layout 4 shows the map without
                    // it.
                    addMapView(containerBorders, activity, savedInstanceState, layout == 1, 0);
                    if (childRegions1.getChildCount() > 4 && childRegions1.getChildCount() > layout + 1) {
                        addCloseButton((LinearLayout) childRegions1.getChildAt(layout + 1), activity);
                    }
                    wasMapAdded = true;
                }
                Preference loadingInfoOld = findPreference("mapOverview");
                PreferenceScreen regions = (PreferenceScreen) findPreference("dataOverviewFragment");
                if (wasMapAdded) {
                    // The placeholder preference is dropped once the real map sits in the list.
                    regions.removePreference(loadingInfoOld);
                } else {
                    addMapPreference(loadingInfoOld, activity, savedInstanceState);
                }
            } else {
                AppLog.debug("navshipcountry", "SettingsView not ready");
            }
        } catch (Exception e) {
            AppLog.debug("navshipcountry", "Country add borders failed: " + e.getMessage());
            e.printStackTrace();
        }
        AppLog.debug("navshipcountry", "DONE");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedBundle = savedInstanceState;

        FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");

        // The preferences must be inflated before the findPreference calls below and in
        // populateCountries.
        addPreferencesFromResource(R.xml.preferences_country);

        setHasOptionsMenu(true);

        loadingPreference = (TextPreference) findPreference("loadingInfo");

        populateCountries(getActivity());
        updateLoadingInfo(loadingPreference);

        // Makes addCountryBorders rebuild the map until the new MapView's callback stores one.
        map = null;

        // Deferred by one second through AddBordersTask, which moves to the UI thread before it
        // calls retryAddBorders; the list children that method needs are only looked up at that
        // point.
        AddBordersTask addBordersTask = new AddBordersTask(this, savedInstanceState);
        scheduleOnce(addBordersTask, 1000);

        if (isSettingViewAlive()) {
            getSettingView().scheduleChildBinding(1, R.string.country);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            v.setBackgroundColor(getResources().getColor(R.color.map_background));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                v.setForceDarkAllowed(false);
            }
            v.setFitsSystemWindows(true);
        }
        // Each new view allows one country-limit dialog again.
        dialogShown = false;
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the first start: clears both flags, saves the settings and leaves the setting view.
        // The refresh of the main activity and the settings-closed flag below run on every
        // destroy.
        if (General.firstStart) {
            General.firstStart = false;
            General.settingsOutdated = false;
            General.saveSettings();
            if (isSettingViewAlive()) {
                getSettingView().exitAndReturnToMain();
            }
        }
        if (isMainActivityAlive()) {
            getMainActivity().refreshAll();
            getMainActivity().setSettingsOpen(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation starts SettingView as a new activity.
        if (id == android.R.id.home) {
            startActivity(new Intent(getActivity(), SettingView.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
}
