package de.valrovan.navship;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;


/**
 * Every callback is empty, so registering this listener adds no behaviour.
 */
class MarkerDragListener implements GoogleMap.k_2{
    final MainActivity activity;

    MarkerDragListener(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void c(Marker marker) {
    }

    @Override
    public void g(Marker marker) {
    }

    @Override
    public void j(Marker marker) {
    }

}
