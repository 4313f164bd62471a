/*
 * Immutable cluster item for a waterway crossing; the constructor fixes position, title, snippet
 * and a railway flag, and the getters return them.
 */
package navdata;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A crossing of the waterway: a bridge lintel or a railway level crossing.
 */
public class CrossingMarker implements ClusterItem {

    /**
     * All fields are final, so a moved crossing needs a new marker.
     */
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final boolean railway;

    public CrossingMarker(LatLng position, String title, String snippet, boolean railway) {
        this.position = position;
        this.title = title;
        this.snippet = snippet;
        this.railway = railway;
    }

    public boolean isRailwayCrossing() {
        return railway;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getSnippet() {
        return snippet;
    }

    /**
     * Null means this item sets no z-index of its own.
     */
    @Override
    public Float getZIndex() {
        return null;
    }
}
