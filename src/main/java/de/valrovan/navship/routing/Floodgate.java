/*
 * Holds one lock or floodgate parsed from a string array and exposes it as a ClusterItem whose
 * title and snippet feed its map marker. The constructor reads coordinates from the first two
 * fields and picks one of two field layouts by type. A static weak activity reference, set through
 * updateActivity, gives access to resources and to the activity's floodgateCluster. setName,
 * showMarker and cluster skip their cluster work, and the text builders skip resource lookups,
 * while that reference is unset or cleared. Items are added or cleared via showMarker and appear
 * on the map once cluster is called.
 */
package de.valrovan.navship.routing;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.progressing.MarkerProgressing;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * This class describes the navigation relevant parts of a Floodgate
 */
public class Floodgate implements ClusterItem {

    /**
     * Public and used directly as the marker position; setName matches markers against it by exact
     * equality.
     */
    public LatLng originCoordinates;
    private String name = "";
    private String number = "";
    private String channel = "";
    private String description = "";
    private String opening_hours = "";
    private String passage_time = "";
    private String website = "";
    /**
     * Set when setName receives "-", which makes the marker title put the R.string.at text before
     * the name.
     */
    private boolean approx = false;
    private String image;
    /**
     * Shared by all floodgates; held weakly so a finished activity can be collected.
     */
    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(final MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    private static boolean isValidInstance() {
        return (mainActivity != null && mainActivity.get() != null);
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    /**
     * Constructor of Floodgate
     */
    public Floodgate(final String[] gate, final String type) {
        // Missing coordinate fields default to "0", which gives latitude or longitude 0;
        // non-numeric text makes parseDouble throw NumberFormatException.
        String gatelat = "0";
        String gatelon = "0";
        if (gate.length > 0) {
            gatelat = gate[0];
        }
        if (gate.length > 1) {
            gatelon = gate[1];
        }
        this.originCoordinates = new LatLng(Double.parseDouble(gatelat), Double.parseDouble(gatelon));
        this.name = WayPoint.getCleanProperty(gate, 2);
        // Type "L", in any case, uses a short layout with the number at index 3 and the channel at
        // 4. Any other type reads description, opening hours, passage time, number, channel,
        // website and image from indexes 3 to 9.
        if (type.equalsIgnoreCase("L")) {
            this.number = WayPoint.getCleanProperty(gate, 3);
            this.channel = WayPoint.getCleanProperty(gate, 4);
        } else {
            this.description = WayPoint.getCleanProperty(gate, 3);
            this.opening_hours = WayPoint.getCleanProperty(gate, 4);
            this.passage_time = WayPoint.getCleanProperty(gate, 5);
            this.number = WayPoint.getCleanProperty(gate, 6);
            this.channel = WayPoint.getCleanProperty(gate, 7);
            this.website = WayPoint.getCleanProperty(gate, 8);
            this.image = WayPoint.getCleanProperty(gate, 9);
        }
    }

    public boolean isApprox() {
        return this.approx;
    }

    public void setApprox(final boolean value) {
        this.approx = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name, Context context) {
        // "-" means no proper name, so the stored name is cleared and the gate is marked
        // approximate; a later real name does not reset approx.
        if (name.equals("-")) {
            this.name = "";
            this.approx = true;
        } else {
            this.name = name;
        }
        // Without a context, or without a live activity that has a cluster, only the fields change
        // and no marker title is touched.
        if (context != null && isValidInstance() && getInstance().floodgateCluster != null) {
            Collection<Marker> markerCollection = getInstance().floodgateCluster.getClusterMarkerCollection().getMarkers();
            for (final Marker marker : markerCollection) {
                // Compares doubles exactly, so only a marker at this very position is retitled,
                // and the loop stops after the first match.
                if (marker.getPosition().longitude == this.originCoordinates.longitude && marker.getPosition().latitude == this.originCoordinates.latitude) {
                    if (this.approx) {
                        marker.setTitle(context.getResources().getString(R.string.schleuse) + " " + context.getResources().getString(R.string.at) + " " + name);
                    } else {
                        marker.setTitle(context.getResources().getString(R.string.schleuse) + " " + name);
                    }
                    break;
                }
            }
        }
    }

    public String getNumber() {
        // Turns the "-" placeholder into an empty string when read, changing the stored field, so
        // later checks see an empty number.
        if (this.number.equals("-")) {
            this.number = "";
        }
        return this.number;
    }

    public String getChannel() {
        if (this.channel.equals("-")) {
            this.channel = "";
        }
        return this.channel;
    }

    public void setNumber(final String value) {
        this.number = value;
    }

    public void setChannel(final String value) {
        this.channel = value;
    }


    /**
     * False for an empty name and for the "-" placeholder.
     */
    boolean hasLocationName() {
        return (!this.name.isEmpty()) && (!this.name.equals("-"));
    }

    /**
     * Adds or updates this floodgate in the cluster, or clears all cluster items when hidden
     */
    public void showMarker(final boolean visibility) {
        if (isValidInstance() && getInstance().floodgateCluster != null) {
            final Floodgate finalGate = this;
            // The change is posted to the UI thread, so it runs after this method has returned.
            getInstance().runOnUiThread(() -> {
                if (visibility) {
                    // updateItem returns false when the item is not yet in the manager, and only
                    // then is it added, which keeps one entry per gate.
                    if (!getInstance().floodgateCluster.updateItem(finalGate)) {
                        getInstance().floodgateCluster.addItem(finalGate);
                    }
                } else {
                    getInstance().floodgateCluster.clearItems();
                }
            });
        }
    }

    /**
     * Reclusters so that earlier addItem, updateItem and clearItems calls show on the map.
     */
    public static void cluster() {
        if (isValidInstance() && getInstance().floodgateCluster != null) {
            getInstance().floodgateCluster.cluster();
        }
    }

    @Override
    public LatLng getPosition() {
        return this.originCoordinates;
    }

    private static String lockNameTransformed(final String name) {
        if (isValidInstance()) {
            Resources myResources = getInstance().getResources();
            // A name that already contains the R.string.schleuse text, in any case, is returned
            // unchanged. Otherwise that text and a space are put in front, so "Koblenz" becomes
            // that text followed by " Koblenz".
            if (name.toLowerCase().contains(myResources.getString(R.string.schleuse).toLowerCase())) {
                return name;
            }
            return myResources.getString(R.string.schleuse) + " " + name;
        }
        return name;
    }

    @Override
    public String getTitle() {
        // Packs a semicolon-separated key=value string: a fixed resource entry, then an image
        // entry passed through MarkerProgressing.cleanMarkerTitle only when the image text is
        // longer than five characters, then the transformed name.
        return ((this.image != null && this.image.length() > 5) ? "resource=2131230994" + ";image=" + MarkerProgressing.cleanMarkerTitle(this.image) + ";" : "resource=2131230994" + ";") + "title=" + lockNameTransformed(this.getName());
    }

    @Override
    public String getSnippet() {
        // Builds newline-separated lines in a fixed order: description if present, number or the
        // no-number text, opening hours, passage time in minutes, website, and finally channel or
        // the no-channel text with no trailing newline. The result is empty without a live
        // activity.
        String str = "";
        if (isValidInstance()) {
            if (!this.description.isEmpty()) {
                str = this.description + "\n";
            }
            Resources myResources = getInstance().getResources();
            // getNumber also turns "-" into empty, so a "-" number gives the no-number line.
            if (this.getNumber().isEmpty()) {
                str = str + myResources.getString(R.string.no_number) + "\n";
            } else {
                str = str + getInstance().getResources().getString(R.string.number) + ": " + this.getNumber() + "\n";
            }
            if (!this.opening_hours.isEmpty()) {
                str = str + myResources.getString(R.string.openingHours) + ": " + this.opening_hours + "\n";
            }
            if (!this.passage_time.isEmpty()) {
                str = str + myResources.getString(R.string.passageTime) + ": " + this.passage_time + " min\n";
            }
            if (!this.website.isEmpty()) {
                str = str + myResources.getString(R.string.website) + ": " + this.website + " \n";
            }
            if (this.getChannel().isEmpty()) {
                str = str + getInstance().getResources().getString(R.string.no_channel);
            } else {
                str = str + getInstance().getResources().getString(R.string.channel) + ": " + this.getChannel();
            }
        }
        return str;
    }

    @Override
    public Float getZIndex() {
        // Null leaves the z-index unspecified for the clustering library.
        return null;
    }
}
