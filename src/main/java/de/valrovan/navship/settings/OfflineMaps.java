package de.valrovan.navship.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import app.maps.OnlineMapsFragment;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;

/** The offline map packages on this device. */
public class OfflineMaps {

    /**
     * Lists the packages in the maps folder, a package that is being unpacked, and the entry that
     * opens the packages available for download.
     */
    public static class OfflineMapsFragment extends PreferenceFragment {

        private static WeakReference<MainActivity> activityRef = new WeakReference<>(null);
        private String zipPath;

        public static void setActivity(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            MainActivity.setOfflineMapsFragment(this);
            OnlineMapsFragment.setFragment(this);
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
            refresh();
        }

        public void refresh() {
            PreferenceScreen screen = getPreferenceScreen();
            MainActivity activity = activityRef.get();
            if (screen == null || activity == null) {
                return;
            }
            screen.removeAll();
            Preference download = new Preference(getActivity());
            download.setTitle(R.string.settings_download_title);
            download.setFragment(OnlineMapsFragment.class.getName());
            screen.addPreference(download);
            if (zipPath != null) {
                Preference unpacking = new Preference(getActivity());
                unpacking.setTitle(R.string.info_loading);
                unpacking.setSummary(new File(zipPath).getName());
                screen.addPreference(unpacking);
            }
            File[] packages = new File(activity.getStoragePath()).listFiles();
            if (packages == null || packages.length == 0) {
                Preference none = new Preference(getActivity());
                none.setTitle(R.string.message_download_map);
                screen.addPreference(none);
                return;
            }
            Arrays.sort(packages);
            for (File map : packages) {
                Preference entry = new Preference(getActivity());
                entry.setTitle(OnlineMapsFragment.getMapTitle(map.getName(), getActivity()));
                entry.setSummary(map.getName());
                screen.addPreference(entry);
            }
        }

        public void refreshMaps() {
            refresh();
        }

        public void setZipPath(String path) {
            zipPath = path;
        }

        public void onZipExtracted(String path) {
            if (path != null && path.equals(zipPath)) {
                zipPath = null;
            }
            refresh();
        }
    }
}
