package app.map2;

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
public class TrackTest {

    @Test
    public void recordedTrackSkipsItsGapAndIsReadBackFromItsFile() {
        General.disclaimerAccepted = false;
        General.firstStart = false;
        General.acceptedAgbVersion = "v2.0_on_17.03.2025";
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        Track track = new Track(activity.mapView);
        track.setTitle("Elbe");
        track.addPoint(new LatLng(53.540, 9.980), "start", false, true);
        track.addPoint(new LatLng(53.550, 9.980), "", false, true);
        track.addPoint(null, "", true, true);
        track.addPoint(new LatLng(53.560, 9.980), "", false, true);
        track.addPoint(new LatLng(53.570, 9.980), "end", false, true);
        // two legs of 0.01 degrees latitude, about 1112 m each; the gap adds nothing
        assertEquals(2224, track.getTotalDistance(), 5);

        track.save();
        Track loaded = Track.loadTrack(track.getFileName(), false);
        assertEquals("Elbe", loaded.getTitle());
        assertEquals(5, loaded.getPoints().size());
        assertEquals(track.getTotalDistance(), loaded.getTotalDistance(), 1);
    }
}
