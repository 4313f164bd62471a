/*
 * Posts a night-mode notification when the service is created and re-posts it every two seconds
 * until the service is destroyed. The builder and a static notification manager are created on
 * first display. The timer's updates go through updateNotification, which does nothing once
 * onDestroy has cleared them. Dismissing the notification sends a broadcast to
 * SmartAppNotification. Start commands do no work, and START_NOT_STICKY keeps the system from
 * recreating the service after it is killed.
 */
package de.valrovan.navship.services;

import de.valrovan.navship.components.LocaleHelper;
import androidx.core.app.NotificationCompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import de.valrovan.navship.R;

import java.util.Timer;
import java.util.TimerTask;


public class SmartAppService extends Service {
    NotificationCompat.Builder notificationBuilder=null;
    /**
     * Fixed id, so each notify replaces the same notification instead of adding another one.
     */
    static int notificationId=9003;
    static NotificationManager notificationManager;
    Timer timer=null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    public SmartAppService() {

    }

    private void showNotification() {
        if (notificationBuilder==null) {
            Intent intent = new Intent(this, SmartAppNotification.class);
            intent.setPackage("de.valrovan.navship");
            PendingIntent closeIntent  = PendingIntent.getBroadcast(
                    this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String channelId = "night_mode";
            // Notification channels exist from API 26, and on those versions a notification posted
            // to a channel that was never created is not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        getResources().getString(R.string.night_mode), NotificationManager.IMPORTANCE_LOW);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            }
            notificationBuilder = new NotificationCompat.Builder(this, channelId)
                    .setContentText(getResources().getString(R.string.night_mode))
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setSmallIcon(R.drawable.ic_dark_mode_black)
                    .setDeleteIntent(closeIntent);
        }
        if (notificationManager==null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
            notificationManager.notify(notificationId, notificationBuilder.build());
    }

    private void updateNotification() {
        // Copies the fields into locals because onDestroy, on the main thread, can null them while
        // this runs on the timer thread.
        NotificationCompat.Builder builder = notificationBuilder;
        if (builder==null) {
            return;
        }
        builder.setContentText(getResources().getString(R.string.night_mode));
        NotificationManager manager = notificationManager;
        if (manager!=null) {
            manager.notify(notificationId, builder.build());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
           showNotification();
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    updateNotification();
                }
            };
            // First update after two seconds, then every two seconds until onDestroy cancels the
            // timer.
            timer.schedule(task, 2000,2000);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer!=null) {
            timer.cancel();
            timer=null;
        }
        notificationBuilder=null;
        notificationManager=null;
    }
}
