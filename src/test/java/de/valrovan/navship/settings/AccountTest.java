/*
 * Registers an account, logs out through the logout preference and then tries two logins on the
 * same screen. The premium token is the signal for the login state: it is emptied at once by
 * logout, stays empty after a wrong password and is filled after the right one. The username must
 * survive the whole round.
 */
package de.valrovan.navship.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.ReturningUser;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void registeredSkipperLogsOutAndBackInOnlyWithTheRightPassword() {
        MainActivity activity = ReturningUser.start();
        ReturningUser.register(activity, "heegskipper");
        assertEquals("heegskipper", activity.accountSettings.username);

        ReturningUser.select(activity, "account");
        SettingView screen = Robolectric.buildActivity(SettingView.class, ReturningUser.started(activity, SettingView.class)).setup().get();
        ReturningUser.settle();
        PreferenceFragment account = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
        Preference logout = account.findPreference("logout");
        // The click listener is called directly, and the token is already empty before any
        // settling, so logout clears it synchronously.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        assertEquals("", General.premiumToken);
        ReturningUser.settle();

        ShadowToast.reset();
        fill(screen, R.id.EditEmail, "heegskipper@heeg.example");
        fill(screen, R.id.EditPassword, "harbour2");
        screen.findViewById(R.id.PrimaryButton).performClick();
        // The test expects harbour1, not harbour2, to match the registered password. Until must
        // come back true, or the assertion fails.
        assertTrue(ReturningUser.until(() -> activity.getString(R.string.account_login_failed).equals(ReturningUser.lastMessage())));
        assertEquals("", General.premiumToken);

        fill(screen, R.id.EditPassword, "harbour1");
        screen.findViewById(R.id.PrimaryButton).performClick();
        assertTrue(ReturningUser.until(() -> !General.premiumToken.isEmpty()));
        assertEquals("heegskipper", activity.accountSettings.username);
    }

    /**
     * Sets the field's text directly, without key events, just before the primary button is
     * pressed.
     */
    private static void fill(SettingView screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }
}
