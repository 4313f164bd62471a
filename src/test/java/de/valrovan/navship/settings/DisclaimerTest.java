package de.valrovan.navship.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import de.valrovan.navship.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerTest {

    @Test
    public void termsAcceptedOnTheFirstStartAreRemembered() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // the first start shows the terms in the settings screen
        Intent shown = Shadows.shadowOf(main).getNextStartedActivity();
        while (shown != null && !Disclaimer.DisclaimerPreferenceFragment.class.getName().equals(shown.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT))) {
            shown = Shadows.shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Disclaimer.DisclaimerPreferenceFragment.class.getName(), shown.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        assertFalse(General.isAgbAccepted());

        SettingView screen = Robolectric.buildActivity(SettingView.class, shown).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.list_container);
        if (fragment == null) {
            fragment = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
        }
        fragment.getPreferenceScreen().onItemClick(null, null, indexOf(fragment, "agree"), 0);

        assertFalse(General.disclaimerAccepted);
        General.acceptedAgbVersion = "";
        General.loadSettings();
        assertTrue(General.isAgbAccepted());
    }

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
