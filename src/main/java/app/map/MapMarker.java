/*
 * Map marker built from one row of string fields plus a NavPoint, and handed to the clustering
 * library through ClusterItem. The constructor parses the row into depth, height, label, type and
 * text fields. getTitle packs icon resources and extras into a semicolon-separated key=value
 * string, and getSnippet builds a multi-line description; both measure the depth against the boat
 * margins in MyBoat. A static weak reference to MainActivity, set through setActivity, supplies
 * string resources and the bridgeLayer used for refresh and selection.
 */
package app.map;

import com.google.maps.android.clustering.ClusterItem;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

import app.map2.NavPoint;
import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.MyBoat;

import java.lang.ref.WeakReference;

public class MapMarker implements ClusterItem {

    /**
     * depth and height are -1 when their field is missing or cannot be parsed.
     */
    public double depth, height;
    public String label, type, extra, openingHours, info, image, description;
    public LatLng position;
    public boolean movable;
    public NavPoint navData;

    private static WeakReference<MainActivity> activityRef = null;

    public static void setActivity(MainActivity activity) { activityRef = new WeakReference<>(activity);
    }

    private static boolean isActivityAlive() {
        return (activityRef != null && activityRef.get() != null);
    }

    private static MainActivity getActivity() {
        return activityRef.get();
    }

    public static void refreshOverlay() {
        if (isActivityAlive() && getActivity().bridgeLayer != null) getActivity().bridgeLayer.refresh();
    }

    /**
     * arr is read by position: 0 latitude, 1 longitude, 2 depth, 3 height, 4 label, 5 type, 6
     * extra, 7 opening hours, 8 description, 9 info, 10 image. A missing latitude or longitude
     * defaults to 0. A non-numeric one throws, because that parse is not caught.
     */
    public MapMarker(String arr[], NavPoint data) {

        String sLat  = "0", sLon = "0", sDepth = "", sHeight = "", sLabel = "", sType = "", sExtra = "", sOpeningHours = "", sInfo = "", sDescription = "", sImage = "";
        if (arr.length > 0) sLat = arr[0];
        if (arr.length > 1) sLon = arr[1];
        sDepth = stripUnit(NavPoint.stripHtmlAt(arr, 2));
        sHeight = stripUnit(NavPoint.stripHtmlAt(arr, 3));
        sLabel = NavPoint.stripHtmlAt(arr, 4);
        sType = NavPoint.stripHtmlAt(arr, 5);
        sExtra = NavPoint.stripHtmlAt(arr, 6);
        sOpeningHours = NavPoint.stripHtmlAt(arr, 7);
        sDescription = NavPoint.stripHtmlAt(arr, 8);
        sInfo = NavPoint.stripHtmlAt(arr, 9);
        sImage = NavPoint.stripHtmlAt(arr, 10);

        label = sLabel;
        try {
            depth = (!sDepth.isEmpty() ? Double.parseDouble(sDepth) : -1);
        } catch (Exception e) {
            depth = -1;
        }

        try {
            height = (!sHeight.isEmpty() ? Double.parseDouble(sHeight) : -1);
        } catch (Exception e) {
            height = -1;
        }

        type = sType;
        extra = sExtra;
        openingHours = sOpeningHours;
        info = sInfo;
        image = sImage;
        description = sDescription;
        // Any non-empty type other than "fixed", in any case, makes the marker movable. An empty
        // type leaves it not movable.
        movable = !sType.equalsIgnoreCase("fixed") && !sType.isEmpty();
        navData = data;

        position = new LatLng(Double.parseDouble(sLat), Double.parseDouble(sLon));
    }

