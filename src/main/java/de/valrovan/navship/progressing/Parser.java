/*
 * Converts between the app's route data and text formats. parseAll reads a route stream record by
 * record into Route objects with doubly linked WayPoints, and can register each route's first and
 * last point in the activity's connectables list; the tag part of each point line is parsed on
 * background tasks. exportToGPX writes a Track or a Route as a GPX 1.1 document, and parseGPXFile
 * reads coordinates back from GPX lines. A weakly held MainActivity set through updateActivity is
 * shared by these methods, and the ID counters and lastValueTag persist across calls.
 */
package de.valrovan.navship.progressing;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.routing.Country;
import de.valrovan.navship.routing.Floodgate;
import de.valrovan.navship.routing.Route;
import de.valrovan.navship.routing.RouteSystem;
import de.valrovan.navship.routing.Track;
import de.valrovan.navship.routing.WayPoint;
import de.valrovan.navship.routing.Weir;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

public class Parser {
    public static int REQUEST_CODE_GPX_SHARE = 9024;
    /**
     * Waypoint sequence number shared by every parseAll call; the post-increment gives the very
     * first point -1, then 0, 1 and so on.
     */
    private static int counter = -1;
    /**
     * Route ID counter, also shared across parseAll calls and not reset here.
     */
    private static int routeCounter;
    public static int ROUTE_BETWEEN_POINT_MAX_DISTANCE = 100;
    /**
     * Held weakly so this static field doesn't keep a destroyed activity alive; the export methods
     * dereference it without checking, so updateActivity must have been called with a live
     * activity first.
     */
    private static WeakReference<MainActivity> mainActivity;
    /**
     * Bisection threshold for makeWayPointList, in whatever unit
     * GPSProgressing.getDistanceApproxButQuick returns.
     */
    private static final double MAX_DIST = 1000;
    public static String lastParsed = "";

