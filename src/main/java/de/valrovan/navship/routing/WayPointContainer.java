/*
 * Wraps a package-built list of waypoints and returns that same list instance from getWaypoints.
 */
package de.valrovan.navship.routing;

import java.util.ArrayList;

public class WayPointContainer {
    private final ArrayList<WayPoint> waypoints;

    public ArrayList<WayPoint> getWaypoints() {
        return waypoints;
    }

    WayPointContainer(ArrayList<WayPoint> waypoints) {
        this.waypoints = waypoints;
    }
}
