/*
 * Reads route and GPX point data into Route and NavPoint objects, and writes routes and tracks out
 * as GPX. readRoutes walks a line-based text format: for each route a heading, then a semicolon
 * parameter line, then waypoint lines of the form lat,lon. Waypoint lines may carry letter-tagged
 * brace groups, and the route runs until a line starting with "!". parseWaypoint reads each
 * waypoint, and parseTags and applyTag turn its tags into marker objects attached to the point.
 * Route ids and point indices come from static counters that keep growing across calls, and the
 * activity set through setActivity collects outlet points and export progress.
 */
package app.map;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;

import app.map2.CountryListParser;
import app.map2.HarborMarker;
import app.map2.NavPoint;
import app.map2.Route;
import app.map2.ShoreMarker;
import app.map2.Track;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

public abstract class RouteFileIo {
    static public int maxPoints = 100;
    static public int maxFileSize = 9024;
    static public String pendingName = "";
    /**
     * Next route id, taken by post-increment in readRoutes. It grows across every call and is also
     * used up by border blocks that are later dropped.
     */
    private static int routeIdCounter = 0;
    /**
     * Point index shared across all routes and calls; because of the post-increment, the first
     * point ever parsed gets -1, the next 0, and so on.
     */
    private static int pointIndex = -1;
    /**
     * Must be set through setActivity before exportRoute or exportTrack run, since they call
     * getActivity without checking it.
     */
    private static WeakReference activityRef;
    /**
     * Last number read from a "!" line by parseTimestamp; it keeps its old value when nothing
     * follows the "!".
     */
    static long headerValue;
    /**
     * Counts waypoint lines that carried tags.
     */
    static long subParts;
    /**
     * Counts parseTags calls, one per tagged waypoint.
     */
    static long parseCount;

    private static void parseTags(String param, int offset, NavPoint navPoint) {
        // split the tag part of the line and apply each tag by its first letter
        String tags[] = param.substring(offset + 1).split("\\},");
        for (String tag : tags) {
            if (tag.endsWith("}")) {
                applyTag(navPoint, tag);
            } else {
                applyTag(navPoint, tag + "}");
            }
        }
        parseCount++;
    }

    private static void applyTag(NavPoint nav, String str) {
        // A group needs at least one character between its braces: "X{}" has length 3 and is
        // ignored.
        if (str.length() > 3) {
            // Drops the type letter, the opening brace and the closing brace, e.g. "X{5}" yields
            // "5".
            String text = str.substring(2, str.length() - 1);
            // The -1 limit keeps trailing empty fields, so "a;;" gives three columns rather than
            // one.
            String[] cols = text.split(";", -1);
            // Only the first character selects the kind, compared case-insensitively; unknown
            // letters fall through and are ignored.
            String type = str.substring(0, 1);
            if (type.equalsIgnoreCase("X")) {
                try {
                    // readRoutes later uses the countdown to decide whether a first or last point
                    // is queued as an outlet.
                    nav.setCountdown(Integer.parseInt(text));
                } catch (Exception e) {
                    AppLog.error("navshipstarting", "Possible connection failed (converting: " + text + "): " + e.getMessage());
                }
            } else if (type.equalsIgnoreCase("B")) {
                nav.addMapMarker(new MapMarker(cols, nav));
            } else if (type.equalsIgnoreCase("L")) {
                nav.addHarbor(new HarborMarker(cols, "L"));
            } else if (type.equalsIgnoreCase("E")) {
                nav.addHarbor(new HarborMarker(cols, "E"));
            } else if (type.equalsIgnoreCase("W")) {
                nav.addZone(new ShoreMarker(cols));
            } else if (type.equalsIgnoreCase("M")) {
                nav.addMapMarkerItem(new MapMarkerItem(cols, nav));
            } else if (type.equalsIgnoreCase("S")) {
                nav.addFacility(new FacilityMarker(cols, nav));
            } else if (type.equalsIgnoreCase("Z")) {
                nav.addKmMarker(new KmMarker(cols, nav));
            } else if (type.equalsIgnoreCase("A")) {
                BerthMarker marker = new BerthMarker(cols, nav);
                // Berths of type no_berthing are built but not attached.
                if (!marker.type.equalsIgnoreCase("no_berthing")) {
                    nav.addBerth(marker);
                }
            } else if (type.equalsIgnoreCase("F")) {
                nav.addPort(new PortMarker(cols, nav));
            } else if (type.equalsIgnoreCase("D")) {
                nav.addRiver(new RiverMarker(cols, nav));
            } else if (type.equalsIgnoreCase("R")) {
                nav.applyFlags(cols);
            }
        }
    }

