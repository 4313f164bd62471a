/*
 * Loads seamark, notice and city points from bundled asset files into three SpatialIndex grids. It
 * then draws the points near the camera view as markers, ground overlays and KML layers. The
 * constructor starts loading on a timer thread. updateOverlays is called with each new view: it
 * skips work while the widened area of the previous pass still covers the view, and otherwise
 * clears the old overlays and queries the grids on a background task. Every map object is created
 * through runOnUiThread and recorded in instance lists, so clearOverlays can remove it later.
 * setActivity must run before construction, because both the loaders and the threshold read the
 * activity through the shared weak reference.
 */
package app.map;

import android.graphics.Color;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.General;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.Polyline;

public class Route {

    /**
     * Zoom level that must be exceeded before notices, laterals and KML layers are drawn. The
     * field is static, so constructing a new Route resets it for all instances.
     */
    public static int zoomThreshold = 12;
    /**
     * When true, the next updateOverlays call redraws even if the cached area still covers the
     * view; that call resets the flag.
     */
    public static boolean refreshPending = false;

    private static WeakReference activityRef;

    public SpatialIndex cities = null;
    /**
     * Widened search area of the last update; null forces the next update to redraw.
     */
    LatLngBounds lastBounds = null;
    private SpatialIndex laterals = null;
    public SpatialIndex notices = null;
    public ArrayList noticeOverlays = null;

    private ArrayList markers = null;
    private ArrayList polygons = null;
    private ArrayList routeOverlays = null;
    /**
     * Zoom of the last redraw, compared in isCacheValid.
     */
    private float lastZoom = 0f;


    public Route() {

        Timer loadDatas = new Timer();
        loadDatas.schedule (new TimerTask() {
            @Override
            public void run() 
			{  
				// The task cancels its own timer, so the timer thread ends after this single run;
				// all three loads happen off the constructing thread.
				loadDatas.cancel();
                loadLaterals();
                loadNotices();
                loadCities();

            }

        }, 1L);


        // Without an activity the threshold keeps its current value (12 initially). Otherwise it
        // becomes 9, or 11 in reduced-detail mode.
        if (Route.isActive()) {

            zoomThreshold = 9;

            if (((MainActivity) Route.activityRef.get()).isReducedDetailMode()) {zoomThreshold = 11;}
        }

    }

    public static void setActivity(MainActivity activity) {
        Route.activityRef = new WeakReference(activity);
    }

    private static boolean isActive() {
        return Route.activityRef != null && Route.activityRef.get() != null;
    }


    private static MainActivity getActivity() {
        return (MainActivity) Route.activityRef.get();
    }

    private static GoogleMap getMap() {
        return ((MainActivity) Route.activityRef.get()).mapView;
    }

    /**
     * Caps asset fields at 64 characters; shorter strings are returned whole.
     */
    private static String truncate(String inp) {
        return inp.substring(0, Math.min(inp.length(), 64));
    }

    /**
     * Column 1 selects the layout of the remaining columns; columns 0 to 2 are always taken as
     * they are.
     */
    private LateralEntry parseLateral(String cols[]) {
        if (cols.length > 2) {
            String cy = cols[0];
            String type = truncate(cols[1]);
            String icon = truncate(cols[2]);
            String description = "";
            String label = "";
            StringBuilder more = new StringBuilder();
            // Light entries need more than five columns to get a description (column 3) and a
            // label (column 4).
            if (type.equals("lig")) {
                if (cols.length > 5) {
                    description = truncate(cols[3]);
                    label = truncate(cols[4]);
                    if (cols.length > 7) {
                        // Column 4 appears both as the label and at the start of the extra data,
                        // so the result is "c4;;;c5;;;c6;;;c7".
                        more.append(truncate(cols[4])).append(";;;").append(truncate(cols[5])).append(";;;").append(truncate(cols[6])).append(";;;").append(truncate(cols[7]));
                    }
                }
            } else if (type.equals("wrk")) {
                if (cols.length > 3) {
                    description = truncate(cols[3]);
                }
            } else {
                // Other types read label, description and extra data from columns 3, 4 and 5 when
                // present. For example, "a;buoy;red;A1;Port" gives label A1, description Port and
                // empty extra data.
                if (cols.length > 3) {
                    label = truncate(cols[3]);
                }
                if (cols.length > 4) {
                    description = truncate(cols[4]);
                }
                if (cols.length > 5) {
                    more.append(truncate(cols[5]));
                }
            }
            return new LateralEntry(cy, type, icon, label, description, more.toString());
        }
        // Lines with fewer than three columns give null, and loadLaterals skips them.
        return null;
    }


