package de.valrovan.navship.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.TextPreference;
import de.valrovan.navship.progressing.GPSProgressing;
import de.valrovan.navship.progressing.Option;
import de.valrovan.navship.progressing.UIProgressing;
import de.valrovan.navship.progressing.Weather;
import de.valrovan.navship.renderer.TypefaceUtil;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

/**
 * WEATHER forecast screen
 */

public class WeatherInfo extends PreferenceFragment {

    // EXCHANGE VARIABLES
    public static long sunrise = 0;
    public static long sunset = 0;
    public static String locationName = "";

    /**
     * WEATHER HELPER METHODS
     */
    public static class WeatherInfoFragment extends PreferenceFragment {

        // reference to the main activity
        private static WeakReference<MainActivity> mainActivity;
        private static boolean isValidInstance() { return mainActivity != null && mainActivity.get() != null; }
        private static MainActivity getInstance() { return mainActivity.get(); }

        // set properties of usage
        public static void updateActivity(MainActivity instance){
            mainActivity = new WeakReference<>(instance);
        }

        // for weather
        PreferenceScreen prefScreen;

        // create screen
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if(view != null) {
                view.setBackgroundColor(getResources().getColor(R.color.background));
            }
            return view;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // set custom font
            TypefaceUtil.overrideFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");

            // add preferences
            addPreferencesFromResource(R.xml.pref_weather);
            setHasOptionsMenu(true);

            // define prefScreen for weather
            prefScreen = (PreferenceScreen) findPreference("weatherScreen");

            // remove all previous preferences
            prefScreen.removeAll();

            // create hint text
            TextPreference degreeUnit = new TextPreference(getActivity().getApplicationContext());
            degreeUnit.setText(getResources().getString(R.string.owm));

            // format sunrise and set to category text
            String sunText = getResources().getString(R.string.sunrise) + ": " + getTime(sunrise * 1000) + "\r\n" + getResources().getString(R.string.sunset) + ": " + getTime(sunset * 1000);
            PreferenceCategory category = new PreferenceCategory(getActivity().getApplicationContext());
            category.setTitle(locationName + "\r\n" + sunText);

            // add hint text
            prefScreen.addPreference(degreeUnit);

            // add category with location and sun times
            prefScreen.addPreference(category);

            // only with a valid main activity
            if (isValidInstance()) {

                // has no weather forecast
                if (getInstance().weatherForecast == null) {
                    getActivity().finish();
                    return;
                }

                // has no enough weather
                if (getInstance().weatherForecast.size() < 2) {
                    getActivity().finish();
                    return;
                }

                // add all weatherdata for different days
                for (Weather weather : getInstance().weatherForecast) {
                    applyWeatherData(weather);
                }
            }

            UIProgressing.statusBarSetColor(getActivity());

        }

