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
import android.preference.PreferenceGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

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
        ReturningUser.register(activity, "routeplanner");
        Waterways.planRoute(activity, Waterways.HEEG, Waterways.SNEEK);

        // saving the route with an account uploads it
        ReturningUser.select(activity, "saveroute");
        confirm("Heeg to Sneek");

        ReturningUser.select(activity, "myroutes");
        PreferenceFragment routes = (PreferenceFragment) Robolectric.buildActivity(SettingView.class, ReturningUser.started(activity, SettingView.class)).setup().get()
                .getFragmentManager().getFragments().get(0);
        assertTrue(ReturningUser.until(() -> find(routes.getPreferenceScreen(), "Heeg to Sneek") != null));
        Preference uploaded = find(routes.getPreferenceScreen(), "Heeg to Sneek");
        uploaded.getOnPreferenceClickListener().onPreferenceClick(uploaded);
        ActivityController<RouteLoadInfo> info = Robolectric.buildActivity(RouteLoadInfo.class, ReturningUser.started(activity, RouteLoadInfo.class)).setup();

        // the share link that the app hands on opens the route in the app
        info.get().findViewById(R.id.route_info_share_btn).performClick();
        Intent share = Shadows.shadowOf(info.get()).getNextStartedActivity();
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(share.getStringExtra(Intent.EXTRA_TEXT)));
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().queryIntentActivities(open, 0).get(0).activityInfo.name);
        activity.finish();
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Waterways.startUp(opened);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ReturningUser.until(() -> opened.targetMarker.getPosition() != null && opened.targetMarker.getPosition().equals(Waterways.SNEEK)));
        assertEquals(Waterways.HEEG, opened.boatMarker.getPosition());

        info.get().findViewById(R.id.route_info_rename_btn).performClick();
        confirm("Sneek by the Houkesloot");
        assertTrue(ReturningUser.until(() -> find(routes.getPreferenceScreen(), "Sneek by the Houkesloot") != null));

        info.get().findViewById(R.id.route_info_delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ReturningUser.until(() -> find(routes.getPreferenceScreen(), "Sneek by the Houkesloot") == null));
    }

    /** Types the text into the name dialog that is open and confirms it. */
    private static void confirm(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        fields.get(0).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void collect(android.view.View view, List<EditText> fields) {
        if (view instanceof EditText) {
            fields.add((EditText) view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            collect(((android.view.ViewGroup) view).getChildAt(i), fields);
        }
    }

    private static Preference find(PreferenceGroup group, String title) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                Preference found = find((PreferenceGroup) preference, title);
                if (found != null) {
                    return found;
                }
            } else if (preference.getTitle() != null && preference.getTitle().toString().equals(title)) {
                return preference;
            }
        }
        return null;
    }
}
