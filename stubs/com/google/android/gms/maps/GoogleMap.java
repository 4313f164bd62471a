// Stand-in for play-services-maps' GoogleMap (the map renderer, which needs Google Play services
// and is not run here). It keeps what is added to the map, its camera, type, style and padding,
// and calls the listeners set on it when an event is raised through it. It draws nothing.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnInfoWindowLongClickListener { void onInfoWindowLongClick(Marker marker); }
    public interface OnPolygonClickListener { void onPolygonClick(Polygon polygon); }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
    public interface OnCircleClickListener { void onCircleClick(Circle circle); }
    public interface OnGroundOverlayClickListener { void onGroundOverlayClick(GroundOverlay groundOverlay); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }
    public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

    private final View host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    public final List<Marker> markers = new ArrayList<>();
    public final List<Polyline> polylines = new ArrayList<>();
    public final List<Polygon> polygons = new ArrayList<>();
    public final List<Circle> circles = new ArrayList<>();
    public final List<GroundOverlay> groundOverlays = new ArrayList<>();
    public final List<TileOverlay> tileOverlays = new ArrayList<>();
    private final ExecutorService tileRequests = Executors.newSingleThreadExecutor();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions style;
    private float minZoom = 2f;
    private float maxZoom = 21f;
    final int[] padding = new int[4];
    private boolean indoorEnabled = true;
    private boolean buildingsEnabled = true;

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnMarkerDragListener markerDragListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private OnPolygonClickListener polygonClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnCircleClickListener circleClickListener;
    private OnGroundOverlayClickListener groundOverlayClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(View host) {
        this.host = host;
    }

    /** The size of the map view in pixels; the screen's while the view is not laid out. */
    int[] getViewSize() {
        if (host != null && host.getWidth() > 0 && host.getHeight() > 0) {
            return new int[]{host.getWidth(), host.getHeight()};
        }
        DisplayMetrics metrics = host != null ? host.getResources().getDisplayMetrics() : null;
        return metrics != null ? new int[]{metrics.widthPixels, metrics.heightPixels} : new int[]{1080, 1920};
    }

    float getDensity() {
        return host != null ? host.getResources().getDisplayMetrics().density : 1f;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(this, options);
        circles.add(circle);
        return circle;
    }

    public final GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(this, options);
        groundOverlays.add(overlay);
        return overlay;
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public final void clear() {
        markers.clear();
        polylines.clear();
        polygons.clear();
        circles.clear();
        groundOverlays.clear();
        tileOverlays.clear();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final Projection getProjection() {
        return new Projection(this, camera);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void moveCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /** The camera is at its target at once; the listeners hear of the move when the main loop runs. */
    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition next = update.apply(this, camera);
        camera = new CameraPosition(next.target, clampZoom(next.zoom), next.tilt, next.bearing);
        // durationMs is ignored, and the callback only ever gets onFinish, never onCancel. The
        // real map animates over the duration and cancels an animation that another camera change
        // interrupts.
        handler.post(() -> {
            if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
            if (callback != null) callback.onFinish();
            if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            requestTiles();
        });
    }

    /**
     * The renderer's part for tiles, and no more: once the camera settles, each visible tile
     * overlay's provider is asked, off the main thread, for the tiles that the camera shows (at
     * most 64), and the overlay keeps what it answered.
     */
    private void requestTiles() {
        LatLngBounds shown = getProjection().getVisibleRegion().latLngBounds;
        int zoom = Math.max(0, (int) Math.floor(camera.zoom));
        int n = 1 << zoom;
        double[] farLeft = Projection.mercator(new LatLng(shown.northeast.latitude, shown.southwest.longitude));
        double[] nearRight = Projection.mercator(new LatLng(shown.southwest.latitude, shown.northeast.longitude));
        int left = tile(farLeft[0], n), top = tile(farLeft[1], n);
        int right = tile(nearRight[0], n), bottom = tile(nearRight[1], n);
        // A view spanning more than 64 tiles gets no tile requests at all here, while the real
        // renderer still fetches the tiles it draws. Example: zoom 3 has 8 by 8 tiles, so a view
        // from tile 0,0 to 7,7 is exactly 64 tiles and is still requested.
        if ((right - left + 1) * (bottom - top + 1) > 64) {
            return;
        }
        for (TileOverlay overlay : new ArrayList<>(tileOverlays)) {
            if (overlay.isVisible() && overlay.getTileProvider() != null) {
                tileRequests.execute(() -> {
                    for (int x = left; x <= right; x++) {
                        for (int y = top; y <= bottom; y++) {
                            overlay.keep(x, y, zoom, overlay.getTileProvider().getTile(x, y, zoom));
                        }
                    }
                });
            }
        }
    }

    /** The tile index of a Mercator coordinate (0 to 1) among n tiles. */
    private static int tile(double mercator, int n) {
        return Math.min(n - 1, Math.max(0, (int) Math.floor(mercator * n)));
    }

    private float clampZoom(float zoom) {
        return Math.max(minZoom, Math.min(maxZoom, zoom));
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    /** Takes the style when its JSON parses, as the renderer does. */
    public boolean setMapStyle(MapStyleOptions style) {
        if (style != null) {
            try {
                new JSONArray(style.getJson());
            } catch (JSONException e) {
                return false;
            }
        }
        this.style = style;
        return true;
    }

    public MapStyleOptions getMapStyle() {
        return style;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = zoom;
        camera = new CameraPosition(camera.target, clampZoom(camera.zoom), camera.tilt, camera.bearing);
    }

    public void resetMinMaxZoomPreference() {
        minZoom = 2f;
        maxZoom = 21f;
    }

    public final float getMaxZoomLevel() {
        // Returns the max zoom preference, which is 21 unless set. The real getMaxZoomLevel
        // reports the highest zoom available at the current camera position for the map type.
        return maxZoom;
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public final boolean setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
        // Always reports success, while the real call can return false when indoor maps could not
        // be enabled on this map.
        return true;
    }

    public final void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    /** Hands over an image of the map view's size; nothing is drawn on it. */
    public final void snapshot(SnapshotReadyCallback callback) {
        int[] size = getViewSize();
        Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public final void setOnMapLongClickListener(OnMapLongClickListener listener) { mapLongClickListener = listener; }
    public final void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }
    public final void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListener = listener; }
    public final void setOnCameraChangeListener(OnCameraChangeListener listener) { cameraChangeListener = listener; }
    public final void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public final void setOnMarkerDragListener(OnMarkerDragListener listener) { markerDragListener = listener; }
    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClickListener = listener; }
    public final void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) { infoWindowLongClickListener = listener; }
    public final void setOnPolygonClickListener(OnPolygonClickListener listener) { polygonClickListener = listener; }
    public final void setOnPolylineClickListener(OnPolylineClickListener listener) { polylineClickListener = listener; }
    public final void setOnCircleClickListener(OnCircleClickListener listener) { circleClickListener = listener; }
    public final void setOnGroundOverlayClickListener(OnGroundOverlayClickListener listener) { groundOverlayClickListener = listener; }

    // Events that the renderer would raise from touches; a run or a test raises them here.

    public void click(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }

    public void longClick(LatLng point) {
        if (mapLongClickListener != null) mapLongClickListener.onMapLongClick(point);
    }

    /** A tap on a marker: without a listener that takes it, the map centres on the marker. */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
        moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    public void dragMarker(Marker marker, LatLng to) {
        // No draggable check is made, and onMarkerDrag fires once. On the real map, a touch drag
        // works only on draggable markers and reports onMarkerDrag repeatedly as the marker moves.
        if (markerDragListener != null) markerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (markerDragListener != null) {
            markerDragListener.onMarkerDrag(marker);
            markerDragListener.onMarkerDragEnd(marker);
        }
    }

    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    public void longClickInfoWindow(Marker marker) {
        if (infoWindowLongClickListener != null) infoWindowLongClickListener.onInfoWindowLongClick(marker);
    }

    public void clickPolygon(Polygon polygon) {
        if (polygonClickListener != null) polygonClickListener.onPolygonClick(polygon);
    }

    public void clickPolyline(Polyline polyline) {
        if (polylineClickListener != null) polylineClickListener.onPolylineClick(polyline);
    }

    public void clickCircle(Circle circle) {
        if (circleClickListener != null) circleClickListener.onCircleClick(circle);
    }

    public void clickGroundOverlay(GroundOverlay overlay) {
        if (groundOverlayClickListener != null) groundOverlayClickListener.onGroundOverlayClick(overlay);
    }
}
