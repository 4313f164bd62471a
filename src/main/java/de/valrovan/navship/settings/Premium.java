/*
 * Shows the app information screen from the premium preference XML. It fills the first row with
 * the app name, version and info text, and makes the second row close this screen and open the
 * disclaimer on the main activity. The static weak MainActivity reference must be set through
 * updateActivity before this fragment is created; otherwise the hosting activity is finished at
 * once.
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
import de.valrovan.navship.dialogs.TextPreference;
import de.valrovan.navship.progressing.UIProgressing;
import de.valrovan.navship.renderer.TypefaceUtil;

import java.lang.ref.WeakReference;

/**
 * This Class creates the Info about NavShip and the text the user confirms when first started the app.
 */
public class Premium extends PreferenceFragment {
    public static class MoreInformationPreferenceFragment extends PreferenceFragment {
        /**
         * Weak and static, so a closed MainActivity can be collected and isValidInstance then
         * reports it as gone.
         */
        private static WeakReference<MainActivity> mainActivity;

        public static void updateActivity(MainActivity activity){
            mainActivity = new WeakReference<>(activity);
        }

        private static boolean isValidInstance(){
            return mainActivity != null && mainActivity.get() != null;
        }

        private static MainActivity getInstance(){
            return mainActivity.get();
        }

        TextPreference info1;
        ImageTextPreference info2;
        TextPreference info3;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null)
            {
                view.setBackgroundColor(getResources().getColor(R.color.background));
            }
            return view;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TypefaceUtil.overrideFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
            UIProgressing.statusBarSetColor(getActivity());
            addPreferencesFromResource(R.xml.pref_premium);

            setHasOptionsMenu(true);

            // Same test as isValidInstance. Without a live MainActivity there is nowhere to open
            // the disclaimer, so the screen closes instead of filling its rows.
            if (mainActivity!=null && getInstance() != null){
                    info1 = (TextPreference)findPreference("info1");
                    info2 = (ImageTextPreference)findPreference("info2");
                    info3 = (TextPreference)findPreference("info3");

                    info1.setText(getResources().getString(R.string.app_name)+", v"+MainActivity.verCode+" "+getResources().getString(R.string.infoText));

                    // finish runs first, then openDisclaimer is called on the MainActivity read
                    // again from the weak reference at click time, not at creation time.
                    info2.setOnPreferenceClickListener(p -> {
                    getActivity().finish();
                    getInstance().openDisclaimer();
                    return true;
                });
            }
            else{
                getActivity().finish();
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                // Home opens the settings screen as a new activity.
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }



    }

}
