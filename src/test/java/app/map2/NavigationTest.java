/*
 * Drives a whole navigation. The boat is placed at Heeg, Sneek is long-pressed and chosen as the
 * target from the map sheet, and navigation starts. The boat is then moved through each point of
 * the returned route, and reaching Sneek must start the TargetArrived screen.
 */
package app.map2;

import static org.junit.Assert.assertNotNull;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.ReturningUser;
import de.valrovan.navship.routing.TargetArrived;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void navigationFromTheOwnPositionEndsOnTheTargetArrivedScreen() throws Exception {
        MainActivity activity = Waterways.startWithNetherlandsChosen();
        // The boat is moved before the long press, so the own position is the route's start.
        ReturningUser.moveTo(activity, Waterways.HEEG.latitude, Waterways.HEEG.longitude);
        activity.mapView.longClick(Waterways.SNEEK);
        Waterways.sheetButton(R.string.locationlist_position).performClick();
        ArrayList<LatLng> route = Waterways.navigate(activity);
        // the track recording shows the route bar with the legs ahead
        ReturningUser.select(activity, "newtrack");

        for (LatLng point : route) {
            ReturningUser.moveTo(activity, point.latitude, point.longitude);
        }
        // Sneek itself is visited after the route points, so arrival is checked at the target's
        // exact position.
        ReturningUser.moveTo(activity, Waterways.SNEEK.latitude, Waterways.SNEEK.longitude);
        assertNotNull(ReturningUser.started(activity, TargetArrived.class));
    }
}
