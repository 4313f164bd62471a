/*
 * Checks that the drawer's premium entry, for a user without premium, opens the settings activity
 * showing the premium info fragment.
 */
package de.valrovan.navship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.settings.PremiumInfo;
import de.valrovan.navship.settings.SettingView;

@RunWith(RobolectricTestRunner.class)
public class PremiumEntryTest {

    @Test
    public void premiumEntryOpensThePremiumScreenForAUserWithoutPremium() {
        MainActivity activity = ReturningUser.start();
        ReturningUser.select(activity, "prime");

        // The started helper skips other activities the screen started and returns the first
        // settings activity, or null; the fragment it shows is named by the show-fragment extra.
        Intent opened = ReturningUser.started(activity, SettingView.class);
        assertNotNull(opened);
        assertEquals(PremiumInfo.PremiumInfoFragment.class.getName(), opened.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
    }
}
