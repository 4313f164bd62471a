/*
 * Models a waterway route as an ordered list of WayPoint objects with a type tag, speed and
 * direction values, a country and a display name, and draws it on the Google map. Routes are
 * combined with add(Route), which appends the other route's waypoints and records it as a
 * subroute, so getSubroute can rebuild cumulative prefixes. A cached coordinate list feeds the
 * polyline and is dropped by the methods that change the waypoint list. Static state is shared by
 * all routes: the drawn polylines and a weak reference to the activity, which updateActivity must
 * set before drawing or naming. Iteration uses an internal cursor: iterationInitiate, then hasNext
 * and iterate.
 */
package de.valrovan.navship.routing;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.progressing.GPSProgressing;
import de.valrovan.navship.progressing.Log;
import de.valrovan.navship.settings.General;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Route {


    /**
     * Tag codes stored in tag; getOptions picks the line colour from them and drawOnMap skips
     * TAG_BORDER and TAG_HIGHSEA. Both constructors start at TAG_NONE.
     */
    public static final int TAG_COAST = 2;
	public static final int TAG_SEA = 1;
    public static final int TAG_HIGHSEA = 3;
    public static final int TAG_BINNEN = 4;
    public static final int TAG_INLANDSEA = 5;
    public static final int TAG_COASTAL_WATERWAY = 6;
    public static final int TAG_LOWER = 7;
    public static final int TAG_BORDER = 8;
    private static final int TAG_NONE = 0;
    
    /**
     * Compared in isNear against getDistanceToApproxButQuick results; the half value works out to
     * 25000.
     */
    public static final int NEAR_RADIUS = 50000;
    public static final int NEAR_RADIUS_HALF = NEAR_RADIUS / 2;

    static final byte DIRECTION_BOTH = 0;
    static final byte DIRECTION_ONLY_ASCENDING = 1;
    static final byte DIRECTION_ONLY_DESCENDING = 2;

    /**
     * Shared by every route: drawOnMap appends each drawn line, removePolylines removes and clears
     * them, and drawAllWaterways only draws while the list is empty.
     */
    public static ArrayList<Polyline> polylineCollection;
    /**
     * Weak, so routes do not keep the activity alive; null until updateActivity runs, which
     * isValidInstance checks.
     */
    private static WeakReference<MainActivity> mainActivity;
    
    private ArrayList<WayPoint> waypoints;
    private ArrayList<WayPoint> routeStack;
    /**
     * Cursor for iterate; -1 until iterationInitiate sets it to 0.
     */
    private int iterator;
    private Polyline p;
    private Polyline pOrigin;
    /**
     * Holds minimum latitude, minimum longitude, maximum latitude, maximum longitude in that
     * order; 0 means not yet set.
     */
    private double[] bounds;
    private String routeName;
    private String info = "";

    private int maxSpeed = 0;
    private byte direction = DIRECTION_BOTH;
    private double floatSpeed = 0.0;

    private final ArrayList<Route> subroutes;
    public  Polygon borderActive;

    private PolygonOptions border;

    public ArrayList<WayPoint> waypointsOrigin;

    private Country country;
    /**
     * -1 means not yet computed, 0 means no ascending kilometer order was found, 1 means
     * ascending; filled lazily by hasEnumeration.
     */
    private int enumeration;
    /**
     * Stays -1 unless hasEnumeration finds ascending milestones and sets it to 1; it decides which
     * pass of enumerateAllWaypoints can assign values.
     */
    private int enumerationDirection;

    private int tag;
    private final int id;

    private ArrayList<WayPoint> quickWaypoints;
    public ArrayList<WayPoint> activeEnvironmentalWaypoints;
    
    /**
     * Works out the direction once, then caches it. Each later milestone kilometer is compared
     * with the first one found, not with its neighbour: first 12.0, then 10.5 leaves it open, then
     * 13.0 marks ascending. Waypoints whose milestone list is empty are skipped.
     * enumerateAllWaypoints runs whether or not ascending order was found.
     */
    public boolean hasEnumeration() {
        if(enumeration==-1) {
            enumeration = 0;
            double lastEnumerationCandidate = -1;
            for(WayPoint wp : waypoints) {
                if(wp.hasMilestones()) {
                    if (wp.getAssignedMilestones().isEmpty()) {
                        continue;
                    }
                    if (lastEnumerationCandidate < 0) {
                        lastEnumerationCandidate = wp.getAssignedMilestones().get(0).kilometer;
                    }else if (lastEnumerationCandidate < wp.getAssignedMilestones().get(0).kilometer) {
                        enumerationDirection = 1;
                        enumeration = 1;
                        break;
                    }
                }
            }
            enumerateAllWaypoints();
        }
        return enumeration==1;
    }

    /**
     * Gives each waypoint that has no value yet (enumeration 0) a kilometer figure derived from
     * the nearest milestone. The forward pass counts up from each milestone, and the backward pass
     * counts back from the last milestone found.
     */
    private void enumerateAllWaypoints(){
        if(waypoints.size() < 2){
            return;
        }
        
        int nextMilestoneIndex = -1;
        double distance = 0;
        double value = -1;
        
        for(int i = 0; i < waypoints.size(); i++) {
            WayPoint wp = waypoints.get(i);
            if(wp.enumeration == 0) {
                if (wp.hasMilestones() && !wp.getAssignedMilestones().isEmpty()) {
                    value = wp.getAssignedMilestones().get(0).kilometer;
                    
                    nextMilestoneIndex = i + 1;
                    distance = 0;
                    wp.enumeration = value;
                    continue;
                }
    
                // Until the first milestone, value is -1, so waypoints before it gain no distance
                // and no value here.
                if(value >= 0) {
                    distance = distance + (waypoints.get(i-1).getDistanceTo(wp.getCoordinate()) / 1000);
                }
                // Direction 1, milestone 12 and a point 400 further on gives 12 + 0.4 = 12.4. With
                // direction -1 the result is negative and is not stored, which leaves those points
                // to the backward pass.
                double enumerated = value*enumerationDirection + distance;
                
                if(value >= 0 && enumerated > 0) {
                    wp.enumeration = enumerated;
                }
            }
        }
        // nextMilestoneIndex is one past the last milestone met in the forward pass, so this pass
        // starts at that milestone and walks towards index 0.
        if (nextMilestoneIndex > 0) {
            double distance2 = 0;
            double value2 = -1;
            for(int i2 = nextMilestoneIndex - 1; i2 >= 0; i2--) {
                WayPoint wp2 = waypoints.get(i2);
                // Points already valued by the forward pass are left alone, but milestone points
                // are always revisited so that they reset value2.
                if(wp2.enumeration != 0 && !(wp2.hasMilestones() && !wp2.getAssignedMilestones().isEmpty())){
                    continue;
                }
                if(wp2.hasMilestones() && !wp2.getAssignedMilestones().isEmpty()) {
                    value2 = wp2.getAssignedMilestones().get(0).kilometer;
    
                    distance2 = 0;
                    wp2.enumeration = value2;
                    continue;
                } 
                
                if(value2 >= 0) {
                    distance2 = distance2 + (waypoints.get(i2+1).getDistanceTo(wp2.getCoordinate()) / 1000);
                }
                // Descending case: direction -1 with milestone 12 and a point 400 before it gives
                // 12 * -1 * -1 + 0.4 = 12.4. With direction 1 the result is negative and nothing
                // is stored.
                double enumerated2 = value2*enumerationDirection*-1 + distance2;
                
                if(enumerated2 > 0) {
                    wp2.enumeration = enumerated2;
                }
            }
        }
    }
    
    public void addSubroute(Route t) {
        subroutes.add(t);
    }
    
    /**
     * Adds up the floodgates of each waypoint, but drops a waypoint whose position lies under 25
     * from the last counted one. lastPosition moves only when a waypoint is counted, so with A at
     * 0, B at 10 and C at 30, B is dropped and C is counted.
     */
    public int getFloodgateCount() {
        LatLng lastPosition = null;
        int i = 0;
        for (WayPoint wayPoint : getWaypoints()) {
            if (wayPoint.hasFloodgates()) {
                boolean mustBeCounted = true;
                if (lastPosition == null) {
                    lastPosition = wayPoint.getCoordinate();
                } else {
                    double distance = GPSProgressing.getDistance(lastPosition, wayPoint.getCoordinate());
                    if (distance >= 25) {
                        lastPosition = wayPoint.getCoordinate();
                    } else {
                        mustBeCounted = false;
                    }
                }
                if (mustBeCounted) {
                    i += wayPoint.getAssignedFloodgates().size();
                }
            }
        }
        
        return i;
    }

    /**
     * Counts waypoints that have NFB entries, not the entries themselves.
     */
    public int getNfbCount() {
        int i = 0;
        for (WayPoint wayPoint : getWaypoints()) {
            if (wayPoint.hasNfb()) {
                i++;
            }
        }
        
        return i;
    }
    
    public ArrayList<Route> getSubroutes() {
        return this.subroutes;
    }

    /**
     * Returns the stored subroute itself, or a new empty route with id -1 when position is past
     * the end, so it never returns null for a non-negative position.
     */
    public Route getSubrouteNonSummed(int position) {
        if(position < subroutes.size()) {
            return subroutes.get(position);
        }
        Route t = new Route();
        t.waypoints = new ArrayList<>();
        return t;
    }

    public boolean containsLowerWaters() {
        if (waypoints == null || waypoints.isEmpty()) {
            return false;
        }
        for(WayPoint w : waypoints) {
            // Checks the route that each waypoint belongs to, not this route's own tag.
            if(w.getRoute() != null && w.getRoute().getTag() == TAG_LOWER) { 
                return true;
            }
        }
        return false;
    }
    public boolean containsWeir() {
        if(waypoints == null || waypoints.isEmpty()) {
            return false;
        }
        for(WayPoint w : waypoints) {
            if(w.hasWeirs()) {
                for(Weir ww : w.getAssignedWeirs()) {
                    // True at the first weir whose isRealWeir holds; a waypoint that only has
                    // other weirs does not count.
                    if(ww.isRealWeir()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean containsOnShore() {
        if(waypoints == null || waypoints.isEmpty()) {
            return false;
        }
        for(WayPoint w : waypoints) {
            if(w.hasWeirs()) {
                for(Weir ww : w.getAssignedWeirs()) {
                    if(ww.isOnShore()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Cumulative: position 0 returns the stored first subroute object, while a higher position
     * merges the waypoints of subroutes 0 through position into a new route. With subroutes of 3,
     * 4 and 5 points, position 1 yields 7 waypoints. Out of range yields an empty route.
     */
    public Route getSubroute(int position) {
        Route t = new Route();
        t.waypoints = new ArrayList<>();

        if(position < subroutes.size()) {
            if(position==0) {
                t = subroutes.get(0);
            }else {
                for (int i = 0; i <= position; i++) {
                    ArrayList<WayPoint> l = subroutes.get(i).waypoints;
                    if (l != null) {
                        t.waypoints.addAll(l);
                    }
                }
            }
        }
        return t;
    }
    
    /**
     * Keeps only the waypoints that are the same objects (==, not equals) as entries in r's list.
     * It walks backwards so that each removal does not shift indexes still to be checked. r must
     * have a non-null list when this route has points.
     */
    public void submergeRoute(Route r) {
        if(waypoints == null || waypoints.isEmpty()) {
            return;
        }
        for (int i = waypoints.size()-1; i >= 0; i--) {
            boolean found = false;
            for (WayPoint wp : r.waypoints) {
                if (wp == waypoints.get(i)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                waypoints.remove(i);
                iterable = null;
            }
        }
    }
    
    ArrayList<WayPoint> getRouteStack() {
        return this.routeStack;
    }

    void setRouteStack(ArrayList<WayPoint> stack) {
        this.routeStack = stack;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public int getID() {
        return id;
    }
    
    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    /**
     * Must run before drawing or naming, since getInstance and getInstanceMap dereference the
     * reference without a null check.
     */
    public static void updateActivity(MainActivity activity){
        mainActivity = new WeakReference<>(activity);
    }
    
    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    private static GoogleMap getInstanceMap() {
        return mainActivity.get().map;
    }

    /**
     * Turns spaces into underscores and looks up a string resource with that name. "Main Route"
     * becomes "Main_Route", and if no such resource exists the input is returned unchanged.
     */
    private String getStringResourceByName(String aString) {
        String packageName = getInstance().getPackageName();
        String resourceName = aString.replace(" ", "_");
        int resId = getInstance().getResources().getIdentifier(resourceName, "string", packageName);
        if (resId != 0) {
            return getInstance().getString(resId);
        }

        return aString;
    }

    /**
     * Needs a non-null country. First finds the first country code listed in any group of
     * CountryCode.countryItems and builds mainMessage plus its name. Then the first code in
     * seaItems wins: with a sea code X and a listed code Y, the result is "X name (mainMessage Y
     * name)". Otherwise it falls back to the first country's name, or an empty string.
     */
    private String getMainCountry(String mainMessage) {
        ArrayList<CountryCode> countryCodes = country.getCountries();
        if (countryCodes == null || countryCodes.isEmpty()) {
            return "";
        }
        
        String destinationMessage = "";
        for (CountryCode countryCode: countryCodes) {
            if (countryCode != null) {
                for (String[] significantCountryCodes : CountryCode.countryItems) {
                    for (String s : significantCountryCodes) {
                        if (countryCode.getCode().equalsIgnoreCase(s)) {
                            destinationMessage = mainMessage + " " + countryCode.getName();
                            break;
                        }
                    }
                }
            }
            // Stops at the first country code that produced a message, so later listed countries
            // cannot replace it.
            if(!destinationMessage.isEmpty()){
                break;
            }
        }
        for (CountryCode countryCode: countryCodes) {
            if (countryCode != null) {
                for (String seaCode : CountryCode.seaItems) {
                    if (countryCode.getCode().equalsIgnoreCase(seaCode)) {
                        if(!destinationMessage.isEmpty()){
                            return countryCode.getName()+" ("+destinationMessage+")";
                        }
                        return countryCode.getName();
                    }
                }
            }
        }

        if (countryCodes.get(0) != null) {
            return countryCodes.get(0).getName();
        }
        return "";
    }

    /**
     * Only coastal and high-sea tags get a generated name; other tags keep the current name. The
     * activity must be valid.
     */
    public void tryUpdateRouteNameByType() {
        if(tag == TAG_COASTAL_WATERWAY || tag == TAG_COAST) {
            routeName = getMainCountry(getInstance().getString(R.string.onlyCoast));
        }
        if(tag == TAG_HIGHSEA){
            routeName = getMainCountry(getInstance().getString(R.string.onlyHighsea));
        }
    }

    public void setRouteName(String routeName) {
        // Stores the localized resource string when one matches, otherwise the name as given.
        this.routeName = getStringResourceByName(routeName);
    }

    /**
     * Leaves waypoints and bounds null, so size() returns -1 until add or setWaypoints runs.
     */
    public Route() {
        iterator = -1;
        enumeration = -1;
        enumerationDirection = -1;

        activeEnvironmentalWaypoints = new ArrayList<WayPoint>();

        routeName = "Main Route";
        tag = TAG_NONE;

        this.id = -1;
        subroutes = new ArrayList<>();
    }

    /**
     * Unlike the no-argument constructor, this one sets up zeroed bounds, which addBound then
     * fills.
     */
    public Route(String name, int id) {
        iterator = -1;
        enumeration = -1;
        enumerationDirection = -1;

        activeEnvironmentalWaypoints = new ArrayList<WayPoint>();

        routeName = name;
        tag = TAG_NONE;

        this.id = id;
        subroutes = new ArrayList<>();
        
        initBounds();
    }

    public void setQuickWaypoints(ArrayList<WayPoint> quick) {
        this.quickWaypoints = quick;
    }

    public void drawOnMap() {
        if(!isValidInstance()) {
            return;
        }
        // Drawing happens on the UI thread, and validity is checked again inside because the
        // activity may be gone by the time the lambda runs.
        getInstance().runOnUiThread(() -> {
            try {
                if (General.VISUALIZE_WATERWAYS && isValidInstance() && getInstanceMap() != null) {
                    if(tag == Route.TAG_BORDER || tag == Route.TAG_HIGHSEA) {
                        return;
                    }
                    
                    PolylineOptions p = getOptions();
                    ArrayList<LatLng> arr = getIterable();
                    // getIterable returns an empty list for fewer than two waypoints, so such
                    // routes draw nothing.
                    if (!arr.isEmpty()) {
                        p.addAll(arr);
                        if(getInstanceMap() != null) {
                            Polyline visualRoute = getInstanceMap().addPolyline(p);
                            polylineCollection.add(visualRoute);
                        }
                    }
                }
            } catch (OutOfMemoryError | Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * Lower waters, the sea and coast group, and all other tags each get a fixed translucent
     * colour, and every line uses z-index 2.
     */
    private PolylineOptions getOptions() {
        PolylineOptions p = getPolylineOptions();
        if(tag == Route.TAG_LOWER) {
            p.color(0xA054939D);
        } else if(tag == Route.TAG_SEA|| tag == Route.TAG_COAST || tag == Route.TAG_COASTAL_WATERWAY)
            p.color(0xA0AC53F5);
        else{
            p.color(0xD04A8CF0);
        }
        p.zIndex(2.0f);
        p.clickable(false);
        p.geodesic(false);
        return p;
    }
    
    /**
     * Wider lines for longer routes: under 30 waypoints gives 3, under 100 gives 4, 500 or more
     * gives 7 unless the tag is TAG_LOWER, and the rest give 5. So 250 points give 5 and 600
     * lower-water points give 5. Needs a non-null waypoint list.
     */
    private PolylineOptions getPolylineOptions() {
        PolylineOptions p = new PolylineOptions();
        if(getWaypoints().size() < 30) {
            p.width(3);
        } else if (getWaypoints().size() < 100) {
            p.width(4);
        } else {
            if (getWaypoints().size() >= 500 && tag != Route.TAG_LOWER) {
                p.width(7);
            }else{
                p.width(5);
            }
        }
        return p;
    }

    public static void drawAllWaterways() {
        // An empty collection is the condition for drawing, so call removePolylines first to
        // redraw.
        if(polylineCollection.isEmpty() && isValidInstance() && getInstance().routeSystem != null) {
            try {
                for (Route route : getInstance().routeSystem.getRoutes()) {
                    route.drawOnMap();
                }
            }catch(Exception e){
                e.printStackTrace();
                Log.e("navshiptag","drawAllWaterways failed: "+e.getMessage());
            }
        }
    }
    
    public static void removePolylines() {
        if (!polylineCollection.isEmpty()) {
            // The activity must be valid whenever polylines exist; removal and clearing both run
            // on the UI thread.
            getInstance().runOnUiThread(() -> {
                for (Polyline j : polylineCollection) {
                    j.remove();
                }
                polylineCollection.clear();
            });
        }
    }
    
    boolean isNear(LatLng queryPoint) {
        try {
            // Tests only the reduced quickWaypoints list set through setQuickWaypoints, and
            // reports false when none was set.
            if (quickWaypoints == null) {
                return false;
            }
            for (WayPoint item : quickWaypoints) {
                double distance = item.getDistanceToApproxButQuick(queryPoint);
                if (distance < NEAR_RADIUS) {
                    return true;
                }
            }
        }catch(OutOfMemoryError e){
            e.printStackTrace();
        }
        return false;
    }
    
	public void add(WayPoint point) {
        if(waypoints == null){
            waypoints = new ArrayList<>();
        }
        waypoints.add(point);
        // Drops the cached coordinate list so getIterable rebuilds it with the new point.
        if(iterable != null) {
            iterable = null;
        }
	}
    
    public void add(Route other) {
        if(other != null){
            if(waypoints == null){
                waypoints = new ArrayList<>();
            }
            // The other route is recorded as a subroute only when it has waypoints; its WayPoint
            // objects are shared, not copied.
            if(other.getWaypoints() != null) {
                addSubroute(other);
                waypoints.addAll(other.getWaypoints());
            }
            if(iterable != null) {
                iterable = null;
            }
        }
    }

    /**
     * Copies the list but shares the WayPoint objects; the name passes through getRouteName, so
     * ".gpx" is stripped. Tag, speeds, subroutes and bounds are not carried over. This route's
     * waypoints must be non-null.
     */
    public Route copy() {
        Route newRoute = new Route(getRouteName(), id);
        newRoute.waypoints = new ArrayList<>();
        newRoute.country = country;
        newRoute.waypoints.addAll(this.waypoints);
        newRoute.info += "\n" + this.info;
        if(iterable != null) {
            iterable = null;
        }

        return newRoute;
    }

    public String getRouteName() {
        // "a.gpx" becomes "a", while ".gpx" itself is returned unchanged because it is not longer
        // than 4 characters.
        if(routeName != null && routeName.length() > 4 && routeName.endsWith(".gpx")){
            return routeName.substring(0,routeName.length()-4);
        }
        return routeName;
    }
    
    /**
     * Sums the leg distances between consecutive waypoints. skipFirst drops the first leg: legs of
     * 100 and 200 give 300, or 200 with skipFirst. In navigation mode it can also add the ship's
     * distance to the first waypoint. A single waypoint gives 0, even with the ship option.
     */
    public double getDistance(boolean skipFirst, boolean addShipDistanceToFirstWaypoint) {
        int offset = skipFirst ? 1 : 0;
        double result = 0;
        if(waypoints == null){
            return 0;
        }
        if(waypoints.size() > 1){
            for (int i = offset; i<waypoints.size()-1; i++){
                result += waypoints.get(i).getDistanceTo(waypoints.get(i + 1));
            }
            if(addShipDistanceToFirstWaypoint && isValidInstance() && getInstance().isNaviMode() && getInstance().ship != null){
                //also add distance from ship to first point in route
                if(size() > 0) {
                    result += waypoints.get(0).getDistanceTo(getInstance().ship.getPosition());
                }
            }
        }
        return result;
    }
    
    void iterationInitiate(){
        this.iterator = 0;
    }
    
    void vanishLines(){
        if(p != null){
            p.remove();
        }
        if(pOrigin != null){
            pOrigin.remove();
            pOrigin = null;
        }
    }
    
    /**
     * Returns the waypoint at the cursor and then advances it; returns null at the end. Call
     * iterationInitiate first, since a cursor of -1 makes the first call read index -1, which ends
     * in the caught exception and null.
     */
    WayPoint iterate(){
        try {
            if(waypoints == null) {
                return null;
            }
            if(iterator >= waypoints.size()) {
                return null;
            }
            iterator++;
            return waypoints.get(iterator-1);
        } catch(Exception e) { e.printStackTrace(); return null; }
    }
    
    /**
     * Also true at cursor -1 for a non-empty list.
     */
    boolean hasNext(){
        return waypoints != null && iterator < waypoints.size();
    }
    
    private void initBounds(){
        bounds = new double[4];
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = 0;
        bounds[3] = 0;
    }
    
    Polyline getPolyLine() {
        return this.p;
    }
    Polyline getOriginPolyLine() {
        return this.pOrigin;
    }
    
    /**
     * Cache for getIterable, cleared by the methods that change waypoints. A list built for two or
     * more points is handed out as is.
     */
    ArrayList<LatLng> iterable = null;
	public ArrayList<LatLng> getIterable() {
        if(iterable != null) {
            return iterable;
        }
		ArrayList<LatLng> arr = new ArrayList<>();
		// For fewer than two points, a fresh empty list is returned and nothing is cached.
		if(waypoints == null || waypoints.size() < 2) {
			return arr;
		}
		for (int i = 0; i < waypoints.size(); i++) {
            arr.add(waypoints.get(i).getCoordinate());
        }
        iterable = arr;
		return arr;
	}
    
    /**
     * Same caching as iterable but built from waypointsOrigin; it is stored only once
     * waypointsOrigin has two or more points.
     */
    ArrayList<LatLng> iterableOrigin = null;
    public ArrayList<LatLng> getIterableOrigin() {
        if(iterableOrigin != null) {
            return iterableOrigin;
        }
        ArrayList<LatLng> arr = new ArrayList<>();
        if(waypointsOrigin == null || waypointsOrigin.size() < 2) {
            return arr;
        }
        for (int i = 0; i < waypointsOrigin.size(); i++) {
            arr.add(waypointsOrigin.get(i).getCoordinate());
        }
        iterableOrigin = arr;
        return arr;
    }
    
    public ArrayList<WayPoint> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(ArrayList<WayPoint> w){
        this.waypoints = w;
        iterable = null;
    }

    public int size() {
        // -1 tells a route that never had a list apart from an empty one.
        return waypoints == null ? -1 : waypoints.size();
    }
    
    void setPolyline(Polyline p){
        this.p = p;
    }
    void setOriginPolyline(Polyline o){
        this.pOrigin = o;
    }
    
    /**
     * Removes indexes end-1 down to start+1 and keeps both start and end: start 2 and end 6
     * removes 5, 4 and 3. Indexes outside the list are skipped.
     */
    void splice(int start, int end) {
        for (int i = end-1; i > start; i--) {
            if(i >= 0 && i < getWaypoints().size()) {
                getWaypoints().remove(i);
                iterable = null;
            }
        }
    }
    
    /**
     * Removes earlier entries that equal the final waypoint, using equals. The final entry itself
     * is kept because the loop starts one before it.
     */
    void clearDoublettes() {
        if (this.size() < 2) {
            return;
        }
        WayPoint endPoint = getWaypoints().get(this.size()-1);

        for (int i = this.size()-2; i >= 0; i--) {
            WayPoint wp = getWaypoints().get(i);
            if (wp.equals(endPoint)) {
                getWaypoints().remove(wp);
                iterable = null;
            }
        }
    }

    public void addBound(WayPoint w){
        if(bounds == null) {
            initBounds();
        }
        LatLng coord = w.getCoordinate();
        // A stored 0 counts as unset, so after a point exactly at latitude or longitude 0 the next
        // point replaces that bound whatever its value.
        if(bounds[0] == 0 || coord.latitude < bounds[0]){
            bounds[0] = coord.latitude;
        }
        if(bounds[1] == 0 || coord.longitude < bounds[1]){
            bounds[1] = coord.longitude;
        }
        if(bounds[2] == 0 || coord.latitude > bounds[2]){
            bounds[2] = coord.latitude;
        }
        if(bounds[3] == 0 || coord.longitude > bounds[3]){
            bounds[3] = coord.longitude;
        }
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(int s) {
        this.maxSpeed = s;
    }

    public byte getDireciton() {
        return this.direction;
    }

    public void setDirection(byte d) {
        this.direction = d;
    }

    public double getFloatSpeed() {
        return this.floatSpeed;
    }

    public void setFloatSpeed(double s) {
        this.floatSpeed = s;
    }

    public void setBorder(PolygonOptions polygonOptions) {
        this.border = polygonOptions;
    }

    public PolygonOptions getBorder() {
        return this.border;
    }

    static {
        // Created when the class loads, so the static methods can call isEmpty without a null
        // check.
        polylineCollection = new ArrayList<>();
    }
}
