/*
 * Shows the disclaimer with an agree button and a disagree button, and tells MainActivity whether
 * it is on screen. Agreeing clears the pending flag in General, stores the accepted version
 * string, saves the settings, closes the host activity and asks MainActivity to continue start-up.
 * Disagreeing only shows a toast through SettingView. Both activities are held as static weak
 * references that are checked before each use.
 */
package de.valrovan.navship.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ImageTextPreference;
import android.util.Log;
import app.map.MarkerIcons;
import app.map.MapUtils;
import marker.render.FontOverride;

import java.lang.ref.WeakReference;

public class Disclaimer extends PreferenceFragment {

    public static class DisclaimerPreferenceFragment extends PreferenceFragment {

        /**
         * Static and weak, so the fragment does not keep the activity alive; it is unset until
         * updateActivity is called.
         */
        private static WeakReference<MainActivity> mainActivity;

        public static void updateActivity(MainActivity mainActivity2) {
            mainActivity = new WeakReference<>(mainActivity2);
        }

        private static boolean isValidInstance() {
            return mainActivity != null && mainActivity.get() != null;
        }

        private static MainActivity getInstance() {
            return mainActivity.get();
        }

        /**
         * Holds SettingView weakly so its toast and its view disabling can be reached without
         * keeping it alive; it is set through updateSettingActivity.
         */
        private static WeakReference<SettingView> settingActivity;

        public static void updateSettingActivity(SettingView settingActivity2) {
            settingActivity = new WeakReference<>(settingActivity2);
        }

        private static boolean isValidSettingInstance() {
            return settingActivity != null && settingActivity.get() != null;
        }

        private static SettingView getSettingInstance() {
            return settingActivity.get();
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
            // Set in onCreate and cleared here, so the flag is true only while the fragment
            // exists.
            if (isValidInstance()) getInstance().disclaimerShown = false;
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, container, savedInstanceState);
            if (rootView != null) {
                rootView.setBackgroundColor(getResources().getColor(R.color.background));
            }

            return rootView;
        }
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
            MapUtils.statusBarSetColor(getActivity());

            if (isValidInstance()) getInstance().disclaimerShown = true;
            // Must come before the lookups of "agree" and "noagree", which need this XML.
            addPreferencesFromResource(R.xml.pref_disclaimer);

            setHasOptionsMenu(true);

            final ImageTextPreference agreeButton = (ImageTextPreference) findPreference("agree");
            agreeButton.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.okay));
            //using OnPreferenceClickListener
            agreeButton.setOnPreferenceClickListener(preference -> {
                // The flag and version are saved before the activity finishes and before initMain
                // runs with "disclaimer" as its argument.
                General.disclaimerPending = false;
                General.acceptedAgbVersion = "v2.0_on_17.03.2025";


                Log.e("navshipcountry", "CHANGED DECISION TO true");

                General.saveSettings();
                getActivity().finish();

                if (isValidInstance()) {
                    getInstance().initMain("disclaimer");
                }
                return true;
            });


            final ImageTextPreference nodisagreeButton = (ImageTextPreference) findPreference("noagree");
            nodisagreeButton.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.noagree));
            //using OnPreferenceClickListener
            nodisagreeButton.setOnPreferenceClickListener(preference -> {
                // Declining changes no setting, so the disclaimer stays pending and the screen
                // stays until the user agrees.
                if (isValidSettingInstance()) {
                    getSettingInstance().toaster(R.string.disclaimerMandatory);
                }
                return true;
            });

            if (isValidSettingInstance()) {
                // On creation SettingView is asked to disable its views, with the setupInProgress2
                // text.
                getSettingInstance().disableViews(0, R.string.setupInProgress2);
            }




        }

        @Override
        public boolean onOptionsItemSelected(final MenuItem item) {
            final int id = item.getItemId();


            // The Up arrow starts SettingView as a new activity instead of going back.
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }


}
