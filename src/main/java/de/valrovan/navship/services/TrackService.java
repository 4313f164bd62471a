/*
 * Runs the foreground service that keeps a track recording alive and shows a notification with the
 * track's distance and duration plus two action buttons. onStartCommand checks the intent action:
 * quit_track and pause_track are forwarded to MainActivity, and any other start goes to
 * startTracker. startTracker prepares MainActivity's track state and starts a one-second Timer
 * that rebuilds the notification on every tick. The service reaches MainActivity only through a
 * static weak reference set by setMainActivity, so each access first checks isActivityAlive. The
 * Timer stops the service once the static trackStopRequested flag is true.
 */
package de.valrovan.navship.services;

import de.valrovan.navship.components.LocaleHelper;
import app.map.AppLog;
import app.map.AppState;
import androidx.core.app.NotificationCompat;


import geo.NavshipBaseActivity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;


public class TrackService extends Service {

    /**
     * Read by the timer task on every tick; once true, the next tick cancels the timer and stops
     * the service. Nothing in this class sets it, so it must be set from outside.
     */
    public static boolean trackStopRequested = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a start-only service that clients cannot bind to.
        return null;
    }

    /**
     * Created on the first updateNotification call and reused afterwards, so later calls only
     * change the text, title and actions.
     */
    NotificationCompat.Builder notificationBuilder;

    /**
     * Kept so startTracker can cancel an earlier timer and onDestroy can stop the current one.
     */
    private Timer trackerTimer;

    public TrackService() {
        super();

        // Hands this instance to TrackHandlerService as soon as the system constructs the service.
        TrackHandlerService.setTrackService(this);
    }

    /**
     * Registers a low-importance channel under a fixed id and returns that id for the builder. If
     * no NotificationManager is available, the service stops itself, but the id is still returned.
     */
    private synchronized String createNotificationChannel() {
        String channelId = "navship tracking";
        String channelName = "navship tracker";
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_LOW);
        chan.enableLights(true);
        chan.setLightColor(Color.BLUE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(chan);
        } else {
            stopSelf();
        }
        return channelId;
    }

    private static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

    private static MainActivity getMainActivity() {
        return (MainActivity) activityRef.get();
    }

    /**
     * Weak, so the service does not keep a destroyed MainActivity in memory; it stays null until
     * setMainActivity is called.
     */
    private static WeakReference activityRef;
    /**
     * Used both as the foreground notification id and as the request code of the content
     * PendingIntent.
     */
    static int notificationId = 9004;

    private void startTracker() {

        AppLog.error("navshiptag", "START SERVICE TRACKER");

        // The notification is posted first, so startForeground runs even when MainActivity is gone
        // and no timer gets started.
        updateNotification();

        try {
            if (isActivityAlive()) {
                // A new track starts its elapsed time at zero. The state is reset unless an alarm
                // is on; in that case only the alarm flag is cleared.
                getMainActivity().elapsedMillis = 0;

                if (!getMainActivity().isAlarmOn) {
                    getMainActivity().resetState();
                } else
                    getMainActivity().isAlarmOn = false;

                // Cancelling any earlier timer keeps a single ticker, so a repeated start does not
                // double the notification updates.
                if (trackerTimer != null)
                    trackerTimer.cancel();
                final Timer timer = new Timer();
                trackerTimer = timer;
                // Runs on the Timer's own thread, first after one second and then every second.
                // updateNotification is synchronized, so a tick cannot interleave with a call from
                // onStartCommand.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            updateNotification();

                            if  (trackStopRequested) {
                                timer.cancel();
                                stopSelf();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000, 1000);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }


    public synchronized void updateNotification() {
        try {
            if (notificationBuilder == null) {
                String channelId = createNotificationChannel();

                Intent notificationIntent = new Intent(this, NavshipBaseActivity.class);
                notificationIntent.setPackage("de.valrovan.navship");
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, notificationId, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder = new NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), 2131231047))
                        .setSmallIcon(R.drawable.ic_stat_name)
                ;
                notificationBuilder.setContentIntent(pendingIntent);
            }

            // Without a live MainActivity or tracker, the notification is still posted but keeps
            // whatever text and actions it already had.
            if (isActivityAlive() && getMainActivity().tracker != null) {
                String text = AppState.formatDistance(getMainActivity().tracker.getTotalDistance()) + " / " + AppState.formatDuration(getMainActivity(), getMainActivity().tracker.getDuration(), false);

                Intent btn1Intent = new Intent(this, TrackHandlerService.class);
                btn1Intent.setAction("pause_track");
                btn1Intent.setPackage("de.valrovan.navship");
                // Both button intents use request code 0 but differ in action, so they remain two
                // separate PendingIntents aimed at TrackHandlerService.
                PendingIntent pendingIntent1 = PendingIntent.getService(this, 0, btn1Intent, PendingIntent.FLAG_IMMUTABLE);

                Intent btn2Intent = new Intent(this, TrackHandlerService.class);
                btn2Intent.setPackage("de.valrovan.navship");
                btn2Intent.setAction("quit_track");
                PendingIntent pendingIntent2 = PendingIntent.getService(this, 0, btn2Intent, PendingIntent.FLAG_IMMUTABLE);

                notificationBuilder.setContentText(text);
                // The builder is reused every second, so the old actions must be cleared;
                // otherwise each tick would append two more buttons.
                notificationBuilder.mActions.clear();
                // While not following position, the first button reads as pause and the title uses
                // the second description. While following, the label is entry 5 of menu_list and
                // the title uses the third description.
                notificationBuilder.addAction(R.drawable.ic_info_in, !getMainActivity().isFollowPosition() ? getResources().getString(R.string.menu_pause) : getResources().getStringArray(R.array.menu_list)[5], pendingIntent1).setContentTitle(getResources().getString(!getMainActivity().isFollowPosition() ? R.string.TrackNotificationDesc2 : R.string.TrackNotificationDesc3));
                notificationBuilder.addAction(R.drawable.ic_redo, getResources().getStringArray(R.array.menu_list)[6], pendingIntent2);
            }

            // From Android Q on, the location foreground type is passed. Calling startForeground
            // again with the same id replaces the shown notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(notificationId,
                        notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(notificationId,
                        notificationBuilder.build());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        if (trackerTimer != null)
            trackerTimer.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // A null intent, as delivered on a sticky restart, falls through to startTracker.
        if (intent != null && Objects.equals(intent.getAction(), "quit_track")) {
            if (isActivityAlive())
                getMainActivity().restartApp();
        } else if (intent != null && Objects.equals(intent.getAction(), "pause_track")) {
            // Pause works as a toggle: when not following position the state is reset, otherwise
            // tracking is started again with startTracking(false).
            if (isActivityAlive())
                if (!getMainActivity().isFollowPosition())
                    getMainActivity().resetState();
                else
                    getMainActivity().startTracking(false);
        } else
            startTracker();

        // START_STICKY asks the system to recreate the service after it is killed, which then
        // delivers a null intent.
        return START_STICKY;
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        stopSelf();
        AppLog.error("navshipforegroundservice", "Foreground service TrackService timed out: " + startId + ", " + fgsType);
    }


    public static void setMainActivity(MainActivity containerActivity) {
        activityRef = new WeakReference(containerActivity);
    }
}
