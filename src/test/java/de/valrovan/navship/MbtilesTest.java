/*
 * Checks that an MBTiles database in the offline maps folder serves its tile to the map in offline
 * mode. The test writes a one-tile SQLite file, then starts the app in offline mode and accepts
 * the offline maps dialog. It moves the camera over Heeg at zoom 12 and waits until a tile overlay
 * holds the bytes it wrote under the key 12/2111/1335.
 */
package de.valrovan.navship;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.valrovan.navship.settings.General;

@RunWith(RobolectricTestRunner.class)
public class MbtilesTest {

    @Test
    public void mbtilesFileInTheMapsFolderAnswersItsTileToTheMap() throws Exception {
        File maps = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "navship/tiles/maps");
        maps.mkdirs();
        // The tile's bytes are a readable ASCII string, so the check can compare them back as
        // text.
        byte[] image = "tile 12/2111/1335".getBytes(StandardCharsets.US_ASCII);
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(maps, "heeg.mbtiles"), null)) {
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            ContentValues row = new ContentValues();
            row.put("zoom_level", 12);
            row.put("tile_column", 2111);
            // MBTiles counts rows from the south, while the map's tile keys count them from the
            // north. At zoom 12 there are 4096 rows, so row 1335 is stored as 4095 - 1335 = 2760.
            row.put("tile_row", (1 << 12) - 1 - 1335);
            row.put("tile_data", image);
            db.insert("tiles", null, row);
        }
        // offline mode was chosen earlier; the start offers the offline maps and the user agrees
        General.offline = true;
        MainActivity activity = ReturningUser.start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReturningUser.settle();
        activity.mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.96, 5.62), 12));

        // The check gives the app up to fifteen settles for the overlay to fetch the tile.
        assertTrue(ReturningUser.until(() -> {
            for (TileOverlay overlay : activity.mapView.tileOverlays) {
                // The overlay's tiles are keyed zoom/x/y, with rows counted from the north.
                Tile tile = overlay.tiles.get("12/2111/1335");
                if (tile != null && tile.data != null && new String(tile.data, StandardCharsets.US_ASCII).equals("tile 12/2111/1335")) {
                    return true;
                }
            }
            return false;
        }));
    }
}
