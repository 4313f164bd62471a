/*
 * Runs one route computation on a background thread. setRoute stores the route list and sets the
 * status to -1. Creating the service then starts a max-priority thread that hands the list, the
 * routing option and the registered main activity's start and end points to its router. The
 * router's result, or 8 when no activity or router is available, becomes the static status read
 * through getRouteStatus. routing is cleared before the service stops itself.
 */
package de.valrovan.navship.services;

import de.valrovan.navship.components.LocaleHelper;

import app.map.AppLog;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class RouteService extends Service {
    private static ArrayList pendingRoute;
    private static volatile int routeStatus;
    /**
     * Cleared when routing finishes and in onDestroy; this class never sets it to true.
     */
    public static volatile boolean routing;
    public static boolean routeOption;
    private static WeakReference mainActivityRef;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    public static void setRoute(ArrayList route) {
        pendingRoute=route;
        // -1 marks the result as pending until runRouting or setRouteStatus replaces it.
        routeStatus=-1;
    }

    private static MainActivity getActivity() {
        return (MainActivity) mainActivityRef.get();
    }

    public static int getRouteStatus() {
            return routeStatus;
    }

    private void runRouting() {
        AppLog.debug("navshiptag", "START ROUTING");
        MainActivity activity = hasActivity() ? getActivity() : null;
        if (activity != null) {
            if (activity.router != null) {
                routeStatus = activity.router.computeRouteBetween(pendingRoute, routeOption, activity.startPoint, activity.endPoint);
            }
            else {
                AppLog.error("navshiptag","no route system");
                routeStatus = 8;
            }
        }
        else {
            AppLog.error("navshiptag","no route system");
            routeStatus = 8;
        }
        AppLog.debug("navshiptag", "ROUTING COMPLETE");
        routing=false;
        stopSelf();
    }

    private static boolean hasActivity() {
        return mainActivityRef != null && mainActivityRef.get() != null;
    }

    public static void setRouteStatus(int status) {
        routeStatus = status;
    }

    public static void setActivity(MainActivity aThis) {
        mainActivityRef= new WeakReference<>(aThis);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        AppLog.error("navshiptag", "Route service created");
        RouteService service = this;
        // Work starts in onCreate, so a start request while this instance is still alive runs no
        // second computation.
        Thread thread = new Thread(() -> {
            AppLog.error("navshiptag", "Route service ready");
            service.runRouting();
        });
        thread.setPriority(10);
        thread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        routing = false;

    }
}
