/*
 * Handles actions sent to this service. 'quit_track' asks the registered main activity to restart
 * the app. 'pause_track' toggles following, resetting state when following is on and enabling it
 * otherwise. After any non-null intent, the registered track service refreshes its notification.
 * The activity and track service are held by weak references set from outside, and each action is
 * skipped when its target is gone.
 */
package de.valrovan.navship.services;

import de.valrovan.navship.components.LocaleHelper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;
import java.util.Objects;

public class TrackHandlerService extends Service {
    /**
     * Weak references keep these static fields from holding the activity or service alive.
     */
    private static WeakReference mainActivityRef;
    private static WeakReference trackServiceRef;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }


    private static MainActivity getActivity() {
        return (MainActivity) mainActivityRef.get();
    }

    private static TrackService getTrackService() {
        return (TrackService) trackServiceRef.get();
    }

    private static boolean hasActivity() {
        return mainActivityRef != null && mainActivityRef.get() != null;
    }

    private static boolean hasTrackService() {
        return trackServiceRef != null && trackServiceRef.get() != null;
    }

    public static void setActivity(MainActivity activity) {
        mainActivityRef= new WeakReference<>(activity);
    }

    public static void setTrackService(TrackService trackService) {
        trackServiceRef= new WeakReference<>(trackService);
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }


    /**
     * START_STICKY means a restart after the process is killed can deliver a null intent, which
     * this method ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Objects.equals(intent.getAction(), "quit_track")) {
                if (hasActivity()) {
                    getActivity().restartApp();
                }
            }
            if (Objects.equals(intent.getAction(), "pause_track")) {
                if (hasActivity()) {
                    if (getActivity().isFollowPosition()) {
                        getActivity().resetState();
                    }
                    else {
                        getActivity().enableFollowing();
                    }
                }
            }
            if (hasTrackService()) {
                getTrackService().updateNotification();
            }
        }

        return Service.START_STICKY;
    }

}
