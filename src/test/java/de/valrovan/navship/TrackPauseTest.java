/*
 * Checks that a paused track records no positions and records again after continuing. Each move
 * steps 0.001° of latitude north, about 111 m.
 */
package de.valrovan.navship;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackPauseTest {

    @Test
    public void pausedTrackRecordsNothingAndRecordsAgainAfterContinue() {
        MainActivity activity = ReturningUser.start();
        ReturningUser.select(activity, "newtrack");
        ReturningUser.moveTo(activity, 53.000, 5.60);
        ReturningUser.moveTo(activity, 53.001, 5.60);
        int recorded = activity.tracker.getPoints().size();

        ReturningUser.select(activity, "pausetrack");
        int paused = activity.tracker.getPoints().size();
        ReturningUser.moveTo(activity, 53.002, 5.60);
        assertEquals(paused, activity.tracker.getPoints().size());

        ReturningUser.select(activity, "continuetrack");
        ReturningUser.moveTo(activity, 53.003, 5.60);
        // With two moves recorded, paused is recorded + 1, so pausing itself adds one point. The
        // move while paused adds none, and after continuing the next fix lands at index paused.
        assertEquals(paused + 1, activity.tracker.getPoints().size());
        assertEquals(new LatLng(53.003, 5.60), activity.tracker.getPoints().get(paused));
        assertEquals(recorded + 1, paused);
    }
}
