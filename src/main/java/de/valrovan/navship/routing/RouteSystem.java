/*
 * Holds the loaded waterway routes and computes, draws, stores and restores one navigation route
 * over them. routing() checks start and end against the enabled area settings and runs aStar per
 * leg, which may race a server request whose answer ends the local search early. It then passes
 * each leg through highSeaRouting (straighten and densify open-water stretches) and optionally
 * cruisingAgainstWind (insert tacks), stores the result as currentRoute and autosaves it. As
 * positions arrive, update() and updateIncome() trim waypoints already passed and redraw the
 * dashed connector lines. Static state is shared by all instances: the blocked-country map,
 * persisted as '#'-separated enabled codes, the network route list, and a weak reference to the
 * current MainActivity through which every map and UI call goes. updateActivity must run before UI
 * work, and fillBucket must run after routes are added so nearest-waypoint lookups can use the
 * grid index.
 */
package de.valrovan.navship.routing;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.progressing.ApiCall;
import de.valrovan.navship.progressing.Berth;
import de.valrovan.navship.progressing.Bridge;
import de.valrovan.navship.progressing.GPSProgressing;
import de.valrovan.navship.progressing.Geocoding;
import de.valrovan.navship.progressing.Label;
import de.valrovan.navship.progressing.Log;
import de.valrovan.navship.progressing.Marina;
import de.valrovan.navship.progressing.MarkerProgressing;
import de.valrovan.navship.progressing.Milestone;
import de.valrovan.navship.progressing.Parser;
import de.valrovan.navship.progressing.Slipway;
import de.valrovan.navship.progressing.UIProgressing;
import de.valrovan.navship.progressing.WaterFuelstation;
import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteSystem {
    /**
     * Written in place of a missing start or end position in the saved route string, and compared
     * against when reading it back so that no marker is created for it.
     */
    private static final String NULL_STRING = "0,0";
    /**
     * Static but replaced by every constructor call, so all instances share whichever list the
     * most recently constructed instance created.
     */
    private static ArrayList<Route> routes;
    /**
     * Keys are blocked country or sea codes, mapped to true. Only key presence matters: absence
     * means enabled, and no false value is ever stored, so every lookup tests against null.
     */
    private static HashMap<String,Boolean> newBlockedRoutesList;

    /**
     * Takes HashMap.toString output such as "{DE=true, NL=true}" and strips "=true", giving "{DE,
     * NL}" in the map's iteration order. Returns "Empty" when the map is missing or has no keys.
     */
    public static String getBlockedRoutesAsString(){
        if(newBlockedRoutesList == null || newBlockedRoutesList.isEmpty()){
            return "Empty";
        }
        String list = newBlockedRoutesList.toString();
        list = list.replaceAll("=true", "");
        return list;
    }

    /* Reference to the current Activity, so that requests are always sent to the active one. */
    private static WeakReference<MainActivity> mainActivity;

    /**
     * Kept weakly so this class does not keep a destroyed activity alive. Every later UI call
     * reads the activity through this reference, so the newest activity must be registered here.
     */
    public static void updateActivity(MainActivity curActivity) {
        mainActivity = new WeakReference<>(curActivity);
    }

    /**
     * Throws NullPointerException if updateActivity was never called, and returns null once the
     * activity has been collected. Callers guard it with isValidInstance.
     */
    private static MainActivity getInstance(){
        return mainActivity.get();
    }

    private static boolean isValidInstance(){
        return (mainActivity != null && mainActivity.get() != null);
    }

    /**
     * Has the same preconditions as getInstance, and additionally dereferences the activity, so it
     * throws rather than returning null when the activity is gone.
     */
    private static GoogleMap getInstanceMap(){
        return mainActivity.get().map;
    }

    /**
     * Gathers the country codes of every border route and joins, with commas, those that are not
     * blocked, skipping a code already contained in the growing string. For example, border codes
     * DE, NL, DE with nothing blocked except FR give "DE,NL". Returns "" when the blocked map is
     * missing or empty, when there is no activity, or when no borders are loaded.
     */
    public static String getActiveCountriesAsListString(){
        String country = "";
        if(newBlockedRoutesList == null || newBlockedRoutesList.isEmpty() || !isValidInstance() || Geocoding.borders == null){
            return country;
        }
        ArrayList<CountryCode> allCountries = new ArrayList<>();
        for (Route border : Geocoding.borders) {
            allCountries.addAll(border.getCountry().getCountries());
        }
        for(CountryCode currentCode : allCountries) {
            if(currentCode != null && currentCode.getCode() != null && !country.contains(currentCode.getCode()) && !containsBlocked(currentCode)){
                if(!country.isEmpty()){
                    country += ",";
                }
                country += currentCode.getCode();
            }
        }
        return country;
    }

    /**
     * Only called after setActive has created the map. The null check on the get makes removing a
     * code that is not present a no-op.
     */
    private static void deleteFromBlockedRoutesList(CountryCode country) {
        if (country != null && newBlockedRoutesList.get(country.getCode()) != null) {
            newBlockedRoutesList.remove(country.getCode());
        }
    }

    /**
     * active=false puts the code into the blocked map and active=true removes it. The file is
     * rewritten on every call, even when country is null.
     */
    public static void setActive(CountryCode country, boolean active) {
        if (newBlockedRoutesList == null) {
            newBlockedRoutesList = new HashMap<>();
        }
        if (country != null) {
            if (!active) {
                newBlockedRoutesList.put(country.getCode(), true);
            } else {
                deleteFromBlockedRoutesList(country);
            }
        }
        saveBlockedRoutes();
    }

    /**
     * Writes one line without a newline: "null#" followed by each enabled code and "#". With DE
     * and NL enabled this gives "null#DE#NL#". loadBlockedRoutes keeps only tokens that Geocoding
     * recognises as a code.
     */
    private static void saveBlockedRoutes() {
        try {
            FileOutputStream f = new FileOutputStream(MainActivity.COUNTRIES_PATH);
            f.write("null#".getBytes());
            for (String code : getAllEnabledRoutes()) {
                f.write((code + "#").getBytes());
            }
            f.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when no country file exists yet: it shows the country data overview and a toast, and
     * does nothing without an activity.
     */
    private static void openDrivingArea() {
        if (isValidInstance()) {
            getInstance().openCountryDataOverview();
            MainActivity.toaster(getInstance().getResources().getString(R.string.data_renew));
        }
    }

    /**
     * With no file, every known code becomes blocked and the user is sent to the country overview.
     * Otherwise only the first line is read, split on '#', and each token recognised by Geocoding
     * counts as enabled. Every other known code is then blocked. On IOException the previous
     * blocked map is left unchanged.
     */
    public static void loadBlockedRoutes() {
        File f = new File(MainActivity.COUNTRIES_PATH);
        if (!f.exists()) {
            fillNewBlockedList(new ArrayList<>());
            openDrivingArea();
            return;
        }
        ArrayList<String> enabledCodes = new ArrayList<>();
        try {
            FileInputStream fis = new FileInputStream(f);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line = br.readLine();
            br.close();
            // An empty file gives a null line. It is scanned as "", so no code is enabled and
            // fillNewBlockedList blocks every code.
            Scanner s = new Scanner(line != null ? line : "");
            s.useDelimiter("#");
            while (s.hasNext()) {
                CountryCode code = Geocoding.getCountryCode(s.next());
                if (code != null) {
                    enabledCodes.add(code.getCode());
                }
            }
            s.close();
            fillNewBlockedList(enabledCodes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The universe of codes is seaItems plus every array in countryItems, and each code not in
     * enabledCodes is blocked. The map is replaced, not merged, so earlier setActive changes are
     * discarded.
     */
    private static void fillNewBlockedList(ArrayList<String> enabledCodes) {
        ArrayList<String> allCodes = new ArrayList<>(Arrays.asList(CountryCode.seaItems));
        for (String[] items : CountryCode.countryItems) {
            allCodes.addAll(Arrays.asList(items));
        }
        newBlockedRoutesList = new HashMap<>();
        for (String code : allCodes) {
            if (!enabledCodes.contains(code)) {
                newBlockedRoutesList.put(code, true);
            }
        }
    }

    /**
     * The inverse of fillNewBlockedList over the same code universe. When the map is null it
     * returns an empty list, so a save at that point writes only "null#".
     */
    private static ArrayList<String> getAllEnabledRoutes() {
        ArrayList<String> enabledCodes = new ArrayList<>();
        ArrayList<String> allCodes = new ArrayList<>(Arrays.asList(CountryCode.seaItems));
        for (String[] items : CountryCode.countryItems) {
            allCodes.addAll(Arrays.asList(items));
        }
        if (newBlockedRoutesList != null) {
            for (String code : allCodes) {
                if (newBlockedRoutesList.get(code) == null) {
                    enabledCodes.add(code);
                }
            }
        }
        return enabledCodes;
    }

    /**
     * Resets the shared static route list, discarding routes added through any earlier instance.
     */
    public RouteSystem(){
        routes = new ArrayList<>();
    }

    /**
     * lastStart, lastTarget and lastSize let routing() return 0 without searching when it is asked
     * for the identical start, target and point count again. vanishCurrentRoute clears them.
     */
    public WayPoint lastTarget = null;
    public WayPoint lastStart = null;
    private int lastSize = 0;
    /**
     * The route being shown and followed. update() shortens it in place as waypoints are passed.
     */
    public Route currentRoute;
    /**
     * Previous route, kept so vanishCurrentRoute can still remove its polylines after a new route
     * replaces it.
     */
    private Route oldRoute;
    private Route calculatedRoute;

    public Route getCurrentRoute() {
        return currentRoute;
    }

    public ArrayList<Route> getRoutes() {
        return routes;
    }

    /**
     * Only appends to the list; the grid index is not updated, so fillBucket must run afterwards
     * for the fast lookup path to see the new waypoints.
     */
    public void add(Route data){
        routes.add(data);
    }

    private static final PatternItem DASH = new Dash(20);
    private static final PatternItem GAP = new Gap(10);
    /**
     * A gap of 10 px followed by a dash of 20 px, used for every dashed connector between a real
     * position and a route end.
     */
    private static final List<PatternItem> PATTERN_POLYGON_ALPHA = Arrays.asList(GAP, DASH);
    /**
     * The route line is drawn at this z-index and the grey origin line one below it, so the
     * current route stays on top.
     */
    public int polylineZindex = 5;
    /**
     * blue is the default line colour. drawRoute switches to red when the map type matches the
     * third entry of R.array.map_type.
     */
    public static final int blue = Color.rgb(15,15,155);
    public static final int red = Color.rgb(200,100,15);

    private static final int PATTERN_DASH_LENGTH_PX = 20;
    private static final int PATTERN_GAP_LENGTH_PX = 10;

    /**
     * approxMax is the straight start-to-goal distance set by routing(), and approxCurrent is the
     * current A* node's distance to the goal. approxCurrent2 and approxMax2 track flattenRoute's
     * loop position. minApprox stops getApprox from ever reporting a lower value.
     */
    private double approxMax = 0;
    private double approxMax2 = 0;
    private double approxCurrent = 0;
    private double approxCurrent2 = 0;
    private double minApprox = 0;

    /**
     * Replaces the route's polyline with a 12 px line through getIterable(). The grey origin line
     * is added only while the route has none, so it is drawn once per Route object. If
     * realPosStart is set, the dashed connectors are then rebuilt. GoogleMap calls here need the
     * map's main thread.
     */
    void drawRoute(Route r, GoogleMap map){
        if(!isValidInstance()) { return; }

        // Removing the old polyline first keeps repeated draws of the same route from stacking
        // lines on the map.
        if(r.getPolyLine() != null){
            r.getPolyLine().remove();
        }

        ArrayList<LatLng> ll = r.getIterable();
        String[] map_names = getInstance().getResources().getStringArray(R.array.map_type);
        int color = blue;
        if(General.MAP_TYPE.equalsIgnoreCase(map_names[2])){
            color = red;
        }

        r.setPolyline(map.addPolyline(new PolylineOptions()
                .addAll(ll)
                .width(12)
                .zIndex(polylineZindex)
                .color(color)));

        if(r.getOriginPolyLine() == null) {
            ArrayList<LatLng> llOrigin = r.getIterableOrigin();
            r.setOriginPolyline(map.addPolyline(new PolylineOptions()
                    .addAll(llOrigin)
                    .width(12)
                    .zIndex(polylineZindex - 1)
                    .color(Color.GRAY)));
        }

        // The old connectors are removed before new ones are added. Without this, each redraw
        // would leave another dashed line behind.
        if(getInstance().realPosStart != null) {
            if(edgeIn != null)
                edgeIn.remove();

            if(edgeOut != null)
                edgeOut.remove();

            // With at least two points, one connector runs from the real start to the first point
            // and one from the real end to the last point. With zero or one point there is nothing
            // to attach to, so a single dashed line joins the real start and the real end.
            if(ll.size() > 1) {
                edgeIn = map.addPolyline(new PolylineOptions()
                        .add(getInstance().realPosStart, ll.get(0))
                        .width(12)
                        .zIndex(polylineZindex)
                        .pattern(PATTERN_POLYGON_ALPHA)
                        .color(color));

                if(isValidInstance()) {
                    if (getInstance().realPosEnd != null) {
                        edgeOut = map.addPolyline(new PolylineOptions()
                                .add(getInstance().realPosEnd, ll.get(ll.size() - 1))
                                .width(12)
                                .zIndex(polylineZindex)
                                .pattern(PATTERN_POLYGON_ALPHA)
                                .color(color));
                    }
                }
            } else {
                if(isValidInstance()) {
                    if(getInstance().realPosEnd != null) {
                        edgeIn = map.addPolyline(new PolylineOptions()
                                .add(getInstance().realPosStart, getInstance().realPosEnd)
                                .width(12)
                                .zIndex(polylineZindex)
                                .pattern(PATTERN_POLYGON_ALPHA)
                                .color(color));
                    }
                }
            }
        }
    }

    /**
     * Searches without excluding any waypoint.
     */
    public WayPoint findNextRouteWaypoint(LatLng pos, double d){
        return findNextRouteWaypoint(pos,null,d);
    }

    /**
     * Returns the waypoint strictly closer than d. It scans first the grid cell containing pos,
     * then every route whose isNear(pos) holds, with d shrinking to the best distance so far. For
     * example, with d=25000 and a bucket hit at 300, the route scan only accepts points under 300.
     * A hit under 10 returns at once. p is skipped by identity. Returns null when nothing is
     * within d.
     */
    public WayPoint findNextRouteWaypoint(LatLng pos, WayPoint p, double d){
        WayPoint nearest = null;
        double distance = d;
        try {
            WayPointContainer wpc = getBucket(getTag(pos));
            if (wpc != null) {
                for (WayPoint wp : wpc.getWaypoints()) {
                    if (wp == p) { continue; }
                    double dist = GPSProgressing.getDistanceApproxButQuick(pos, wp.getCoordinate());
                    if(dist < distance){
                        distance = dist;
                        nearest = wp;
                    }
                    if(distance < 10){
                        return nearest;
                    }
                }
            }

            // The inner catch keeps the bucket result when the route list changes during the scan.
            // The outer catch also covers running out of memory. In both cases the best waypoint
            // found so far is returned.
            try {
                for (Route r : routes) {
                    if (!r.isNear(pos)) {
                        continue;
                    }
                    r.iterationInitiate();
                    while (r.hasNext()) {
                        WayPoint wp = r.iterate();
                        if (wp == p) { continue; }
                        double dist = GPSProgressing.getDistanceApproxButQuick(pos, wp.getCoordinate());
                        if(dist < distance){
                            distance = dist;
                            nearest = wp;
                        }
                        if(distance < 10){
                            return nearest;
                        }
                    }
                }
            } catch (ConcurrentModificationException e){
                e.printStackTrace();
            }
        } catch (ConcurrentModificationException | OutOfMemoryError e){
            e.printStackTrace();
        }
        return nearest;
    }

    /**
     * Plain absolute difference of the headings pos→f and f→s, without wrapping. Headings 350 and
     * 10 therefore give 340, which canUpdate treats as more than 90.
     */
    private double getLastAngleBetween(LatLng pos, LatLng f, LatLng s){
        double at = GPSProgressing.getHeading(pos,f);
        double ab = GPSProgressing.getHeading(f,s);

        return Math.abs(at - ab);
    }

    /**
     * Returns how many leading waypoints of currentRoute are already passed, or -1 when the route
     * is empty, the nearest network waypoint within 25000 is missing, or that waypoint is not on
     * the route. For a match at index i>0, compare the leg from the match to the previous waypoint
     * with pos's distance to that previous waypoint. Example: match at 5, leg length 200. At 250
     * from waypoint 4 it returns 5; at 150 it returns 4.
     */
    private int canUpdate(LatLng pos) {
        if (currentRoute == null) {
            return -1;
        }

        ArrayList<LatLng> ll = currentRoute.getIterable();
        if(ll == null || ll.isEmpty()){
            return -1;
        }

        WayPoint origin = findNextRouteWaypoint(pos, 25000);
        if(origin == null){
            return -1;
        }
        ArrayList<WayPoint> wps = currentRoute.getWaypoints();
        int i = 0;
        for(WayPoint wp : wps){
            if(origin.equals(wp)){
                if(i > 0){
                    WayPoint target = wps.get(i-1);
                    double dist = wp.getDistanceToApproxButQuick(target);
                    double curtarget = GPSProgressing.getDistanceApproxButQuick(pos, target.getCoordinate());
                    if(curtarget >= dist){
                        return i;
                    } else {
                        return i-1;
                    }
                } else {
                    // When the match is the first waypoint, a turn of more than 90 degrees between
                    // the approach heading and the first leg means the boat is already past
                    // waypoint 0, so one waypoint can be dropped.
                    if(wps.size() > 1){
                        final double lastAngle = getLastAngleBetween(pos, wps.get(0).coordinate, wps.get(1).coordinate);
                        if(lastAngle > 90){
                            return 1;
                        }
                    }
                    return i;
                }
            }
            i++;
        }
        return -1;
    }

    /**
     * The dashed connector polylines. drawRoute and updateIncome remove and re-add them, and
     * vanishCurrentRoute removes them.
     */
    private Polyline edgeIn;
    private Polyline edgeOut;

    /**
     * Skipped while the start marker is visible, that is while a planned start is in use instead
     * of the live position. Otherwise it refreshes the environment, merges the first subroute into
     * the current route, and redraws the connectors from the live position. updateWearable runs on
     * every call that passes the guards, with or without a route.
     */
    public void updateIncome(LatLng pos){
        if(!isValidInstance()){
            return;
        }
        if(getInstance().startMarker != null && getInstance().startMarker.isVisible())
            return;

        if(getInstance().routeSystem != null) {
            if(getInstance().routeSystem.getCurrentRoute() != null){
                if(getInstance().routeSystem.getCurrentRoute().getWaypoints() != null) {
                    getInstance().getEnvironment(true);
                }
            }
        }
        if(currentRoute != null) {
            if(edgeIn != null) {
                edgeIn.remove();
            }
            if(edgeOut != null) {
                edgeOut.remove();
            }

            // submergeRoute is called with the current route. A subroute left with no waypoints is
            // removed so the next call moves on to the following one.
            if(!currentRoute.getSubroutes().isEmpty()){
                Route subroute = currentRoute.getSubroute(0);
                subroute.submergeRoute(currentRoute);

                if(subroute.getWaypoints() == null || subroute.getWaypoints().isEmpty()){
                    currentRoute.getSubroutes().remove(0);
                }
            }

            ArrayList<LatLng> ll = currentRoute.getIterable();
            // Needs more than two waypoints because the proximity radius below reads waypoints 0
            // and 1. Shorter routes fall through to the straight start-to-end dashed line.
            if (ll.size() > 1 && currentRoute.getWaypoints().size() > 2) {
                if (getInstance().realPosEnd != null) {
                    edgeOut = getInstanceMap().addPolyline(new PolylineOptions()
                            .add(getInstance().realPosEnd, ll.get(ll.size() - 1))
                            .width(12)
                            .zIndex(polylineZindex)
                            .pattern(PATTERN_POLYGON_ALPHA)
                            .color(blue));
                }

                final double dist = GPSProgressing.getDistanceApproxButQuick(pos, ll.get(0));
                double max = 50;
                WayPoint firstpt = currentRoute.getWaypoints().get(0);
                WayPoint secondpt = currentRoute.getWaypoints().get(1);
                // The radius is 1.2 times the first leg, with a floor of 50. A leg of 30 gives 36,
                // raised to 50; a leg of 100 gives 120. Within that radius of the first point,
                // start and via markers that have been passed are cleared.
                max = firstpt.getDistanceToApproxButQuick(secondpt)*1.2;
                if(max < 50){
                    max = 50;
                }

                edgeIn = getInstanceMap().addPolyline(new PolylineOptions()
                        .add(pos, ll.get(0))
                        .width(12)
                        .zIndex(polylineZindex)
                        .pattern(PATTERN_POLYGON_ALPHA)
                        .color(blue));
                if (dist < max) {
                    checkAssignedMarkers();
                }
            }else{
                if(getInstance().realPosStart != null && getInstance().realPosEnd != null) {
                    edgeIn = getInstanceMap().addPolyline(new PolylineOptions()
                            .add(getInstance().realPosStart, getInstance().realPosEnd)
                            .width(12)
                            .zIndex(polylineZindex)
                            .pattern(PATTERN_POLYGON_ALPHA)
                            .color(blue));
                }
            }
        }
        getInstance().updateWearable();
    }

    /**
     * Removes the start marker once startLocation is no longer at index 1 or later, which covers
     * both index 0 and not found. It then removes the first via marker in the same state and
     * returns, so at most one via marker goes per call and later calls handle the rest.
     */
    private void checkAssignedMarkers() {
        if(currentRoute == null) { return; }
        if(isValidInstance()) {
            if(getInstance().startLocation != null) {
                if (currentRoute.getWaypoints().indexOf(getInstance().startLocation) < 1) {
                    getInstance().vanishStart();
                }
            }
            if(getInstance().viaMarker != null) {
                for (int i = 0; i < getInstance().viaMarker.size(); i++) {
                    if (currentRoute.getWaypoints().indexOf(getInstance().viaMarkersPoint.get(i)) < 1) {
                        getInstance().vanishViaMarker(getInstance().viaMarker.get(i), i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Skipped when a start marker is visible or when both a start location and a start marker
     * exist. For i of 1 or more, subList(0,i).clear() drops the first i waypoints in place; i=3
     * removes indexes 0 to 2. The route is then redrawn before the connectors are updated.
     */
    public void update(LatLng pos){
        if(isValidInstance()) {
            if(getInstance().startMarker != null && getInstance().startMarker.isVisible())
                return;

            if(getInstance().startLocation != null && getInstance().startMarker != null){
                return;
            }

            int i = canUpdate(pos);
            if (i < 1) {
                updateIncome(pos);
                return;
            } else {
                currentRoute.getWaypoints().subList(0,i).clear();
            }

            drawFoundRoute(currentRoute);
            updateIncome(pos);
        }
    }

    /**
     * Draws on the current activity's map. The map is read before drawRoute checks the instance.
     */
    public void drawFoundRoute(Route r){
        drawRoute(r, getInstanceMap());
    }

    /**
     * Groups MyBoat.BOAT_TYPE codes into a class that gets warnings about motor-boat prohibitions
     * and, when offline with prohibition prevention on, skips waypoints flagged for motor boats.
     */
    private boolean isMotorizedBoat(){
        return (MyBoat.BOAT_TYPE == 104 || MyBoat.BOAT_TYPE == 105 || MyBoat.BOAT_TYPE == 106 || MyBoat.BOAT_TYPE == 107 || MyBoat.BOAT_TYPE == 102);
    }

    /**
     * The class checked against blockedForSailboats waypoints, in the same way as isMotorizedBoat.
     */
    private boolean isSailBoat(){
        return (MyBoat.BOAT_TYPE == 103 || MyBoat.BOAT_TYPE == 108);
    }

    /**
     * Boats in this class ignore one-way route directions in aStar and are not kept out of tag-7
     * routes when USE_LOWER is off.
     */
    private boolean isSmallBoat(){
        return (MyBoat.BOAT_TYPE == 101 || MyBoat.BOAT_TYPE == 100);
    }

    /**
     * Grid index: each key from getTag names a cell of 0.1 degree, and each container lists the
     * network waypoints in that cell. It stays null until initBucketSystem or fillBucket runs.
     */
    private SparseArray<WayPointContainer> bucketHash;

    /**
     * Densifies the route. For each consecutive pair the segment count is round(distance) divided,
     * as whole numbers, by ROUTE_BETWEEN_POINT_MAX_DISTANCE. Above 1, count−1 points are
     * interpolated linearly in lat/lng, rounded to 5 decimals, and copied from the later waypoint.
     * Example: distance 2500 with a maximum of 1000 gives 2, so one midpoint is inserted. inverse
     * reverses the result.
     */
    private Route betweenRouteGranularity(Route r, boolean inverse){
        Route between = new Route();
        WayPoint pold = null;
        for(int i = 0; i < r.size(); i++){
            WayPoint p = r.getWaypoints().get(i);
            if(pold != null){
                long dist = Math.round(p.getDistanceToApproxButQuick(pold)) / Parser.ROUTE_BETWEEN_POINT_MAX_DISTANCE;
                if(dist > 1){

                    // The offset starts at pold minus p and is reduced by one step per inserted
                    // point. The filled points therefore run from near pold towards p, and p is
                    // appended after them, which keeps the order.
                    double ox = pold.getCoordinate().latitude;
                    double oy = pold.getCoordinate().longitude;

                    ox -= p.getCoordinate().latitude;
                    oy -= p.getCoordinate().longitude;

                    double vx = ox / dist;
                    double vy = oy / dist;

                    //fill in
                    for(int j = 0; j < dist-1; j++){
                        ox -= vx;
                        oy -= vy;

                        LatLng ll = new LatLng(ox+p.getCoordinate().latitude, oy+p.getCoordinate().longitude);
                        ll = new LatLng(Math.round(ll.latitude*100000)/100000.0, Math.round(ll.longitude*100000)/100000.0);
                        WayPoint fill = p.copy(ll);
                        between.add(fill);
                    }
                }
            }
            between.add(p);
            pold = p;
        }

        if(inverse) {
            if (!between.getWaypoints().isEmpty()) {
                ArrayList<WayPoint> waypoints = new ArrayList<>();
                for (int i = between.getWaypoints().size() - 1; i >= 0; i--) {
                    waypoints.add(between.getWaypoints().get(i));
                }
                between.setWaypoints(waypoints);
            }
        }

        return between;
    }

    /**
     * Two passes. Each pass looks from every waypoint back from the route's end for the farthest
     * later waypoint reachable without crossing an island, hands that pair to splice, and then
     * re-densifies. The re-densify step reverses order each pass, so the even count of 2 leaves
     * the route in its original direction. It also feeds approxCurrent2 and approxMax2 for
     * getApprox, with approxMax2 held at 1 or more to avoid dividing by zero.
     */
    private void flattenRoute(Route r) {
        final int iterations = 2;
        for (int i = 0; i < iterations; i++) {
            //Flatten
            for (int xi = 0; xi < r.size()-1; xi++) {
                approxCurrent2 = xi;
                approxMax2 = r.size();
                if(approxMax2 < 1) { approxMax2 = 1; }
                WayPoint abc = r.getWaypoints().get(xi);
                for (int xii = r.size() - 1; xii > xi; xii--) {
                    if (freeBetween(abc, r.getWaypoints().get(xii))) {
                        r.splice(xi, xii);
                        break;
                    }
                }
            }

            r.setWaypoints(betweenRouteGranularity(r, true).getWaypoints());
        }
    }

    /**
     * Adds tack points on legs that head too close into the wind. Only legs whose two latitudes
     * differ and whose ends are both on high-sea tags are checked. Routes with fewer than two
     * waypoints come back unchanged. Each original waypoint is copied in order, tacks follow their
     * leg's start, and the last waypoint is appended at the end.
     */
    private Route cruisingAgainstWind(Route r, double windDirection) {
        // The longest single tack is half of MyBoat.PREFERRED_TACK.
        double maxTack = MyBoat.PREFERRED_TACK / 2.0;
        Log.e("navshipcruise", "CRUISE Check start, direction = " + windDirection + ", Waypoints: " + r.getWaypoints().size());
        if (r.getWaypoints().size() < 2) {
            return r;
        }
        LatLng first = r.getWaypoints().get(0).coordinate;
        Log.e("navshipcruise", "START CRUISE COORD: " + first.latitude + "," + first.longitude);
        Route cruise = new Route();
        for (int i = 0; i < r.getWaypoints().size() - 1; i++) {
            WayPoint wp = r.getWaypoints().get(i);
            WayPoint next = r.getWaypoints().get(i + 1);
            Log.e("navshipcruise", "WPS: " + wp.coordinate.latitude + "," + wp.coordinate.longitude + " -> " + next.coordinate.latitude + "," + next.coordinate.longitude);
            cruise.add(wp);
            Log.e("navshipcruise", "CRUISE Check " + i + ": " + wp.getRoute().getTag() + " <> " + next.getRoute().getTag());
            if (wp.coordinate.latitude != next.coordinate.latitude && canUseHighseaRouting(wp.getRoute().getTag()) && canUseHighseaRouting(next.getRoute().getTag())) {
                double heading = GPSProgressing.getHeading(wp.coordinate, next.coordinate);
                // angle is the difference wrapped to -180..180; only values strictly between -45
                // and 45 trigger tacking.
                double angle = ((heading - windDirection) % 360 + 540) % 360 - 180;
                Log.e("navshipcruise", "CRUISE (" + i + "): " + heading + " <> " + windDirection + " = " + angle);
                // course too close to the wind: insert alternating tacks towards the next waypoint
                if (angle < 45 && angle > -45) {
                    LatLng pos = new LatLng(wp.coordinate.latitude, wp.coordinate.longitude);
                    double lastDist = GPSProgressing.getDistanceApproxButQuick(pos, next.coordinate);
                    Log.e("navshipcruise", " > NEED CROSSING");
                    ArrayList<WayPoint> tacks = new ArrayList<>();
                    int tack = 0;
                    // Each round recomputes the distance to the next waypoint and caps the tack at
                    // half the previous distance or maxTack. It stops when the distance grew or
                    // either distance is under 400. On the first round dist equals lastDist, so
                    // only the 400 limit can stop it.
                    while (true) {
                        double dist = GPSProgressing.getDistanceApproxButQuick(pos, next.coordinate);
                        Log.e("navshipcruise", " > DIST: " + lastDist + " <> " + dist);
                        tack++;
                        double tackLength = lastDist / 2.0;
                        if (tackLength > maxTack) {
                            tackLength = maxTack;
                        }
                        if (dist > lastDist || dist < 400 || lastDist < 400) {
                            break;
                        }
                        lastDist = GPSProgressing.getDistanceApproxButQuick(pos, next.coordinate);
                        LatLng offset;
                        do {
                            // Odd tacks use |2·tackLength − length| towards wind−45 and even tacks
                            // use length towards wind+45, so tacks are asymmetric by angle. With
                            // tackLength 1000 and angle 20, length ≈ 1444, giving an odd tack of
                            // 556 and an even tack of 1444. A blocked tack is retried at 1/1.5 of
                            // its length until it falls below 100.
                            double length = (angle / 45.0 + 1.0) * tackLength;
                            double side;
                            if (tack % 2 == 1) {
                                length = Math.abs(tackLength * 2.0 - length);
                                side = -45;
                            } else {
                                side = 45;
                            }
                            offset = GPSProgressing.getOffset(pos, length, windDirection + side);
                            if (freeBetween(new WayPoint(pos), new WayPoint(offset))) {
                                break;
                            }
                            tackLength /= 1.5;
                        } while (!(tackLength < 100));
                        // If no tack is free of islands, tacking stops here.
                        if (!freeBetween(new WayPoint(pos), new WayPoint(offset))) {
                            break;
                        }
                        // The tack point takes the leg's route so later tag checks treat it like
                        // the original waypoint.
                        WayPoint tackPoint = new WayPoint(offset);
                        tackPoint.setRoute(wp.getRoute());
                        tacks.add(tackPoint);
                        pos = offset;
                    }
                    Log.e("navshipcruise", " > break");
                    for (WayPoint tackPoint : tacks) {
                        cruise.add(tackPoint);
                    }
                }
            }
        }
        cruise.add(r.getWaypoints().get(r.getWaypoints().size() - 1));
        return cruise;
    }

    /**
     * Returns false as soon as segment s→e crosses any edge between consecutive outline waypoints
     * of any island. Returns true when no activity or island list exists.
     */
    public boolean freeBetween(WayPoint s, WayPoint e){
        if(mainActivity == null || getInstance() == null){ return true; }
        if(getInstance().getIslands() == null) { return true; }

        for(Island i : getInstance().getIslands()) {
            if (i == null){
                continue;
            }
            if (i.getRoute() == null){
                continue;
            }
            if (i.getRoute().getWaypoints() == null){
                continue;
            }
            for (int j = 1; j < i.getRoute().getWaypoints().size(); j++) {
                if (i.getRoute() == null){
                    continue;
                }
                if (i.getRoute().getWaypoints() == null){
                    continue;
                }
                if(checkCollision(s, e, i.getRoute().getWaypoints().get(j-1),i.getRoute().getWaypoints().get(j))){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tests whether two segments cross, treating lat/lng as flat x/y. d is the cross product of
     * the two directions; 0 means parallel, which counts as no crossing. r and s are the positions
     * along each segment and must lie strictly between 0 and 1, so touching at an endpoint does
     * not count. Example: (0,0)-(2,2) against (0,2)-(2,0) gives d=−8 and r=s=0.5, so they cross.
     */
    private boolean checkCollision(WayPoint p1, WayPoint p2, WayPoint p3, WayPoint p4){
        double p1x = p1.getCoordinate().latitude;
        double p1y = p1.getCoordinate().longitude;
        double p2x = p2.getCoordinate().latitude;
        double p2y = p2.getCoordinate().longitude;

        double q1x = p3.getCoordinate().latitude;
        double q1y = p3.getCoordinate().longitude;
        double q2x = p4.getCoordinate().latitude;
        double q2y = p4.getCoordinate().longitude;

        double d = (p2x - p1x)*(q2y - q1y) - (p2y - p1y)*(q2x - q1x);
        if(d == 0){
            return false;
        }

        double r = ((p1y - q1y)*(q2x - q1x) - (p1x - q1x)*(q2y - q1y)) / d;
        double s = ((p1y - q1y)*(p2x - p1x) - (p1x - q1x)*(p2y - p1y)) / d;
        return (r > 0 && r < 1 && s > 0 && s < 1);
    }

    /**
     * Uses the same r as checkCollision and derives s from the x components. On a crossing it
     * returns p1 + r·(p2−p1). The example (0,0)-(2,2) against (0,2)-(2,0) gives r=0.5, s=0.5 and
     * the point (1,1).
     */
    private LatLng getCollissionPoint(WayPoint p1, WayPoint p2, WayPoint p3, WayPoint p4){
        double p1x = p1.getCoordinate().latitude;
        double p1y = p1.getCoordinate().longitude;
        double p2x = p2.getCoordinate().latitude;
        double p2y = p2.getCoordinate().longitude;

        double q1x = p3.getCoordinate().latitude;
        double q1y = p3.getCoordinate().longitude;
        double q2x = p4.getCoordinate().latitude;
        double q2y = p4.getCoordinate().longitude;

        double d = (p2x - p1x)*(q2y - q1y) - (p2y - p1y)*(q2x - q1x);
        if(d == 0){
            return null;
        }

        double r = ((p1y - q1y)*(q2x - q1x) - (p1x - q1x)*(q2y - q1y)) / d;
        double s = (p1x - q1x + (p2x - p1x)*r) / (q2x - q1x);
        if((r > 0 && r < 1 && s > 0 && s < 1)){
            p1x += (p2x-p1x)*r;
            p1y += (p2y-p1y)*r;
            return new LatLng(p1x, p1y);
        } else {
            return null;
        }
    }

    /**
     * For each pair of consecutive route waypoints that both lie on tag 2 or 3 routes, finds where
     * the leg crosses each VTG's polyline and passes every crossing point to that VTG's
     * setVisible. addAllLocations then reads getVisible to place the markers.
     */
    private void vtgChecker(Route r){
        for(int i = 1; i < r.getWaypoints().size(); i++){
            WayPoint p1 = r.getWaypoints().get(i-1);
            WayPoint p2 = r.getWaypoints().get(i);

            if(p1.getRoute().getTag() == 3 || p1.getRoute().getTag() == 2) {
                if (p2.getRoute().getTag() == 3 || p2.getRoute().getTag() == 2) {
                    if(!isValidInstance()){
                        continue;
                    }
                    if(getInstance().getVTGs() == null) { continue; }
                    for (VTG vtg : getInstance().getVTGs()) {
                        if(vtg.getRoute() == null){
                            continue;
                        }
                        if(vtg.getRoute().getWaypoints() == null){
                            continue;
                        }

                        for(int j = 1; j < vtg.getRoute().getWaypoints().size(); j++){
                            WayPoint c1 = vtg.getRoute().getWaypoints().get(j-1);
                            WayPoint c2 = vtg.getRoute().getWaypoints().get(j);

                            LatLng col = getCollissionPoint(p1, p2, c1, c2);
                            if(col != null){
                                vtg.setVisible(col);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Tags 2, 3 and 5 allow straight-line routing between waypoints instead of following the
     * network. highSeaRouting, cruisingAgainstWind and loadRouteByString use this check.
     */
    public static boolean canUseHighseaRouting(int tag){
        return (tag == 2 || tag == 5 || tag == 3);
    }

    //call recursive
    private Route highSeaRouting(Route r, int skips, int pointIndex, int listlen){
        if(r == null) { return null; }
        if(r.getWaypoints() == null) { return r; }
        if(r.getWaypoints().size() < 3) { return r; }
        Route startRoute = new Route(); //near
        Route betweenRoute = new Route(); //wide
        Route endRoute = new Route(); //near

        int startIndex = -1;
        WayPoint start = null;
        for(int i = 0; i < r.size(); i++) {
            start = r.getWaypoints().get(i);
            if(canUseHighseaRouting(start.getRoute().getTag())){
                startIndex = i;
                break;
            }
            startRoute.add(start);
        }

        if(startIndex < 0){
            return r;
        }

        int endIndex = r.size()-1;
        // Only on the first leg (pointIndex 0), and only when the route starts directly in
        // high-sea water, the real start position is prepended as a copy of the first waypoint,
        // provided the straight line to it crosses no island.
        if(pointIndex == 0 && startIndex == 0) {
            if(isValidInstance() && getInstance().realPosStart != null) {
                Log.e("navshipastar","start is " + getInstance().realPosStart);
                WayPoint pos = start.copy(getInstance().realPosStart);
                if(freeBetween(start, pos)) {
                    betweenRoute.add(pos);
                }
            }
        }
        for(int i = startIndex; i < r.size(); i++) {
            WayPoint end = r.getWaypoints().get(i);
            betweenRoute.add(end);

            if(!canUseHighseaRouting(end.getRoute().getTag())){
                endIndex = i-1;
                Log.d("navshipastar","Found end: " + i);
                break;
            }
        }

        betweenRoute = betweenRouteGranularity(betweenRoute,false);

        for(int i = endIndex+1; i < r.size(); i++) {
            endRoute.add(r.getWaypoints().get(i));
        }

        // listlen is the index of the last leg, so only the last leg, and only when no
        // non-high-sea tail follows, gets the real end position appended in the same way.
        if(pointIndex == listlen) {
            if (endRoute.size() < 1) {
                if (isValidInstance() && getInstance().realPosEnd != null) {
                    WayPoint end = r.getWaypoints().get(r.size()-1);
                    Log.e("navshipastar","end is " + getInstance().realPosEnd);
                    WayPoint pos = end.copy(getInstance().realPosEnd);
                    if (freeBetween(end, pos)) {
                        betweenRoute.add(pos);
                    }
                }
            }
        }

        Log.e("navshipastar","endRoute size: " + endRoute.size() + ", counted skips: 0, between route size: " + betweenRoute.size());
        // If the block ends before or at its own start, the split is abandoned and the original
        // route is returned, even though a block was already built.
        if (endIndex < 0 || endIndex <= startIndex) {
            return r;
        }
        Log.d("mathship","Split " + startIndex + ", " + endIndex + " from total: " + r.size());
        flattenRoute(betweenRoute);

        // At the top level only, the first flattened waypoint is added once more before the block,
        // and the route's final waypoint is added again after the recursion.
        if (skips == 0 && betweenRoute.getWaypoints() != null && !betweenRoute.getWaypoints().isEmpty()) {
            startRoute.add(betweenRoute.getWaypoints().get(0));
        }

        startRoute.add(betweenRoute);

        //call recursive
        startRoute.add(highSeaRouting(endRoute, skips + 1, pointIndex, listlen));
        // Keeps the leg's route stack on the rebuilt route.
        startRoute.setRouteStack(r.getRouteStack());

        if(startRoute.getRouteStack() != null){
            Log.d("navshiptag","startRoute.getRouteStack() " + startRoute.getRouteStack().size());
        } else {
            Log.d("navshiptag","startRoute.getRouteStack() NULL");
        }

        if (skips == 0 && startRoute.getWaypoints() != null && !startRoute.getWaypoints().isEmpty()) {
            startRoute.add(startRoute.getWaypoints().get(startRoute.getWaypoints().size()-1));
        }

        r = startRoute;

        if(r.getRouteStack() != null){
            Log.d("navshiptag","route.getRouteStack() " + r.getRouteStack().size());
        } else {
            Log.d("navshiptag","route.getRouteStack() NULL");
        }
        return r;
    }

    /**
     * Reports progress as 75% search progress (1 − current distance to goal / straight distance)
     * plus 25% flattening progress. Example: 4000 of 10000 left and flattening at 5 of 20 give
     * 0.6·0.75 + 0.25·0.25 = 0.5125. The value is capped at 0.99 and held at or above the last
     * returned value until routing() resets minApprox.
     */
    public double getApprox() {
        double pro1 = 1.0 - (approxCurrent / approxMax);
        double ui2 = approxCurrent2 / approxMax2;
        double diff = pro1 * 0.75 + ui2 * 0.25;
        if(diff > 0.99) {
            diff = 0.99;
        }
        if(diff < minApprox) { diff = minApprox; }
        minApprox = diff;
        return diff;
    }

    /**
     * Shared with the server callback thread. validFoundLocaleRoute marks the local search as
     * finished so late server answers are dropped. validFoundBoatroutingRoute holds a server
     * route, which ends the A* loop. boatroutingRequest is incremented per search so answers from
     * older searches are ignored.
     */
    private volatile boolean validFoundLocaleRoute = false;
    private volatile Route validFoundBoatroutingRoute = null;
    private volatile int boatroutingRequest = 0;

    /**
     * Stops a second load dialog from opening while one is shown. Every dialog outcome (yes, no,
     * cancel) clears it.
     */
    private boolean loadRouteMutex = false;

    /**
     * Return codes: 11 for fewer than two points, 2 and 1 for a null start or end, 0 for a repeat
     * of the last request. Pairs 4/13, 3/12, 5/14 and 6/15 are returned when the end or start lies
     * on a tag group disabled in the settings; the end is checked first in each pair. 9 means a
     * route was stored and 8 that nothing was found.
     */
    public int routing(ArrayList<WayPoint> pts, boolean offline, WayPoint originStart, WayPoint originEnd) {
        if (pts == null || pts.size() < 2) {
            return 11;
        }
        WayPoint start = pts.get(0);
        WayPoint end = pts.get(pts.size()-1);
        if (start == null) {
            return 2;
        }
        if (end == null) {
            return 1;
        }
        // Compared by identity and count. lastSize is taken from the route stack that was set to
        // pts, so the same list object asked for again returns 0 without searching.
        if (start == lastStart && end == lastTarget && lastSize == pts.size()) {
            return 0;
        }
        if (!General.USE_SEA && end.getRoute().getTag() == 1) {
            return 4;
        }
        if (!General.USE_SEA && start.getRoute().getTag() == 1) {
            return 13;
        }
        if (!General.USE_LOWER && !isSmallBoat() && end.getRoute().getTag() == 7) {
            return 3;
        }
        if (!General.USE_LOWER && !isSmallBoat() && start.getRoute().getTag() == 7) {
            return 12;
        }
        if (!General.USE_COAST && (end.getRoute().getTag() == 2 ||end.getRoute().getTag() == 3 || end.getRoute().getTag() == 6)) {
            return 5;
        }
        if (!General.USE_COAST && (start.getRoute().getTag() == 2 || start.getRoute().getTag() == 3 || start.getRoute().getTag() == 6)) {
            return 14;
        }
        if (!General.USE_BINNEN && (end.getRoute().getTag() == 4 || end.getRoute().getTag() == 5)) {
            return 6;
        }
        if (!General.USE_BINNEN && (start.getRoute().getTag() == 4 || start.getRoute().getTag() == 5)) {
            return 15;
        }

        Route fr = new Route();
        fr.setRouteStack(pts);

        // Resets progress so getApprox starts from 0 for this request.
        approxMax = GPSProgressing.getDistanceApproxButQuick(start.getCoordinate(), end.getCoordinate());
        approxMax2 = 1;
        approxCurrent = 0;
        approxCurrent2 = 0;
        minApprox = 0;

        // Each consecutive pair of points is one leg searched by aStar. Passing i and the last-leg
        // index pts.size()−2 lets highSeaRouting attach the real start only to the first leg and
        // the real end only to the last.
        for(int i = 0; i < pts.size()-1; i++) {
            WayPoint realStart = pts.get(i);
            WayPoint realEnd = pts.get(i+1);
            Route tmp = aStar(realStart, realEnd, offline);
            if(tmp != null && tmp.size() > 0) {
                tmp = highSeaRouting(tmp, 0, i, pts.size()-2);
            }

            if(tmp != null && tmp.size() > 0 && isValidInstance()) {
                if (getInstance().isFullPremium()) {
                    // With full premium, cruising on and a known wind, the leg's endpoints are
                    // added around it first, so its first and last legs are checked for tacking
                    // too. The original positions are used on the first and last legs. Afterwards
                    // they are removed again.
                    if (MyBoat.CRUISING && getInstance().currentWind != null) {
                        tmp.getWaypoints().add(0, i == 0 && originStart != null ? originStart : realStart);
                        tmp.getWaypoints().add(i == pts.size() - 2 && originEnd != null ? originEnd : realEnd);
                        if (originStart != null) {
                            Log.e("navshipcruise", "1 START ORIGIN: " + originStart.coordinate.latitude + "," + originStart.coordinate.longitude);
                        }
                        Log.e("navshipcruise", "2 START COORDI: " + start.coordinate.latitude + "," + start.coordinate.longitude);
                        tmp = cruisingAgainstWind(tmp, getInstance().currentWind.getDirection());
                        if (tmp.size() > 1) {
                            tmp.getWaypoints().remove(tmp.size()-1);
                            tmp.getWaypoints().remove(0);
                        }
                    }
                }
            }
            fr.add(tmp);
        }

        // A result is committed only if waypoints remain after duplicates are cleared. The
        // previous route moves to oldRoute so its lines can still be removed, and the new route is
        // autosaved.
        fr.clearDoublettes();

        if(fr.size() > 0) {
            lastTarget = end;
            lastStart = start;
            lastSize = fr.getRouteStack().size();
            oldRoute = currentRoute;
            currentRoute = fr;
            calculatedRoute = fr;
            autosaveRoute();
            return 9;
        }
        return 8;
    }

    public Route getCalculatedRoute(){
        return calculatedRoute;
    }

    /**
     * Measures the current route, including the gap to the destination.
     */
    public static double getRouteDistance() {
        if(!isValidInstance() || getInstance() == null || getInstance().routeSystem == null) {
            return 0;
        }
        return getRouteDistance(getInstance().routeSystem.currentRoute, true);
    }

    /**
     * With 3 waypoints or fewer, returns only the straight distance between the real end and real
     * start, or 0 when either is unknown. Otherwise returns the route's own distance, plus the gap
     * from the real end to the destination waypoint when incStartAndEnd is set.
     */
    public static double getRouteDistance(Route r, boolean incStartAndEnd){
        double total = 0;
        if(r == null) { return total; }
        if(r.getWaypoints() == null) { return total; }
        if(r.getWaypoints().isEmpty()) { return total; }
        if(r.getWaypoints().size() <= 3) {
            if(isValidInstance() && getInstance().realPosEnd != null && getInstance().realPosStart != null) {
                total += GPSProgressing.getDistance(getInstance().realPosEnd, getInstance().realPosStart);
            }
            return total;
        }

        if(incStartAndEnd && isValidInstance() && getInstance().realPosEnd != null && getInstance().destLocation != null) {
            total += GPSProgressing.getDistance(getInstance().realPosEnd, getInstance().destLocation.getCoordinate());
        }

        return total + r.getDistance(true,true);
    }

    /**
     * Expects {"route": [[lat, lng], ...]} with more than one entry. Each point is matched to a
     * network waypoint: first the previous match's connectedFrom, then its connectedTo, then its
     * outlets, each within 5 and not already used; otherwise the nearest within 5000. One point
     * with no match, or any exception, yields an empty list, so a partly matched route is never
     * returned.
     */
    private ArrayList<WayPoint> boatroutingDataToRoute(JSONObject responseData) {
        ArrayList<WayPoint> newlist = new ArrayList<>();
        try {
            if (responseData != null) {
                JSONArray jsonArray = responseData.getJSONArray("route");
                if (jsonArray.length() > 1) {
                    Log.e("navshipboatrouting", "returns valid route of size=" + jsonArray.length());
                    WayPoint pold = null;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONArray latLng = jsonArray.getJSONArray(i);
                        // Entries with fewer than two numbers are skipped without ending the
                        // conversion.
                        if (latLng.length() > 1) {
                            double latitude = latLng.getDouble(0);
                            double longitude = latLng.getDouble(1);
                            LatLng pos = new LatLng(latitude, longitude);
                            WayPoint newpt = null;
                            if (pold != null) { //try the direct neighbours before the full search
                                if(pold.connectedFrom != null && GPSProgressing.getDistanceApproxButQuick(pold.connectedFrom.coordinate, pos) < 5.0){
                                    WayPoint viaNew = pold.connectedFrom;
                                    if(!newlist.contains(viaNew)) {
                                        newpt = viaNew;
                                    }
                                }
                                if(newpt == null) {
                                    if(pold.connectedTo != null && GPSProgressing.getDistanceApproxButQuick(pold.connectedTo.coordinate, pos) < 5.0){
                                        WayPoint viaNew = pold.connectedTo;
                                        if(!newlist.contains(viaNew)) {
                                            newpt = viaNew;
                                        }
                                    }
                                }
                                if(newpt == null) {
                                    ArrayList<WayPoint> al = pold.getOutlets();
                                    if(al != null && !al.isEmpty()) {
                                        for (WayPoint wp : al) {
                                            if (GPSProgressing.getDistanceApproxButQuick(wp.coordinate, pos) < 5.0) {
                                                if (!newlist.contains(wp)) {
                                                    newpt = wp;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            if(newpt == null) {
                                newpt = findNextRouteWaypoint(pos, 5000);
                            }
                            pold = newpt;
                            if(newpt == null){
                                Log.e("navshipboatrouting", "route is invalid, waypoint is way too off");
                                return new ArrayList<>();
                            }
                            newlist.add(newpt);
                        }
                    }
                }
            }
        }  catch (Exception ex) {
            ex.printStackTrace();
            Log.e("navshipboatrouting", "route conversion failed with msg: " + ex.getMessage());
            return new ArrayList<>();
        }
        Log.e("navshipboatrouting", "route is valid and returned");
        return newlist;
    }

    /**
     * Only runs when the new route system is enabled and the app is not offline. The coordinates
     * parameter puts the end before the start: "endLat,endLng,startLat,startLng". Height is
     * MyBoat.HEIGHT divided by 100, so 350 is sent as "3.5". Failures are ignored, and the local
     * search continues alone.
     */
    private void getRouteFromBoatroutingServer(WayPoint start, WayPoint end) {
        if(General.NEW_ROUTE_SYSTEM && !General.OFFLINE) {
            // Permits network access on the calling thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
            StrictMode.setThreadPolicy(policy);

            //Prepare params
            String coordinates = end.coordinate.latitude + "," + end.coordinate.longitude + "," + start.coordinate.latitude + "," + start.coordinate.longitude;
            String countries = getActiveCountriesAsListString();
            String opts = !General.USE_LOWER ? "android+skip_lower" : "android";
            // Captured before posting, so the callback can tell whether aStar has started a newer
            // search since.
            final int request = boatroutingRequest;

            ApiCall post = new ApiCall();
            post.addPair("token", General.password);
            post.addPair("coordinates", coordinates);
            post.addPair("countries", countries);
            post.addPair("opts", opts);
            if(MyBoat.HEIGHT > 0) {
                post.addPair("height", String.valueOf((float) MyBoat.HEIGHT / 100f));
            }
            // Parsing runs on a background thread. The result is published under the same lock
            // aStar uses to reset the flags, so a route from a superseded search cannot be stored
            // after the reset.
            post.setOnSuccess(() -> AsyncTask.execute(() -> {
                final String answer = ApiCall.getResultFromQuery(post);
                if (answer.isEmpty()) {
                    return;
                }
                try {
                    // Once validFoundLocaleRoute is set, or a newer search has started, the answer
                    // is dropped. It is checked both before and after parsing.
                    if(validFoundLocaleRoute){
                        return;
                    }
                    JSONObject json = new JSONObject(answer);
                    ArrayList<WayPoint> list = boatroutingDataToRoute(json);
                    if(list.size() > 1) {
                        synchronized (RouteSystem.this) {
                            if(validFoundLocaleRoute || request != boatroutingRequest){
                                return;
                            }
                            Route found = new Route();
                            found.setWaypoints(list);
                            validFoundBoatroutingRoute = found;
                        }
                    }
                } catch (JSONException e) {
                    Log.e("navshipboatrouting", "Error parsing data " + e);
                }
            }));
            post.setOnFail(() -> { });
            post.post("https://router.marine-routes.example/request_route.php");
        }
    }

    /**
     * A* over the waypoint graph. Each call starts a new request generation and may start the
     * server request in parallel. Every network waypoint's heuristic is reset to its distance to
     * the goal and its cost to 0 before the search. The search ends when the current node is
     * within 10 of the goal or a server route has arrived, and the server route then replaces the
     * local path. Returns null when the open set runs empty.
     */
    private Route aStar(WayPoint start, WayPoint goal, boolean offline) {
        Log.d("navshipastar", "Route calculation started");
        Log.d("navshipastar", "From: " + start.getCoordinate().latitude + "," + start.getCoordinate().longitude + " on " + start.getRoute().getTag() + " named: " + start.getRoute().getRouteName());
        Log.d("navshipastar", "To: " + goal.getCoordinate().latitude + "," + goal.getCoordinate().longitude + " on " + goal.getRoute().getTag() + " named: " + goal.getRoute().getRouteName());
        // Reset under the lock so a callback holding the old counter sees the change before it can
        // publish.
        synchronized (this) {
            validFoundLocaleRoute = false;
            validFoundBoatroutingRoute = null;
            boatroutingRequest++;
        }
        if(!offline) {
            getRouteFromBoatroutingServer(start, goal);
        }

        ArrayList<WayPoint> openSet = new ArrayList<>();
        ArrayList<WayPoint> closedSet = new ArrayList<>();
        for(Route r : routes){
            try {
                if (r.getWaypoints() != null) {
                    for (WayPoint wp : r.getWaypoints()) {
                        wp.setH(wp.getDistanceToApproxButQuick(goal));
                        wp.setCost(0.0);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        start.setH(start.getDistanceToApproxButQuick(goal));
        start.setCost(0.0);
        start.setParent(null);
        openSet.add(start);

        Log.d("astar", "start astar run");
        Log.d("astar", ">> start " + start.getCoordinate().toString());
        Log.d("astar", ">> target "  + goal.getCoordinate().toString());

        while (!openSet.isEmpty()) {
            WayPoint current = findLowestFromList(openSet, closedSet);

            // Also feeds getApprox: the closer the expanded node is to the goal, the higher the
            // reported progress.
            approxCurrent = current.getDistanceToApproxButQuick(goal);
            if((approxCurrent <= 10 || validFoundBoatroutingRoute != null)) { //found
                Log.d("astar", "ASTAR terminated success");
                synchronized (this) {
                    validFoundLocaleRoute = true;
                }

                ArrayList<WayPoint> array = new ArrayList<>();
                if(validFoundBoatroutingRoute != null) {
                    Log.e("navshipboatrouting", ">> Close by boatrouting found");
                    array = validFoundBoatroutingRoute.getWaypoints();
                } else {
                    Log.e("navshipboatrouting", ">> Close by approx");
                    array.add(current);
                    WayPoint parent = current.parent;
                    while (parent != null) {
                        array.add(parent);
                        parent = parent.parent;
                    }
                }

                Route fr = new Route();
                if(!array.isEmpty()) {
                    boolean infoShownMotor = false;
                    boolean infoShownSail = false;
                    float minHeight = -1;
                    float minWidth = -1;
                    // Walks the array backwards. For the local path this turns the goal-to-start
                    // parent chain into start-to-goal order; the server list is reversed the same
                    // way.
                    for (int i = array.size() - 1; i >= 0; i--) {
                        WayPoint wp = array.get(i);
                        fr.add(wp);
                        // Online, restrictions are not avoided during the search and are only
                        // reported here. The motor and sail messages appear at most once per
                        // route. Among the bridges the boat does not fit, the smallest height and
                        // smallest width are reported, while every blocked NFB produces its own
                        // message.
                        if (!offline) {
                            if (General.PREVENT_ROUTE_PROHIBITED) {
                                if (wp.blockedForMotorboats && isMotorizedBoat() && !infoShownMotor) {
                                    if (isValidInstance()) {
                                        getInstance().routeBlockMessage(getInstance().getResources().getString(R.string.noMotorBoat));
                                    }
                                    infoShownMotor = true;
                                }
                                if (wp.blockedForSailboats && isSailBoat() && !infoShownSail) {
                                    if (isValidInstance()) {
                                        getInstance().routeBlockMessage(getInstance().getResources().getString(R.string.noSailingBoat));
                                    }
                                    infoShownSail = true;
                                }
                            }
                            if (wp.hasBridges()) {
                                for (Bridge bridge : wp.getAssignedBridges()) {
                                    // Heights are compared ×100. A bridge of 3.2 gives 320, and a
                                    // boat counts as too high when MyBoat.HEIGHT > 320 −
                                    // HEIGHT_OFFSET. Draw bridges are ignored for height but not
                                    // for width.
                                    int height = (int) Math.round(bridge.maxHeight * 100);
                                    if (height > 0 && !bridge.isDrawBridge && MyBoat.HEIGHT > height - MyBoat.HEIGHT_OFFSET) {
                                        if (minHeight == -1 || height < minHeight) {
                                            minHeight = height;
                                        }
                                    }
                                    int width = (int) Math.round(bridge.maxWidth * 100);
                                    if (width > 0 && MyBoat.WIDTH > width) {
                                        if (minWidth == -1 || width < minWidth) {
                                            minWidth = width;
                                        }
                                    }
                                }
                            }
                            if (wp.hasNfb()) {
                                for (Nfb nfb : wp.getAssignedNfbs()) {
                                    if (nfb.isBlocked() && isValidInstance()) {
                                        getInstance().routeBlockMessage(wp.getBlockedMessage());
                                    }
                                }
                            }
                        }
                    }
                    if (minHeight > -1 && isValidInstance()) {
                        getInstance().routeBlockMessage(getInstance().getResources().getString(R.string.heightProblem) + " " + MyBoat.useMetricFromM(minHeight / 100.0) + ".");
                    }
                    if (minWidth > -1 && isValidInstance()){
                        getInstance().routeBlockMessage(getInstance().getResources().getString(R.string.widthProblem) + " " + MyBoat.useMetricFromM(minWidth / 100.0) + ".");
                    }
                    if(fr.containsLowerWaters() && isValidInstance()){
                        getInstance().routeBlockMessage(getInstance().getResources().getString(R.string.lowerRoutingInfo));
                    }
                    if(fr.containsWeir() && isValidInstance()){
                        getInstance().routeBlockMessage(getInstance().getResources().getString(R.string.weirInfo));
                    }
                    if(fr.containsOnShore() && isValidInstance()){
                        getInstance().routeBlockMessage(getInstance().getResources().getString(R.string.onShoreInfo));
                    }
                }
                return fr;
            }

            // A connectedTo neighbour is skipped when its route's getDireciton() is 1, and a
            // connectedFrom neighbour when it is 2, except for the small-boat class. Outlets are
            // added without a direction check.
            ArrayList<WayPoint> neighbors = new ArrayList<>();
            if(current.connectedTo != null && current.connectedTo.getRoute() != null) {
                if(isSmallBoat() || current.connectedTo.getRoute().getDireciton() != 1) {
                    neighbors.add(current.connectedTo);
                }
            }
            if(current.connectedFrom != null && current.connectedFrom.getRoute() != null) {
                if(isSmallBoat() || current.connectedFrom.getRoute().getDireciton() != 2) {
                    neighbors.add(current.connectedFrom);
                }
            }

            if(current.getOutlets() != null) {
                neighbors.addAll(current.getOutlets());
            }

            for (final WayPoint neighbor : neighbors) {
                if(neighbor.getRoute() == null){
                    continue;
                }

                // Offline, the restrictions reported after an online search instead remove
                // neighbours from the search: prohibited boat class, bridges too low or too
                // narrow, and currently active blocked NFBs.
                if (General.PREVENT_ROUTE_PROHIBITED) {
                    if ((neighbor.blockedForMotorboats && isMotorizedBoat() && offline) || (neighbor.blockedForSailboats && isSailBoat() && offline)) {
                        continue;
                    }
                }
                if(neighbor.hasBridges()) {
                    boolean checkNeighbor = true;
                    for(Bridge bridge : neighbor.getAssignedBridges()) {
                        int height = (int) Math.round(bridge.maxHeight * 100);
                        if(height > 0 && !bridge.isDrawBridge && MyBoat.HEIGHT > height - MyBoat.HEIGHT_OFFSET && offline){
                            checkNeighbor = false;
                            break;
                        }
                        int width = (int) Math.round(bridge.maxWidth * 100);
                        if(width > 0 && MyBoat.WIDTH > width && offline) {
                            checkNeighbor = false;
                            break;
                        }
                    }
                    if (!checkNeighbor) {
                        continue;
                    }
                }
                if(offline && neighbor.hasNfb()){
                    boolean checkNeighbor = true;
                    for(Nfb nfb : neighbor.getAssignedNfbs()){
                        if(nfb.isBlocked() && nfb.isCurrentlyActive()){
                            checkNeighbor = false;
                            break;
                        }
                    }
                    if (!checkNeighbor) {
                        continue;
                    }
                }
                // checkArea returning true means the neighbour lies in a disabled area and is
                // never entered.
                if (!checkArea(neighbor)) {
                    if (!closedSet.contains(neighbor)) {
                        // Cost adds approximate distances. A neighbour already open is re-parented
                        // only when this path is cheaper. Closed nodes are never reopened.
                        double cost = current.cost + current.getDistanceToApproxButQuick(neighbor);

                        if (!openSet.contains(neighbor)) {
                            neighbor.setParent(current);
                            neighbor.cost = cost;
                            neighbor.h = neighbor.getDistanceToApproxButQuick(goal);
                            openSet.add(neighbor);
                        } else if (cost < neighbor.getCost()) {
                            neighbor.setParent(current);
                            neighbor.setCost(cost);
                        }
                    }
                }
            }
        }
        // Marks the search finished so a server answer arriving after failure is discarded.
        validFoundLocaleRoute = true;
        return null;
    }

    /**
     * Returns true when the waypoint's route tag belongs to a group disabled in the settings: 2,
     * 3, 6 with USE_COAST off; 4, 5 with USE_BINNEN off; 1 with USE_SEA off; 7 with USE_LOWER off
     * for boats outside the small class. These match routing()'s start and end checks.
     */
    private boolean checkArea(WayPoint current) {
        if (current.getRoute().getTag() == 3 && !General.USE_COAST) {
            return true;
        }
        if (current.getRoute().getTag() == 2 && !General.USE_COAST) {
            return true;
        }
        if (current.getRoute().getTag() == 6 && !General.USE_COAST) {
            return true;
        }
        if (current.getRoute().getTag() == 4 && !General.USE_BINNEN) {
            return true;
        }
        if (current.getRoute().getTag() == 5 && !General.USE_BINNEN) {
            return true;
        }
        if (current.getRoute().getTag() == 1 && !General.USE_SEA) {
            return true;
        }
        boolean fr = current.getRoute().getTag() == 7 && !isSmallBoat() && !General.USE_LOWER;
        return fr;
    }

    /**
     * Linear scan for the smallest getF. On ties the first one wins, and the negative initial f
     * makes the first element the initial pick. The winner moves from open to closed. The caller
     * only calls it with a non-empty open list.
     */
    private WayPoint findLowestFromList(ArrayList<WayPoint> open, ArrayList<WayPoint> closed) {
        double f = -1;
        WayPoint lowest = null;
        for (WayPoint p : open) {
            if (p.getF() < f || f < 0) {
                f = p.getF();
                lowest = p;
            }
        }
        open.remove(lowest);
        closed.add(lowest);
        return lowest;
    }

    /**
     * Shows the points of interest along a route. VTG crossings get attention markers when
     * enabled, and labels are refreshed. For each route waypoint, either the waypoints within 2000
     * (when MARKER_ENVIRONMENT is on) or the waypoint itself are processed once each, tracked
     * through activeEnvironmentalWaypoints. Their assigned markers are posted to the UI thread and
     * their start, via or destination role is set. Clusters are rebuilt on the UI thread
     * afterwards.
     */
    public void addAllLocations(Route route, GoogleMap googleMap){
        if(mainActivity == null || getInstance() == null || googleMap == null || route == null || route.getWaypoints() == null) { return; }

        if(General.SHOW_VTGS) {
            vtgChecker(route);

            if (getInstance().getVTGs() != null) {
                for (VTG vtg : getInstance().getVTGs()) {
                    final LatLng pos = vtg.getVisible();
                    if (pos != null) {
                        getInstance().runOnUiThread(() -> {
                            Marker marker = UIProgressing.addMarkerToMap(UIProgressing.createMarker(R.drawable.attention, 0.5f, 0.5f));
                            if (marker != null) {
                                marker.setPosition(pos);
                                marker.setSnippet(getInstance().getResources().getString(R.string.vtgDesc));
                                marker.setTitle("resource=2131230862;title=" + MarkerProgressing.cleanMarkerTitle(getInstance().getResources().getString(R.string.vtg)));
                                marker.setVisible(true);
                                vtg.setMarker(marker);
                            }
                        });
                    }
                }
            }
        }

        addLabelsToRoute(getInstanceMap());

        getInstance().workLocationList = new ArrayList<>();

        route.activeEnvironmentalWaypoints = new ArrayList<>();


        for(int i = 0; i < route.getWaypoints().size(); i++){
            WayPoint wp = route.getWaypoints().get(i);
            ArrayList<WayPoint> lst = new ArrayList<>();
            if(General.MARKER_ENVIRONMENT) {
               lst = findWaypointsWithinDistance(wp.getCoordinate(), null, 2000.0);
            }else{
               lst.add(wp);
            }

            for(int j = 0; j < lst.size(); j++) {
                WayPoint wpx = lst.get(j);
                if(route.activeEnvironmentalWaypoints != null) {
                    if (route.activeEnvironmentalWaypoints.contains(wpx)) {
                        continue;
                    } else {
                        route.activeEnvironmentalWaypoints.add(wpx);
                    }
                }
                // Special type 0 is reset first, then set to 1 for the start, 3 for the
                // destination and 2 for a via. Later checks overwrite earlier ones, so a waypoint
                // that is both start and via ends as 2. Waypoints without a location name are
                // queued for tryToGetAddress.
                wpx.setSpecialType((byte)0);
                if(wpx.hasFloodgates()){
                    getInstance().runOnUiThread(() -> {
                        for (Floodgate floodgate : wpx.getAssignedFloodgates()) {
                            floodgate.showMarker(General.SHOW_FLOODGATES);
                        }
                    });
                }
                if(wpx.hasWeirs()){
                    getInstance().runOnUiThread(() -> {
                        for (Weir weir : wpx.getAssignedWeirs()) {
                            weir.showMarker(General.SHOW_FLOODGATES);
                        }
                    });
                }
                if(wpx.hasBridges()){
                    getInstance().runOnUiThread(() -> {
                        for (Bridge bridge : wpx.getAssignedBridges()) {
                            if(bridge.isDrawBridge || bridge.maxHeight > 0) {
                                bridge.showMarker(General.SHOW_HEIGHTS);
                            }
                        }
                    });
                }
                if(wpx.hasMarinas()){
                    getInstance().runOnUiThread(() -> {
                        for (Marina marina : wpx.getAssignedMarinas()) {
                            marina.showMarker(General.SHOW_MARINAS);
                        }
                    });
                }
                if(wpx.hasSlipways()){
                    getInstance().runOnUiThread(() -> {
                        for (Slipway slipway : wpx.getAssignedSlipways()) {
                            slipway.showMarker(General.SHOW_SLIPWAYS);
                        }
                    });
                }
                if(wpx.hasMilestones()){
                    getInstance().runOnUiThread(() -> {
                        for (Milestone milestone : wpx.getAssignedMilestones()) {
                            milestone.showMarker(General.SHOW_MILESTONES);
                        }
                    });
                }
                if(wpx.hasBerths()){
                    getInstance().runOnUiThread(() -> {
                        for (Berth berth : wpx.getAssignedBerths()) {
                            berth.showMarker(General.SHOW_BERTHS);
                        }
                    });
                }
                if(wpx.hasWaterFuelstations()){
                    getInstance().runOnUiThread(() -> {
                        for (WaterFuelstation waterFuelstation : wpx.getAssignedWaterFuelstations()) {
                            // Fuel and water station markers are shown only to full premium users,
                            // on top of the setting.
                            waterFuelstation.showMarker(General.SHOW_FUELSTATIONS && getInstance().isFullPremium());
                        }
                    });
                }
                if(wpx.hasNfb()){
                    getInstance().runOnUiThread(() -> {
                        for(Nfb nfb : wpx.assignedNfbs){
                            nfb.showMarker(General.SHOW_NFBS);
                        }
                    });
                }
                if(getInstance().workLocationList != null) {
                    if (wpx.equals(getInstance().startLocation)) {
                        wpx.setSpecialType((byte)1);
                        if (!wpx.hasLocationName()) {
                            getInstance().workLocationList.add(wpx);
                        }
                    }

                    if (wpx.equals(getInstance().destLocation)) {
                        wpx.setSpecialType((byte)3);
                        if (!wpx.hasLocationName()) {
                            getInstance().workLocationList.add(wpx);
                        }
                    }

                    if (getInstance().viaMarkersPoint != null && !getInstance().viaMarkersPoint.isEmpty()) {
                        for (WayPoint via : getInstance().viaMarkersPoint) {
                            if (wpx.equals(via)) {
                                wpx.setSpecialType((byte)2);
                                if (!wpx.hasLocationName()) {
                                    getInstance().workLocationList.add(wpx);
                                }
                                Log.d("navshiptag", "SET VIA " + wpx.getCoordinate());
                                break;
                            }
                        }
                    }
                }
            }
        }

        if(isValidInstance()) {
            getInstance().runOnUiThread(() -> {
                Floodgate.cluster();
                Bridge.cluster();
                Marina.cluster();
                Slipway.cluster();
                Milestone.cluster();
                Berth.cluster();
                WaterFuelstation.cluster();
                Nfb.cluster();
            });

            if (getInstance().workLocationList != null && !getInstance().workLocationList.isEmpty()) {
                getInstance().tryToGetAddress();
            }
        }
    }

    /**
     * True only when the code is present in the blocked map; any null argument or map gives false.
     */
    public static boolean containsBlocked(CountryCode currentCode) {
        return newBlockedRoutesList != null && currentCode != null && currentCode.getCode() != null && newBlockedRoutesList.get(currentCode.getCode()) != null;
    }

    /**
     * Returns true only when every listed country is blocked. The first enabled one gives false,
     * as does a null or empty list or a missing map. Example: [DE blocked, NL enabled] gives
     * false. List entries must not be null.
     */
    public static boolean containsOneOfBlocked(ArrayList<CountryCode> countries) {
        if(newBlockedRoutesList != null && countries != null && !countries.isEmpty()) {
            for(CountryCode country : countries) {
                if(newBlockedRoutesList.get(country.getCode()) == null) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Removes the autosave file; errors are only logged.
     */
    private void deleteLastFile() {
        try {
            File f = new File(MainActivity.CURRENT_ROUTE_PATH);
            if (f.exists()) {
                f.delete();
            }
        } catch (Exception e) {
            Log.e("navshiptag", "ERROR DELETE INNER " +  e.getMessage());
        }
    }

    /**
     * Null when the index is not built or the cell has no container.
     */
    private WayPointContainer getBucket(int tag){
        if(bucketHash == null) { return null; }

        if(bucketHash.indexOfKey(tag) >= 0) {
            WayPointContainer wpc = bucketHash.get(tag);
            if (wpc != null) {
                return wpc;
            }
        }
        return null;
    }

    /**
     * Creates the cell's container on first use. bucketHash must already exist (initBucketSystem
     * or fillBucket).
     */
    private void insertInBucket(WayPoint wp){
        int tag = getTag(wp.getCoordinate());
        WayPointContainer wpc = getBucket(tag);
        if(wpc == null){
            wpc = new WayPointContainer(new ArrayList<>());
            bucketHash.put(tag, wpc);
        }
        if(wpc.getWaypoints() != null) {
            wpc.getWaypoints().add(wp);
        }
    }

    /**
     * Creates an empty index only if none exists, keeping any existing contents.
     */
    public void initBucketSystem(){
        if(bucketHash == null){
            bucketHash = new SparseArray<>();
        }
    }

    /**
     * Rebuilds the index from scratch from every network route's waypoints. Call it after routes
     * are added or reloaded.
     */
    public void fillBucket(){
        bucketHash = new SparseArray<>();
        if(routes == null || routes.isEmpty()) { return; }
        for(int i = 0; i < routes.size(); i++){
            ArrayList<WayPoint> wpl = routes.get(i).getWaypoints();
            if(wpl != null) {
                for (WayPoint wp : wpl) {
                    insertInBucket(wp);
                }
            }
        }
    }

    // bucket key from coordinates rounded to 0.1 degree
    private int getTag(LatLng coordinate) {
        // Example: 52.37, 4.89 gives 524·1000 + 49 = 524049. One longitude cell is ±1 and one
        // latitude row is ±1000, which findWaypointsWithinDistance uses for the neighbouring
        // cells.
        return ((int)(Math.round(coordinate.latitude*10))*1000 + (int)Math.round(coordinate.longitude*10));
    }

    /**
     * Reads the first two comma-separated fields and ignores any more. Returns null without a
     * comma. Non-numeric fields throw NumberFormatException to the caller.
     */
    public static LatLng parseLatLng(String data) {
        String[] splitWP = data.split(",");
        if (splitWP.length > 1) {
            String lat = splitWP[0];
            String lng = splitWP[1];
            return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        }
        return null;
    }

    public void loadRoute(boolean ask) {
        loadRoute(MainActivity.CURRENT_ROUTE_PATH, ask);
    }

    /**
     * Needs a current route with waypoints. With name layers off it only clears labels and
     * refreshes clusters. Otherwise, on the UI thread, it places route-name labels. A label goes
     * on the waypoint after each stretch's name first appears, and again after 50000 of
     * accumulated distance on the same name. Waypoints of a route with fewer than two waypoints
     * always get one.
     */
    public void addLabelsToRoute(GoogleMap map) {
        if(!isValidInstance() || map == null || currentRoute == null || currentRoute.getWaypoints() == null || currentRoute.getWaypoints().isEmpty()) { return; }
        if(!General.SHOW_NAME_LAYERS){
            getInstance().runOnUiThread(() -> {
                removeAllLabels();
                manageClusters();
            });
            return;
        }

        getInstance().runOnUiThread(() -> {
            removeAllLabels();
            manageClusters(); //show cluster before labels
            if(currentRoute == null) {
                return;
            }
            ArrayList<WayPoint> wpList = currentRoute.getWaypoints();
            if(wpList != null) {
                WayPoint wpold = null;
                boolean found = false;

                double dist = 0;
                String lastName = "";
                for (WayPoint wp : wpList) {
                    // Example: waypoints a, b, c all on one name. a sets found, b is labelled and
                    // clears found, and since the name did not change, c inherits the cleared flag
                    // and gets no label.
                    if(found || wp.getRoute().getWaypoints().size() < 2) {
                        Label l = new Label(wp.getRoute().getRouteName(), wp.coordinate);
                        getInstance().labelCluster.addItem(l);
                        found = false;
                    }

                    boolean nextFound = true;
                    if(wpold == null){
                        found = true;
                    }
                    if(!lastName.equalsIgnoreCase(wp.getRoute().getRouteName())){
                        dist = 0;
                    } else {
                        nextFound = found;
                    }
                    lastName = wp.getRoute().getRouteName();
                    if(wpold != null) {
                        dist += wp.getDistanceTo(wpold);
                    }
                    if(dist > 50000.0){
                        // restart the distance window
                        dist = 0;
                        wpold = null;
                        found = false;
                        continue;
                    }
                    wpold = wp;
                    found = nextFound;
                }
            }
        });
    }

    public void loadRoute(String fname, boolean ask) {
        if(fname.startsWith(">")){
            fname = fname.substring(1);
            final String[] parts = fname.split("!!!");
            if(parts.length > 1) {
                fname = parts[1];
                String[] pl = fname.split("\n");
                Log.d("navshiproutes", ">>> PTS (" + pl.length + "): " + fname);
                String pts = "";
                // With two lines or fewer the point list stays empty, and loadRouteByString then
                // only clears the current route.
                if(pl.length > 2) {
                    for (int i = 1; i < pl.length; i++) {
                        if (!pts.isEmpty()) {
                            pts += "#";
                        }
                        pts += pl[i];
                    }
                }
                Log.d("navshiproutes", ">>> VAL: " + pts);
                loadRouteByString(pts, true);
            }
        } else {
            try {
                File f;
                if (fname.equalsIgnoreCase(MainActivity.CURRENT_ROUTE_PATH)) {
                    f = new File(MainActivity.CURRENT_ROUTE_PATH);
                } else {
                    f = new File(MainActivity.LOC_DIR + "/" + fname);
                }
                if (f.exists()) {
                    // When asked, the user confirms: yes loads the file, no deletes the autosave
                    // file, and any outcome clears the mutex. Without an activity, or while a
                    // dialog is already open, nothing happens.
                    if(ask) {
                        if(isValidInstance() && !loadRouteMutex) { loadRouteMutex = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getInstance(), R.style.AppBaseTheme));
                            builder.setMessage(getInstance().getResources().getString(R.string.autosaveDesc))
                                    .setTitle(getInstance().getResources().getString(R.string.loadRoute));
                            builder.setPositiveButton(getInstance().getResources().getString(R.string.yes), (dialog, which) -> {
                                loadRouteByFile(f);
                                loadRouteMutex = false;
                            });
                            builder.setNegativeButton(getInstance().getResources().getString(R.string.no), (dialog, which) -> { deleteLastFile(); loadRouteMutex = false; });
                            builder.setOnCancelListener(dialog -> loadRouteMutex = false);
                            UIProgressing.showDialogFromBuilder(builder);
                        }
                    } else {
                        loadRouteByFile(f);
                    }
                }
            } catch (Exception e) {
                Log.e("navshiptag", "ERROR2 " + e.getMessage());
                deleteLastFile();
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first line is read, matching saveCurrentRoute's single-line output.
     */
    private void loadRouteByFile(File f) {
        try {
            FileInputStream fis = new FileInputStream(f);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line = br.readLine();
            loadRouteByString(line, false);
            br.close();
        } catch (Exception ex) {
            Log.e("navshiproutes", "route load failed: " + ex.getMessage());
        }
    }

    /**
     * parseLatLng may return null, and it is passed on to createStart as is.
     */
    private void addStart(String startRoute) {
        if(!isValidInstance()) {
            return;
        }
        LatLng pos = parseLatLng(startRoute);
        getInstance().createStart(pos,null);
    }

    private void addEnd(String endRoute) {
        if(!isValidInstance()) {
            return;
        }
        LatLng pos = parseLatLng(endRoute);
        getInstance().createEnd(pos,null);
    }

    /**
     * The via is snapped to the nearest network waypoint within 25000 and is ignored when none is
     * found.
     */
    private void addVia(String via){
        if(isValidInstance()) { //is optional
            LatLng pos = parseLatLng(via);
            if(pos != null) {
                WayPoint viaNew  = findNextRouteWaypoint(pos, 25000);
                if(viaNew != null) {
                    getInstance().addViaMarker(pos, viaNew, false, true);
                }
            }
        }
    }

    /**
     * Autosave format: start#end#N#N stack positions#waypoint IDs, with "0,0" for a missing start
     * or end. Stack positions rebuild the markers; IDs rebuild the waypoint list directly, without
     * searching. In autoRoute mode the tokens are start, end, then vias, and routing is left to
     * initTimerRouter. The old route moves to oldRoute and the map is cleared first.
     */
    private void loadRouteByString(String line, boolean autoRoute) {
        try {
            Log.d("navshiptag", "Load route by string");
            Scanner s = new Scanner(line);
            s.useDelimiter("#");

            oldRoute = currentRoute;
            vanishCurrentRoute();
            currentRoute = new Route();

            try {
                if(!autoRoute) {
                    String s1 = s.next();
                    Log.d("navshiproutes", "s1 is " + s1);
                    if (!s1.equals(NULL_STRING)) {
                        addStart(s1);
                    }

                    String s2 = s.next();
                    Log.d("navshiproutes", "s2 is " + s2);
                    if (!s2.equals(NULL_STRING)) {
                        addEnd(s2);
                    }

                    ArrayList<WayPoint> routeStack = new ArrayList<>();
                    int routeStackLength = Integer.parseInt(s.next());
                    for (int i = 0; i < routeStackLength; i++) {
                        LatLng pos = parseLatLng(s.next());
                        if(pos == null){
                            continue;
                        }
                        final double MAX_DISTANCE_ROUTE_STACK = 0.1f;
                        // The tiny radius accepts only a waypoint at almost exactly the saved
                        // position. Otherwise the nearest one within 25000 is used, and with none
                        // the loop stops, leaving the stack short.
                        WayPoint wp = findNextRouteWaypoint(pos, MAX_DISTANCE_ROUTE_STACK);
                        if (wp != null) {
                            routeStack.add(wp);
                        } else { //if fail try get waypoint base data
                            WayPoint isFree = findNextRouteWaypoint(pos, 25000);
                            if(isFree == null || isFree.getRoute() == null){
                                break;
                            }
                            wp = isFree;
                            // In high-sea water the exact saved position is kept as a new free
                            // waypoint, linked both ways to the network waypoint, as long as the
                            // line between them crosses no island.
                            if(canUseHighseaRouting(isFree.getRoute().getTag())){
                                WayPoint viaNew = new WayPoint(pos);
                                if(isValidInstance() && getInstance().routeSystem.freeBetween(isFree, viaNew)) {
                                    viaNew.setRoute(isFree.getRoute());
                                    viaNew.addConnectedToOutlet(isFree);
                                    isFree.addConnectedToOutlet(viaNew);
                                    wp = viaNew;
                                }
                            }
                        }
                        if(isValidInstance()) {
                            // When no start or end position was saved, the first or last stack
                            // waypoint takes that role. Middle stack points become via markers.
                            if (i == 0 && s1.equals(NULL_STRING)) {
                                getInstance().createStart(wp.getCoordinate(), wp);
                            }
                            if (i > 0 && i < routeStackLength - 1) {
                                getInstance().addViaMarker(wp.getCoordinate(), wp, false, true);
                            }
                            if (i == routeStackLength - 1 && s2.equals(NULL_STRING)) {
                                getInstance().endMarker.setVisible(true);
                                getInstance().endMarker.setPosition(wp.getCoordinate());
                                getInstance().realPosEnd = wp.getCoordinate();
                                getInstance().destLocation = wp;
                            }
                        }
                    }
                    currentRoute.setRouteStack(routeStack);
                    int[] id;
                    Route lastRouteFound = null;
                    // Each remaining token is a waypoint ID. IDs that no longer match a loaded
                    // waypoint are skipped, so a route saved on other data loads with gaps.
                    while (s.hasNext()) {
                        id = WayPoint.getIDfromString(s.next());
                        WayPoint wp = getWayPointById(id, lastRouteFound);
                        if (wp == null) { continue; }
                        lastRouteFound = wp.getRoute();
                        currentRoute.add(wp);
                    }
                    Log.d("navshiproutes", "OK SINCE HERE");
                } else {
                    int count = 0;
                    while(s.hasNext()) {
                        String route = s.next();
                        if(!route.equals(NULL_STRING)) {
                            if (count == 0) {
                                addStart(route);
                            }
                            if (count == 1) {
                                addEnd(route);
                            }
                            if (count >= 2) {
                                addVia(route);
                            }
                        }
                        count++;
                    }
                }
            } catch (Exception e){
                s.close();
                e.printStackTrace();
                Log.e("navshiproutes", "ERROR ROUTE: " + e.getMessage());
                // On a parse error the route is recalculated if both markers exist; otherwise the
                // route and its markers are cleared.
                if(isValidInstance() && getInstance().startMarker != null && getInstance().endMarker != null) {
                    getInstance().runOnUiThread(() -> getInstance().initTimerRouter(true, false, false));
                }else {
                    try {
                        if(isValidInstance()) {
                            getInstance().deleteCurrentRoute();
                        }
                        vanishCurrentRoute();
                        currentRoute = null;
                    } catch (Exception e1) {
                        removeAllVisibleMarkers();
                        Log.e("navshiproutes", "ERROR MARKER " + e1.getMessage());
                        e1.printStackTrace();
                        vanishCurrentRoute();
                        currentRoute = null;
                    }
                }
                return;
            }
            s.close();
            if(mainActivity != null) {
                // A start marker within 100 of the current GPS fix is removed, so routing uses the
                // live position instead.
                if(getInstance().startMarker != null && getInstance().startMarker.isVisible() && MainActivity.loc != null) {
                    LatLng startPos = getInstance().startMarker.getPosition();
                    if (GPSProgressing.getDistanceApproxButQuick(MainActivity.loc, startPos) < 100) {
                        getInstance().removeStart();
                    }
                }
            }
            if(isValidInstance()) {
                getInstance().initTimerRouter(true, false, false);
            }
        } catch (Exception e) {
            Log.e("navshiproutes", "ERROR LOAD ROUTE " + e.getMessage());
            deleteLastFile();
            e.printStackTrace();
        }
    }

    /**
     * Linear search by route ID; null if none matches.
     */
    private Route getRouteById(int id){
        for(Route r : routes) {
            if(r.getID() == id) { return r; }
        }
        return null;
    }

    /**
     * id[0] is the route ID and id[1] the waypoint ID within it. When consecutive entries share a
     * route, lastRouteFound avoids the route lookup; the waypoints are still scanned linearly.
     */
    private WayPoint getWayPointById(int[] id, Route lastRouteFound){
        Route r = null;

        if(lastRouteFound == null || lastRouteFound.getID() != id[0] ) {
            r = getRouteById(id[0]);
        } else {
            r = lastRouteFound;
        }

        if (r != null) {
            for (WayPoint wp : r.getWaypoints()) {
                if (wp.getID()[1] == id[1]) {
                    return wp;
                }
            }
        }
        return null;
    }

    private void autosaveRoute(){
        saveCurrentRoute(MainActivity.CURRENT_ROUTE_PATH);
    }

    /**
     * Builds newline-separated text: the data line, first stack point, last stack point, then the
     * middle stack points. loadRoute's ">" branch reads it back as start, end and vias. With fewer
     * than two stack points nothing is sent, and exceptions such as a null current route are only
     * printed.
     */
    public void saveCurrentRouteOnline(String data){
        try {
            if (currentRoute.getRouteStack().size() > 1){
                String routeStackIndex = data + "\n";
                String tmp;
                WayPoint end = currentRoute.getRouteStack().get(0);
                tmp = end.getCoordinate().latitude + "," + end.getCoordinate().longitude + "\n";

                routeStackIndex += tmp;
                end = currentRoute.getRouteStack().get(currentRoute.getRouteStack().size()-1);
                routeStackIndex += end.getCoordinate().latitude + "," + end.getCoordinate().longitude;

                if (currentRoute.getRouteStack().size() > 2) {
                    for(int i = 1; i < currentRoute.getRouteStack().size()-1; i++){
                        end = currentRoute.getRouteStack().get(i);
                        routeStackIndex += "\n" + end.getCoordinate().latitude + "," + end.getCoordinate().longitude;
                        Log.e("navshiproutes", "OPT> " + end.getCoordinate().latitude + "," + end.getCoordinate().longitude );
                    }
                }
                data = routeStackIndex;

                saveCurrentRouteToServer(data, "", R.string.saveOK);
            }
        } catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Writes the single line that loadRouteByString reads. The start falls back to the GPS fix and
     * then "0,0"; the end falls back to "0,0". For example
     * "52.1,4.3#52.5,4.9#2#52.1,4.3#52.5,4.9#" is followed by one ID per waypoint. Waypoints
     * without an ID, such as free points created on load, are left out.
     */
    public void saveCurrentRoute(String dname) {
        FileOutputStream f = null;
        try {
            if (dname.equalsIgnoreCase(MainActivity.CURRENT_ROUTE_PATH)) {
                f = new FileOutputStream(MainActivity.CURRENT_ROUTE_PATH);
            } else {
                f = new FileOutputStream(MainActivity.LOC_DIR + "/" + dname);
            }

            if(mainActivity != null && getInstance().realPosStart != null) {
                f.write((getInstance().realPosStart.latitude + "," + getInstance().realPosStart.longitude + "#").getBytes());
            } else if (MainActivity.loc != null) {
                f.write((MainActivity.loc.latitude + "," + MainActivity.loc.longitude + "#").getBytes());
            } else {
                f.write((NULL_STRING + "#").getBytes());
            }
            if(mainActivity != null && getInstance().realPosEnd != null) {
                f.write((getInstance().realPosEnd.latitude + "," + getInstance().realPosEnd.longitude + "#").getBytes());
            } else {
                f.write((NULL_STRING + "#").getBytes());
            }

            f.write((currentRoute.getRouteStack().size() + "#").getBytes());
            Log.e("navshiptag", "stack sz> " + currentRoute.getRouteStack().size());
            for (WayPoint wp : currentRoute.getRouteStack()) {
                String str = wp.getCoordinate().latitude + "," + wp.getCoordinate().longitude;
                Log.e("navshiptag", "save opt> " + str);
                f.write((str + "#").getBytes());
            }

            for (WayPoint wp : currentRoute.getWaypoints()) {
                if (wp.getID() != null) {
                    f.write((wp.getParsedWayPoint() + "#").getBytes());
                }
            }
            f.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A partly written file is removed rather than left behind.
                new File(dname.equalsIgnoreCase(MainActivity.CURRENT_ROUTE_PATH) ? MainActivity.CURRENT_ROUTE_PATH : MainActivity.LOC_DIR + "/" + dname).delete();
            }
        }
    }

    /**
     * Network access is permitted on the calling thread. The success and failure toasts are
     * attached only if an activity exists at call time. created_at is sent only when non-empty.
     */
    public void saveCurrentRouteToServer(String data, String dateRoute, final int successHintMsg) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);

        ApiCall post = new ApiCall();

        post.addPair("token", General.password);
        post.addPair("route", data);
        if (dateRoute != null && !dateRoute.isEmpty()) {
            post.addPair("created_at", dateRoute);
        }
        Log.d("navshiproutes", "content: " + data);
        Log.d("navshiproutes", "created_at: " + dateRoute);
        if(isValidInstance()) {
            post.setOnSuccess(() -> MainActivity.toaster(getInstance().getResources().getString(successHintMsg)));
            post.setOnFail(() -> MainActivity.toaster(getInstance().getResources().getString(R.string.saveError)));
        }
        post.post("https://routing.marine-routes.example/add_route.php");
    }

    /**
     * Uses the same endpoint as saving, with delete=1 and the route's created_at as the key.
     */
    public void deleteRouteFromServer(String dateRoute) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
        StrictMode.setThreadPolicy(policy);
        ApiCall post = new ApiCall();

        post.addPair("token", General.password);
        post.addPair("created_at", dateRoute);
        post.addPair("delete", "1");
        Log.d("navshiproutes", "created_at: " + dateRoute);
        if(isValidInstance()) {
            post.setOnSuccess(() -> MainActivity.toaster(getInstance().getResources().getString(R.string.deleteOK)));
            post.setOnFail(() -> MainActivity.toaster(getInstance().getResources().getString(R.string.saveError)));
        }
        post.post("https://routing.marine-routes.example/add_route.php");
    }

    /**
     * Removes every network route's lines and empties the list. The grid index still lists the old
     * waypoints until fillBucket runs again.
     */
    public void unloadAll() {
        if(routes != null && !routes.isEmpty()) {
            for (Route r : routes) {
                r.vanishLines();
            }
            routes = new ArrayList<>();
        }
    }

    /**
     * Only cleared in the shown code; vanishFuelStationMarkers removes each marker and drops the
     * list.
     */
    private ArrayList<FuelStation> fuelStationMarker;

    private void vanishFuelStationMarkers() {
        if(fuelStationMarker != null) {
            for (FuelStation fuelStation : fuelStationMarker) {
                if (fuelStation.getMarker() != null) {
                    fuelStation.getMarker().remove();
                }
            }
            fuelStationMarker = null;
        }
    }

    /**
     * Also clears the activity's VTG list, so getVTGs returns null until it is filled again.
     */
    private void vanishVTGMarkers() {
        if(isValidInstance() && getInstance().getVTGs() != null) {
            for(VTG vtg : getInstance().getVTGs()){
                vtg.vanish();
            }
            getInstance().vtgs = null;
        }
    }


    public void resetRoute(){
        vanishCurrentRoute();
    }

    /**
     * Clears the repeat-request memo so the next routing() searches again. It then removes
     * markers, kilometre markers, the lines of the current and previous route, the connectors,
     * fuel and VTG markers, and turns the environment view off.
     */
    public void vanishCurrentRoute() {
        lastStart = null;
        lastTarget = null;
        lastSize = 0;
        removeAllVisibleMarkers();
        vanishKilometerMarkers();

        if (currentRoute != null) {
            currentRoute.vanishLines();
            currentRoute = null;
        }

        if (oldRoute != null) {
            oldRoute.vanishLines();
            oldRoute = null;
        }

        if (edgeIn != null) {
            edgeIn.remove();
        }

        if (edgeOut != null) {
            edgeOut.remove();
        }

        vanishFuelStationMarkers();
        vanishVTGMarkers();

        if(isValidInstance()) {
            getInstance().tintTabs(1);
            getInstance().getEnvironment(false);
        }
    }

    public void removeAllLabels(){
        if(isValidInstance() && getInstance().labelCluster != null) {
            getInstance().runOnUiThread(() -> {
                getInstance().labelCluster.clearItems();
            });
        }
    }

    /**
     * Clears every cluster regardless of SHOW_ALL_MARKERS_ON_MAP, then the labels, then refreshes
     * the clusters.
     */
    public void removeAllVisibleMarkers(){
        removeAllClusterEntries(true);
        removeAllLabels();
        manageClusters();
    }

    public void manageClusters() {
        if(isValidInstance()) {
            getInstance().runOnUiThread(() -> getInstance().manageClusters());
        }
    }

    /**
     * Collects every waypoint closer than d. It scans pos's own grid cell first, and the 8
     * neighbouring cells when fewer than 2 were found. If still none were found, it scans all
     * routes near pos, excluding p there by coordinate instead of by identity. Example: cell
     * 524049 has neighbours 523048 to 525050. Errors return what was collected so far.
     */
    public ArrayList<WayPoint> findWaypointsWithinDistance(LatLng pos, WayPoint p, double d) {
        ArrayList<WayPoint> wps = new ArrayList<>();
        try {
            WayPointContainer wpc = getBucket(getTag(pos));
            if (wpc != null) {
                for (WayPoint wp : wpc.getWaypoints()) {
                    if (p != null && wp == p) { continue; }
                    double dist = GPSProgressing.getDistanceApproxButQuick(pos, wp.getCoordinate());
                    if(dist < d){
                        wps.add(wp);
                    }
                }
            }

            if(wps.size() < 2) {
                for(int i = -1; i <= 1; i++){
                    for(int j = -1; j <= 1; j++) {
                        if(i == 0 && j == 0){
                            continue;
                        }
                        wpc = getBucket(getTag(pos)+i+j*1000);
                        if (wpc != null) {
                            for (WayPoint wp : wpc.getWaypoints()) {
                                if (p != null && wp == p) { continue; }
                                double dist = GPSProgressing.getDistanceApproxButQuick(pos, wp.getCoordinate());
                                if(dist < d){
                                    wps.add(wp);
                                }
                            }
                        }
                    }
                }
            }

            if(wps.isEmpty()) {
                for (Route r : routes) {
                    if (!r.isNear(pos)) {
                        continue;
                    }

                    r.iterationInitiate();
                    while (r.hasNext()) {
                        WayPoint wp = r.iterate();
                        LatLng cord = wp.getCoordinate();
                        if (cord == null || (p != null && cord.equals(p.getCoordinate())) || GPSProgressing.getDistanceApproxButQuick(pos, cord) >= d) {
                            continue;
                        }
                        wps.add(wp);
                    }
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        return wps;
    }

    /**
     * Markers are added on the UI thread by addKilometerMarkers; their list position gives each
     * marker's kilometre number.
     */
    private ArrayList<Marker> kilometerMarkers = new ArrayList<>();
    public void vanishKilometerMarkers(){
        if(!kilometerMarkers.isEmpty()) {
            for(int i = 0; i < kilometerMarkers.size(); i++) {
                kilometerMarkers.get(i).remove();
            }
        }
        kilometerMarkers = new ArrayList<>();
    }

    /**
     * Old markers are cleared on the UI thread, then the route is walked in the background.
     * Nothing is placed when maxDistance / everyKm is below 1. carry starts as the difference
     * between the route's two getDistance variants and moves each marker's position along the
     * following legs. Every marker is added on the UI thread and hidden when its leg's end point
     * is straight-routeable.
     */
    public void addKilometerMarkers(int everyKm) {
        if(isValidInstance()) {
            getInstance().runOnUiThread(this::vanishKilometerMarkers);

            AsyncTask.execute(() -> {
                if(!isValidInstance()){
                    return;
                }
                if(everyKm > 0 && currentRoute != null){
                    double maxDistance = currentRoute.getDistance(false, false);
                    if(maxDistance / everyKm < 1){
                        return;
                    }

                    if(getInstanceMap() == null){
                        return;
                    }
                    double carry = maxDistance - currentRoute.getDistance(true, false);
                    WayPoint prev = null;
                    for(WayPoint point : currentRoute.getWaypoints()){
                        if(prev != null) {
                            double distance = prev.getDistanceTo(point) + carry;
                            double step = everyKm * 1000;
                            // rest + distance equals the leg length, so the fraction is the
                            // marker's offset along the leg. Example: carry 0, leg 2500, step 1000
                            // gives markers at 0.4 and 0.8, then carry 500. On a next leg of 800,
                            // rest is 500 and the marker lands at 0.625.
                            while(distance > step) {
                                distance -= step;
                                double rest = step - carry;
                                final LatLng cord = vec_add(prev.getCoordinate(), point.getCoordinate(), rest / (distance + rest));
                                MarkerOptions options = UIProgressing.createMarker(R.drawable.mile_marker, 0.5f, 1f);
                                options.position(cord);

                                getInstance().runOnUiThread(() -> {
                                    Marker marker = UIProgressing.addMarkerToMap(options);
                                    if(marker != null) {
                                        // The number is read when the UI runnable runs. Runnables
                                        // run in order, so markers are numbered 1·everyKm,
                                        // 2·everyKm and so on; a marker that fails to add does not
                                        // advance the count.
                                        getKilometerSymbol(marker, (kilometerMarkers.size() + 1)*everyKm);
                                        marker.setVisible(!point.isStraightRouteable());
                                        kilometerMarkers.add(marker);
                                    }
                                });
                                carry = -rest;
                            }
                            carry = distance;
                        }
                        prev = point;
                    }
                }
            });
        }
    }

    /**
     * Linear interpolation in lat/lng; t=0 gives a and t=1 gives b.
     */
    private LatLng vec_add(LatLng a, LatLng b, double t){
        double x = a.latitude+(b.latitude-a.latitude)*t;
        double y = a.longitude+(b.longitude-a.longitude)*t;
        return new LatLng(x,y);
    }

    private void getKilometerSymbol(Marker marker, int kilometer) {
        if(isValidInstance()) {
            getInstance().createMarkerWithText(marker, R.drawable.mile_marker, kilometer + " km", Color.BLACK, 2.2f, false, false);
        }
    }

    /**
     * With all=false, clusters are cleared only when SHOW_ALL_MARKERS_ON_MAP is off; with it on,
     * everything stays. With all=true, every cluster that exists is cleared.
     */
    public void removeAllClusterEntries(boolean all) {
        if(isValidInstance()) {
            getInstance().runOnUiThread(() -> {
                if (getInstance().berthCluster != null && (all || !General.SHOW_ALL_MARKERS_ON_MAP)) {
                    getInstance().berthCluster.clearItems();
                }
                if (getInstance().waterFuelstationCluster != null && (all || !General.SHOW_ALL_MARKERS_ON_MAP)) {
                    getInstance().waterFuelstationCluster.clearItems();
                }
                if (getInstance().nfbCluster != null && (all || !General.SHOW_ALL_MARKERS_ON_MAP)) {
                    getInstance().nfbCluster.clearItems();
                }
                if (getInstance().milestoneCluster != null && (all || !General.SHOW_ALL_MARKERS_ON_MAP)) {
                    getInstance().milestoneCluster.clearItems();
                }
                if (getInstance().slipwayCluster != null && (all || !General.SHOW_ALL_MARKERS_ON_MAP)) {
                    getInstance().slipwayCluster.clearItems();
                }
                if (getInstance().marinaCluster != null && (all || !General.SHOW_ALL_MARKERS_ON_MAP)) {
                    getInstance().marinaCluster.clearItems();
                }
                if (getInstance().bridgeCluster != null && (all || !General.SHOW_ALL_MARKERS_ON_MAP)) {
                    getInstance().bridgeCluster.clearItems();
                }

                if (all || !General.SHOW_ALL_MARKERS_ON_MAP) {
                    if (getInstance().floodgateCluster != null) {
                        getInstance().floodgateCluster.clearItems();
                    }
                    if (getInstance().weirCluster != null) {
                        getInstance().weirCluster.clearItems();
                    }
                }
            });
        }
    }
}
