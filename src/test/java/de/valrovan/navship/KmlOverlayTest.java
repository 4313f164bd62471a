/*
 * Checks that a KML line in the app's offline maps folder is drawn as a polyline when the app
 * starts in offline mode and the user accepts the offline maps dialog. It also checks that
 * switching offline mode on again reloads the maps and closes their progress dialog. The file is
 * written before the activity starts, so the load at startup finds it.
 */
package de.valrovan.navship;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.valrovan.navship.settings.General;

@RunWith(RobolectricTestRunner.class)
public class KmlOverlayTest {

    @Test
    public void kmlLineInTheMapsFolderIsDrawnOnTheMapInOfflineMode() throws Exception {
        File maps = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "navship/tiles/maps");
        maps.mkdirs();
        // KML gives coordinates as longitude,latitude, so the pair 5.60,52.95 becomes
        // LatLng(52.95, 5.60) in the check below.
        try (FileWriter kml = new FileWriter(new File(maps, "channel.kml"))) {
            kml.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Folder><name>Channel</name>"
                    + "<Placemark><name>Fairway</name><LineString><coordinates>5.60,52.95 5.62,52.96 5.64,52.97</coordinates></LineString></Placemark>"
                    + "</Folder></Document></kml>");
        }
        // offline mode was chosen earlier; the start offers the offline maps and the user agrees
        General.offline = true;
        MainActivity activity = ReturningUser.start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReturningUser.settle();

        // Any polyline with exactly these three points in this order counts; other lines on the
        // map are ignored.
        boolean drawn = false;
        for (Polyline line : activity.mapView.polylines) {
            drawn |= line.getPoints().equals(List.of(new LatLng(52.95, 5.60), new LatLng(52.96, 5.62), new LatLng(52.97, 5.64)));
        }
        assertTrue(drawn);

        // offline mode switched on once more: the maps load again and their progress closes
        activity.setOfflineMode(true);
        ReturningUser.settle();
        // The latest dialog is the one opened by the reload, and it must be closed once settle has
        // run.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
