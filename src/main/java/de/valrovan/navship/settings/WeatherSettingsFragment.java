/*
 * Shows a weather forecast as a preference screen. onCreate clears the inflated screen, adds a
 * disclaimer and a header built from the static location and sunrise/sunset fields, then adds one
 * category per entry in MainActivity.forecastEntries. Each category holds a conditions row with
 * icon, temperature, humidity and pressure, and a wind row with speed icon, Beaufort value, gusts
 * and direction. setActivity must be called beforehand, or only the header rows appear.
 */
package de.valrovan.navship.settings;

import app.map.Place;
import app.map.GeoUtils;
import app.map.MapUtils;
import app.map.AppState;
import app.map.WeatherData;

import marker.render.FontOverride;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ColorPreferenceCategory;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.TextPreference;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WeatherSettingsFragment extends PreferenceFragment {

    /**
     * Static values read in onCreate: the header location, and sunrise and sunset in seconds,
     * multiplied by 1000 before formatting.
     */
    public static String location = "";
    public static long sunrise;
    public static long sunset;

    public static class WeatherListFragment extends PreferenceFragment {

        PreferenceScreen weatherScreen;

        private String formatDateTime(long timestamp) {
            java.util.Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timestamp);
            return DateFormat.format("dd.MM, HH:mm", c).toString();
        }

        private String formatTime(long timestamp) {
            java.util.Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timestamp);
            return DateFormat.format("HH:mm", c).toString();
        }

        /**
         * Night means hours 22 through 5 in the default time zone, e.g. 21:30 counts as day and
         * 05:59 as night. A failure yields day.
         */
        private boolean isNightTime(long timestampMillis) {
            try {
                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                calendar.setTimeInMillis(timestampMillis);
                int hour = Integer.parseInt(DateFormat.format("HH", calendar).toString());
                return hour > 21 || hour < 6;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Adds one category titled with the entry's date and time, holding a conditions row and a
         * wind row. Entry timestamps are in seconds.
         */
        private void addWeatherPreferences(WeatherData weatherData) {
            if (isActivityAttached()) {
                Place place = new Place("", "", "");
                ColorPreferenceCategory category = new ColorPreferenceCategory(getMainActivity());
                category.indent = 20;
                MapUtils.setPreferenceTitle(category, formatDateTime(weatherData.getTimestamp() * 1000L));

                boolean isNight = isNightTime(weatherData.getTimestamp() * 1000L);
                // Both rows start with the sun icon, which stays when no description check below
                // matches. The wind icon is always replaced, since the speed ranges cover every
                // value.
                ImageTextPreference imageTextPreference = new ImageTextPreference(getMainActivity(), place, R.drawable.weather_sun, true);
                ImageTextPreference imageTextPreference2 = new ImageTextPreference(getMainActivity(), place, R.drawable.weather_sun, true);

                // Only clear has a night variant; each comparison ignores case.
                if (weatherData.getDescription().equalsIgnoreCase("clear")) {
                    //NIGHT
                    if(isNight) {
                        imageTextPreference.updateIcon(R.drawable.weather_clear_night,true);
                    }
                    else {
                        imageTextPreference.updateIcon(R.drawable.weather_sun,true);
                    }
                }
                if (weatherData.getDescription().equalsIgnoreCase("clouds")) {
                    imageTextPreference.updateIcon(R.drawable.weather_clouds,true);
                }
                if (weatherData.getDescription().equalsIgnoreCase("rain")) {
                    imageTextPreference.updateIcon(R.drawable.weather_rain,true);
                }
                if (weatherData.getDescription().equalsIgnoreCase("snow")) {
                    imageTextPreference.updateIcon(R.drawable.weather_snow,true);
                }
                if (weatherData.getDescription().equalsIgnoreCase("thunderstorm")) {
                    imageTextPreference.updateIcon(R.drawable.weather_thunderstorm,true);
                }
                if (weatherData.getDescription().equalsIgnoreCase("drizzle")) {
                    imageTextPreference.updateIcon(R.drawable.weather_drizzle,true);
                }

                // Shows one temperature when the rounded minimum equals the rounded current value,
                // else a range. Minimum 12.4 and current 12.6 round to 12 and 13, so a range is
                // shown.
                if (Math.abs(((int) Math.round(weatherData.getMinTemperatureCelsius())) - ((int) Math.round(weatherData.getTemperatureCelsius()))) <= 0) {
                    imageTextPreference.setTitleText(AppState.formatTemperature(weatherData.getMinTemperatureCelsius()));
                } else {
                    imageTextPreference.setTitleText(AppState.formatTemperature(weatherData.getMinTemperatureCelsius()) + " - " + AppState.formatTemperature(weatherData.getTemperatureCelsius()));
                }
                imageTextPreference.setSummaryText(getResources().getString(R.string.humidity) + ": " + (int) Math.round(weatherData.getHumidity()) + "%\n" + getResources().getString(R.string.pressure) + ": " + (int) Math.round(weatherData.getPressure()) + " hPa");

                // Scaled by 3.6 into the km/h values beaufortScale expects. E.g. 5 gives 18, wind
                // icon 2 and Beaufort 3.
                int windSpeed = (int) Math.round(weatherData.getWindSpeed() * 3.6f);
                int windSpeed2 = (int) Math.round(weatherData.getGust() * 3.6f);
                if(windSpeed < 6) imageTextPreference2.updateIcon(R.drawable.weather_wind_1,true);
                if(windSpeed >= 6 && windSpeed < 20) imageTextPreference2.updateIcon(R.drawable.weather_wind_2,true);
                if(windSpeed >= 20 && windSpeed < 39) imageTextPreference2.updateIcon(R.drawable.weather_wind_3,true);
                if(windSpeed >= 39) imageTextPreference2.updateIcon(R.drawable.weather_wind_4,true);

                imageTextPreference2.setTitleText(AppState.formatSpeed(windSpeed) + ", " + beaufortScale(windSpeed) + " bft");

                // Direction shows the rounded degrees plus the name GeoUtils returns for the
                // value.
                String str = getResources().getString(R.string.winddir) + ": " + (int) Math.round(weatherData.getWindDirection()) + "° (" + getResources().getString(R.string.winddirection) + " " + GeoUtils.getDirectionName(Float.parseFloat(String.valueOf(weatherData.getWindDirection()))) + ")";
                String str2 = getResources().getString(R.string.snow) + ": " + AppState.formatSpeed(windSpeed2) + ", " + beaufortScale(windSpeed2) + " bft";

                // The gust line is prepended only when the rounded gust exceeds 0.
                imageTextPreference2.setSummaryText((windSpeed2 > 0 ? str2 + "\n" : "") + str);

                // The category joins the screen before rows are added to it, since child
                // preferences attach through their group's manager.
                weatherScreen.addPreference(category);
                category.addPreference(imageTextPreference);
                category.addPreference(imageTextPreference2);
            }
        }

        /**
         * Maps km/h to Beaufort by exclusive upper bounds: 18 gives 3, 39 gives 6, and anything
         * from 117 up gives 12.
         */
        private int beaufortScale(int kmh) {
            if (kmh < 2) return 0;
            if (kmh < 6) return 1;
            if (kmh < 12) return 2;
            if (kmh < 20) return 3;
            if (kmh < 29) return 4;
            if (kmh < 39) return 5;
            if (kmh < 50) return 6;
            if (kmh < 62) return 7;
            if (kmh < 75) return 8;
            if (kmh < 89) return 9;
            if (kmh < 103) return 10;
            if (kmh < 117) return 11;
            return 12;
        }


        /**
         * Weak, so the static field does not keep a destroyed MainActivity alive. getMainActivity
         * needs setActivity to have run first.
         */
        private static WeakReference activityRef;

        private static MainActivity getMainActivity() {
            return (MainActivity) activityRef.get();
        }

        private static boolean isActivityAttached() {
            return activityRef != null && WeatherListFragment.activityRef.get() != null;
        }

        public static void setActivity(MainActivity mainActivity) {
            WeatherListFragment.activityRef = new WeakReference<>(mainActivity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
            addPreferencesFromResource(R.xml.settings_weather);
            setHasOptionsMenu(true);

            weatherScreen = (PreferenceScreen) findPreference("weatherScreen");
            // Drops the preferences inflated from settings_weather so the screen holds only the
            // rows added below.
            weatherScreen.removeAll();

            TextPreference textPreference = new TextPreference(getActivity().getApplicationContext());
            textPreference.setPlainText(getResources().getString(R.string.disclaimer_weather));

            String sunInfo = getResources().getString(R.string.sunrise) + ": " + formatTime(sunrise * 1000L) +
                    "\r\n" + getResources().getString(R.string.sunset) + ": " + formatTime(sunset * 1000L);

            ImageTextPreference textPreference2 = new ImageTextPreference(getActivity(), MapUtils.capitalizeFirst(location), MapUtils.capitalizeFirst(sunInfo), R.drawable.nav_weather, false);

            weatherScreen.addPreference(textPreference);
            weatherScreen.addPreference(textPreference2);
            if (WeatherListFragment.isActivityAttached()) {

                // With no forecast list, or fewer than two entries, the activity closes. Otherwise
                // every entry adds a category.
                if (getMainActivity().forecastEntries == null) {
                    getActivity().finish();
                }
                else {
                    if(getMainActivity().forecastEntries.size() < 2) {
                        getActivity().finish();
                        return;
                    }

                    ArrayList<WeatherData> entries = getMainActivity().forecastEntries;
                    for (WeatherData e : entries) {
                        addWeatherPreferences(e);
                    }
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
            View rootView = super.onCreateView(inflater, group, savedInstanceState);
            if (rootView != null) {
                rootView.setBackgroundColor(getResources().getColor(R.color.primary_material_light));
                rootView.setFitsSystemWindows(true);
            }
            return rootView;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            if (itemId == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(menuItem);
        }
    }

}
