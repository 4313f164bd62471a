package de.valrovan.navship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.settings.PremiumInfo;
import de.valrovan.navship.settings.SettingView;
import de.valrovan.navship.settings.WeatherSettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    @Test
    public void weatherForTheOwnPositionNeedsPremiumAndShowsTheNearestForecast() {
        MainActivity activity = ReturningUser.start();
        ReturningUser.moveTo(activity, 52.9601, 5.6201);

        ReturningUser.select(activity, "weather");
        Intent locked = ReturningUser.started(activity, SettingView.class);
        assertEquals(PremiumInfo.PremiumInfoFragment.class.getName(), locked.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));

        // premium, set here by the test alone
        activity.accountSettings.premium = "premium";
        ReturningUser.select(activity, "weather");
        assertTrue(ReturningUser.until(() -> activity.forecastEntries != null && !activity.forecastEntries.isEmpty()));
        Intent forecast = ReturningUser.started(activity, SettingView.class);
        assertNotNull(forecast);
        assertEquals(WeatherSettingsFragment.WeatherListFragment.class.getName(), forecast.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        // Heeg is the forecast place nearest to the boat, with three times ahead
        assertEquals("Heeg", WeatherSettingsFragment.location);
        assertEquals(3, activity.forecastEntries.size());
    }
}
