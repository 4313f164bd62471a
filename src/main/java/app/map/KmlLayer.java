package app.map;

import app.kml.KmlSource;

import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Pairs a KML source with its bounds. ready starts false and changes only through setReady.
 */
public class KmlLayer {
    public LatLngBounds bounds;
    private KmlSource source;
    private boolean ready = false;
    
    public KmlLayer(KmlSource src) {
        source = src;
    }

    public KmlSource getSource() {
        return source;
    }

    public boolean isReady() {
        return ready;
    }

    public void setBounds(LatLngBounds value) {
        bounds = value;
    }
    public void setReady(boolean value) {
        ready = value;
    }
}
