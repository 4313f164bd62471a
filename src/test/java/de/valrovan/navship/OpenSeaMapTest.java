/*
 * Checks that the OpenSeaMap overlay, on by default, requests the tiles the camera shows. After
 * the camera moves to zoom 12, the test waits for the overlay to hold a tile, then waits until the
 * request log of the servers' replacement contains that tile's seamark URL.
 */
package de.valrovan.navship;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenSeaMapTest {

    @Test
    public void openSeaMapFetchesTheTilesThatTheCameraShows() {
        MainActivity activity = ReturningUser.start();
        activity.mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.96, 5.62), 12));

        // OpenSeaMap is on by default; its tiles come from the servers' replacement
        assertTrue(ReturningUser.until(() -> !activity.mapOverlay.tiles.isEmpty()));
        // Any held tile will do; its key starts with the zoom level, so 12/ ties it to the
        // camera's zoom.
        String tile = activity.mapOverlay.tiles.keySet().iterator().next();
        assertTrue(tile.startsWith("12/"));
        assertTrue(ReturningUser.until(() -> received().contains("tiles.openseamap.org/seamark/" + tile + ".png")));
    }

    /**
     * A missing or unreadable log reads as empty, so the wait keeps polling instead of failing at
     * once; the path is relative to the working directory.
     */
    private static String received() {
        try {
            return new String(Files.readAllBytes(Paths.get("target/server/received.log")), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
