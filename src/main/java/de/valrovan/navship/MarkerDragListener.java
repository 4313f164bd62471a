/*
 * Drag listener tied to the activity. The start, move and end of a marker drag are all accepted
 * without any action.
 */
package de.valrovan.navship;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;


class MarkerDragListener implements GoogleMap.OnMarkerDragListener {
    final MainActivity activity;

    MarkerDragListener(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
    }

}
