/*
 * Shows the about screen: a version line, the disclaimer acceptance state with a tap to reopen the
 * disclaimer, and a license entry, all from the settings_about preferences. The fragment depends
 * on MainActivity, reached through a weak reference set by setMainActivity, and closes its host
 * activity when none is registered.
 */
package de.valrovan.navship.settings;

import marker.render.FontOverride;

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

import java.lang.ref.WeakReference;

public class AboutInfo {

public static class MoreInformationPreferenceFragment extends PreferenceFragment {

    TextPreference appVersionPreference;
    ImageTextPreference toggleStatePreference;
    TextPreference licensePreference;

    private static WeakReference activityRef;

    private static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

    private static MainActivity getMainActivity() {
        return (MainActivity) activityRef.get();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");

        addPreferencesFromResource(R.xml.settings_about);
        setHasOptionsMenu(true);

        // Without a registered MainActivity, the host activity is closed and no entries are
        // filled.
        if (activityRef == null || getMainActivity() == null) {
            getActivity().finish();
            return;
        }

        appVersionPreference = (TextPreference) findPreference("info1");
        toggleStatePreference = (ImageTextPreference) findPreference("info2");
        licensePreference = (TextPreference) findPreference("info3");

        // The version text uses MainActivity.routeStep as its number, or "-/-" when the activity
        // is gone.
        String rev = isActivityAlive() ? getMainActivity().routeStep + "" : "-/-";
        appVersionPreference.setPlainText(getResources().getString(R.string.short_navship) + ", v" + rev + " " + getResources().getString(R.string.copyRight));

        // The summary reflects whether General reports the terms as accepted.
        if (General.isAgbAccepted())
            toggleStatePreference.setSummaryText(getResources().getString(R.string.info_toggle_disc));
        else
            toggleStatePreference.setSummaryText(getResources().getString(R.string.info_toggle_disc_off));

        toggleStatePreference.setOnPreferenceClickListener(v -> {
            // The settings screen is closed first, then MainActivity shows the disclaimer again.
            getActivity().finish();
            getMainActivity().showDisclaimer(false);
            return true;
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container,
                savedInstanceState);

        // The background and window fitting are applied only when a view was created.
        if (view != null) {
            view.setBackgroundColor(getResources().getColor(R.color.Dropdown));
            view.setFitsSystemWindows(true);
        }

        return view;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            startActivity(new Intent(getActivity(), SettingView.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must be called before this screen opens; otherwise onCreate closes it at once.
     */
    public static void setMainActivity(MainActivity containerActivity) {
        activityRef = new WeakReference(containerActivity);
    }

}
}
