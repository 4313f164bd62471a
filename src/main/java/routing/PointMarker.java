package routing;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of a route drawn as a marker. setVisible notes whether it is to be shown; refreshAll
 * applies that to the markers of all route points at once.
 */
public class PointMarker {

    private static final List<PointMarker> points = new ArrayList<>();
    private final Marker marker;
    private boolean visible = true;

    public PointMarker(Marker marker) {
        this.marker = marker;
        synchronized (points) {
            points.add(this);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public static void refreshAll() {
        synchronized (points) {
            for (PointMarker point : points) {
                point.marker.setVisible(point.visible);
            }
        }
    }
}
