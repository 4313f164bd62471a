package de.valrovan.navship;

import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.settings.General;

@RunWith(RobolectricTestRunner.class)
public class GaugeTest {

    @Test
    public void gaugeNearTheBoatShowsItsLevel() {
        MainActivity activity = ReturningUser.start();
        // premium, set here by the test alone; the gauges layer switched on in the layers sheet, fuel prices earlier
        activity.accountSettings.premium = "premium";
        activity.findViewById(R.id.fabZoomIn).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.layerSet14).performClick();
        assertTrue(General.showPegel);
        General.sprit = true;

        ReturningUser.moveTo(activity, 53.03, 5.66);
        // north of Sneek only its gauge is in reach
        activity.mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.25, 5.66), 12));
        assertTrue(shows(activity, marker -> marker.getSnippet() != null && marker.getSnippet().endsWith(", -52 cm") && marker.getTitle().contains("title=SNEEK")));

        // nearer, the gauges and the fuel station that come in reach join the ones already shown
        activity.mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.10, 5.67), 12));
        assertTrue(shows(activity, marker -> marker.getSnippet() != null && marker.getSnippet().endsWith(", -50 cm") && marker.getTitle().contains("title=HEEG")));
        assertTrue(shows(activity, marker -> marker.getPosition().equals(new LatLng(53.026, 5.67))));
        activity.mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(53.00, 5.64), 12));
        assertTrue(shows(activity, marker -> marker.getPosition().equals(new LatLng(52.968, 5.61))));
    }

    private static boolean shows(MainActivity activity, Predicate<Marker> wanted) {
        return ReturningUser.until(() -> activity.mapView.markers.stream().anyMatch(wanted));
    }
}
