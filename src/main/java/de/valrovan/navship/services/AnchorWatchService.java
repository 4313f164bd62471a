/*
 * Runs a foreground service that watches how far the boat is from a saved anchor position and
 * sounds a looping alarm once that distance reaches the allowed limit. Each start command reloads
 * the anchor, limit, GPS interval and ringtone choice from a file written by saveAnchorPosition.
 * It registers a GPS listener whose fixes go to checkDistance and shows a notification with the
 * current and allowed distance. Shutdown runs through static flags shared with other classes: a
 * one-second timer stops the service once hasAnchorPosition is false or alarmCanClose is true, for
 * example after AnchorWatchNotification sets it.
 */
package de.valrovan.navship.services;

import androidx.core.content.ContextCompat;
import de.valrovan.navship.components.LocaleHelper;
import androidx.core.app.NotificationCompat;


import app.map.AppLog;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.MyBoat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;


public class AnchorWatchService extends Service {
    /**
     * Set in startWatch. saveAnchorPosition is static and writes to whatever path is stored here,
     * so a start command must have run first.
     */
    public static String settingsPath;
    public static boolean hasAnchorPosition;
    /**
     * Once true, playAlarm, checkDistance and showNotification do nothing and the timer stops the
     * service; this class only ever sets it to true.
     */
    public static boolean alarmCanClose;
    /**
     * Minimum time between GPS updates, replaced by the value read from the anchor file.
     */
    public static int intervalMinutes = 5;
    /**
     * Allowed distance from the anchor in metres; a rounded distance equal to or above it triggers
     * the alarm.
     */
    public static int alarmDistance = 100;
    public static boolean useDefaultAlarm;
    /**
     * Holds the anchor position, not the previous GPS fix, so every distance is measured from the
     * anchor.
     */
    private Location lastLocation;
    LocationListener locationListener;
    LocationManager locationManager;
    private static WeakReference mainActivityRef;
    NotificationCompat.Builder notificationBuilder;
    MediaPlayer mediaPlayer;
    /**
     * Set by playAlarm and cleared only by stopAlarm; while true, checkDistance ignores fixes and
     * playAlarm does not start a second player.
     */
    private boolean alarmActive = false;
    /**
     * Used both as the foreground notification id and as the PendingIntent request code.
     */
    int notificationId = 9002;



    /**
     * Starts the looping alarm at most once until stopAlarm clears alarmActive, and never after
     * the watch was marked closable.
     */
    private void playAlarm() {
        if (alarmCanClose) {
            return;
        }
        if (alarmActive) {
            return;
        }
        alarmActive=true;
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            if (volume==0) {
                // increase the alarm volume to maximum
                volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            }
            // A non-zero volume is written back unchanged, so only a muted alarm stream is
            // actually changed.
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            // Stops and releases any earlier player before its reference is replaced.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
            mediaPlayer = null;
            AudioAttributes alarmAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // With useDefaultAlarm the device default sound is tried first. MediaPlayer.create
            // returns null when it cannot prepare a source, and in that case the bundled alarm
            // resource is used.
            if (useDefaultAlarm) {
                Uri alarmSound = RingtoneManager.getDefaultUri(AudioManager.STREAM_ALARM);
                mediaPlayer = MediaPlayer.create(getApplicationContext(), alarmSound, null, alarmAttributes, audioManager.generateAudioSessionId());
                if (mediaPlayer == null) {
                    mediaPlayer = MediaPlayer.create(this, R.raw.alarm, alarmAttributes, audioManager.generateAudioSessionId());
                }
            }
            else {
                mediaPlayer = MediaPlayer.create(this, R.raw.alarm, alarmAttributes, audioManager.generateAudioSessionId());
            }
            // Any failure while setting up or starting the player is only printed as a stack
            // trace.
            mediaPlayer.setLooping(true);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setMainActivity(MainActivity activity) {
        mainActivityRef = new WeakReference(activity);
    }

    private static boolean hasMainActivity() {
        return mainActivityRef != null && mainActivityRef.get() != null;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }


    /**
     * Called before every notification update. Registering a channel whose id already exists adds
     * no second channel. The id is returned even when no notification manager was found and the
     * service was told to stop.
     */
    private synchronized String createChannel() {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String name = "navship anchor alert";  // The user-visible name of the channel.


        int importance = NotificationManager.IMPORTANCE_LOW;


        String id = "navship channel";
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);

        // Configure the notification channel.
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);

        if (mNotificationManager != null) {
            mNotificationManager.createNotificationChannel(mChannel);
        } else {
            stopSelf();
        }


