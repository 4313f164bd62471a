/*
 * Plans a route from Lemmer to Sneek, opens the route info screen from the menu, and reads two
 * summaries from its preferences: how many locks the route passes and the lowest bridge clearance.
 */
package app.map2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceFragment;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.ReturningUser;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.settings.SettingView;

@RunWith(RobolectricTestRunner.class)
public class RouteInfoTest {

    /**
     * The start lies at the Lemmer lock, so the route passes exactly one lock.
     */
    private static final LatLng LEMMER = new LatLng(52.8440, 5.7100);

    @Test
    public void routeInfoCountsTheLockAndShowsTheLowestBridge() throws Exception {
        MainActivity activity = Waterways.startWithNetherlandsChosen();
        // from the lock at Lemmer, under the Houkesloot bridge to Sneek
        Waterways.planRoute(activity, LEMMER, Waterways.SNEEK);

        ReturningUser.select(activity, "inforoute");
        Intent info = ReturningUser.started(activity, SettingView.class);
        // The settings screen is built from the intent the menu started, and settle lets its
        // fragment fill the preferences.
        SettingView screen = Robolectric.buildActivity(SettingView.class, info).setup().get();
        ReturningUser.settle();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);

        assertEquals("1", summary(fragment, "routeLocks"));
        // The clearance is shown with one decimal and a unit.
        assertEquals("2.8 m", summary(fragment, "smallestHeight"));
    }

    private static String summary(PreferenceFragment fragment, String key) {
        // Reads the text through toInfo().getRegion(), so every key passed must belong to an
        // ImageTextPreference.
        return ((ImageTextPreference) fragment.findPreference(key)).toInfo().getRegion();
    }
}
