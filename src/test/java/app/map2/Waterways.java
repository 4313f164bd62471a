package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.map.CountryBorders;
import de.valrovan.navship.MainActivity;
import de.valrovan.navship.ReturningUser;
import de.valrovan.navship.services.RouteService;
import de.valrovan.navship.services.StartService;

/** Drives startup and route planning over the Frisian canals shipped in assets/collection. */
final class Waterways {

    static final LatLng HEEG = new LatLng(52.9601, 5.6201);
    static final LatLng SNEEK = new LatLng(53.0331, 5.6601);

    private Waterways() {
    }

    /** The returning user has chosen the Netherlands on the area screen; startup then loads its waterways. */
    static MainActivity startWithNetherlandsChosen() throws Exception {
        MainActivity activity = ReturningUser.start();
        activity.router.setCountryExcluded(CountryBorders.findCountryByCode("NL"), true);
        Intent startup = requested(activity, StartService.class);
        assertNotNull(startup);
        Robolectric.buildService(StartService.class, startup).create();
        for (int i = 0; i < 300 && StartService.startingUp; i++) {
            idle();
        }
        return activity;
    }

    /** Taps the start on the map, sets the target and starts navigation, as the route buttons do. */
    static ArrayList<LatLng> planRoute(MainActivity activity, LatLng from, LatLng to) throws Exception {
        activity.mapView.click(from);
        activity.setTargetPoint(to, null);
        activity.tryStartRoute(true, false, false);
        Intent routing = requested(activity, RouteService.class);
        assertNotNull(routing);
        Robolectric.buildService(RouteService.class, routing).create();
        for (int i = 0; i < 300 && RouteService.routing; i++) {
            idle();
        }
        assertEquals(9, RouteService.getRouteStatus());
        // the app then draws the route on the map
        for (int i = 0; i < 60 && !isDrawn(activity.router.getCurrentRoute()); i++) {
            idle();
        }
        assertTrue(isDrawn(activity.router.getCurrentRoute()));
        return positions(activity.router.getCurrentRoute());
    }

    /** The next service that the app asked Android to start, if it is of the given class. */
    static Intent requested(MainActivity activity, Class<?> service) throws Exception {
        for (int i = 0; i < 40; i++) {
            Intent intent = Shadows.shadowOf(activity).getNextStartedService();
            if (intent == null) {
                idle();
            } else if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static boolean isDrawn(Route route) {
        return route != null && route.getStartOverlay() != null && route.getStartOverlay().getPoints().equals(route.getLatLngs());
    }

    static ArrayList<LatLng> positions(Route route) {
        ArrayList<LatLng> positions = new ArrayList<>();
        for (NavPoint point : route.getPoints()) {
            positions.add(point.getPosition());
        }
        return positions;
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(50);
    }
}
