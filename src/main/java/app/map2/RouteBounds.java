package app.map2;

/**
 * Holds the route that was passed in, whether or not its bounds can be scanned.
 */
public class RouteBounds {
    private Route route;

    public RouteBounds(Route route) {

        this.route = route;
        // A null route, or one with fewer than two points, skips the scan.
        if (route != null && route.getPoints() != null &&
                route.getPoints().size() > 1) {

            // The bounds are computed here but not kept.
            double southLat = route.getPoints().get(0).getPosition().f;
            double northLat = southLat;

            double westLon = route.getPoints().get(0).getPosition().g;
            double eastLon = westLon;

            // Starts at index 1 because point 0 seeds all four extremes.
            for (int i = 1; i < route.getPoints().size(); i++) {

                if (southLat > route.getPoints().get(i).getPosition().f) {
                    southLat = route.getPoints().get(i).getPosition().f;
                }
                if (northLat < route.getPoints().get(i).getPosition().f) {
                    northLat = route.getPoints().get(i).getPosition().f;
                }
                if (westLon > route.getPoints().get(i).getPosition().g) {
                    westLon = route.getPoints().get(i).getPosition().g;
                }
                if (eastLon < route.getPoints().get(i).getPosition().g) {
                    eastLon = route.getPoints().get(i).getPosition().g;
                }
            }
        }
    }
    public Route getRoute() {
        return this.route;
    }
}
