package app.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;

/**
 * One kind of the map's points (berths, bridges, locks, ...) clustered on the map, with the item
 * that is highlighted or selected. Each change is drawn at the next re-clustering (refresh).
 */
public class ClusterLayer<T extends ClusterItem> extends ClusterManager<T> {

    private T highlighted;
    private T selected;

    public ClusterLayer(Context context, GoogleMap map, MarkerManager markerManager) {
        super(context, map, markerManager);
    }

    public void add(T item) {
        addItem(item);
    }

    public void addMarker(T item) {
        addItem(item);
    }

    public boolean contains(T item) {
        return getAlgorithm().getItems().contains(item);
    }

    public boolean hasMarker(T item) {
        return contains(item);
    }

    public void clear() {
        clearItems();
    }

    public void clearMarkers() {
        clearItems();
    }

    public void refresh() {
        cluster();
    }

    public void redraw() {
        cluster();
    }

    /** Takes every item and marker of this layer off the map. */
    public void release() {
        clearItems();
        getMarkerCollection().clear();
        getClusterMarkerCollection().clear();
    }

    public void highlight(T item) {
        highlighted = item;
        cluster();
    }

    public void clearHighlight() {
        highlighted = null;
        cluster();
    }

    public boolean isHighlighted(T item) {
        return highlighted != null && highlighted.equals(item);
    }

    public void select(T item) {
        selected = item;
        cluster();
    }

    public void clearSelection() {
        selected = null;
        cluster();
    }

    public boolean isSelected(T item) {
        return selected != null && selected.equals(item);
    }
}
