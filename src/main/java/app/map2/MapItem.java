/*
 * Wraps a Route with an optional map position and Marker; release() removes the marker from the
 * map when one was set and clears the position, but keeps the route.
 */
package app.map2;

import com.google.android.gms.maps.model.Marker;

import com.google.android.gms.maps.model.LatLng;

public class MapItem {

    private Route item;
    private LatLng position;
    private Marker listener;

    public MapItem(Route route){
        item = route;
        position = null;
    }



    LatLng getPosition() {
        return position;
    }


    public Route getItem(){
        return this.item;
    }

    public void setListener(Marker listener){
        this.listener = listener;
    }

    void setPosition(LatLng position) {
        this.position = position;
    }

    public void release(){
        if(listener != null){
            this.listener.remove();
        }

        position = null;
    }
}
