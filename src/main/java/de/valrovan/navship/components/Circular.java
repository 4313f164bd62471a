/*
 * Draws concentric circles on a GoogleMap around one position, and moves or removes them together.
 * generate must run before update or remove, because both walk the list it creates. After remove
 * the list is null until generate runs again.
 */
package de.valrovan.navship.components;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Circular {

    private final GoogleMap map;
    private ArrayList<Circle> circles;
    private LatLng pos;

    public Circular(GoogleMap map, LatLng pos) {
        this.map = map;
        this.pos = pos;
    }

    public void generate(int count, int suingFactor) {
        circles = new ArrayList<>();
        // Without a map the list stays empty, so update and remove have nothing to touch.
        if (this.map == null) {
            return;
        }
        for (int i = 1; i <= count; i++) {
            // Circle i has radius suingFactor × i and a stroke 0.2 thinner than the previous one.
            // With count 3 and factor 100, the radii are 100, 200 and 300, and the widths are 4.8,
            // 4.6 and 4.4.
            Circle circle = this.map.addCircle(new CircleOptions()
                    .center(pos)
                    .radius(suingFactor * i)
                    .strokeColor(Color.BLACK)
                    .strokeWidth(5.0f - i * 0.2f)
                    .fillColor(0x0FFFFFFF));
            circles.add(circle);
        }
    }

    public void update(LatLng pos) {
        this.pos = pos;
        for (Circle circle : circles) {
            circle.setCenter(pos);
        }
    }

    public void remove() {
        for (Circle circle : circles) {
            circle.remove();
        }
        circles = null;
    }
}
