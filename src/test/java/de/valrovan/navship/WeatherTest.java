package de.valrovan.navship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.map.Place;
import de.valrovan.navship.dialogs.ImageTextPreference;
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

        // the first row holds the answer's humidity and pressure, and its wind of 6.5 m/s
        PreferenceFragment rows = (PreferenceFragment) Robolectric.buildActivity(SettingView.class, forecast).setup().get().getFragmentManager().getFragments().get(0);
        String humidityAndPressure = text(rows, "hPa").getRegion();
        assertTrue(humidityAndPressure, humidityAndPressure.matches("(?s).*: 82%\\n.*: 1013 hPa"));
        String wind = text(rows, "bft").getName();
        assertTrue(wind, wind.endsWith("23.0 km/h, 4 bft"));

        // the forecast screen brought back once the main screen is gone opens with its disclaimer and place
        WeatherSettingsFragment.WeatherListFragment.setActivity(null);
        PreferenceFragment restored = (PreferenceFragment) Robolectric.buildActivity(SettingView.class, forecast).setup().get().getFragmentManager().getFragments().get(0);
        assertEquals(2, restored.getPreferenceScreen().getPreferenceCount());
    }

    /** The title and summary of the first forecast row whose text holds the word. */
    private static Place text(PreferenceFragment rows, String word) {
        ImageTextPreference row = (ImageTextPreference) ReturningUser.preference(rows.getPreferenceScreen(),
                preference -> preference instanceof ImageTextPreference && (((ImageTextPreference) preference).toInfo().getName() + ((ImageTextPreference) preference).toInfo().getRegion()).contains(word));
        return row.toInfo();
    }
}
