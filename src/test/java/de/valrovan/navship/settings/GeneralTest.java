/*
 * Checks under Robolectric that a map type picked in the settings reaches the live map and is read
 * back by General.loadSettings. It starts MainActivity with the ReturningUser helpers, selects
 * "settings", builds SettingView from the intent the activity started, and calls the "maptype"
 * preference's change listener directly instead of going through its dialog.
 */
package de.valrovan.navship.settings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.ReturningUser;

@RunWith(RobolectricTestRunner.class)
public class GeneralTest {

    @Test
    public void mapTypeChosenInTheSettingsIsAppliedToTheMapAndKept() {
        MainActivity activity = ReturningUser.start();
        ReturningUser.select(activity, "settings");
        Intent opened = ReturningUser.started(activity, SettingView.class);
        SettingView screen = Robolectric.buildActivity(SettingView.class, opened).setup().get();
        ReturningUser.settle();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);

        ListPreference mapType = (ListPreference) fragment.findPreference("maptype");
        mapType.getOnPreferenceChangeListener().onPreferenceChange(mapType, mapType.getEntryValues()[4].toString());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.mapView.getMapType());

        // The field is overwritten first, so the "Satellite" asserted next can only come from what
        // loadSettings reads back, which shows that the change was stored.
        General.mapType = "Standard";
        General.loadSettings();
        assertEquals("Satellite", General.mapType);
    }
}
