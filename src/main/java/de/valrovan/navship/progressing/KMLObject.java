/*
 * Wraps a KML layer together with optional bounds and a visibility flag. The flag is only stored
 * and is not applied to the layer. contains stays false until bounds are set.
 */
package de.valrovan.navship.progressing;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.data.kml.KmlLayer;

public class KMLObject {
    public LatLngBounds bounds;

    private KmlLayer layer;
    private boolean visible = false;

    public KMLObject(KmlLayer layer) {
        this.layer = layer;
    }

    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean contains(LatLng point) {
        return bounds != null && bounds.contains(point);
    }

    public KmlLayer getLayer() {
        return layer;
    }

    public void setLayer(KmlLayer layer) {
        this.layer = layer;
    }
}
