/*
 * Minimal cluster item holding a name and a position. Title, snippet and z-index all return null,
 * so the name is not exposed through ClusterItem.
 */
package app.map;

import com.google.maps.android.clustering.ClusterItem;

import com.google.android.gms.maps.model.LatLng;

public class SimpleMarker implements ClusterItem {
    public LatLng position;
    public String name;

    public SimpleMarker(String d, LatLng p) {
        this.name = d;
        this.position = p;
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public LatLng getPosition() {
        return this.position;
    }

    @Override
    public String getTitle() {
        return null;
    }
}
