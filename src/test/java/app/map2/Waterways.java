package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.map.CountryBorders;
import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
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
        activity.router.setCountryAllowed(CountryBorders.findCountryByCode("NL"), true);
        startUp(activity);
        return activity;
    }

    /** Runs the start service that the main screen asked for, which loads the chosen waterways. */
    static void startUp(MainActivity activity) throws Exception {
        Intent startup = requested(activity, StartService.class);
        assertNotNull(startup);
        Robolectric.buildService(StartService.class, startup).create();
        for (int i = 0; i < 300 && StartService.startingUp; i++) {
            idle();
        }
    }

    /** Long presses the start and the target on the map, picks each from the route sheet, then the navigation button. */
    static ArrayList<LatLng> planRoute(MainActivity activity, LatLng from, LatLng to) throws Exception {
        activity.mapView.longClick(from);
        sheetButton(R.string.locationlist_route_current).performClick();
        activity.mapView.longClick(to);
        sheetButton(R.string.locationlist_position).performClick();
        idle();
        return navigate(activity);
    }

    /** Taps the navigation button and lets the route service compute the route that the app then draws. */
    static ArrayList<LatLng> navigate(MainActivity activity) throws Exception {
        activity.findViewById(R.id.windInformationText).performClick();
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

    /** The button with the given text on the route sheet that a tap on the map opened, or null. */
    static View sheetButton(int text) {
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.boatMenuItems);
        String label = RuntimeEnvironment.getApplication().getString(text);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (button instanceof TextView && label.contentEquals(((TextView) button).getText())) {
                return button;
            }
        }
        return null;
    }

    /** The text that a view and the views inside it show. */
    static String text(View view) {
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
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

    static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Thread.sleep(50);
    }
}
