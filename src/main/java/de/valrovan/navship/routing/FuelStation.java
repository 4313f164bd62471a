package de.valrovan.navship.routing;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * This class describes the fuel stations waypoints
 */
public class FuelStation {

    private Marker marker;
    private final LatLng coordinate;

    /**
     * Constructor of Fuelstation
     */
    public FuelStation(final LatLng coordinate) {
        this.coordinate = coordinate;
    }

    /**
     * Removes the map marker of this fuelstation
     */
    public void vanish() {
        if (this.marker != null) {
            this.marker.remove();
        }
    }

    /**
     * Dis-/appears marker of fuelstation
     */
    public void show(final boolean visibility) {
        if (this.marker != null) {
            this.marker.setVisible(visibility);
        }
    }

    public LatLng getCoordinate() {
        return this.coordinate;
    }

    /**
     * Save the map marker of this
     */
    public void setMarker(final Marker marker) {
        if (this.marker != null) {
            vanish();
        }
        this.marker = marker;
    }

    /**
     * Simple getter for marker
     */
    public Marker getMarker() {
        return marker;
    }
}
