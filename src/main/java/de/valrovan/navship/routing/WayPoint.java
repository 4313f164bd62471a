/*
 * Models one point of the routing graph: a LatLng, the route it belongs to, links to neighbouring
 * points, and lists of nearby objects such as bridges, weirs, marinas and Nfb entries. The assign
 * methods create each list on first use and skip duplicates. For most kinds they also register the
 * object with Suggestion. hideAllMarkers and getBlockedMessage then walk those lists. The fields
 * parent, h and cost hold search state that getF sums, and outlets record links beside connectedTo
 * and connectedFrom. Static helpers clean and join property strings, and a weak reference to the
 * activity, set through updateActivity, supplies localized text when it is present.
 */
package de.valrovan.navship.routing;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.progressing.Berth;
import de.valrovan.navship.progressing.Bridge;
import de.valrovan.navship.progressing.GPSProgressing;
import de.valrovan.navship.progressing.Log;
import de.valrovan.navship.progressing.Marina;
import de.valrovan.navship.progressing.Milestone;
import de.valrovan.navship.progressing.Slipway;
import de.valrovan.navship.progressing.Suggestion;
import de.valrovan.navship.progressing.WaterFuelstation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WayPoint {

    public double enumeration = 0.0;

    /**
     * Both flags start false and only assignBlockedSectors sets them, to true; nothing shown here
     * resets them.
     */
    public boolean blockedForMotorboats = false, blockedForSailboats = false;

    /**
     * Role codes for setSpecialType; a new point has SPECIAL_TYPE_NONE, and copy does not carry
     * the role over.
     */
    public static final byte SPECIAL_TYPE_NONE = 0, SPECIAL_TYPE_START = 1, SPECIAL_TYPE_VIA = 2, SPECIAL_TYPE_TARGET = 3;
    private byte specialType = SPECIAL_TYPE_NONE;

    public LatLng coordinate;

    private Route route;
    /**
     * Neighbour links set through the setters; the outlet list below holds further links beside
     * these two.
     */
    WayPoint connectedTo, connectedFrom;

    /**
     * Created on the first addConnectedToOutlet call and kept free of duplicates; it stays null
     * for a point with no outlets, and getOutlets returns that null.
     */
    private ArrayList<WayPoint> outlet;

    /**
     * Pair of indexes from setID: index 0 is the route, index 1 the waypoint. It stays null until
     * setID runs.
     */
    private int[] id;
    private static final String DELIMITER = ";";

    /**
     * Each list stays null until its assign method first runs; the has methods test only for that,
     * so a created but empty list still counts.
     */
    ArrayList<Floodgate> assignedFloodgates;
    ArrayList<Weir> assignedWeirs;
    ArrayList<Bridge> assignedBridges;
    ArrayList<Nfb> assignedNfbs;
    ArrayList<Marina> assignedMarinas;
    ArrayList<Slipway> assignedSlipways;
    ArrayList<Berth> assignedBerths;
    ArrayList<Milestone> assignedMilestones;
    ArrayList<WaterFuelstation> assignedWaterFuelstations;

    /**
     * Search bookkeeping: parent links back along a found path, and getF returns h plus cost.
     */
    WayPoint parent;
    double h, cost;

    /**
     * Static, so one activity serves every WayPoint; held weakly, so these points do not keep a
     * finished activity reachable.
     */
    private static WeakReference<MainActivity> mainActivity;

    private String locName = "";

    /**
     * Sends showMarker(false) to every object in every assigned list and passes over null or empty
     * lists. For weirs that call clears the whole weir cluster, not just this point's weirs.
     */
    public void hideAllMarkers() {
        if (assignedBerths != null && !assignedBerths.isEmpty()) {
            for (Berth b : assignedBerths) {
                b.showMarker(false);
            }
        }
        if (assignedMarinas != null && !assignedMarinas.isEmpty()) {
            for (Marina b : assignedMarinas) {
                b.showMarker(false);
            }
        }
        if (assignedWeirs != null && !assignedWeirs.isEmpty()) {
            for (Weir b : assignedWeirs) {
                b.showMarker(false);
            }
        }
        if (assignedFloodgates != null && !assignedFloodgates.isEmpty()) {
            for (Floodgate b : assignedFloodgates) {
                b.showMarker(false);
            }
        }
        if (assignedWaterFuelstations != null && !assignedWaterFuelstations.isEmpty()) {
            for (WaterFuelstation b : assignedWaterFuelstations) {
                b.showMarker(false);
            }
        }
        if (assignedNfbs != null && !assignedNfbs.isEmpty()) {
            for (Nfb b : assignedNfbs) {
                b.showMarker(false);
            }
        }
        if (assignedBridges != null && !assignedBridges.isEmpty()) {
            for (Bridge b : assignedBridges) {
                b.showMarker(false);
            }
        }
        if (assignedSlipways != null && !assignedSlipways.isEmpty()) {
            for (Slipway b : assignedSlipways) {
                b.showMarker(false);
            }
        }
        if (assignedMilestones != null && !assignedMilestones.isEmpty()) {
            for (Milestone b : assignedMilestones) {
                b.showMarker(false);
            }
        }
    }

    /**
     * Entfernt HTML Tags aus den Properties
     */
    private static String stripHTML(String HTMLString) {
        // Turns each exact "<br>", then each "<tr>", into a CRLF line break. It replaces every
        // other tag, including "<BR>", with a space and collapses pairs of spaces. Example:
        // "a<br>b<td>c</td>" becomes "a\r\nb c ". split drops trailing empty pieces, so a trailing
        // "<br>" leaves no break. On any Exception or OutOfMemoryError the input comes back
        // unchanged.
        String out = HTMLString;
        try {
            out = TextUtils.join("\r\n", TextUtils.join("\r\n", out.split("\\<br\\>")).split("\\<tr\\>"));
            out = out.replaceAll("\\<.*?\\>", " ");
            // A single pass, so three spaces become two and four spaces also become two, not one.
            out = out.replaceAll(" {2}", " ");
            return out;
        } catch (Exception ioe) {
            ioe.printStackTrace();
            Log.e("navshiptag", "stripHTML failed: " + ioe.getMessage());
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            Log.e("navshiptag", "stripHTML failed out of memory: " + outOfMemoryError.getMessage());
        }
        return HTMLString;
    }

    /**
     * Returns the cleaned entry at pos, or "" when the array is too short, so optional trailing
     * columns can be read without a bounds check.
     */
    public static String getCleanProperty(String[] properties, Integer pos) {
        if (properties.length > pos) {
            return stripHTML(properties[pos]);
        }

        return "";
    }

    public static String appendNotNullProperty(String oldValue, String value) {
        return appendNotNullProperty(oldValue, "", value);
    }

    /**
     * Returns oldValue untouched when value is empty. Otherwise it builds "prefix: value", or just
     * value for an empty prefix, and joins it to a non-empty oldValue with "\n". Example: ("Depth:
     * 2", "Width", "5") gives "Depth: 2\nWidth: 5", and ("", "", "5") gives "5".
     */
    public static String appendNotNullProperty(String oldValue, String prefixValue, String value) {
        if (value.isEmpty()) {
            return oldValue;
        }

        StringBuilder out = new StringBuilder();
        out.insert(out.length(), prefixValue + ": ");
        if (prefixValue.isEmpty()) {
            // The prefix is written first and dropped here when empty, so an empty prefix leaves
            // no stray ": ".
            out.setLength(0);
        }
        out.insert(out.length(), value);

        if (!oldValue.isEmpty()) {
            out.insert(0, "\n");
            out.insert(0, oldValue);
        }

        return out.toString();
    }

    /**
     * Until this is called with a live activity, getBlockedMessage leaves out the location name
     * and the localized label.
     */
    public static void updateActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    /**
     * False without a route; otherwise true only for route tags 1, 2, 3 and 6. Each comparison
     * calls getTag again.
     */
    public Boolean isOffshore() {
        if (route != null) {
            return (route.getTag() == 2
                    || route.getTag() == 6
                    || route.getTag() == 1
                    || route.getTag() == 3
            );
        } else return false;
    }

    /**
     * Same null guard as isOffshore, but a different tag set: 2, 3 and 5.
     */
    public boolean isStraightRouteable() {
        return (route != null && (route.getTag() == 2
                || route.getTag() == 5
                || route.getTag() == 3));
    }

    /**
     * Looks only at the third column and needs an exact case-insensitive match: "no_motor_craft"
     * sets blockedForMotorboats and "no_sailing_craft" sets blockedForSailboats. Arrays with fewer
     * than three entries change nothing.
     */
    public void assignBlockedSectors(String[] propertyParts) {
        if (propertyParts.length > 2) {
            if (propertyParts[2].equalsIgnoreCase("no_motor_craft")) blockedForMotorboats = true;
            if (propertyParts[2].equalsIgnoreCase("no_sailing_craft")) blockedForSailboats = true;
        }
    }

    /**
     * Builds one block per assigned Nfb, active or not, with a blank line between blocks. A block
     * holds the location name and localized label (only with a live activity), then the section
     * when longer than one character, then the contents. A null or empty list gives "".
     */
    String getBlockedMessage() {
        if (assignedNfbs != null) {
            StringBuilder ret = new StringBuilder();
            for (Nfb nfb : assignedNfbs) {
                if (ret.length() > 0) {
                    ret.append("\r\n\r\n");
                }

                if (isValidInstance()) {
                    if (hasLocationName()) {
                        ret.append(getLocationName()).append(", ");
                    }
                    ret.append(getInstance().getResources().getString(R.string.sperre)).append("\r\n");
                }

                if (nfb.getSection().length() > 1) {
                    ret.append(nfb.getSection()).append("\r\n");
                }
                ret.append(nfb.getContents());
            }

            return ret.toString();
        }

        return "";
    }

    /**
     * Reverse of getParsedWayPoint: "4;17" gives {4, 17}. With fewer than two parts both entries
     * stay 0, and a non-numeric part makes Integer.parseInt throw NumberFormatException.
     */
    static int[] getIDfromString(String id) {
        String[] idParts = id.split(DELIMITER);
        int[] ret = new int[2];
        if (idParts.length > 1) {
            ret[0] = Integer.parseInt(idParts[0]);
            ret[1] = Integer.parseInt(idParts[1]);
        }

        return ret;
    }

    public WayPoint(LatLng coordinate) {
        this.coordinate = coordinate;
    }

    public String getLocationName() {
        return locName;
    }

    /**
     * Besides storing the name, marks every floodgate assigned so far as approximate and renames
     * it; floodgates assigned later are not touched.
     */
    public void setLocName(String name, Context context) {
        locName = name;

        if (assignedFloodgates != null) {
            for (Floodgate g : assignedFloodgates) {
                g.setApprox(true);
                g.setName(name, context);
            }
        }
    }

    public ArrayList<Floodgate> getAssignedFloodgates() {
        return assignedFloodgates;
    }

    public ArrayList<Weir> getAssignedWeirs() {
        return assignedWeirs;
    }

    public ArrayList<Bridge> getAssignedBridges() {
        return assignedBridges;
    }

    public ArrayList<Nfb> getAssignedNfbs() {
        return assignedNfbs;
    }

    public ArrayList<Marina> getAssignedMarinas() {
        return assignedMarinas;
    }

    public ArrayList<Slipway> getAssignedSlipways() {
        return assignedSlipways;
    }

    public ArrayList<Berth> getAssignedBerths() {
        return assignedBerths;
    }

    public ArrayList<Milestone> getAssignedMilestones() {
        return assignedMilestones;
    }

    public ArrayList<WaterFuelstation> getAssignedWaterFuelstations() {
        return assignedWaterFuelstations;
    }

    /**
     * Duplicates are found with contains, so through Bridge.equals, and get neither a second entry
     * nor a second suggestion. The byte passed to Suggestion differs per object kind.
     */
    public void assignBridge(Bridge bridge) {
        if (assignedBridges == null) {
            assignedBridges = new ArrayList<>();
        }

        if (!assignedBridges.contains(bridge)) {
            assignedBridges.add(bridge);
            //Suggestions
            Suggestion.addSuggestion(bridge.name, bridge.getPosition(), (byte) 6);
        }
    }

    public void assignWaterFuelstation(WaterFuelstation waterFuelstation) {
        if (assignedWaterFuelstations == null) {
            assignedWaterFuelstations = new ArrayList<>();
        }

        if (!assignedWaterFuelstations.contains(waterFuelstation)) {
            assignedWaterFuelstations.add(waterFuelstation);
            //Suggestions
            Suggestion.addSuggestion(waterFuelstation.name, waterFuelstation.getPosition(), (byte) 7);
        }
    }

    /**
     * Unlike the other lists, this one holds at most one floodgate. The first stays unless it has
     * no location name, in which case the new one replaces it. The suggestion is added on every
     * call, even when the floodgate is not stored.
     */
    public void assignFloodgate(Floodgate floodgate) {
        if (assignedFloodgates == null) {
            assignedFloodgates = new ArrayList<>();
        }

        if (!assignedFloodgates.isEmpty()) {
            if (!assignedFloodgates.get(0).hasLocationName()) {
                assignedFloodgates.set(0, floodgate);
            }
        } else {
            assignedFloodgates.add(floodgate);
        }

        //Suggestions
        Suggestion.addSuggestion(floodgate.getName(), floodgate.getPosition(), (byte) 3);
    }

    public void assignWeir(Weir weir) {
        if (assignedWeirs == null) {
            assignedWeirs = new ArrayList<>();
        }

        if (!assignedWeirs.contains(weir)) {
            assignedWeirs.add(weir);
            //Suggestions
            Suggestion.addSuggestion(weir.getName(), weir.getPosition(), (byte) 9);
        }
    }

    public void assignMarina(Marina marina) {
        if (assignedMarinas == null) {
            assignedMarinas = new ArrayList<>();
        }

        if (!assignedMarinas.contains(marina)) {
            assignedMarinas.add(marina);
            //Suggestions
            Suggestion.addSuggestion(marina.name, marina.getPosition(), (byte) 5);
        }
    }

    public void assignSlipway(Slipway slipway) {
        if (assignedSlipways == null) {
            assignedSlipways = new ArrayList<>();
        }

        if (!assignedSlipways.contains(slipway)) {
            assignedSlipways.add(slipway);
            //Suggestions
            Suggestion.addSuggestion(slipway.name, slipway.getPosition(), (byte) 8);
        }
    }

    /**
     * Same duplicate rule as the other assign methods, but milestones add no suggestion; assignNfb
     * below behaves the same way.
     */
    public void assignMilestone(Milestone milestone) {
        if (assignedMilestones == null) {
            assignedMilestones = new ArrayList<>();
        }

        if (!assignedMilestones.contains(milestone)) {
            assignedMilestones.add(milestone);
        }
    }

    public void assignBerth(Berth berth) {
        if (assignedBerths == null) {
            assignedBerths = new ArrayList<>();
        }

        if (!assignedBerths.contains(berth)) {
            assignedBerths.add(berth);
            //Suggestions
            Suggestion.addSuggestion(berth.name, berth.getPosition(), (byte) 4);
        }
    }

    public void assignNfb(Nfb nfb) {
        if (assignedNfbs == null) {
            assignedNfbs = new ArrayList<>();
        }

        if (!assignedNfbs.contains(nfb)) {
            assignedNfbs.add(nfb);
        }
    }

    public WayPoint getParent() {
        return parent;
    }

    public void setParent(WayPoint parent) {
        this.parent = parent;
    }

    /**
     * Both parts start at 0 and are set through setH and setCost.
     */
    double getF() {
        return h + cost;
    }

    void setH(double h) {
        this.h = h;
    }

    double getCost() {
        return cost;
    }

    void setCost(double cost) {
        this.cost = cost;
    }

    /**
     * Always allocates a new array, so an array returned earlier by getID keeps the old pair.
     */
    public void setID(int indexRoutes, int indexWaypoints) {
        this.id = new int[2];
        this.id[0] = indexRoutes;
        this.id[1] = indexWaypoints;
    }

    int[] getID() {
        return id;
    }

    /**
     * Needs setID to have run first. Builds "route;waypoint": setID(4, 17) gives "4;17".
     */
    String getParsedWayPoint() {
        return this.id[0] + DELIMITER + id[1];
    }

    /**
     * The copy shares the coordinate object and the route. It starts with no links, outlets,
     * assigned lists, id, search state, role or location name.
     */
    public WayPoint copy() {
        WayPoint ret = new WayPoint(coordinate);
        ret.route = this.route;
        return ret;
    }

    public WayPoint copy(LatLng coords) {
        WayPoint ret = new WayPoint(coords);
        ret.route = this.route;
        return ret;
    }

    public Route getRoute() {
        return route;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public WayPoint getConnectedFrom() {
        return connectedFrom;
    }

    public void setConnectedFrom(WayPoint connectedFrom) {
        this.connectedFrom = connectedFrom;
    }

    public LatLng getCoordinate() {
        return this.coordinate;
    }

    public WayPoint getConnectedTo() {
        return connectedTo;
    }

    public void setConnectedTo(WayPoint connectedTo) {
        this.connectedTo = connectedTo;
    }

    public void addConnectedToOutlet(WayPoint wayPoint) {
        if (outlet == null) {
            outlet = new ArrayList<>();
        }

        if (!outlet.contains(wayPoint)) {
            outlet.add(wayPoint);
        }
    }

    public boolean isOutletOf(WayPoint checkedWayPoint) {
        return (outlet != null && outlet.contains(checkedWayPoint));
    }

    ArrayList<WayPoint> getOutlets() {
        return outlet;
    }

    public double getDistanceTo(WayPoint toPoint) {
        return GPSProgressing.getDistance(coordinate, toPoint.getCoordinate());
    }

    public double getDistanceToApproxButQuick(WayPoint toPoint) {
        return GPSProgressing.getDistanceApproxButQuick(coordinate, toPoint.getCoordinate());
    }

    public double getDistanceTo(LatLng toPoint) {
        return GPSProgressing.getDistance(coordinate, toPoint);
    }

    public double getDistanceToApproxButQuick(LatLng toPoint) {
        return GPSProgressing.getDistanceApproxButQuick(coordinate, toPoint);
    }

    /**
     * Treats latitude 0 and longitude 0 as no position; Weir uses those zeros as its default when
     * coordinate columns are missing.
     */
    public boolean isEmpty() {
        return (coordinate.latitude == 0 && coordinate.longitude == 0);
    }

    /**
     * True once the list exists, even if empty; hasNfb instead looks for an active entry.
     */
    public boolean hasFloodgates() {
        return (assignedFloodgates != null);
    }

    public boolean hasWeirs() {
        return (assignedWeirs != null);
    }

    public boolean hasBridges() {
        return (assignedBridges != null);
    }

    public boolean hasMarinas() {
        return (assignedMarinas != null);
    }

    public boolean hasSlipways() {
        return (assignedSlipways != null);
    }

    public boolean hasBerths() {
        return (assignedBerths != null);
    }

    public boolean hasMilestones() {
        return (assignedMilestones != null);
    }

    public boolean hasWaterFuelstations() {
        return (assignedWaterFuelstations != null);
    }

    /**
     * True if at least one assigned Nfb is currently active; inactive ones beside it do not change
     * that.
     */
    public boolean hasNfb() {
        if (assignedNfbs == null) {
            return false;
        }
        for (Nfb nfb : assignedNfbs) {
            if (nfb.isCurrentlyActive()) {
                return true;
            }
        }

        return false;
    }

    void setSpecialType(byte specialType) {
        this.specialType = specialType;
    }

    public int getSpecialType() {
        return this.specialType;
    }

    /**
     * locName starts as "", so this is false until setLocName stores a non-empty name.
     */
    public boolean hasLocationName() {
        return (!locName.isEmpty());
    }
}