        // returns date from timestamp in milliseconds
        private String getDate(long milliSeconds) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milliSeconds);
            // Formatted in the device's default time zone.
            return DateFormat.format("dd.MM, HH:mm", calendar).toString();
        }

        // returns time from timestamp in milliseconds
        private String getTime(long milliSeconds) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(milliSeconds);
            return DateFormat.format("HH:mm", calendar).toString();
        }

        /**
         * checks for the given date if there is night set and then return the boolean either true
         * @param milliSeconds date to use in milliseconds
         * @return true if night false if day time
         */
        private boolean isNight(long milliSeconds) {
            boolean night = false;
            try {
                // Locale.ENGLISH keeps the hour in ASCII digits for parseInt. Any parse failure
                // counts as day.
                Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
                calendar.setTimeInMillis(milliSeconds);
                int hour = Integer.parseInt(DateFormat.format("HH", calendar).toString());
                // Night is 22:00 to 05:59; the literal 06 is octal and equals 6.
                if (hour > 21 || hour < 06) {
                    night = true;
                }
            } catch (Exception ignore) {}
            return night;
        }

        /**
         * creates a preference and adds to preference screen given the information by object current weather
         * @param currentWeather weather object with information about weather
         */
        private void applyWeatherData(Weather currentWeather) {

            // instance checking
            if (!isValidInstance()) {
                return;
            }

            // instance for text
            Option textRepresentation = new Option("", "", "");

            // create category
            PreferenceCategory category = new PreferenceCategory(getInstance());
            // The timestamp is in seconds; 1000L keeps the multiplication in long.
            category.setTitle(getDate(currentWeather.getTimestamp() * 1000L));

            // create weather view
            ImageTextPreference weatherView = new ImageTextPreference(getInstance(), textRepresentation, R.drawable.weather_clear_day, true);

            // icon set:
            ImageTextPreference windView = new ImageTextPreference(getInstance(), textRepresentation, R.drawable.weather_clear_day, true);
            // Type checks run in sequence; an unmatched type keeps the clear-day icon.
            if (currentWeather.getType().equalsIgnoreCase("clear")) {
                if (isNight(currentWeather.getTimestamp()*1000L)) {
                    weatherView.setImageIconWithNative(R.drawable.weather_clear_night, true);
                } else {
                    weatherView.setImageIconWithNative(R.drawable.weather_clear_day, true);
                }
            }
            if (currentWeather.getType().equalsIgnoreCase("clouds")) weatherView.setImageIconWithNative(R.drawable.weather_cloudy, true);
            if (currentWeather.getType().equalsIgnoreCase("rain")) weatherView.setImageIconWithNative(R.drawable.weather_rainy, true);
            if (currentWeather.getType().equalsIgnoreCase("snow")) weatherView.setImageIconWithNative(R.drawable.weather_snow, true);
            if (currentWeather.getType().equalsIgnoreCase("thunderstorm")) weatherView.setImageIconWithNative(R.drawable.weather_thunder, true);
            if (currentWeather.getType().equalsIgnoreCase("drizzle")) weatherView.setImageIconWithNative(R.drawable.weather_drizzle, true);
            // Compared after rounding, so a minimum and maximum that round alike show a single
            // value.
            int min = (int) Math.round(currentWeather.getTemp_min());
            int max = (int) Math.round(currentWeather.getTemp_max());
            int diff = Math.abs(min - max);
            if (diff <= 0) {
                weatherView.setText(min + "°C");
            } else {
                weatherView.setText(min + "°C - " + max + "°C");
            }
            weatherView.setSummary(getResources().getString(R.string.humidity) + ": " + (int) (Math.round(currentWeather.getHumidity())) + "%, " + getResources().getString(R.string.pressure) + ": " + (int) (Math.round(currentWeather.getPressure())) + " hPa");

            // define icon type depending on generated windspeed, convert m/s above windspeed to km/h inside arguments
            int windSpeed = (int) (Math.round(currentWeather.getWindspeed() * 3.6f));
            // Icon bands in km/h: below 6, 6 to 19, 20 to 38, and 39 or more.
            if (windSpeed < 6) windView.setImageIconWithNative(R.drawable.windy_0, true);
            if (windSpeed >= 6 && windSpeed < 20) windView.setImageIconWithNative(R.drawable.windy_1, true);
            if (windSpeed >= 20 && windSpeed < 39) windView.setImageIconWithNative(R.drawable.windy_2, true);
            if (windSpeed >= 39) windView.setImageIconWithNative(R.drawable.windy_3, true);
            windView.setText(MyBoat.useMetricFromKmh(windSpeed) + ", " + getBeaufort(windSpeed) + " bft");
            // The direction passes through its string form to become a float for getDirection.
            windView.setSummary(getResources().getString(R.string.direction) + ": " + (int) (Math.round(currentWeather.getWinddirection())) + "° (" + getResources().getString(R.string.from) + " " + GPSProgressing.getDirection(Float.parseFloat(String.valueOf(currentWeather.getWinddirection()))) + ")");

            // add preference
            prefScreen.addPreference(category);
            category.addPreference(weatherView);
            category.addPreference(windView);

        }

        // navigate back when pressing action bar back button
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // navigate to settings overview
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        // beaufort number for wind speed in km/h
        private int getBeaufort(int windSpeed) {

            //0 Flaute , 1 Windstille 0 m/s
            if (windSpeed < 2) return 0;

            //1 leiser Zug 0.3 - 1.5 m/s
            if (windSpeed < 6) return 1;

            // 2 leichte Brise 1.6 - 3.3 m/s
            if (windSpeed < 12) return 2;

            // 3 schwache Brise 3.4 - 5.4 m/s
            if (windSpeed < 20) return 3;

            // 4 mäßige Brise 5.5 - 7.9 m/s
            if (windSpeed < 29) return 4;

            // 5 frische Brise 8 - 10.7 m/s
            if (windSpeed < 39) return 5;

            // 6 starker Wind 10.8 - 13.8 m/s
            if (windSpeed < 50) return 6;

            // 7 steifer Wind 13.9 - 17.1 m/s
            if (windSpeed < 62) return 7;

            // 8 stürmischer Wind 17.2 - 20.7 m/s
            if (windSpeed < 75) return 8;

            // 9 Sturm 20.8 - 24.4 m/s
            if (windSpeed < 89) return 9;

            // 10 schwerer Sturm 24.5 - 28.4 m/s
            if (windSpeed < 103) return 10;

            // 11 orkanartiger Sturm 28.5 - 32.6 m/s
            if (windSpeed < 117) return 11;

            // 12 Orkan ab 32.7 m/s
            return 12;

        }

    }
}
