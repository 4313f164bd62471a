package panels;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The boat's outline on the map at its true size: a hull of the given width and length in centimetres,
 * bow to the north, centred on the boat's position.
 */
public class ListPanel {

    private final GoogleMap map;
    private LatLng position;
    private int width;
    private int length;
    private Polygon hull;

    public ListPanel(GoogleMap map, LatLng position) {
        this.map = map;
        this.position = position;
    }

    public void show(int width, int length) {
        this.width = width;
        this.length = length;
        remove();
        hull = map.addPolygon(new PolygonOptions().addAll(outline()).strokeColor(Color.DKGRAY).strokeWidth(2f)
                .fillColor(Color.argb(96, 255, 255, 255)).zIndex(9000f));
    }

    public void moveTo(LatLng position) {
        this.position = position;
        if (hull != null) {
            hull.setPoints(outline());
        }
    }

    public void remove() {
        if (hull != null) {
            hull.remove();
            hull = null;
        }
    }

    /** Stern corners, the widest points a quarter of the length from the bow, and the bow. */
    private List<LatLng> outline() {
        double halfWidth = width / 200.0;
        double halfLength = length / 200.0;
        LatLng stern = SphericalUtil.computeOffset(position, halfLength, 180);
        LatLng beam = SphericalUtil.computeOffset(position, halfLength / 2, 0);
        List<LatLng> points = new ArrayList<>();
        points.add(SphericalUtil.computeOffset(stern, halfWidth, 270));
        points.add(SphericalUtil.computeOffset(beam, halfWidth, 270));
        points.add(SphericalUtil.computeOffset(position, halfLength, 0));
        points.add(SphericalUtil.computeOffset(beam, halfWidth, 90));
        points.add(SphericalUtil.computeOffset(stern, halfWidth, 90));
        return points;
    }
}
