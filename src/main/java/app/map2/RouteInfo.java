/*
 * Plain holder for a route's label, summary, source, ratio and timestamp.
 */
package app.map2;

public class RouteInfo {
    public String label;
    public String summary;
    public String source;
    double ratio;

    public long timestamp;
}
