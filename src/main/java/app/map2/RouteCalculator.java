/*
 * Plans, draws, stores and shares boat routes over a graph of NavPoint nodes grouped into Route
 * objects, and uses the MainActivity held through a weak reference for map drawing, markers and
 * dialogs. computeRouteBetween drives a calculation leg by leg: calculateRoute runs a best-first
 * search over successor, predecessor and connected nodes, which a background boat-routing reply
 * can cut short; splitRoute then straightens coastal runs and addCrossingWaypoints may add tacks
 * before the legs are joined, pruned and saved. Position lookups go through bucketIndex, a grid of
 * 1/50-degree cells that buildBuckets fills from routes and that has to be rebuilt after routes
 * change. Country exclusions live in countryStatus and a '#'-separated file, and the one-line
 * route file written by saveRoute is read back by loadRouteFromString.
 */
package app.map2;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.GoogleMap;
import app.map.MapStyles;
import app.map.AppState;
import com.google.android.gms.maps.model.RoundCap;


import app.map.KmMarker;
import app.map.FacilityMarker;
import app.map.ApiClient;
import app.map.GeoUtils;
import app.map.MapUtils;
import app.map.PortMarker;
import app.map.SimpleMarker;
import app.map.AppLog;
import app.map.MapMarkerItem;
import app.map.MapMarker;
import app.map.RouteFileIo;
import app.map.BerthMarker;
import app.map.RiverMarker;
import app.map.CountryBorders;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.services.RouteService;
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
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each search writes parent, start distance and end estimate into the shared nodes themselves, so
 * two searches on the same graph would overwrite each other's values. Only the boat-routing
 * handoff (boatRequestId, cancelled, boatRoute) is synchronized on the instance.
 */
public class RouteCalculator {
    /**
     * Line-segment count of the last stored result. Together with routeStart and routeEnd it lets
     * computeRouteBetween return 0 without recomputing when it is asked again for the same
     * endpoints and count.
     */
    private int routeSize;

    /**
     * Smallest distance to the current leg's target reached so far in the search. maxCost holds
     * the straight distance between the overall endpoints, and the two together feed getProgress.
     */
    private double minCost;
    private double maxCost;

    private ArrayList pendingRoutes;
    /**
     * Distance markers placed by showDistanceMarkers. The list size also numbers the next label,
     * and clearMarkerList takes every entry off the map before replacing the list.
     */
    private ArrayList markers;
    /**
     * Spatial index from computeBucketKey cell keys to ItemList buckets of NavPoints. While it is
     * null, getBucket returns null and every position lookup finds nothing.
     */
    private SparseArray bucketIndex;
    /**
     * Maps country codes to true for excluded countries. The presence of a key alone marks the
     * exclusion, and a null map means that no country counts as excluded.
     */
    private HashMap countryStatus;

    /**
     * Connector polylines drawn by drawRouteSegment. A and C hold the inner and outer lines of
     * segment 1, B and D those of segment 2, and clearOverlays and clearRoute take them off the
     * map.
     */
    private Polyline routeOverlayB;
    private Polyline routeOverlayA;
    private Polyline routeOverlayD;
    private Polyline routeOverlayC;
    private Route previousRoute;
    public Route currentRoute;
    /**
     * Written only by the boat-routing background task, under the instance lock and only for the
     * current request id. calculateRoute reads it on every iteration from another thread, which is
     * why it is volatile.
     */
    private volatile Route boatRoute;
    private Route lastCalculatedRoute;
    /**
     * The boat-routing task checks this flag before parsing and again before storing.
     * calculateRoute resets it to false at the start of each search.
     */
    private volatile boolean cancelled;
    /**
     * Raised by each calculateRoute. A reply is kept only if the id captured when its request was
     * sent still equals this value, so replies to earlier searches are dropped.
     */
    private volatile int boatRequestId;
    private ArrayList routes;
    public NavPoint routeEnd;
    public NavPoint routeStart;
    /**
     * Keeps loadRouteByName from opening a second confirmation dialog. Both buttons and cancelling
     * the dialog clear it again.
     */
    private boolean dialogShown;
    /**
     * Holds the last text passed to loadRouteFromString, and the two flags below hold the matching
     * arguments. The text is emptied only after parsing finishes, so after a failed load it still
     * holds the failed input.
     */
    public static String lastRouteString = "";
    public static boolean loadedAsCoordinates;
    public static boolean loadedWithOptions;
    /**
     * The light variants and the black outline are used when General.mapType equals the third
     * entry of the scheme string array; the darker ones are used otherwise.
     */
    public static final int colorBlue = Color.rgb(34, 100, 190);
    public static final int colorLightBlue = Color.rgb(34, 120, 220);
    public static final int colorDarkOrange = Color.rgb(200, 100, 15);
    public static final int colorOrange = Color.rgb(230, 120, 15);
    public static final int colorRed = Color.rgb(255, 0, 0);
    public static final int colorLightRed = Color.rgb(255, 20, 20);
    /**
     * Used as the z-index base, not as a stroke width: inner route lines sit at lineWidth,
     * outlines at lineWidth-1 and the static route layer at lineWidth-2.
     */
    public int lineWidth;
    /**
     * Position of the last point on a found route that tripped a ban, depth, height or obstruction
     * check. It is handed to the activity as yellowHighlight and is null when nothing tripped.
     */
    LatLng highlightPoint;

    /**
     * A weak reference, so this class does not keep the activity alive. getActivity and
     * getOverlayManager dereference it without a null check, which is why callers test hasActivity
     * first.
     */
    private static WeakReference activityRef;

