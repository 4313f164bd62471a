// Stand-in for play-services-maps' UiSettings: keeps the switches that the app sets.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean mapToolbarEnabled = true;
    private boolean zoomControlsEnabled;
    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;

    /**
     * The setters only store the flag here, and nothing on screen changes, unlike the real class.
     */
    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGesturesEnabled = enabled; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGesturesEnabled = enabled; }

    public boolean isCompassEnabled() { return compassEnabled; }
    public boolean isMapToolbarEnabled() { return mapToolbarEnabled; }
    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
    public boolean isRotateGesturesEnabled() { return rotateGesturesEnabled; }
    public boolean isTiltGesturesEnabled() { return tiltGesturesEnabled; }
}
