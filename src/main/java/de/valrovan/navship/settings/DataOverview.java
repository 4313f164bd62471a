/*
 * Builds a settings screen of on/off switches for countries and oceans, grouped into categories
 * from a string-array resource. Each toggle keeps the route system, the country borders drawn on a
 * map and a loading-time estimate in step. MainActivity is reached only through a static weak
 * reference, and every use checks it first; when it is missing, no switches are built. onCreate
 * loads the XML preferences, builds the switches, clears the shared map view and, one second later
 * on the UI thread, requests the country borders. checkAll uses the same delayed pattern to draw
 * every active border and fit the camera around them.
 */
package de.valrovan.navship.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.TextPreference;
import de.valrovan.navship.progressing.Geocoding;
import de.valrovan.navship.progressing.Log;
import de.valrovan.navship.progressing.UIProgressing;
import de.valrovan.navship.renderer.TypefaceUtil;
import de.valrovan.navship.routing.CountryCode;
import de.valrovan.navship.routing.RouteSystem;
import de.valrovan.navship.routing.Waterway;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class DataOverview extends PreferenceFragment {

    public static class OverviewFragment extends PreferenceFragment  {

        /**
         * Kept from onCreate so that calls made later, from the timer task and from the switch
         * listeners, can pass the same bundle to the border drawing.
         */
        private Bundle savedInstanceState;
        /**
         * Static and weak, so the fragment never keeps the activity alive. It is shared by all
         * instances and stays unset until updateActivity is called.
         */
        private static WeakReference<MainActivity> mainActivity;

        public static void updateActivity(MainActivity mainActivity2) {
            mainActivity = new WeakReference<>(mainActivity2);
        }

        private static boolean isValidInstance() {
            return mainActivity != null && mainActivity.get() != null;
        }

        /**
         * Only call after isValidInstance returned true; with the field unset this dereferences
         * null.
         */
        private static MainActivity getInstance() {
            return mainActivity.get();
        }


        @Override
        public void onDestroy() {
            super.onDestroy();

            // Switching a country on sets MainActivity.mustReloadAreas, and closing the screen
            // hands control back to the activity's reload check.
            if (isValidInstance()) {
                getInstance().checkReloadAreas();
            }
        }

        /**
         * Does nothing when the activity or its country list is missing. Otherwise it waits one
         * second on a timer thread and then works on the UI thread. There it draws the border of
         * each country that RouteSystem does not block, and zooms to fit every point in
         * Country.CountryFragment.allLatLng with 50 pixels of padding.
         */
        public void checkAll() {
            if (isValidInstance() && getInstance().countries != null) {
                // A new single-use Timer per call; cancelling it as the task starts lets its
                // background thread end after the one run.
                final Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {

                    @Override
                    public void run() {
                        timer.cancel();
                        if (isValidInstance()) {
                            // Map and preference objects belong to the main thread, so the work is
                            // posted there from the timer thread.
                            getInstance().runOnUiThread(() -> {
                                // Checked again because the list is read a second later than the
                                // outer check.
                                if (getInstance().countries != null) {
                                    for (CountryCode countryCode : getInstance().countries) {
                                        if (!RouteSystem.containsBlocked(countryCode)) {
                                            Country.CountryFragment.drawCountryBorder(Geocoding.getCountryCodeByName(countryCode.getName()), 1, true, getActivity(), savedInstanceState, false);
                                        }
                                    }
                                }

                                // LatLngBounds.Builder.build throws when no point was included, so
                                // an empty list skips the zoom.
                                if (Country.CountryFragment.mapView != null && Country.CountryFragment.allLatLng != null && !Country.CountryFragment.allLatLng.isEmpty()) {
                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();

                                    // add them to builder.
                                    for (LatLng latLng : Country.CountryFragment.allLatLng) {
                                        builder.include(latLng);
                                    }

                                    // get bounds to zoom.
                                    LatLngBounds bounds = builder.build();
                                    CameraUpdate center = CameraUpdateFactory.newLatLngBounds(bounds, 50);

                                    // animateCamera with a bounds update needs a laid-out map and
                                    // throws otherwise, so the error is caught and printed.
                                    try {
                                        Country.CountryFragment.mapView.animateCamera(center);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                };

                // schedule it to run after one second (1000ms)
                timer.schedule(timerTask, 1000L);

            }
        }


        /**
         * Preference showing the loading-time estimate; passed to calculateLoadingTime after the
         * initial build and after every toggle.
         */
        private TextPreference loadingText;

        /**
         * Number of switched-on countries. It starts from the unblocked countries counted during
         * the build, moves up or down with each toggle, and is fed to checkWarning.
         */
        private int activeCount = 0;

        /**
         * Adds one category per entry of R.array.countryCategories, then one switch per valid
         * country, checked when RouteSystem does not block it. Oceans go into the "countries1"
         * category from the XML; other countries go into the category at their getCategory index.
         * Invalid countries are only logged. Afterwards the waterways are collected and ordered by
         * name.
         */
        private void generatePreferences(final Context context) {
            PreferenceCategory oceanPreference = (PreferenceCategory)findPreference("countries1");
            PreferenceScreen screen = (PreferenceScreen)findPreference("dataOverviewFragment");

            final String[] cats = getResources().getStringArray(R.array.countryCategories);
            final ArrayList<PreferenceCategory> allCats = new ArrayList<PreferenceCategory>();

            for (final String c : cats) {
                final PreferenceCategory temp = new PreferenceCategory(getActivity().getApplicationContext());
                temp.setTitle(c);
                screen.addPreference(temp);

                allCats.add(temp);
            }

            if (isValidInstance() && getInstance().countries != null) {
                for (final CountryCode c : getInstance().countries) {
                    if (c.isValid()) {
                        final SwitchPreference pref = new SwitchPreference(context);

                        final boolean blocked = RouteSystem.containsBlocked(c);
                        pref.setChecked(!blocked);
                        if (!blocked) {
                            activeCount++;
                        }


                        // The title is the flag, a space, then the name; the change listener
                        // depends on this layout to get the name back.
                        pref.setTitle(CountryCode.getUnicodeFlag(c) + " " + c.getName());
                        pref.setOnPreferenceChangeListener((preference, newValue) -> {
                            String name = preference.getTitle().toString();
                            // Removes the flag by cutting after the first space, so "<flag> Costa
                            // Rica" gives "Costa Rica", because only the first space is cut.
                            // Titles of four characters or fewer are used whole.
                            if (name.length() > 4) {
                                name = name.substring(name.indexOf(" ")+1);
                            }

                            boolean active = (Boolean) newValue;
                            // Switching on raises the count, marks areas for reload and lets
                            // checkWarning judge the new count; switching off only lowers the
                            // count.
                            if (active) {
                                activeCount++;
                                MainActivity.mustReloadAreas = true;
                                Country.CountryFragment.checkWarning(activeCount);
                            } else {
                                activeCount--;
                            }


                            // The country is looked up by name, its border call gets the new
                            // state, and RouteSystem follows. Returning true lets the switch keep
                            // its new state.
                            final CountryCode cCode = Geocoding.getCountryCodeByName(name);
                            Country.CountryFragment.drawCountryBorder(cCode, 1, active, getActivity(), savedInstanceState, true);
                            RouteSystem.setActive(cCode, active);

                            Country.CountryFragment.calculateLoadingTime(loadingText);
                            return true;
                        });

                        if (c.isOcean()) {
                            oceanPreference.addPreference(pref);
                        } else {
                            final int catNum = c.getCategory();
                            // A category index outside the resource array leaves the country
                            // without a switch on screen.
                            if (catNum >= 0 && catNum < allCats.size()) {
                                allCats.get(catNum).addPreference(pref);
                            }

                        }

                    } else {
                        Log.d("navshipcountryenabled", "Invalid Country: " + c.getCode());
                    }
                }
            }

            // Shows the estimate once for the initial switch states.
            Country.CountryFragment.calculateLoadingTime(loadingText);


            final ArrayList<String> allNames = new ArrayList<String>();
            final ArrayList<String[]> allDatas = new ArrayList<String[]>();

            if (isValidInstance() && getInstance().waterways != null && !getInstance().waterways.isEmpty()) {
                for (int i=0; i < getInstance().waterways.size(); i++) {
                    final Waterway w = getInstance().waterways.get(i);
                    // Each row holds the name, the type and the distance divided by 1000 and
                    // rounded, for example 12499 gives "12" and 12500 gives "13".
                    final String[] temp = new String[]{w.getName()
                            ,w.getType()
                            ,String.valueOf(Math.round(w.getDistance() / 1000.))};

                    allNames.add(w.getName());
                    allDatas.add(temp);
                }

            }

            // Case-sensitive natural order. For each sorted name, the first remaining row whose
            // name matches ignoring case is moved over. Removing matched rows lets duplicate names
            // pick up their rows one by one.
            Collections.sort(allNames);

            final ArrayList<String[]> sorted = new ArrayList<String[]>();

            for (final String n : allNames) {
                for (int i=0; i < allDatas.size(); i++) {
                    final String[] temp = allDatas.get(i);
                    if (temp[0].equalsIgnoreCase(n)) {
                        sorted.add(temp);

                        allDatas.remove(i);
                        break;
                    }
                }
            }

        }


        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (rootView != null) {
                rootView.setBackgroundColor(getResources().getColor(R.color.background));
                // Forced dark mode exists from Android 10 on; turning it off keeps the fixed
                // background colour as set.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    rootView.setForceDarkAllowed(false);
                }
            }

            // The shared flag is cleared on each view creation, so the value from an earlier visit
            // does not carry over.
            Country.CountryFragment.warningShowed = false;

            return rootView;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            // Stored before generatePreferences, whose listeners pass it on.
            this.savedInstanceState = savedInstanceState;
            Country.CountryFragment.updateOverviewActivity(this);

            TypefaceUtil.overrideFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
            UIProgressing.statusBarSetColor(getActivity());
            // Must come before the findPreference calls, which look up "loadingInfo2",
            // "countries1" and "dataOverviewFragment" from this XML.
            addPreferencesFromResource(R.xml.pref_overview);

            setHasOptionsMenu(true);

            this.loadingText = (TextPreference)findPreference("loadingInfo2");
            this.generatePreferences(getActivity());


            // With the shared map view cleared, checkAll skips its zoom until something sets it
            // again.
            Country.CountryFragment.mapView = null;


            // The same single-use, one-second timer as in checkAll; the border request runs on the
            // UI thread with the bundle captured here.
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    timer.cancel();
                    if (isValidInstance()) {
                        getInstance().runOnUiThread(() -> {
                            Country.CountryFragment.getCountryBorders(savedInstanceState, getActivity(), 1);
                        });
                    }
                }
            };

            // schedule it to run after one second (1000ms)
            timer.schedule(timerTask, 1000L);
        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            final int id = item.getItemId();


            // The Up arrow starts SettingView as a new activity; returning true marks the item as
            // handled.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }


    }
}
