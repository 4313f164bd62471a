package de.valrovan.navship.settings;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.TextPreference;
import app.ui.TrackPreference;
import app.maps.FileBrowserFragment;
import app.map.AppState;
import android.util.Log;
import app.map.MapUtils;
import app.map.MarkerIcons;
import marker.render.FontOverride;
import app.map2.RouteInfo;
import app.map2.Track;

import java.io.File;
import java.util.ArrayList;

/**
 * TRACK RECORD FILE READER
 * opens track archive overview and allows to import gpx file or to open recorded track records for details
 */

public class TrackOverview extends PreferenceFragment {

    // this fragment only provides a preference XML.
    public static class TrackFragment extends PreferenceFragment {

        // child fragment manager and current instance, shared with other classes
        public static FragmentManager supportFragmentManager;
        /**
         * Set on every generatePreferences call so other classes reach the fragment that last
         * built the list.
         */
        public static TrackFragment instance;

        PreferenceScreen preferenceScreen;  // main screen
        TextPreference noTrackAvailable;    // no track found warning text

        /**
         * reverse the preference list, keeping an autosave track at the top
         * @param list track container with source
         * @return new array in reversed order
         */
        private ArrayList<String[]> sortByLastChanged(ArrayList<String[]> list) {
            // Reverses the input order and compares no dates. Each item is inserted at index 0
            // until an item whose file name starts with "autosave." has been seen. After that,
            // items go in at index 1, so that track stays first. For example, [a, autosave.x, b,
            // c] becomes [autosave.x, c, b, a]. A second autosave file is not pinned.
            boolean hasAutoSave = false;
            ArrayList<String[]> output = new ArrayList<>();
            for (String[] item : list) {
                output.add(hasAutoSave ? 1 : 0, item);
                if (item[4].startsWith("autosave.")) hasAutoSave = true;
            }
            return output;
        }

        // boolean for blocking execution after changing track checker for another track
        private static boolean block = false;

        // generate/update track preferences
        private void generatePreferences(final Context context) {

            // set instance
            instance = this;

            // get categories screen category
            final PreferenceCategory category = (PreferenceCategory) findPreference("tracks");

            // remove all available preferences done before
            category.removeAll();

            // if no location defined - exit
            if (MainActivity.getInstance().currentTitle != null && !MainActivity.getInstance().currentTitle.isEmpty()) {

                // define variables
                ArrayList<String[]> data = new ArrayList<>();
                File folder = new File(MainActivity.getInstance().currentTitle);
                // listFiles returns null for a missing directory or a read error; the list then
                // stays empty.
                File[] list = folder.listFiles();

                // get all information stuff af routedata to read for preference adding
                if (list != null) {
                    Log.e("navshiptrack", "FILE COUNT: " + list.length);
                    for (File file : list) {
                        if (!file.isDirectory() && file.getName().endsWith(".nsr")) {
                            Log.e("navshiptrack", "FILE: " + file.getName());
                            RouteInfo information = Track.readTrackHeader(file.getName());
                            if (information != null) {
                                try {
                                    // Array layout: [0] name, [1] first changed, [2] last changed,
                                    // [3] duration text with a leading space, [4] file name. The
                                    // file name also serves as the preference key and the track to
                                    // load.
                                    data.add(new String[]{
                                            information.label,
                                            information.source,
                                            information.summary,
                                            "" + (information.timestamp <= 0 ? " "+getResources().getString(R.string.none) : AppState.formatDuration(context, information.timestamp, false)),
                                            file.getName()
                                    });
                                } catch (Exception ignore) {
                                    // An entry that fails to build is skipped; the other tracks
                                    // are still listed.
                                    ignore.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // reorder tracks, autosave track first
                data = sortByLastChanged(data);

                // generate all preferences from data array
                final ArrayList<TrackPreference> preferences = new ArrayList<>();
                for (String[] information : data) {
                    TrackPreference preference = new TrackPreference(context);
                    preference.setTrackName(information[0]);
                    preference.setTrackSummary(getResources().getString(R.string.created) + ": " + information[1] + "\r\n" + getResources().getString(R.string.lastused) + ": " + information[2] + "\r\n" + getResources().getString(R.string.duration) + ":" + information[3]);
                    preference.setTitle(information[0]);
                    preference.setKey(information[4]);
                    preference.setTrack(Track.loadTrack(information[4], false));

                    // define what happens if the check state of the preference changes
                    preference.setOnPreferenceChangeListener((preference1, o) -> {

                        // track is checked -> unblock
                        boolean isChecked = (boolean) o;
                        if (isChecked) block = false;

                        // if still blocking then finalize here
                        if (block) {
                            return true;
                        }

                        // apply new check state
                        ((CheckBoxPreference)preference1).setChecked(isChecked);

                        // unblock here
                        block = false;
                        return true;
                    });
                    preferences.add(preference);
                    category.addPreference(preference);
                }

                // if there are no recorded track, add a hint text there!
                if (preferences.isEmpty()) {
                    // The hint is the only entry when no track file could be read.
                    category.addPreference(noTrackAvailable);
                } else {
                    category.removePreference(noTrackAvailable);
                }

            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if(view != null) {
                view.setBackgroundColor(getResources().getColor(R.color.background));
            }
            MapUtils.statusBarSetColor(getActivity());
            return view;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // set custom font
            FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");

            MapUtils.statusBarSetColor(getActivity());

            // add preferences
            addPreferencesFromResource(R.xml.pref_tracks);
            setHasOptionsMenu(true);

            // define support application manager
            supportFragmentManager = getChildFragmentManager();

            // create preference
            preferenceScreen = (PreferenceScreen) findPreference("trackScreen");
            noTrackAvailable = (TextPreference) findPreference("noTrackAvailable");
            // The rows rename, delete and draw their tracks through this screen.
            TrackPreference.setTrackFragment(this);
            // Must run after noTrackAvailable is looked up, because generatePreferences adds or
            // removes it.
            generatePreferences(getActivity());

            // file import:
            ImageTextPreference pref = (ImageTextPreference)findPreference("gpxImport");
            pref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.gpx_export));

            // set onclick listener
            pref.setOnPreferenceClickListener(preference1 -> {

                // request file opening file chooser for gpx file selection
                FileBrowserFragment.setTrackFragment(this);
                FileBrowserFragment.setFileExtension(".gpx");
                SettingView.fileChooser = true;
                Intent intent = new Intent(getActivity(), SettingView.class);
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FileBrowserFragment.class.getName());
                startActivity(intent);
                return true;

            });

        }

        /**
         * update tracks by creating all preferences for each registered route from archive directory
         */
        public void updateTracks() {
            // Uses getActivity, so it relies on the fragment still being attached.
            generatePreferences(getActivity());
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // release shared references held by this screen
            if (instance == this) {
                instance = null;
                supportFragmentManager = null;
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // navigate to settings overview
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }
}