    /**
     * The cache counts as stale when zoom moved by more than one level or the view leaves the last
     * search area. Example: lastZoom 10 and zoom 11.5 differ by 1.5, so the layers are redrawn.
     */
    private boolean isCacheValid(float zoom, LatLngBounds bounds) {

        if (Math.abs(lastZoom - zoom) > 1) { return false; }
        if (lastBounds == null) { return false; }
        if (lastBounds.contains(bounds.southwest) && lastBounds.contains(bounds.northeast)) { return true; }
        return false;

    }


    public void updateOverlays(final LatLngBounds bounds, final float zoom) {

        // A pending refresh skips both the layer check and the cache check for this one call.
        if (!refreshPending) {
            // With both layers off nothing is drawn, and clearing lastBounds makes the view redraw
            // as soon as either layer is switched back on.
            if (!General.hdSeamarkLayer && !General.offline) { lastBounds = null; return; }
            if (isCacheValid(zoom, bounds)) {
                return;
            }
        } else {
            refreshPending = false;
        }

        AppLog.error("navshipoffline", "> UPDATE LATERALS: " + bounds.toString());

        // Clearing happens before the second layer check below, so a forced refresh with both
        // layers off still removes what was drawn before.
        clearOverlays();

        AppLog.error("navshipoffline", "> General.hdSeamarkLayer: " + General.hdSeamarkLayer);
        AppLog.error("navshipoffline", "> General.offline: " + General.offline);
        if (!General.hdSeamarkLayer && !General.offline ) { AppLog.error("navshipoffline", "> KICK OUT");  return; }

        // Recorded before the background task runs, so the next call's cache check already uses
        // the new zoom.
        lastZoom = zoom;
        GoogleMap map = Route.getMap();

        if (map == null) {
            return;
        }
        // Both values are read here because GoogleMap may only be used on the main thread, not
        // inside the background task below.
        final float contentZoom = 1 + map.getMaxZoomLevel();
        final float cameraZoom = map.getCameraPosition().zoom;
        AsyncTask.execute(new Runnable() {
            public void run() {
                ArrayList lat;

                // Example: a view 0.2° tall produces a search area 1.0° tall, reaching 0.4° beyond
                // each edge.
                double dlat = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude);
                double dlng = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude);
                // search area: the visible bounds widened by twice their extent on every side
                lastBounds = new LatLngBounds(new LatLng(bounds.southwest.latitude - (dlat * 2), bounds.southwest.longitude - (dlng * 2)), new LatLng(bounds.northeast.latitude + (dlat * 2), bounds.northeast.longitude + (dlng * 2)));
                // KML layers are switched only in offline mode, using the widened area.
                if (General.offline) {
                    updateKmlLayers(lastBounds, zoom);
                }

                // Notices and laterals are drawn only above the threshold; cities have their own
                // zoom rule below.
                if (zoom > zoomThreshold) {

                    if (notices != null) {

                        if ((General.hdSeamarkLayer || General.showShipMarks) && Route.isActive() && Route.getMap() != null) {

                            // overlay size grows with the distance to the maximum zoom
                            float anchor = contentZoom - cameraZoom;
                            // The squared distance becomes the overlay's width and height in
                            // metres. Example: a maximum zoom of 21 makes contentZoom 22, so at
                            // camera zoom 15 each side is 7 × 7 = 49 m.
                            anchor *= anchor;

                            // queryBounds returns whole grid cells, so each hit is tested against
                            // the search area before it is drawn.
                            lat = notices.queryBounds(lastBounds);

                            for (Iterator it = lat.iterator(); it.hasNext(); ) {
                                SignSymbol notice = (SignSymbol) it.next();
                                if (GeoUtils.isInBounds(lastBounds, notice.offsetX, notice.offsetY)) {
                                    addNoticeMarker(notice, anchor);
                                }
                            }
                        }
                    }
                    if (laterals != null) {
                        if (General.showShipMarks || General.hdSeamarkLayer) {
                            lat = laterals.queryBounds(lastBounds);
                            for (Iterator it = lat.iterator(); it.hasNext(); ) {
                                LateralEntry lateral = (LateralEntry) it.next();
                                if (GeoUtils.isInBounds(lastBounds, lateral.coordX, lateral.coordY)) {
                                    addLateralMarker(lateral);
                                }
                            }
                        }
                    }
                }
                if (General.offline && zoom > 8 && cities != null) {
                    // minimum city size shown shrinks as the map zooms in
                    double limit = Math.pow(1.5,13 - zoom)*49000;
                    // Example: zoom 10 gives 1.5³ × 49000 = 165375, and zoom 12 gives 73500; the
                    // result is capped at 1700000.
                    if (limit > 1700000) { limit = 1700000; }
                    lat = cities.queryBounds(lastBounds);
                    for (Iterator it = lat.iterator(); it.hasNext(); ) {
                        PointRecord city = (PointRecord) it.next();
                        // Above zoom 12, cities inside the area are shown only when their count is
                        // below 1. Every other city is shown when its count exceeds the limit.
                        if (zoom > 12 && GeoUtils.isInBounds(lastBounds, city.x, city.y)) {
                            if (city.count < 1) {
                                addCityMarker(city);
                            }
                        } else if (city.count > limit) {
                            addCityMarker(city);
                        }
                    }
                }

            }
        });
    }

    /**
     * Adding or removing the layer is posted to the main thread, and any failure there is only
     * logged.
     */
    private void setKmlVisible(final KmlLayer layer, final boolean active) {

        try {
            ((MainActivity) Route.activityRef.get()).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (active) {
                            layer.getSource().addLayerToMap();
                        } else {
                            layer.getSource().removeLayerFromMap();
                        }
                    } catch (Exception e) {
                        AppLog.error("navtiles", "KML Layer ERROR inner "+e.getMessage());
                    }
                }
            });
            // The flag is set at once, before the posted runnable runs, so the next
            // updateKmlLayers pass sees the new state and does not post the same change again.
            layer.setReady(active);

        } catch (Exception e) {
            AppLog.error("navtiles", "KML Layer ERROR "+e.getMessage());
        }
    }

    /**
     * Overlap must be strict on both axes, so boxes that only share an edge do not count; a null
     * box never intersects.
     */
    private boolean boundsIntersect(LatLngBounds a, LatLngBounds b) {

        if (a == null || b == null) { return false; }
        if (a.southwest.longitude < b.northeast.longitude && a.northeast.longitude > b.southwest.longitude && a.northeast.latitude > b.southwest.latitude &&
                a.southwest.latitude < b.northeast.latitude) { return true; }

        return false;
    }


    /**
     * Options are built on the calling thread, but the marker is created and recorded on the main
     * thread; a failed creation records nothing.
     */
    private void addCityMarker(final PointRecord city) {
        if (Route.isActive() && Route.getMap() != null) {
            final MarkerOptions labelOptions = new MarkerOptions();
            labelOptions.position(new LatLng(city.x, city.y));
            labelOptions.anchor(0.5f, 0.5f);
            labelOptions.icon(MapStyles.createOutlinedTextIcon(city.name, Color.BLACK, Color.WHITE));

            ((MainActivity) Route.activityRef.get()).runOnUiThread(new Runnable() {
                public void run() {
                    Marker tmp = MapUtils.createMarker(labelOptions, false);
                    if (tmp != null) {
                        markers.add(tmp);
                    }
                }
            });

        }
    }


    /**
     * Only notices with an icon are drawn, as ground overlays on the activity's notice target,
     * above default layers through zIndex 10.
     */
    private void addNoticeMarker(final SignSymbol notice, final float anchor) {
        if (Route.isActive() && Route.getMap() != null && notice.hasIcon()) {
            final GroundOverlayOptions markerOptions = new GroundOverlayOptions();
            markerOptions.position(new LatLng(notice.offsetX, notice.offsetY), anchor, anchor);
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.zIndex(10);
            markerOptions.image(notice.getIcon());
            // The notice kind is used as the overlay's rotation.
            markerOptions.bearing(notice.kind);
            markerOptions.clickable(true);
            ((MainActivity) Route.activityRef.get()).runOnUiThread(new Runnable() {
                public void run() {
                    if (isActive() && getActivity().noticeTarget!= null) {
                        GroundOverlay mark = getActivity().noticeTarget.addGroundOverlay(markerOptions);
                        if (mark != null) {
                            // The overlay is tagged with the notice code and the notice keeps the
                            // overlay id, so each can be matched to the other.
                            mark.setTag(notice.code);
                            notice.setCaption(mark.getId());
                            noticeOverlays.add(notice);
                        }
                    }
                }
            });
        }
    }

    private void addLateralMarker(final LateralEntry lateral) {
        if (Route.isActive() && Route.getMap() != null && lateral.hasIcon()) {
            final MarkerOptions labelOptions = new MarkerOptions();
            labelOptions.position(new LatLng(lateral.coordX, lateral.coordY));
            final int reso = lateral.getIconRes();
            final String text = lateral.getName(Route.getActivity());
            final String info = lateral.getDescription(Route.getActivity());
            if (!info.isEmpty()) {labelOptions.snippet(info);}
            // For lights, the detail text replaces any description snippet.
            if (lateral.isLight()) {labelOptions.snippet(lateral.getDetails(Route.getActivity()));}
            // The title packs the resource id, name, label and a flag into one "key=value;"
            // string.
            labelOptions.title("resource=" + reso + ";title=" + text + ": " + lateral.label + ";noimage=true");
            // Entries with no icon, or with the default icon, get no marker.
            if (reso != 0 && reso != R.drawable.lateral_points_default) {
                ((MainActivity) Route.activityRef.get()).runOnUiThread(new Runnable() {
                    public void run() {
                        Marker tmp = MapUtils.createMarker(labelOptions, false);
                        if (tmp != null) {
                            // Labelled entries get a text tile layer through the activity;
                            // unlabelled ones just show their icon.
                            if (!lateral.label.isEmpty()) {
                                float[] anchor = lateral.getAnchor(true);
                                tmp.setAnchor(anchor[0], anchor[1]);
                                String label = lateral.label;
                                if (lateral.isLight()) {
                                    label = lateral.buildLabel();
                                }
                                // A label shorter than three characters falls back to the raw
                                // label wrapped in underscores, so "A" becomes "_A_".
                                if (label.length() < 3) {
                                    label = "_" + lateral.label + "_";
                                }
                                // Long labels keep 7 characters plus "..": "Fl(2)R10s" becomes
                                // "Fl(2)R1..".
                                if (label.length() > 8) {
                                    label = label.substring(0,7)+"..";
                                }
                                getActivity().addTileLayer(tmp, reso, label, Color.BLACK, 3.6f, true, true);
                            } else {
                                float[] anchor = lateral.getAnchor(false);
                                tmp.setAnchor(anchor[0], anchor[1]);
                                tmp.setIcon(BitmapDescriptorFactory.fromResource(reso));
                            }
                            markers.add(tmp);
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks the name up in lowercase. A hit moves the camera to zoom 16 on the main thread and
     * refreshes the search state and menu; a miss shows a message.
     */
    public void gotoPlace(final String naming) {


        if (Route.isActive()) {

            PointRecord ref = ((MainActivity) Route.activityRef.get()).findItemByName2(naming.toLowerCase());
            if (ref != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        getActivity().moveCameraTo(new LatLng(ref.x, ref.y), 16.0f, ref.name);
                        getActivity().enableSearch();
                        getActivity().invalidateOptionsMenu();
                    }
                });

            } else {
                MainActivity.showMessage(((MainActivity) Route.activityRef.get()).getResources().getString(R.string.city_name_fit));
            }
        }
    }

    /**
     * Fills one index from two asset files, one record per ";"-separated line; the null guard
     * makes this a single load.
     */
    public void loadCities() {

        if (Route.isActive() && cities == null) {

            // The index is assigned before reading, so updateOverlays may query a partly filled
            // index while loading continues.
            cities = new SpatialIndex();
            ArrayList places = new ArrayList();

            places.add("setting/cities.ngpx");
            places.add("setting/bigcities.ngpx");

            for (Iterator listIterator = places.iterator(); listIterator.hasNext(); ) {
                String dbtype = (String) listIterator.next();

                try {
                    InputStream input = getActivity().getAssets().open(dbtype);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    // A non-null placeholder makes the loop start; the loop ends once readLine
                    // returns null.
                    String line = "...";
                    while (line != null) {
                        // Errors are caught for each line, so a malformed line is skipped and
                        // reading continues. A blank line followed by end of file throws on split,
                        // and the loop then ends.
                        try {
                            line = reader.readLine();
                            if (line != null) {
                                if (line.equalsIgnoreCase("") || line.equalsIgnoreCase("\r\n")) {
                                    line = reader.readLine();
                                }
                                String[] format = line.split(";");
                                // Lines with four or more fields use the four-argument record and
                                // lines with three use the three-argument one; shorter lines are
                                // ignored.
                                if (format.length > 3) {
                                    PointRecord city = new PointRecord(format[0], format[1], format[2], format[3]);
                                    cities.insert(city.x, city.y, city);
                                } else if (format.length > 2) {
                                    PointRecord city = new PointRecord(format[0], format[1], format[2]);
                                    cities.insert(city.x, city.y, city);
                                }

                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } catch (OutOfMemoryError error) {
                            error.printStackTrace();
                        }
                    }
                    reader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (OutOfMemoryError error) {
                    error.printStackTrace();
                }
            }
        }
    }


    private void loadLaterals() {
        if (Route.isActive() && laterals == null) {
            // Assigned before loading, for the same single-load guard used by loadCities.
            laterals = new SpatialIndex();
            try {
                InputStream input = getActivity().getAssets().open("setting/laterals.ngpx");
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                String line = "...";
                while (line != null) {
                    try {
                        line = reader.readLine();
                        if (line != null) {
                            if (line.equalsIgnoreCase("") || line.equalsIgnoreCase("\r\n")) {
                                line = reader.readLine();
                            }
                            // Each line is parsed by parseLateral and indexed at its own
                            // coordinates.
                            LateralEntry lateral = parseLateral(line.split(";"));
                            if (lateral != null) {
                                laterals.insert(lateral.coordX, lateral.coordY, lateral);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    }
                }
                reader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }

        }
    }
    /**
     * Reads one notice per line: two required fields plus an optional size.
     */
    private void loadNotices() {
        if (Route.isActive() && notices == null) {
            notices = new SpatialIndex();
            try {
                InputStream input = getActivity().getAssets().open("setting/notices.ngpx");
                BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                String line = "...";
                while (line != null) {
                    try {
                        line = reader.readLine();
                        if (line != null) {
                            if (line.equalsIgnoreCase("") || line.equalsIgnoreCase("\r\n")) {
                                line = reader.readLine();
                            }
                            String parts[] = line.split(";");
                            if (parts.length > 1) {
                                int size = 0;
                                if (parts.length > 2) {
                                    Float tmp = GeoUtils.parseFloat(parts[2]);
                                    // The size is rounded to a whole number, so "3.6" gives 4;
                                    // without a third field the size is 0.
                                    size = Math.round(tmp);
                                }
                                SignSymbol notice = new SignSymbol(parts[0], parts[1], size);
                                notices.insert(notice.offsetX, notice.offsetY, notice);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                reader.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }
    

    /**
     * Takes every drawn marker, notice overlay, polyline and polygon off the map, then starts
     * empty lists for the next update.
     */
    public void clearOverlays() {

        if (Route.isActive()) {

            if (this.markers != null) {
                for (Iterator iterator = this.markers.iterator(); iterator.hasNext(); ) {
                    Marker mark = (Marker) iterator.next();
                    if (mark != null) {
                        // Markers are dropped from the activity's marker manager as well as from
                        // the map.
                        getActivity().markerManager.remove(mark);
                        mark.remove();
                    }
                }
            }
            // Notice overlays are removed by clearing their whole target in one call.
            getActivity().noticeTarget.clear();
            if (routeOverlays != null) {
                for (Iterator iterator = this.routeOverlays.iterator(); iterator.hasNext(); ) {
                    Polyline rout = (Polyline) iterator.next();
                    if (rout != null) {
                        rout.remove();
                    }
                }
            }
            if (this.polygons != null) {
                for (Iterator iterator = this.polygons.iterator(); iterator.hasNext(); ) {
                    Polygon poly = (Polygon) iterator.next();
                    if (poly != null) {
                        poly.remove();
                    }
                }
            }

            // New lists are created instead of clearing the old ones, which also creates the lists
            // on the first call.
            markers = new ArrayList();
            routeOverlays = new ArrayList();
            polygons = new ArrayList();
            noticeOverlays = new ArrayList();
        }
    }

    /**
     * Layers not yet shown appear once zoom is above the threshold and they overlap the area.
     * Shown layers disappear when zoom falls to the threshold or below, or when they no longer
     * overlap.
     */
    private void updateKmlLayers(final LatLngBounds bounds, final float zoom) {

        try {
            if (Route.isActive() && ((MainActivity) Route.activityRef.get()).kmlOverlays != null && !((MainActivity) Route.activityRef.get()).kmlOverlays.isEmpty()) {

                for (Iterator iterator = ((MainActivity) Route.activityRef.get()).kmlOverlays.iterator(); iterator.hasNext(); ) {
                    KmlLayer layer = (KmlLayer) iterator.next();
                    if ((!layer.isReady()) && zoom > zoomThreshold) {
                        if (boundsIntersect(bounds, layer.bounds)) {
                            setKmlVisible(layer, true);
                        }
                    } else if (layer.isReady() && (zoom <= zoomThreshold || !boundsIntersect(bounds, layer.bounds))) {
                        setKmlVisible(layer, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
