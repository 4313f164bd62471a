/*
 * Checks that each kind of map point lands on its own cluster layer and that tapping a bridge
 * marker opens its sheet. Display switches in General are set both before and after MainActivity
 * starts, saveAndRefresh applies them, and the camera is moved to zoom 10 over the test area.
 * Weirs and shoals are checked only after a route past them is planned.
 */
package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.map.BerthMarker;
import app.map.ClusterLayer;
import app.map.FacilityMarker;
import app.map.KmMarker;
import app.map.MapMarker;
import app.map.MapMarkerItem;
import app.map.PortMarker;
import app.map.RiverMarker;
import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.ReturningUser;
import de.valrovan.navship.settings.General;

@RunWith(RobolectricTestRunner.class)
public class PointsOnMapTest {

    @Test
    public void eachKindOfPointShowsOnItsLayerAndATapOpensItsSheet() throws Exception {
        // berths, slipways and fuel piers switched on earlier; fuel piers need premium, set here by the test alone
        General.showBerths = true;
        General.showSlipways = true;
        MainActivity activity = Waterways.startWithNetherlandsChosen();
        // Premium and sprit are set after start, and the later saveAndRefresh applies them along
        // with the earlier switches.
        activity.accountSettings.premium = "premium";
        General.sprit = true;
        activity.mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.96, 5.72), 10));
        ReturningUser.settle();
        General.saveAndRefresh();
        // settle runs on both sides of the refresh, so pending work finishes before the layers are
        // read.
        ReturningUser.settle();

        // Each layer only has to hold at least one item of the named class, and other kinds may
        // share it.
        assertHolds(activity.bridgeLayer, MapMarker.class);
        assertHolds(activity.floodgateLayer, HarborMarker.class);
        assertHolds(activity.marinaLayer, MapMarkerItem.class);
        assertHolds(activity.slipwayLayer, FacilityMarker.class);
        assertHolds(activity.milestoneLayer, KmMarker.class);
        assertHolds(activity.berthLayer, BerthMarker.class);
        assertHolds(activity.fuelStationLayer, PortMarker.class);

        // the weir and the shallow on the Prinses Margrietkanaal show along a route past them
        Waterways.planRoute(activity, new LatLng(52.844, 5.71), Waterways.SNEEK);
        ReturningUser.settle();
        assertHolds(activity.weirLayer, ShoreMarker.class);
        assertHolds(activity.shoalLayer, RiverMarker.class);

        // The first item in the bridge layer is taken, and its marker is looked up through the
        // default cluster renderer. A null marker means the item is not drawn as its own marker.
        MapMarker bridge = (MapMarker) activity.bridgeLayer.getAlgorithm().getItems().iterator().next();
        Marker shown = ((DefaultClusterRenderer) activity.bridgeLayer.getRenderer()).getMarker(bridge);
        assertNotNull(shown);
        activity.mapView.clickMarker(shown);
        ReturningUser.settle();
        // The sheet title must name the bridge, so the first item in the bridge layer is expected
        // to be the Houkesloot bridge.
        assertEquals("Houkesloot bridge", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    /**
     * ORs the match over every item instead of stopping at the first. The failure message names
     * the class that is missing.
     */
    private static void assertHolds(ClusterLayer layer, Class<?> kind) {
        boolean found = false;
        for (Object item : layer.getAlgorithm().getItems()) {
            found |= kind.isInstance(item);
        }
        assertTrue(kind.getSimpleName() + " on its layer", found);
    }
}
