/*
 * Grid index that groups map items into whole-degree cells of latitude and longitude, stored in a
 * SparseArray, and also keeps every item in one flat list. insert places an item in the cell of
 * its coordinates. query gathers the 3×3 block of cells around a point, and queryBounds merges
 * such queries at five points of a box. Results are whole cell contents, so Route still tests
 * exact bounds on them.
 */
package app.map;

import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class SpatialIndex {


    private final ArrayList items = new ArrayList();
    private final SparseArray buckets = new SparseArray();

    SpatialIndex() {
    }

    // one cell per whole degree of latitude and longitude
    private int cellKey(final float lat, final float lon) {
        // Example: latitude 53.5 and longitude 10.0 give row 143 and column 190, so the key is
        // 1000000 + 143 + 190000 = 1190143. Rows stay below 1000, so keys never collide.
        final int row = (int) Math.floor((lat + 90.0F) * 1.00F);
        final int col = (int) Math.floor((lon + 180.0F) * 1.00F);
        return 1000000 + row + 1000 * col;
    }

    private int[] neighbourCells(final float lat, final float lon) {
        // Neighbours lie ±1 away by row, ±1000 by column and ±999 or ±1001 diagonally.
        final int center = cellKey(lat, lon);
        // 3x3 grid
        return new int[]{center, center + 1, center - 1, center + 1000, center - 1000,
                center + 1001, center - 1001, center - 999, center + 999};
    }

    public ArrayList query(final float lat, final float lon) {
        final ArrayList results = new ArrayList();
        for (int key : neighbourCells(lat, lon)) {
            final TileBucket bucket = (TileBucket) buckets.get(key);
            if (bucket != null && bucket.entries != null) {
                results.addAll(bucket.entries);
            }
        }
        return results;
    }

    /**
     * Returns the internal list itself, holding items in insertion order.
     */
    public ArrayList getItems() {
        return items;
    }

    /**
     * Matches ignoring case, in either direction: "ham" finds "Hamburg", and so does "hamburg
     * port". Only PointRecord items are searched.
     */
    public ArrayList searchByName(String nef) {
        // An empty query matches every PointRecord, because every name contains the empty string.
        nef = nef.toLowerCase();
        final ArrayList places = new ArrayList();
        for (final Object item : items) {
            if (item instanceof PointRecord) {
                final PointRecord city = (PointRecord) item;
                String cname = city.name.toLowerCase();
                if (cname.equalsIgnoreCase(nef) || nef.contains(cname) || cname.contains(nef)) {
                    places.add(city);
                }
            }
        }
        return places;
    }

    /**
     * Samples the four corners and the centre, each covering its 3×3 cell block, so only cells
     * near those five points are searched.
     */
    public ArrayList queryBounds(final LatLngBounds bounds) {
        final ArrayList results = new ArrayList();
        final ArrayList points = new ArrayList();
        points.add(new LatLng(bounds.northeast.latitude, bounds.northeast.longitude));
        points.add(new LatLng(bounds.southwest.latitude, bounds.southwest.longitude));
        points.add(new LatLng(bounds.southwest.latitude, bounds.northeast.longitude));
        points.add(new LatLng(bounds.northeast.latitude, bounds.southwest.longitude));
        points.add(bounds.getCenter());
        try {
            for (final Object o : points) {
                final ArrayList category = query((float) ((LatLng) o).latitude, (float) ((LatLng) o).longitude);
                if (!category.isEmpty()) {
                    for (final Object o2 : category) {
                        // Neighbouring blocks overlap, so repeated items are dropped with a linear
                        // contains check.
                        if (!results.contains(o2)) {
                            results.add(o2);
                        }
                    }
                }
            }
        } catch (final Exception e1) {
            e1.printStackTrace();
        }
        return results;
    }

    /**
     * Every item goes into both the flat list and its cell bucket; a cell gets its bucket on the
     * first insert there.
     */
    void insert(final float lat, final float lon, final Object item) {
        final int key = cellKey(lat, lon);
        final TileBucket bucket = (TileBucket) buckets.get(key);
        if (bucket != null) {
            bucket.entries.add(item);
            items.add(item);
        } else {
            final TileBucket bucket2 = new TileBucket();
            bucket2.entries = new ArrayList();
            bucket2.entries.add(item);
            items.add(item);
            buckets.put(key, bucket2);
        }
    }

}
