package app.map;

import static org.junit.Assert.assertEquals;

import android.Manifest;

import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.settings.General;

@RunWith(RobolectricTestRunner.class)
public class BookmarkStoreTest {

    @Test
    public void bookmarksAreKeptInTheirFileAndReadBack() {
        // a user who has accepted the terms and set up the app before
        General.disclaimerAccepted = false;
        General.firstStart = false;
        General.acceptedAgbVersion = "v2.0_on_17.03.2025";
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        BookmarkStore.bookmarks = null;
        BookmarkStore.addBookmark(new LatLng(53.55, 9.99), "Harbour");
        BookmarkStore.addBookmark(new LatLng(52.37, 4.89), "Lock");

        BookmarkStore.bookmarks = null;
        BookmarkStore.loadBookmarks();
        assertEquals(2, BookmarkStore.bookmarks.size());
        assertEquals("Lock", BookmarkStore.bookmarks.get(1).getTitle());
        assertEquals(52.37, BookmarkStore.bookmarks.get(1).getPosition().latitude, 1e-9);
    }
}
