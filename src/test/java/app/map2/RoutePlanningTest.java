/*
 * Plans Heeg to Sneek and compares every route point with the expected course over the canal
 * junctions. It then checks that the last route point carries the bridge label and that the route
 * bar ends with the target distance. Finally it long-presses a point far from any waterway, where
 * the sheet must offer no route.
 */
package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

@RunWith(RobolectricTestRunner.class)
public class RoutePlanningTest {

    @Test
    public void routePlannedFromTheMapSheetRunsOverTheJunctionsAndUnderTheBridgeWhileAPointOffTheWaterwaysOffersNoRoute() throws Exception {
        MainActivity activity = Waterways.startWithNetherlandsChosen();

        ArrayList<LatLng> route = Waterways.planRoute(activity, Waterways.HEEG, Waterways.SNEEK);
        // Johan Frisokanaal to the junction, Prinses Margrietkanaal north, then the Houkesloot west
        assertEquals(Arrays.asList(new LatLng(52.965, 5.69), new LatLng(52.965, 5.75), new LatLng(52.96, 5.78),
                new LatLng(52.99, 5.79), new LatLng(53.02, 5.80), new LatLng(53.025, 5.76), new LatLng(53.03, 5.71)), route);
        // Index 6 is the seventh and last point, 53.03, 5.71.
        NavPoint bridge = activity.router.getCurrentRoute().getPoints().get(6);
        assertEquals("Houkesloot bridge", bridge.getLabels().get(0).label);

        // the route bar ends with the distance to the target
        ViewGroup bar = activity.findViewById(R.id.itemContainer);
        // The last child of the route bar starts with the target title and the position label,
        // followed by a distance with one decimal in km and a closing parenthesis.
        String target = activity.getString(R.string.marker_click_title_2) + " (" + activity.getString(R.string.position) + " ";
        // (?s) lets .* match across line breaks after the distance, and Pattern.quote stops the
        // resource text from acting as a regex.
        assertTrue(Waterways.text(bar.getChildAt(bar.getChildCount() - 1)).matches("(?s)" + Pattern.quote(target) + "\\d+\\.\\d km\\).*"));

        // a point off the waterways offers no route from the sheet
        activity.mapView.longClick(new LatLng(50.0, 10.0));
        // A null button means the sheet leaves out the route entry for this point.
        assertNull(Waterways.sheetButton(R.string.locationlist_route_current));
    }
}
