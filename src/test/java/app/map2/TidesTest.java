/*
 * Long-presses a point off Harlingen with premium set and opens the tides from the map sheet.
 * After a confirmation dialog, the latest dialog must be titled with the tides resource and list
 * the high and low water.
 */
package app.map2;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.ReturningUser;

@RunWith(RobolectricTestRunner.class)
public class TidesTest {

    @Test
    public void longPressOnTheCoastalFairwayShowsTheTidesThere() throws Exception {
        MainActivity activity = Waterways.startWithNetherlandsChosen();
        // premium, set here by the test alone
        activity.accountSettings.premium = "premium";

        // off Harlingen, whose tide station answers 1.05 m high and -1.00 m low water
        activity.mapView.longClick(new LatLng(53.1700, 5.4050));
        // The sheet button opens a dialog first, and its positive button goes on to the tides.
        Waterways.sheetButton(R.string.heading_graph_tide).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String title = activity.getString(R.string.tides);
        // Polls until the dialog on top carries the tides title.
        assertTrue(ReturningUser.until(() -> title.contentEquals(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())));
        String tides = Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // 1.05 m shows as 1.1 m and -1.00 m as -1.0 m, one decimal each. The message doubles as
        // the failure text, so a mismatch prints it.
        assertTrue(tides, tides.contains(", 1.1 m") && tides.contains(", -1.0 m"));
    }
}
