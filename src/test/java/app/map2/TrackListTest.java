/*
 * Records two tracks, then opens the track list fragment directly through SettingView. One track
 * is renamed from its row and the other deleted, after which only the renamed track may remain.
 * Rows are found by their visible name through the list's adapter, and titles by walking the
 * preference tree, so the check covers both the drawn rows and the preferences behind them. Each
 * dialog step takes the latest dialog shown, so the rename and delete dialogs must be the ones on
 * top.
 */
package app.map2;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.ui.TrackPreference;
import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.ReturningUser;
import de.valrovan.navship.settings.SettingView;
import de.valrovan.navship.settings.TrackOverview;

@RunWith(RobolectricTestRunner.class)
public class TrackListTest {

    @Test
    public void recordedTrackIsRenamedAndAnotherDeletedFromTheTrackList() {
        // No track is recording after start, which is the state in which the track list applies.
        MainActivity activity = ReturningUser.start();
        record(activity, "Elbe", 53.54);
        record(activity, "Alster", 53.56);

        // the list of recorded tracks, which the drawer opens while no track is recording
        Intent list = new Intent(activity, SettingView.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, TrackOverview.TrackFragment.class.getName());
        // EXTRA_SHOW_FRAGMENT makes SettingView open TrackOverview.TrackFragment, which is then
        // taken as its first fragment.
        PreferenceFragment tracks = (PreferenceFragment) Robolectric.buildActivity(SettingView.class, list).setup().get()
                .getFragmentManager().getFragments().get(0);
        ReturningUser.settle();

        row(tracks, "Elbe").findViewById(R.id.renameTrackButton).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's EditText takes the new name, Weser, in place of Elbe.
        ReturningUser.view(rename.getWindow().getDecorView(), EditText.class).setText("Weser");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReturningUser.settle();

        // Deleting asks for confirmation through the next dialog.
        row(tracks, "Alster").findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReturningUser.settle();

        // Only Weser is left, since Elbe was renamed and Alster deleted.
        assertEquals(List.of("Weser"), titles(tracks.getPreferenceScreen()));
    }

    private static void record(MainActivity activity, String title, double latitude) {
        // A fresh Track replaces the activity's tracker for each recording, so the two recordings
        // stay separate tracks.
        activity.tracker = new Track(activity.mapView);
        activity.tracker.setTitle(title);
        // as the recording names each point by the time of its fix
        activity.tracker.addPoint(new LatLng(latitude, 9.98), new Date().toString(), false, true);
        // A second point 0.01 degrees north gives each track two points and a length of about 1112
        // m.
        activity.tracker.addPoint(new LatLng(latitude + 0.01, 9.98), new Date().toString(), false, true);
        // settle lets the save finish before the next recording or before the list opens.
        activity.tracker.save();
        // each saved track is named after the time it was saved at
        ReturningUser.settle();
    }

    /**
     * Recurses into nested groups and collects the titles of TrackPreference entries only,
     * skipping other preferences.
     */
    private static List<String> titles(PreferenceGroup group) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            if (group.getPreference(i) instanceof PreferenceGroup) {
                titles.addAll(titles((PreferenceGroup) group.getPreference(i)));
            } else if (group.getPreference(i) instanceof TrackPreference) {
                titles.add(group.getPreference(i).getTitle().toString());
            }
        }
        return titles;
    }

    private static View row(PreferenceFragment tracks, String title) {
        // Each row view is built straight from the adapter, with no recycled view, instead of
        // being read from the ListView's children.
        ListView rows = tracks.getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            TextView name = row.findViewById(R.id.trackName);
            // Names are compared ignoring case, and rows without a trackName view are skipped.
            if (name != null && name.getText().toString().equalsIgnoreCase(title)) {
                return row;
            }
        }
        // A missing row fails the test and names the title it looked for.
        throw new AssertionError("no track row " + title);
    }
}
