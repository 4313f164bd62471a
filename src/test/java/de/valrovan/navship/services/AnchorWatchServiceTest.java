/*
 * Drives the anchor watch service directly: location permissions are granted and its settings file
 * is written before it is created and started. Fixes then go straight to checkDistance. The title
 * of the latest foreground notification shows whether the service is still watching or has raised
 * the alert.
 */
package de.valrovan.navship.services;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import de.valrovan.navship.R;

@RunWith(RobolectricTestRunner.class)
public class AnchorWatchServiceTest {

    @Test
    public void alarmSoundsOnceTheBoatDriftsPastTheSetDistance() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The service reads this file when it starts, so the file has to exist before create().
        try (FileWriter anchor = new FileWriter(new File(app.getFilesDir(), "anchorwatch.set"))) {
            anchor.write("53.5#9.9#100#5#false#");
        }
        // startCommand(0, 1) runs the start command with no flags and start id 1, after onCreate.
        AnchorWatchService service = Robolectric.buildService(AnchorWatchService.class).create().startCommand(0, 1).get();

        // each GPS fix reaches checkDistance through the service's location listener
        service.checkDistance(at(53.5004, 9.9));   // about 45 m away
        assertEquals(app.getString(R.string.anchor_watch), title(service));

        // 0.0015° of latitude is about 0.0015 × 111 km ≈ 167 m, against 0.0004° ≈ 45 m before. The
        // alert is expected only for the farther fix.
        service.checkDistance(at(53.5015, 9.9));   // about 167 m away
        assertEquals(app.getString(R.string.anchor_alert), title(service));
    }

    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static String title(AnchorWatchService service) {
        Notification shown = Shadows.shadowOf(service).getLastForegroundNotification();
        // String.valueOf turns a missing title into the text "null", which fails the comparison
        // rather than throwing.
        return String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
