/*
 * Checks that track recording keeps taking GPS fixes while a route is planned. With the
 * Netherlands' waterways loaded and a new track started from the drawer, two fixes set a baseline;
 * a route from Heeg to Sneek is planned, and one more fix must add exactly one point.
 */
package app.map2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.ReturningUser;

@RunWith(RobolectricTestRunner.class)
public class TrackWhilePlanningTest {

    @Test
    public void trackKeepsRecordingWhileARouteIsPlanned() throws Exception {
        MainActivity activity = Waterways.startWithNetherlandsChosen();
        ReturningUser.select(activity, "newtrack");
        ReturningUser.moveTo(activity, 52.960, 5.620);
        ReturningUser.moveTo(activity, 52.962, 5.620);
        // The count taken before planning is the baseline, so only the fix after planning is
        // measured.
        int recorded = activity.tracker.getPoints().size();

        Waterways.planRoute(activity, Waterways.HEEG, Waterways.SNEEK);
        ReturningUser.moveTo(activity, 52.964, 5.620);
        assertEquals(recorded + 1, activity.tracker.getPoints().size());
    }
}
