/*
 * A preference fragment nests a second one whose static setter records the main activity.
 */
package de.valrovan.navship.settings;

import android.preference.PreferenceFragment;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;

/**
 * The captain's log screen. MainActivity registers itself here at start.
 */
public class CaptainsLog extends PreferenceFragment {

    public static class CaptainsLogFragment extends PreferenceFragment {

        /**
         * Static and weak, so all instances share it and the activity can still be collected; null
         * until setActivity runs.
         */
        private static WeakReference<MainActivity> activityRef;

        public static void setActivity(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
    }
}
