/*
 * Records a five-point track with a gap and checks its length. It then saves the track and reads
 * it back from its file, checking title, points and length. Finally it adds a trailing pause and
 * checks the file still loads.
 */
package app.map2;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.ReturningUser;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    @Test
    public void recordedTrackSkipsItsGapAndIsReadBackFromItsFile() {
        MainActivity activity = ReturningUser.start();

        Track track = new Track(activity.mapView);
        track.setTitle("Elbe");
        track.addPoint(new LatLng(53.540, 9.980), "start", false, true);
        track.addPoint(new LatLng(53.550, 9.980), "", false, true);
        // A null position with the third argument true is the gap. It counts as a point but adds
        // no distance.
        track.addPoint(null, "", true, true);
        track.addPoint(new LatLng(53.560, 9.980), "", false, true);
        track.addPoint(new LatLng(53.570, 9.980), "end", false, true);
        // two legs of 0.01 degrees latitude, about 1112 m each; the gap adds nothing
        assertEquals(2224, track.getTotalDistance(), 5);

        track.save();
        Track loaded = Track.loadTrack(track.getFileName(), false);
        assertEquals("Elbe", loaded.getTitle());
        // Five points are read back, the gap included.
        assertEquals(5, loaded.getPoints().size());
        assertEquals(track.getTotalDistance(), loaded.getTotalDistance(), 1);
        // Index 4 is the last point, at 53.57.
        assertEquals(53.57, ((LatLng) loaded.getPoints().get(4)).latitude, 1e-9);

        // a track paused at its end, as an autosave during a pause writes it, still loads whole
        track.addPoint(null, "", true, true);
        track.save();
        // The trailing pause makes six points, and loading keeps all six instead of failing on a
        // track that ends in a gap.
        assertEquals(6, Track.loadTrack(track.getFileName(), false).getPoints().size());
    }
}
