package de.valrovan.navship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDownloadManager;

import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.settings.SettingView;

@RunWith(RobolectricTestRunner.class)
public class OfflinePackagesTest {

    @Test
    public void packagesOfTheReplacementAreListedAndAChosenOneIsDownloaded() {
        MainActivity activity = ReturningUser.start();
        ReturningUser.select(activity, "mapmenu");
        PreferenceFragment offline = fragment(ReturningUser.started(activity, SettingView.class));
        // the offline maps screen's entry opens the list of packages to download
        Preference download = offline.getPreferenceScreen().getPreference(0);
        PreferenceFragment packages = fragment(new Intent(activity, SettingView.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, download.getFragment()));

        assertTrue(ReturningUser.until(() -> file(packages, "nl_all.zip") != null));
        assertNotNull(file(packages, "nl-de_all.zip"));
        Preference chosen = file(packages, "nl_all.zip");
        chosen.getOnPreferenceClickListener().onPreferenceClick(chosen);

        ShadowDownloadManager downloads = Shadows.shadowOf((DownloadManager) activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request enqueued = null;
        for (long id = 0; enqueued == null && id < 10; id++) {
            enqueued = downloads.getRequest(id);
        }
        ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(enqueued);
        assertEquals("https://mapdata.example/tiles/nl_all.zip", request.getUri().toString());
        assertEquals(activity.getStoragePath() + "nl_all.zip", request.getDestination().getPath());
    }

    private static PreferenceFragment fragment(Intent screen) {
        PreferenceFragment fragment = (PreferenceFragment) Robolectric.buildActivity(SettingView.class, screen).setup().get()
                .getFragmentManager().getFragments().get(0);
        ReturningUser.settle();
        return fragment;
    }

    private static Preference file(PreferenceFragment packages, String file) {
        return ReturningUser.preference(packages.getPreferenceScreen(),
                entry -> entry instanceof ImageTextPreference && file.equals(((ImageTextPreference) entry).toInfo().getDescription()));
    }
}
