package app.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;

/**
 * One kind of the map's points (berths, bridges, locks, ...) clustered on the map. Each change is
 * drawn at the next re-clustering.
 */
public class ClusterLayer<T extends ClusterItem> extends ClusterManager<T> {

    public ClusterLayer(Context context, GoogleMap map, MarkerManager markerManager) {
        super(context, map, markerManager);
    }

    // The marker kinds name the same few steps each their own way: putting an item on the layer
    // (add, addMarker, select, highlight), asking for it (contains, hasMarker, isSelected,
    // isHighlighted), taking all items off (clear, clearMarkers, clearSelection, clearHighlight)
    // and drawing the layer anew (refresh, redraw, release).

    public void add(T item) {
        addItem(item);
    }

    public void addMarker(T item) {
        addItem(item);
    }

    public void select(T item) {
        addItem(item);
    }

    public void highlight(T item) {
        addItem(item);
    }

    public boolean contains(T item) {
        return getAlgorithm().getItems().contains(item);
    }

    public boolean hasMarker(T item) {
        return contains(item);
    }

    public boolean isSelected(T item) {
        return contains(item);
    }

    public boolean isHighlighted(T item) {
        return contains(item);
    }

    public void clear() {
        clearItems();
    }

    public void clearMarkers() {
        clearItems();
    }

    public void clearSelection() {
        clearItems();
    }

    public void clearHighlight() {
        clearItems();
    }

    public void refresh() {
        cluster();
    }

    public void redraw() {
        cluster();
    }

    public void release() {
        cluster();
    }
}
