/*
 * Walks a first start from the beginning. The main screen opens the terms in the settings screen,
 * and agreeing is checked both in memory and after a reload of the settings. The area screen
 * follows, where the Netherlands is chosen and the screen is closed. The intent back to the main
 * screen carries no single-top flag, so a new main screen is built. It must have a map whose
 * markers include the current location, and it must have started the start service. Unlike the
 * other screen tests, no returning user is prepared here.
 */
package de.valrovan.navship.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.map.CountryBorders;
import app.map2.Country;
import de.valrovan.navship.MainActivity;
import de.valrovan.navship.ReturningUser;
import de.valrovan.navship.services.StartService;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

    @Test
    public void firstStartThroughTermsAndAreaChoiceReachesAWorkingMainScreen() {
        // Permissions are granted up front so no permission request stands between the start and
        // the terms screen.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // the first start shows the terms in the settings screen
        Intent shown = Shadows.shadowOf(main).getNextStartedActivity();
        // Other activities may be started before the terms, so intents are skipped until one asks
        // for the disclaimer fragment. If none does, shown ends null and the next line throws.
        while (shown != null && !Disclaimer.DisclaimerPreferenceFragment.class.getName().equals(shown.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT))) {
            shown = Shadows.shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Disclaimer.DisclaimerPreferenceFragment.class.getName(), shown.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        assertFalse(General.isAgbAccepted());

        SettingView screen = Robolectric.buildActivity(SettingView.class, shown).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = fragmentOf(screen);
        // onItemClick takes the position in the screen's root adapter, so the agree row is clicked
        // at the position that indexOf finds.
        fragment.getPreferenceScreen().onItemClick(null, null, indexOf(fragment, "agree"), 0);

        assertFalse(General.disclaimerPending);
        // Clearing the in-memory version and then loading again shows that the acceptance was
        // stored, not only held in the field.
        General.acceptedAgbVersion = "";
        General.loadSettings();
        assertTrue(General.isAgbAccepted());

        // then the area screen: the Netherlands chosen, the screen closed
        Intent areas = ReturningUser.started(main, SettingView.class);
        assertEquals(AreaSelection.AreaSelectionFragment.class.getName(), areas.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        ActivityController<SettingView> areaScreen = Robolectric.buildActivity(SettingView.class, areas).setup();
        ReturningUser.settle();
        Country netherlands = CountryBorders.findCountryByCode("NL");
        // Matches the row whose title ends with a space and the country's name, as built from the
        // NL entry of the border data.
        Preference choice = ReturningUser.preference(fragmentOf(areaScreen.get()).getPreferenceScreen(),
                country -> country.getTitle() != null && country.getTitle().toString().endsWith(" " + netherlands.getName()));
        choice.getOnPreferenceChangeListener().onPreferenceChange(choice, true);
        areaScreen.pause().stop().destroy();

        // the main screen that the app returns to is set up anew, with its map, and loads the waterways
        Intent back = ReturningUser.started(areaScreen.get(), MainActivity.class);
        // The flag must be absent, because the test builds a new MainActivity from this intent
        // rather than reusing the old one.
        assertEquals(0, back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        ReturningUser.settle();
        assertNotNull(again.mapView);
        // The current-location marker has to be among the new map's markers.
        assertTrue(again.mapView.markers.contains(again.currentLocation));
        assertNotNull(ReturningUser.startedService(again, StartService.class));
    }

    /**
     * Prefers the fragment placed in the list container and falls back to the first fragment when
     * none is placed there.
     */
    private static PreferenceFragment fragmentOf(SettingView screen) {
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.list_container);
        return fragment != null ? fragment : (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
    }

    /**
     * Returns the position of the preference with this key in the root adapter and throws with the
     * key when it is missing.
     */
    private static int indexOf(PreferenceFragment fragment, String key) {
        android.preference.PreferenceScreen screen = fragment.getPreferenceScreen();
        android.widget.ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof android.preference.Preference && key.equals(((android.preference.Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError(key);
    }
}
