/*
 * Checks that a boat changed on the boat screen of a registered account shows up in the main
 * screen's boat names after the screen is destroyed.
 */
package de.valrovan.navship.settings;

import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.ReturningUser;

@RunWith(RobolectricTestRunner.class)
public class BoatSyncTest {

    @Test
    public void boatSavedWithTheAccountIsListedBack() {
        MainActivity activity = ReturningUser.start();
        ReturningUser.register(activity, "boatowner");

        ReturningUser.select(activity, "myboat");
        ActivityController<SettingView> boat = Robolectric.buildActivity(SettingView.class, ReturningUser.started(activity, SettingView.class)).setup();
        PreferenceFragment screen = (PreferenceFragment) boat.get().getFragmentManager().getFragments().get(0);
        // The name is set on the static field, because the screen is driven through its length
        // listener alone.
        MyBoat.boatName = "Frisia";
        Preference length = screen.findPreference("length");
        length.getOnPreferenceChangeListener().onPreferenceChange(length, 1250);
        // leaving the boat screen saves the changed boat with the account
        boat.pause().stop().destroy();

        // Until must return true, so Frisia has to appear in boatNames.
        assertTrue(ReturningUser.until(() -> activity.boatNames.contains("Frisia")));
    }
}
