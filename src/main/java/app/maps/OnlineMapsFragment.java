/*
 * Builds a settings screen listing map packages that can be downloaded from a server.
 * loadOnlineMaps posts to "tiles/allmaps.php", reads the JSON reply on a background thread and
 * turns each file entry into a Place with createMapInfo, which derives a readable name from
 * country codes in the file name. showMapPreferences then switches to the UI thread and adds a
 * clickable ImageTextPreference per supported file; a click starts TileDownloader unless the map
 * is already downloaded or the app is offline. Static weak references to MainActivity and the
 * OfflineMaps fragment are set from outside; loading starts in onCreate only when the activity
 * reference is alive, and onDestroy asks the OfflineMaps fragment to refresh.
 */
package app.maps;

import app.map.ApiClient;
import app.map.AppLog;
import app.map.CountryBorders;
import app.map.Place;
import app.map.TileDownloader;
import app.map2.Country;
import app.map2.Route;

import marker.render.FontOverride;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.dialogs.ColorPreferenceCategory;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.TextPreference;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.OfflineMaps;
import de.valrovan.navship.settings.SettingView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineMapsFragment extends PreferenceFragment {
    TextPreference noMapsPreference;
    /**
     * Preferences added by the latest showMapPreferences call; replaced on every non-empty call.
     */
    ArrayList mapPreferences;
    private static WeakReference activityRef;
    private static WeakReference fragmentRef;


    /**
     * Size 0 is passed, so the type text of the Place carries a formatted zero size, but only the
     * name is returned.
     */
    public static String getMapTitle(String fileName, Context context) {
        Place info = createMapInfo(fileName, context, 0);
        return info.getName();
    }

    /**
     * Read all available offline map packages
     */
    public static void loadOnlineMaps(Context context, OnlineMapsFragment fragment) {
        AppLog.debug("navshipofflinedir", "Call for files");

        // Shared by the success and error paths; whatever it holds when a path ends is shown,
        // which is nothing after a request or read failure.
        ArrayList<Place> list = new ArrayList<Place>();

        final ApiClient apiClient = new ApiClient();

        String url = "tiles/allmaps.php";
        AppLog.debug("navshipofflinedir", url);
        apiClient.setOnSuccess(() -> {
                    // The stream read and JSON parse are moved off the callback's thread to
                    // AsyncTask's background executor; showMapPreferences later returns to the UI
                    // thread.
                    AsyncTask.execute(() -> {
                        String tags;
                        BufferedReader reader = null;
                        try {
                            AppLog.debug("navshipofflinedir", "A");
                            // Decoded as ISO-8859-1 with an 8-character buffer; lines are joined
                            // with "\n" before parsing.
                            reader = new BufferedReader(new InputStreamReader(apiClient.getResponseStream(), StandardCharsets.ISO_8859_1), 8);
                            final StringBuilder out = new StringBuilder();
                            String line;
                            AppLog.debug("navshipofflinedir", "B");
                            while ((line = reader.readLine()) != null) {
                                AppLog.debug("navshipofflinedir", "LINE: " + line);
                                out.append(line).append("\n");
                            }
                            AppLog.debug("navshipofflinedir", "C");
                            tags = out.toString();
                            AppLog.debug("navshipofflinedir", "D");

                            AppLog.debug("navshipofflinedir", "Res " + tags);

                        } catch (final IOException e1) {
                            AppLog.debug("navshipofflinedir", "IO Error: " + e1.getMessage());
                            AppLog.debug("navshipofflinedir", "IO Error: " + e1);
                            // The list is still empty here, and showMapPreferences does nothing
                            // for an empty list, so the screen stays unchanged, without the
                            // no-maps hint.
                            fragment.showMapPreferences(list);
                            return;
                        } catch (final Exception e1) {
                            AppLog.debug("navshipofflinedir", "Error 1006: " + e1.getMessage());
                            AppLog.debug("navshipofflinedir", "Error 1007: " + e1);
                            fragment.showMapPreferences(list);
                            return;
                        } finally {
                            // Closing runs on success and on both failure paths; a close error is
                            // ignored.
                            if (reader != null) {
                                try {
                                    reader.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                        try {
                            // Expects an array of objects with a string "file" and a string
                            // "size"; for {"file":"de_all.zip","size":"1024"} one Place is added
                            // with size 1024.
                            JSONArray files = new JSONArray(tags);
                            for (int i = 0; i < files.length(); i++) {
                                JSONObject file = files.getJSONObject(i);
                                String name = (String) file.get("file");
                                long size = 0;
                                try {
                                    // A missing, non-numeric or non-string size (a JSON number
                                    // makes the cast throw) leaves size at 0 instead of dropping
                                    // the entry.
                                    size = Long.parseLong((String) file.get("size"));
                                } catch (Exception e) {
                                }

                                list.add(createMapInfo(name, context, size));
                            }

                        } catch (JSONException e) {

                            // Entries parsed before the error stay in the list and are still shown
                            // below.
                            AppLog.error("navshipofflinedir", "Error parsing data " + e);
                        }
                        fragment.showMapPreferences(list);

                    });
                }
        );

        // A failed request shows the empty list, which leaves the screen unchanged.
        apiClient.setOnError(() -> {
            fragment.showMapPreferences(list);
        });
        apiClient.post(url);

    }


    /**
     * Returns null when MainActivity is gone; showMapPreferences skips null results.
     */
    private ImageTextPreference createMapPreference(Place info, int icon) {
        if (isActivityAlive()) {
            ImageTextPreference customPref = new ImageTextPreference(getMainActivity(), info, icon, false);
            customPref.setOnPreferenceClickListener(preference -> {
                ImageTextPreference itPreference = (ImageTextPreference) preference;
                // An already downloaded map only gets a message and keeps its enabled state.
                if (itPreference.isDownloaded()) {
                    if (isActivityAlive()) {
                        MainActivity.showMessage(getResources().getString(2131952141));
                    }
                    return true;
                }
                // The General.offline flag blocks downloads and shows a message instead.
                if (!General.offline) {
                    itPreference.markDownloading();

                    /**
                     * Download tile package
                     */
                    preference.setEnabled(false);
                    // The description is what showMapPreferences checks for file extensions and is
                    // passed to TileDownloader as the file to fetch.
                    String localFile = itPreference.toInfo().getDescription();
                    if (isActivityAlive()) {
                        // Files ending in "mbtiles" get an extra string appended to the start
                        // message.
                        String ext = itPreference.toInfo().getDescription().endsWith("mbtiles") ? " " + getResources().getString(2131951924) : "";
                        String msg = getResources().getString(2131951923) + ext;
                        MainActivity.showMessage(msg);
                    }
                    AppLog.error("navtiles", "Download to " + localFile);
                    TileDownloader.downloadTile(localFile, getActivity());

                } else {
                    if (isActivityAlive()) {
                        MainActivity.showMessage(getResources().getString(2131952321));
                    }
                }

                return true;
            });
            return customPref;
        }
        return null;
    }


    private static MainActivity getMainActivity() {
        return (MainActivity) activityRef.get();
    }

    private static OfflineMaps.OfflineMapsFragment getOfflineMapsFragment() {
        return (OfflineMaps.OfflineMapsFragment) fragmentRef.get();
    }

    /**
     * Compares the code case-insensitively with route display names and returns the matching
     * display name, so "de" becomes "DE" if a route is named "DE"; returns "" when nothing matches
     * or the activity is gone.
     */
    private static String findCountryName(String code) {
        if (isActivityAlive()) {

            ArrayList<Route> countries = getMainActivity().router.getRoutes();
            for (Route c : countries
            ) {
                if (c.getDisplayName().equalsIgnoreCase(code)) {
                    return c.getDisplayName();
                }
            }
        }
        return "";
    }

    private static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

    private static boolean isFragmentAlive() {
        return fragmentRef != null && fragmentRef.get() != null;
    }

    /**
     * The name comes from the part before the first underscore, split on "-": "de-at_roads.zip"
     * gives codes "de" and "at", joined as "name, name" with names from CountryBorders, and a type
     * of a label plus ": roads" plus the formatted size. Without a second token, or with "all", a
     * fixed label is used instead.
     */
    public static Place createMapInfo(String s, Context context, long size) {
        String type = "", name = "";
        try {
            String[] tokens = s.replace(".zip", "").split("_");
            if (tokens.length > 0) {
                /**
                 * Handle country names and codes
                 */
                String[] subtoken = tokens[0].split("-");
                name = tokens[0];
                if (subtoken.length > 0) {
                    name = "";
                    for (int t = 0; t < subtoken.length; t++) {
                        if (t > 0) {
                            name += ", ";
                        }
                        Country country = CountryBorders.findCountryByCode(subtoken[t]);
                        String countryName = subtoken[t] != null ? subtoken[t] : "";

                        if (country != null) {
                            countryName = country.getName();
                        } else {
                            // "EU" has no entry in CountryBorders here, so a string resource
                            // supplies its name; other unknown codes try the route names and
                            // otherwise stay as written.
                            if (countryName.equalsIgnoreCase("EU")) {
                                countryName = context.getResources().getString(2131951966);
                            } else {
                                String ww = findCountryName(countryName);
                                if (!ww.isEmpty()) {
                                    countryName = ww;
                                }
                            }
                        }

                        // "+" in a code or name is shown as "-"; the pattern escapes "+" because
                        // replaceAll takes a regular expression.
                        name += countryName.replaceAll("\\+", "-");
                    }
                }

                if (tokens.length >= 2 && !tokens[1].equalsIgnoreCase("all")) {
                    type = context.getResources().getString(2131952809) + ": " + tokens[1];
                } else {
                    type = context.getResources().getString(2131951699);
                }
                type += ", " + TileDownloader.formatSize(size);
                return new Place(name, type, s);
            }
        } catch (Exception e) {
            // On any failure the file name is shown with underscores as spaces and ".zip" removed,
            // and the description is only the formatted size.
            e.printStackTrace();
            AppLog.error("navshiptag", s.replace("_", " ") + ": " + e.getMessage());
            return new Place(s.replace("_", " ").replace(".zip", ""), TileDownloader.formatSize(size), s);
        }
        return new Place(s.replace("_", " ").replace(".zip", ""), TileDownloader.formatSize(size), s);
    }

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }

    public static void setFragment(OfflineMaps.OfflineMapsFragment activity) {
        fragmentRef = new WeakReference(activity);
    }

    public void showMapPreferences(ArrayList<Place> list) {
        if (isActivityAlive()) {
            // Called from the background task, so preference changes are posted to the UI thread;
            // nothing happens if MainActivity is gone.
            getMainActivity().runOnUiThread(() -> {
                try {
                    // A null or empty list leaves the category as it is.
                    if (list != null && !list.isEmpty()) {

                        mapPreferences = new ArrayList();
                        ColorPreferenceCategory category1 = (ColorPreferenceCategory) findPreference("availableMapsOnline");
                        for (Place info : list) {
                            // Only .zip, .kmz, .mbtiles and .kml descriptions become entries; .kmz
                            // and .kml get the second icon.
                            if (info.getDescription().endsWith(".zip") || info.getDescription().endsWith(".kmz") || info.getDescription().endsWith(".mbtiles") || info.getDescription().endsWith(".kml")) {
                                int icon = 2131231300;
                                if (info.getDescription().endsWith(".kmz") || info.getDescription().endsWith(".kml")) {
                                    icon = 2131231398;
                                }

                                ImageTextPreference preference = createMapPreference(info, icon);
                                if (preference != null) {
                                    category1.addPreference(preference);
                                    mapPreferences.add(preference);

                                }
                            }
                        }
                        // The hint is shown only when no entry was created, for example when every
                        // file had another extension.
                        if (mapPreferences.isEmpty()) {
                            // show hint
                            category1.addPreference(this.noMapsPreference);
                        } else {
                            category1.removePreference(this.noMapsPreference);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (isActivityAlive()) {
                        MainActivity.showMessage(getResources().getString(2131951920));
                    }
                }

            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the font override each time the fragment is created.
        FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
        addPreferencesFromResource(2132148250);
        setHasOptionsMenu(true);
        /**
         * Preference placeholders
         */

        this.noMapsPreference = (TextPreference) findPreference("noOnlineMapAvailable");
        /*
        Read all available offline map packages
         */
        if (isActivityAlive()) {
            // MainActivity serves as the context for createMapInfo's string lookups; without it
            // nothing is loaded.
            OnlineMapsFragment.loadOnlineMaps(getMainActivity(), this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (view != null) {
            /**
             * Preference window background color
             */
            view.setBackgroundColor(getResources().getColor(2131099677));
            view.setFitsSystemWindows(true);
        }

        return view;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Refreshes the OfflineMaps fragment only when it is still referenced and attached.
        if (isFragmentAlive() && getOfflineMapsFragment().isAdded()) {
            getOfflineMapsFragment().refreshMaps();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button opens SettingView instead of the default up navigation.
        if (id == android.R.id.home) {
            startActivity(new Intent(getActivity(), SettingView.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
