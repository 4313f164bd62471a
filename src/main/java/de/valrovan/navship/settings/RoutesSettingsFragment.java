/*
 * Builds the route list screen, with one preference category of online routes fetched from a route
 * service and one of offline .rou files found on disk. onCreate inflates the layout and starts
 * loadRoutePreferences, which clears both categories and calls requestRoutes. The success callback
 * reads the response on a background thread in handleRoutesResponse; then, on the UI thread, it
 * adds one preference per returned route and runs the offline-loading callback. Finally
 * updatePreferenceScreen shows or hides the empty-list placeholders. setActivity must be called
 * first, since nearly every UI step is skipped while the static activity reference is missing or
 * cleared.
 */
package de.valrovan.navship.settings;

import app.map.Place;
import app.map.ApiClient;
import app.map.MapUtils;
import app.map.SettingsUtils;
import app.map.AppLog;

import marker.render.FontOverride;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.activities.RouteLoadInfo;
import de.valrovan.navship.dialogs.ColorPreferenceCategory;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.TextPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoutesSettingsFragment extends PreferenceFragment {

    /**
     * Shared by all instances. When true, the request asks for common routes and online route
     * clicks pass false as the last setRouteData argument.
     */
    public static boolean commonRoutes = false;

    public static class RoutesListFragment extends PreferenceFragment {

        /**
         * Static list of every route preference added since the last loadRoutePreferences.
         * updatePreferenceScreen only checks whether it is empty.
         */
        private static ArrayList routePreferences;
        PreferenceScreen routeScreen;
        /**
         * Placeholders from the XML, shown when a category has no routes. onCreate may replace the
         * online one's text with the trial message.
         */
        TextPreference noOnlineRoutes;
        TextPreference noOfflineRoutes;
        /**
         * Counts of route preferences added in the current load; they decide, per category,
         * whether updatePreferenceScreen shows the placeholder.
         */
        private int onlineRouteCount = 0;
        private int offlineRouteCount = 0;


        /**
         * Posts the token, plus the common-routes flag if set, to the route service. The callback
         * runs after online routes are added and also on a request error, so offline routes still
         * load when the server fails.
         */
        private void requestRoutes(final ColorPreferenceCategory onlinePreferenceCategory, final Runnable runnable) {
            final ApiClient apiClient = new ApiClient();
            apiClient.addParam("token", General.premiumToken);
            if (commonRoutes) {
                apiClient.addParam("common_routes", "true");
            }

            // The error handler is registered only if an activity is attached at request time;
            // otherwise a failed request never runs the callback.
            if (RoutesListFragment.isActivityAttached()) {
                apiClient.setOnError(() -> {
                    MainActivity mainActivity = RoutesListFragment.getMainActivity();
                    if (mainActivity != null) {
                        mainActivity.runOnUiThread(runnable);
                    }
                });
            }
            // The response is read on a background thread because handleRoutesResponse blocks
            // while reading the stream. Retry count 0 allows one later retry.
            apiClient.setOnSuccess(() -> AsyncTask.execute(() -> handleRoutesResponse(apiClient, runnable,onlinePreferenceCategory, getActivity(),0)));
            apiClient.post("https://routing.routes-service.example/get_routes.php");
        }

        /**
         * Resets the list and online counter, then starts a fresh load. The callback passed to
         * requestRoutes adds the offline routes and then refreshes the placeholders.
         */
        private void loadRoutePreferences() {
            final ColorPreferenceCategory onlinePreferenceCategory = (ColorPreferenceCategory) findPreference("onlineRoutes");
            final ColorPreferenceCategory offlinePreferenceCategory = (ColorPreferenceCategory) findPreference("offlineRoutes");


            // Clears both categories first so a reload does not duplicate entries.
            updatePreferenceScreen(true);
            routePreferences = new ArrayList();
            onlineRouteCount = 0;
            AppLog.error("navshiproutes", "generatePreferences()");

            requestRoutes(onlinePreferenceCategory, () -> {
                if (RoutesListFragment.isActivityAttached()) {
                    AppLog.debug("navshiproutes", "SUCCESS");
                    // Each entry holds the file name, a marker, the formatted modification time,
                    // the offline label and the file name again. Only indexes 0, 2 and 4 are read
                    // below.
                    ArrayList<String[]> arrayList = new ArrayList<>();
                    try {
                        // The folder scanned is the path held in MainActivity.currentTitle, and
                        // only non-directory files ending in .rou are taken.
                        File location = new File(RoutesListFragment.getMainActivity().currentTitle);
                        File[] listFiles = location.listFiles();
                        if (listFiles != null) {
                            for (File file : listFiles) {
                                if (!file.isDirectory()) {
                                    if (file.getName().endsWith(".rou")) {
                                        try {
                                            arrayList.add(new String[]{file.getName(), "x", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(new Date(file.lastModified())), RoutesListFragment.this.getResources().getString(R.string.offline), file.getName()});
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // onlineRouteCount was set by the response handler, so both counts describe
                    // the current load by the time updatePreferenceScreen runs.
                    offlineRouteCount = 0;

                    if (RoutesListFragment.isActivityAttached()) {
                        for (final String[] strArr : arrayList) {
                            // Drops the four-character extension, so "harbor.rou" becomes
                            // "harbor"; the full file name stays in the key.
                            final String shortName = strArr[0].substring(0, strArr[0].length() - 4);
                            Place place1 = new Place(shortName, "", "");
                            final ImageTextPreference imageTextPreference = new ImageTextPreference(RoutesListFragment.getMainActivity(), place1, R.drawable.nav_routes_open, false);
                            MapUtils.setPreferenceTitle(imageTextPreference, shortName);
                            imageTextPreference.setKey(strArr[4]);
                            imageTextPreference.setSummaryText(RoutesListFragment.this.getResources().getString(R.string.last_change) + ": " + strArr[2]);

                            // Passes empty strings for the server fields, the modification time,
                            // the short name, the file name and the flags false and true, then
                            // starts RouteLoadInfo. Returning false leaves default click handling
                            // in place.
                            imageTextPreference.setOnPreferenceClickListener(preference -> {
                                RouteLoadInfo.setRouteData("", strArr[2], "", shortName, strArr[4], false, true);
                                RoutesListFragment.this.startActivity(new Intent(RoutesListFragment.this.getActivity(), RouteLoadInfo.class));
                                return false;
                            });
                            routePreferences.add(imageTextPreference);
                            offlinePreferenceCategory.addPreference(imageTextPreference);
                            offlineRouteCount++;
                        }
                    }
                    AppLog.error("navshiproutes", "OFFLINE ROUTES: " + offlineRouteCount);
                    AppLog.error("navshiproutes", "ONLINE ROUTES: " + onlineRouteCount);

                    updatePreferenceScreen(false);
                }
            });
        }

        /**
         * Weak, so the static field does not keep a destroyed MainActivity alive. getMainActivity
         * assumes setActivity was called, so callers check isActivityAttached first.
         */
        private static WeakReference activityRef;

        private static MainActivity getMainActivity() {
            return (MainActivity) activityRef.get();
        }

        /**
         * Reads the whole response as ISO-8859-1 text, ending each line with a newline. Then, on
         * the UI thread, it clears the categories, adds a preference per route when the reply has
         * status ok, and runs the callback.
         */
        final void handleRoutesResponse(ApiClient apiClient, Runnable runnable, final ColorPreferenceCategory onlinePreferenceCategory, final Activity activity, int retryCount) {
            AppLog.error("navshiproutes", "handleQuerySuccess routeoverview");
            String str;
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(apiClient.getResponseStream(), StandardCharsets.ISO_8859_1), 8)) {
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine != null) {
                        sb.append(readLine);
                        sb.append("\n");
                    } else {
                        apiClient.getResponseStream().close();
                        str = sb.toString();
                        AppLog.error("navshiproutes", "Res " + str);
                        break;
                    }
                }
            } catch (Exception e) {
                // A read failure still runs the callback so offline routes appear, and returns
                // without touching the online category.
                AppLog.error("navshiproutes", "Err " + e + ", " + e.getMessage());
                if (RoutesListFragment.isActivityAttached()) {
                    RoutesListFragment.getMainActivity().runOnUiThread(runnable);
                }
                return;
            }

            final String str_ = str;
            // If the activity is gone after reading, the response is dropped and the callback
            // never runs.
            if (RoutesListFragment.isActivityAttached()) {
                RoutesListFragment.getMainActivity().runOnUiThread(() -> {
                    // Clearing before parsing means a retry starts from empty categories.
                    updatePreferenceScreen(true);
                    try {
                        JSONObject jSONObject = new JSONObject(str_);
                        if (jSONObject.getString("status").equals("ok")) {
                            JSONArray jSONArray = jSONObject.getJSONArray("routes");
                            onlineRouteCount = 0;
                            if (jSONArray.length() > 0 && isActivityAttached()) {
                                for (int i = 0; i < jSONArray.length(); i++) {
                                    JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                                    AppLog.debug("navshiproutes", "ENTRY: " + jSONObject2.toString());
                                    // The first content line becomes the title. split returns no
                                    // elements only for content made of newlines alone, which
                                    // leaves "New Route".
                                    String[] split = jSONObject2.getString("content").split("\n");
                                    String uname = "New Route";
                                    if (split.length > 0) {
                                        uname = split[0];
                                    }
                                    final String str1 = uname;
                                    String id = jSONObject2.getString("id");
                                    String created_at = jSONObject2.getString("created_at");
                                    String hash = jSONObject2.getString("hash");
                                    String fileContent = jSONObject2.getString("content");
                                    Place place = new Place(str1, "", "");

                                    ImageTextPreference imageTextPreference = null;
                                    imageTextPreference = new ImageTextPreference(getMainActivity(), place, R.drawable.nav_routes_open_online, false);
                                    MapUtils.setPreferenceTitle(imageTextPreference, str1);
                                    // The key packs all route data, e.g. id 7 and hash ab give
                                    // ">7_" + created_at + "_ab!!!" + content.
                                    imageTextPreference.setKey(">"+id+"_"+created_at+"_"+hash+"!!!"+fileContent);

                                    AppLog.debug("navshiproutes","GET OK 1");

                                    // A created_at that does not match yyyy-MM-dd HH:mm:ss throws
                                    // here and jumps to the catch. Routes added so far stay, and
                                    // the callback is skipped.
                                    Date parse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(created_at);
                                    if (parse != null) {
                                        String format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(parse);
                                        imageTextPreference.setSummaryText(RoutesListFragment.this.getResources().getString(R.string.last_change) + ": " + format);
                                    }
                                    AppLog.debug("navshiproutes","GET OK 2");

                                    imageTextPreference.setOnPreferenceClickListener(preference -> {
                                        RouteLoadInfo.setRouteData(id, created_at, hash, str1, fileContent, true, !commonRoutes);
                                        RoutesListFragment.this.startActivity(new Intent(activity, RouteLoadInfo.class));
                                        return false;
                                    });
                                    AppLog.debug("navshiproutes","GET OK 3");

                                    routePreferences.add(imageTextPreference);
                                    onlinePreferenceCategory.addPreference(imageTextPreference);
                                    onlineRouteCount++;
                                }
                            }
                            if (isActivityAttached()) {
                                // Already on the UI thread, so runOnUiThread runs the
                                // offline-loading callback immediately, before the log and
                                // updatePreferenceScreen below.
                                RoutesListFragment.getMainActivity().runOnUiThread(runnable);
                            }
                        } else if (isActivityAttached()) {
                            RoutesListFragment.getMainActivity().runOnUiThread(runnable);
                        }
                    } catch (Exception e2) {
                        // JSON or date errors land here without running the callback, so offline
                        // routes wait for the retry.
                        AppLog.error("navshiproutes", "Error parsing data " + e2);
                        // Only the first attempt schedules a retry after two seconds
                        if (retryCount < 2) {
                            RoutesRetryTask task = new RoutesRetryTask(this, apiClient, runnable, onlinePreferenceCategory);
                            new Timer().schedule(task, 2000);
                        }
                    }
                    AppLog.error("navshiproutes", "ONLINE ROUTES AFTER CALL: " + onlineRouteCount);
                    updatePreferenceScreen(false);
                    AppLog.debug("navshiproutes", str_);
                });
                return;
            }
        }

        /**
         * False both before setActivity and after the activity has been garbage-collected.
         */
        private static boolean isActivityAttached() {
            return activityRef != null && RoutesListFragment.activityRef.get() != null;
        }

        public static void setActivity(MainActivity mainActivity) {
            activityRef = new WeakReference(mainActivity);
        }

        /**
         * true empties both categories. false shows both placeholders if nothing was added;
         * otherwise, per category, it removes the placeholder when its count is positive and adds
         * it when it is zero. E.g. 3 online and 0 offline routes hide only the online placeholder.
         */
        private void updatePreferenceScreen(boolean isLoading) {
            AppLog.debug("navshiproutes", "updatePreferenceScreen: " + isLoading);
            ColorPreferenceCategory onlinePreferenceCategory = (ColorPreferenceCategory) findPreference("onlineRoutes");
            ColorPreferenceCategory offlinePreferenceCategory = (ColorPreferenceCategory) findPreference("offlineRoutes");
            if (isLoading) {
                onlinePreferenceCategory.removeAll();
                offlinePreferenceCategory.removeAll();
            } else if (routePreferences.isEmpty()) {
                offlinePreferenceCategory.addPreference(noOfflineRoutes);
                onlinePreferenceCategory.addPreference(noOnlineRoutes);
            } else {
                if (onlineRouteCount > 0) {
                    onlinePreferenceCategory.removePreference(noOnlineRoutes);
                } else {
                    onlinePreferenceCategory.addPreference(noOnlineRoutes);
                }
                if (offlineRouteCount > 0) {
                    offlinePreferenceCategory.removePreference(noOfflineRoutes);
                } else {
                    offlinePreferenceCategory.addPreference(noOfflineRoutes);
                }
            }
        }

        public void finishActivity() {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
            // Inflation must precede the findPreference lookups below, which read keys defined in
            // settings_routes.
            addPreferencesFromResource(R.xml.settings_routes);
            RouteLoadInfo.setSettings(this);
            setHasOptionsMenu(true);
            routeScreen = (PreferenceScreen) findPreference("routeScreen");
            noOnlineRoutes = (TextPreference) findPreference("noRouteAvailable");
            noOfflineRoutes = (TextPreference) findPreference("noRouteAvailable2");

            // Without an API key, the online placeholder shows the trial text instead.
            if (isActivityAttached() && !SettingsUtils.hasApiKey()) {
                noOnlineRoutes.setPlainText(RoutesListFragment.getMainActivity().getResources().getString(R.string.routes_available_online_title_trial));
            }
            loadRoutePreferences();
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
            // The home button opens SettingView as a new activity instead of going back.
            if (itemId == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(menuItem);
        }

        /**
         * Public entry that repeats the full load, clearing both lists and requesting again.
         */
        public void reloadRoutes() {
            loadRoutePreferences();
        }
    }

}
