/*
 * Lists saved routes in two categories: online routes fetched from a server and local .rou files.
 * generatePreferences clears both categories and hands a runnable that builds the local rows to
 * fillOnlineRoutes. The request's success path reads the reply on a background thread, adds the
 * online rows on the UI thread and then runs that runnable, while a failed request runs it
 * directly, so local rows follow the online step. Each row opens RouteLoadInfo with that route's
 * data, and the static weak MainActivity reference guards every UI step.
 */
package de.valrovan.navship.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.activities.RouteLoadInfo;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.TextPreference;
import de.valrovan.navship.progressing.ApiCall;
import de.valrovan.navship.progressing.Log;
import de.valrovan.navship.progressing.Option;
import de.valrovan.navship.progressing.UIProgressing;
import de.valrovan.navship.renderer.TypefaceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Displays the routes
 */
public class RouteOverview extends PreferenceFragment {
    /**
     * When set, the request asks for common routes, and online rows pass false to RouteLoadInfo as
     * their last argument. Local rows always pass true.
     */
    public static boolean loadCommonRoutesInstead;

    public static class RouteOverviewFragment extends PreferenceFragment {
        /**
         * Number of online rows added from the last reply with status ok. The local step reads it
         * to decide whether the online placeholder is shown.
         */
        private int onlineCount = 0;

        /**
         * At first, we create a WeakReference connected to the out MainActivity and declare all Preferences and other UI-elements.
         */
        private static WeakReference<MainActivity> mainActivity;
        /**
         * Holds online and local rows together, so an empty list means no route of either kind. It
         * is static, shared by all instances and replaced at each generatePreferences.
         */
        private static ArrayList<ImageTextPreference> allPreferences;
        PreferenceScreen preferenceScreen;
        /**
         * Placeholder rows for the online and the offline category.
         */
        TextPreference norouteAvailable, norouteAvailable2;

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
            return mainActivity != null && mainActivity.get() != null;
        }

        /**
         * This method returns the correct MainActivity-Instance
         */
        private static MainActivity getInstance(){
            return mainActivity.get();
        }


        /**
         * c receives the online rows and ui is the local-route step, run on the UI thread after
         * the online result is handled or the request fails.
         */
        private void fillOnlineRoutes(PreferenceCategory c, Runnable ui){
            ApiCall call = new ApiCall();
            // The stored password is sent as the token field.
            call.addPair("token", General.password);
            if (loadCommonRoutesInstead) call.addPair("common_routes", "true");

            // The fail handler is only set when the activity is live at this moment.
            if (isValidInstance()) call.setOnFail(()-> getInstance().runOnUiThread(ui));
            call.setOnSuccess(()-> AsyncTask.execute(()-> handleQuerySuccess(call, ui, c, getActivity(), 0)));

            call.post("https://routing.maps-service.example/get_routes.php");
        }

