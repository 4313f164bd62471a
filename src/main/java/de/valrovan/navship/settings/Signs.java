/*
 * Holds a settings screen for the sign section, made of an outer fragment with no code of its own
 * and a nested fragment that does the work. On creation the nested fragment sets a custom font and
 * the status bar colour, then loads the sign preferences from XML and turns on its options menu.
 * The action-bar home item opens the settings overview.
 */
package de.valrovan.navship.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.R;
import app.map.MapUtils;
import marker.render.FontOverride;

public class Signs extends PreferenceFragment {

    // this fragment only provides a preference XML.
    public static class SignFragment extends PreferenceFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // The superclass may return no view, so the background colour is set only when one
            // exists.
            if(view != null) {
                view.setBackgroundColor(getResources().getColor(R.color.background));
            }
            return view;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // set custom font
            FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");

            MapUtils.statusBarSetColor(getActivity());

            // set xml for navships sign section
            addPreferencesFromResource(R.xml.pref_signs);
            // Without this the fragment is not given menu selections, so the home handler below
            // would never run.
            setHasOptionsMenu(true);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // navigate to settings overview
                startActivity(new Intent(getActivity(), SettingView.class));
                // Returning true marks the home click as handled, so the default handling does not
                // also act on it.
                return true;
            }
            // Any other item goes to the default handling.
            return super.onOptionsItemSelected(item);
        }

    }

}
