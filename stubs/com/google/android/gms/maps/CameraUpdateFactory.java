// Stand-in for play-services-maps' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate((map, current) -> position);
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate((map, current) -> new CameraPosition(target, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate((map, current) -> new CameraPosition(target, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1f);
    }

    public static CameraUpdate zoomBy(float amount) {
        return new CameraUpdate((map, current) -> new CameraPosition(current.target, current.zoom + amount, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((map, current) -> new CameraPosition(current.target, zoom, current.tilt, current.bearing));
    }

    /** The camera that shows the bounds, with the padding in pixels on each side, in the map view. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Before the map view is laid out, this falls back to the screen's size (see getViewSize).
        // The real map instead throws IllegalStateException for this update until layout.
        return new CameraUpdate((map, current) -> fit(map, bounds, map.getViewSize()[0], map.getViewSize()[1], padding));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((map, current) -> fit(map, bounds, width, height, padding));
    }

    private static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        double[] sw = Projection.mercator(bounds.southwest);
        double[] ne = Projection.mercator(bounds.northeast);
        double dx = ne[0] - sw[0];
        if (dx < 0) dx += 1;
        double dy = Math.abs(sw[1] - ne[1]);
        double fitX = Math.max(1, width - 2 * padding) / (dx * Projection.worldSize(0, map.getDensity()));
        double fitY = Math.max(1, height - 2 * padding) / (dy * Projection.worldSize(0, map.getDensity()));
        float zoom = (float) (Math.log(Math.min(fitX, fitY)) / Math.log(2));
        LatLng centre = Projection.fromMercator(sw[0] + dx / 2, (sw[1] + ne[1]) / 2);
        return new CameraPosition(centre, Math.min(zoom, 21f), 0f, 0f);
    }
}
