/*
 * Indexes objects by one-degree latitude/longitude cells in a SparseArray keyed by an integer cell
 * code, while also keeping every item in one flat list. insert files each item under its cell; get
 * collects the 3x3 block of cells around a point, and getOfBounds runs get at a box's four corners
 * and centre, returning each found item once.
 */
package de.valrovan.navship.progressing;

import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

/**
 * Stores objects on the map as bucket system (key-value pairs),
 * keyed by one-degree latitude/longitude cells
 */
public class OfflineMapBucketSystem {

    private static final int SCALE = 1;
    private static final int OFFSET = 1000;
    private final ArrayList<Object> all = new ArrayList<>();
    private final SparseArray<OfflineMapBucket> buckets = new SparseArray<>();


    OfflineMapBucketSystem() {

    }


    /**
     * The key is 1000000 + floor(lat + 90) + 1000 * floor(lng + 180). For lat 53.5, lng 9.9 that
     * is 1000000 + 143 + 189000 = 1189143. The shifts keep both parts non-negative for valid
     * coordinates, and the latitude part stays below 1000.
     */
    private int getKeyCode(float lat, float lng) {
        return ((1000000) + (SCALE * (int) Math.floor(lat + 90)) + (OFFSET * (SCALE * (int) Math.floor(lng + 180))));
    }


    void insert(float lat, float lng, Object item) {
        int keyCode = getKeyCode(lat, lng);
        OfflineMapBucket newBucket = buckets.get(keyCode);
        if (newBucket != null) {
            newBucket.items.add(item);
            all.add(item);
        } else {
            newBucket = new OfflineMapBucket();
            newBucket.items = new ArrayList<>();
            newBucket.items.add(item);
            all.add(item);
            buckets.put(keyCode, newBucket);
        }
    }


    /**
     * Adding or subtracting SCALE moves one cell in latitude and OFFSET one cell in longitude, so
     * the nine codes are the point's cell and its eight neighbours.
     */
    private int[] getNeighborKeyCodes(float lat, float lng) {
        int[] ret = new int[9];
        ret[0] = getKeyCode(lat, lng);
        ret[1] = ret[0] + SCALE;
        ret[2] = ret[0] - SCALE;

        ret[3] = ret[0] + OFFSET;
        ret[4] = ret[0] - OFFSET;

        ret[5] = ret[0] + OFFSET + SCALE;
        ret[6] = ret[0] - OFFSET - SCALE;

        ret[7] = ret[0] - OFFSET + SCALE;
        ret[8] = ret[0] + OFFSET - SCALE;
        return ret;
    }


    public ArrayList<Object> get(float lat, float lng) {
        ArrayList<Object> result = new ArrayList<>();
        int[] neighbors = getNeighborKeyCodes(lat, lng);
        for (int nKey : neighbors) {
            OfflineMapBucket nB = buckets.get(nKey);
            if (nB != null && nB.items != null) {
                result.addAll(nB.items);
            }
        }
        return result;
    }

    /**
     * Overlapping neighbourhoods return the same item several times; contains filters these,
     * scanning the result list for each item.
     */
    public ArrayList<Object> getOfBounds(LatLngBounds bounds) {
        ArrayList<Object> result = new ArrayList<>();

        ArrayList<LatLng> foundPoints = new ArrayList<>();

        foundPoints.add(new LatLng(bounds.northeast.latitude, bounds.northeast.longitude));
        foundPoints.add(new LatLng(bounds.southwest.latitude, bounds.southwest.longitude));
        foundPoints.add(new LatLng(bounds.southwest.latitude, bounds.northeast.longitude));
        foundPoints.add(new LatLng(bounds.northeast.latitude, bounds.southwest.longitude));

        foundPoints.add(bounds.getCenter());

        ArrayList<Object> items;
        try {
            for (LatLng ll : foundPoints) {
                items = get((float) ll.latitude, (float) ll.longitude);
                if (!items.isEmpty()) {
                    for (Object one : items) {
                        if (!result.contains(one)) {
                            result.add(one);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the internal list itself, in insertion order.
     */
    public ArrayList<Object> getAll() {
        return all;
    }
}
