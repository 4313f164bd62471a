/*
 * Fetches the list of downloadable map files from a server and shows each one as a tappable
 * preference that starts its download. onCreate inflates the preference XML and calls getAllFiles,
 * which posts a request. The success callback reads the JSON reply on a background thread and
 * turns each file name into a readable Option through splitNameToReadableFormat. It then hands the
 * list to generateDownloadableFiles, which builds the rows on the UI thread. The static weak
 * MainActivity reference, set through updateActivity, guards every UI step, and the static
 * offlineMaps list is refreshed when this fragment is destroyed.
 */
package de.valrovan.navship.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.TextPreference;
import de.valrovan.navship.progressing.ApiCall;
import de.valrovan.navship.progressing.Download;
import de.valrovan.navship.progressing.Geocoding;
import de.valrovan.navship.progressing.Log;
import de.valrovan.navship.progressing.Option;
import de.valrovan.navship.progressing.UIProgressing;
import de.valrovan.navship.renderer.TypefaceUtil;
import de.valrovan.navship.routing.CountryCode;
import de.valrovan.navship.routing.Route;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineMaps extends PreferenceFragment {

    public static class OnlineMapsFragment extends PreferenceFragment {
        /**
         * At first, we create a WeakReference connected to the out MainActivity and declare all Preferences and other UI-elements.
         */
        private static WeakReference<MainActivity> mainActivity;
        /**
         * Placeholder row from the XML. It is added to the maps category when no file matches a
         * map extension and removed otherwise.
         */
        TextPreference noMapAvailable;

        /**
         * We need to update our MainActivityReference to prevent closed activity instances, because it wouldn't work then.
         */
        public static void updateActivity(MainActivity activity){
            mainActivity = new WeakReference<>(activity);
        }

        /**
         * This method checks if our WeakReference is still active
         */
        private static boolean isValidInstance(){
            // Both checks are needed: the reference is null until updateActivity runs, and get()
            // turns null once the activity is collected.
            return mainActivity != null && mainActivity.get() != null;
        }

        /**
         * This method returns the correct MainActivity-Instance
         */
        private static MainActivity getInstance(){
            // Call only after isValidInstance returned true; otherwise this throws on a null
            // reference or returns null.
            return mainActivity.get();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null)
            {
                // Set the background color to a solidcolor.
                view.setBackgroundColor(getResources().getColor(R.color.background));
            }
            UIProgressing.statusBarSetColor(getActivity());

            return view;
        }

        /**
         * Used as the Context for name formatting and for building the map rows. If it is null,
         * the getResources call inside splitNameToReadableFormat throws, is caught there, and
         * every name falls back to its raw form.
         */
        public static MainActivity main;

        /**
         * On Destroy, the offline maps list is regenerated if it is still shown.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            // isAdded keeps the refresh from running on an offline list that is no longer
            // attached, so maps chosen here show up there when the user returns.
            if (offlineMaps != null && offlineMaps.isAdded()) {
                offlineMaps.generatePreferences();
            }
        }

        /**
         * Set from outside. While it is null, onDestroy does nothing.
         */
        public static OfflineMaps.OfflineMapsFragment offlineMaps;

        /**
         * Matches a name part against the loaded routes ignoring case and returns the route's own
         * spelling, so "abc" yields "ABC" if the route is stored that way. It returns an empty
         * string when nothing matches or the activity is gone.
         */
        private static String getRoute(String routeId){
            if (isValidInstance()){
                for (Route r : getInstance().routeSystem.getRoutes()){
                    if (r.getRouteName().equalsIgnoreCase(routeId)) return r.getRouteName();
                }
            }
            return "";
        }

        public static String fileNameToReadableFormat(String up, Context context){
            // Size 0 is passed because only the readable title is kept and the summary with the
            // size is discarded.
            return splitNameToReadableFormat(up, context, 0).getName();
        }

        /**
         * Builds an Option from a name of the form countries_zoom.zip, where countries is a
         * dash-separated list of codes. The title is the resolved names joined by commas, the
         * summary is the zoom text plus the converted size s, and the path is the untouched name.
         * Example: "DE-FR_12.zip" splits into "DE-FR" and "12", each code is resolved through
         * Geocoding, and the summary becomes the zoom label, ": 12", a comma and the size.
         */
        public static Option splitNameToReadableFormat(String up, Context context, long s){
            try {
                String[] splitted = up.replace(".zip", "").split("_");
                // This only fails when the name is all underscores, since String.split drops
                // trailing empty parts; "_.zip" gives an empty array and the plain fallback below.
                if (splitted.length>0){
                    String cntryId = splitted[0];
                    String countries = cntryId;
                    String[] c = cntryId.split("-");
                    if (c.length>0){
                        countries = "";
                        for (int i = 0; i<c.length; i++){
                            if (i>0) countries = countries + ", ";
                            // Lookup order is a known country code first, then the EU code mapped
                            // to the localized Europe string, then a route name. If none applies,
                            // the raw code is kept.
                            CountryCode code = Geocoding.getCountryCode(c[i]);
                            String ctryName = (c[i]!=null)?c[i]:"";
                            if (code!=null){
                                ctryName = code.getName();
                            }
                            else if (ctryName.equalsIgnoreCase("EU")){
                                ctryName = context.getResources().getString(R.string.europe);
                            }
                            else {
                                String routeName = getRoute(ctryName);
                                if (!routeName.isEmpty()) ctryName = routeName;
                            }
                            // A plus inside a resolved name is shown as a dash.
                            countries += ctryName.replaceAll("\\+", "-");
                        }
                    }
                    String zoomTitle;
                    // A missing zoom part and "all" in any letter case both give the all-levels
                    // label.
                    if (splitted.length>=2 && !splitted[1].equalsIgnoreCase("all")){
                        zoomTitle = context.getResources().getString(R.string.zoom)+": "+splitted[1];
                    }
                    else{
                        zoomTitle = context.getResources().getString(R.string.allLevels);
                    }
                    return new Option(countries, zoomTitle+", "+Download.convertSize(s), up);
                }
                return new Option(up.replace("_", " ").replace(".zip",""), Download.convertSize(s), up);
            }
            catch (Exception e){
                e.printStackTrace();
                Log.e("navshiptag",up.replace("_", " ")+": "+e.getMessage());
            }
            return new Option(up.replace("_", " ").replace(".zip",""), Download.convertSize(s), up);
        }

        /**
         * Every path (success, read error, parse error or request failure) ends in
         * generateDownloadableFiles on the given fragment with whatever entries were collected,
         * possibly none.
         */
        public static void getAllFiles(
                Context c,
                OnlineMapsFragment fragment //To provide the option to update the interface after download
        ){
            //res = Obtain the files
            Log.d("navshipofflinedir", "Call for files");
            // Shared by the success and fail callbacks; the fail callback passes it on empty.
            ArrayList<Option> selected = new ArrayList<>();
            ApiCall call = new ApiCall();
            String url = "tiles/allmaps.php";
            Log.d("navshipofflinedir", "tiles/allmaps.php");
            // The success callback moves stream reading and parsing off the calling thread with
            // AsyncTask.execute; generateDownloadableFiles then switches back to the UI thread.
            call.setOnSuccess(() -> AsyncTask.execute(() -> {
                String res;
                try {
                    Log.d("navshipofflinedir", "A");
                    // The reply is decoded as ISO-8859-1 with an 8-character buffer and collected
                    // line by line, each line followed by a newline.
                    BufferedReader br = new BufferedReader(new InputStreamReader((call.getReceivedStream()), StandardCharsets.ISO_8859_1),8);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    Log.d("navshipofflinedir", "B");
                    while ((line = br.readLine()) != null) {
                        Log.d("navshipofflinedir", "LINE: "+line);
                        sb.append(line).append("\n");
                    }
                    Log.d("navshipofflinedir", "C");

                    call.getReceivedStream().close();
                    Log.d("navshipofflinedir", "D");

                    res = sb.toString();
                    Log.d("navshipofflinedir", "Res " + res);
                } catch (IOException e) {
                    Log.d("navshipofflinedir", "IO Error: "+e.getMessage());
                    Log.d("navshipofflinedir", "IO Error: "+e);
                    // Closing here releases the stream even when reading stopped halfway;
                    // closeReceived swallows any error from the close itself.
                    closeReceived(call);
                    fragment.generateDownloadableFiles(selected);
                    return;
                } catch (Exception e) {
                    Log.d("navshipofflinedir", "Error 1006: "+e.getMessage());
                    Log.d("navshipofflinedir", "Error 1007: "+e);
                    closeReceived(call);
                    fragment.generateDownloadableFiles(selected);
                    return;
                }

                try {
                    // Expects a JSON array of objects with a string "file" and a string "size". A
                    // parse error stops the loop but keeps the entries added before it.
                    JSONArray originalArray = new JSONArray(res);
                    for (int i = 0; i < originalArray.length(); i++) {
                        JSONObject entry = originalArray.getJSONObject(i);

                        String file = (String) entry.get("file");
                        long size = 0;
                        // A size that is missing, not a string or not a number leaves 0 instead of
                        // dropping the file.
                        try{
                            size = Long.parseLong((String) entry.get("size"));
                        }
                        catch (Exception ignore){}
                        selected.add(splitNameToReadableFormat(file, c, size));
                    }
                } catch (JSONException e) {
                    Log.e("navshipofflinedir", "Error parsing data "+e);
                }
                fragment.generateDownloadableFiles(selected);
            }));
            call.setOnFail(() -> fragment.generateDownloadableFiles(selected));

            call.post(url);
        }

        private static void closeReceived(ApiCall call){
            try {
                if (call.getReceivedStream() != null) call.getReceivedStream().close();
            } catch (Exception ignore) {}
        }

        /**
         * This method generates all PreferenceFragments for the activity.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TypefaceUtil.overrideFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
            UIProgressing.statusBarSetColor(getActivity());
            addPreferencesFromResource(R.xml.pref_maps_online);

            setHasOptionsMenu(true);

            noMapAvailable = (TextPreference)findPreference("noOnlineMapAvailable");

            // The fetch starts last, so noMapAvailable is already looked up when the result
            // arrives.
            getAllFiles(main, this);
        }

        /**
         * Rebuilt on each non-empty result and used only to tell whether any entry passed the
         * extension filter.
         */
        ArrayList<Preference> allPreferences;

        public void generateDownloadableFiles(ArrayList<Option> mapNames){
            // Without a live activity there is no runOnUiThread to post to, so the result is
            // dropped.
            if (!isValidInstance()) return;

                getInstance().runOnUiThread(() -> {
                    try{
                        // A null or empty list changes nothing, so the category keeps whatever it
                        // shows from the XML.
                        if(mapNames!=null && !mapNames.isEmpty()) {
                            allPreferences = new ArrayList<>();

                            //Kategorien an der Activity und im Layout identifizieren
                            PreferenceCategory mapPref = (PreferenceCategory) findPreference("availableMapsOnline");

                                for (Option mapname : mapNames){
                                    // Only names ending in .zip, .kmz, .mbtiles or .kml become
                                    // rows. The .kmz and .kml files get the vector icon and the
                                    // rest get the raster icon.
                                    if (mapname.getPath().endsWith(".zip") || mapname.getPath().endsWith(".kmz") || mapname.getPath().endsWith(".mbtiles") || mapname.getPath().endsWith(".kml")){
                                        ImageTextPreference mapToAdd = getImageTextPreference(mapname, mapname.getPath().endsWith(".kmz") || mapname.getPath().endsWith(".kml")?R.drawable.vector:R.drawable.raster);
                                        mapPref.addPreference(mapToAdd);
                                        allPreferences.add(mapToAdd);
                                    }
                                }
                                if (allPreferences.isEmpty()) {
                                    mapPref.addPreference(noMapAvailable);
                                }else{
                                    mapPref.removePreference(noMapAvailable);
                                }

                        }
                    }
                    catch (Exception e){
                        // Any failure while building rows, such as a missing category in the XML,
                        // ends here and shows the download-failed toast when the activity is live.
                        e.printStackTrace();
                        if (isValidInstance())
                            MainActivity.toaster(getResources().getString(R.string.downloadFailed));
                    }
                });

        }


        /**
         * Creates the row for one Option. The click handler reads the path back from the clicked
         * row's options rather than from the captured option.
         */
        private ImageTextPreference getImageTextPreference(Option option, int icon) {
            ImageTextPreference mapToAdd = new ImageTextPreference(main, option, icon, false);
            mapToAdd.setOnPreferenceClickListener((Preference f) -> {
                ImageTextPreference ft = (ImageTextPreference) f;
                // An activated row has already been chosen, so a click then only shows a toast.
                if (ft.isActivated()) {
                    if (isValidInstance()) MainActivity.toaster(getResources().getString(R.string.mapAlreadyExists));
                } else {
                    if(General.OFFLINE){
                        if (isValidInstance()) MainActivity.toaster(getResources().getString(R.string.offlineImpossible));
                    }
                    else {
                        // Activating and disabling the row before the download starts keeps a
                        // second tap from starting the same download again.
                        ft.activate();
                        ft.setEnabled(false);
                        String mapToDownload = ft.getOptions().getPath();
                        if (isValidInstance()){
                             // The extra downloading text is appended only for paths ending in
                             // mbtiles.
                             String mbtiles = ft.getOptions().getPath().endsWith("mbtiles")?(" "+getResources().getString(R.string.downloading2)):"";
                             MainActivity.toaster(getResources().getString(R.string.downloading)+mbtiles);
                        }
                        Log.e("navtiles", "Download to " + mapToDownload);

                        Download.downloadFile(mapToDownload, getActivity());
                    }

                }
                // Returning true marks the click as handled.
                return true;
            });
            return mapToAdd;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                // The home button opens the settings screen as a new activity.
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }
}
