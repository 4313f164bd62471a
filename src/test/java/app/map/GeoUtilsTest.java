/*
 * Checks GeoUtils. Distances come back as whole metres, bearings keep their sign east and west,
 * and headings map to sixteen compass sectors whose labels are built from string resources.
 */
package app.map;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.valrovan.navship.R;

@RunWith(RobolectricTestRunner.class)
public class GeoUtilsTest {

    @Test
    public void distanceIsWholeMetresAndBearingKeepsItsSign() {
        // one hundredth of a degree of latitude is about 1112 m
        assertEquals(1112, GeoUtils.distanceMeters(new LatLng(53.54, 9.98), new LatLng(53.55, 9.98)), 0);
        // Equal points must give exactly 0, since the delta is 0.
        assertEquals(0, GeoUtils.distanceMeters(new LatLng(53.54, 9.98), new LatLng(53.54, 9.98)), 0);
        assertEquals(90, GeoUtils.getBearing(new LatLng(0, 0), new LatLng(0, 1)), 1e-6);
        // Going west along the equator gives -90, not 270.
        assertEquals(-90, GeoUtils.getBearing(new LatLng(0, 1), new LatLng(0, 0)), 1e-6);
    }

    @Test
    public void headingsNameTheirSixteenthOfTheCompass() {
        Context context = RuntimeEnvironment.getApplication();
        // Sector labels are the prefix resource plus a space, then either single name resources or
        // direction parts joined by spaces.
        String label = context.getString(R.string.label_2) + " ";
        String north = context.getString(R.string.north_part);
        // sectors of 22.5 degrees: 346 lies in north-north-west (326.25 to 348.75)
        assertEquals(label + north + " " + north + " " + context.getString(R.string.west_part),
                GeoUtils.getDirectionLabel(346f, context));
        // 350 lies past 348.75, in the north sector, whose label uses the single north_name
        // resource instead of parts.
        assertEquals(label + context.getString(R.string.north_name), GeoUtils.getDirectionLabel(350f, context));
    }
}
