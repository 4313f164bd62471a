package de.valrovan.navship.settings;

import android.preference.PreferenceFragment;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;

/**
 * The settings overview. MainActivity registers itself here at start.
 */
public class SettingsOverview extends PreferenceFragment {

    private static WeakReference<MainActivity> activityRef;

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference<>(activity);
    }
}
