// Stand-in for play-services-maps' GroundOverlayOptions.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    private BitmapDescriptor image;
    private LatLng location;
    private float width;
    private float height = -1f;
    private LatLngBounds bounds;
    private float bearing;
    private float anchorU = 0.5f;
    private float anchorV = 0.5f;
    private float zIndex;
    private boolean visible = true;
    private boolean clickable;
    private float transparency;

    public GroundOverlayOptions image(BitmapDescriptor image) { this.image = image; return this; }
    public GroundOverlayOptions position(LatLng location, float width) { return position(location, width, -1f); }
    /**
     * There are no checks here; the real method throws if bounds were already set or the width is
     * negative.
     */
    public GroundOverlayOptions position(LatLng location, float width, float height) {
        this.location = location;
        this.width = width;
        this.height = height;
        return this;
    }
    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) { this.bounds = bounds; return this; }
    public GroundOverlayOptions bearing(float bearing) { this.bearing = bearing; return this; }
    public GroundOverlayOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public GroundOverlayOptions zIndex(float zIndex) { this.zIndex = zIndex; return this; }
    public GroundOverlayOptions visible(boolean visible) { this.visible = visible; return this; }
    public GroundOverlayOptions clickable(boolean clickable) { this.clickable = clickable; return this; }
    public GroundOverlayOptions transparency(float transparency) { this.transparency = transparency; return this; }

    public BitmapDescriptor getImage() { return image; }
    /**
     * Falls back to the bounds' centre, which the real getter does not do.
     */
    public LatLng getLocation() { return location != null ? location : bounds != null ? bounds.getCenter() : null; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public LatLngBounds getBounds() { return bounds; }
    public float getBearing() { return bearing; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public float getZIndex() { return zIndex; }
    public boolean isVisible() { return visible; }
    public boolean isClickable() { return clickable; }
    public float getTransparency() { return transparency; }
}