    /**
     * Removes every letter m, not only a trailing unit, so "3.5 m" becomes "3.5".
     */
    private String stripUnit(String s){
        return s.replace("m", "").trim();
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    @Override
    public String getSnippet() {

        // Needs the activity to be set and alive, because resources are read from it directly. The
        // text is a header line, then the free height or a warning for markers that are not
        // movable, then clearance, description, extra and sources.
        Resources res = getActivity().getResources();

        String depthFirst = AppState.formatLength(depth);
        String depthText = depth < 0 ? getActivity().getResources().getString(R.string.noDepthValue) : depthFirst;
        String descriptionHeader = getActivity().getResources().getString(R.string.labelDescriptionDepth) + ": "+depthText+"\r\n";

        if (movable) {
            // For movable markers the header is replaced. When depth is positive it is shown under
            // the height label; otherwise only the fixed label appears.
            descriptionHeader = (depth > 0 ? getActivity().getResources().getString(R.string.labelFixed) + " - " + getActivity().getResources().getString(R.string.labelHeight)+": " + AppState.formatLength(depth)+"\r\n" : getActivity().getResources().getString(R.string.labelFixed)+"\r\n");
        }

        String heightText = (height > 0 ?
                getActivity().getResources().getString(R.string.labelClearance)+": "+ AppState.formatLength(height) + "\r\n"
                : "");

        heightText = NavPoint.appendText(heightText, description);
        heightText = NavPoint.joinTextWithLabel(heightText, res.getString(R.string.labelExtra), extra);
        heightText = NavPoint.joinTextWithLabel(heightText, res.getString(R.string.labelSources), info);

        if (!movable) {

            // depth is in metres and is turned into centimetres before heightOffset and boatHeight
            // are subtracted, so those two are used as centimetres. Depth 3.2 with a margin of 200
            // gives 120, shown as formatLength(1.2).
            int draftMargin = MyBoat.heightOffset + MyBoat.boatHeight;
            int freeDepth = (int) Math.round((depth * 100)) - draftMargin;

            if (freeDepth > 0) {
                descriptionHeader = (descriptionHeader + getActivity().getResources().getString(R.string.freeHeight) + ": "+ AppState.formatLength(freeDepth/100.0) + "\r\n"+heightText).trim();
            } else {
                // When the result is zero or below, a warning is shown instead: the no-depth text
                // when depth is missing (-1), the depth warning otherwise.
                String errText = (depth < 0 ? getActivity().getResources().getString(R.string.warningNoDepth) : getActivity().getResources().getString(R.string.warningDepth));
                descriptionHeader = (descriptionHeader + errText+"\r\n"+heightText).trim();
            }

        } else {
            descriptionHeader = (descriptionHeader + heightText).trim();
        }

        return descriptionHeader;
    }

    /**
     * Without a live activity, an empty label stays empty instead of becoming the untitled string.
     */
    public String getName() {

        if (isActivityAlive()) {
            return (label == null || label.isEmpty() ? getActivity().getResources().getString(R.string.markerUntitled) : label);
        } else {
            return (label == null || label.isEmpty() ? "" : label);
        }
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {

        // Builds a semicolon-separated key=value list. resource and big hold drawable ids, and the
        // image, openinghours, river and title values go through MapStyles.sanitize.
        String dIcon = "";
        int draftMargin = MyBoat.heightOffset + MyBoat.boatHeight;
        int freeDepth = (int) Math.round((depth * 100)) - draftMargin;

        if (movable) {

            dIcon += "resource=" + R.drawable.circle + ";" + "big=" + R.drawable.circlebig + ";";

        } else {

            int markerIconResource = R.drawable.markerfree;

            // Free depth under 100 uses the low icon, under 250 the medium one, and anything
            // higher the free one; depth 3.2 with margin 200 gives 120, which is medium. A missing
            // depth (-1) gives -100 minus the margin, so it always gets the low icon.
            if (freeDepth < 100) {
                markerIconResource = R.drawable.markerlow;
            } else if (freeDepth < 250) {
                markerIconResource = R.drawable.markermedium;
            }

            dIcon += "resource=" + markerIconResource + ";" + "big=" + R.drawable.markerbig + ";";
        }

        // Image and opening hours are added only when longer than 5 characters.
        if (image != null && image.length() > 5) {
            dIcon += "image=" + MapStyles.sanitize(image)+ ";";
        }

        if (openingHours != null && openingHours.length() > 5) {
            dIcon += "openinghours=" + MapStyles.sanitize(openingHours)+ ";";
        }

        // navData must be non-null here, because its node type supplies the river value.
        dIcon += "river=" + MapStyles.sanitize(navData.getNodeType().getDisplayName()) + ";";
        dIcon += "title=" + MapStyles.sanitize(getName());

        return dIcon;
    }

    public void setSelected(boolean selected) {
        if (isActivityAlive() && getActivity().bridgeLayer != null) {

            final MapMarker tempMarker = this;

            getActivity().runOnUiThread(() -> {

                // Runs on the UI thread. Selecting skips a marker that is already selected, and
                // deselecting clears the whole layer selection, not just this marker.
                if (selected == true) {
                    if (!getActivity().bridgeLayer.isSelected(tempMarker)) getActivity().bridgeLayer.select(tempMarker);
                } else {
                    getActivity().bridgeLayer.clearSelection();
                }
            });
        }
    }
}
