/*
 * Saves a planned Heeg to Sneek route under a file name, clears it, and loads it back by that
 * name. The points and the boat and target markers must match the plan exactly.
 */
package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class SavedRouteTest {

    @Test
    public void savedRouteIsLoadedBackWithItsEnds() throws Exception {
        MainActivity activity = Waterways.startWithNetherlandsChosen();
        ArrayList<LatLng> planned = Waterways.planRoute(activity, Waterways.HEEG, Waterways.SNEEK);

        activity.router.saveRoute("sneek.rou");
        activity.router.clearRoute();
        // Clearing must leave no current route, so the later comparison can only pass through
        // loading.
        assertNull(activity.router.getCurrentRoute());

        activity.router.loadRouteByName("sneek.rou", false, false);
        assertEquals(planned, Waterways.positions(activity.router.getCurrentRoute()));
        // The markers are compared with exact equality, so the loaded ends must equal Heeg and
        // Sneek with no tolerance.
        assertEquals(Waterways.HEEG, activity.boatMarker.getPosition());
        assertEquals(Waterways.SNEEK, activity.targetMarker.getPosition());
    }
}
