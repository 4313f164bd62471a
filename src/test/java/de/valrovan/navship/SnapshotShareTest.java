/*
 * Checks that saving a snapshot with premium on opens a viewer on a content URI that the app's
 * file provider serves from the snapshots folder. Intents that the app started earlier are passed
 * over.
 */
package de.valrovan.navship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SnapshotShareTest {

    @Test
    public void snapshotTakenWithPremiumIsSharedThroughTheFileProvider() {
        MainActivity activity = ReturningUser.start();
        // premium, set here by the test alone
        activity.accountSettings.premium = "premium";
        ReturningUser.select(activity, "savephoto");

        Intent shown;
        // Takes started intents in order until the first ACTION_VIEW. If none is queued, shown
        // ends null and the next line throws rather than failing an assertion.
        do {
            shown = Shadows.shadowOf(activity).getNextStartedActivity();
        } while (shown != null && !Intent.ACTION_VIEW.equals(shown.getAction()));
        assertEquals("content", shown.getData().getScheme());
        assertEquals("de.valrovan.navship.provider", shown.getData().getAuthority());
        assertTrue(shown.getData().getPath().startsWith("/snapshots/snap"));
    }
}
