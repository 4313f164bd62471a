/*
 * Mutable record of a route's time, name, two change strings and package-visible distance.
 */
package de.valrovan.navship.routing;

public class RouteInformation {
    public long time;
    public String name, firstChanged, lastChanged;
    double distance;
}
