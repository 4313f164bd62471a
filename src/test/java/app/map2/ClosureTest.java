package app.map2;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.ReturningUser;
import de.valrovan.navship.services.RouteService;

@RunWith(RobolectricTestRunner.class)
public class ClosureTest {

    @Test
    public void closureInForceKeepsTheRouteOffTheHoukesloot() throws Exception {
        MainActivity activity = Waterways.startWithNetherlandsChosen();
        // the notices that the start loads put the closure on the Houkesloot
        NavPoint closed = activity.router.findNearestWaypoint(new LatLng(53.0250, 5.7600), 100);
        assertTrue(ReturningUser.until(() -> closed.hasWarnings()));
        assertTrue(closed.getWarnings().get(0).isObstruction() && closed.getWarnings().get(0).isActive());

        // the route that the route service finds first passes the closure, and the app says so
        Waterways.planRoute(activity, Waterways.HEEG, Waterways.SNEEK);
        assertTrue(ReturningUser.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains("Houkesloot closed")));
        // planning anew with the boat's restrictions keeps off the closed waterway
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent routing = Waterways.requested(activity, RouteService.class);
        Robolectric.buildService(RouteService.class, routing).create();
        for (int i = 0; i < 300 && RouteService.routing; i++) {
            Waterways.idle();
        }
        assertTrue(RouteService.routeOption);
        // Sneek lies beyond the closure: no route is found
        assertNotEquals(9, RouteService.getRouteStatus());
    }
}