        /**
         * runs is 0 on the first call and 2 for the retry, so at most one retry is made per load.
         */
        private void handleQuerySuccess(ApiCall query, Runnable ui, PreferenceCategory c, Activity activity, int runs){
            Log.d("navshiproutes", "Start import");
            String res;
            //Obtain the result
            try (BufferedReader br = new BufferedReader(new InputStreamReader((query.getReceivedStream()), StandardCharsets.ISO_8859_1),8)) {
                Log.d("navshiproutes", "Query is not null");
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                query.getReceivedStream().close();

                res = sb.toString();
                Log.d("navshiproutes", "Res " + res);
            }
            catch (Exception e){
                Log.e("navshiproutes", "Err "+e+", "+e.getMessage());
                // A read error still runs the local step, so the offline category is filled.
                if (isValidInstance()) getInstance().runOnUiThread(ui);
                return;
            }

            //Create the preferences
            if (isValidInstance()) getInstance().runOnUiThread(()-> {
                try
                {
                    // Expects an object with a "status" field. Only "ok" leads to reading the
                    // "routes" array; any other status adds no online rows but still runs the
                    // local step.
                    JSONObject obj = new JSONObject(res);
                    String status = obj.getString("status");
                    if (status.equals("ok")) {
                    JSONArray entries = obj.getJSONArray("routes");
                    onlineCount = 0;
                    if (entries.length() > 0) {
                        if (isValidInstance()) {
                            for (int i = 0; i < entries.length(); i++){
                                JSONObject entry = entries.getJSONObject(i);
                                Log.e("navshiproutes", "ENTRY: "+entry.toString());
                                String content = entry.getString("content");

                                // The first line of the content is the title. "New Route" stays
                                // only when the split returns no parts, as for content made only
                                // of newlines, while empty content gives an empty title.
                                String title = "New Route";
                                String[] parts = content.split("\n");
                                if (parts.length>0){
                                    title = parts[0];
                                }

                                String id = entry.getString("id");
                                String date = entry.getString("created_at");
                                String hash = entry.getString("hash");
                                String ct = entry.getString("content");

                                Option option = new Option(title, "", "");
                                ImageTextPreference p = new ImageTextPreference(getInstance(), option, R.drawable.online_route, false);
                                p.setTitle(title);
                                // The key joins a leading ">", the id, creation time and hash
                                // separated by underscores, then "!!!" and the full content; id 7
                                // with hash ab gives ">7_<time>_ab!!!<content>".
                                p.setKey(">"+id+"_"+date+"_"+hash+"!!!"+ct);

                                Log.d("navshiproutes", "GET OK 1");
                                // The server time in pattern yyyy-MM-dd HH:mm:ss is shown as
                                // dd.MM.yyyy HH:mm:ss. A time that cannot be parsed throws and
                                // lands in the catch below.
                                Date createdDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date);
                                if (createdDate != null)
                                {
                                    DateFormat fileFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                                    String fileDateString = fileFormat.format(createdDate);
                                    p.setSummary(getResources().getString(R.string.created)+": "+fileDateString);
                                }
                                Log.d("navshiproutes", "GET OK 2");

                                String routeTitle = title;
                                // A click hands the route data to RouteLoadInfo through static
                                // setters and stores this fragment as overviewInstance, so
                                // RouteLoadInfo holds a reference back to this list. Returning
                                // false leaves the click unconsumed.
                                p.setOnPreferenceClickListener((pref)->{
                                    RouteLoadInfo.setParameters(id, date, hash, routeTitle, ct, true, !loadCommonRoutesInstead);
                                    RouteLoadInfo.overviewInstance = this;
                                    startActivity(new Intent(activity, RouteLoadInfo.class));
                                    return false;
                                });

                                Log.d("navshiproutes", "GET OK 3");

                                allPreferences.add(p);
                                c.addPreference(p);

                                onlineCount++;
                            }
                        }
                    }
                    }
                    // ui.run sits inside the try, so after a parse error the local step waits for
                    // the retry.
                    ui.run();

                }
                catch (Exception e){
                    Log.e("navshiproutes", "Error parsing data "+e);
                    // After a parse error, a one-shot Timer calls this method again after 2000 ms
                    // with runs set to 2, so the retry never schedules another one.
                    if (runs<2){
                        Timer timer = new Timer();
                        TimerTask tt = new TimerTask() {
                            @Override
                            public void run() {
                                // Cancelling inside run ends the timer thread once its single task
                                // has started.
                                timer.cancel();
                                handleQuerySuccess(query, ui, c, getActivity(), 2);
                            }
                        };

                        timer.schedule(tt, 2000);
                    }
                }
                Log.d("navshiproutes", res);
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null)
            {
                view.setBackgroundColor(getResources().getColor(R.color.background));
            }

            return view;
        }

