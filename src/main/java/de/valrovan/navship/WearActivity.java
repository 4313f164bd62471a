/*
 * Runs the Wear OS watch screen for boat navigation: a big number that shows speed, course,
 * distance or time, a compass, and text from live routing. The data comes from two sources. Until
 * the first phone message arrives, fused location fixes supply speed and bearing. After that, the
 * public updateLiveRouting applies prefixed phone messages and stops the local location updates. A
 * 30-second timer marks the phone as disconnected once no message has arrived for 60 seconds. The
 * LAST_* fields keep the latest values, so tapping the big label can switch views without waiting
 * for new data.
 */
package de.valrovan.navship;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.activity.WearableActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.wear.ongoing.OngoingActivity;
import androidx.wear.ongoing.Status;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class WearActivity extends WearableActivity {
    private TextView speed;
    private TextView speedLabel;
    private ImageView compass;

    private final static int request_permission = 901;
    private FusedLocationProviderClient fusedLocationClient;

    private ImageView infoIcon;
    private TextView liveRouting;
    private TextView liveRoutingAdditional;
    private LinearLayout lineSheet;

    /**
     * Controls only how speed is shown. LAST_SPEED is always handled as km/h and is divided by
     * 1.852 for knots.
     */
    private boolean USE_KNOTS = true;
    private boolean blink = true;

    /**
     * Wall-clock milliseconds of the last phone message. Zero means no message yet, which keeps
     * the timeout check from firing before the first one.
     */
    public long LAST_RECEIVE = 0;

    private LinearLayout screen1;
    private RelativeLayout screen2;

    private LinearLayout watch;

    /**
     * Either 1 or 2. setMainAppActive reads it to restore that screen's weight sum after the phone
     * reconnects.
     */
    int VISIBLE_SCREEN = 1;
    private TextView infoLabel;

    /**
     * While true, updateLocation ignores watch GPS fixes so they don't overwrite phone values.
     */
    private boolean MAIN_APP_ACTIVE = false;

    private float LAST_SPEED = 0f;
    private String LAST_DISTANCE = "0 km";
    private String LAST_TIME = "0 min";
    private float LAST_COURSE = 0f;
    private LocationCallback locationCallback;

    /**
     * Selects what the big label shows: 0 speed, 1 course, 2 distance, 3 time.
     */
    private int BIG_LABEL_INDEX = 0;

    private Timer timer;
    private Receiver messageReceiver;

    private void setupOngoingActivity() {
        // The notify call and the OngoingActivity both use id 90013, so they describe the same
        // ongoing notification.
        NotificationCompat.Builder ongoingActivityNotification = new NotificationCompat.Builder(this, "navship_watch")
                .setSmallIcon(R.drawable.logo_small)
                .setOngoing(true);

        Status.Builder statusBuilder = new Status.Builder();
        Status status = statusBuilder.addTemplate("NavShip")
                .build();

        Intent intent = new Intent(this, WearActivity.class);
        // Tapping the ongoing indicator reopens this activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        OngoingActivity ongoingActivity = new OngoingActivity.Builder(this, 90013, ongoingActivityNotification)
                .setAnimatedIcon(R.drawable.logo_small)
                .setStaticIcon(R.drawable.logo_small)
                .setTouchIntent(pendingIntent)
                .setStatus(status)
                .build();

        ongoingActivity.apply(this);

        Log.e("navshipwatch", "OK");

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(90013, ongoingActivityNotification.build());

        Spanned text = Html.fromHtml("<p>The <font color=\"red\">time</font> on your current #type# is #time#.</p>",
                Html.FROM_HTML_MODE_COMPACT);

        long now = SystemClock.elapsedRealtime();
        long ago  = now + TimeUnit.MINUTES.toMillis(5);
        Status updatedStatus = new Status.Builder()
                .addTemplate(text)
                .addPart("type", new Status.TextPart("run"))
                .addPart("time", new Status.StopwatchPart(ago))
                .build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear);

        // Hands this activity instance to MessageService.
        MessageService.updateActivity(this);

        // Without a GPS feature, no location updates start, and the display shows only phone data.
        if (!hasGps()) {
            Toast.makeText(getApplicationContext(),
                    "Device is missing GPS", Toast.LENGTH_LONG).show();
        } else {
            initLocationProviders();
        }

        initMessageReceiver();

        setupOngoingActivity();

        compass = findViewById(R.id.compass);
        infoIcon = findViewById(R.id.infoIcon);

        watch = findViewById(R.id.watch);

        lineSheet = findViewById(R.id.lineSheet);

        screen1 = findViewById(R.id.screen1);
        screen2 = findViewById(R.id.screen2);

        speed = findViewById(R.id.speed);
        speedLabel = findViewById(R.id.speedLabel);
        infoLabel = findViewById(R.id.infoLabel);

        liveRouting = findViewById(R.id.liveRouting);
        liveRoutingAdditional = findViewById(R.id.liveRoutingAdditional);

        liveRouting.setText("Calculate a route with NavShip on your smartphone to use live routing on your watch.");

        System.currentTimeMillis();

        timer = new Timer();

        TimerTask hourlyTask = new TimerTask () {
            @Override
            public void run () {
                synchronized (WearActivity.this) {
                    // The check is synchronized with updateLiveRouting so that it and the
                    // timestamp write don't interleave. Because it runs every 30 s, a disconnect
                    // shows 60–90 s after the last message. For example, a message at t=0 is still
                    // fresh at the t=60 s tick and is flagged at t=90 s.
                    if (LAST_RECEIVE != 0 && LAST_RECEIVE < (System.currentTimeMillis() - 60000)) {
                        setMainAppActive(false);
                    }
                }

                blink = !blink;

            }
        };

        // schedule the task to run after 30 seconds and then every 30 seconds
        timer.schedule (hourlyTask, 30000, 30000 * 1);

        View.OnClickListener onSpeedClick = view -> {
            // The unit flips even while another value is shown. The label text is only refreshed
            // when speed is on screen, and the new unit takes effect on the next return to index
            // 0.
            USE_KNOTS = !USE_KNOTS;

            if (BIG_LABEL_INDEX != 0) return;

            speedLabel.setText(USE_KNOTS ? getResources().getString(R.string.knots) : "km/h");
            updateBigLabelNow();
        };

        View.OnClickListener onLabelClick = view -> {
            // Wraps the cycle 0→1→2→3→0.
            BIG_LABEL_INDEX++;

            if (BIG_LABEL_INDEX > 3) {
                BIG_LABEL_INDEX = 0;
            }

            updateBigLabelNow();
        };

        // The two handlers are crossed on purpose: tapping the number cycles the value, and
        // tapping its label toggles the unit.
        speed.setOnClickListener(onLabelClick);
        speedLabel.setOnClickListener(onSpeedClick);

        setVisibleScreen(1);

        compass.setOnClickListener(view -> {
            // A non-null parent means screen1 is attached at the moment, so the tap switches to
            // screen2.
            if (screen1.getParent() != null) {
                setVisibleScreen(2);
            } else {
                setVisibleScreen(1);
            }
        });

        setAmbientEnabled();
        // Starts with the compass unrotated, pointing north.
        setCompassBearing(0f);
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        // Removes the timer, receiver and location callback so nothing calls into a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        super.onDestroy();
    }

    private void updateBigLabelNow() {
        if (BIG_LABEL_INDEX == 0) {
            speedLabel.setText(USE_KNOTS ? getResources().getString(R.string.knots) : "km/h");
            // At this point the index is always 0, so the test reduces to USE_KNOTS. For example,
            // 18.52 km/h / 1.852 = 10.0 knots.
            updateBigLabel(USE_KNOTS && BIG_LABEL_INDEX == 0 ? (float) (LAST_SPEED / 1.852) : LAST_SPEED);
        }
        if (BIG_LABEL_INDEX == 1) {
            speedLabel.setText(getResources().getString(R.string.course));
            updateBigLabel(LAST_COURSE);
        }
        if (BIG_LABEL_INDEX == 2) {
            speedLabel.setText(getResources().getString(R.string.distance));
            updateBigLabel(LAST_DISTANCE);
        }
        if (BIG_LABEL_INDEX == 3) {
            speedLabel.setText(getResources().getString(R.string.time));
            updateBigLabel(LAST_TIME);
        }
    }

    /**
     * Both screens are removed first; removeView does nothing for a view that isn't a child. The
     * chosen screen is then inserted at position 1, after the first child. The weight sums 2 and
     * 2.6 match the weights each screen layout expects.
     */
    private void setVisibleScreen(int screen) {
        VISIBLE_SCREEN = screen;
        watch.removeView(screen1);
        watch.removeView(screen2);

        if (screen == 1) {
            watch.addView(screen1, 1);
            watch.setWeightSum(2f);
        }

        if (screen == 2) {
            watch.addView(screen2, 1);
            watch.setWeightSum(2.6f);
        }
    }

    private void initMessageReceiver() {
        IntentFilter newFilter = new IntentFilter(Intent.ACTION_SEND);
        messageReceiver = new Receiver();

        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, newFilter);
    }

    /**
     * The flag is set on the calling thread, which may be the timer thread, so updateLocation sees
     * it at once. The view changes are posted to the UI thread.
     */
    private void setMainAppActive(boolean active) {
        MAIN_APP_ACTIVE = active;

        runOnUiThread(() -> {
            if (active) {
                LAST_RECEIVE = System.currentTimeMillis();

                infoLabel.setText(getResources().getString(R.string.connected));
                infoIcon.setImageResource(R.drawable.active);
                lineSheet.setVisibility(View.INVISIBLE);
                watch.setWeightSum(VISIBLE_SCREEN == 1 ? 2f : 2.6f);
            } else {
                infoLabel.setText(getResources().getString(R.string.disconnected));
                infoIcon.setImageResource(R.drawable.paused);
                lineSheet.setVisibility(View.VISIBLE);
                // The disconnected state makes lineSheet visible and uses a weight sum of 3 to fit
                // it.
                watch.setWeightSum(3f);
            }
        });
    }

    /**
     * Each message carries a four-character prefix (MSG:, CPS:, SOG:, DST:, TIM:), which is
     * stripped before its payload is applied. CPS and SOG payloads go through Float.parseFloat,
     * which throws NumberFormatException on non-numeric text.
     */
    public void updateLiveRouting(final String message) {
        synchronized (this) {
            setMainAppActive(true);

            LAST_RECEIVE = System.currentTimeMillis();
        }
        // Phone data replaces watch GPS. The callback is nulled, so later messages and onDestroy
        // skip the removal. Nothing here restarts the updates after a disconnect.
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            locationCallback = null;
        }

        runOnUiThread(() -> {
            String thisMessage = message;

            if (thisMessage.startsWith("MSG:")) {
                thisMessage = thisMessage.substring(4);
                // "Turn left###in 200 m" gives a main line "Turn left" and an additional line "in
                // 200 m". Parts after the second are dropped, and text without "###" leaves the
                // additional line unchanged.
                final String[] split = thisMessage.split("###");

                if (split.length < 2) {
                    liveRouting.setText(cleanup(thisMessage));
                } else {
                    liveRouting.setText(cleanup(split[0]));
                    liveRoutingAdditional.setText(cleanup(split[1]));
                }
            }

            if (thisMessage.startsWith("CPS:")) {
                thisMessage = thisMessage.substring(4);

                LAST_COURSE = Float.parseFloat(thisMessage);
                setCompassBearing(LAST_COURSE);

                if (BIG_LABEL_INDEX == 1) {
                    updateBigLabel(LAST_COURSE);
                }
            }

            if (thisMessage.startsWith("SOG:")) {
                thisMessage = thisMessage.substring(4);
                LAST_SPEED = Float.parseFloat(thisMessage);

                if (BIG_LABEL_INDEX == 0) {
                    updateBigLabelNow();
                }
            }

            if (thisMessage.startsWith("DST:")) {
                thisMessage = thisMessage.substring(4);

                LAST_DISTANCE = thisMessage;

                if (BIG_LABEL_INDEX == 2) {
                    updateBigLabel(LAST_DISTANCE);
                }
            }

            if (thisMessage.startsWith("TIM:")) {
                thisMessage = thisMessage.substring(4);

                LAST_TIME = thisMessage;

                if (BIG_LABEL_INDEX == 3) {
                    updateBigLabel(LAST_TIME);
                }
            }
        });
    }

    /**
     * Trims the text and collapses doubled CRLF pairs in one pass, so "a\r\n\r\nb " becomes
     * "a\r\nb". Three pairs in a row come out as two.
     */
    private String cleanup(String input) {
        return input.trim().replace("\r\n\r\n", "\r\n");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == request_permission) {
            // Fine or coarse location is enough. A denial of both closes the activity.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))) {
                initLocationProviders();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.enableGPS), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void initLocationProviders() {
        // The request is made only when both permissions are missing, because either one is
        // enough. After a grant, onRequestPermissionsResult calls this method again.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, request_permission);
            return;
        }

        // region LOCATION CALLBACKS
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                List<Location> locationList = locationResult.getLocations();
                if (locationList.size() > 0) {
                    // Only the first location of each delivered batch is used.
                    Location location = locationList.iterator().next();
                    updateLocation(location);
                }
            };
        };

        int INTERVAL = 10000;

        // Requests a fix every 10 s, accepts one as often as every 5 s, and sets a 100 ms max wait
        // so fixes are not held back for batching.
        LocationRequest locationRequest = LocationRequest.create()
                .setInterval(INTERVAL)
                .setFastestInterval(Math.round((float) INTERVAL / 2))
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setMaxWaitTime(100);

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

        // Shows the last known fix right away, before the first update. updateLocation ignores a
        // null result.
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, this::updateLocation);
    }

    private void updateLocation(Location location) {
        if (MAIN_APP_ACTIVE) return;

        if (location != null) {
            setCompassBearing(location.getBearing());
            // Converts m/s to km/h. For example, 5 m/s becomes 18 km/h, which shows as 9.7 in
            // knots.
            LAST_SPEED = location.getSpeed() * 3.6f;

            updateBigLabelNow();
        }
    }

    private boolean hasGps() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    private void updateBigLabel(float value) {
        runOnUiThread(() -> {
            // Values below 10 get one decimal and larger ones get a whole number: 9.72 shows "9.7"
            // and 12.6 shows "13". A value of 9.96 rounds to 100/10 and shows "10.0".
            if (value < 10) {
                speed.setText(String.valueOf(Math.round(value * 10.0) / 10.0F));
            } else {
                speed.setText(String.valueOf(Math.round((double) value)));
            }
        });
    }

    private void updateBigLabel(String value) {
        runOnUiThread(() -> speed.setText(value));
    }

    private void setCompassBearing(float bearing) {
        // Turns the image opposite to the heading, so the card keeps pointing north. A bearing of
        // 90 rotates it 90 degrees counterclockwise.
        compass.setRotation(-bearing);
    }

    private static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

}
