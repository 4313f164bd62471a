/*
 * Exports a route as GPX with RouteFileIo and reads its points back. It then checks that XML
 * special characters in the route name survive a standard DOM parse, and that a route of one point
 * is refused. The route and its points are the app.map2 types, written with their package name.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.map2.NavPoint;
import de.valrovan.navship.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class RouteFileIoTest {

    @Test
    public void routeExportedAsGpxIsReadBackWithoutItsEmptyPoints() throws Exception {
        // A started MainActivity gives the test a files directory to write the GPX into.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String file = new File(activity.getFilesDir(), "route.gpx").getPath();

        app.map2.Route route = new app.map2.Route("Elbe", 0);
        route.addPoint(new NavPoint(new LatLng(53.54, 9.98)));
        // A point at 0,0 counts as empty and is left out on reading, so three points added give
        // two read back.
        route.addPoint(new NavPoint(new LatLng(0, 0)));
        route.addPoint(new NavPoint(new LatLng(53.87, 8.70)));
        assertTrue(RouteFileIo.exportRoute(route, file));

        ArrayList points = RouteFileIo.readGpxPoints(new FileInputStream(file));
        assertEquals(2, points.size());
        // Index 1 holds the third point added, so order is kept after the empty point is skipped.
        assertEquals(8.70, ((NavPoint) points.get(1)).getPosition().longitude, 1e-9);

        // a name with XML's special characters still gives a file that an XML reader accepts
        app.map2.Route named = new app.map2.Route("Elbe & <Weser>", 0);
        named.addPoint(new NavPoint(new LatLng(53.54, 9.98)));
        named.addPoint(new NavPoint(new LatLng(53.87, 8.70)));
        assertTrue(RouteFileIo.exportRoute(named, file));
        // The first name element, parsed with the JDK's DOM reader, must give back the exact name
        // with its ampersand and angle brackets.
        assertEquals("Elbe & <Weser>", DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(file)).getElementsByTagName("name").item(0).getTextContent());

        app.map2.Route single = new app.map2.Route("One", 1);
        single.addPoint(new NavPoint(new LatLng(53.54, 9.98)));
        // With only one point, exportRoute returns false.
        assertFalse(RouteFileIo.exportRoute(single, file));
    }
}
