/*
 * Turns one row of string fields into a clustered map item, and keeps a static weak link to
 * MainActivity that supplies string resources and the floodgateLayer. The constructor chooses the
 * field layout by kind. getTitle packs icon ids and optional attributes into "key=value;"
 * segments, and getSnippet builds multi-line popup text. Methods that need the activity return
 * plain or empty output, or do nothing, until setActivity has been called and while that activity
 * is still reachable.
 */
package app.map2;

import com.google.maps.android.clustering.ClusterItem;
import com.google.android.gms.maps.model.Marker;
import app.map.MapStyles;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;

public class HarborMarker implements ClusterItem {
    /**
     * Held weakly so this static field does not keep the activity alive; it is null until
     * setActivity runs, which is why reads go through isActivityAlive first.
     */
    private static WeakReference activityRef;

    /**
     * description, openingHours, durationMinutes and website start as "" because only the non-"L"
     * branch assigns them; for "L" rows image stays null.
     */
    private String description = "";
    private String remarks;
    private String openingHours = "";
    private String durationMinutes = "";
    private String phone;
    private String website = "";
    private String address;
    private String image;

    /**
     * Set by setAddress when it receives no usable address; a later valid address does not reset
     * it.
     */
    private boolean noAddress = false;

    public LatLng position;

    public HarborMarker(String[] data, String kind) {

        // Missing coordinates fall back to "0", so an empty array gives position 0,0; a
        // non-numeric value makes parseDouble throw out of the constructor.
        String lat = data.length > 0 ? data[0] : "0";
        String lon = data.length > 1 ? data[1] : "0";

        position = new LatLng(Double.parseDouble(lat),
                Double.parseDouble(lon));

        // Index 2 holds the address in both layouts.
        address = NavPoint.stripHtmlAt(data, 2);

        // equalsIgnoreCase means "l" also selects the short layout (phone and remarks at 3 and 4);
        // any other kind reads indexes 3 to 9.
        if (kind.equalsIgnoreCase("L")) {
            phone = NavPoint.stripHtmlAt(data, 3);
            remarks = NavPoint.stripHtmlAt(data, 4);
        } else {
            description = NavPoint.stripHtmlAt(data, 3);
            openingHours = NavPoint.stripHtmlAt(data, 4);
            durationMinutes = NavPoint.stripHtmlAt(data, 5);
            phone = NavPoint.stripHtmlAt(data, 6);
            remarks = NavPoint.stripHtmlAt(data, 7);
            website = NavPoint.stripHtmlAt(data, 8);
            image = NavPoint.stripHtmlAt(data, 9);
        }
    }

    public static void refreshMarkers() {

        if (isActivityAlive() && getActivity().floodgateLayer != null) {

            getActivity().floodgateLayer.refresh();
        }
    }
    private static MainActivity getActivity() {
        return (MainActivity)activityRef.get();
    }