    public static boolean exportRoute(Route nav, String fileName) {
        // Routes that are null, have no point list or have fewer than two points are not written,
        // and false is returned.
        if (nav != null && nav.getPoints() != null && nav.getPoints().size() >= 2) {
            // Precondition: setActivity must have been called, otherwise getActivity fails on the
            // null reference.
            getActivity().setExportProgress(0);
            // Counts only the points that are written, so skipped 0/0 points leave no gaps in
            // Point-1, Point-2, and so on.
            int pointCount = 1;
            try (FileOutputStream aFile = new FileOutputStream(fileName)) {
                aFile.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n".getBytes());
                aFile.write("<gpx version=\"1.1\" creator=\"NavShip - Example Vendor\">\n".getBytes());
                aFile.write("    <rte>\n".getBytes());
                // The name is HTML-escaped so markup characters cannot break the XML.
                aFile.write(("        <name>" + TextUtils.htmlEncode(String.valueOf(nav.getDisplayName())) + "</name>\n").getBytes());
                ArrayList<NavPoint> points = nav.getPoints();
                for (NavPoint point : points) {
                    double lat = point.position.latitude;
                    double lon = point.position.longitude;
                    // skip points at coordinates 0/0
                    if (lat == 0 && lon == 0) continue;
                    aFile.write(("        <rtept lat=\"" + lat + "\" lon=\"" + lon + "\">\n").getBytes());
                    aFile.write("            <ele>0</ele>\n".getBytes());
                    aFile.write(("            <name>Point-" + pointCount + "</name>\n").getBytes());
                    aFile.write("        </rtept>\n".getBytes());
                    pointCount++;
                }
                aFile.write("    </rte>\n".getBytes());
                aFile.write("</gpx>\n".getBytes());
                aFile.close();
                // Reaching here means every write succeeded; an IOException is logged and falls
                // through to false.
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    AppLog.debug("navship", e.getMessage());
                }
            }
        }
        return false;
    }

    public static boolean exportTrack(Track nav, String fileName) {
        if (nav != null && nav.getPoints() != null && nav.getPoints().size() >= 2) {
            getActivity().setExportProgress(0);
            int pointCount = 1;
            try (FileOutputStream aFile = new FileOutputStream(fileName)) {
                aFile.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n".getBytes());
                aFile.write("<gpx version=\"1.1\" creator=\"NavShip - Example Vendor\">\n".getBytes());
                aFile.write("    <trk>\n".getBytes());
                aFile.write(("        <name>" + TextUtils.htmlEncode(String.valueOf(nav.getTitle())) + "</name>\n").getBytes());
                aFile.write("        <trkseg>\n".getBytes());
                // getPoints and getPointNames are parallel lists read at the same index, so each
                // LatLng pairs with its time string.
                for (int i = 0; i < nav.getPoints().size(); i++) {
                    LatLng point = (LatLng) nav.getPoints().get(i);
                    String time = (String) nav.getPointNames().get(i);
                    double lat = point.latitude;
                    double lon = point.longitude;
                    // skip points at coordinates 0/0
                    if (lat == 0 && lon == 0) continue;
                    aFile.write(("            <trkpt lat=\"" + lat + "\" lon=\"" + lon + "\">\n").getBytes());
                    // String.valueOf turns a missing time into the text "null" before escaping.
                    aFile.write(("                <time>" + TextUtils.htmlEncode(String.valueOf(time)) + "</time>\n").getBytes());
                    aFile.write(("                <name>Point-" + pointCount + "</name>\n").getBytes());
                    aFile.write("            </trkpt>\n".getBytes());
                    pointCount++;
                }
                aFile.write("        </trkseg>\n".getBytes());
                aFile.write("    </trk>\n".getBytes());
                aFile.write("</gpx>\n".getBytes());
                aFile.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                if (e.getMessage() != null) {
                    AppLog.debug("navship", e.getMessage());
                }
            }
        }
        return false;
    }

    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    private static void parseTimestamp(String optLine) {
        try {
            // Drops the leading "!", e.g. "!42" leaves "42". A non-number is logged and
            // headerValue stays unchanged.
            String withoutIdentifier = optLine.substring(1);
            if (!withoutIdentifier.isEmpty()) {
                headerValue = Long.parseLong(withoutIdentifier);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("navshipstart", "Error Long Value Conversion (" + optLine + "): " + e.getMessage());
        }
    }

    private static boolean hasActivity() {
        return (activityRef != null && activityRef.get() != null);
    }

    public static ArrayList readRoutes(InputStream aStream, String name, int routeType) {
        // Collected routes; they are returned even when parsing stops early on an error, holding
        // those read so far.
        ArrayList nt = new ArrayList();
        String line = "...";
        BufferedReader br = null;
        InputStreamReader bufIn = null;
        CountryListParser countryListParser;
        // The outlet list lives on the activity, is created once, and is appended to by every
        // later call.
        if (hasActivity() && getActivity().pendingRouteOutlets == null) {
            getActivity().pendingRouteOutlets = new ArrayList<>();
        }
        bufIn = new InputStreamReader(aStream, StandardCharsets.UTF_8);
        br = new BufferedReader(bufIn);
        while (line != null) {
            try {
                // Each pass of the outer loop reads one route block.
                line = br.readLine();
                if (line != null) {
                    int allPointsCount = 0;
                    boolean addOutlet = false;
                    // a line starting with "!" is skipped
                    if (line.startsWith("!")) {
                        line = br.readLine();
                    }
                    // after an empty line one more line is skipped
                    if (Objects.equals(line, "") || Objects.equals(line, "\r\n")) {
                        br.readLine();
                    }
                    // route name, then its parameter line
                    String heading = br.readLine();
                    line = br.readLine();
                    if(line==null) break;
                    // Parameter layout is source;strokeWidth;routeType;length. For example
                    // "a;3;2;12.5" gives stroke 3, route type 2 and length 12.5; missing or
                    // unparsable fields fall back to 0.
                    String[] params = line.split(";");
                    Route r = new Route(heading, routeIdCounter++);
                    r.setType(routeType);
                    // Type 10 routes take their data from params[0]. When the parser returns no
                    // items, the block is abandoned via continue after its route id has already
                    // been used.
                    if ((routeType == 10) && params.length > 0) {
                        countryListParser = new CountryListParser(params[0]);
                        if (countryListParser.getItems() != null) {
                            r.setDataSource(countryListParser);
                        } else {
                            AppLog.debug("navshipborder", "-> border failed: " + params[0]);
                            continue;
                        }
                    }
                    // Outlet candidates are collected for every route type except 8, 9 and 10.
                    addOutlet = (routeType != 9) && (routeType != 8) && (routeType != 10);
                    String strokeWidth = params.length > 1 ? params[1] : "0";
                    String typeNumber = params.length > 2 ? params[2] : "0";
                    String len = params.length > 3 ? params[3] : "0";
                    try {
                        r.setStrokeWidth(Integer.parseInt(strokeWidth));
                    } catch (Exception e) {
                        r.setStrokeWidth(0);
                    }
                    try {
                        r.setRouteType(Byte.parseByte(typeNumber));
                    } catch (Exception e) {
                        r.setRouteType((byte) 0);
                    }
                    try {
                        r.setLength(Double.parseDouble(len));
                    } catch (Exception e) {
                        r.setLength(0);
                    }
                    r.setName(heading);
                    line = br.readLine();
                    ArrayList<NavPoint> points = new ArrayList<>();
                    ArrayList<NavPoint> filterZigZags = new ArrayList<>();
                    NavPoint lp = null;
                    // Waypoint lines run until a "!" line, which ends the route and is consumed
                    // here, or until the stream ends.
                    while (line != null) {
                        if (line.startsWith("!")) {
                            parseTimestamp(line);
                            break;
                        } else {
                            NavPoint cp = parseWaypoint(line);
                            if (cp != null) {
                                // Bounds grow before the origin check, so points at 0/0 still
                                // widen them but are not linked or stored.
                                r.extendBounds(cp);
                                if(cp.isAtOrigin()){
                                  line = br.readLine();
                                  continue;
                                }
                                // Gives the point its route index and the next shared point index.
                                cp.setCoords(r.getIndex(), pointIndex++);
                                cp.setNodeType(r);
                                // Links the new point and the previous one to each other in both
                                // directions.
                                if (lp != null) {
                                    cp.setSuccessor(lp);
                                    lp.setPredecessor(cp);
                                }
                                // When the second point arrives, lp is the first point and is
                                // non-null; it is queued as an outlet if its countdown is
                                // positive.
                                if (allPointsCount == 1 && addOutlet && hasActivity()) {
                                    if (lp.getCountdown() > 0) {
                                        getActivity().pendingRouteOutlets.add(lp);
                                    }
                                }
                                if (filterZigZags.size() < 1) {
                                    filterZigZags.add(cp);
                                } else {
                                    NavPoint last = filterZigZags.get(filterZigZags.size() - 1);
                                    if (cp.distanceTo(last) > 25000) {
                                        filterZigZags.add(cp);
                                    }
                                }
                                allPointsCount++;
                                points.add(cp);
                                lp = cp;
                            }
                            line = br.readLine();
                        }
                    }
                    // Queues the last stored point under the same countdown rule. For a one-point
                    // route this is the only way that point can be queued.
                    if (addOutlet) {
                        if (lp != null && hasActivity()) {
                            if (lp.getCountdown() > 0) {
                                getActivity().pendingRouteOutlets.add(lp);
                            }
                        }
                    }
                    r.setPoints(points);
                    nt.add(r);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error("navshipparse", ">> " + name + ": " + e.getMessage());
                break;
            }
        }
        // The reader, its wrapped stream and the caller's stream are all closed here, so the
        // caller must not reuse aStream.
        try {
            br.close();
            bufIn.close();
            aStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("navship", "BUFFER CLOSED > " + e.getMessage());
        }
        return nt;
    }

    private static NavPoint parseWaypoint(String line) {
        String latString, lonString;
        double lat = 0.0;
        double lon = 0.0;
        LatLng myPoint;
        int posComma = line.indexOf(",");
        // A line needs a comma after its first character; any other line yields null and is
        // skipped by the caller.
        if (posComma > 0) {
            // A second comma marks where the tag part starts. For example "50.1,7.2,X{5}" gives
            // latitude 50.1, longitude 7.2 and a countdown of 5 from the tag.
            int postTagStart = line.indexOf(",", posComma + 1);
            boolean hasTag = postTagStart > posComma;
            int posEndComma = hasTag ? postTagStart : line.length();
            latString = line.substring(0, posComma);
            lonString = line.substring(posComma + 1, posEndComma);
            try {
                lat = Double.parseDouble(latString);
                lon = Double.parseDouble(lonString);
                myPoint = new LatLng(lat, lon);
                NavPoint lp = new NavPoint(myPoint);
                if (hasTag) {
                    subParts++;
                    // Lines containing X{, L{ or E{ anywhere are tagged before returning. All
                    // other tagged lines are also parsed before the point is returned and linked.
                    if (line.contains("X{") || line.contains("L{") || line.contains("E{")) {
                        parseTags(line, postTagStart, lp);
                    } else {
                        parseTags(line, postTagStart, lp);
                    }
                }
                return lp;
            } catch (Exception e) {
                // Unparsable coordinates or a failing tag constructor are logged and give null, so
                // the line is dropped.
                AppLog.error("navshiptag", "cannot parse line \"" + line + "\" " + line.length() + ", error: " + e.getMessage());
            }
        }
        return null;
    }

    private static NavPoint parseGpxPoint(String line) {
        NavPoint lp = null;
        double lat = 0.0;
        double lon = 0.0;
        LatLng myPoint;
        String latString, lonString;
        // Splitting on double quotes puts the first two attribute values at indices 1 and 3. For
        // example <trkpt lat="50.1" lon="7.2"> gives "50.1" and "7.2"; attribute order decides
        // which value becomes the latitude.
        String[] tags = line.split("\"");
        if (tags.length > 1) {
            latString = tags[1];
            // A line with only one quoted value throws ArrayIndexOutOfBoundsException here,
            // outside the try, and readGpxPoints catches it for that line.
            lonString = tags[3];
            try {
                lat = Double.parseDouble(latString);
                lon = Double.parseDouble(lonString);
                myPoint = new LatLng(lat, lon);
                lp = new NavPoint(myPoint);
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error("navshipparse", "Error parsing GPX Line: " + e.getMessage() + " -> Given input: " + line);
            }
        }
        return lp;
    }

    public static ArrayList readGpxPoints(InputStream aStream) {
        ArrayList points = null;
        AppLog.debug("navshipparse", "Start parsing");
        // Decodes with the platform default charset, whereas readRoutes uses UTF-8;
        // try-with-resources closes the reader and aStream.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(aStream))) {
            String line;
            NavPoint point;
            points = new ArrayList();
            while ((line = br.readLine()) != null) {
                try {
                    point = parseGpxPoint(line);
                    if (point != null) {
                        points.add(point);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Each line is tried on its own, so every line holding two numeric quoted values is
            // kept in order, whatever its element name.
            return points;
        } catch (IOException e) {
            // A read error returns the points gathered before it.
            AppLog.error("navshipparse", "Error parsing GPX File: " + e.getMessage());
            e.printStackTrace();
        }
        return points;
    }

    public static void setActivity(MainActivity mainActivity) {
        activityRef = new WeakReference(mainActivity);
    }
}
