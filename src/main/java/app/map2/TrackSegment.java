/*
 * Groups Route items into a segment named after its first route, adding each later item's computed
 * length to a running total that setTotalDistance can overwrite.
 */
package app.map2;

import java.util.ArrayList;

public class TrackSegment {

    private final ArrayList items;
    private double totalDistance;
    private String name;
    private String label;


    public TrackSegment(Route startItem){
        items = new ArrayList();
        items.add(startItem);
        name = startItem.getDisplayName();
    }

    /**
     * The total only grows here, by computeLength(false, false) of each added item.
     */
    public void addItem(Route item){
        items.add(item);
        totalDistance += item.computeLength(false, false);
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
