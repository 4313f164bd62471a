/*
 * Models one waterway bridge as a map cluster item. The constructor turns a row of string fields
 * into typed values, and the cluster manager then reads its position, title and snippet to draw
 * and describe the marker. getTitle and getSnippet both work out clearance in centimetres from the
 * bridge height minus the boat height and height offset in MyBoat. Activity access goes through a
 * static weak reference set by updateActivity; while that is unset or cleared, showMarker and
 * cluster return without effect.
 */
package de.valrovan.navship.progressing;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.routing.WayPoint;
import de.valrovan.navship.settings.MyBoat;

import java.lang.ref.WeakReference;

public class Bridge implements ClusterItem {
    /**
     * Shared by all bridges and held weakly, so a destroyed activity can be collected, after which
     * isValidInstance turns false.
     */
    private static WeakReference<MainActivity> mainActivity;
    public String name;
    public String type;
    public String fee;
    public String description;
    public String openingHours;
    public String passageTime;
    public String image;
    /**
     * Metres. -1 marks an unknown or unparsable height, and showMarker, getTitle and getSnippet
     * branch on its sign.
     */
    public double maxHeight;
    public double maxWidth;
    public boolean isDrawBridge;
    public WayPoint assignedWayPoint;
    public LatLng originCoordinates;

    public static void updateActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    /**
     * Strips every lowercase m, not only a trailing unit, so "4.5 m" becomes "4.5"; any other
     * leftover text makes the later parse fail and yields -1.
     */
    private String removeAppendixMetersIfPossible(String value) {
        return value.replace("m", "").trim();
    }

    /**
     * params is positional: 0 latitude, 1 longitude, 2 height, 3 width, then name, type, fee,
     * opening hours, description, passage time and image at 4 to 10. Missing coordinates default
     * to "0".
     */
    public Bridge(String[] params, WayPoint wayPoint) {
        String lat = (params.length > 0) ? params[0] : "0", lon = (params.length > 1) ? params[1] : "0";
        String maxHeightStr = removeAppendixMetersIfPossible(WayPoint.getCleanProperty(params, 2));
        String maxWidthStr = removeAppendixMetersIfPossible(WayPoint.getCleanProperty(params, 3));
        String name = WayPoint.getCleanProperty(params, 4), type = WayPoint.getCleanProperty(params, 5), feeS = WayPoint.getCleanProperty(params, 6), openingHours = WayPoint.getCleanProperty(params, 7), desc = WayPoint.getCleanProperty(params, 8), passageTime = WayPoint.getCleanProperty(params, 9), image = WayPoint.getCleanProperty(params, 10);
        this.name = name;

        try {
            maxHeight = !maxHeightStr.isEmpty() ? Double.parseDouble(maxHeightStr) : -1.0D;
        } catch (Exception ex) {
            maxHeight = -1.0d;
        }

        try {
            maxWidth = !maxWidthStr.isEmpty() ? Double.parseDouble(maxWidthStr) : -1.0D;
        } catch (Exception ex) {
            maxWidth = -1.0d;
        }

        this.type = type;
        this.fee = feeS;
        this.openingHours = openingHours;
        this.passageTime = passageTime;
        this.image = image;
        this.description = desc;
        // Any type other than "fixed", in any case and including an empty one, counts as a
        // drawbridge.
        this.isDrawBridge = !type.equalsIgnoreCase("fixed");
        assignedWayPoint = wayPoint;

        // Parsed last and without a catch, so a non-numeric latitude or longitude throws
        // NumberFormatException out of the constructor.
        originCoordinates = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
    }

    public void showMarker(boolean show) {
        //noinspection ConstantConditions
        @SuppressWarnings("CodeBlock2Expr") final Bridge self = this;
        if (isValidInstance() && getInstance().bridgeCluster != null) {
            getInstance().runOnUiThread(() -> {
                // Fixed bridges with unknown height are never added, so they get no marker.
                if (isDrawBridge || maxHeight > 0) {
                    if (show) {
                        // updateItem returns false when the item is not yet in the cluster, which
                        // is the cue to add it; repeated show calls therefore do not add
                        // duplicates.
                        @SuppressWarnings("ConstantConditions") boolean itemExists = getInstance().bridgeCluster.updateItem(self);
                        if (!itemExists) {
                            getInstance().bridgeCluster.addItem(self);
                        }
                    } else {
                        // Hiding clears every item in the cluster, not only this bridge.
                        getInstance().bridgeCluster.clearItems();
                    }
                }
            });
        }
    }

