/*
 * Keeps the user's chosen language in default shared preferences and returns contexts configured
 * for it. onAttach reads the stored language, falling back to the device language, and writes it
 * back. It then makes it the JVM default Locale and returns a context built from the updated
 * Configuration.
 */
package de.valrovan.navship.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

/** @noinspection ALL*/
public class LocaleHelper {

    private static final String SELECTED_LANGUAGE = "Locale.Helper.Selected.Language";

    public static Context onAttach(Context context) {
        // Falls back to the device's default language when no choice has been stored yet.
        String lang = getPersistedData(context, getLanguage(context.getApplicationContext()));
        return setLocale(context, lang);
    }

    @SuppressWarnings("unused")
    public static Context onAttach(Context context, String defaultLanguage) {
        String lang = getPersistedData(context, defaultLanguage);
        return setLocale(context, lang);
    }

    @SuppressWarnings("unused")
    public static String getLanguage(Context context) {
        String language = Locale.getDefault().getLanguage();
        if (context != null) {
            return getPersistedData(context, language);
        } else {
            return language;
        }
    }

    public static Context setLocale(Context context, String language) {
        // Because every call stores the language, a value passed here becomes the saved choice for
        // all later onAttach calls.
        persist(context, language);

        return updateResources(context, language);
    }

    private static String getPersistedData(Context context, String defaultLanguage) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage);
    }

    public static void persist(Context context, String language) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(SELECTED_LANGUAGE, language);
        editor.apply();
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        // Locale.setDefault changes the process-wide default, so it also affects code that formats
        // text without an explicit locale.
        Locale.setDefault(locale);

        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        // Layout direction follows the locale, so right-to-left languages mirror the layouts.
        configuration.setLayoutDirection(locale);

        return context.createConfigurationContext(configuration);
    }
}
