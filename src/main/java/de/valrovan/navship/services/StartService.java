/*
 * Drives app startup on a background thread by walking a step counter. First comes one step per
 * route type, asking the registered main activity to load that type's collection. Later steps
 * refresh the presenter, connect route outlets, load nfbs, add waterway labels, restore or discard
 * the last route, and finally update start statistics and save settings. Progress is published in
 * the public static progress field. A newer run overwrites startToken, which makes an older run
 * abort at its next step, and losing the main activity stops startup early.
 */
package de.valrovan.navship.services;

import de.valrovan.navship.components.LocaleHelper;

import app.map.AppLog;

import app.map2.Route;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.settings.General;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class StartService extends Service {
    /**
     * Cleared when a run completes or when stopIfDetached ends it; a run aborted by a newer token
     * leaves it unchanged.
     */
    public static boolean startingUp=true;
    ArrayList routeTypes;
    public static double progress;
    /**
     * Start time of the newest run, used as its token; each run compares its own copy on every
     * pass.
     */
    public static long startToken;
    private static WeakReference mainActivityRef;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    /**
     * Returns true after ending startup because no main activity is registered. Callers must
     * return at once, since they use getActivity next.
     */
    private boolean stopIfDetached() {
        if (mainActivityRef==null||getActivity()==null) {
            startingUp=false;
            stopSelf();
            return true;
        }
        return false;
    }

    private static MainActivity getActivity() {
        return (MainActivity) mainActivityRef.get();
    }




    /**
     * Maps indices 1 to 9 to the names passed to loadCollection; index 0 and any other value give
     * 'none'. Example: 4 gives 'binnen'.
     */
    private String routeTypeName(int ix) {
        String routeTypePathName = "none";

        if (ix==7) {
            routeTypePathName="lower";
        }
        if (ix==4) {
            routeTypePathName="binnen";
        }
        if (ix==1) {
            routeTypePathName="sea";
        }
        if (ix==2) {
            routeTypePathName="coast";
        }
        if (ix==6) {
            routeTypePathName="coastalway";
        }
        if (ix==3) {
            routeTypePathName="highsea";
        }
        if (ix==5) {
            routeTypePathName="inlandsea";
        }
        if (ix==8) {
            routeTypePathName="islands";
        }
        if (ix==9) {
            routeTypePathName="vtg";
        }

        return routeTypePathName;
    }

    static int stepIndex;
    static long stepStartTime;
    static long overallStartTime;

    private void runStartup() {
        AppLog.debug("navshipstarting", "STARTING NAVSHIP");

        // A reset is required when no activity is registered or the saved settings version differs
        // from the activity's routeStep. At step size+4 it decides whether the last route is
        // restored.
        General.resetRequired= (!hasActivity()||General.settingsVersion != getActivity().routeStep);

        routeTypes = new ArrayList();

        long token = System.currentTimeMillis();
        startToken = token;

        // Always ten entries, with index 0 being 'none', so the loop below counts from 0 to 16.
        // Steps 0 to 9 are for collections, 10 to 14 for the follow-up steps, 15 for statistics,
        // and 16 only reaches full progress.
        for (int type = 0;type<10;type++) {
            String readableType = routeTypeName(type);
            routeTypes.add(routeTypeName(type));
            AppLog.debug("navshipstarting", "READABLE ADD "+ readableType);
        }


        stepIndex = 0;
        stepStartTime = System.currentTimeMillis();
        overallStartTime = System.currentTimeMillis();

        AppLog.debug("navshipstarting", "Loading "+routeTypes.size()+" Route types...");
        while (stepIndex <= routeTypes.size()+6) {
            // a newer startup run replaced this one
            if (token!=startToken)  {
                AppLog.error("navshipstarting", "Aborted startup");
                return;
            }
            updateProgress(stepIndex,routeTypes.size());
            if (stepIndex < routeTypes.size()) {
                boolean waiting = false;
                // Loads collections one after another while loadCollection returns false. A true
                // result ends this inner loop, and the outer increment moves on to the next index.
                // Reaching index size-1 also ends it. Example with every call returning false:
                // indices 0 to 8 are loaded, the counter is clamped at 9, and the next outer pass
                // starts at 10.
                while (!waiting) {
                    if (stopIfDetached()) return;
                    waiting = getActivity().loadCollection((String) routeTypes.get(stepIndex), stepIndex);
                    if (!waiting) {
                        stepIndex += 1;
                    }
                    if (stepIndex >= routeTypes.size() - 1) {
                        stepIndex = routeTypes.size() - 1;
                        break;
                    }
                    updateProgress(stepIndex,routeTypes.size());
                }
            }
            else {
                // Detachment is checked only through step size+4; the last two steps touch only
                // General and Route.
                if (stepIndex <= routeTypes.size()+4 && stopIfDetached()) return;
                if (stepIndex==routeTypes.size()) {
                    AppLog.debug("navshipstarting", "Route Files Reading Time: "+ (System.currentTimeMillis()-stepStartTime) +"ms");
                    stepStartTime = System.currentTimeMillis();
                    getActivity().refreshPresenter();
                }
                if (stepIndex==routeTypes.size()+1) {
                    AppLog.debug("navshipstarting", "Bucket Creating Time: "+ (System.currentTimeMillis()-stepStartTime) +"ms");
                    stepStartTime = System.currentTimeMillis();
                    getActivity().connectRouteOutlets();
                }
                if (stepIndex==routeTypes.size()+2) {
                    AppLog.debug("navshipstarting", "Outlet Connecting Time: "+ (System.currentTimeMillis()-stepStartTime) +"ms");
                    stepStartTime = System.currentTimeMillis();
                    getActivity().loadNfbs();
                }
                if (stepIndex==routeTypes.size()+3) {
                    AppLog.debug("navshipstarting", "Nfb Assign Time: "+ (System.currentTimeMillis()-stepStartTime) +"ms");
                    stepStartTime = System.currentTimeMillis();
                    getActivity().addWaterwayLabels();
                }
                if (stepIndex==routeTypes.size()+4) {
                    AppLog.debug("navshipstarting", "Waterway Adding Time: "+ (System.currentTimeMillis()-stepStartTime) +"ms");
                    stepStartTime = System.currentTimeMillis();
                    // Without a required reset, the last route is loaded on the UI thread if its
                    // file exists. runOnUiThread only posts the work, so the logged time covers
                    // posting, not loading. With a reset, the activity's temp file is deleted
                    // instead.
                    if (!General.resetRequired && hasActivity()) {
                        if (new File(getActivity().currentFilePath).exists()) {
                            try {
                                getActivity().runOnUiThread(() -> {

                                    getActivity().router.loadLastRoute(false, false);
                                    getActivity().updateStatusText();
                                    getActivity().zoomToFitRoute();
                                });
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else if (hasActivity()) {
                        getActivity().deleteTempFile();
                    }
                    AppLog.debug("navshipstarting", "Last Route Reading Time: "+ (System.currentTimeMillis()-stepStartTime) +"ms");

                }

                if (stepIndex==routeTypes.size()+5) {
                    AppLog.debug("navshipstarting", "Complete Startup Time: "+ (System.currentTimeMillis()-overallStartTime) +"ms");
                    // now holds epoch seconds, and routeLength is the hours since the first
                    // recorded start. showTrackLayer stays true for the first 168 hours. Example:
                    // first start 1000000 and now 1360000 give 100 hours, so it is true.
                    int now = Math.round(System.currentTimeMillis() / 1000);
                    General.statisticStarts++;
                    if (General.firstStartTestPeriod==0) {
                        General.firstStartTestPeriod=now;
                    }
                    General.routeLength = ((double)(now-General.firstStartTestPeriod))/3600d;
                    if (General.routeLength<= 168.0) {
                        General.showTrackLayer=true;
                    }
                    else {
                        General.showTrackLayer=false;
                    }
                    AppLog.debug("navshipstarting", "Start Number: "+ General.statisticStarts);
                    AppLog.debug("navshipstarting", "General.FIRST_START_TEST_PERIOD: "+ General.firstStartTestPeriod);
                    AppLog.debug("navshipstarting", "General.now: "+ now);
                    AppLog.debug("navshipstarting", "Active since hours: "+ General.routeLength);
                    AppLog.debug("navshipstarting", "Test period valid: "+ General.showTrackLayer);
                    General.saveSettings();
                    if (General.visualizeWaterways) {
                        Route.drawAll();
                    }
                    try {
                        // resetRequired is cleared only after the 200 ms pause completes; an
                        // interrupt leaves it set.
                        Thread.sleep(200);
                        General.resetRequired=false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            stepIndex+=1;
        }
        try {
            if (stepIndex<=routeTypes.size()) {
                Thread.sleep(1);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AppLog.debug("navshipstarting", "STARTUP COMPLETE");
        startingUp=false;
        stopSelf();


    }

    private static boolean hasActivity() {
        return mainActivityRef != null && mainActivityRef.get() != null;
    }

    public static void setActivity(MainActivity activity) {
        mainActivityRef= new WeakReference<>(activity);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Maps a step to a value from 0 to 1. Route-type steps scale into 0 to 0.75 (step 5 of 10
     * gives 0.375). Step 10 gives 0.8, 11 gives 0.85, 12 gives 0.9, 13 to 15 give 0.95, and 16 or
     * more give 1.0.
     */
    private void updateProgress(int index, int total) {
        progress= ((double)index/(double)total)*0.75d;
        if (index>=total) {
            progress= 0.8;
        }
        if (index>=total+1) {
            progress=0.85;
        }
        if (index>=total+2) {
            progress=0.9;
        }
        if (index>=total+3) {
            progress=0.95;
        }
        if (index>=total+6) {
            progress=1.0;
        }
    }

    @Override
    public void onCreate() {

        StartService service=this;

        // Each service creation starts a new max-priority thread, so onCreate returns at once
        // while startup runs.
        Thread thread = new Thread(()  -> {
            service.runStartup();
        });
        thread.setPriority(10);

        thread.start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
