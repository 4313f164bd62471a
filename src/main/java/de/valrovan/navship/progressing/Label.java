/*
 * Clustering item that carries a text and a position. Title, snippet and z-index all return null,
 * so the clustering library receives only the position.
 */
package de.valrovan.navship.progressing;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class Label implements ClusterItem  {
    public String text;
    public LatLng pos;

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    public Label(String text, LatLng pos) {
        this.text = text;
        this.pos = pos;
    }

    @Override
    public LatLng getPosition() {
        return pos;
    }
}
