/*
 * Checks that the drawer's anchor entry, chosen after one GPS fix, starts the anchor watch service
 * and not the track service. It does this by collecting every service start the activity asked
 * Android for.
 */
package de.valrovan.navship;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import de.valrovan.navship.services.AnchorWatchService;
import de.valrovan.navship.services.TrackService;

@RunWith(RobolectricTestRunner.class)
public class AnchorWatchTest {

    @Test
    public void anchorWatchFromTheDrawerRunsTheAnchorWatchService() {
        MainActivity activity = ReturningUser.start();
        ReturningUser.moveTo(activity, 52.96, 5.62);
        ReturningUser.select(activity, "anchor");

        List<String> started = new ArrayList<>();
        // Each started-service intent is taken off the queue until it is empty, so the list holds
        // every start in order, not only the first.
        for (Intent service; (service = Shadows.shadowOf(activity).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(AnchorWatchService.class.getName()));
        // The track service must not be among them, so the anchor entry starts only its own watch.
        assertFalse(started.contains(TrackService.class.getName()));
    }
}
