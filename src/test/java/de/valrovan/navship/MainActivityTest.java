/*
 * Checks that the main screen starts on a device with an orientation sensor and shows its map and
 * drawer. It then checks that a compass reading turns the heading text, and that its sensor
 * listener is gone once the activity is destroyed.
 */
package de.valrovan.navship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStartsWithItsMapAndDrawer() {
        // a device with a compass
        ReturningUser.setUp();
        // The activity is only built here, not created, so the compass can be added to its sensor
        // manager before setup runs.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);
        ShadowSensorManager sensors = Shadows.shadowOf(screen.get().getSystemService(SensorManager.class));
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(compass);
        MainActivity activity = screen.setup().get();
        // Three seconds of main-loop time let the work that startup posted run before the checks.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        assertFalse(activity.isFinishing());
        assertNotNull(activity.mapView);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
        assertNotNull(activity.findViewById(R.id.drawerRecyclerView));

        // the compass turns the heading shown at once
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[]{100f, 0f, 0f}).build());
        assertEquals("100\u00b0", ((TextView) activity.findViewById(R.id.headingText)).getText().toString());

        // leaving the app gives the compass back
        screen.pause().stop().destroy();
        assertTrue(sensors.getListeners().isEmpty());
    }
}
