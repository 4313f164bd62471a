/*
 * Checks that switching on the moorings layer in the layers sheet, which the zoom-in button opens,
 * loads all four spots of the bundled moorings file into the layer.
 */
package de.valrovan.navship;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MooringsTest {

    @Test
    public void mooringsSwitchedOnInTheLayersSheetStayOnTheMap() {
        MainActivity activity = ReturningUser.start();
        activity.findViewById(R.id.fabZoomIn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layerSet11).performClick();
        // Settle gives the layer a second to read its file before the items are counted.
        ReturningUser.settle();

        // the four Marrekrite spots that setting/marrekrite.ngpx holds
        assertEquals(4, activity.marrekriteLayer.getAlgorithm().getItems().size());
    }
}
