// Stand-in for play-services-maps' Projection: screen points and coordinates of the map view
// follow from the camera and the view's size by Web Mercator (bearing and tilt left aside).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final GoogleMap map;
    private final CameraPosition camera;

    Projection(GoogleMap map, CameraPosition camera) {
        this.map = map;
        this.camera = camera;
    }

    /** Size of the world in pixels at a zoom level: 256 dp at zoom 0. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Mercator x and y of a coordinate, each from 0 to 1. */
    static double[] mercator(LatLng point) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, point.latitude))));
        return new double[]{(point.longitude + 180.0) / 360.0,
                0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    static LatLng fromMercator(double x, double y) {
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(lat, x * 360.0 - 180.0);
    }

    private double[] centre() {
        int[] size = map.getViewSize();
        int[] pad = map.padding;
        return new double[]{pad[0] + (size[0] - pad[0] - pad[2]) / 2.0, pad[1] + (size[1] - pad[1] - pad[3]) / 2.0};
    }

    public Point toScreenLocation(LatLng location) {
        double world = worldSize(camera.zoom, map.getDensity());
        double[] p = mercator(location);
        double[] t = mercator(camera.target);
        double[] c = centre();
        return new Point((int) Math.round(c[0] + (p[0] - t[0]) * world), (int) Math.round(c[1] + (p[1] - t[1]) * world));
    }

    public LatLng fromScreenLocation(Point point) {
        double world = worldSize(camera.zoom, map.getDensity());
        double[] t = mercator(camera.target);
        double[] c = centre();
        return fromMercator(t[0] + (point.x - c[0]) / world, t[1] + (point.y - c[1]) / world);
    }

    public VisibleRegion getVisibleRegion() {
        int[] size = map.getViewSize();
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(size[0], 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, size[1]));
        LatLng nearRight = fromScreenLocation(new Point(size[0], size[1]));
        LatLngBounds bounds = LatLngBounds.builder().include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
