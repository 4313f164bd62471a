package de.valrovan.navship;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void appStartsWithItsMapAndDrawer() {
        MainActivity activity = ReturningUser.start();

        assertFalse(activity.isFinishing());
        assertNotNull(activity.mapView);
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer));
        assertNotNull(activity.findViewById(R.id.drawerRecyclerView));
    }
}
