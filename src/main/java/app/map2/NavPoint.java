/*
 * Represents one point of a waterway route, combining a map position, route links, distances and
 * many per-point marker lists. Predecessor and successor chain points along a route, while
 * connected holds one-directional graph neighbours. Each marker list stays null until its first
 * add method runs, so has* checks for null and get* may return null. The add methods for berths,
 * map markers, harbors, marker items, facilities, zones and ports also register the marker's text
 * and position with PlaceEntry under a per-type byte. A static weak reference to the main
 * activity, set through setActivityRef, supplies resource strings for describeWarnings.
 */
package app.map2;

import navdata.CrossingMarker;
import app.map.AppLog;
import app.map.BerthMarker;
import app.map.FacilityMarker;
import app.map.GeoUtils;
import app.map.KmMarker;
import app.map.MapMarker;
import app.map.MapMarkerItem;
import app.map.PlaceEntry;
import app.map.PortMarker;
import app.map.RiverMarker;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NavPoint {
    /**
     * startDistance and endDistance change only through their setters; see getEndDistance for how
     * the two combine.
     */
    double startDistance;
    double endDistance;
    NavPoint predecessor;
    NavPoint successor;
    public LatLng position;
    ArrayList<BerthMarker> markers;
    ArrayList<MapMarker> labels;
    ArrayList<HarborMarker> lines;
    ArrayList<MapMarkerItem> circles;
    ArrayList<KmMarker> overlays;
    ArrayList<NoticeMarker> warnings;
    ArrayList<RiverMarker> shores;
    ArrayList<FacilityMarker> polygons;
    ArrayList<PortMarker> routes;
    ArrayList<ShoreMarker> zones;
    ArrayList<CrossingMarker> crossings;
    ArrayList pointMarkers;
    NavPoint parent;
    public double weight = 0;
    public boolean motorBanned = false;
    public boolean sailingBanned = false;
    /**
     * Starts high and is lowered by decrementCountdown; no lower bound is enforced, so it can go
     * negative.
     */
    int countdown = 9999;
    private ArrayList connected;
    private Route nodeType;
    private int[] coords;
    /**
     * Stored as a byte and widened to int by getCategory, so values above 127 read back negative.
     */
    private byte category = 0;
    private String name = "";
    /**
     * Shared by every NavPoint; the weak reference lets the activity be collected, so each use
     * must check that it is still alive.
     */
    private static WeakReference activityRef;

    /** The waterway kilometre of this point, 0 while unknown. */
    public double km;

    public NavPoint(LatLng position) {
        this.position = position;
    }

    /**
     * Adds only the link from this point to from; the reverse link needs its own call on from.
     * Repeat adds are ignored.
     */
    public void addConnected(NavPoint from) {
        if (connected == null) {
            connected = new ArrayList();
        }

        if (!connected.contains(from)) {
            connected.add(from);
        }
    }

    /**
     * Checks whether the given node is in this node's list of connected nodes.
     *
     * @param node the node to look for
     * @return boolean
     */
    public boolean isConnectedTo(NavPoint node) {
        if (connected == null) {
            return false;
        }

        return connected.contains(node);
    }

    public static void setActivityRef(MainActivity a) {
        activityRef = new WeakReference(a);
    }

    /**
     * Throws NullPointerException if setActivityRef was never called and returns null once the
     * activity is gone, so callers check isActivityAlive first.
     */
    private static MainActivity activity() {
        return (MainActivity) activityRef.get();
    }

    public double distanceToNode(NavPoint to) {
        return GeoUtils.getDistance(this.position, to.getPosition());
    }

    public double distanceToPoint(LatLng to) {
        return GeoUtils.getDistance(this.position, to);
    }

    /**
     * Differs from distanceToNode only in calling GeoUtils.distanceMeters instead of getDistance.
     */
    public double distanceTo(NavPoint to) {
        return GeoUtils.distanceMeters(this.position, to.getPosition());
    }

    double getStartDistance() {
        return this.startDistance;
    }

    public NavPoint getSuccessor() {
        return this.successor;
    }

    public NavPoint getPredecessor() {
        return this.predecessor;
    }

    public LatLng getPosition() {
        return this.position;
    }

    /**
     * endDistance is stored relative to startDistance: with start 1200 and setEndDistance(300),
     * this returns 1500.
     */
    double getEndDistance() {
        return this.endDistance + this.startDistance;
    }

    void setStartDistance(double distance) {
        this.startDistance = distance;
    }

    /**
     * Only the node type is copied; markers, name, links, distances and flags start fresh on the
     * new point.
     */
    public NavPoint copyAt(LatLng position) {
        NavPoint np = new NavPoint(position);
        np.nodeType = this.nodeType;
        return np;
    }

    void setEndDistance(double distance) {
        this.endDistance = distance;
    }

    public ArrayList<BerthMarker> getMarkers() {
        return markers;
    }

    int[] getCoords() {
        return this.coords;
    }

    /**
     * Stored as a new two-element array, the form that coordsToString and parseIntPair share.
     */
    public void setCoords(int x, int y) {
        this.coords = new int[2];
        this.coords[0] = x;
        this.coords[1] = y;
    }

    public String getName() {
        return this.name;
    }

    public ArrayList<MapMarker> getLabels() {
        return labels;
    }

    /**
     * Besides storing the name, pushes it into every harbor in lines and marks each one with
     * setNoAddress(true).
     */
    public void setName(String name, Context context) {
        this.name = name;

        if (lines != null) {
            for (Object o : lines) {
                HarborMarker hm = (HarborMarker) o;
                hm.setNoAddress(true);
                hm.setAddress(name, context);
            }
        }
    }

    public ArrayList<HarborMarker> getLines() {
        return lines;
    }

    /**
     * Any movable label makes the result -999 at once, ignoring depths already seen. Otherwise this
     * is the largest depth, floored at 0 because limit starts at 0; no labels gives 0.
     */
    public double getMaxWidth() {
        if (labels != null) {
            double reference = 0;
            double limit = 0;

            for (Object o : labels) {
                MapMarker mapMarker = (MapMarker) o;

                if (mapMarker.movable) {
                    return -999;
                }

                reference = mapMarker.depth;

                if (reference > limit) {
                    limit = reference;
                }
            }

            return limit;
        }

        return 0;
    }

    public void setParent(NavPoint maxParent) {
        this.parent = maxParent;
    }

    public ArrayList<MapMarkerItem> getCircles() {
        return circles;
    }

    ArrayList getConnected() {
        return this.connected;
    }

    /**
     * Writes "x;y", the format parseIntPair reads back; setCoords must have run first or coords is
     * null.
     */
    String coordsToString() {
        return this.coords[0] + ";" + this.coords[1];
    }

    public void setCountdown(int countdown) {
        this.countdown = countdown;
    }

    public void decrementCountdown() {
        countdown--;
    }

    public ArrayList<KmMarker> getOverlays() {
        return overlays;
    }

    public void addKmMarker(KmMarker km) {
        if (overlays == null) {
            overlays = new ArrayList();
        }

        if (!overlays.contains(km)) {
            overlays.add(km);
        }
    }

    public int getCountdown() {
        return countdown;
    }

    public Route getNodeType() {
        return nodeType;
    }

    public void setNodeType(Route nodeType) {
        this.nodeType = nodeType;
    }

    void setCategory(byte category) {
        this.category = category;
    }

    public int getCategory() {
        return category;
    }

    public ArrayList<NoticeMarker> getWarnings() {
        return warnings;
    }

    public ArrayList<RiverMarker> getShores() {
        return shores;
    }

    public ArrayList<FacilityMarker> getPolygons() {
        return polygons;
    }

    public ArrayList<PortMarker> getRoutes() {
        return routes;
    }

    public ArrayList<ShoreMarker> getZones() {
        return zones;
    }

    public boolean hasMarkers() {
        return markers != null;
    }

    public boolean hasLabels() {
        return labels != null;
    }

    public boolean hasLines() {
        return lines != null;
    }

    public boolean hasName() {
        return !name.isEmpty();
    }

    public boolean hasCircles() {
        return circles != null;
    }

    public boolean hasWarnings() {
        return warnings != null;
    }

    public boolean hasOverlays() {
        return overlays != null;
    }

    /**
     * Repeat berths are skipped before PlaceEntry.addPlace, so each berth registers once per
     * point.
     */
    public void addBerth(BerthMarker berth) {
        if (markers == null) {
            markers = new ArrayList();
        }

        if (!markers.contains(berth)) {
            markers.add(berth);
            PlaceEntry.addPlace(berth.title, berth.getPosition(), (byte) 4);
        }
    }

    /**
     * Reads only the third entry, so shorter arrays change nothing; a match sets a ban but no
     * input clears one. Example: {"a", "b", "no_sailing_craft"} sets sailingBanned only.
     */
    public void applyFlags(String[] fs) {
        if (fs.length > 2) {
            if (fs[2].equalsIgnoreCase("no_motor_craft")) {
                this.motorBanned = true;
            }

            if (fs[2].equalsIgnoreCase("no_sailing_craft")) {
                this.sailingBanned = true;
            }
        }
    }

    public void addRiver(RiverMarker river) {
        if (shores == null) {
            shores = new ArrayList();
        }

        if (!shores.contains(river)) {
            shores.add(river);
        }
    }

    /**
     * Each list is switched off through its own type's method; for zones each
     * ShoreMarker.setHighlighted(false) clears the whole weirLayer, so with several zones the
     * clear is repeated.
     */
    public void deselectAll() {
        if (markers != null && !markers.isEmpty()) {
            for (Object o : markers) {
                ((BerthMarker) o).setSelected(false);
            }
        }

        if (circles != null && !circles.isEmpty()) {
            for (Object o : circles) {
                ((MapMarkerItem) o).refreshOnMap(false);
            }
        }

        if (zones != null && !zones.isEmpty()) {
            for (Object o : zones) {
                ((ShoreMarker) o).setHighlighted(false);
            }
        }

        if (lines != null && !lines.isEmpty()) {
            for (Object o : lines) {
                ((HarborMarker) o).setOnMap(false);
            }
        }

        if (routes != null && !routes.isEmpty()) {
            for (Object o : routes) {
                ((PortMarker) o).setHighlighted(false);
            }
        }

        if (shores != null && !shores.isEmpty()) {
            for (Object o : shores) {
                ((RiverMarker) o).setHighlighted(false);
            }
        }

        if (warnings != null && !warnings.isEmpty()) {
            for (Object o : warnings) {
                ((NoticeMarker) o).setOnMap(false);
            }
        }

        if (labels != null && !labels.isEmpty()) {
            for (Object o : labels) {
                ((MapMarker) o).setSelected(false);
            }
        }

        if (polygons != null && !polygons.isEmpty()) {
            for (Object o : polygons) {
                ((FacilityMarker) o).setHighlighted(false);
            }
        }

        if (overlays != null && !overlays.isEmpty()) {
            for (Object o : overlays) {
                ((KmMarker) o).updateOnMap(false);
            }
        }
    }

    public void addMapMarker(MapMarker mapMarker) {
        if (labels == null) {
            labels = new ArrayList();
        }

        if (!labels.contains(mapMarker)) {
            labels.add(mapMarker);

            PlaceEntry.addPlace(mapMarker.label, mapMarker.getPosition(), (byte) 6);
        }
    }

    /**
     * Exact comparison with 0,0; a point merely near the origin returns false.
     */
    public boolean isAtOrigin() {
        return this.position.latitude == 0 && this.position.longitude == 0;
    }

    /**
     * Keeps at most one harbor: the first one added stays unless it has no address, in which case
     * the newcomer replaces it. PlaceEntry is fed on every call, even for a harbor that is dropped
     * or already listed.
     */
    public void addHarbor(HarborMarker harbor) {
        if (lines == null) {
            lines = new ArrayList();
        }

        if (lines.isEmpty()) {
            lines.add(harbor);
        } else {
            if (!((HarborMarker) lines.get(0)).hasAddress()) {
                lines.set(0, harbor);
            }
        }

        PlaceEntry.addPlace(harbor.getAddress(), harbor.getPosition(), (byte) 3);
    }

    /**
     * Types 2 and 3 count as both active and passive; see isPassiveType. A missing node type gives
     * false.
     */
    public Boolean isActiveType() {
        if (nodeType != null) {
            return nodeType.getType() == 2
                    || nodeType.getType() == 6
                    || nodeType.getType() == 1
                    || nodeType.getType() == 3;
        }

        return false;
    }

    public void addMapMarkerItem(MapMarkerItem mapMarkerItem) {
        if (circles == null) {
            circles = new ArrayList();
        }

        if (!circles.contains(mapMarkerItem)) {
            circles.add(mapMarkerItem);

            PlaceEntry.addPlace(mapMarkerItem.title, mapMarkerItem.getPosition(), (byte) 5);
        }
    }

    /**
     * An index past the end gives an empty string instead of an exception.
     */
    public static String stripHtmlAt(String[] parts, Integer index) {
        if (parts.length > index) {
            return stripHtml(parts[index]);
        }

        return "";
    }

    private static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

    public static String appendText(String prev, String next) {
        return joinTextWithLabel(prev, "", next);
    }

    /**
     * Trace: prev "A", label "Depth", next "3m" gives "A\nDepth: 3m". An empty label drops the ":
     * " through setLength(0), giving "A\n3m". An empty next returns prev unchanged, and an empty
     * prev adds no newline.
     */
    public static String joinTextWithLabel(String prev, String label, String next) {
        if (next.isEmpty()) {
            return prev;
        }

        StringBuilder stringJoiner = new StringBuilder();

        stringJoiner.append(label);
        stringJoiner.append(": ");

        if (label.isEmpty()) {
            stringJoiner.setLength(0);
        }

        stringJoiner.append(next);

        if (!prev.isEmpty()) {
            // The newline goes in first and prev second, both at index 0, so prev ends up in front
            // of the newline.
            stringJoiner.insert(0, "\n");
            stringJoiner.insert(0, prev);
        }

        return stringJoiner.toString();
    }

    public void addFacility(FacilityMarker poly) {
        if (polygons == null) {
            polygons = new ArrayList();
        }

        if (!polygons.contains(poly)) {
            polygons.add(poly);

            PlaceEntry.addPlace(poly.facilityName, poly.getPosition(), (byte) 8);
        }
    }

    /**
     * Expects "x;y" as written by coordsToString, so "12;-5" gives {12, -5}; without a ';' the
     * result stays {0, 0}, and a non-number part throws NumberFormatException.
     */
    static int[] parseIntPair(String source) {
        String[] strings = source.split(";");
        int[] result = new int[2];

        if (strings.length > 1) {
            result[0] = Integer.parseInt(strings[0]);
            result[1] = Integer.parseInt(strings[1]);
        }

        return result;
    }

    public void addZone(ShoreMarker shoreMarker) {
        if (zones == null) {
            zones = new ArrayList();
        }

        if (!zones.contains(shoreMarker)) {
            zones.add(shoreMarker);

            PlaceEntry.addPlace(shoreMarker.getTerrain(), shoreMarker.getPosition(), (byte) 9);
        }
    }

    public void addPort(PortMarker port) {
        if (routes == null) {
            routes = new ArrayList();
        }

        if (!routes.contains(port)) {
            routes.add(port);

            PlaceEntry.addPlace(port.description, port.getPosition(), (byte) 7);
        }
    }

    public void setPredecessor(NavPoint predecessor) {
        this.predecessor = predecessor;
    }

    public void setSuccessor(NavPoint successor) {
        this.successor = successor;
    }

    /**
     * Builds one block per notice, separated by a blank CRLF line. The name and the localized
     * notices heading appear only while the activity is alive, a subject only when it is longer
     * than one character, and the translation always. A null or empty list gives an empty string.
     */
    String describeWarnings() {
        if (warnings != null) {
            StringBuilder joiner = new StringBuilder();

            for (Object o : warnings) {
                NoticeMarker notice = (NoticeMarker) o;

                if (joiner.length() > 0) {
                    joiner.append("\r\n\r\n");
                }

                if (isActivityAlive()) {
                    if (hasName()) {
                        joiner.append(getName()).append(", ");
                    }

                    // Checked per notice, so the heading is repeated in every block.
                    joiner.append(activity().getResources().getString(R.string.notices)).append("\r\n");
                }

                if (notice.getSubject().length() > 1) {
                    joiner.append(notice.getSubject()).append("\r\n");
                }

                joiner.append(notice.getTranslation());
            }

            return joiner.toString();
        }

        return "";
    }

    public void addNotice(NoticeMarker notice) {
        if (warnings == null) {
            warnings = new ArrayList();
        }

        if (!warnings.contains(notice)) {
            warnings.add(notice);
        }
    }

    /**
     * False when no notice list exists; otherwise true only if every notice reports isActive.
     */
    public boolean allChecksPassed() {
        if (warnings == null) {
            return false;
        }

        for (Object o : warnings) {
            NoticeMarker noticeMarker = (NoticeMarker) o;

            if (!noticeMarker.isActive()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Type 5 is passive only, and types 1 and 6 are active only.
     */
    public boolean isPassiveType() {
        if (nodeType == null) {
            return false;
        }

        return nodeType.getType() == 2
                || nodeType.getType() == 5
                || nodeType.getType() == 3;
    }

    public boolean hasShores() {
        return shores != null;
    }

    public boolean hasPolygons() {
        return polygons != null;
    }

    public boolean hasRoutes() {
        return routes != null;
    }

    public boolean hasCrossings() {
        return crossings != null;
    }

    public ArrayList<CrossingMarker> getCrossings() {
        return crossings;
    }

    public boolean hasPointMarkers() {
        return pointMarkers != null;
    }

    public ArrayList getPointMarkers() {
        return pointMarkers;
    }

    public boolean hasZones() {
        return zones != null;
    }

    /**
     * <br> and <tr> become CRLF breaks, every other tag becomes a space, then pairs of spaces
     * shrink to one in a single pass, so three spaces leave two. Example: "a<br>b<b>c</b>" gives
     * "a\r\nb c ". On any exception or OutOfMemoryError the error is logged and the input returned
     * unchanged, so a null input comes back as null.
     */
    private static String stripHtml(String source) {
        try {
            return TextUtils.join("\r\n", TextUtils.join("\r\n", source.split("\\<br\\>")).split("\\<tr\\>")).
                    replaceAll("\\<.*?\\>", " ").
                    replaceAll(" {2}", " ");
        } catch (Exception ax) {
            ax.printStackTrace();
            AppLog.error("navshiptag", "stripHTML failed: " + ax.getMessage());
        } catch (OutOfMemoryError ax) {
            ax.printStackTrace();
            AppLog.error("navshiptag", "stripHTML failed out of memory: " + ax.getMessage());
        }

        return source;
    }

}
