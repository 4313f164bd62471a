/*
 * Follows an offline package from choice to use. The test opens the offline maps screen from the
 * drawer and its first entry's package list, waits until both nl_all.zip and nl-de_all.zip are
 * listed, and taps nl_all.zip. It checks that exactly one download is enqueued with the expected
 * URL and path, writes the file there, and closes the list, which makes the offline maps screen
 * unpack and delete the zip. Finally, switching offline mode on must let the overlay's tile
 * provider answer a tile from the package.
 */
package de.valrovan.navship;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.DownloadManager;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.settings.SettingView;

@RunWith(RobolectricTestRunner.class)
public class OfflinePackagesTest {

    @Test
    public void packageChosenIsDownloadedUnpackedAndShownOffline() throws Exception {
        MainActivity activity = ReturningUser.start();
        ReturningUser.select(activity, "mapmenu");
        // The fragment helper builds the settings activity from the intent the drawer started and
        // returns its first fragment.
        PreferenceFragment offline = fragment(ReturningUser.started(activity, SettingView.class));
        // the offline maps screen's entry opens the list of packages to download
        Preference download = offline.getPreferenceScreen().getPreference(0);
        // The package list is a second settings activity, started with the entry's fragment as the
        // fragment to show.
        ActivityController<SettingView> packagesScreen = Robolectric.buildActivity(SettingView.class,
                new Intent(activity, SettingView.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, download.getFragment())).setup();
        PreferenceFragment packages = (PreferenceFragment) packagesScreen.get().getFragmentManager().getFragments().get(0);

        // The list may be empty right after setup, so the test waits for one package; once that
        // one is there, the other is expected without waiting.
        assertTrue(ReturningUser.until(() -> file(packages, "nl_all.zip") != null));
        assertNotNull(file(packages, "nl-de_all.zip"));
        Preference chosen = file(packages, "nl_all.zip");
        chosen.getOnPreferenceClickListener().onPreferenceClick(chosen);

        ShadowDownloadManager downloads = Shadows.shadowOf((DownloadManager) activity.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request enqueued = null;
        // The click does not hand back the download id, so ids 0 to 9 are tried until one holds
        // the request.
        for (long id = 0; enqueued == null && id < 10; id++) {
            enqueued = downloads.getRequest(id);
        }
        ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(enqueued);
        assertEquals("https://mapdata.example/tiles/nl_all.zip", request.getUri().toString());
        assertEquals(activity.getStoragePath() + "nl_all.zip", request.getDestination().getPath());

        // Android's download manager writes the package where it was asked to
        try (InputStream zip = new URL(request.getUri().toString()).openStream()) {
            // Files.copy fails if the destination already exists, so this relies on nothing having
            // been written there yet.
            Files.copy(zip, Paths.get(request.getDestination().getPath()));
        }
        // closing the download screen refreshes the offline maps screen, which unpacks the package
        packagesScreen.pause().stop().destroy();
        // The zip's removal shows that unpacking has finished.
        assertTrue(ReturningUser.until(() -> !new File(request.getDestination().getPath()).exists()));

        // The offline mode switch is the first SwitchPreference at any depth of the offline maps
        // screen. Its change listener is called directly with true, as a toggle would call it.
        Preference offlineMode = ReturningUser.preference(offline.getPreferenceScreen(), entry -> entry instanceof SwitchPreference);
        offlineMode.getOnPreferenceChangeListener().onPreferenceChange(offlineMode, true);
        // the tile of Sneek at zoom 10 comes from the unpacked package
        assertNotNull(activity.overlayLayer.getTileProvider().getTile(527, 333, 10));
    }

    private static PreferenceFragment fragment(Intent screen) {
        PreferenceFragment fragment = (PreferenceFragment) Robolectric.buildActivity(SettingView.class, screen).setup().get()
                .getFragmentManager().getFragments().get(0);
        ReturningUser.settle();
        return fragment;
    }

    /**
     * Finds a package entry whose info description equals the file name; it returns null while the
     * list lacks that entry.
     */
    private static Preference file(PreferenceFragment packages, String file) {
        return ReturningUser.preference(packages.getPreferenceScreen(),
                entry -> entry instanceof ImageTextPreference && file.equals(((ImageTextPreference) entry).toInfo().getDescription()));
    }
}