    /**
     * Posts start and end to the remote boat router unless General.boatRoutingDisabled is set. The
     * reply is parsed on an AsyncTask thread and stored in boatRoute, where calculateRoute picks
     * it up on its next iteration. A request that stores nothing leaves the local search to finish
     * on its own.
     */
    private void requestBoatRouting(final NavPoint start, final NavPoint end, boolean local) {
        if (!General.boatRoutingDisabled) {
            // Relaxes the calling thread's StrictMode policy so that network access on that thread
            // is permitted.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

            // The end comes before the start: end latitude, end longitude, start latitude, start
            // longitude, all comma-separated.
            String coords = end.position.latitude + "," + end.position.longitude + "," +
                    start.position.latitude + "," + start.position.longitude;

            // Empty when no country is excluded; see buildCountryString.
            String countries = this.buildCountryString();
            // Captured at send time so the reply can be matched against boatRequestId once it
            // arrives.
            final int requestId = boatRequestId;

            // Options are joined with '+', e.g. "android+skip_lower+type_motorboat" for a motor
            // boat with local set and General.useLower off. The type options are added only when
            // local is true.
            String opts = "android";

            if (!General.useLower) {
                opts += "+skip_lower";
            }

            if (this.isMotorBoat() && local) {
                opts += "+type_motorboat";
            }

            if (this.isSailBoat() && local) {
                opts += "+type_sailboat";
            }

            final ApiClient client = new ApiClient();

            client.addParam("token", General.premiumToken);
            client.addParam("coordinates", coords);
            client.addParam("countries", countries);
            client.addParam("opts", opts);

            int boatHeight = MyBoat.boatHeight;

            // Sent as the stored height divided by 100, e.g. 350 becomes "3.5". A zero or negative
            // height sends no height parameter.
            if (boatHeight > 0) {
                client.addParam("height", String.valueOf(boatHeight / 100f));
            }

            // The response is read and parsed on an AsyncTask thread, not on the thread that runs
            // the success callback.
            client.setOnSuccess(() -> AsyncTask.execute(() -> {
                String data = ApiClient.readResponse(client);

                if (!data.isEmpty()) {
                    try {
                        if (!cancelled) {
                            // An empty list from the parser means the reply could not be mapped
                            // onto the graph, and the size check below then drops it.
                            ArrayList points = parseBoatRoutingResponse(new JSONObject(data));

                            // Uses the same lock as calculateRoute's reset, so a reply can never
                            // be stored between the id increment and the clearing of boatRoute.
                            synchronized (RouteCalculator.this) {
                                if (points.size() > 1 && !cancelled && requestId == boatRequestId) {
                                    AppLog.debug("navshipboatrouting", "Set route from boatrouting!");

                                    Route result = new Route();
                                    result.setPoints(points);
                                    boatRoute = result;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        AppLog.error("navshipboatrouting", "Error parsing data " + e);
                    }
                }
            }));

            client.setOnError(() -> {

            });

            client.post("https://router.routeplanner.example/request_route.php");
        }
    }

    /**
     * Removes the node with the smallest end estimate from openSet and moves it to closedSet.
     * Ordering uses the end estimate alone, not start distance plus estimate, and on ties the
     * first node found wins. The only caller invokes it while openSet is non-empty.
     */
    private NavPoint pollBestNode(ArrayList openSet, ArrayList closedSet) {
        // This local shadows the field of the same name, so picking a node never changes the
        // search progress; -1 marks that no node has been seen yet.
        double minCost = -1;
        NavPoint minPoint = null;

        for (Object o : openSet) {
            NavPoint point = (NavPoint) o;

            if (point.getEndDistance() < minCost || minCost < 0) {
                minCost = point.getEndDistance();
                minPoint = point;
            }
        }

        openSet.remove(minPoint);
        closedSet.add(minPoint);

        return minPoint;
    }

    /**
     * Maps a position to a grid cell 1/50 degree wide: latitude row times 100000 plus longitude
     * column. For latitude 10.0 and longitude 20.0 the row is 5000 and the column 10000, giving
     * key 500010000. Columns reach at most 18000, below 100000, and rows at most 9000, so keys
     * stay distinct and within int range. A neighbouring column is the key ±1, a neighbouring row
     * the key ±100000.
     */
    private int computeBucketKey(LatLng p) {
        return (int) (Math.round((p.latitude + 90.0) * 50.0)) * 100000 + (int)
                (Math.round((p.longitude + 180.0) * 50.0));
    }

    /**
     * Searches the node graph from start to end and returns the path as a Route. It returns null
     * when RouteService.routing turns false or the open set runs dry. With skipBoatRouting false a
     * remote request runs alongside, and restrictions only produce notices on the found path; with
     * it true, restricted neighbours are never entered.
     */
    private Route calculateRoute(NavPoint start, NavPoint end, boolean skipBoatRouting) {
        AppLog.debug("navshipastar", "Route calculation started");
        AppLog.debug("navshipastar", "From: " + start.getPosition().latitude + "," + start.getPosition().longitude +
                " on " + start.getNodeType().getType() + " named: " + start.getNodeType().getDisplayName());
        AppLog.debug("navshipastar", "To: " + end.getPosition().latitude + "," + end.getPosition().longitude +
                " on " + end.getNodeType().getType() + " named: " + end.getNodeType().getDisplayName());

        // Starting a new search invalidates any reply to an earlier boat-routing request.
        synchronized (this) {
            boatRequestId++;
            cancelled = false;
            boatRoute = null;
        }

        if (!skipBoatRouting) {
            requestBoatRouting(start, end, false);
        }

        // The open set holds the frontier; the closed set, checked with contains, keeps each node
        // from being expanded twice.
        ArrayList openSet = new ArrayList();
        ArrayList closedSet = new ArrayList();

        // Nodes are shared between calls and keep values from earlier searches, so every node's
        // end estimate is refreshed against the new end and its start distance zeroed. The
        // distanceTo value serves as the distance throughout this search.
        Iterator it = routes.iterator();

        while (it.hasNext()) {
            Route route = (Route) it.next();

            try {
                if (route.getPoints() != null) {
                    ArrayList linePoints = route.getPoints();
                    Iterator it2 = linePoints.iterator();

                    while (it2.hasNext()) {
                        NavPoint point = (NavPoint) it2.next();
                        point.setEndDistance(point.distanceTo(end));
                        point.setStartDistance(0);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The start may not belong to any route in routes, so it is reset separately. Its null
        // parent is what ends the walk back along parents below.
        start.setEndDistance(start.distanceTo(end));
        start.setStartDistance(0);
        start.setParent(null);
        openSet.add(start);

        AppLog.debug("astar", "start astar run");
        AppLog.debug("astar", ">> start " + start.getPosition().toString());
        AppLog.debug("astar", ">> target " + end.getPosition().toString());

        while (!openSet.isEmpty()) {
            // Polled on each iteration so the search can be abandoned from outside.
            if (!RouteService.routing) {
                return null;
            }

            NavPoint current = pollBestNode(openSet, closedSet);
            double distToEnd = current.distanceTo(end);

            // minCost only ever falls during a calculation, which is what makes getProgress climb.
            if (distToEnd < minCost) {
                minCost = distToEnd;
            }

            // A boat-routing answer stored by its background task ends the search on the next
            // iteration, whatever the local progress. The threshold of 10 is in the same unit as
            // distanceTo.
            if (distToEnd <= 10 || boatRoute != null) {
                AppLog.debug("astar", "ASTAR terminated success");

                ArrayList nodes = new ArrayList();

                // Local success: parents are followed from the reached node back to the start, so
                // nodes end up in end-to-start order.
                if (boatRoute == null) {
                    AppLog.error("astar", ">> Close by approx");

                    nodes.add(current);

                    while (current.parent != null) {
                        nodes.add(current.parent);
                        current = current.parent;
                    }
                } else {
                    AppLog.error("astar", ">> Close by boatrouting found");

                    // The boat-routing points replace the local path entirely.
                    nodes = boatRoute.getPoints();
                }

                Route route = new Route();

                if (!nodes.isEmpty()) {
                    highlightPoint = null;

                    float depth = -1;
                    float alt = -1;

                    boolean shallow = false;
                    boolean motorBlocked = false;
                    boolean sailBlocked = false;

                    // Iterating from the back turns the walked-back local path into start-to-end
                    // order; boat-routing points are reversed in the same way.
                    for (int i = nodes.size() - 1; i >= 0; i--) {
                        NavPoint point = (NavPoint) nodes.get(i);

                        route.addPoint(point);

                        // These checks only add notices and set the highlight, and the path itself
                        // is kept. They run only when boat routing was allowed, because with
                        // skipBoatRouting true the expansion step has already skipped banned,
                        // too-deep, too-high and obstructed neighbours.
                        if (!skipBoatRouting) {
                            if (General.checkBoatRestrictions) {
                                // motorBlocked and sailBlocked limit each ban notice to the first
                                // offending point on the route.
                                if (point.motorBanned && isMotorBoat() && !motorBlocked) {
                                    highlightPoint = point.getPosition();

                                    if (hasActivity()) {
                                        getActivity().addUniqueName2(getActivity().getResources().getString(2131952290));
                                    }

                                    motorBlocked = true;
                                }

                                if (point.sailingBanned && isSailBoat() && !sailBlocked) {
                                    highlightPoint = point.getPosition();

                                    if (hasActivity()) {
                                        getActivity().addUniqueName2(getActivity().getResources().getString(2131952294));
                                    }

                                    sailBlocked = true;
                                }
                            }

                            if (point.hasLabels()) {
                                // Rounded to hundredths like boatHeight: with boatHeight 300 and
                                // heightOffset 20, a value of 2.5 gives 250, and 300 > 230 records
                                // depth 250. depth keeps the smallest such value, and -1 means
                                // none has been recorded yet.
                                int maxDepth = (int) Math.round(point.getMaxWidth() * 100);

                                if (maxDepth > 0 && MyBoat.boatHeight > (maxDepth - MyBoat.heightOffset) && (depth == -1 || maxDepth < depth)) {
                                    highlightPoint = point.getPosition();
                                    depth = maxDepth;
                                }

                                // Values from -998 up to 0 mark the route as shallow; -999 and
                                // below are left out.
                                if (maxDepth <= 0 && maxDepth > -999) {
                                    highlightPoint = point.getPosition();
                                    shallow = true;
                                }

                                it = point.getLabels().iterator();

                                while (it.hasNext()) {
                                    MapMarker label = (MapMarker) it.next();
                                    int maxHeight = (int) Math.round(label.height * 100);

                                    // Same scheme for label heights against MyBoat.boatWidth: alt
                                    // keeps the smallest, and -1 means none.
                                    if (maxHeight > 0 && MyBoat.boatWidth > maxHeight && (alt == -1 || maxHeight < alt)) {
                                        highlightPoint = point.getPosition();
                                        alt = maxHeight;
                                    }
                                }
                            }

                            // The notice pass reports any obstruction, active or not, and adds the
                            // point's warning text.
                            if (point.hasWarnings()) {
                                it = point.getWarnings().iterator();

                                while (it.hasNext()) {
                                    NoticeMarker warning = (NoticeMarker) it.next();

                                    if (warning.isObstruction()) {
                                        highlightPoint = point.getPosition();

                                        if (hasActivity()) {
                                            getActivity().addUniqueName2(point.describeWarnings());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The highlight is handed over even when it is null, which clears one set by
                    // an earlier route.
                    if (hasActivity()) {
                        getActivity().yellowHighlight = highlightPoint;
                    }

                    if (hasActivity()) {
                        // The depth and height notices report the tightest value found, converted
                        // back from hundredths for formatLength, e.g. 250 is shown as 2.5.
                        if (depth > -1) {
                            getActivity().addUniqueName2(getActivity().getResources().getString(2131952018) + " "
                                    + AppState.formatLength(depth / 100d) + ".");
                        }

                        if (alt > -1) {
                            getActivity().addUniqueName2(getActivity().getResources().getString(2131952799) + " "
                                    + AppState.formatLength(alt / 100d) + ".");
                        }

                        if (shallow) {
                            getActivity().addUniqueName2(getActivity().getResources().getString(2131952750));
                        }

                        if (route.hasSpecialPoint()) {
                            getActivity().addUniqueName2(getActivity().getResources().getString(2131952114));
                        }

                        if (route.hasWarning()) {
                            getActivity().addUniqueName2(getActivity().getResources().getString(2131952795));
                        }

                        if (route.hasHighlight()) {
                            getActivity().addUniqueName2(getActivity().getResources().getString(2131952330));
                        }
                    }
                }

                // A search that ends with an empty path still returns an empty Route, not null.
                return route;
            } else {
                ArrayList candidates = new ArrayList();

                // For boat types other than 1 and 2 (see isSmallBoat), a successor whose owning
                // route has route type 1 and a predecessor whose owning route has route type 2 are
                // not followed. Any other successor or predecessor is added as a candidate.
                if (current.successor != null && current.successor.getNodeType() != null) {
                    if (isSmallBoat() || current.successor.getNodeType().getRouteType() != 1) {
                        candidates.add(current.successor);
                    }
                }

                if (current.predecessor != null && current.predecessor.getNodeType() != null) {
                    if (isSmallBoat() || current.predecessor.getNodeType().getRouteType() != 2) {
                        candidates.add(current.predecessor);
                    }
                }

                // Connected nodes are added without the route-type test; the checks in the loop
                // below still apply to them.
                if (current.getConnected() != null) {
                    candidates.addAll(current.getConnected());
                    AppLog.debug("astar", "Outs > " + current.getPosition().toString() + " -> " + current.getConnected().size());
                }

                Iterator it2 = candidates.iterator();

                candidateLoop:
                while (it2.hasNext()) {
                    NavPoint next = (NavPoint) it2.next();
                    AppLog.debug("astar", ">> check neighbor > " + next.getPosition().toString());

                    // A node without an owning route has no type to check, so it is skipped.
                    if (next.getNodeType() == null) {
                        AppLog.debug("astar", " >>> no route");
                        continue;
                    }

                    // With boat routing allowed, these bans are not enforced during expansion; the
                    // found path is checked after the search instead.
                    if (General.checkBoatRestrictions) {
                        if (next.motorBanned && isMotorBoat() && skipBoatRouting) {
                            AppLog.debug("astar", " >>> blocked motor");
                            continue;
                        }

                        if (next.sailingBanned && isSailBoat() && skipBoatRouting) {
                            AppLog.debug("astar", " >>> blocked sail");
                            continue;
                        }
                    }

                    if (next.hasLabels()) {
                        it = next.getLabels().iterator();

                        while (it.hasNext()) {
                            MapMarker label = (MapMarker) it.next();
                            int maxDepth = (int) Math.round(label.depth * 100);

                            // Depth limits are ignored for movable labels, while height limits apply
                            // to every label. Both compare rounded hundredths, e.g. a depth of 3.2
                            // gives 320.
                            if (maxDepth > 0 && !label.movable && MyBoat.boatHeight > (maxDepth - MyBoat.heightOffset) && skipBoatRouting) {
                                continue candidateLoop;
                            }

                            int maxHeight = (int) Math.round(label.height * 100);

                            // Label height 4.0 gives 400, so a boatWidth of 420 skips this
                            // neighbour.
                            if (maxHeight > 0 && MyBoat.boatWidth > maxHeight && skipBoatRouting) {
                                continue candidateLoop;
                            }
                        }
                    }

                    // Only active obstructions block expansion, unlike the notice pass above,
                    // which reports any obstruction.
                    if (skipBoatRouting && next.hasWarnings()) {
                        it = next.getWarnings().iterator();

                        while (it.hasNext()) {
                            NoticeMarker warning = (NoticeMarker) it.next();

                            if (warning.isObstruction() && warning.isActive()) {
                                continue candidateLoop;
                            }
                        }
                    }

                    // The General area switches can rule out whole node types; see isAreaBlocked.
                    if (isAreaBlocked(next)) {
                        AppLog.debug("astar", " >>> blocked area");
                        continue;
                    }

                    if (closedSet.contains(next)) {
                        AppLog.debug("astar", " >>> blocked closed");
                        continue;
                    }

                    // Tentative cost of reaching next through current: current's start distance
                    // plus one step.
                    double cost = current.startDistance + current.distanceTo(next);

                    // A new node gets its parent, cost and a fresh end estimate. A node already in
                    // the open set is re-parented only when the new cost is lower, and its end
                    // estimate stays because end has not changed.
                    if (!openSet.contains(next)) {
                        next.setParent(current);
                        next.startDistance = cost;
                        next.endDistance = next.distanceTo(end);
                        openSet.add(next);
                    } else if (cost < next.getStartDistance()) {
                        next.setParent(current);
                        next.setStartDistance(cost);
                        AppLog.debug("astar", " >>> cost: " + cost);
                    }
                }
            }
        }

        // Open set exhausted: under the current filters, end cannot be reached from start.
        return null;
    }

    /**
     * Resolves a saved id pair: header[0] is the owning route's index and header[1] is matched
     * against the second value of each point's getCoords(). The given route is reused when its
     * index matches, which spares the search through routes for consecutive points of the same
     * route. Returns null when either the route or the point is missing.
     */
    private NavPoint findWaypointById(int[] header, Route currentRoute) {
        Route search = null;

        if (currentRoute == null || currentRoute.getIndex() != header[0]) {
            search = findRouteById(header[0]);
        } else {
            search = currentRoute;
        }

        if (search == null) {
            return null;
        }

        Iterator it = search.getPoints().iterator();

        while (it.hasNext()) {
            NavPoint point = (NavPoint) it.next();
            int[] pair = point.getCoords();

            if (pair[1] == header[1]) {
                return point;
            }
        }

        return null;
    }

    /**
     * Rebuilds the coastal stretches of a leg. Points before the first coastal-type node are kept,
     * the coastal run is densified and straightened by removeShortcuts, and the rest goes through
     * a recursive call. cruiseStart is the leg index and cruiseEnd the last leg index, and
     * recursionCount is 0 only for the outermost call. Null stays null, and routes under three
     * points or without coastal nodes come back unchanged.
     */
    private Route splitRoute(Route route, int recursionCount, int cruiseStart, int cruiseEnd) {
        if (route == null) {
            return null;
        } else if (route.getPoints() == null || route.getPoints().size() < 3) {
            return route;
        }

        Route startRoute = new Route();
        Route middleRoute = new Route();
        Route endRoute = new Route();
        int startIndex = -1;
        NavPoint possibleCoastal = null;

        // Collects everything before the first coastal node; startIndex stays -1 when there is
        // none.
        for (int offsetPosition = 0; offsetPosition < route.getPointCount(); offsetPosition++) {
            NavPoint pt = (NavPoint) route.getPoints().get(offsetPosition);
            int pointType = pt.getNodeType().getType();

            if (isCoastalType(pointType)) {
                startIndex = offsetPosition;
                possibleCoastal = pt;

                break;
            }

            startRoute.addPoint(pt);
        }

        if (startIndex < 0) {
            return route;
        } else {
            int endIndex = route.getPointCount() - 1;

            // On the first leg, when the route opens on coastal water, a copy of the first point
            // placed at the exact current position goes in front. This happens only if the
            // straight line to the first point crosses no bounds line.
            if (cruiseStart == 0 && startIndex == 0 && hasActivity()) {
                if (getActivity().currentPosition2 != null) {
                    AppLog.error("navshipastar", "start is " + getActivity().currentPosition2);

                    NavPoint forward = possibleCoastal.copyAt(getActivity().currentPosition2);

                    if (isCrossingFree(possibleCoastal, forward)) {
                        middleRoute.addPoint(forward);
                    }
                }
            }

            // The first non-coastal point is added before the type test, so middleRoute ends with
            // it, and endRoute below also starts from it. When the run reaches the last point,
            // endIndex keeps its initial value of the last index.
            for (int offsetPosition = startIndex; offsetPosition < route.getPointCount(); offsetPosition++) {
                NavPoint pt = (NavPoint) route.getPoints().get(offsetPosition);

                middleRoute.addPoint(pt);
                int pointType = pt.getNodeType().getType();

                if (!isCoastalType(pointType)) {
                    endIndex = offsetPosition - 1;
                    AppLog.debug("navshipastar", "Found end: " + offsetPosition);

                    break;
                }
            }

            // Densified without reversing; removeShortcuts below works on this list.
            middleRoute = interpolateRoute(middleRoute, false);

            for (int offsetPosition = endIndex + 1; offsetPosition < route.getPointCount(); offsetPosition++) {
                endRoute.addPoint((NavPoint) route.getPoints().get(offsetPosition));
            }

            // cruiseEnd equals cruiseStart only on the last leg. There, when nothing follows the
            // coastal run, a copy placed at lastLocation3 is appended, again only along a
            // bounds-free line.
            if (cruiseEnd == cruiseStart && endRoute.getPointCount() < 1 && hasActivity()) {
                if (getActivity().lastLocation3 != null) {
                    NavPoint last = (NavPoint) route.getPoints().get(route.getPointCount() - 1);

                    AppLog.error("navshipastar", "end is " + getActivity().lastLocation3);

                    NavPoint reverse = last.copyAt(getActivity().lastLocation3);

                    if (isCrossingFree(last, reverse)) {
                        middleRoute.addPoint(reverse);
                    }
                }
            }

            AppLog.error("navshipastar", "endRoute size: " + endRoute.getPointCount() + ", counted skips: " + 0 + ", between route size: " + middleRoute.getPointCount());

            // A coastal run of a single point gives endIndex equal to startIndex and leaves the
            // route unchanged.
            if (endIndex >= 0 && endIndex > startIndex) {
                AppLog.debug("mathship", "Split " + startIndex + ", " + endIndex + " from total: " + route.getPointCount());

                removeShortcuts(middleRoute);

                // At the top level, the first middle point is added once more to startRoute before
                // middleRoute itself is appended, so that point appears twice in a row.
                if (recursionCount == 0) {
                    if (middleRoute.getPoints() != null && !middleRoute.getPoints().isEmpty()) {
                        startRoute.addPoint((NavPoint) middleRoute.getPoints().get(0));
                    }
                }

                startRoute.append(middleRoute);
                // The tail is split recursively, so each later coastal run is treated the same
                // way; a null or short tail comes back unchanged.
                startRoute.append(splitRoute(endRoute, recursionCount + 1, cruiseStart, cruiseEnd));
                startRoute.setLineSegments(route.getLineSegments());

                if (startRoute.getLineSegments() != null) {
                    AppLog.debug("navshiptag", "startRoute.getRouteStack() " + startRoute.getLineSegments().size());
                } else {
                    AppLog.debug("navshiptag", "startRoute.getRouteStack() " + "NULL");
                }

                // At the top level, the final point is doubled as well.
                if (recursionCount == 0) {
                    if (startRoute.getPoints() != null && !startRoute.getPoints().isEmpty()) {
                        startRoute.addPoint((NavPoint) startRoute.getPoints()
                                .get(startRoute.getPoints().size() - 1));
                    }
                }

                if (startRoute.getLineSegments() != null) {
                    AppLog.debug("navshiptag", "route.getRouteStack() " + startRoute.getLineSegments().size());
                } else {
                    AppLog.debug("navshiptag", "route.getRouteStack() " + "NULL");
                }

                return startRoute;
            } else {
                return route;
            }
        }
    }

    // Two passes: drop every stretch that can be cut by a straight, unobstructed segment, then refill the gaps
    private void removeShortcuts(Route route) {
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < route.getPointCount() - 1; i++) {
                NavPoint from = (NavPoint) route.getPoints().get(i);

                // Scans from the far end, so the longest bounds-free shortcut from point i is
                // found first.
                for (int j = route.getPointCount() - 1; j > i; j--) {
                    // removeRange(i, j) is applied to the first j whose straight line from point i
                    // crosses no bounds line, and the scan then moves on from i+1.
                    if (isCrossingFree(from, (NavPoint) route.getPoints().get(j))) {
                        route.removeRange(i, j);
                        break;
                    }
                }
            }

            // interpolateRoute is called with reverse set to true, so each pass flips the point
            // order. After the second pass the order is back to the original, and that pass has
            // scanned from the other end.
            route.setPoints(interpolateRoute(route, true).getPoints());
        }
    }

    /**
     * Parses "lat,lng" and hands the result to the activity's setTargetPoint; without an activity
     * nothing happens.
     */
    private void setStartFromString(String s1) {
        if (hasActivity()) {
            LatLng startPoint = parseLatLng(s1);

            getActivity().setTargetPoint(startPoint, null);
        }
    }

    /**
     * Appends the node to its cell's bucket and creates the bucket on first use. bucketIndex must
     * already exist.
     */
    private void addToBucket(NavPoint node) {
        int subX = computeBucketKey(node.getPosition());

        if (node.position.latitude == 53.93296d && node.position.longitude == 9.21159d) {
            AppLog.debug("navshipbucket", "p: " + node.position + ", tag: " + subX);
        }

        if (node.position.latitude == 53.93298d && node.position.longitude == 9.21157d) {
            AppLog.debug("navshipbucket", "p: " + node.position + ", tag: " + subX);
        }

        ItemList bucket = getBucket(subX);

        if (bucket == null) {
            bucket = new ItemList(new ArrayList());
            bucketIndex.put(subX, bucket);
        }
        if (bucket.getItems() != null) {
            bucket.getItems().add(node);
        }
    }

    /**
     * Boat types 3, 5, 6, 7 and 8 count as motor boats for bans and for the request option.
     */
    private boolean isMotorBoat() {
        switch (MyBoat.boatType) {
            case 3:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Boat types 1 and 2 are exempt from the route-type limit in calculateRoute and from the
     * type-7 blocks in isAreaBlocked and computeRouteBetween.
     */
    private boolean isSmallBoat() {
        switch (MyBoat.boatType) {
            case 1:
            case 2:
                return true;

            default:
                break;
        }

        return false;
    }

    /**
     * Parses "lat,lng" and passes it to the activity's showPosition with no node attached.
     */
    private void setEndFromString(String p2) {
        if (hasActivity()) {
            LatLng point = parseLatLng(p2);

            getActivity().showPosition(point, null);
        }
    }

    /**
     * Snaps the coordinate to the nearest graph node within 20000 and passes both to
     * setPositionAndRoute; a coordinate with no node in range is dropped.
     */
    private void addWaypointFromString(String p2) {
        if (hasActivity()) {
            LatLng coords = parseLatLng(p2);

            if (coords != null) {
                NavPoint route = findNearestWaypoint(coords, 20000);

                if (route != null) {
                    getActivity().setPositionAndRoute(coords, route, false, true);
                }
            }
        }
    }

    /**
     * Boat types 4 and 9 count as sailing boats.
     */
    private boolean isSailBoat() {
        switch (MyBoat.boatType) {
            case 4:
            case 9:
                return true;

            default:
                break;
        }

        return false;
    }

    private static boolean hasActivity() {
        return activityRef != null && activityRef.get() != null;
    }

    /**
     * Writes currentRoute to the activity's current route file. saveRoute reads currentRoute's
     * line segments, so currentRoute has to be set before this call.
     */
    private void saveCurrentRoute() {
        if (hasActivity()) {
            this.saveRoute(getActivity().currentFilePath);
        }
    }

    /**
     * Returns a new Route with points inserted on long legs. A leg gets
     * round(distance)/RouteFileIo.maxPoints steps by whole-number division, and steps-1 evenly
     * spaced points when that exceeds 1. With maxPoints 1000, a leg of 2600 gives 2 steps and one
     * midpoint, while 1900 gives 1 step and no insert. Inserted points copy the later node through
     * copyAt, with positions rounded to five decimals.
     */
    private Route interpolateRoute(Route newRoute, boolean reverse) {
        Route filledRoute = new Route();
        NavPoint lastNode = null;
        int k = 0;

        while (k < newRoute.getPointCount()) {
            NavPoint node = (NavPoint) newRoute.getPoints().get(k);

            if (lastNode != null) {
                long steps = Math.round(node.distanceTo(lastNode));
                steps = steps / (long) RouteFileIo.maxPoints;

                if (steps > 1) {
                    double latStart = lastNode.getPosition().latitude;
                    double longStart = lastNode.getPosition().longitude;
                    // Subtracting latDiff and longDiff at each step moves from lastNode toward
                    // node.
                    double latDiff = (latStart - node.getPosition().latitude) / steps;
                    double longDiff = (longStart - node.getPosition().longitude) / steps;

                    for (int i = 0; i < steps - 1; i++) {
                        latStart -= latDiff;
                        longStart -= longDiff;

                        LatLng inter = new LatLng(Math.round(latStart * 100000.0) / 100000.0,
                                Math.round(longStart * 100000.0) / 100000.0);

                        filledRoute.addPoint(node.copyAt(inter));
                    }
                }
            }

            filledRoute.addPoint(node);

            lastNode = node;
            k++;
        }

        // The list is reversed only when requested and when it is not empty.
        if (reverse && !filledRoute.getPoints().isEmpty()) {
            ArrayList reverseList = new ArrayList();

            for (int j = filledRoute.getPoints().size() - 1; j >= 0; j--) {
                reverseList.add(filledRoute.getPoints().get(j));
            }

            filledRoute.setPoints(reverseList);
        }

        return filledRoute;
    }

    /**
     * Maps the reply's "route" array of [lat, lng] pairs onto existing graph nodes. Each entry is
     * matched within distance 5 to the previous match's predecessor, then its successor, then its
     * connected nodes, skipping nodes already taken; failing that, the nearest node within 5000 is
     * used. An entry with no node at all, or any exception, yields an empty list. Entries with
     * fewer than two values are skipped.
     */
    private ArrayList parseBoatRoutingResponse(JSONObject root) {
        ArrayList route = new ArrayList();

        if (root != null) {
            try {
                JSONArray data = root.getJSONArray("route");

                // A reply with one point or none yields an empty list.
                if (data.length() > 1) {
                    AppLog.error("navshipboatrouting", "returns valid route of size=" + data.length());

                    NavPoint testPoint = null;

                    for (int i = 0; i < data.length(); i++) {
                        JSONArray entry = data.getJSONArray(i);

                        if (entry.length() > 1) {
                            double latStart = entry.getDouble(0);
                            double longStart = entry.getDouble(1);
                            LatLng entryPoint = new LatLng(latStart, longStart);

                            NavPoint routePoint = null;

                            if (testPoint != null) {
                                NavPoint stackTest = testPoint.predecessor;

                                if (stackTest != null
                                        && GeoUtils.distanceMeters(stackTest.position, entryPoint) < 5
                                        && !route.contains(stackTest)) {
                                    routePoint = stackTest;
                                }

                                if (routePoint == null) {
                                    stackTest = testPoint.successor;

                                    if (stackTest != null
                                            && GeoUtils.distanceMeters(stackTest.position, entryPoint) < 5
                                            && !route.contains(stackTest)) {
                                        routePoint = stackTest;
                                    }
                                }

                                if (routePoint == null) {
                                    ArrayList subPoints = testPoint.getConnected();

                                    if (subPoints != null && !subPoints.isEmpty()) {
                                        Iterator it = subPoints.iterator();

                                        while (it.hasNext()) {
                                            stackTest = (NavPoint) it.next();

                                            if (GeoUtils.distanceMeters(stackTest.position, entryPoint) < 5
                                                    && !route.contains(stackTest)) {
                                                routePoint = stackTest;

                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            if (routePoint == null) {
                                routePoint = findNearestWaypoint(entryPoint, 5000);
                            }

                            if (routePoint == null) {
                                AppLog.error("navshipboatrouting", "route is invalid, waypoint is way too off");

                                return new ArrayList();
                            }

                            route.add(routePoint);
                            testPoint = routePoint;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                AppLog.error("navshipboatrouting", "route conversion failed with msg: " + ex.getMessage());

                return new ArrayList();
            }
        }

        AppLog.error("navshipboatrouting", "route is valid and returned");

        return route;
    }

    /**
     * Finds which point of currentRoute a position has reached: the nearest node within 20000 is
     * located in the route and then adjusted by one. For an index j above 0, the result is j when
     * the position is at least as far from point j-1 as the leg from j-1 to j is long, and j-1
     * otherwise. Returns -1 when there is no route, no nearby node, or the node is not on the
     * route.
     */
    private int findRouteIndex(LatLng point) {
        if (this.currentRoute == null) {
            return -1;
        }

        ArrayList points = this.currentRoute.getLatLngs();

        if (points != null && !points.isEmpty()) {
            NavPoint closestWaypoint = findNearestWaypoint(point, 20000);

            if (closestWaypoint == null) {
                return -1;
            }

            ArrayList routePoints = this.currentRoute.getPoints();

            for (int j = 0; j < routePoints.size(); j++) {
                NavPoint rPoint1 = (NavPoint) routePoints.get(j);

                if (closestWaypoint.equals(rPoint1)) {
                    if (j > 0) {
                        NavPoint rPoint2 = (NavPoint) routePoints.get(j - 1);
                        double distance = rPoint1.distanceTo(rPoint2);
                        double distanceNow = GeoUtils.distanceMeters(point, rPoint2.getPosition());

                        // A leg of 400 and a position 450 from point j-1 give j; a position 300
                        // from it gives j-1.
                        if (distanceNow >= distance) {
                            return j;
                        } else {
                            return j - 1;
                        }
                    } else {
                        // At the first point the result is 1 when computeTurnAngle (position over
                        // point 0 to point 1) exceeds 90, otherwise 0.
                        if (routePoints.size() > 1) {
                            NavPoint rPoint2 = (NavPoint) routePoints.get(0);
                            NavPoint rPoint3 = (NavPoint) routePoints.get(1);
                            double turn = this.computeTurnAngle(point, rPoint2.position, rPoint3.position);

                            if (turn > 90) {
                                return j + 1;
                            }
                        }

                        return j;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Only the first line is read, which holds all of saveRoute's '#'-separated entries. Read
     * errors are only logged.
     */
    private void loadRouteFile(File f, boolean forServer) {
        try {
            FileInputStream fis = new FileInputStream(f);
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String s = br.readLine();

            loadRouteFromString(s, false, forServer);
            br.close();
        } catch (Exception ex) {
            AppLog.error("navshiproutes", "route load failed: " + ex.getMessage());
        }
    }

    /**
     * Types 2, 3 and 5 count as coastal for splitRoute, addCrossingWaypoints and via matching in
     * loadRouteFromString.
     */
    public static boolean isCoastalType(int routeType) {
        return routeType == 2 || routeType == 5 || routeType == 3;
    }

    /**
     * Maps node types to the General area switches: 2, 3 and 6 need useCoast, 4 and 5 need
     * useBinnen, 1 needs useSea, and 7 needs useLower unless the boat is small. Other types are
     * never blocked. computeRouteBetween applies the same table to the overall start and end.
     */
    private boolean isAreaBlocked(NavPoint node) {
        if (node.getNodeType().getType() == 3 && !General.useCoast) {
            return true;
        } else if (node.getNodeType().getType() == 2 && !General.useCoast) {
            return true;
        } else if (node.getNodeType().getType() == 6 && !General.useCoast) {
            return true;
        } else if (node.getNodeType().getType() == 4 && !General.useBinnen) {
            return true;
        } else if (node.getNodeType().getType() == 5 && !General.useBinnen) {
            return true;
        } else if (node.getNodeType().getType() == 1 && !General.useSea) {
            return true;
        } else if (node.getNodeType().getType() == 7) {
            if (!this.isSmallBoat() && !General.useLower) {
                return true;
            }
        }

        return false;
    }

    /**
     * Resets the activity's route state when its start point is the route's first point or is not
     * on the route at all, since indexOf then returns 0 or -1.
     */
    private void checkRouteStart() {
        if (currentRoute != null && hasActivity()) {
            if (getActivity().startPoint != null && currentRoute.getPoints()
                    .indexOf(getActivity().startPoint) < 1) {
                getActivity().resetRouteState();
            }
        }
    }

    /**
     * Acts only while General.countriesChosen is false: it opens the area selection and shows a
     * message.
     */
    private static void notifyRouteError() {
        if (hasActivity() && !General.countriesChosen) {
            getActivity().showAreaSelection();
            MainActivity.showMessage(getActivity().getResources().getString(2131951877));
        }
    }

    /**
     * Tests whether two segments cross, treating latitude and longitude as plane coordinates.
     * unitN1 and unitN2 are the crossing's fractions along each segment, and both must lie
     * strictly between 0 and 1, so touching at an end point and parallel or collinear segments
     * (denom 0) do not count. Example: (0,0)-(2,2) against (0,2)-(2,0) gives denom -8 and both
     * fractions 0.5, so the result is true.
     */
    private boolean segmentsIntersect(NavPoint p1_1, NavPoint p1_2, NavPoint p2_1, NavPoint p2_2) {
        double x11 = p1_1.getPosition().latitude;
        double y11 = p1_1.getPosition().longitude;
        double x12 = p1_2.getPosition().latitude;
        double y12 = p1_2.getPosition().longitude;
        double x21 = p2_1.getPosition().latitude;
        double y21 = p2_1.getPosition().longitude;
        double x22 = p2_2.getPosition().latitude;
        double y22 = p2_2.getPosition().longitude;

        double denom = (((x12 - x11) * (y22 - y21)) - ((y12 - y11) * (x22 - x21)));

        if (denom == 0) {
            return false;
        }

        double unitN1 = (((x21 - x11) * (y22 - y21)) - ((y21 - y11) * (x22 - x21))) / denom;
        double unitN2 = (((x21 - x11) * (y12 - y11)) - ((y21 - y11) * (x12 - x11))) / denom;

        if ((unitN1 > 0) && (unitN1 < 1) && (unitN2 > 0) && (unitN2 < 1)) {
            return true;
        }

        return false;
    }

    /**
     * Splits on commas and reads the first two parts, e.g. "1.5,2.25" gives latitude 1.5 and
     * longitude 2.25. Extra parts are ignored, fewer than two give null, and a part that is not a
     * number throws NumberFormatException.
     */
    public static LatLng parseLatLng(String coords) {
        String[] coord = coords.split(",");

        if (coord.length > 1) {
            String lat = coord[0];
            String lng = coord[1];
            double flat = Double.parseDouble(lat);
            double flng = Double.parseDouble(lng);
            LatLng pos = new LatLng(flat, flng);

            return pos;
        }

        return null;
    }

    /**
     * Draws a connector as two polylines through start, end and, when given, stackCoord: a 14-wide
     * inner line over a 22-wide outline. Segment 1 is stored in overlays A and C, any other value
     * in B and D, replacing the fields. Callers run clearOverlays first so the old lines leave the
     * map.
     */
    private void drawRouteSegment(int segment, LatLng startCoords, LatLng endCoords, LatLng stackCoord, int color1, int color2) {
        if (hasActivity()) {
            // The z-indices lineWidth and lineWidth-1 keep the inner line drawn above its outline.
            PolylineOptions w1 = new PolylineOptions().width(14.0F).zIndex(lineWidth).startCap(new RoundCap()).endCap(new RoundCap()).color(color1);
            PolylineOptions w2 = new PolylineOptions().width(22.0F).startCap(new RoundCap()).endCap(new RoundCap()).zIndex(lineWidth - 1).color(color2);

            if (stackCoord == null) {
                w1.add(startCoords, endCoords);
                w2.add(startCoords, endCoords);
            } else {
                w1.add(startCoords, endCoords, stackCoord);
                w2.add(startCoords, endCoords, stackCoord);
            }

            if (segment == 1) {
                routeOverlayA = getOverlayManager().addPolyline(w1);
                routeOverlayC = getOverlayManager().addPolyline(w2);
            } else {
                routeOverlayB = getOverlayManager().addPolyline(w1);
                routeOverlayD = getOverlayManager().addPolyline(w2);
            }
        }
    }

    /**
     * Inserts tack points on coastal legs whose bearing lies within 45 degrees of direction,
     * alternating between direction-45 and direction+45 until the leg end is close. Only legs
     * between two coastal nodes at different latitudes are considered, and the others are copied
     * as is. A tack is at most half of MyBoat.preferredTack long and must cross no bounds line.
     * Routes with fewer than two points are returned unchanged.
     */
    private Route addCrossingWaypoints(Route route, double direction) {
        double maxDist = MyBoat.preferredTack / 2.0;
        AppLog.error("navshipcruise", "CRUISE Check start, direction = " + direction + ", Waypoints: " + route.getPoints().size());

        if (route.getPoints().size() < 2) {
            return route;
        }

        NavPoint start = (NavPoint) route.getPoints().get(0);

        AppLog.error("navshipcruise", "START CRUISE COORD: " + start.position.latitude + "," + start.position.longitude);

        Route newRoute = new Route();

        for (int i = 0; i < route.getPoints().size() - 1; i++) {
            NavPoint former = (NavPoint) route.getPoints().get(i);
            NavPoint next = (NavPoint) route.getPoints().get(i + 1);

            AppLog.error("navshipcruise", "WPS: " + former.position.latitude + "," + former.position.longitude + " -> " + next.position.latitude + "," + next.position.longitude);

            newRoute.addPoint(former);

            int formerType = former.getNodeType().getType();
            int nextType = next.getNodeType().getType();

            AppLog.error("navshipcruise", "CRUISE Check " + i + ": " + formerType + " <> " + nextType);

            if (former.position.latitude == next.position.latitude
                    || !isCoastalType(formerType)
                    || !isCoastalType(nextType)) {
                continue;
            }

            double directFlow = GeoUtils.getBearing(former.position, next.position);
            double bearingDiff = directFlow - direction;
            // Brings the difference into -180..180: a bearing of 350 against direction 10 gives
            // 340, then (340+540)%360-180 = -20, which lies inside the 45-degree window.
            bearingDiff = ((bearingDiff % 360) + 540) % 360 - 180;

            AppLog.error("navshipcruise", "CRUISE (" + i + "): " + directFlow + " <> " + direction + " = " + bearingDiff);

            if (!(bearingDiff < 45) || !(bearingDiff > -45)) {
                continue;
            }

            LatLng old = new LatLng(former.position.latitude, former.position.longitude);
            double dist = GeoUtils.distanceMeters(old, next.position);
            AppLog.error("navshipcruise", " > NEED CROSSING");
            ArrayList crossing = new ArrayList();
            int skip = 0;

            do {
                // nDist is the distance left from the latest tack point to the leg end; dist is
                // the value from the previous round.
                double nDist = GeoUtils.distanceMeters(old, next.position);
                AppLog.error("navshipcruise", " > DIST: " + dist + " <> " + nDist);
                skip++;

                // Half of the remaining distance, capped at maxDist.
                double density = dist / 2;

                if (density > maxDist) {
                    density = maxDist;
                }

                // Tacking stops once a tack has moved away from the leg end or either distance
                // falls below 400.
                if (nDist > dist || nDist < 400 || dist < 400) {
                    break;
                }

                dist = GeoUtils.distanceMeters(old, next.position);

                LatLng newP;
                boolean tackFree;

                // Alternate between both sides of the wind direction, shortening the leg until it is unobstructed
                do {
                    // The step grows with bearingDiff. At 0 both sides use density; at 22.5 the
                    // even side uses 1.5×density and the odd side |2×density − 1.5×density| =
                    // 0.5×density. skip is 1 in the first round, so the first tack heads toward
                    // direction-45.
                    double step = (bearingDiff / 45d + 1) * density;
                    double side;

                    if (skip % 2 == 1) {
                        step = Math.abs(density * 2 - step);
                        side = -45;
                    } else {
                        side = 45;
                    }

                    newP = GeoUtils.offsetLatLng(old, step, direction + side);

                    // These nodes exist only for the bounds test and are discarded afterwards.
                    NavPoint a = new NavPoint(old);
                    NavPoint b = new NavPoint(newP);

                    // Starting at density 300, candidates at 300, 200 and 133.3 are tried before
                    // 88.9 ends the loop.
                    tackFree = isCrossingFree(a, b);
                    if (tackFree) break;

                    // Each obstructed candidate shortens the leg by a factor of 1.5 until density
                    // falls under 100.
                    density /= 1.5;
                } while (!(density < 100));

                // If no tack is free of bounds lines, tacking stops here.
                if (!tackFree) {
                    break;
                }

                NavPoint pWaypoint = new NavPoint(newP);

                // Tack points take the owning route of the leg's first node, so later type checks
                // treat them as coastal.
                pWaypoint.setNodeType(former.getNodeType());
                crossing.add(pWaypoint);

                old = newP;
            } while (true);

            AppLog.error("navshipcruise", " > break");

            // Tack points follow former in newRoute. next is added as the former of the following
            // leg, and the very last point after the loop.
            for (Object aCrossing : crossing) {
                newRoute.addPoint((NavPoint) aCrossing);
            }
        }

        newRoute.addPoint((NavPoint) route.getPoints().get(route.getPoints().size() - 1));

        return newRoute;
    }

    /**
     * Takes the four connector polylines off the map; the fields keep their references until
     * drawRouteSegment replaces them.
     */
    private void clearOverlays() {
        if (routeOverlayA != null) {
            routeOverlayA.remove();
        }

        if (routeOverlayB != null) {
            routeOverlayB.remove();
        }

        if (routeOverlayC != null) {
            routeOverlayC.remove();
        }

        if (routeOverlayD != null) {
            routeOverlayD.remove();
        }
    }

    /**
     * Clears a country's exclusion; a null country or one that is not excluded is ignored.
     */
    private void removeCountry(Country country) {
        if (country != null && countryStatus.get(country.getCode()) != null) {
            countryStatus.remove(country.getCode());
        }
    }

    /**
     * Deletes the activity's current route file, which is how a route that fails to load is
     * dropped. Failures are only logged.
     */
    private void deleteRouteFile() {
        if (hasActivity()) {
            try {
                File file = new File(getActivity().currentFilePath);

                if (file.exists()) {
                    if (!file.delete()) {
                        AppLog.error("navshiptag", "File delete failed");
                    }
                }
            } catch (Exception ex) {
                AppLog.error("navshiptag", "ERROR DELETE INNER " + ex.getMessage());
            }
        }
    }

    /**
     * Writes the allowed codes, not the excluded ones, as a single '#'-separated line that starts
     * with the literal entry null, e.g. "null#AA#BB#". loadCountries reads the file back.
     */
    private void saveCountryStatus() {
        if (hasActivity()) {
            try {
                FileOutputStream fos = new FileOutputStream(getActivity().countriesFilePath);

                String country = "null#";

                fos.write(country.getBytes());

                Iterator it = buildCountryList().iterator();

                while (it.hasNext()) {
                    country = (String) it.next() + "#";
                    fos.write(country.getBytes());
                }

                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds countryStatus so that every known code not in entries is excluded, which makes
     * entries the list of allowed countries. An empty list excludes every known code.
     */
    private void initCountryStatus(ArrayList entries) {
        Iterator it;
        String s;

        ArrayList codes = new ArrayList(Arrays.asList(Country.specialCodes));

        for (String[] strings : Country.regionCodes) {
            codes.addAll(Arrays.asList(strings));
        }

        countryStatus = new HashMap();

        it = codes.iterator();

        while (it.hasNext()) {
            s = (String) it.next();

            if (!entries.contains(s)) {
                countryStatus.put(s, true);
            }
        }
    }

    /**
     * Lists the known codes that are not excluded, in the order of specialCodes followed by
     * regionCodes. The list is empty while countryStatus is null.
     */
    private ArrayList buildCountryList() {
        ArrayList list = new ArrayList();

        ArrayList codes = new ArrayList(Arrays.asList(Country.specialCodes));

        for (String[] strings : Country.regionCodes) {
            codes.addAll(Arrays.asList(strings));
        }

        if (countryStatus != null) {
            Iterator it = codes.iterator();

            while (it.hasNext()) {
                String s = (String) it.next();

                if (countryStatus.get(s) == null) {
                    list.add(s);
                }
            }
        }

        return list;
    }

    /**
     * Releases each obstacle item and then drops the activity's obstacle list.
     */
    private void clearRouteMarkers() {
        if (hasActivity() && getActivity().getObstacles() != null) {
            Iterator it;

            it = getActivity().getObstacles().iterator();

            while (it.hasNext()) {
                MapItem item = (MapItem) it.next();

                item.release();
            }

            getActivity().obstacleList = null;
        }
    }

    // The pending list is never filled; any entry is treated as an error
    private void clearPendingRoutes() {
        ArrayList pending = this.pendingRoutes;

        if (pending != null) {
            Iterator it = pending.iterator();

            if (it.hasNext()) {
                throw new IllegalStateException("unexpected pending route " + it.next());
            }

            this.pendingRoutes = null;
        }
    }

    /**
     * Returns nodes closer than distance to startPos within one ring of grid cells. Radius 0 is
     * the cell of startPos itself; radius r covers only the cells on the square border r cells
     * away, since smaller radii have already visited the inner cells. boatPos itself is skipped,
     * and with skipFollowers so are its successor and predecessor. With a positive limit the list
     * stops growing once the limit is reached; at radius 0 this cut-off also requires distance
     * above 1.
     */
    private ArrayList findNearbyWaypoints(int mapRadius, LatLng startPos, NavPoint boatPos,
                                          double distance, int limit, boolean skipFollowers) {
        ArrayList candidates = new ArrayList();

        // distance is rounded to a whole number before the comparisons.
        double maxDistance = Math.round(distance);

        if (mapRadius == 0) {
            int mapX = this.computeBucketKey(startPos);
            ItemList bucket = getBucket(mapX);

            if (bucket == null) {
                return candidates;
            }

            ArrayList items = bucket.getItems();
            Iterator it = items.iterator();

            while (it.hasNext()) {
                NavPoint testPoint = (NavPoint) it.next();

                if (boatPos != null && testPoint == boatPos) {
                    continue;
                } else if (skipFollowers && boatPos != null
                        && (boatPos.successor == testPoint || boatPos.predecessor == testPoint)) {
                    continue;
                }

                if (GeoUtils.distanceMeters(startPos, testPoint.getPosition()) < maxDistance) {
                    candidates.add(testPoint);

                    if (distance > 1 && limit > 0 && candidates.size() >= limit) {
                        return candidates;
                    }
                }
            }

            return candidates;
        }

        ItemList bucket;

        for (int i1 = -mapRadius; i1 <= mapRadius; i1++) {
            for (int i2 = -mapRadius; i2 <= mapRadius; i2++) {
                // i1 steps through columns (longitude) and i2 through rows (latitude), matching
                // computeBucketKey.
                int mapX = computeBucketKey(startPos) + i1 + (i2 * 100000);

                // Skips cells strictly inside the ring, so radius 2 visits the 16 border cells of
                // a 5×5 square.
                if (!(Math.abs(i1) == mapRadius) && !(Math.abs(i2) == mapRadius)) {
                    continue;
                }

                bucket = getBucket(mapX);

                if (bucket != null) {
                    ArrayList items = bucket.getItems();
                    Iterator it = items.iterator();

                    while (it.hasNext()) {
                        NavPoint testPoint = (NavPoint) it.next();
                        if (boatPos != null && testPoint == boatPos) { // same instance
                            continue;
                        } else if (skipFollowers && boatPos != null
                                && (boatPos.predecessor == testPoint || boatPos.successor == testPoint)) {
                            continue;
                        }

                        if (GeoUtils.distanceMeters(startPos, testPoint.getPosition()) < maxDistance) {
                            candidates.add(testPoint);

                            if (!(limit <= 0) && candidates.size() >= limit) {
                                return candidates;
                            }
                        }
                    }
                }
            }
        }

        return candidates;
    }

    /**
     * Linear blend in plain latitude and longitude: ratio 0 gives point1, 1 gives point2, and 0.4
     * the point 40% of the way from point1 to point2.
     */
    private LatLng interpolatePoint(LatLng point1, LatLng point2, double ratio) {
        double nearestX = (ratio * (point2.latitude - point1.latitude)) + point1.latitude;
        double nearestY = (ratio * (point2.longitude - point1.longitude)) + point1.longitude;
        LatLng nearest = new LatLng(nearestX, nearestY);

        return nearest;
    }

    /**
     * Moves each obstacle item onto the point where a route leg between two nodes of type 2 or 3
     * crosses one of the item's edges. When there are several crossings, the last one checked sets
     * the position. Items without a crossing keep their position.
     */
    private void adjustCrossingPoints(Route route) {
        for (int i = 1; i < route.getPoints().size(); i++) {
            NavPoint former = (NavPoint) route.getPoints().get(i - 1);
            NavPoint next = (NavPoint) route.getPoints().get(i);

            if ((former.getNodeType().getType() == 3 || former.getNodeType().getType() == 2)
                    && (next.getNodeType().getType() == 3 || next.getNodeType().getType() == 2)) {
                // Coastal segment, find crossings with map items

                if (hasActivity() && getActivity().getObstacles() != null) {
                    Iterator it = getActivity().getObstacles().iterator();

                    while (it.hasNext()) {
                        MapItem item = (MapItem) it.next();

                        if (item.getItem() != null && item.getItem().getPoints() != null) {
                            for (int j = 1; j < item.getItem().getPoints().size(); j++) {
                                LatLng intersection = lineIntersection(former, next,
                                        (NavPoint) item.getItem().getPoints().get(j - 1),
                                        (NavPoint) item.getItem().getPoints().get(j));

                                if (intersection != null) {
                                    item.setPosition(intersection);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the index is missing or holds no bucket for the key.
     */
    private ItemList getBucket(int subX) {
        if (bucketIndex == null) {
            return null;
        }

        try {
            return (ItemList) bucketIndex.get(subX);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the crossing point of two segments under the same plane treatment as
     * segmentsIntersect, placed at unitN1 along the first segment. Returns null when the segments
     * are parallel or either fraction lies outside 0 to 1, exclusive.
     */
    private LatLng lineIntersection(NavPoint p1_1, NavPoint p1_2, NavPoint p2_1, NavPoint p2_2) {
        double x11 = p1_1.getPosition().latitude;
        double y11 = p1_1.getPosition().longitude;
        double x12 = p1_2.getPosition().latitude;
        double y12 = p1_2.getPosition().longitude;
        double x21 = p2_1.getPosition().latitude;
        double y21 = p2_1.getPosition().longitude;
        double x22 = p2_2.getPosition().latitude;
        double y22 = p2_2.getPosition().longitude;

        double denom = (((x12 - x11) * (y22 - y21)) - ((y12 - y11) * (x22 - x21)));

        if (denom == 0) {
            return null; // parallel
        }

        double unitN1 = (((x21 - x11) * (y22 - y21)) - ((y21 - y11) * (x22 - x21))) / denom;
        // unitN2 is solved from the latitude equation alone, dividing by the second segment's
        // latitude span.
        double unitN2 = (x11 - x21 + (x12 - x11) * unitN1) / (x22 - x21);

        if ((unitN1 > 0) && (unitN1 < 1) && (unitN2 > 0) && (unitN2 < 1)) {
            double intersectX = x11 + (unitN1 * (x12 - x11));
            double intersectY = y11 + (unitN1 * (y12 - y11));

            return new LatLng(intersectX, intersectY);
        } else {
            return null;
        }
    }

    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    /**
     * Returns the activity's GoogleMap, with the same unchecked dereference as getActivity.
     */
    private static GoogleMap getOverlayManager() {
        return ((MainActivity) activityRef.get()).mapView;
    }

    /**
     * Attaches the text "<interval> km" to the marker through the activity; the caller passes the
     * cumulative value.
     */
    private void showDistanceLabel(Marker marker, int interval) {
        if (hasActivity()) {
            getActivity().addTileLayer(marker, 2131231108, interval + " km", -16777216, 2.2F, false, false);
        }
    }

    /**
     * Absolute difference between the bearing from middle to c1 and the bearing from c1 to c2.
     */
    private double computeTurnAngle(LatLng middle, LatLng c1, LatLng c2) {
        return Math.abs(GeoUtils.getBearing(middle, c1) - GeoUtils.getBearing(c1, c2));
    }

    /**
     * Linear search of routes by index; returns null when no route matches.
     */
    private Route findRouteById(int routeId) {
        Iterator it = routes.iterator();

        while (it.hasNext()) {
            Route route = (Route) it.next();

            if (route.getIndex() == routeId) {
                return route;
            }
        }

        return null;
    }

    /**
     * Until this is called, hasActivity stays false, and every method guarded by it skips its
     * work.
     */
    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Measures the route held by the activity's router, which need not be this instance. Returns 0
     * without an activity or router.
     */
    public static double getCurrentRouteLength() {
        if (hasActivity()
                && getActivity() != null
                && getActivity().router != null) {
            return routeLength(getActivity().router.currentRoute, true);
        }

        return 0d;
    }

    /**
     * A route of up to three points is measured as the straight distance from lastLocation3 to
     * currentPosition2, or 0 when either is missing. Longer routes use computeLength(true, true),
     * plus, with cutPlus, the distance from lastLocation3 to the activity's end point. Null or
     * empty routes give 0.
     */
    public static double routeLength(Route route, boolean cutPlus) {
        if (route == null) {
            return 0d;
        } else if (route.getPoints() == null) {
            return 0d;
        } else if (route.getPoints().isEmpty()) {
            return 0d;
        } else if (route.getPoints().size() <= 3) {
            if (hasActivity()
                    && getActivity().lastLocation3 != null
                    && getActivity().currentPosition2 != null) {
                return GeoUtils.getDistance(getActivity().lastLocation3,
                        getActivity().currentPosition2);
            } else {
                return 0d;
            }
        }

        double r = route.computeLength(true, true);
        double plus = 0d;

        if (cutPlus && hasActivity()
                && getActivity().lastLocation3 != null
                && getActivity().endPoint != null) {
            plus = GeoUtils.getDistance(getActivity().lastLocation3,
                    getActivity().endPoint.getPosition());
        }

        return r + 0d + plus;
    }

    /**
     * minCost and maxCost start equal, so getProgress reports 0 before any calculation.
     * bucketIndex and countryStatus stay null until the buckets are built and countries are loaded
     * or set.
     */
    public RouteCalculator() {
        minCost = 1;
        maxCost = 1;
        cancelled = false;
        boatRoute = null;
        dialogShown = false;
        this.routeEnd = null;
        this.routeStart = null;
        this.routeSize = 0;
        lineWidth = 5;
        markers = new ArrayList();
        routes = new ArrayList();
    }

    public ArrayList getRoutes() {
        return routes;
    }

    /**
     * Only adds to routes; buildBuckets must run again before nearest-node lookups can see the new
     * points.
     */
    public void addRoute(Route route) {
        routes.add(route);
    }

    /**
     * Marks the route and its surroundings on the map. Obstacles moved onto crossings get markers,
     * the attached features of each handled point are highlighted, and start, end and via points
     * get categories 1, 3 and 2. Without an activity, a map or route points it returns at once.
     */
    public void showRoute(Route route, GoogleMap mapView) {
        if (activityRef == null || getActivity() == null || mapView == null || route == null || route.getPoints() == null)
            return;
        // adjustCrossingPoints has to run first, since it sets the positions read below; items
        // without a position get no marker.
        if (General.markObstacles) {
            this.adjustCrossingPoints(route);

            if (getActivity().getObstacles() != null) {
                Iterator it = getActivity().getObstacles().iterator();

                while (it.hasNext()) {
                    MapItem item = (MapItem) it.next();
                    final LatLng pos = item.getPosition();

                    if (pos != null) {
                        getActivity().runOnUiThread(() -> {
                            MarkerOptions markerOpt = MapUtils.createMarkerOptions(
                                    2131230865, 0.5F,
                                    0.5F);
                            Marker rockMarker = MapUtils.createMarker(markerOpt, true);

                            if (rockMarker != null) {
                                rockMarker.setPosition(pos);
                                rockMarker.setTitle(getActivity().getResources().getString(2131952771));
                                rockMarker.setSnippet("resource=2131230865;title="
                                        + MapStyles.sanitize(getActivity()
                                        .getResources().getString(2131952770)));
                                rockMarker.setVisible(true);

                                item.setListener(rockMarker);
                            }
                        });
                    }
                }

            }
        }

        refreshMap(getOverlayManager());

        // Both lists are replaced, so points from an earlier call are not carried over.
        getActivity().items = new ArrayList();

        route.items = new ArrayList();

        NavPoint lastWaypoint = null;

        for (int i = 0; i < route.getPoints().size(); i++) {
            NavPoint point = (NavPoint) route.getPoints().get(i);
            ArrayList points = new ArrayList();

            // With highlightNearby, a point more than 1000 beyond the last sampled point is
            // sampled, and every node within 2000 of it is handled. Points in between add nothing
            // of their own. Without the flag only the point itself is handled.
            if (General.highlightNearby) {
                if (lastWaypoint == null || point
                        .distanceTo(lastWaypoint) > 1000) {
                    points = this.findWaypointsWithin(point
                            .getPosition(), null, 2000, -1, false);
                    lastWaypoint = point;
                }
            } else {
                points.add(point);
            }

            for (int j = 0; j < points.size(); j++) {
                final NavPoint pt = (NavPoint) points.get(j);

                // route.items collects every point handled, so shared neighbours are processed
                // only once.
                if (route.items != null) {
                    if (route.items.contains(pt)) {
                        continue;
                    }

                    route.items.add(pt);
                }

                // Category 0 is the default. The checks below raise it, and a later match
                // overrides an earlier one, so a point that is both start and via ends with
                // category 2.
                pt.setCategory((byte) 0);

                if (pt.hasLines()) {
                    // Each feature group is switched on the map through runDelayed with a delay of
                    // 1, following its General highlight flag.
                    getActivity().runDelayed(1, () -> {
                        Iterator it;

                        it = pt.getLines().iterator();

                        while (it.hasNext()) {
                            HarborMarker line = (HarborMarker) it.next();

                            line.setOnMap(General.highlightLines);
                        }
                    }, false);
                }

                if (pt.hasZones()) {
                    getActivity().runDelayed(1, () -> {
                        Iterator it;

                        it = pt.getZones().iterator();

                        while (it.hasNext()) {
                            ShoreMarker marker = (ShoreMarker) it.next();

                            marker.setHighlighted(General.highlightLines);
                        }
                    }, false);
                }

                if (pt.hasLabels()) {
                    getActivity().runDelayed(1, () -> {
                        Iterator it;

                        it = pt.getLabels().iterator();

                        while (it.hasNext()) {
                            MapMarker label = (MapMarker) it.next();

                            // Only labels that are movable or have a depth above 0 are selected.
                            if (label.movable || label.depth > 0) {
                                label.setSelected(General.highlightLabels);
                            }
                        }
                    }, false);
                }

                if (pt.hasCircles()) {
                    getActivity().runDelayed(1, () -> {
                        Iterator it;

                        it = pt.getCircles().iterator();

                        while (it.hasNext()) {
                            MapMarkerItem circle = (MapMarkerItem) it.next();

                            circle.refreshOnMap(General.highlightCircles);
                        }
                    }, false);
                }

                if (pt.hasPolygons()) {
                    getActivity().runDelayed(1, () -> {
                        Iterator it;

                        it = pt.getPolygons().iterator();

                        while (it.hasNext()) {
                            FacilityMarker facility = (FacilityMarker) it.next();

                            facility.setHighlighted(General.highlightFacilities);
                        }
                    }, false);
                }

                if (pt.hasOverlays()) {
                    getActivity().runDelayed(1, () -> {
                        Iterator it;

                        it = pt.getOverlays().iterator();

                        while (it.hasNext()) {
                            KmMarker marker = (KmMarker) it.next();

                            marker.updateOnMap(General.highlightKmMarkers);
                        }
                    }, false);
                }

                if (pt.hasMarkers()) {
                    getActivity().runDelayed(1, () -> {
                        Iterator it;

                        it = pt.getMarkers().iterator();

                        while (it.hasNext()) {
                            BerthMarker marker = (BerthMarker) it.next();

                            marker.setSelected(General.highlightBerths);
                        }
                    }, false);
                }

                if (pt.hasRoutes()) {
                    getActivity().runDelayed(1, () -> {
                        Iterator it;

                        it = pt.getRoutes().iterator();

                        while (it.hasNext()) {
                            PortMarker port = (PortMarker) it.next();

                            // Ports are highlighted only when premium is active as well.
                            port.setHighlighted(General.highlightPorts && getActivity().isPremiumActive());
                        }
                    }, false);
                }

                if (pt.hasShores()) {
                    getActivity().runDelayed(1, () -> {
                        Iterator it;

                        it = pt.getShores().iterator();

                        while (it.hasNext()) {
                            RiverMarker marker = (RiverMarker) it
                                    .next();

                            marker.setHighlighted(General.highlightRivers);
                        }
                    }, false);
                }

                if (pt.hasWarnings()) {
                    getActivity().runDelayed(1, () -> {
                        Iterator it;

                        it = pt.warnings.iterator();

                        while (it.hasNext()) {
                            NoticeMarker noticeMarker = (NoticeMarker) it
                                    .next();

                            noticeMarker.setOnMap(General.showNfbs);
                        }
                    }, false);
                }

                if (getActivity().items != null) {
                    if (pt.equals(getActivity().startPoint)) {
                        pt.setCategory((byte) 1);

                        if (!pt.isPassiveType()) {
                            getActivity().items.add(pt);
                        }
                    }

                    if (pt.equals(getActivity().endPoint)) {
                        pt.setCategory((byte) 3);

                        if (!pt.isPassiveType()) {
                            getActivity().items.add(pt);
                        }
                    }

                    if (getActivity().markerList2 != null
                            && !getActivity().markerList2
                            .isEmpty()) {
                        Iterator viaIt = getActivity().markerList2.iterator();

                        while (viaIt.hasNext()) {
                            NavPoint newPoint = (NavPoint) viaIt.next();

                            if (pt.equals(newPoint)) {
                                pt.setCategory((byte) 2);

                                if (!pt.isPassiveType()) {
                                    getActivity().items.add(pt);
                                }

                                AppLog.debug("navshiptag", "SET VIA " + pt.getPosition());
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Once the per-point updates are queued, each marker class is refreshed on the UI thread.
        if (hasActivity()) {
            getActivity().runOnUiThread(() -> {
                HarborMarker.refreshMarkers();
                MapMarker.refreshOverlay();
                MapMarkerItem.refreshMarkers();
                FacilityMarker.refresh();
                KmMarker.refresh();
                BerthMarker.refresh();
                PortMarker.refreshMapMarker();
                NoticeMarker.refreshNotices();
            });

            if (getActivity().items != null
                    && !getActivity().items.isEmpty()) {
                getActivity().updateLayerVisibility();
            }
        }
    }

    /**
     * Creates an empty index only when none exists; unlike buildBuckets, it keeps an existing
     * index.
     */
    public void initBuckets() {
        if (this.bucketIndex == null) {
            this.bucketIndex = new SparseArray();
        }
    }

    /**
     * Places a marker every interval kilometres along currentRoute. Positions are worked out on an
     * AsyncTask thread and the markers are created on the UI thread. Old markers are cleared
     * first, and nothing is placed when interval is 0 or negative or the route is shorter than one
     * interval.
     */
    public void showDistanceMarkers(final int interval) {
        if (hasActivity()) {
            getActivity().runOnUiThread(this::clearMarkerList);

            AsyncTask.execute(() -> {
                if (!hasActivity() || interval <= 0) {
                    return;
                }

                if (currentRoute != null) {
                    double routeLength = currentRoute.computeLength(false, false);

                    if ((routeLength / interval) < 1) {
                        return;
                    }

                    if (getOverlayManager() == null) {
                        return;
                    }

                    // The running length starts at computeLength(false, false) minus
                    // computeLength(true, false), so the first mark comes that much before a full
                    // interval.
                    routeLength -= currentRoute.computeLength(true, false);

                    Iterator it = currentRoute.getPoints().iterator();
                    NavPoint lastPoint = null;

                    while (it.hasNext()) {
                        NavPoint point = (NavPoint) it.next();

                        if (lastPoint != null) {
                            double previous = routeLength;

                            routeLength += lastPoint.distanceToNode(point);

                            // A segment that crosses the mark gets one marker at fraction lr
                            // divided by the segment length. With interval 5 (5000), 4200
                            // accumulated and a 2000 segment, 1200 is carried over, lr is 800 and
                            // the marker sits at 0.4 of the segment. Each segment places at most
                            // one marker.
                            if (routeLength > (interval * 1000)) {
                                routeLength -= (interval * 1000);

                                double lr = (interval * 1000) - previous;
                                LatLng stackCoord = interpolatePoint(lastPoint.getPosition(), point.getPosition(), lr / (routeLength + lr));
                                final MarkerOptions mapMarker = MapUtils.createMarkerOptions(2131231108, 0.5F, 1F);

                                mapMarker.position(stackCoord);

                                getActivity().runOnUiThread(() -> {
                                    Marker distMarker = MapUtils.createMarker(mapMarker, false);

                                    if (distMarker != null) {
                                        // Numbering uses the size of markers when the UI task
                                        // runs, so interval 5 with three markers already placed
                                        // gives 20.
                                        showDistanceLabel(distMarker, interval * (markers.size() + 1));

                                        distMarker.setVisible(!point.isPassiveType());

                                        markers.add(distMarker);
                                    }
                                });
                            }
                        }

                        lastPoint = point;
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the name labels along currentRoute on the UI thread when General.showRouteNames is
     * set; otherwise it only clears them. Returns early without an activity, a map or route
     * points.
     */
    public void refreshMap(GoogleMap mapView) {
        if (!hasActivity() || mapView == null) {
            return;
        }

        if (this.currentRoute == null || this.currentRoute.getPoints() == null || this.currentRoute.getPoints().isEmpty()) {
            return;
        }

        if (!General.showRouteNames) {
            getActivity().runOnUiThread(() -> {
                clearMarkers();
                refreshStatusDisplay();
            });

            return;
        }

        getActivity().runOnUiThread(() -> {
            clearMarkers();
            refreshStatusDisplay();

            if (currentRoute != null && currentRoute.getPoints() != null) {
                ArrayList points = currentRoute.getPoints();
                Iterator it = points.iterator();
                String lastName = "";
                NavPoint lastPoint = null;

                double distanceUnit = 0;
                boolean firstPoint = false;

                // A label goes on the second point, on the point after each change of display
                // name, and, within one name, two points after the accumulated distance passes
                // 5e4. Points whose owning route has fewer than two points are always labelled.
                while (it.hasNext()) {
                    NavPoint point = (NavPoint) it.next();

                    if (firstPoint || point.getNodeType().getPoints().size() < 2) {
                        SimpleMarker marker = new SimpleMarker(point.getNodeType().getDisplayName(), point.position);

                        getActivity().labelCollection.add(marker);
                    }

                    firstPoint = false;
                    boolean nextFirst = true;

                    if (lastPoint == null) {
                        firstPoint = true;
                    }

                    if (!lastName.equalsIgnoreCase(point.getNodeType().getDisplayName())) {
                        distanceUnit = 0;
                    } else {
                        nextFirst = firstPoint;
                    }

                    lastName = point.getNodeType().getDisplayName();

                    if (lastPoint != null) {
                        distanceUnit += point.distanceToNode(lastPoint);
                    }

                    if (distanceUnit > 5e4) {
                        distanceUnit = 0;
                        firstPoint = false;
                        lastPoint = null;
                    } else {
                        lastPoint = point;
                        firstPoint = nextFirst;
                    }
                }
            }
        });
    }

    /**
     * Loads country exclusions from the activity's countries file. The '#'-separated codes it
     * lists are taken as allowed, codes that CountryBorders.findCountryByCode does not resolve are
     * dropped, and every other known code is excluded. Without the file every known code is
     * excluded and notifyRouteError may show the area selection.
     */
    public void loadCountries() {
        if (hasActivity()) {
            ArrayList list = new ArrayList();

            File file = new File(getActivity().countriesFilePath);

            if (!file.exists()) {
                initCountryStatus(list);
                notifyRouteError();

                return;
            }

            try {
                FileInputStream fis = new FileInputStream(file);
                BufferedReader br = new BufferedReader(new InputStreamReader(fis));
                String line = br.readLine();

                br.close();
                // A file without a first line is read as an empty list, which excludes every known
                // code.
                Scanner sc = new Scanner(line != null ? line : "");
                sc.useDelimiter("#");

                while (sc.hasNext()) {
                    String code = sc.next();
                    Country country = CountryBorders.findCountryByCode(code);

                    if (country != null) {
                        list.add(country.getCode());
                    }
                }

                sc.close();
                initCountryStatus(list);

                AppLog.debug("navshipbuffer",
                        "Reading country array success: " + list.size());
            } catch (IOException e) {
                AppLog.error("navshipbuffer",
                        "Error reading country array: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads either shared route text or a route file. A name starting with '>' is shared text
     * whose part after "!!!" holds one entry per line; the first line is skipped, and the rest are
     * joined with '#' and loaded as coordinates. Any other name is loaded from a file, either
     * directly or after a confirmation dialog.
     */
    public void loadRouteByName(String filename, boolean promptConfirm, boolean onPremium) {
        if (!hasActivity()) {
            return;
        }

        if (filename.startsWith(">")) {
            String compound = filename.substring(1);
            String[] parts = compound.split("!!!");

            if (parts.length > 1) {
                String pts = parts[1];
                String[] points = pts.split("\n");

                AppLog.debug("navshiproutes", ">>> PTS (" + points.length + "): " + pts);

                String routeString = "";

                // With two lines or fewer, nothing is joined and an empty string is loaded.
                if (points.length > 2) {
                    for (int i = 1; i < points.length; i++) {
                        if (!routeString.isEmpty()) {
                            routeString += "#";
                        }

                        routeString += points[i];
                    }
                }

                AppLog.debug("navshiproutes", ">>> VAL: " + routeString);

                loadRouteFromString(routeString, true, onPremium);
            }
        } else {
            try {
                File file;

                // A case-insensitive match against the current route path; any other name is
                // resolved inside the currentTitle folder.
                if (filename.equalsIgnoreCase(
                        getActivity().currentFilePath)) {
                    file = new File(getActivity().currentFilePath);
                } else {
                    file = new File(getActivity().currentTitle + "/" + filename);
                }

                if (file.exists()) {
                    if (!promptConfirm) {
                        loadRouteFile(file, onPremium);
                    } else if (hasActivity() && !dialogShown) {
                        dialogShown = true;

                        final File selected = file;
                        // The positive button loads the file and the negative one deletes the
                        // current route file; both, like cancelling, clear dialogShown.
                        AlertDialog.Builder editalert = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), 2132017163));

                        editalert.setMessage(getActivity().getResources().getString(2131951732)).setTitle(getActivity().getResources().getString(2131952094));
                        editalert.setPositiveButton(getActivity().getResources().getString(2131952804), (dialog, which) -> {
                            loadRouteFile(selected, onPremium);

                            dialogShown = false;
                        });

                        editalert.setNegativeButton(getActivity().getResources().getString(2131952283), (dialog, which) -> {
                            deleteRouteFile();

                            dialogShown = false;
                        });
                        editalert.setOnCancelListener(dialog -> dialogShown = false);

                        MapUtils.showDialog(editalert);
                    }
                }
            } catch (Exception ex) {
                AppLog.error("navshiptag", "ERROR2 " + ex.getMessage());
                deleteRouteFile();
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reloads the route file at the activity's current route path.
     */
    public void loadLastRoute(boolean promptConfirm, boolean onPremium) {
        if (hasActivity()) {
            final String filename = getActivity().currentFilePath;

            loadRouteByName(filename, promptConfirm, onPremium);
        }
    }

    /**
     * Parses '#'-separated route text and rebuilds the route state from it. With coordinatesListed
     * the entries are plain positions; otherwise the layout is the one saveRoute writes: two
     * positions, a via count, that many via positions, then saved point ids. A parse error
     * restarts routing when the boat and start markers exist and resets everything otherwise. An
     * error inside that fallback deletes the current route file.
     */
    public void loadRouteFromString(String s, boolean coordinatesListed, boolean onPremium) {
        Scanner sc;

        try {
            lastRouteString = s;
            loadedAsCoordinates = coordinatesListed;
            loadedWithOptions = onPremium;

            AppLog.debug("navshiptag", "Load route by string");
            sc = new Scanner(s);
            sc.useDelimiter("#");
            previousRoute = currentRoute;
            // The old route and its overlays are cleared before the new, empty route is set up.
            clearRoute();
            currentRoute = new Route();

        } catch (Exception ex) {
            AppLog.error("navshiproutes", "ERROR LOAD ROUTE " + ex.getMessage());
            deleteRouteFile();
            ex.printStackTrace();

            return;
        }

        if (coordinatesListed) {
            int index = 0;

            try {
                while (sc.hasNext()) {
                    String pointStr = sc.next();

                    // "0,0" entries are placeholders and only advance the index.
                    if (!pointStr.equals("0,0")) {
                        LatLng point = RouteCalculator.parseLatLng(pointStr);

                        if (hasActivity() && point != null && point.latitude != 0 && point.longitude != 0) {
                            // A position at a port stops the load and opens the country dialog
                            // instead.
                            Country port = CountryBorders.findPortAt(point);

                            if (port != null) {
                                getActivity().showCountryDialog(port, false);

                                return;
                            }
                        }

                        // Index 0 goes to setEndFromString and index 1 to setStartFromString;
                        // later entries become waypoints snapped to nearby nodes.
                        if (index == 0) {
                            setEndFromString(pointStr);
                        }

                        if (index == 1) {
                            setStartFromString(pointStr);
                        }

                        if (index >= 2) {
                            addWaypointFromString(pointStr);
                        }
                    }

                    index++;
                }
            } catch (Exception ex) {
                try {
                    sc.close();
                    ex.printStackTrace();
                    AppLog.error("navshiproutes", "ERROR ROUTE: " + ex.getMessage());

                    if (hasActivity()
                            && getActivity().boatMarker != null
                            && getActivity().startMarker != null) {
                        if (onPremium) {
                            getActivity().updateRouteView();
                        }

                        getActivity().runOnUiThread(() -> getActivity().tryStartRoute(true, false, false));
                    } else {
                        try {
                            if (hasActivity()) {
                                getActivity().resetRoute();
                            }

                            clearRoute();
                            currentRoute = null;
                        } catch (Exception markerEx) {
                            resetRouteUi();

                            AppLog.error("navshiproutes",
                                    "ERROR MARKER " + markerEx.getMessage());
                            markerEx.printStackTrace();
                            clearRoute();
                            currentRoute = null;
                        }
                    }
                } catch (Exception outerEx) {
                    AppLog.error("navshiproutes", "ERROR LOAD ROUTE " + outerEx.getMessage());
                    deleteRouteFile();
                    outerEx.printStackTrace();
                }

                return;
            }
        } else {
            try {
                // First entry: the position that saveRoute wrote first, i.e. the current position,
                // the start location or 0,0.
                String val = sc.next();

                AppLog.debug("navshiproutes", "s1 is " + val);

                if (!val.equals("0,0")) {
                    setEndFromString(val);
                }

                // Second entry: saveRoute's lastLocation3, or 0,0.
                String s2 = sc.next();

                AppLog.debug("navshiproutes", "s2 is " + s2);

                if (!s2.equals("0,0")) {
                    setStartFromString(s2);
                }

                NavPoint route2 = null;
                ArrayList vias = new ArrayList();

                // Via count; text that is not a number sends the load into the error fallback.
                int sz = Integer.parseInt(sc.next());

                for (int k = 0; k < sz; k++) {
                    LatLng n = RouteCalculator.parseLatLng(sc.next());

                    if (n == null) {
                        continue;
                    }

                    // A via is first matched exactly, within distance 1. Only exact matches go
                    // into vias, which become the line segments.
                    NavPoint foundPoint = findNearestWaypoint(n, 1);

                    if (foundPoint != null) {
                        route2 = foundPoint;
                        vias.add(route2);
                    } else {
                        // Otherwise the nearest node within 20000 is used; when there is none, or
                        // it has no owning route, reading vias stops.
                        NavPoint oldPoint = findNearestWaypoint(n, 20000);
                        LatLng coord = n;

                        if (oldPoint == null || oldPoint.getNodeType() == null) {
                            break;
                        }

                        // On coastal water a new node is created at the saved position and linked
                        // both ways to the found node, provided the activity's router finds the
                        // line between them bounds-free. The via then keeps its exact place.
                        if (isCoastalType(oldPoint.getNodeType().getType())) {
                            NavPoint turnPt = new NavPoint(coord);

                            if (hasActivity()
                                    && getActivity().router.isCrossingFree(
                                    oldPoint, turnPt)) {
                                turnPt.setNodeType(oldPoint.getNodeType());

                                turnPt.addConnected(oldPoint);
                                oldPoint.addConnected(turnPt);

                                oldPoint = turnPt;
                            }
                        }

                        foundPoint = oldPoint;
                        route2 = foundPoint;
                    }

                    if (hasActivity()) {
                        // The first via restores the view when the first entry was 0,0. Middle
                        // vias go through setPositionAndRoute, and the last one restores the start
                        // marker, lastLocation3 and endPoint when the second entry was 0,0.
                        if (k == 0) {
                            if (val.equals("0,0")) {
                                getActivity().showPosition(
                                        route2.getPosition(), route2);
                            }
                        }

                        if (k > 0 && k < (sz - 1)) {
                            getActivity().setPositionAndRoute(
                                    route2.getPosition(), route2, false, true);
                        }

                        if (k == (sz - 1)) {
                            if (s2.equals("0,0")) {
                                getActivity().startMarker.setVisible(true);

                                getActivity().startMarker
                                        .setPosition(route2.getPosition());
                                getActivity().lastLocation3 = route2.getPosition();

                                getActivity().endPoint = route2;
                            }
                        }
                    }
                }

                currentRoute.setLineSegments(vias);
                Route search = null;
                NavPoint point = null;

                // The remaining entries are point ids. An id that is not found is skipped, and
                // each found point's owning route seeds the next lookup.
                while (sc.hasNext()) {
                    final String pointStr = sc.next();
                    final int[] header = NavPoint.parseIntPair(pointStr);

                    point = findWaypointById(header, search);

                    if (point == null) {
                        continue;
                    }

                    search = point.getNodeType();
                    currentRoute.addPoint(point);
                }

                AppLog.debug("navshiproutes", "OK SINCE HERE");
            } catch (Exception ex1) {
                try {
                    sc.close();
                    ex1.printStackTrace();
                    AppLog.error("navshiproutes",
                            "ERROR ROUTE: " + ex1.getMessage());

                    if (hasActivity()
                            && getActivity().boatMarker != null
                            && getActivity().startMarker != null) {
                        if (onPremium) {
                            getActivity().updateRouteView();
                        }

                        getActivity().runOnUiThread(() -> {
                            getActivity().tryStartRoute(true, false, false);
                        });
                    } else {
                        try {
                            if (hasActivity()) {
                                getActivity().resetRoute();
                            }

                            clearRoute();
                            currentRoute = null;
                        } catch (Exception ex2) {
                            resetRouteUi();
                            AppLog.error("navshiproutes",
                                    "ERROR MARKER " + ex2.getMessage());
                            ex2.printStackTrace();
                            clearRoute();
                            currentRoute = null;
                        }
                    }
                } catch (Exception outerEx) {
                    AppLog.error("navshiproutes", "ERROR LOAD ROUTE " + outerEx.getMessage());
                    deleteRouteFile();
                    outerEx.printStackTrace();
                }

                return;
            }
        }

        // Reached only when parsing has finished; lastRouteString is cleared only on this path.
        try {
            sc.close();
            lastRouteString = "";

            if (onPremium) {
                getActivity().updateRouteView();
            }

            // The route view is reset when the visible boat marker lies within 100 of
            // startLocation.
            if (activityRef != null
                    && getActivity().boatMarker != null
                    && getActivity().boatMarker.isVisible()
                    && getActivity().startLocation != null) {
                LatLng lastLocationTemp = getActivity().boatMarker
                        .getPosition();

                if (GeoUtils.distanceMeters(
                        getActivity().startLocation,
                        lastLocationTemp) < 100) {
                    getActivity().resetRouteView();
                }
            }

            if (hasActivity()) {
                getActivity().tryStartRoute(true, false, false);
            }
        } catch (Exception ex) {
            AppLog.error("navshiproutes", "ERROR LOAD ROUTE " + ex.getMessage());
            deleteRouteFile();
            ex.printStackTrace();
        }
    }

    /**
     * Asks the activity to dispose its layers on the UI thread.
     */
    public void refreshStatusDisplay() {
        if (hasActivity()) {
            getActivity().runOnUiThread(() -> getActivity().disposeLayers());
        }
    }

    /**
     * True only when countryStatus holds the code; a null country, null code or null map gives
     * false.
     */
    public boolean isCountryExcluded(Country country) {
        return countryStatus != null && country != null && country.getCode() != null && countryStatus.get(country.getCode()) != null;
    }

    /**
     * Refreshes each present activity layer on the UI thread when all is true or
     * General.keepOverlays is off. With all false and keepOverlays on, nothing changes.
     */
    public void clearTrackingOverlays(final boolean all) {
        if (hasActivity()) {
            getActivity().runOnUiThread(() -> {
                if (getActivity().berthLayer != null) {
                    if (all || !General.keepOverlays) {
                        getActivity().berthLayer.refresh();
                    }
                }

                if (getActivity().fuelStationLayer != null) {
                    if (all || !General.keepOverlays) {
                        getActivity().fuelStationLayer.refresh();
                    }
                }

                if (getActivity().nfbLayer != null) {
                    if (all || !General.keepOverlays) {
                        getActivity().nfbLayer.refresh();
                    }
                }

                if (getActivity().shoalLayer != null) {
                    if (all || !General.keepOverlays) {
                        getActivity().shoalLayer.refresh();
                    }
                }

                if (getActivity().milestoneLayer != null) {
                    if (all || !General.keepOverlays) {
                        getActivity().milestoneLayer.refresh();
                    }
                }

                if (getActivity().slipwayLayer != null) {
                    if (all || !General.keepOverlays) {
                        getActivity().slipwayLayer.refresh();
                    }
                }

                if (getActivity().marinaLayer != null) {
                    if (all || !General.keepOverlays) {
                        getActivity().marinaLayer.refresh();
                    }
                }

                if (getActivity().bridgeLayer != null) {
                    if (all || !General.keepOverlays) {
                        getActivity().bridgeLayer.refresh();
                    }
                }

                if (getActivity().floodgateLayer != null) {
                    if (all || !General.keepOverlays) {
                        getActivity().floodgateLayer.refresh();
                    }
                }

                if (getActivity().weirLayer != null) {
                    if (all || !General.keepOverlays) {
                        getActivity().weirLayer.refresh();
                    }
                }
            });
        }
    }

    /**
     * True when every country in list is excluded. Returns false for a null map, a null or empty
     * list, or as soon as one listed country is allowed.
     */
    public boolean allCountriesExcluded(ArrayList list) {
        if (countryStatus == null || list == null || list.isEmpty()) {
            return false;
        }

        Iterator it = list.iterator();

        while (it.hasNext()) {
            Country country = (Country) it.next();

            if (countryStatus.get(country.getCode()) == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Refreshes the activity's label collection on the UI thread.
     */
    public void clearMarkers() {
        if (hasActivity() && getActivity().labelCollection != null) {
            getActivity().runOnUiThread(() -> getActivity()
                    .labelCollection.refresh());
        }
    }

    /**
     * Clears every tracking layer regardless of keepOverlays, then the name labels and the status
     * layers.
     */
    public void resetRouteUi() {
        clearTrackingOverlays(true);
        clearMarkers();
        refreshStatusDisplay();
    }

    public void reset() {
        this.clearRoute();
    }

    /**
     * Computes a route through points leg by leg and returns a status code. 11 means a null list
     * or fewer than two points, 2 and 1 a null start or end, and 0 the same start, end and count
     * as the stored route. 4, 3, 5 and 6 mean the end lies in an area turned off by useSea,
     * useLower, useCoast or useBinnen; 13, 12, 14 and 15 mean the same for the start, each 9 above
     * the end code. 9 means a route was stored, 8 that the legs produced no points.
     */
    public int computeRouteBetween(ArrayList points,
                                   final boolean tryBoatRouting,
                                   final NavPoint via,
                                   final NavPoint via2) {
        if (points != null && points.size() >= 2) {
            NavPoint start = (NavPoint) points.get(0);
            NavPoint end = (NavPoint) points.get(points.size() - 1);

            if (start == null) {
                return 2;
            } else if (end == null) {
                return 1;
            } else if (start == this.routeStart && end == this.routeEnd
                    && this.routeSize == points.size()) {
                return 0;
            } else if (!General.useSea && end.getNodeType().getType() == 1) {
                return 4;
            } else if (!General.useSea && start.getNodeType().getType() == 1) {
                return 13;
            } else if (!General.useLower && !this.isSmallBoat()
                    && end.getNodeType().getType() == 7) {
                return 3;
            } else if (!General.useLower && !this.isSmallBoat()
                    && start.getNodeType().getType() == 7) {
                return 12;
            } else if (!General.useCoast
                    && (end.getNodeType().getType() == 2
                    || end.getNodeType().getType() == 3 || end
                    .getNodeType().getType() == 6)) {
                return 5;
            } else if (!General.useCoast
                    && (start.getNodeType().getType() == 2
                    || start.getNodeType().getType() == 3 || start
                    .getNodeType().getType() == 6)) {
                return 14;
            } else if (!General.useBinnen
                    && (end.getNodeType().getType() == 4 || end
                    .getNodeType().getType() == 5)) {
                return 6;
            } else if (!General.useBinnen
                    && (start.getNodeType().getType() == 4 || start
                    .getNodeType().getType() == 5)) {
                return 15;
            } else {
                Route foundRoute = new Route();
                short mapStack;
                final Route[] route = new Route[1];

                // The requested points become the result's line segments, which saveRoute writes
                // as vias and routeSize later counts.
                foundRoute.setLineSegments(points);

                // Progress is measured against the straight distance between the overall
                // endpoints.
                this.minCost = this.maxCost = start.distanceTo(end);

                for (int i = 0; i < points.size() - 1; i++) {
                    NavPoint from = (NavPoint) points.get(i);
                    NavPoint to = (NavPoint) points.get(i + 1);

                    // tryBoatRouting is passed as calculateRoute's skipBoatRouting, so true keeps
                    // the search local.
                    route[0] = this.calculateRoute(from, to, tryBoatRouting);

                    if (route[0] != null && route[0].getPointCount() > 0) {
                        AppLog.debug("astar", "Route before highsea: " + route[0].getPointCount());

                        // i and points.size() - 2 tell splitRoute whether this is the first leg
                        // and whether it is the last.
                        route[0] = this.splitRoute(route[0], 0, i, points.size() - 2);

                        AppLog.debug("astar", "Route after highsea: " + route[0].getPointCount());
                    }

                    // Wind crossing needs premium, MyBoat.cruising and a known wind. The leg
                    // ends are added around the route first, so addCrossingWaypoints sees the
                    // whole leg.
                    if (route[0] != null && route[0].getPointCount() > 0 && this.hasActivity() && this.getActivity().isPremiumActive()) {
                        if (MyBoat.cruising && this.getActivity().currentWind != null) {
                            if (i == 0 && via != null) {
                                from = via;
                            }

                            // On the first and last legs, via and via2 stand in for the leg ends
                            // when given. The inserted ends let addCrossingWaypoints see the whole
                            // leg.
                            route[0].getPoints().add(0, from);

                            if (i == points.size() - 2 && via2 != null) {
                                to = via2;
                            }

                            route[0].getPoints().add(to);

                            if (via != null) {
                                AppLog.error("astar",
                                        "1 START ORIGIN: " + via.position.latitude + "," + via.position.longitude);
                            }

                            AppLog.error("astar",
                                    "2 START COORDI: " + start.position.latitude + "," + start.position.longitude);

                            route[0] = this.addCrossingWaypoints(route[0],
                                    this.getActivity().currentWind.getHeading());
                        }
                    }

                    // Drops the first and last point of each leg that has more than two points;
                    // legs of two points or fewer are appended whole.
                    if (route[0] != null && route[0].getPointCount() > 2) {
                        AppLog.error("navshipastarcut", "Before: " + route[0].getPointCount());
                        route[0].getPoints().remove(route[0].getPointCount() - 1);
                        route[0].getPoints().remove(0);
                        AppLog.error("navshipastarcut", "After: " + route[0].getPointCount());
                    }

                    foundRoute.append(route[0]);
                }

                AppLog.debug("astar", "Route before doublettes: " + foundRoute.getPointCount());

                foundRoute.removeDuplicatesOfLast();

                AppLog.debug("astar", "Route after doublettes: " + foundRoute.getPointCount());

                AppLog.debug("astar", "Route before clearOutletCracks: " + foundRoute.getPointCount());

                foundRoute.pruneDetours(false);
                foundRoute.pruneDetours(true);

                AppLog.debug("astar", "Route after clearOutletCracks: " + foundRoute.getPointCount());

                // Only a non-empty result replaces currentRoute; the old route moves to
                // previousRoute and the new one is saved at once.
                if (foundRoute.getPointCount() > 0) {
                    mapStack = 9;

                    this.routeEnd = end;
                    this.routeStart = start;
                    this.routeSize = foundRoute.getLineSegments().size();
                    this.previousRoute = this.currentRoute;
                    this.currentRoute = foundRoute;
                    this.lastCalculatedRoute = foundRoute;
                    this.saveCurrentRoute();
                } else {
                    mapStack = 8;
                }

                return mapStack;
            }
        }

        return 11;
    }

    /**
     * Asks the server to delete the stored route identified by its created_at value. The result
     * messages are wired only if an activity exists when the call is made.
     */
    public void deleteRemoteRoute(String createdAt) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

        final ApiClient client = new ApiClient();

        client.addParam("token", General.premiumToken);
        client.addParam("created_at", createdAt);
        client.addParam("delete", "1");

        AppLog.debug("navshiproutes", "token: [hidden]");
        AppLog.debug("navshiproutes", "created_at: " + createdAt);

        if (hasActivity()) {
            client.setOnSuccess(() -> MainActivity.showMessage(getActivity().getResources().getString(2131951894)));
            client.setOnError(() -> MainActivity.showMessage(getActivity().getResources().getString(2131952475)));
        }

        client.post("https://routing.routeplanner.example/add_route.php");
    }

    /**
     * Draws on the activity's map, so setActivity has to have run first.
     */
    public void redrawRoute(Route route) {
        drawRouteLayers(route, getOverlayManager());
    }

    /**
     * Writes currentRoute as a single '#'-separated line: the current position (or startLocation,
     * or 0,0), then lastLocation3 (or 0,0), the line-segment count, each segment's "lat,lng", and
     * finally coordsToString() of each point. A route with two segments starts like
     * "1.5,2.5#3.0,4.0#2#1.5,2.5#3.0,4.0#". Errors are printed and otherwise ignored.
     */
    public void saveRoute(String filename) {
        if (hasActivity()) {
            try {
                FileOutputStream fos;

                if (filename.equalsIgnoreCase(getActivity()
                        .currentFilePath)) {
                    fos = new FileOutputStream(getActivity().currentFilePath);
                } else {
                    fos = new FileOutputStream(getActivity().currentTitle + "/" + filename);
                }

                if (activityRef != null && getActivity().currentPosition2 != null) {
                    String cr = getActivity().currentPosition2.latitude + "," + getActivity().currentPosition2.longitude + "#";

                    fos.write(cr.getBytes());
                } else if (getActivity().startLocation != null) {
                    String cr = getActivity().startLocation.latitude + "," + getActivity().startLocation.longitude + "#";

                    fos.write(cr.getBytes());
                } else {
                    fos.write("0,0#".getBytes());
                }

                if (activityRef != null && getActivity().lastLocation3 != null) {
                    String cr = getActivity().lastLocation3.latitude + "," + getActivity().lastLocation3.longitude + "#";

                    fos.write(cr.getBytes());
                } else {
                    fos.write("0,0#".getBytes());
                }

                fos.write((currentRoute.getLineSegments().size() + "#").getBytes());
                AppLog.error("navshiptag", "stack sz> " + currentRoute.getLineSegments().size());

                Iterator it = currentRoute.getLineSegments().iterator();

                while (it.hasNext()) {
                    NavPoint point = (NavPoint) it.next();

                    String opt = point.getPosition().latitude + "," + point.getPosition().longitude;

                    AppLog.error("navshiptag", "save opt> " + opt);
                    fos.write((opt + "#").getBytes());
                }

                it = currentRoute.getPoints().iterator();

                while (it.hasNext()) {
                    NavPoint point = (NavPoint) it.next();
                    int[] coords = point.getCoords();

                    // Points without an id pair are not written and are missing after a reload.
                    if (coords != null) {
                        fos.write((point.coordsToString() + "#").getBytes());
                    }
                }

                fos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Replaces the route's own polylines and redraws the connectors. It draws an inner line styled
     * by buildStyledPoints (a plain colour on satellite), an outline below it, and a third line
     * from getMapPoints that is added only once per route. Connectors run from currentPosition2
     * into the route and from lastLocation3 into its end, or straight between the two when the
     * route has fewer than two points.
     */
    void drawRouteLayers(Route route, GoogleMap mapView) {
        if (hasActivity() && route != null && mapView != null) {
            if (route.getStartOverlay() != null) {
                route.getStartOverlay().remove();
            }

            if (route.getEndOverlay() != null) {
                route.getEndOverlay().remove();
            }

            String schemes[] = getActivity().getResources().getStringArray(2130903049);

            // The light colours go with the third entry of the scheme string array.
            int color1 = General.mapType.equalsIgnoreCase(schemes[2]) ? RouteCalculator.colorLightBlue : RouteCalculator.colorBlue;
            int color1a = General.mapType.equalsIgnoreCase(schemes[2]) ? RouteCalculator.colorLightRed : RouteCalculator.colorRed;
            int color1b = General.mapType.equalsIgnoreCase(schemes[2]) ? RouteCalculator.colorOrange : RouteCalculator.colorDarkOrange;
            int color2 = General.mapType.equalsIgnoreCase(schemes[2]) ? Color.BLACK : Color.DKGRAY;
            int color3 = getActivity().getResources().getColor(2131099761);

            ArrayList laLngs = route.getLatLngs();
            ArrayList styles = route.buildStyledPoints(color1, color1b, color1a);

            PolylineOptions layer2a = new PolylineOptions().addAll(laLngs).width(14.0F).zIndex(lineWidth);

            if (getActivity().isSatellite) {
                layer2a.color(color1);
            } else {
                layer2a.addAllSpans(styles);
            }

            PolylineOptions layer2b = new PolylineOptions().addAll(laLngs).width(22.0F).zIndex(lineWidth - 1).color(color2);

            route.setStartEndOverlays(mapView.addPolyline(layer2a), mapView.addPolyline(layer2b));

            if (route.getLineOverlay() == null) {
                ArrayList mapPoints = route.getMapPoints();
                PolylineOptions layer2c = new PolylineOptions();

                layer2c.addAll(mapPoints).width(22.0F).startCap(new RoundCap()).endCap(new RoundCap()).zIndex(lineWidth - 2).color(color3);

                route.setLineOverlay(mapView.addPolyline(layer2c));
            }

            if (getActivity().currentPosition2 != null) {
                clearOverlays();

                if (laLngs.size() > 1) {
                    this.drawRouteSegment(1, getActivity().currentPosition2,
                            (LatLng) laLngs.get(0), (LatLng) laLngs.get(1), color1, color2);

                    if (this.hasActivity() && getActivity().lastLocation3 != null) {
                        this.drawRouteSegment(2, getActivity().lastLocation3,
                                (LatLng) laLngs.get(laLngs.size() - 1),
                                (LatLng) laLngs.get(laLngs.size() - 2), color1, color2);
                    }
                } else if (this.hasActivity() && getActivity().lastLocation3 != null) {
                    this.drawRouteSegment(1, getActivity().currentPosition2,
                            getActivity().lastLocation3, null, color1, color2);
                }
            }
        }
    }

    /**
     * Uploads the current route's line segments as text: the title, the first segment, the last
     * segment, then the ones between, one per line. At least two segments are needed. Any
     * exception, such as a missing current route, is only printed.
     */
    public void shareRoute(String title) {
        String routeContent = "";

        try {
            if (currentRoute.getLineSegments().size() > 1) {
                routeContent = title + "\n";

                NavPoint p = (NavPoint) currentRoute.getLineSegments().get(0);

                routeContent += p.getPosition().latitude + "," + p.getPosition().longitude + "\n";
                p = (NavPoint) currentRoute.getLineSegments().get(currentRoute.getLineSegments().size() - 1);
                routeContent += p.getPosition().latitude + "," + p.getPosition().longitude;

                if (currentRoute.getLineSegments().size() > 2) {
                    for (int j = 1; j < currentRoute.getLineSegments().size() - 1; j++) {
                        NavPoint pt = (NavPoint) currentRoute.getLineSegments().get(j);
                        String opt = pt.getPosition().latitude + "," + pt.getPosition().longitude;

                        routeContent += "\n";
                        routeContent += opt;

                        AppLog.error("navshiproutes", "OPT> " + opt);
                    }
                }

                uploadRoute(routeContent, "", 2131952476);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the spatial index with a fresh one built from every point of every route. It has to
     * run after routes change and before nearest-node lookups, and an empty routes list leaves an
     * empty index.
     */
    public void buildBuckets() {
        long nodeCount = 0L;

        bucketIndex = new SparseArray();

        if (routes == null || routes.isEmpty()) {
            return;
        }

        AppLog.debug("navshipstarting", "Total route count: " + routes.size());

        for (int i = 0; i < routes.size(); i++) {
            ArrayList points = ((Route) routes.get(i)).getPoints();

            if (points != null) {
                Iterator it = points.iterator();

                while (it.hasNext()) {
                    NavPoint node = (NavPoint) it.next();

                    nodeCount++;
                    addToBucket(node);
                }
            }
        }

        AppLog.debug("navshipstarting", "Total waypoint count: " + nodeCount);
    }

    /**
     * Sends route text to the server, with created_at only when date is non-empty; on success the
     * given string resource is shown.
     */
    public void uploadRoute(String instr, String date, final int success) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

        final ApiClient client = new ApiClient();

        client.addParam("token", General.premiumToken);
        client.addParam("route", instr);

        if (date != null && !date.isEmpty()) {
            client.addParam("created_at", date);
        }

        AppLog.debug("navshiproutes", "token: [hidden]");
        AppLog.debug("navshiproutes", "content: " + instr);
        AppLog.debug("navshiproutes", "created_at: " + date);

        if (hasActivity()) {
            client.setOnSuccess(() -> MainActivity.showMessage(getActivity().getResources().getString(success)));
            client.setOnError(() -> MainActivity.showMessage(getActivity().getResources().getString(2131952475)));
        }

        client.post("https://routing.routeplanner.example/add_route.php");
    }

    /**
     * Updates one country's exclusion and saves the allowed list at once; the file is written even
     * for a null country.
     */
    public void setCountryAllowed(Country country, boolean allow) {
        if (countryStatus == null) {
            countryStatus = new HashMap();
        }

        if (country != null) {
            if (!allow) {
                countryStatus.put(country.getCode(), true);
            } else {
                removeCountry(country);
            }
        }

        saveCountryStatus();
    }

    /**
     * Takes each route's overlays off the map and starts a new list. The bucket index keeps the
     * old nodes until buildBuckets runs again.
     */
    public void clearRoutes() {
        if (routes != null && !routes.isEmpty()) {
            Iterator it = routes.iterator();

            while (it.hasNext()) {
                ((Route) it.next()).clearOverlays();
            }

            routes = new ArrayList();
        }
    }

    /**
     * Moves target onto the leg from point to its successor, or else to its predecessor, where
     * target lies beside that leg. False when it lies beside neither.
     */
    public boolean projectOnto(NavPoint point, NavPoint target) {
        for (NavPoint other : new NavPoint[]{point.getSuccessor(), point.getPredecessor()}) {
            if (other == null) continue;
            LatLng a = point.getPosition(), b = other.getPosition(), p = target.getPosition();
            double dx = b.longitude - a.longitude, dy = b.latitude - a.latitude;
            double lengthSquared = dx * dx + dy * dy;
            // A leg of zero length has no direction, so it is skipped.
            if (lengthSquared == 0) continue;
            // t is the projection fraction along the leg in plain latitude and longitude: a at
            // (0,0), b at (0,10) and target at (1,4) give t = 0.4, so target moves to (0,4).
            double t = ((p.longitude - a.longitude) * dx + (p.latitude - a.latitude) * dy) / lengthSquared;
            if (t >= 0 && t <= 1) {
                target.position = new LatLng(a.latitude + t * dy, a.longitude + t * dx);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the nearest node within tolerance of startPos, or null.
     */
    public NavPoint findNearestWaypoint(LatLng startPos, double tolerance) {
        return findNearestWaypointInRadius(startPos, null, tolerance);
    }

    /**
     * Advances along the route as the position moves. When the position has reached point 1 or
     * beyond, trimStart(i) is applied and the route is redrawn; the connector display is updated
     * in either case. Acts only while the activity is routing.
     */
    public void addWaypoint(LatLng pos) {
        if (!hasActivity() || !getActivity().isRouting) return;

        int i = findRouteIndex(pos);

        if (i < 1) {
            updateRouteDisplay(pos);

            return;
        }

        currentRoute.trimStart(i);
        redrawRoute(currentRoute);
        updateRouteDisplay(pos);
    }

    /**
     * Searches rings of grid cells outward from startPos and keeps the closest node within
     * tolerance, ignoring ignorePoint. Rings up to floor(tolerance/2)+1, at most 15, are visited,
     * e.g. tolerance 5 gives 3 and 20000 gives 15. The search stops after the first ring beyond 0
     * that leaves a result, so ring 1 is always checked after ring 0. A concurrent change to a
     * bucket or running out of memory returns null.
     */
    public NavPoint findNearestWaypointInRadius(LatLng startPos, NavPoint ignorePoint, double tolerance) {
        NavPoint nearestWaypoint = null;
        Iterator it;
        double nearestLength = tolerance;

        try {
            int maxMapRadius = (int) Math.floor(tolerance / 2) + 1;

            if (maxMapRadius > 15) {
                maxMapRadius = 15;
            }

            for (int mapRadius = 0; mapRadius <= maxMapRadius; mapRadius++) {
                ArrayList candidates = findNearbyWaypoints(mapRadius,
                        startPos, ignorePoint, tolerance, -1, false);

                if (candidates.isEmpty()) {
                    continue;
                }

                it = candidates.iterator();

                while (it.hasNext()) {
                    NavPoint potential = (NavPoint) it.next();

                    double distance = GeoUtils.distanceMeters(startPos, potential.getPosition());

                    // With <=, a later node at the same distance replaces an earlier one.
                    if (distance <= nearestLength) {
                        nearestLength = distance;
                        nearestWaypoint = potential;
                    }
                }

                if (mapRadius > 0 && nearestWaypoint != null) {
                    break;
                }
            }
        } catch (ConcurrentModificationException | OutOfMemoryError ex) {
            ex.printStackTrace();
            return null;
        }

        return nearestWaypoint;
    }

    /**
     * Collects nodes within distance of position from rings 0 to floor(distance/2)+1, at most 10,
     * so 2000 gives 10. Unlike the nearest search it keeps the results of every ring and stops
     * early only when a positive limit is reached. Exceptions are printed, and whatever was found
     * so far is returned.
     */
    public ArrayList findWaypointsWithin(LatLng position, NavPoint exclude, double distance, int limit, boolean skipFollowers) {
        ArrayList nearPoints = new ArrayList();
        int maxMapRadius;

        // Halved only for the ring count; findNearbyWaypoints receives the full distance again.
        distance /= 2;

        try {
            maxMapRadius = (int) Math.floor(distance) + 1;

            if (maxMapRadius > 10) {
                maxMapRadius = 10;
            }

            for (int i = 0; i <= maxMapRadius; i++) {
                ArrayList candidates = findNearbyWaypoints(i, position, exclude, distance
                        * 2, limit, skipFollowers);

                if (!candidates.isEmpty()) {
                    nearPoints.addAll(candidates);
                }

                if (limit > 0 && nearPoints.size() >= limit) {
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return nearPoints;
    }

    /**
     * Redraws the connectors for a new position and checks whether the start of the route has been
     * reached. Acts only while the activity is routing, and once past that check it always ends by
     * sending a status report.
     */
    public void updateRouteDisplay(LatLng nearestPoint) {
        if (!hasActivity() || !getActivity().isRouting) return;

        double distanceToEntry = 0d;

        if (getActivity().router != null && getActivity().router.getCurrentRoute()
                != null && getActivity().router.getCurrentRoute().getPoints() != null) {
            getActivity().updateRouteBar(true);
        }

        if (this.currentRoute != null) {
            clearOverlays();

            String[] schemes = getActivity().getResources().getStringArray(2130903049);
            int color4 = General.mapType.equalsIgnoreCase(schemes[2]) ? Color.BLACK : Color.DKGRAY;

            // Points of the first sub-route that also lie on the current route are removed from
            // it, and the sub-route itself is dropped once it is empty.
            if (!currentRoute.getSubRoutes().isEmpty()) {
                final Route smoothRoute = currentRoute.getSubRoute(0);

                smoothRoute.removeAllIn(currentRoute);

                if (smoothRoute.getPoints() == null || smoothRoute.getPoints().isEmpty()) {
                    currentRoute.getSubRoutes().remove(0);
                }
            }

            final ArrayList _points = currentRoute.getLatLngs();

            if (_points.size() > 1 && currentRoute.getPoints().size() > 2) {
                if (getActivity().lastLocation3 != null) {
                    drawRouteSegment(2, getActivity().lastLocation3,
                            (LatLng) _points.get(_points.size() - 1),
                            (LatLng) _points.get(_points.size() - 2),
                            RouteCalculator.colorBlue,
                            color4);
                }

                distanceToEntry = GeoUtils.distanceMeters(nearestPoint, (LatLng) _points.get(0));

                // The reach threshold is 1.2 times the first leg, at least 50, so a first leg of
                // 30 gives 36, which is raised to 50. A position closer than that to the first
                // point triggers checkRouteStart.
                double distance = ((NavPoint) currentRoute.getPoints()
                        .get(0)).distanceTo(((NavPoint) currentRoute.getPoints()
                        .get(1))) * 1.2;

                if (distance < 50) {
                    distance = 50;
                }

                drawRouteSegment(1, nearestPoint, (LatLng) _points.get(0),
                        (LatLng) _points.get(1), RouteCalculator.colorBlue, color4);

                if (distanceToEntry < distance) {
                    this.checkRouteStart();
                }
            } else if (getActivity().currentPosition2 != null && getActivity().lastLocation3 != null) {
                this.drawRouteSegment(1, getActivity().currentPosition2,
                        getActivity().lastLocation3, null, RouteCalculator.colorBlue, color4);
            }
        }

        getActivity().sendStatusReport();
    }

    /**
     * Drops the current and previous routes with their overlays, the connectors, distance markers,
     * name labels, obstacle markers and cached endpoints. The next computeRouteBetween therefore
     * cannot return 0.
     */
    public void clearRoute() {
        routeStart = null;
        routeEnd = null;
        routeSize = 0;

        resetRouteUi();
        clearMarkerList();

        if (currentRoute != null) {
            currentRoute.clearOverlays();
            currentRoute = null;
        }

        if (previousRoute != null) {
            previousRoute.clearOverlays();
            previousRoute = null;
        }

        if (routeOverlayA != null) {
            routeOverlayA.remove();
        }

        if (routeOverlayB != null) {
            routeOverlayB.remove();
        }

        if (routeOverlayC != null) {
            routeOverlayC.remove();
        }

        if (routeOverlayD != null) {
            routeOverlayD.remove();
        }

        this.clearPendingRoutes();
        this.clearRouteMarkers();

        if (this.hasActivity()) {
            this.getActivity().updateRouteBar(false);
            this.getActivity().resetRouteControls();
        }
    }

    /**
     * True when the straight segment p1–p2 crosses no edge of any bounds route in the activity's
     * route list. Without an activity or a route list every segment counts as free. Touching an
     * edge at an end point or running along it is not a crossing; see segmentsIntersect.
     */
    public boolean isCrossingFree(NavPoint p1, NavPoint p2) {
        if (activityRef != null && getActivity() != null) {
            if (getActivity().getRouteList() == null) {
                return true;
            }

            final Iterator it = getActivity().getRouteList().iterator();

            while (it.hasNext()) {
                final RouteBounds bounds = (RouteBounds) it.next();

                if (bounds != null && bounds.getRoute() != null && bounds.getRoute().getPoints() != null) {
                    for (int k = 1; k < bounds.getRoute().getPoints().size(); k++) {
                        if (bounds.getRoute() != null && bounds.getRoute().getPoints() != null) {
                            if (this.segmentsIntersect(p1, p2, (NavPoint) bounds.getRoute().getPoints().get(k - 1),
                                    (NavPoint) bounds.getRoute().getPoints().get(k))) {
                                return false;
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Comma-joined codes of all countries in CountryBorders.borders that are not excluded, e.g.
     * "AA,BB", each code checked against the text built so far. Empty when nothing is excluded or
     * the borders are missing, which leaves the country parameter blank in boat-routing requests.
     */
    public String buildCountryString() {
        String countries = "";

        if (this.countryStatus != null
                && !this.countryStatus.isEmpty()
                && this.hasActivity()
                && CountryBorders.borders != null) {
            Iterator it = CountryBorders.borders.iterator();

            while (it.hasNext()) {
                final Route route = (Route) it.next();
                CountryListParser dataSrc = route.getDataSource();

                if (dataSrc != null) {
                    final Iterator it2 = dataSrc.getItems().iterator();

                    while (it2.hasNext()) {
                        final Country c = (Country) it2.next();

                        if (c != null && c.getCode() != null && !countries.contains(c.getCode())) {
                            if (!this.isCountryExcluded(c)) {
                                if (!countries.isEmpty()) {
                                    countries += ",";
                                }

                                countries += c.getCode();
                            }
                        }
                    }
                }
            }
        }

        return countries;
    }

    /**
     * Takes every distance marker off the map and starts a new list; showDistanceMarkers calls it
     * on the UI thread.
     */
    public void clearMarkerList() {
        if (!this.markers.isEmpty()) {
            for (int i = 0; i < this.markers.size(); ++i) {
                ((Marker) this.markers.get(i)).remove();
            }
        }

        this.markers = new ArrayList();
    }

    /**
     * Computes 1 − minCost/maxCost and clamps it to 0..0.99, so maxCost 1000 and minCost 250 give
     * 0.75. The cap keeps a running calculation from ever reporting 1.
     */
    public double getProgress() {
        double progress = 1 - (minCost / maxCost);

        if (progress > 0.99) {
            progress = 0.99;
        }

        if (progress < 0) {
            progress = 0;
        }

        return progress;
    }

    /**
     * Lists the excluded codes as the map's text form with "=true" removed, e.g. {AA, BB}, or
     * "Empty" when nothing is excluded. HashMap iteration order is not defined.
     */
    public String countryStatusString() {
        if (countryStatus == null || countryStatus.isEmpty()) {
            return "Empty";
        }

        return countryStatus.toString().replaceAll("=true", "");
    }

    /**
     * Survives clearRoute, which nulls currentRoute; only a successful computeRouteBetween
     * replaces it.
     */
    public Route getLastCalculatedRoute() {
        return lastCalculatedRoute;
    }

    public Route getCurrentRoute() {
        return currentRoute;
    }
}
