/*
 * Wraps a maps-utils KmlLayer together with bounds and a ready flag. Callers set both; the class
 * only stores them, and ready starts false.
 */
package app.map;


import com.google.android.gms.maps.model.LatLngBounds;

public class KmlLayer {
    public LatLngBounds bounds;
    private com.google.maps.android.data.kml.KmlLayer source;
    private boolean ready = false;
    
    public KmlLayer(com.google.maps.android.data.kml.KmlLayer src) {
        source = src;
    }

    public com.google.maps.android.data.kml.KmlLayer getSource() {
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