    private static boolean isActivityAlive() {
        if (activityRef != null && activityRef.get() != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: when the title already contains the R.string.schleuse text in any letter case, it
     * is returned unchanged; otherwise that text and a space are put in front. Without a live
     * activity the title is returned as is.
     */
    private static String prefixTitle(String title) {
        if (isActivityAlive()) {
            Resources resources = getActivity().getResources();
            if (title.toLowerCase().contains(resources.getString(R.string.schleuse).toLowerCase())) {
                return title;
            } else {
                return resources.getString(R.string.schleuse) + " " + title;
            }
        } else {
            return title;
        }
    }

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    @Override
    public String getSnippet() {
        // Stays empty when the activity is gone, so the snippet is then "".
        String descriptionString = "";

        if (isActivityAlive()) {
            if (this.description != null && !this.description.isEmpty()) {
                descriptionString = this.description + "\n";
            }

            Resources resources = getActivity().getResources();

            // getPhone and getRemarks turn a "-" placeholder into "" inside the field, so a dash
            // counts as missing and the kein_telefon or keine_bemerkung text is shown.
            String phone = getPhone();
            if (phone != null && !phone.isEmpty()) {
                descriptionString += getActivity().getResources()
                    .getString(R.string.tel) + ": " + phone + "\n";
            } else {
                descriptionString += resources.getString(R.string.kein_telefon) + "\n";
            }

            if (this.durationMinutes != null && !this.durationMinutes.isEmpty()) {
                // Example: durationMinutes "30" adds the durationInMinutes text followed by ": 30
                // min".
                descriptionString += resources.getString(R.string.durationInMinutes) + ": " +
                    this.durationMinutes + " min\n";
            }

            String remarks = getRemarks();
            if (remarks != null && !remarks.isEmpty()) {
                descriptionString += getActivity()
                    .getResources()
                    .getString(R.string.bemerkung) + ": " + remarks;
            } else {
                descriptionString += getActivity().getResources().getString(R.string.keine_bemerkung);
            }
        }

        // trim drops the trailing newline when the last line added ends with one.
        return descriptionString.trim();
    }


    /**
     * Overwrites the field on the first call, so every later call also returns "".
     */
    public String getRemarks() {
        if (remarks.equals("-")) {
            remarks = "";
        }

        return remarks;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public LatLng getPosition() {

        return position;
    }

    @Override
    public String getTitle() {
        // The title segment is appended last, so it is the only value without a trailing ';'.
        String attr = "resource=" + R.drawable.floodgate + ";"; // resource id
        attr += "big=" + R.drawable.floodgate_big + ";";       // big resource id

        // The length check keeps short placeholders out: "-" has length 1 and adds no website
        // segment.
        if (website != null && website.length() > 5) {
            attr += "website=" + MapStyles.sanitize(website) + ";";
        }
        if (openingHours != null && openingHours.length() > 5) {
            attr += "openinghours=" + MapStyles.sanitize(openingHours) + ";";
        }
        if (image != null && image.length() > 5) {
            attr += "image=" + MapStyles.sanitize(image) + ";";
        }

        attr += "title=" + prefixTitle(getAddress());

        return attr;
    }

    public String getPhone() {
        if (phone.equals("-")) {
            phone = "";
        }

        return phone;
    }

    boolean hasAddress() {
        // A "-" address counts as missing, just as setAddress treats it.
        return !this.address.isEmpty() && !this.address.equals("-");
    }

    public boolean isNoAddress() {
        return this.noAddress;
    }

    public void setNoAddress(boolean ex) { this.noAddress = ex; }

    public void setAddress(String address, Context context) {

        // A null value, the literal "null" in any case, or "-" all become "" and set noAddress.
        if (address != null &&
            !address.equalsIgnoreCase("null") &&
            !address.equals("-")) {
            this.address = address;
        } else {
            this.address = "";
            this.noAddress = true;
        }

        if (context != null && isActivityAlive() && getActivity().floodgateLayer != null) {
            // Matches the marker by exact double equality of both coordinates, and break retitles
            // only the first match.
            for (Marker floodgate : getActivity().floodgateLayer.getMarkerCollection().getMarkers()) {
                if (floodgate.getPosition().longitude == position.longitude
                    && floodgate.getPosition().latitude == position.latitude) {
                    if (this.noAddress) {
                        // In this branch this.address is "", so the title is the schleuse and
                        // weitere texts followed by a space.
                        floodgate.setTitle(context.getResources().getString(R.string.schleuse) +
                            " " + context.getResources().getString(R.string.weitere) + " " + this.address);
                    } else {
                        floodgate.setTitle(context.getResources().getString(R.string.schleuse) + " " + address);
                    }
                    break;
                }
            }
        }
    }

    public void setOnMap(boolean onMap) {
        if (isActivityAlive() && getActivity().floodgateLayer != null) {

            final HarborMarker harbor = this;
            // The layer is changed inside the UI-thread runnable, which fetches the activity again
            // when it runs.
            getActivity().runOnUiThread(() -> {
                if (onMap) {
                    // The contains check stops a second add of the same item.
                    if (!getActivity().floodgateLayer.contains(harbor)) {
                        getActivity().floodgateLayer.addItem(harbor);
                    }
                } else {
                    // Passing false clears every item in the layer, not only this one.
                    getActivity().floodgateLayer.clearItems();
                }
            });
        }
    }
}
