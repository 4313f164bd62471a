package de.valrovan.navship;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.settings.General;

@RunWith(RobolectricTestRunner.class)
public class GaugeTest {

    @Test
    public void gaugeNearTheBoatShowsItsLevel() {
        MainActivity activity = ReturningUser.start();
        // premium, set here by the test alone; the gauges layer switched on in the layers sheet
        activity.accountSettings.premium = "premium";
        activity.findViewById(R.id.fabZoomIn).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.layerSet14).performClick();
        assertTrue(General.showPegel);

        ReturningUser.moveTo(activity, 53.03, 5.66);
        activity.mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.03, 5.66), 12));
        assertTrue(ReturningUser.until(() -> {
            for (Marker marker : activity.mapView.markers) {
                if (marker.getSnippet() != null && marker.getSnippet().endsWith(", -52 cm") && marker.getTitle().contains("title=SNEEK")) {
                    return true;
                }
            }
            return false;
        }));
    }
}
