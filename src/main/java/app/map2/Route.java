/*
 * Keeps an ordered list of NavPoint objects for one waterway and derives from it the LatLng list,
 * per-point style spans, stroke colour and width, lengths, bounds and kilometre values. Derived
 * lists are built lazily and cached, and clearCaches, addPoint, append and setPoints reset some of
 * them, so point edits should go through those methods. Map work reaches the activity through a
 * static weak reference set by setActivity, which has to run before any call that uses getActivity
 * without isReady. drawOnMap posts a polyline on the UI thread and records it in the static
 * pendingOverlays list; drawAll draws nothing while that list is non-empty, and
 * flushPendingOverlays empties it.
 */
package app.map2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StrokeStyle;
import com.google.android.gms.maps.model.StyleSpan;


import app.map.AppLog;
import app.map.GeoUtils;
import app.map.KmMarker;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.General;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class Route {
    /**
     * Shared by all routes and held weakly, so get() can return null once the activity is
     * collected, which isReady checks.
     */
    private static WeakReference<MainActivity> activityRef;
    private final ArrayList<Route> subRoutes = new ArrayList<>();
    public ArrayList items = new ArrayList();
    public Polygon tooltip;
    public ArrayList mapPoints;
    /**
     * Polylines drawn by any route. drawAll skips while this is non-empty, and
     * flushPendingOverlays removes them from the map and clears the list on the UI thread.
     */
    public static ArrayList pendingOverlays = new ArrayList();
    /**
     * Built by getLatLngs, where null means it must be rebuilt; clearCaches, addPoint and append
     * reset it.
     */
    ArrayList latLngCache = null;
    /**
     * Built by buildStyledPoints and reset only through clearCaches, which setPoints, trimStart,
     * pruneDetours and removeRange call.
     */
    ArrayList styledCache = null;
    /**
     * Built from mapPoints by getMapPoints; clearCaches leaves it in place.
     */
    ArrayList mapPointCache = null;
    private String name = "Main Route";
    private int type = 0;
    /**
     * -1 for routes made with the no-argument constructor, such as the empty ones mergeUpTo and
     * getSubRoute return.
     */
    private final int index;
    private Polyline startOverlay;
    private Polyline endOverlay;
    private Polyline lineOverlay;
    private CountryListParser dataSource;
    /**
     * Null until addPoint, append or setPoints supplies a list; getPointCount reports -1 in that
     * state.
     */
    private ArrayList<NavPoint> points;
    private ArrayList lineSegments;
    private PolygonOptions listener;
    private byte routeType = 0;
    private int strokeWidth = 0;
    private String description = "";
    private double length = 0.0;
    /**
     * -1 means not yet computed, 0 not reversed and 1 reversed; isReversed fills it once and
     * reuses it.
     */
    private int reversedState = -1;
    /**
     * Sign applied to marker kilometres in computeDistances; it stays -1 unless isReversed finds
     * rising marker values and sets it to 1.
     */
    private int sortOrder = -1;
    /**
     * Cached results of resolveName: the display form here and the country code in
     * cachedRegionName. An empty string means not resolved yet.
     */
    private String cachedLocalName = "";
    private String cachedRegionName = "";
    /**
     * Minimum latitude, minimum longitude, maximum latitude, maximum longitude; a value of 0.0
     * counts as unset in extendBounds.
     */
    private double[] bounds;

    /**
     * Leaves points and bounds null; extendBounds creates the bounds on first use.
     */
    public Route() {
        this.index = -1;
    }

    public Route(String name, int index) {
        this.name = name;
        this.index = index;
        initBounds();
    }

    /**
     * Returns a cached result when one exists, and a cached display name is returned whatever
     * prefix is passed. codeOnly asks for a country code, otherwise a display name. The first pass
     * builds a label "prefix name" from the first country whose code appears in any group of
     * Country.regionCodes. The second pass finds a country with a code from Country.specialCodes
     * and returns its code, or its name with the label in parentheses: region country A and
     * special country B give "B (prefix A)". dataSource must be set before a cache miss.
     */
    private String resolveName(String prefix, boolean codeOnly) {
        String label;

        if (!this.cachedLocalName.isEmpty() && !codeOnly) {
            return this.cachedLocalName;
        }
        if (!this.cachedRegionName.isEmpty() && codeOnly) {
            return this.cachedRegionName;
        }

        // A null or empty list yields "" and nothing is cached, so the lookup runs again on the
        // next call.
        ArrayList items = dataSource.getItems();
        if (items == null || items.isEmpty()) {
            label = "";
        }
        else {
            label = "";

            for (Object obj : items) {
                Country cc = (Country) obj;
                if (cc != null) {
                    for (String[] group : Country.regionCodes)
                        for (String code : group)
                            if (cc.getCode().equalsIgnoreCase(code)) {
                                label = prefix + " " + cc.getName();

                                // This leaves only the innermost loop. The remaining groups are
                                // still checked for this country, and the test below stops at the
                                // first country that produced a label.
                                break;
                            }
                }
                if (!label.isEmpty())
                    break;
            }
            for (Object obj : items) {
                Country cc = (Country) obj;
                if (cc != null) {
                    for (String code : Country.specialCodes) {
                        if (cc.getCode().equalsIgnoreCase(code)) {
                            if (!label.isEmpty()) {
                                if (codeOnly) {
                                    cachedRegionName = cc.getCode();
                                    return cachedRegionName;
                                }
                                cachedLocalName = cc.getName() + " (" + label + ")";
                                return cachedLocalName;
                            } else {
                                if (codeOnly) {
                                    cachedRegionName = cc.getCode();
                                    return cachedRegionName;
                                }
                                cachedLocalName = cc.getName();

                                return cachedLocalName;
                            }
                        }
                    }
                }
            }
            // No special code matched, so the first item is used whatever its code and any label
            // is dropped; a null first item returns "" uncached.
            if (items.get(0) != null) {
                if (codeOnly) {
                    cachedRegionName = ((Country) items.get(0)).getCode();
                    return cachedRegionName;
                }
                cachedLocalName = ((Country) items.get(0)).getName();
                return cachedLocalName;
            }
            return "";
        }
        return label;
    }

    /**
     * Picks a semi-transparent colour by type: 7 gets one colour, 1, 2 and 6 share a second, and
     * all other types get the third; the width comes from createSizedStyle.
     */
    private PolylineOptions createStyle() {
        PolylineOptions linestyle = createSizedStyle();

        if (type == 7) {
            linestyle.color(-1605069923); // 0xa054939d
        } else if (type == 1 || type == 2 || type == 6) {
            linestyle.color(-1604359435); // 0xa05f6af5
        } else {
            linestyle.color(-1607012125); // 0xa036f0e3
        }

        linestyle.zIndex(2.0f);
        linestyle.geodesic(false);
        linestyle.clickable(false);

        return linestyle;
    }

    /**
     * Longer routes get thicker lines: under 30 points width 2, under 100 width 3, under 500 or
     * any type 7 route width 4, otherwise 5. For example 250 points give 4, and 800 points of type
     * 7 also give 4. points must not be null here.
     */
    private PolylineOptions createSizedStyle() {
        PolylineOptions linestyle = new PolylineOptions();
        if (getPoints().size() < 30) {
            linestyle.width(2.0f);
        } else if (getPoints().size() < 100) {
            linestyle.width(3.0f);
        } else if (getPoints().size() < 500 || this.type == 7) {
            linestyle.width(4.0f);
        } else {
            linestyle.width(5.0f);
        }
        return linestyle;
    }

    /**
     * Looks up a string resource named after the text with spaces turned into underscores, so
     * "Main Route" is looked up as "Main_Route". An identifier of 0 means no such resource exists,
     * and the text is kept.
     */
    private String localize(String name) {
        String packageName = getActivity().getPackageName();
        String sanitized = name.replace(" ", "_");

        int resId = getActivity().getResources()
                .getIdentifier(sanitized, "string", packageName);

        if (resId != 0) {
            return getActivity().getString(resId);
        }
        return name;
    }

    /**
     * All four zeros mark the bounds as unset for extendBounds.
     */
    private void initBounds() {
        bounds = new double[4];
        bounds[0] = 0.0;
        bounds[1] = 0.0;
        bounds[2] = 0.0;
        bounds[3] = 0.0;
    }

    /**
     * True only when the resolved country code is "nl" in any case and the name contains one of
     * the three words. The code lookup goes through resolveName and is cached after its first
     * non-empty result.
     */
    private boolean isChannel() {
        String nameLower = this.name.toLowerCase();
        return resolveName("", true).equalsIgnoreCase("nl") &&
                (nameLower.contains("channel") || nameLower.contains("kanal") || nameLower.contains("kanaal"));
    }

    private static boolean isReady() {
        return activityRef != null && getActivity() != null;
    }

    /**
     * The removal and the clear run later on the UI thread. Until that runnable runs the list
     * stays non-empty, and drawAll keeps skipping.
     */
    public static void flushPendingOverlays() {
        if (!pendingOverlays.isEmpty())
            getActivity().runOnUiThread(() -> {
                for (Object o : pendingOverlays)
                    ((Polyline) o).remove();

                pendingOverlays.clear();
            });

    }

    /**
     * Draws every route of the activity's router, but only when nothing is pending, the activity
     * is present, the user is an admin and a router exists. An exception ends the loop, leaving
     * later routes undrawn, and is only logged.
     */
    public static void drawAll() {
        if (pendingOverlays.isEmpty() &&
                isReady() && getActivity().isAdminUser() &&
                getActivity().router != null) {
            try {
                for (Object o : getActivity().router.getRoutes())
                    ((Route) o).drawOnMap();
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLog.error("navshiptag", "drawAllWaterways failed: " + ex.getMessage());
            }
        }
    }

    public static void setActivity(MainActivity mainActivity) {
        activityRef = new WeakReference<>(mainActivity);
    }

    // Fills in kilometre values between km markers, first forwards, then backwards from the first marker.
    private void computeDistances() {
        if (points.size() <= 1)
            return;
        // pivot ends one past the last marker point met in the forward pass. markerKm stays -1
        // until a marker is seen, so points before the first marker are left alone here.
        int pivot = -1;
        double distBefore = 0.0;
        double markerKm = -1.0;

        for (int i = 0; i < points.size(); i++) {
            NavPoint np = (NavPoint) points.get(i);
            // Points whose km value is already set are left as they are.
            if (np.km != 0.0)
                continue;
            if (np.hasOverlays() && !np.getOverlays().isEmpty()) {
                markerKm = ((KmMarker) np.getOverlays().get(0)).distanceKm;
                pivot = i + 1;
                np.km = markerKm;
                distBefore = 0.0;
            } else {
                if (markerKm >= 0.0)
                    distBefore += ((NavPoint) points.get(i - 1)).distanceToPoint(np.position) / 1000.0;
                // With sortOrder 1, a marker at 10 km and a point 0.5 km further give 10.5. With
                // the default -1 the same point gives -9.5, which the positivity check rejects.
                double km = sortOrder * markerKm + distBefore;
                if (markerKm >= 0.0 && km > 0.0)
                    np.km = km;
            }
        }
        // Without a marker there is nothing to work backwards from.
        if (pivot <= 0)
            return;
        // Starts on the marker point itself, which always has overlays, so markerKm2 is set on the
        // first step.
        int j     = pivot - 1;
        double distAfter = 0.0;
        double markerKm2 = -1.0;
        for (; j >= 0; j--) {
            NavPoint np = (NavPoint) points.get(j);
            if (np.km != 0.0 && !(np.hasOverlays() && !np.getOverlays().isEmpty()))
                continue;
            if (np.hasOverlays() && !np.getOverlays().isEmpty()) {
                markerKm2 = ((KmMarker) np.getOverlays().get(0)).distanceKm;
                np.km = markerKm2;
                distAfter = 0.0;
            } else {
                if (markerKm2 >= 0.0)
                    distAfter += ((NavPoint) points.get(j + 1)).distanceToPoint(np.position) / 1000.0;
                // The sign is the opposite of the forward pass: with sortOrder -1, a marker at 10
                // km and a point 0.3 km before it give 10.3.
                double km2 = -sortOrder * markerKm2 + distAfter;
                if (km2 > 0.0)
                    np.km = km2;
            }
        }
    }

    /**
     * Throws if setActivity was never called, since activityRef starts null; may return null after
     * the activity is collected.
     */
    private static MainActivity getActivity() {
        return activityRef.get();
    }

    private static GoogleMap getMap() {
        return getActivity().mapView;
    }

    /**
     * Channels get a fixed width of 20; other routes get the value from setStrokeWidth, which is 0
     * by default.
     */
    public int getStrokeWidth() {
        if (isChannel())
            return 20;

        return this.strokeWidth;
    }

    /**
     * Counts points whose allChecksPassed is true; points must not be null.
     */
    public int countFlagged() {
        int n = 0;
        for (Object oth : getPoints()) {
            if (((NavPoint) oth).allChecksPassed())
                n++;
        }
        return n;
    }

    Polyline getLineOverlay() {
        return this.lineOverlay;
    }

    Polyline getStartOverlay() {
        return this.startOverlay;
    }

    Polyline getEndOverlay() {
        return this.endOverlay;
    }

    /**
     * Strips a case-sensitive ".gpx" suffix only from names longer than four characters, so
     * "a.gpx" becomes "a" but ".gpx" stays as it is.
     */
    public String getDisplayName() {
        if (this.name == null || this.name.length() <= 4 || !this.name.endsWith(".gpx")) {
            return this.name;
        }
        return this.name.substring(0, this.name.length() - 4);
    }

    public ArrayList getLineSegments() {
        return this.lineSegments;
    }

    /**
     * Index 0 returns the first sub-route object itself. A higher in-range index returns a new
     * Route whose list concatenates the points of sub-routes 0 through toIndex, sharing the
     * NavPoint objects. An out-of-range or negative index gives an empty new Route.
     */
    public Route mergeUpTo(int toIndex) {
        Route seg = new Route();
        seg.points = new ArrayList();

        if (toIndex < this.subRoutes.size()) {
            if (toIndex == 0)
                return (Route)subRoutes.get(0);
            for (int j = 0; j <= toIndex; j++) {
                ArrayList<NavPoint> part = ((Route)this.subRoutes.get(j)).points;
                if (part != null)
                    seg.points.addAll(part);
            }
        }
        return seg;
    }

    /**
     * Returns the stored sub-route, or a new empty Route when the index is too large; a negative
     * index reaches get and throws.
     */
    public Route getSubRoute(int toIndex) {
        if (toIndex < this.subRoutes.size())
            return (Route)this.subRoutes.get(toIndex);
        Route seg = new Route();
        seg.points = new ArrayList();
        return seg;
    }

    public ArrayList getSubRoutes() {
        return this.subRoutes;
    }

    public int getType() {
        return type;
    }

    public ArrayList<NavPoint> getPoints() {
        return this.points;
    }

    /**
     * Decided once and cached, comparing later km markers only with the first one. Markers 12, 11,
     * 15 mark the route reversed and set sortOrder to 1 on reaching 15, while 12, 11, 10 leave it
     * unreversed with sortOrder -1. computeDistances runs on this first call, after sortOrder is
     * known, and needs points to be non-null.
     */
    public boolean isReversed() {
        if (this.reversedState != -1)
            return (this.reversedState == 1);

        this.reversedState = 0;
        double first = -1.0;
        for (Object wp : this.points) {
            NavPoint p = (NavPoint) wp;
            if (p.hasOverlays() && !p.getOverlays().isEmpty()) {
                if (first < 0.0) {
                    first = ((KmMarker) p.getOverlays().get(0)).distanceKm;
                } else if (first < ((KmMarker) p.getOverlays().get(0)).distanceKm) {
                    sortOrder = 1;
                    this.reversedState = 1;
                    break;
                }
            }
        }
        computeDistances();
        return reversedState == 1;
    }

    /**
     * Removes the first count points through a subList view; a count above the size throws.
     */
    public void trimStart(int count) {
        List toRemove = getPoints().subList(0, count);
        toRemove.clear();
        clearCaches();
    }

    /**
     * Resets only the LatLng and style caches; the next getLatLngs or buildStyledPoints call
     * rebuilds them.
     */
    public void clearCaches() {
        this.latLngCache = null;
        this.styledCache = null;
    }

    public void setListener(PolygonOptions listener) {
        this.listener = listener;
    }

    public void setDataSource(CountryListParser dataSource) {
        this.dataSource = dataSource;
    }

    public void setRouteType(byte routeType) {
        this.routeType = routeType;
    }

    /**
     * Only stores the value for getLength; computeLength sums point distances separately.
     */
    public void setLength(double nodeSpacing) {
        this.length = nodeSpacing;
    }

    public void setStrokeWidth(int strokeWidth) { this.strokeWidth = strokeWidth; }

    /**
     * The other route is kept as a sub-route only when it has points, so subRoutes matches the
     * parts concatenated into points. Only the LatLng cache is reset.
     */
    public void append(Route other) {
        if (other == null)
            return;
        if (this.points == null)
            this.points = new ArrayList();
        if (other.getPoints() != null) {
            addSubRoute(other);
            this.points.addAll(other.getPoints());
        }
        if (this.latLngCache != null)
            this.latLngCache = null;
    }

    void setLineOverlay(Polyline overlay) {
        this.lineOverlay = overlay;
    }

    public void addPoint(NavPoint point) {
        if (this.points == null)
            this.points = new ArrayList();

        this.points.add(point);

        if (this.latLngCache != null)
            this.latLngCache = null;
    }

    void setStartEndOverlays(Polyline start, Polyline end) {
        this.startOverlay = start;
        this.endOverlay = end;
    }

    /**
     * The first point sets all four values, and later points widen them: (52.1, 4.3) then (52.0,
     * 4.5) give minimum latitude 52.0 and maximum longitude 4.5. A stored coordinate of exactly
     * 0.0 counts as unset and is replaced by the next point's value.
     */
    public void extendBounds(NavPoint point) {
        if (this.bounds == null)
            initBounds();
        LatLng p = point.getPosition();
        if (this.bounds[0] == 0.0 || p.latitude < bounds[0])
            bounds[0] = p.latitude;
        if (bounds[1] == 0.0 || p.longitude < bounds[1])
            bounds[1] = p.longitude;
        if (bounds[2] == 0.0 || p.latitude > bounds[2])
            bounds[2] = p.latitude;
        if (bounds[3] == 0.0 || p.longitude > bounds[3])
            bounds[3] = p.longitude;
    }

    /**
     * The stored name is the localized string when a matching resource exists.
     */
    public void setName(String name) {
        this.name = localize(name);
    }

    public void addSubRoute(Route brk) {
        this.subRoutes.add(brk);
    }

    void setLineSegments(ArrayList list) {
        this.lineSegments = list;
    }

    // Removes earlier points that equal the last point.
    void removeDuplicatesOfLast() {
        // Walks backwards so removals do not shift the indices still to be visited. remove(Object)
        // drops the first element equal to the current one, and that element also equals the last
        // point.
        if (getPointCount() >= 2) {
            NavPoint last = (NavPoint) getPoints().get(getPointCount() - 1);
            for (int i = getPointCount() - 2; i >= 0; i--) {
                NavPoint current = (NavPoint) getPoints().get(i);
                if (current.equals(last)) {
                    getPoints().remove(current);
                }
            }
        }
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Removes points that lack a predecessor or successor link and whose connected list holds, by
     * identity, the neighbouring point: the next one going forwards, the previous one when reverse
     * is set. For A, B, C, where A has no predecessor and lists B as connected, A is dropped.
     */
    void pruneDetours(boolean reverse) {
        int i;

        if (getPoints() == null || getPointCount() < 2)
            return;

        clearCaches();
        if (!reverse) {
            for (i = 0; i < getPointCount() - 1; i++) {

                NavPoint current = (NavPoint) getPoints().get(i);
                NavPoint next = (NavPoint) getPoints().get(i + 1);
                if (current.predecessor == null || current.successor == null) {

                    if (current.getConnected() == null || current.getConnected().isEmpty())
                        continue;

                    boolean found = false;

                    for (Object o : current.getConnected()) {
                        if ((NavPoint) o == next) {
                            found = true;

                            break;
                        }
                    }
                    if (!found)
                        continue;

                    getPoints().remove(i);
                    // After a removal the next point slides into index i, so i is stepped back to
                    // check it against its new neighbour.
                    i--;
                }
            }
        } else {

            for (i = getPointCount() - 1; i >= 1; i--) {
                NavPoint current = (NavPoint) getPoints().get(i);
                NavPoint prev = (NavPoint) getPoints().get(i - 1);
                if (current.predecessor == null || current.successor == null) {

                    if (current.getConnected() == null || current.getConnected().isEmpty())
                        continue;

                    boolean found = false;

                    for (Object o : current.getConnected()) {
                        if ((NavPoint) o == prev) {
                            found = true;

                            break;
                        }
                    }
                    if (!found)
                        continue;

                    // Walking downwards, a removal at i leaves the lower indices unchanged.
                    getPoints().remove(i);
                }
            }
        }
    }

    /**
     * Stores the given list itself, so later changes to that list change this route.
     */
    public void setPoints(ArrayList barr) {
        this.points = barr;
        clearCaches();
    }

    /** Whether any point of this waterway carries a kilometre marker. */
    public boolean hasKilometers() {
        if (this.points == null)
            return false;
        for (Object oth : this.points) {
            // Counts a point as soon as hasOverlays is true, without the non-empty check that
            // isReversed applies.
            if (((NavPoint) oth).hasOverlays())
                return true;
        }
        return false;
    }

    public boolean hasSpecialPoint() {
        if (this.points == null || this.points.isEmpty())
            return false;
        for (Object oth : this.points) {
            NavPoint p = (NavPoint) oth;
            if (p.getNodeType() != null && p.getNodeType().getType() == 7)
                return true;
        }
        return false;
    }

    /**
     * Returns -1 for a missing list, so callers testing for at least two points treat it as too
     * few.
     */
    public int getPointCount() {
        if (this.points == null)
            return -1;
        return this.points.size();
    }

    /**
     * True when any zone of any point reports isShore; zones are cast to ShoreMarker.
     */
    public boolean hasHighlight() {
        if (this.points == null || this.points.isEmpty())
            return false;
        for (Object oth : this.points) {
            NavPoint item = (NavPoint) oth;
            if (!item.hasZones())
                continue;
            for (Object oz : item.getZones()) {

                if (((ShoreMarker) oz).isShore())
                    return true;
            }
        }
        return false;
    }

    /**
     * Removes the indices strictly between from and to, from the top down so lower indices stay
     * put. From 2 to 6 removes 5, 4 and 3, and indices outside the list are skipped.
     */
    void removeRange(int from, int to) {
        clearCaches();
        for (int i = to - 1; i > from; i--) {
            if (i >= 0 && i < getPoints().size()) {

                getPoints().remove(i);
            }
        }
    }

    /**
     * Same scan as hasHighlight, but looks for a zone reporting isOffshore.
     */
    public boolean hasWarning() {
        if (this.points == null || this.points.isEmpty())
            return false;
        for (Object oth : this.points) {
            NavPoint item = (NavPoint) oth;
            if (!item.hasZones())
                continue;
            for (Object oz : item.getZones()) {

                if (((ShoreMarker) oz).isOffshore())
                    return true;
            }
        }
        return false;
    }

    // Keeps only the points that also occur in the other route.
    public void retainOnlyIn(Route other) {
        if (this.points == null || this.points.isEmpty())
            return;
        int i = this.points.size() - 1;
        while (i >= 0) {
            boolean found = false;
            // Compares by identity, so an equal but distinct NavPoint counts as missing;
            // other.points must be non-null.
            for (Object op : other.points) {
                if ((NavPoint) op == this.points.get(i)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                this.points.remove(i);
            }
            i--;
        }
    }

    // Drops the points that also occur in the other route.
    public void removeAllIn(Route other) {
        // removeAll compares with equals, unlike retainOnlyIn; nothing happens when either list is
        // null.
        if (this.points != null && other.points != null) {
            this.points.removeAll(other.points);
        }
    }

    /**
     * Types 6 and 2 use the inland waterway prefix, type 3 uses the canal prefix, and other types
     * keep their name. resolveName returns its cached result once it has one, so a later call with
     * another prefix still gets the first name. An empty country list sets the name to "".
     */
    public void updateName() {
        if (type == 6 || type == 2) {
            name = resolveName(getActivity().getString(R.string.route_inland_waterway_of), false);
        }
        if (type == 3) {
            name = resolveName(getActivity().getString(R.string.route_canal_of), false);
        }
    }

    /**
     * Skips drawing when visualization is off, the activity or map is absent, or the type is 10 or
     * 3. The options are built on the calling thread and the polyline is added on the UI thread,
     * which checks readiness again because the activity may be gone by then. Exceptions and
     * OutOfMemoryError are printed and ignored.
     */
    public void drawOnMap() {
        try {
            if (!General.visualizeWaterways || !isReady() ||
                    getMap() == null || this.type == 10 ||
                    this.type == 3) {
                return;
            }
            PolylineOptions styleOptions = createStyle();
            ArrayList latLngs = getLatLngs();
            // getLatLngs gives an empty list for fewer than two points, so such routes draw
            // nothing.
            if (latLngs == null || latLngs.isEmpty()) {
                return;
            }
            // Same object as styleOptions, so the points added next are in the options the UI
            // thread uses.
            final PolylineOptions linestyle = styleOptions;
            styleOptions.addAll(latLngs);
            getActivity().runOnUiThread(() -> {
                if (isReady() && getMap() != null) {
                    Polyline polyline = getMap().addPolyline(linestyle);

                    if (pendingOverlays == null) {
                        pendingOverlays = new ArrayList();
                    }
                    pendingOverlays.add(polyline);
                }
            });
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all three polylines from the map, but only the line overlay reference is cleared;
     * start and end keep pointing at removed polylines.
     */
    void clearOverlays() {
        if (this.startOverlay != null)
            this.startOverlay.remove();

        if (this.endOverlay != null)
            this.endOverlay.remove();

        if (this.lineOverlay != null) {

            this.lineOverlay.remove();
            this.lineOverlay = null;
        }
    }

    public PolygonOptions getListener() {
        return this.listener;
    }

    public CountryListParser getDataSource() {
        return this.dataSource;
    }

    public byte getRouteType() {
        return this.routeType;
    }

    /**
     * Sums distanceToNode over consecutive points, and diff skips the first segment: four points
     * give segments 0-1, 1-2 and 2-3, or only 1-2 and 2-3 with diff set. With showMarker, when the
     * activity shows the marker overlay and has a current location, the distance from that
     * location to the first point is added.
     */
    public double computeLength(boolean diff, boolean showMarker) {
        int i = diff ? 1 : 0;
        double len = 0.0;

        if (this.points != null && this.points.size() > 1) {
            while (i < this.points.size() - 1) {
                NavPoint prev = (NavPoint) this.points.get(i);
                NavPoint curr = (NavPoint) this.points.get(++i);

                len += prev.distanceToNode(curr);
            }
            if (showMarker && isReady() && getActivity().shouldShowMarkerOverlay() && getActivity().currentLocation != null && getPointCount() > 0) {
                len += ((NavPoint) this.points.get(0)).distanceToPoint(getActivity().currentLocation.getPosition());
            }
        }
        return len;
    }

    public double getLength() {
        return this.length;
    }

    /**
     * Sums the line counts of points that have lines, thinned by distance: a point counts only if
     * it lies at least 25 GeoUtils.getDistance units from the last counted point. Points with
     * lines at 0, 10 and 30 along a straight course count the first and third, since 10 is
     * measured from the first.
     */
    public int countVisiblePoints() {
        int n = 0;
        LatLng lastVisible = null;
        for (Object oth : getPoints()) {
            NavPoint np = (NavPoint) oth;
            if (!np.hasLines()) {
                continue;
            }
            boolean visible = true;
            if (lastVisible == null) {
                lastVisible = np.getPosition();
            } else {
                double d = GeoUtils.getDistance(lastVisible, np.getPosition());
                if (d >= 25.0) {
                    lastVisible = np.getPosition();
                } else {
                    visible = false;
                }
            }
            if (!visible) continue;
            n += np.getLines().size();
        }
        return n;
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Fewer than two points return a new empty list that is not cached. The cached list is
     * returned as is, so callers share it.
     */
    public ArrayList getLatLngs() {
        if (this.latLngCache != null) {
            return this.latLngCache;
        }
        ArrayList<LatLng> out = new ArrayList<>();
        if (this.points == null || this.points.size() < 2) {
            return out;
        }
        for (int i = 0; i < this.points.size(); i++) {
            out.add(((NavPoint) this.points.get(i)).getPosition());
        }
        this.latLngCache = out;
        return out;
    }

    /**
     * Same as getLatLngs, but reads the public mapPoints field.
     */
    public ArrayList getMapPoints() {
        if (this.mapPointCache != null) {
            return this.mapPointCache;
        }
        ArrayList out = new ArrayList();
        if (this.mapPoints == null || this.mapPoints.size() < 2) {
            return out;
        }
        for (int i = 0; i < this.mapPoints.size(); i++) {
            out.add(((NavPoint) this.mapPoints.get(i)).getPosition());
        }
        this.mapPointCache = out;
        return out;
    }

    /**
     * Builds one span per point, chosen from the point and the next two. Any of them with lines or
     * passed checks sets severity 1, and one with passed checks and an obstruction warning sets 2.
     * The last qualifying point in the window decides, so a blocked point at i+1 followed by a
     * lined point at i+2 gives 1. A cached list is returned whatever colours are passed this time.
     */
    public ArrayList buildStyledPoints(int base, int warn, int critical) {
        StyleSpan baseColor = new StyleSpan(StrokeStyle.colorBuilder(base).build());
        StyleSpan warnColor = new StyleSpan(StrokeStyle.colorBuilder(warn).build());
        StyleSpan critColor = new StyleSpan(StrokeStyle.colorBuilder(critical).build());
        if (this.styledCache != null) {
            return this.styledCache;
        }
        ArrayList out = new ArrayList();
        if (this.points == null || this.points.size() < 2) {
            return out;
        }
        for (int i = 0; i < this.points.size(); i++) {
            int severity = 0;
            for (int offset = 0; offset <= 2; offset++) {
                // Near the end the window shrinks, so the last point looks only at itself.
                if (i >= this.points.size() - offset) {
                    continue;
                }
                NavPoint pt = (NavPoint) this.points.get(i + offset);
                if (pt.hasLines() || pt.allChecksPassed()) {

                    if (pt.allChecksPassed()) {
                        ArrayList zones = pt.getWarnings();
                        boolean blocked = false;
                        for (Object oz : zones) {
                            NoticeMarker nm = (NoticeMarker) oz;
                            if (nm != null && nm.isObstruction()) {
                                blocked = true;

                                break;
                            }
                        }
                        if (blocked) {
                            severity = 2;

                            continue;
                        }
                    }
                    severity = 1;
                }
            }
            if (severity == 1) {
                out.add(warnColor);
            } else if (severity == 2) {
                out.add(critColor);
            } else {
                out.add(baseColor);
            }
        }
        this.styledCache = out;
        return out;
    }
}
