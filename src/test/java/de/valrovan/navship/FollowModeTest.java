/*
 * Checks that after the centre button is tapped, a GPS fix moves the map camera onto the boat's
 * position.
 */
package de.valrovan.navship;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FollowModeTest {

    @Test
    public void cameraFollowsTheBoatInFollowMode() {
        MainActivity activity = ReturningUser.start();
        activity.findViewById(R.id.centerButton).performClick();

        ReturningUser.moveTo(activity, 52.96, 5.62);
        LatLng target = activity.mapView.getCameraPosition().target;
        // A tolerance of 1e-6 degrees is about eleven centimetres of latitude, so the camera must
        // sit on the fix itself.
        assertEquals(52.96, target.latitude, 1e-6);
        assertEquals(5.62, target.longitude, 1e-6);
    }
}