        /**
         * Both categories and allPreferences are cleared first, so a repeated call through
         * updateroutes does not duplicate rows.
         */
        private void generatePreferences(){
            PreferenceCategory onlineRoutesPref = (PreferenceCategory)findPreference("onlineRoutes");
            onlineRoutesPref.removeAll();

            PreferenceCategory offlineRoutesPref = (PreferenceCategory)findPreference("offlineRoutes");
            offlineRoutesPref.removeAll();

            allPreferences = new ArrayList<>();

            // Scans LOC_DIR for plain files ending in .rou. Each gives a row titled with the name
            // minus its four-character extension and keyed by the full file name.
            Runnable loadLocalRoutes = ()-> {
                ArrayList<String[]> output = new ArrayList<>();
                int offlineCount = 0;
                try{
                    File directory = new File(MainActivity.LOC_DIR);
                    File[] list = directory.listFiles();
                    // listFiles returns null when the directory is missing or unreadable; then no
                    // local rows are added.
                    if (list != null) {
                            for (File element : list) {
                                if (!element.isDirectory()) {
                                    if (element.getName().endsWith(".rou")){
                                        try{
                                            Date lastModDate = new Date(element.lastModified());
                                            DateFormat fileFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
                                            String fileDateString = fileFormat.format(lastModDate);
                                            // The array holds the name, a fixed "x", the
                                            // last-modified time, a localized none text and the
                                            // name again; only indices 0, 2 and 4 are read below.
                                            output.add(new String[] {element.getName(), "x", fileDateString, getResources().getString(R.string.none), element.getName()});
                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (isValidInstance()){
                    offlineCount = 0;
                    for (String[] s : output){
                        String routeName = s[0].substring(0, s[0].length()-4);
                        Option option = new Option(routeName, "", "");
                        ImageTextPreference p = new ImageTextPreference(getInstance(), option, R.drawable.offline_route, false);
                        p.setTitle(routeName);
                        p.setKey(s[4]);
                        p.setSummary(getResources().getString(R.string.created)+": "+s[2]);
                        p.setOnPreferenceClickListener((pref)->{
                            // Local routes have no id or hash, so empty strings are passed and the
                            // online flag is false.
                            RouteLoadInfo.setParameters("", s[2], "", routeName, s[4], false, true);
                            RouteLoadInfo.overviewInstance = this;
                            startActivity(new Intent(getActivity(), RouteLoadInfo.class));
                            return false;
                        });

                        allPreferences.add(p);
                        offlineRoutesPref.addPreference(p);

                        offlineCount++;
                    }
                }
                // With no rows at all, both placeholders are shown. Otherwise each category shows
                // its placeholder only when its own count is zero.
                if(allPreferences.isEmpty()) {
                    offlineRoutesPref.addPreference(norouteAvailable2);
                    onlineRoutesPref.addPreference(norouteAvailable);
                }
                else{
                    if (onlineCount>0) onlineRoutesPref.removePreference(norouteAvailable);
                    else onlineRoutesPref.addPreference(norouteAvailable);

                    if (offlineCount>0) offlineRoutesPref.removePreference(norouteAvailable2);
                    else offlineRoutesPref.addPreference(norouteAvailable2);
                }
            };
            fillOnlineRoutes(onlineRoutesPref, loadLocalRoutes);

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TypefaceUtil.overrideFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
            UIProgressing.statusBarSetColor(getActivity());
            addPreferencesFromResource(R.xml.pref_routes);

            setHasOptionsMenu(true);

            preferenceScreen = (PreferenceScreen)findPreference("routeScreen");
            norouteAvailable = (TextPreference)findPreference("noRouteAvailable");
            norouteAvailable2 = (TextPreference)findPreference("noRouteAvailable2");


            generatePreferences();
        }

        /**
         * Public entry for rebuilding both lists from outside this fragment.
         */
        public void updateroutes() {
            generatePreferences();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home)
            {
                startActivity(new Intent(getActivity(), SettingView.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        public void finish() {
            // Closes the hosting activity only while this fragment is still attached.
            if (getActivity()!=null) getActivity().finish();
        }

    }
}
