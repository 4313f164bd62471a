/*
 * Changes length, height and fuel through the boat screen's change listeners, with no account. It
 * then clears the MyBoat fields and reloads them, proving the values were stored and not just left
 * in memory.
 */
package de.valrovan.navship.settings;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.ReturningUser;

@RunWith(RobolectricTestRunner.class)
public class BoatScreenTest {

    @Test
    public void boatScreenOpensWithoutAnAccountAndKeepsItsValues() {
        MainActivity activity = ReturningUser.start();
        ReturningUser.select(activity, "myboat");
        Intent opened = ReturningUser.started(activity, SettingView.class);
        PreferenceFragment boat = (PreferenceFragment) Robolectric.buildActivity(SettingView.class, opened).setup().get()
                .getFragmentManager().getFragments().get(0);

        change(boat, "length", 1250);
        change(boat, "height", 320);
        change(boat, "fuel", "Super E10");

        // Zeroing the static fields first means the assertions can pass only if loadSettings reads
        // back what the listeners saved.
        MyBoat.length = 0;
        MyBoat.boatHeight = 0;
        MyBoat.fuelType = "";
        MyBoat.loadSettings();
        assertEquals(1250, MyBoat.length);
        assertEquals(320, MyBoat.boatHeight);
        assertEquals("Super E10", MyBoat.fuelType);
    }

    /**
     * Calls the change listener directly. The new value is not checked against the preference's
     * type first.
     */
    private static void change(PreferenceFragment screen, String key, Object value) {
        Preference preference = screen.findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }
}
