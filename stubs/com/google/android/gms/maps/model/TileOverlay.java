// Stand-in for play-services-maps' TileOverlay: a tile layer kept by the GoogleMap stand-in, which
// asks its provider for the tiles the camera shows once the camera settles; the overlay keeps them.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TileOverlay {
    private static int count;
    private final GoogleMap map;
    private final String id = "to" + count++;
    private final TileProvider provider;
    private float transparency;
    private float zIndex;
    private boolean visible;
    /** The tiles that the provider answered, by "zoom/x/y"; a null tile stays out. */
    public final Map<String, Tile> tiles = new ConcurrentHashMap<>();

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        provider = options.getTileProvider();
        transparency = options.getTransparency();
        zIndex = options.getZIndex();
        visible = options.isVisible();
    }

    public String getId() { return id; }
    public TileProvider getTileProvider() { return provider; }
    public float getTransparency() { return transparency; }
    public void setTransparency(float transparency) { this.transparency = transparency; }
    public float getZIndex() { return zIndex; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }

    public void clearCache() {
        tiles.clear();
    }

    /** Keeps a tile that the provider answered for this overlay. */
    public void keep(int x, int y, int zoom, Tile tile) {
        if (tile != null) {
            tiles.put(zoom + "/" + x + "/" + y, tile);
        }
    }

    public void remove() {
        map.tileOverlays.remove(this);
    }
}