    public static void updateActivity(MainActivity ma) {
        mainActivity = new WeakReference<>(ma);
    }
    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }
    private static MainActivity getInstance() {
        return mainActivity.get();
    }
    /**
     * String.valueOf turns a null name into the text "null"; the ampersand is replaced first so
     * the entities added afterwards are not escaped a second time.
     */
    private static String escapeXml(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public static boolean exportToGPX(Track track, String destination) {
        // Fewer than two points return false without creating or touching the destination file.
        if (track == null || track.getPoints() == null || track.getPoints().size() <= 1) {
            return false;
        }
        getInstance().permissionCheckForWrite(0);
        try (FileOutputStream fileOS = new FileOutputStream(destination)) {
            fileOS.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n".getBytes());
            fileOS.write("<gpx version=\"1.1\" creator=\"NavShip - ValroVan GmbH\">\n".getBytes());
            fileOS.write("    <trk>\n".getBytes());
            fileOS.write(("        <name>" + escapeXml(track.getTrackName()) + "</name>\n").getBytes());

            fileOS.write("        <trkseg>\n".getBytes());

            // Numbers only the points actually written: if the first point is 0,0 it is skipped
            // and the next one becomes Point-1.
            int counter = 1;

            // Timestamps are read at the same index, so the timestamp list must be at least as
            // long as the point list.
            for (int i = 0; i < track.getPoints().size(); i++) {
                LatLng ll = track.getPoints().get(i);
                String timestamp = track.getTimestamps().get(i);

                double lat = ll.latitude;
                double lon = ll.longitude;
                if (lat == 0 && lon == 0) { continue; } // Avoid points with 0

                fileOS.write(("            <trkpt lat=\"" + lat + "\" lon=\"" + lon + "\">\n").getBytes());
                fileOS.write(("                <time>" + timestamp + "</time>\n").getBytes());
                fileOS.write(("                <name>Point-" + counter + "</name>\n").getBytes());

                fileOS.write("            </trkpt>\n".getBytes());

                counter++;
            }

            fileOS.write("        </trkseg>\n".getBytes());
            fileOS.write("    </trk>\n".getBytes());
            fileOS.write("</gpx>\n".getBytes());

            fileOS.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.d("navship", e.getMessage());
            }
        }
        // Reached only after an IOException; anything already written stays in the destination
        // file.
        return false;
    }

    public static boolean exportToGPX(Route route, String destination) {
        if (route == null || route.getWaypoints() == null || route.getWaypoints().size() <= 1) {
            return false;
        }
        getInstance().permissionCheckForWrite(0);
        try (FileOutputStream fileOS = new FileOutputStream(destination)) {
            fileOS.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n".getBytes());
            fileOS.write("<gpx version=\"1.1\" creator=\"NavShip - ValroVan GmbH\">\n".getBytes());
            fileOS.write("    <rte>\n".getBytes());

            fileOS.write(("        <name>" + escapeXml(route.getRouteName()) + "</name>\n").getBytes());

            // Same numbering rule as the track export; route points get a fixed elevation of 0 and
            // no timestamp.
            int counter = 1;

            for (WayPoint wp : route.getWaypoints()) {
                LatLng ll = wp.getCoordinate();

                double lat = ll.latitude;
                double lon = ll.longitude;
                if (lat == 0 && lon == 0) { continue; } // Avoid points with 0

                fileOS.write(("        <rtept lat=\"" + lat + "\" lon=\"" + lon + "\">\n").getBytes());
                fileOS.write("            <ele>0</ele>\n".getBytes());
                fileOS.write(("            <name>Point-" + counter + "</name>\n").getBytes());

                fileOS.write("        </rtept>\n".getBytes());

                counter++;
            }

            fileOS.write("    </rte>\n".getBytes());
            fileOS.write("</gpx>\n".getBytes());

            fileOS.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            if (e.getMessage() != null) {
                Log.d("navship", e.getMessage());
            }
        }
        return false;
    }

    /**
     * Recursively bisects a-b until pieces are shorter than MAX_DIST and returns only the inserted
     * midpoints, ordered from b back toward a. Example: a span of 3000 gives halves of 1500, each
     * halved again into 750, so three points come back: the b-side quarter point, the midpoint,
     * then the a-side quarter point; a span under 1000 gives an empty list.
     */
    private static ArrayList<WayPoint> makeWayPointList(WayPoint a, WayPoint b) {
        if (GPSProgressing.getDistanceApproxButQuick(a.getCoordinate(), b.getCoordinate()) < MAX_DIST) {
            return new ArrayList<>();
        }
        WayPoint midPoint = new WayPoint(GPSProgressing.getBetween(a.getCoordinate(), b.getCoordinate()));
        ArrayList<WayPoint> firstPart = makeWayPointList(a, midPoint);
        ArrayList<WayPoint> secondPart = makeWayPointList(midPoint, b);

        ArrayList<WayPoint> intermediatePart = new ArrayList<>(secondPart);

        intermediatePart.add(midPoint);
        intermediatePart.addAll(firstPart);
        return intermediatePart;
    }

    /**
     * A null country is never treated as blocked.
     */
    private static boolean countryBlocked(Country c) {
        if (c != null) {
            return RouteSystem.containsOneOfBlocked(c.getCountries());
        }
        return false;
    }

    /**
     * lastValueTag holds the number from the latest "!" line; additionalCounter and
     * additionalDoneCounter count tag tasks queued and finished, and they are equal once every
     * queued task has run.
     */
    static long lastValueTag = 0;
    static long additionalCounter = 0;
    static long additionalDoneCounter = 0;
    /**
     * Record layout: an optional blank line, a header line that is read but not used, the route
     * name, a semicolon-separated country line, one point line per waypoint, and a closing "!"
     * line. region matters only for isBlockedIsland; fall turns off both blocking checks; connect
     * adds each route's first and last point to connectables.
     */
    public static ArrayList<Route> parseAll(InputStream is, String region, boolean connect, boolean fall) {
        ArrayList<Route> parsed = new ArrayList<>();
        if (isValidInstance() && getInstance().connectables == null) {
            getInstance().connectables = new ArrayList<>();
        }
        InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
        BufferedReader b = new BufferedReader(reader);
        // Any non-null start value lets the loop begin; it ends through the break below, when the
        // country line is null at end of stream or when an exception escapes a record.
        String s = "...";

        long a = System.currentTimeMillis();
        while (s != null) {
            try {
                s = b.readLine();
                // Only one blank line is skipped; a second one would be read as the header and
                // shift name and country down by a line.
                if (Objects.equals(s, "") || Objects.equals(s, "\r\n")) {
                    s = b.readLine();
                }

                String name = b.readLine();
                String country = b.readLine();

                if (country != null) {
                    String countryName;
                    String speedAndDirection;
                    String speed;
                    String dir;

                    // Fields by position: 0 country name, 1 max speed as int, 2 direction as byte,
                    // 3 float speed as double; a missing or unparsable field becomes 0. Example:
                    // "DE;12;1;6.5" gives max speed 12, direction 1 and float speed 6.5.
                    String[] tmp = country.split(";");
                    if (tmp.length > 0) {
                        countryName = tmp[0];
                    } else {
                        countryName = "";
                    }
                    Country c = new Country(countryName);

                    // A Country with a null country list is dropped in every case; blocked
                    // countries and blocked islands are dropped only when fall is false.
                    if (c.getCountries() == null || (!fall && (countryBlocked(c) || isBlockedIsland(region, countryName)))) {
                        // Route is skipped
                        try {
                            if (lastValueTag > 0) {
                                lastValueTag = 0;
                            }
                        } catch (Exception ex) {
                            Log.e("navshipstart", "cannot skip: " + ex.getMessage());
                        }

                        // Find next route entry / Last line!
                        while ((s = b.readLine()) != null) {
                            if (s.startsWith("!")) { // value tag line ends the route
                                getLastValueTag(s);
                                break;
                            }
                        }
                        continue;
                    }

                    // routeCounter advances only for kept routes, so skipped records use no IDs.
                    Route insert = new Route(name, routeCounter++);

                    if (tmp.length > 1) {
                        speedAndDirection = tmp[1];
                    } else {
                        speedAndDirection = "0";
                    }

                    if (tmp.length > 2) {
                        speed = tmp[2];
                    } else {
                        speed = "0";
                    }
                    if (tmp.length > 3) {
                        dir = tmp[3];
                    } else {
                        dir = "0";
                    }

                    insert.setCountry(c);

                    try {
                        insert.setMaxSpeed(Integer.parseInt(speedAndDirection));
                    } catch (Exception e) {
                        insert.setMaxSpeed(0);
                    }
                    try {
                        insert.setDirection(Byte.parseByte(speed));
                    } catch (Exception e) {
                        insert.setDirection((byte) 0);
                    }
                    try {
                        insert.setFloatSpeed(Double.parseDouble(dir));
                    } catch (Exception e) {
                        insert.setFloatSpeed(0);
                    }

                    insert.setRouteName(name);

                    ArrayList<WayPoint> allPointsZipped = new ArrayList<>();
                    ArrayList<WayPoint> quickPointsZipped = new ArrayList<>();

                    WayPoint lastWayPoint = null;
                    while ((s = b.readLine()) != null) {
                        if (s.startsWith("!")) { // value tag line ends the route
                            getLastValueTag(s); // Reads the Long value after the exclamation mark (!)
                            break;
                        }

                        WayPoint entry = parseGPSPathPoint(s);
                        if (entry != null) {
                            // Every parsed point extends the route's bounds, including points that
                            // isEmpty keeps out of the waypoint lists.
                            insert.addBound(entry);

                            if (!entry.isEmpty()) {
                                entry.setID(insert.getID(), counter++);

                                entry.setRoute(insert);

                                // Points are linked in file order: the new point's connectedTo is
                                // the previous point, and the previous point's connectedFrom is
                                // the new one.
                                if (lastWayPoint != null) {
                                    entry.setConnectedTo(lastWayPoint);
                                    lastWayPoint.setConnectedFrom(entry);
                                } else {
                                    // first point of the route
                                    if (connect) {
                                        if (isValidInstance()) {
                                            getInstance().connectables.add(entry);
                                        }
                                    }
                                }

                                // The quick list keeps the first point plus each point lying more
                                // than 25000 from the last point kept in it, measured against that
                                // kept point rather than the previous point, giving a coarse copy
                                // of the route.
                                int quickSize = quickPointsZipped.size();
                                if (quickSize >= 1) {
                                    if (entry.getDistanceToApproxButQuick(quickPointsZipped.get(quickSize - 1)) > 25000) {
                                        quickPointsZipped.add(entry);
                                    }
                                } else {
                                    quickPointsZipped.add(entry);
                                }
                                allPointsZipped.add(entry);

                                lastWayPoint = entry;
                            }
                        }
                    }
                    // last point of the route
                    if (lastWayPoint != null && connect) {
                        if (isValidInstance()) {
                            getInstance().connectables.add(lastWayPoint); // This line isn't connected to anything
                        }
                    }
                    // Both lists hold the same WayPoint objects, and their tags may still be
                    // filled in by background tasks after parseAll returns.
                    insert.setWaypoints(allPointsZipped);
                    insert.setQuickWaypoints(quickPointsZipped);
                    parsed.add(insert);
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("navshipparse", ">> " + region + ": " + e.getMessage());
            }
            break; // No further route entry or something went wrong while parsing
        }
        // The caller's stream is closed too, so it can't be reused after parseAll.
        try {
            b.close();
            reader.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("navship", "BUFFER CLOSED > " + e.getMessage());
        }

        long b2 = System.currentTimeMillis();
        Log.e("navshipstarting", "Loading time benchmark: " + (b2 - a) + "ms");

        return parsed;
    }
    /**
     * Parses the text after the leading "!" into lastValueTag; "!42" sets 42, a bare "!" keeps the
     * previous value, and a non-numeric tail is only logged.
     */
    private static void getLastValueTag(String input) {
        try {
            String result = input.substring(1);
            if (!result.isEmpty()) {
                lastValueTag = Long.parseLong(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("navshipstart", "Error Long Value Conversion (" + input + "): " + e.getMessage());
        }
    }

    /**
     * region is compared case-insensitively, while "XX" must appear in the country name with
     * exactly that case.
     */
    private static boolean isBlockedIsland(String region, String data) {
        return (region.equalsIgnoreCase("islands") && data.contains("XX"));
    }

    /**
     * Lines are handled one at a time, so only the per-line layout matters: a line that yields no
     * coordinate returns null or throws, and the inner catch skips it. A read error ends the loop
     * and returns the points gathered so far.
     */
    public static ArrayList<WayPoint> parseGPXFile(InputStream inputStream) {
        Log.d("navshipparse", "Start parsing");
        ArrayList<WayPoint> parsed = null;
        try (BufferedReader b = new BufferedReader(new InputStreamReader(inputStream))) {

            parsed = new ArrayList<>();
            WayPoint p;
            String line;

            while ((line = b.readLine()) != null) {
                try {
                    p = parseGPSPathPointFromGPXLine(line);
                    if (p != null) {
                        parsed.add(p);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            b.close();
        } catch (IOException e) {
            Log.e("navshipparse", "Error parsing GPX File: " + e.getMessage());
            e.printStackTrace();
        }
        return parsed;
    }

    /**
     * Takes the first and second quoted values as latitude and longitude, so lat must come before
     * lon. An XML declaration line also has quotes, but its second value is not a number, so null
     * comes back. A line with only one quoted value throws here and is skipped by parseGPXFile's
     * per-line catch.
     */
    private static WayPoint parseGPSPathPointFromGPXLine(String line) {

        // <trkpt lat="53.404791572" lon="8.178532822">
        String[] spl = line.split("\"");
        if (spl.length > 1) {
            String lat = spl[1];
            String lon = spl[3];

            try {
                LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                return new WayPoint(latLng);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("navshipparse", "Error parsing GPX Line: " + e.getMessage() + " -> Given input: " + line);
            }
        }
        return null;
    }

    /**
     * Expects one tag of the form "B{...}": the first character selects the kind, ignoring case,
     * and the text from index 2 up to the last character is split on ";" with trailing empty
     * fields kept. Example: "B{a;;}" yields ["a", "", ""] for a Bridge. Unknown letters are
     * ignored, and so is any tag of three or fewer characters, such as "B{}".
     */
    private static void appendTagsToWaypoint(WayPoint wp, String s) {
        if (s.length() > 3) { // At least "X{?}".length()
            String[] resultSplit = s.substring(2, s.length() - 1).split(";", -1); // Do not delete empty spaces at end!
            String markerTagPrimarySymbol = s.substring(0, 1);

            if (markerTagPrimarySymbol.equalsIgnoreCase("B")) {
                wp.assignBridge(new Bridge(resultSplit, wp));
            } else if (markerTagPrimarySymbol.equalsIgnoreCase("L")) {
                wp.assignFloodgate(new Floodgate(resultSplit, "L"));
            } else if (markerTagPrimarySymbol.equalsIgnoreCase("E")) {
                wp.assignFloodgate(new Floodgate(resultSplit, "E"));
            } else if (markerTagPrimarySymbol.equalsIgnoreCase("W")) {
                wp.assignWeir(new Weir(resultSplit));
            } else if (markerTagPrimarySymbol.equalsIgnoreCase("M")) {
                wp.assignMarina(new Marina(resultSplit, wp));
            } else if (markerTagPrimarySymbol.equalsIgnoreCase("S")) {
                wp.assignSlipway(new Slipway(resultSplit, wp));
            } else if (markerTagPrimarySymbol.equalsIgnoreCase("Z")) {
                wp.assignMilestone(new Milestone(resultSplit, wp));
            } else if (markerTagPrimarySymbol.equalsIgnoreCase("A")) {
                Berth berth = new Berth(resultSplit, wp);
                if (!berth.category.equalsIgnoreCase("no_berthing")) {
                    wp.assignBerth(berth); // Do not assign it, if no_berthing is specified
                }
            } else if (markerTagPrimarySymbol.equalsIgnoreCase("F")) {
                wp.assignWaterFuelstation(new WaterFuelstation(resultSplit, wp));
            } else if (markerTagPrimarySymbol.equalsIgnoreCase("R")) {
                wp.assignBlockedSectors(resultSplit);
            }
        }
    }

    /**
     * Parses "lat,lon" or "lat,lon,tags" and returns null when there is no comma, the first comma
     * is at index 0, or the numbers don't parse. Example: "53.4,8.1,B{x},M{y}" gives 53.4, 8.1 and
     * the tag text "B{x},M{y}", which is split at "}," into "B{x" and "M{y}"; the first piece gets
     * its "}" back before appendTagsToWaypoint.
     */
    private static WayPoint parseGPSPathPoint(String input) {
        int idx = input.indexOf(",");
        if (idx > 0) {
            int idx2 = input.indexOf(",", idx + 1);
            boolean hasSymbol = idx2 > idx;
            int end = hasSymbol ? idx2 : input.length();

            String lat = input.substring(0, idx);
            String lon = input.substring(idx + 1, end);

            try {
                LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                WayPoint insert = new WayPoint(latLng);
                if (hasSymbol) {
                    // Counted on the parsing thread before queuing; the tags are applied later on
                    // AsyncTask's background executor, so the waypoint is returned before it has
                    // them.
                    additionalCounter++;
                    AsyncTask.execute(() -> {
                        String additionalInfoString = input.substring(idx2 + 1);

                        String[] flags = additionalInfoString.split("\\},"); // splits at '},'

                        for (String s : flags) {
                            if (s.endsWith("}")) {
                                appendTagsToWaypoint(insert, s);
                            } else {
                                appendTagsToWaypoint(insert, s + "}");
                            }
                        }

                        additionalDoneCounter++;
                    });
                }

                return insert;

            } catch (Exception e) {
                Log.e("navshiptag", "cannot parse line \"" + input + "\" " + input.length() + ", error: " + e.getMessage());
                return null; // wrong line...
            }
        }

        return null;
    }
}