        return id;
    }

    /**
     * Handles each GPS fix. While the alarm sounds it returns before updating the notification, so
     * the shown distance stays at the value that triggered it. Example with a 100 m limit: a fix
     * 100.4 m away rounds to 100 and starts the alarm, while 99.4 m rounds to 99 and only updates
     * the text.
     */
    public void checkDistance(Location location) {
        if (alarmCanClose) return;
        if (!hasAnchorPosition) {

            return;
        }
        if (alarmActive) {
            return;
        }
        boolean hasCurrentLocation = location!= null?true:false;
        if (hasCurrentLocation & lastLocation !=null) {
           int distance = Math.round(lastLocation.distanceTo(location));
            if (distance >= alarmDistance) {
                playAlarm();
            }
            // When playAlarm has just set alarmActive, this update switches the notification to
            // the alert title and icon.
            showNotification(distance);
        }
    }

    /**
     * Clearing alarmActive lets checkDistance resume, and a later breach creates a fresh player.
     */
    public void stopAlarm() {
        alarmActive = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Runs on every start command. It returns before registering a listener or timer when the
     * anchor file is missing or unreadable.
     */
    private void startWatch() {


        try {
            settingsPath = getFilesDir().getPath() + "/anchorwatch.set";
            loadAnchorPosition();

            // The provider name is only a label; this Location merely carries the anchor
            // coordinates for distanceTo.
            lastLocation = new Location("dummyprovider");
            LatLng loadedPosition = loadAnchorPosition();
            if (loadedPosition == null) {
                return;
            }
            lastLocation.setLatitude(loadedPosition.latitude);
            lastLocation.setLongitude(loadedPosition.longitude);
            hasAnchorPosition = true;
            // An anchor at exactly (0, 0) counts as none: the watch is marked closable and neither
            // listener nor timer is started.
            if (lastLocation.getLatitude() == 0 & lastLocation.getLongitude() == 0) {
                alarmCanClose = true;
                return;
            }
            // Without fine-location permission neither the notification nor the GPS listener is
            // set up, but the timer below still runs.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                showNotification(0);
                locationManager = (LocationManager)
                        getSystemService(Context.LOCATION_SERVICE);
                // Drops the listener from an earlier start command so repeated starts keep a
                // single listener registered.
                if (locationListener != null) {
                    locationManager.removeUpdates(locationListener);
                }
                locationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        checkDistance(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {

                    }
                };
                // Minimum time is the interval in milliseconds (5 minutes gives 300000) and
                // minimum distance is 0, so updates are paced by time alone.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMinutes * 60 * 1000L, 0, locationListener);
            }
            // Checks once per second after a one-second delay and stops the service as soon as the
            // anchor is cleared or the watch is closable. Each start command creates its own
            // timer.
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if (hasAnchorPosition & !alarmCanClose) {
                        return;
                    }
                    timer.cancel();

                    if (ContextCompat.checkSelfPermission(AnchorWatchService.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.removeUpdates(locationListener);
                    }
                    stopSelf();

                }
            };
            timer.schedule(task, 1000, 1000);
        } catch (Exception e) {
            // A start failure reaches the user only while a main activity is registered. Otherwise
            // it is just logged, and only when the exception has a message.
            if (hasMainActivity()) {
                MainActivity.showMessage(getResources().getString(R.string.anchor_watch_time_error));
            }
            if (e.getMessage() != null) {
               AppLog.error("navshipanchorwatch",e.getMessage());
            }


        }

    }

    /**
     * Reads only the first line and splits it on '#' into latitude, longitude, alarm distance,
     * interval minutes and ringtone flag, the order saveAnchorPosition writes. Example:
     * '52.5#13.4#50#2#true#' gives anchor (52.5, 13.4), a 50 m limit, 2-minute updates and the
     * default ringtone. A missing file or any parse failure returns null, and static fields parsed
     * before the failure keep their new values.
     */
    private LatLng loadAnchorPosition() {
        File positionFile = new File(settingsPath);
        if (!positionFile.exists()) {
            return null;
        }
        try {
            FileInputStream fileIn = new FileInputStream(positionFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileIn));
            StringBuilder lines = new StringBuilder();
            lines.append(reader.readLine());
            reader.close();
            Scanner scanner = new Scanner(lines.toString());

            scanner.useDelimiter("#");
            double lat = Double.parseDouble(scanner.next());
            double lon = Double.parseDouble(scanner.next());
            alarmDistance = Integer.parseInt(scanner.next());
            intervalMinutes=Integer.parseInt(scanner.next());
            useDefaultAlarm = Boolean.parseBoolean(scanner.next());
            scanner.close();

            return new LatLng(lat,lon);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }


    /**
     * START_STICKY lets the system recreate the service after it is killed, and startWatch then
     * reloads everything from the anchor file.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        startWatch();
        return Service.START_STICKY;
    }

    /**
     * Each call runs startForeground again, which both promotes the service and replaces the shown
     * notification. The builder is made only once, and the variant it is first made in decides the
     * ongoing flag and the intents. Later calls only change the text, the icon and, in alert mode,
     * the title. The text reads like 'label: 42m/100m'.
     */
    private void showNotification(int currentDistance) {
        if (alarmCanClose) {
            return;
        }
        String notificationChannelId = createChannel();


        if (alarmActive) {
            if (notificationBuilder==null) {
                Intent intent = new Intent(this, AnchorWatchNotification.class);
                intent.setPackage("de.valrovan.navship");
                // Tapping or dismissing the notification opens AnchorWatchNotification, which
                // stops the watch. FLAG_IMMUTABLE is required for pending intents on recent
                // Android versions.
                PendingIntent closeIntent =
                        PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(R.drawable.ic_alert)
                        .setContentTitle(getResources().getString(R.string.anchor_alert))
                        .setContentText(getResources().getString(R.string.distance)+": "+currentDistance+"m/"+alarmDistance+"m")
                        .setDeleteIntent(closeIntent);
                notificationBuilder.setContentIntent(closeIntent);
            }
            else {
                notificationBuilder.setContentText(getResources().getString(R.string.distance)+": "+currentDistance+"m/"+alarmDistance+"m");
                notificationBuilder.setSmallIcon(R.drawable.ic_alert)
                        .setContentTitle(getResources().getString(R.string.anchor_alert));
            }
        }
        else {
            if (notificationBuilder==null) {

                Intent intent = new Intent(this, AnchorWatchNotification.class);
                intent.setPackage("de.valrovan.navship");

                PendingIntent closeIntent =
                        PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                        .setSmallIcon(R.drawable.ic_anchor_interval)
                        .setOngoing(true)
                        .setContentTitle(getResources().getString(R.string.anchor_watch))
                        .setContentText(getResources().getString(R.string.distance)+": "+currentDistance+"m/"+alarmDistance+"m")

                        .setDeleteIntent(closeIntent);
                notificationBuilder.setContentIntent(closeIntent);
            }
            else {
                notificationBuilder.setContentText(getResources().getString(R.string.distance)+": "+currentDistance+"m/"+alarmDistance+"m");
                notificationBuilder.setSmallIcon(R.drawable.ic_anchor_interval);
            }

        }
        AppLog.error("NAVSHIPANCHOR", "start anchor watch");
        // The overload taking a foreground service type exists from API 29, so older versions use
        // the plain call.
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.P) {
            this.startForeground(notificationId, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
        else {
            this.startForeground(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Writes one '#'-separated line in the order loadAnchorPosition reads it, taking the limit,
     * interval and ringtone flag from MyBoat, and replaces the previous file. A null position
     * writes nothing.
     */
    public static void saveAnchorPosition(LatLng latLng) {
        if (latLng == null) {
            return;
        }
        try {
            FileOutputStream fout = new FileOutputStream(settingsPath);
            fout.write((latLng.latitude + "#").getBytes());
            fout.write((latLng.longitude + "#").getBytes());
            fout.write((MyBoat.anchorWatchDrift + "#").getBytes());
            fout.write((MyBoat.anchorWatchInterval + "#").getBytes());
            fout.write((MyBoat.playRingtone + "#").getBytes());
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * stopForeground(true) also removes the notification, and setting alarmCanClose makes any
     * running timer end the service on its next tick.
     */
    private void stopForegroundService() {
        stopForeground(true);
        alarmCanClose = true;
    }

    private void cancelAnchorWatch() {
        hasAnchorPosition = false;
        stopAlarm();
        stopForegroundService();
    }

    /**
     * Invoked by the system when a foreground service exceeds its allowed run time; the service
     * stops itself and logs the start id and type.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        stopSelf();
        AppLog.error("navshipforegroundservice", "Foreground service AnchorWatchService timed out: " + startId + ", " + fgsType);
    }

    @Override
    public void onDestroy() {
        // The anchor flag and foreground state are cleared only when the watch was marked
        // closable; otherwise only the alarm and GPS updates are stopped.
        if (alarmCanClose) {
            cancelAnchorWatch();
            super.onDestroy();
        }
        else {
            stopAlarm();
            // Both can still be null when permission was missing or startWatch returned early.
            if (locationManager != null && locationListener != null) {
                locationManager.removeUpdates(locationListener);
            }
            super.onDestroy();
        }
    }
}
