package de.valrovan.navship.progressing;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.routing.WayPoint;

import java.lang.ref.WeakReference;

/**
 * Container for BerthingPlace objects.
 */
public class Berth implements ClusterItem {
    /**
     * Must be non-null and have a route, because getTitle reads the route name.
     */
    public WayPoint assignedWayPoint;
    public LatLng originCoordinates;
    public String name;
    public String category;
    public String image;
    public String status;
    public String additional;
    public String phone;

    private static WeakReference<MainActivity> mainActivity;

    /**
     * This safes the last state of the activity. Only need to be called once and after any restart
     * or resume event of the activity.
     * @param activity The last updated or instantiated activity
     */
    public static void updateActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    /**
     * Check if a non null have been referenced and further if the mainactivity is running and
     * otherwise returns whether the instance is null.
     * @return boolean whether activity is null or not
     */
    private static boolean isValidInstance() {
        return (mainActivity != null && mainActivity.get() != null);
    }

    /**
     * Get activity instance or null.
     * @return MainActivity or null
     */
    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    /**
     * Create an container to handle an BerthingPlace to show on map.
     *
     * @param lineArr        fields of the berth entry
     */
    public Berth(String[] lineArr, WayPoint assignedWayPoint) {
        // Missing coordinate fields default to "0". Non-numeric text makes the parse below throw
        // NumberFormatException.
        String latitude = lineArr.length > 0 ? lineArr[0] : "0";
        String longitude = lineArr.length > 1 ? lineArr[1] : "0";
        // Field order: name, additional, category, phone, image, status at indexes 2 to 7.
        this.name = WayPoint.getCleanProperty(lineArr, 2);
        this.additional = WayPoint.getCleanProperty(lineArr, 3);
        this.category = WayPoint.getCleanProperty(lineArr, 4);
        this.phone = WayPoint.getCleanProperty(lineArr, 5);
        this.image = WayPoint.getCleanProperty(lineArr, 6);
        this.status = WayPoint.getCleanProperty(lineArr, 7);
        this.assignedWayPoint = assignedWayPoint;

        originCoordinates = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    public boolean isPrivate() {
        // The match is case-insensitive; a null status is not private.
        return this.status!=null && this.status.equalsIgnoreCase("private");
    }

    /**
     * Hide or show the berth marker. Remove it to clean the map markers.
     *
     * @param show determines if marker could be shown
     */
    public void showMarker(boolean show) {
        // Nothing happens without a live activity or berth cluster. Cluster changes are posted to
        // the UI thread.
        if (isValidInstance() && getInstance().berthCluster != null) {
            Berth berth = this;
            getInstance().runOnUiThread(() -> {
                if (show) {
                    // If this berth is not in the cluster yet, updateItem returns false and it is
                    // added, so a berth is never added twice.
                    if(!getInstance().berthCluster.updateItem(berth)) {
                        getInstance().berthCluster.addItem(berth);
                    }
                } else {
                    // Hiding removes every berth from the cluster, not just this one.
                    getInstance().berthCluster.clearItems();
                }
            });
        }
    }

    public static void cluster() {
        // Nothing happens without a live activity or berth cluster.
        if (isValidInstance() && getInstance().berthCluster != null) {
            getInstance().berthCluster.cluster();
        }
    }

    @Override
    public LatLng getPosition() {
        return originCoordinates;
    }

    /**
     * Retrieves the berths title as string for the cluster renderer.
     * @return string concatenated title for berth content
     */
    @Override
    public String getTitle() {
        // The title is a ";"-separated key=value list read by the cluster renderer, e.g.
        // "resource=<id>;river=Main;title=Berth". Values pass through cleanMarkerTitle.
        String concat = "resource="+(isPrivate()?R.drawable.berth_private:R.drawable.berth)+";";
        // The image is only included when longer than 5 characters.
        if (image!=null && image.length()>5) {
            concat += "image=" + MarkerProgressing.cleanMarkerTitle(image) + ";";
        }
        concat += "river=" + MarkerProgressing.cleanMarkerTitle(assignedWayPoint.getRoute().getRouteName()) + ";";
        concat += "title=" + MarkerProgressing.cleanMarkerTitle(getName());
        return concat;
    }

    /**
     * Gets the name of this berth.
     * @return name
     */
    public String getName() {
        if (isValidInstance()) {
            // A null or empty name falls back to the localized berth label, or to "" without an
            // activity.
            if (name == null || name.isEmpty()) {
                return getInstance().getResources().getString(R.string.berth);
            }
        } else if (name == null || name.isEmpty()) {
            return "";
        }
        return name;
    }

    /**
     * Returns human readable and translated berth category.
     * @return String berth category
     */
    private String getTranslatedBerthCategory() {
        if (isValidInstance()) {
            Resources res = getInstance().getResources();
            String cat = category;
            // Only the first two "_" parts are compared, e.g. "visitor_berth_x" matches
            // visitor_berth. A single part such as "stop" is kept whole.
            String[] nCat = cat.split("_");
            if (nCat.length >= 2) {
                cat = nCat[0]+"_"+nCat[1];
            }
            if (cat.equalsIgnoreCase("berthing_marked")) {
                return res.getString(R.string.berthing_marked);
            } else if (cat.equalsIgnoreCase("no_mooring")) {
                return res.getString(R.string.no_mooring);
            } else if (cat.equalsIgnoreCase("visitor_berth")) {
                return res.getString(R.string.visitor_berth);
            } else if (cat.equalsIgnoreCase("berthing_unmarked")) {
                return res.getString(R.string.berthing_unmarked);
            } else if (cat.equalsIgnoreCase("no_anchoring")) {
                return res.getString(R.string.no_anchoring);
            } else if (cat.equalsIgnoreCase("berthing_permitted")) {
                return res.getString(R.string.berthing_permitted);
            } else if (cat.equalsIgnoreCase("stop")) {
                return res.getString(R.string.stop);
            } else if (cat.equalsIgnoreCase("sport_craft")) {
                return res.getString(R.string.sport_craft);
            } else {
                // Unknown categories show the raw, unshortened category in parentheses after the
                // generic label.
                String category = "";
                if (!this.category.isEmpty()) {
                    category = " (" + this.category + ")";
                }
                return res.getString(R.string.berthUnknown) + category;
            }
        } else {
            return "";
        }
    }

    /**
     * Retrieves the markers snippet.
     * @return string concatenated snippet for berth snippet
     */
    @Override
    public String getSnippet() {
        String content = "";
        if (isValidInstance()) {
            Resources res = getInstance().getResources();
            // The untitled additional text comes first, then the labelled type, phone and status.
            content = WayPoint.appendNotNullProperty(content, additional);
            content = WayPoint.appendNotNullProperty(content, res.getString(R.string.type), getTranslatedBerthCategory());
            content = WayPoint.appendNotNullProperty(content, res.getString(R.string.phone), phone);
            content = WayPoint.appendNotNullProperty(content, res.getString(R.string.status), status);
            // Returns the localized no-info text when nothing was appended. Without an activity
            // the snippet stays "".
            if (content.isEmpty()) {
                content = res.getString(R.string.noinfo);
            }
        }
        return content;
    }

    /**
     * No zIndex.
     * @return null
     */
    @Override
    public Float getZIndex() {
        return null;
    }
}
