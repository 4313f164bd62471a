/*
 * Follows one route through the online route list. A Heeg to Sneek route is planned and saved
 * under a registered account, found in the user's routes, and shared. It is then opened from its
 * share link in a new MainActivity, renamed and deleted. The same PreferenceFragment is polled
 * throughout, so waits on titles see the rename and the delete. Dialogs are always taken as the
 * latest one Robolectric shows, so each step needs the dialog it expects to be on top.
 */
package app.map2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.ReturningUser;
import de.valrovan.navship.activities.RouteLoadInfo;
import de.valrovan.navship.settings.SettingView;

@RunWith(RobolectricTestRunner.class)
public class OnlineRoutesTest {

    @Test
    public void routeUploadedIsListedSharedRenamedAndDeleted() throws Exception {
        MainActivity activity = Waterways.startWithNetherlandsChosen();
        // Registering comes first, so saving has the account it uploads under.
        ReturningUser.register(activity, "routeplanner");
        Waterways.planRoute(activity, Waterways.HEEG, Waterways.SNEEK);

        // saving the route with an account uploads it
        ReturningUser.select(activity, "saveroute");
        confirm("Heeg to Sneek");

        ReturningUser.select(activity, "myroutes");
        // The intent MainActivity started builds the settings screen, and its first fragment is
        // taken as the route list.
        PreferenceFragment routes = (PreferenceFragment) Robolectric.buildActivity(SettingView.class, ReturningUser.started(activity, SettingView.class)).setup().get()
                .getFragmentManager().getFragments().get(0);
        // Polls until the uploaded title appears in the list.
        assertTrue(ReturningUser.until(() -> titled(routes, "Heeg to Sneek") != null));
        Preference uploaded = titled(routes, "Heeg to Sneek");
        // The click listener is called directly, and the RouteLoadInfo intent it starts is used to
        // build that screen.
        uploaded.getOnPreferenceClickListener().onPreferenceClick(uploaded);
        ActivityController<RouteLoadInfo> info = Robolectric.buildActivity(RouteLoadInfo.class, ReturningUser.started(activity, RouteLoadInfo.class)).setup();

        // the share link that the app hands on opens the route in the app
        info.get().findViewById(R.id.route_info_share_btn).performClick();
        // The share button's started intent carries the link in its text extra, which is parsed
        // into a VIEW intent.
        Intent share = Shadows.shadowOf(info.get()).getNextStartedActivity();
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT)));
        // The package manager must resolve the link to MainActivity, so the app's intent filter
        // has to match it.
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().queryIntentActivities(open, 0).get(0).activityInfo.name);
        // The first activity is finished before a new one is built from the link.
        activity.finish();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Waterways.startUp(opened);
        // The route shown before the dialog is confirmed is kept, so its replacement can be
        // detected.
        Route shown = opened.router.getCurrentRoute();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the shared route is read to its end, not stopped as if its country were excluded
        assertTrue(ReturningUser.until(() -> opened.router.getCurrentRoute() != shown));
        // Loading the shared route must leave RouteCalculator.lastRouteString empty.
        assertEquals("", RouteCalculator.lastRouteString);
        // its ends, as the shared text holds them
        assertEquals(Waterways.SNEEK.latitude, opened.targetMarker.getPosition().latitude, 0.001);
        assertEquals(Waterways.HEEG.latitude, opened.boatMarker.getPosition().latitude, 0.001);

        // The info screen built earlier still works after MainActivity was replaced, so the rename
        // and delete act on the same uploaded route.
        info.get().findViewById(R.id.route_info_rename_btn).performClick();
        confirm("Sneek by the Houkesloot");
        assertTrue(ReturningUser.until(() -> titled(routes, "Sneek by the Houkesloot") != null));

        // Delete asks for confirmation, and the positive button confirms it.
        info.get().findViewById(R.id.route_info_delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ReturningUser.until(() -> titled(routes, "Sneek by the Houkesloot") == null));
    }

    /** Types the text into the name dialog that is open and confirms it. */
    private static void confirm(String text) {
        // Relies on the name dialog being the latest one shown and on ReturningUser.view finding
        // its EditText.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ReturningUser.view(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Matches titles exactly. Callers compare the result to null, which stands for no such row.
     */
    private static Preference titled(PreferenceFragment routes, String title) {
        return ReturningUser.preference(routes.getPreferenceScreen(), route -> route.getTitle() != null && route.getTitle().toString().equals(title));
    }
}
