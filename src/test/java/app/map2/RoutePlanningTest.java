package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.services.RouteService;

@RunWith(RobolectricTestRunner.class)
public class RoutePlanningTest {

    @Test
    public void routeRunsOverTheJunctionsAndUnderTheBridgeWhileAPointOffTheWaterwaysIsRefused() throws Exception {
        MainActivity activity = Waterways.startWithNetherlandsChosen();

        ArrayList<LatLng> route = Waterways.planRoute(activity, Waterways.HEEG, Waterways.SNEEK);
        // Johan Frisokanaal to the junction, Prinses Margrietkanaal north, then the Houkesloot west
        assertEquals(Arrays.asList(new LatLng(52.965, 5.69), new LatLng(52.965, 5.75), new LatLng(52.96, 5.78),
                new LatLng(52.99, 5.79), new LatLng(53.02, 5.80), new LatLng(53.025, 5.76), new LatLng(53.03, 5.71)), route);
        NavPoint bridge = activity.router.getCurrentRoute().getPoints().get(6);
        assertEquals("Houkesloot bridge", bridge.getLabels().get(0).label);

        activity.mapView.click(new LatLng(50.0, 10.0));
        assertNull(activity.startPoint);
        activity.tryStartRoute(true, false, false);
        assertNull(Waterways.requested(activity, RouteService.class));
    }
}
