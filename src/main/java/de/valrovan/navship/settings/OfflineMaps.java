/*
 * Builds the offline maps settings list and keeps it current while a package is unpacked. onCreate
 * registers the fragment with the main activity and the online maps fragment, creates an empty
 * screen and fills it through refresh, which rebuilds every entry from scratch. While zipPath is
 * set by setZipPath, refresh lists an unpacking entry; onZipExtracted clears it when given the
 * same path. refreshMaps unpacks the first zip found in the storage folder when none is pending.
 * refresh shows nothing until setActivity has supplied a live activity.
 */
package de.valrovan.navship.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import app.maps.FileBrowserFragment;
import app.maps.OnlineMapsFragment;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/** The offline map packages on this device. */
public class OfflineMaps {

    /**
     * Lists the packages in the maps folder, a package that is being unpacked, the entry that
     * opens the packages available for download, the one that imports a package file, and the
     * offline mode switch.
     */
    public static class OfflineMapsFragment extends PreferenceFragment {

        /**
         * Starts as an empty reference, so get() returns null instead of throwing before
         * setActivity runs.
         */
        private static WeakReference<MainActivity> activityRef = new WeakReference<>(null);
        /**
         * Path of the pending package, or null; while set, refresh lists it and refreshMaps
         * unpacks nothing else.
         */
        private String zipPath;

        public static void setActivity(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            MainActivity.setOfflineMapsFragment(this);
            OnlineMapsFragment.setFragment(this);
            // The screen must exist first, because refresh returns early while getPreferenceScreen
            // is null.
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
            refresh();
        }

        public void refresh() {
            PreferenceScreen screen = getPreferenceScreen();
            MainActivity activity = activityRef.get();
            // Without a screen or a live activity the old entries stay untouched.
            if (screen == null || activity == null) {
                return;
            }
            // Clearing first keeps repeated refreshes from adding the fixed entries twice.
            screen.removeAll();
            Preference download = new Preference(getActivity());
            download.setTitle(R.string.settings_download_title);
            download.setFragment(OnlineMapsFragment.class.getName());
            screen.addPreference(download);
            // a package file (.zip) chosen in the file browser is unpacked into the tiles folder
            Preference importFile = new Preference(getActivity());
            importFile.setTitle(R.string.FOLDER_OPEN);
            importFile.setSummary(".zip");
            importFile.setOnPreferenceClickListener(preference -> {
                FileBrowserFragment.setFileExtension(".zip");
                SettingView.fileChooser = true;
                startActivity(new Intent(getActivity(), SettingView.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, FileBrowserFragment.class.getName()));
                return true;
            });
            screen.addPreference(importFile);
            SwitchPreference offline = new SwitchPreference(getActivity());
            offline.setTitle(R.string.offline_mode);
            // The switch starts from the shared General.offline flag; returning true lets it keep
            // the new state after the activity is told.
            offline.setChecked(General.offline);
            offline.setOnPreferenceChangeListener((preference, checked) -> {
                activity.setOfflineMode((boolean) checked);
                return true;
            });
            screen.addPreference(offline);
            if (zipPath != null) {
                Preference unpacking = new Preference(getActivity());
                unpacking.setTitle(R.string.info_loading);
                unpacking.setSummary(new File(zipPath).getName());
                screen.addPreference(unpacking);
            }
            // listFiles gives null when the path is no readable folder; that and an empty folder
            // both show the download hint instead of packages.
            File[] packages = new File(activity.getStoragePath()).listFiles();
            if (packages == null || packages.length == 0) {
                Preference none = new Preference(getActivity());
                none.setTitle(R.string.message_download_map);
                screen.addPreference(none);
                return;
            }
            // File compares path strings, so entries appear in name order.
            Arrays.sort(packages);
            for (File map : packages) {
                Preference entry = new Preference(getActivity());
                entry.setTitle(OnlineMapsFragment.getMapTitle(map.getName(), getActivity()));
                entry.setSummary(map.getName());
                screen.addPreference(entry);
            }
        }

        /** A package zip that the download left in the tiles folder is unpacked, then the list is shown again. */
        public void refreshMaps() {
            MainActivity activity = activityRef.get();
            // With no live activity the array stays null, so the check below also guarantees
            // activity is non-null.
            File[] downloaded = activity == null ? null : new File(activity.getStoragePath()).listFiles((folder, name) -> name.endsWith(".zip"));
            // Only downloaded[0] is unpacked; with a.zip and b.zip present, whichever the listing
            // returns first is chosen.
            if (zipPath == null && downloaded != null && downloaded.length > 0) {
                activity.extractZipArchive(downloaded[0].getPath());
            }
            refresh();
        }

        public void setZipPath(String path) {
            zipPath = path;
        }

        public void onZipExtracted(String path) {
            // A null or different path leaves the pending entry in place, but the list is still
            // rebuilt.
            if (path != null && path.equals(zipPath)) {
                zipPath = null;
            }
            refresh();
        }
    }
}
