/*
 * Round-trips bookmarks through BookmarkStore's file. Two bookmarks are added, the in-memory list
 * is dropped, and loading must rebuild both in their original order.
 */
package app.map;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.ReturningUser;

@RunWith(RobolectricTestRunner.class)
public class BookmarkStoreTest {

    @Test
    public void bookmarksAreKeptInTheirFileAndReadBack() {
        ReturningUser.start();

        BookmarkStore.bookmarks = null;
        BookmarkStore.addBookmark(new LatLng(53.55, 9.99), "Harbour");
        BookmarkStore.addBookmark(new LatLng(52.37, 4.89), "Lock");

        // Nulling the static list makes loadBookmarks read what addBookmark wrote, not the list
        // still held in memory.
        BookmarkStore.bookmarks = null;
        BookmarkStore.loadBookmarks();
        assertEquals(2, BookmarkStore.bookmarks.size());
        assertEquals("Lock", BookmarkStore.bookmarks.get(1).getTitle());
        assertEquals(52.37, BookmarkStore.bookmarks.get(1).getPosition().latitude, 1e-9);
    }
}