    public static void cluster() { // called from WayPoint
        if (isValidInstance() && getInstance().bridgeCluster != null) {
            getInstance().bridgeCluster.cluster();
        }
    }

    // ########## CLUSTER FUNCTIONS

    @Override
    public LatLng getPosition() {
        return originCoordinates;
    }

    @Override
    public String getTitle() {
        // Clearance in centimetres. For example, 4.0 m gives 400, and if HEIGHT_OFFSET plus HEIGHT
        // total 250 this leaves 150, which picks height_safe2 below. Under 100 is critical, under
        // 250 is safe2, and anything else is safe. An unknown height of -1 starts from -100.
        int clearance = (int) Math.round(maxHeight * 100) - MyBoat.HEIGHT_OFFSET - MyBoat.HEIGHT;

        // Builds semicolon-separated key=value pairs with title last; each value passes through
        // cleanMarkerTitle first.
        String title = "";
        if (isDrawBridge) {
            title += "resource=" + R.drawable.drawbridge + ";";
        } else {
            // construct title for cluster manager
            title += "resource=" + ((clearance < 100) ? R.drawable.height_critical : ((clearance < 250) ? R.drawable.height_safe2 : R.drawable.height_safe)) + ";";
        }
        if (image != null && image.length() > 5) {
            title += "image=" + MarkerProgressing.cleanMarkerTitle(image) + ";";
        }
        title += "river=" + MarkerProgressing.cleanMarkerTitle(assignedWayPoint.getRoute().getRouteName()) + ";";

        return title + "title=" + MarkerProgressing.cleanMarkerTitle(getName());
    }

    public String getName() {
        return (isValidInstance())
                ? ((name != null && !name.isEmpty()) ? name : getInstance().getResources().getString(R.string.bridge))
                : ((name != null && !name.isEmpty()) ? name : "");
    }

    @Override
    public String getSnippet() {
        Resources res = getInstance().getResources();

        String clearance = MyBoat.useMetricFromM(maxHeight);
        String clearanceWidth = maxWidth > 0 ? getInstance().getResources().getString(R.string.bridgeWidth) + ": " + MyBoat.useMetricFromM(maxWidth) + "\r\n" : "";

        if (maxHeight < 0) {
            clearance = getInstance().getResources().getString(R.string.unknown);
        }
        String append = getInstance().getResources().getString(R.string.height) + ": " + clearance + "\r\n";
        if (isDrawBridge) {
            if (maxHeight > 0) {
                append = getInstance().getResources().getString(R.string.drawbridge) + " - " + getInstance().getResources().getString(R.string.drawbridgeClosed) + ": " + MyBoat.useMetricFromM(maxHeight) + "\r\n";
            } else {
                append = getInstance().getResources().getString(R.string.drawbridge) + "\r\n";
            }
        }
        String details = WayPoint.appendNotNullProperty(clearanceWidth, description);
        details = WayPoint.appendNotNullProperty(details, res.getString(R.string.fee), fee);
        details = WayPoint.appendNotNullProperty(details, res.getString(R.string.openingHours), openingHours);
        details = WayPoint.appendNotNullProperty(details, res.getString(R.string.passageTime), passageTime);

        if (isDrawBridge) {
            return append + details;
        } else {
            // Uses the same centimetre clearance as getTitle. For example, 5.2 m with 300 cm of
            // offset and boat height gives 220, shown as 2.2 m free height. Zero or less gets the
            // critical text, and an unknown height gets the might-be-critical text.
            int cleanHeight = (int) Math.round(maxHeight * 100) - MyBoat.HEIGHT_OFFSET - MyBoat.HEIGHT;
            if (cleanHeight > 0) {
                append += getInstance().getResources().getString(R.string.freeHeight) + ": " + MyBoat.useMetricFromM(((double) cleanHeight) / 100.0D) + "\r\n" + details;
            } else if (maxHeight < 0) {
                append += getInstance().getResources().getString(R.string.criticalHeightMight) + "\r\n" + details;
            } else {
                append += getInstance().getResources().getString(R.string.criticalHeight) + "\r\n" + details;
            }
            return append;
        }
    }

    @Override
    public Float getZIndex() {
        return null;
    }
}
