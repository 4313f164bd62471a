/*
 * Checks the place search opened from the menu. Searching Sneek moves the camera within 1e-4
 * degrees of the town, and searching an unknown name shows the route failure message. Once the
 * app's own place list is loaded, it finds Heeg and Stavoren from lower-case names.
 */
package de.valrovan.navship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SearchView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaceSearchTest {

    @Test
    public void placeFoundByNameMovesTheMapThereAndAnUnknownOneIsNotFound() {
        MainActivity activity = ReturningUser.start();
        activity.findViewById(R.id.menuButton).performClick();
        SearchView search = activity.findViewById(R.id.searchView);

        search.setQuery("Sneek", true);
        assertTrue(ReturningUser.until(() -> near(activity.mapView.getCameraPosition().target, new LatLng(53.0331, 5.6601))));

        // Toasts from the first search are cleared so that lastMessage sees only the answer to the
        // second.
        ShadowToast.reset();
        search.setQuery("Atlantis", true);
        assertTrue(ReturningUser.until(() -> ReturningUser.lastMessage() != null));
        assertEquals(activity.getString(R.string.message_route_failed), ReturningUser.lastMessage());

        // without the geocoder's answer the search falls back to the app's own place list, sorted by name
        assertTrue(ReturningUser.until(() -> activity.boatStore.cities != null));
        assertEquals("Heeg", activity.findItemByName2("heeg").name);
        assertEquals("Stavoren", activity.findItemByName2("stavoren").name);
    }

    /**
     * 1e-4 degrees is about eleven metres of latitude, compared on each axis separately.
     */
    private static boolean near(LatLng a, LatLng b) {
        return Math.abs(a.latitude - b.latitude) < 1e-4 && Math.abs(a.longitude - b.longitude) < 1e-4;
    }
}
