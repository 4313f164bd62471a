package app.map;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class GeoUtilsTest {

    @Test
    public void distanceIsWholeMetresAndBearingKeepsItsSign() {
        // one hundredth of a degree of latitude is about 1112 m
        assertEquals(1112, GeoUtils.distanceMeters(new LatLng(53.54, 9.98), new LatLng(53.55, 9.98)), 0);
        assertEquals(0, GeoUtils.distanceMeters(new LatLng(53.54, 9.98), new LatLng(53.54, 9.98)), 0);
        assertEquals(90, GeoUtils.getBearing(new LatLng(0, 0), new LatLng(0, 1)), 1e-6);
        assertEquals(-90, GeoUtils.getBearing(new LatLng(0, 1), new LatLng(0, 0)), 1e-6);
    }
}
