// Stand-in for play-services-maps' GroundOverlay: an image laid on the map, kept by the
// GoogleMap stand-in.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class GroundOverlay {
    private static int count;
    private final GoogleMap map;
    private final String id = "go" + count++;
    private BitmapDescriptor image;
    private LatLng position;
    private float width;
    private float height;
    private float bearing;
    private float zIndex;
    private boolean visible;
    private float transparency;
    private Object tag;

    public GroundOverlay(GoogleMap map, GroundOverlayOptions options) {
        this.map = map;
        image = options.getImage();
        position = options.getLocation();
        width = options.getWidth();
        height = options.getHeight();
        bearing = options.getBearing();
        zIndex = options.getZIndex();
        visible = options.isVisible();
        transparency = options.getTransparency();
    }

    public String getId() { return id; }
    public LatLng getPosition() { return position; }
    public void setPosition(LatLng position) { this.position = position; }
    public void setImage(BitmapDescriptor image) { this.image = image; }
    public float getWidth() { return width; }
    /**
     * Gives the stored height, which is -1 after a width-only position; the real overlay derives
     * it from the image's proportions.
     */
    public float getHeight() { return height; }
    /**
     * Height stays as it was; the real overlay rescales it from the image.
     */
    public void setDimensions(float width) { this.width = width; }
    public void setDimensions(float width, float height) { this.width = width; this.height = height; }
    public float getBearing() { return bearing; }
    public void setBearing(float bearing) { this.bearing = bearing; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public float getTransparency() { return transparency; }
    public void setTransparency(float transparency) { this.transparency = transparency; }
    public Object getTag() { return tag; }
    public void setTag(Object tag) { this.tag = tag; }

    public void remove() {
        map.groundOverlays.remove(this);
    }
}
