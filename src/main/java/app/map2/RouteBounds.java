/*
 * Keeps a route and, when it has at least two points, finds the smallest and largest latitude and
 * longitude across its points.
 */
package app.map2;

public class RouteBounds {
    private Route route;

    public RouteBounds(Route route) {

        this.route = route;
        // With a null route, null points or a single point the scan is skipped.
        if (route != null && route.getPoints() != null &&
                route.getPoints().size() > 1) {

            // The bounds are computed here but not kept.
            double southLat = ((NavPoint) route.getPoints().get(0)).getPosition().latitude;
            double northLat = southLat;

            double westLon = ((NavPoint) route.getPoints().get(0)).getPosition().longitude;
            double eastLon = westLon;

            // Starts from the first point's coordinates and widens the four extremes with each
            // later point, casting each entry to NavPoint.
            for (int i = 1; i < route.getPoints().size(); i++) {

                if (southLat > ((NavPoint) route.getPoints().get(i)).getPosition().latitude) {
                    southLat = ((NavPoint) route.getPoints().get(i)).getPosition().latitude;
                }
                if (northLat < ((NavPoint) route.getPoints().get(i)).getPosition().latitude) {
                    northLat = ((NavPoint) route.getPoints().get(i)).getPosition().latitude;
                }
                if (westLon > ((NavPoint) route.getPoints().get(i)).getPosition().longitude) {
                    westLon = ((NavPoint) route.getPoints().get(i)).getPosition().longitude;
                }
                if (eastLon < ((NavPoint) route.getPoints().get(i)).getPosition().longitude) {
                    eastLon = ((NavPoint) route.getPoints().get(i)).getPosition().longitude;
                }
            }
        }
    }
    public Route getRoute() {
        return this.route;
    }
}
