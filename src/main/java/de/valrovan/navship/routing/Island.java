/*
 * Holds one Route that can be read or replaced. The constructor also walks the route's waypoints,
 * starting minimum and maximum latitude and longitude from the first waypoint and widening them
 * with each later one.
 */
package de.valrovan.navship.routing;

public class Island {

    private Route route;
    
    public Island(Route r){
        route = r;
        
        // The scan runs only for a non-null route with at least two waypoints; a null route or a
        // shorter list is still stored as given.
        if(route != null && route.getWaypoints() != null && route.getWaypoints().size() > 1){
            
            double latMin = route.getWaypoints().get(0).getCoordinate().latitude;
            double lonMin = route.getWaypoints().get(0).getCoordinate().longitude;
            
            double latMax = route.getWaypoints().get(0).getCoordinate().latitude;
            double lonMax = route.getWaypoints().get(0).getCoordinate().longitude;
            
            // Starts at index 1 because index 0 already set all four extremes, e.g. latitudes
            // 53.1, 52.8, 53.4 end with minimum 52.8 and maximum 53.4.
            for(int i=1;i<route.getWaypoints().size();i++){
                
                if(latMin > route.getWaypoints().get(i).getCoordinate().latitude){
                    latMin = route.getWaypoints().get(i).getCoordinate().latitude;
                }
                if(latMax < route.getWaypoints().get(i).getCoordinate().latitude){
                    latMax = route.getWaypoints().get(i).getCoordinate().latitude;
                }
                
                if(lonMin > route.getWaypoints().get(i).getCoordinate().longitude){
                    lonMin = route.getWaypoints().get(i).getCoordinate().longitude;
                }
                if(lonMax < route.getWaypoints().get(i).getCoordinate().longitude){
                    lonMax = route.getWaypoints().get(i).getCoordinate().longitude;
                }
            }
            
        }
    }
    
    public Route getRoute() {
        return route;
    }
    public void setRoute(Route r) {
        this.route = r;
    }
}
