/*
 * Opens the error-report fragment in the settings screen directly and submits twice. An empty
 * report text must bring the transmit message. After a wait past the one-report-per-ten-seconds
 * limit, a written report must bring the success message. Its text must also appear as message=…
 * in the server side's report file. The report text is kept on the fragment's static errorEdit
 * preference, which the test sets directly.
 */
package de.valrovan.navship.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.ListAdapter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.ReturningUser;

@RunWith(RobolectricTestRunner.class)
public class ErrorSubmissionTest {

    @Test
    public void reportWithoutATextIsRefusedAndAWrittenOneIsSent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent open = new Intent(main, SettingView.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ErrorSubmission.ErrorPreferenceFragment.class.getName());
        SettingView screen = Robolectric.buildActivity(SettingView.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
        // An empty summary is the empty report, so this submit must be refused with the
        // errorTransmit message.
        ErrorSubmission.ErrorPreferenceFragment.errorEdit.setSummary("");
        submit(fragment);
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.errorTransmit), ReturningUser.lastMessage());

        // one report each ten seconds; a written one reaches the servers' replacement, which keeps it
        Thread.sleep(10500);
        ErrorSubmission.ErrorPreferenceFragment.errorEdit.setSummary("The lock at Lemmer is drawn on the wrong bank");
        submit(fragment);
        assertTrue(ReturningUser.until(() -> main.getString(R.string.errorReportSentSuccess).equals(ReturningUser.lastMessage())));
        // Reads the whole report file and only checks that it contains the text. Older entries do
        // not affect the result.
        assertTrue(new String(Files.readAllBytes(Paths.get("target/server/error-reports.txt")), StandardCharsets.UTF_8)
                .contains("message=The lock at Lemmer is drawn on the wrong bank"));
    }

    /**
     * Clicks every row whose key is submit, at its position in the root adapter. If no such row
     * exists, nothing happens.
     */
    private static void submit(PreferenceFragment fragment) {
        ListAdapter rows = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && "submit".equals(((Preference) rows.getItem(i)).getKey())) {
                fragment.getPreferenceScreen().onItemClick(null, null, i, 0);
            }
        }
    }
}
