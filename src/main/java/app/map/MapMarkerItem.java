/*
 * Wraps one point record as a clustering item for Google Maps: the constructor reads latitude,
 * longitude and nine text fields by position from a string array, and getTitle packs the contact
 * fields into a ";"-separated key=value string. Every item shares one static weak reference to the
 * main activity, set through setActivity. That reference supplies string resources and lets items
 * refresh the activity's marinaLayer on the UI thread.
 */
package app.map;

import com.google.maps.android.clustering.ClusterItem;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;

import app.map2.NavPoint;

public class MapMarkerItem implements ClusterItem {
    public String title;
    public String address;
    public String postcode;
    public String town;
    public String openingHours;
    public String email;
    public String phone;
    public String website;
    public String image;
    public NavPoint owner;
    public LatLng position;

    /**
     * Array layout: 0 latitude, 1 longitude, 2 title, 3 address, 4 postcode, 5 town, 6 opening
     * hours, 7 email, 8 phone, 9 website, 10 image. Missing coordinates default to "0", and a
     * non-numeric one makes parseDouble throw out of the constructor.
     */
    public MapMarkerItem(String[] arr, NavPoint navPoint) {
        String lat = "0";
        String lon = "0";
        if (arr.length > 0) {
            lat = arr[0];
            if (arr.length > 1) {
                lon = arr[1];
            }
        }
        title = NavPoint.stripHtmlAt(arr, 2);
        address = NavPoint.stripHtmlAt(arr, 3);
        postcode = NavPoint.stripHtmlAt(arr, 4);
        town = NavPoint.stripHtmlAt(arr, 5);
        openingHours = NavPoint.stripHtmlAt(arr, 6);
        email = NavPoint.stripHtmlAt(arr, 7);
        phone = NavPoint.stripHtmlAt(arr, 8);
        website = NavPoint.stripHtmlAt(arr, 9);
        image = NavPoint.stripHtmlAt(arr, 10);
        owner = navPoint;
        position = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
    }

    /**
     * Shared by every item; held weakly so this static field does not keep the activity alive.
     */
    private static WeakReference activityRef;

    public static void refreshMarkers() {
        if (hasActivity() && getActivity().marinaLayer != null) {
            getActivity().marinaLayer.refresh();
        }
    }

    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    private static boolean hasActivity() {
        return MapMarkerItem.activityRef != null && MapMarkerItem.activityRef.get() != null;
    }

    public static void setActivity(MainActivity activity) {
        MapMarkerItem.activityRef = new WeakReference(activity);
    }

    @Override
    public Float getZIndex() {
        return null;
    }

    @Override
    public String getSnippet() {
        String snippet = "";
        // Unlike the other methods this skips hasActivity, so setActivity must already have been
        // called with an activity that is still alive.
        Resources res = getActivity().getResources();
        snippet = NavPoint.appendText(snippet, address);
        snippet = NavPoint.joinTextWithLabel(snippet, res.getString(R.string.town), town);
        snippet = NavPoint.joinTextWithLabel(snippet, res.getString(R.string.postcode), postcode);
        return snippet.trim();
    }

    public String getDisplayTitle() {
        if (title == null || title.isEmpty()) {
            if (hasActivity()) {
                return getActivity().getResources().getString(R.string.lateral_buoy_generic_label);
            } else {
                return "";
            }
        } else {
            return title;
        }
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        // Values pass through MapStyles.sanitize so that ';' and '=' inside them cannot break the
        // key=value format. Optional fields are added only when longer than five characters, so a
        // phone of "12345" is left out. owner must be non-null for the river entry.
        String title = "resource=" + R.drawable.category_a + ";big=" + R.drawable.category_a_big + ";";
        if (image != null && image.length() > 5) {
            title += "image=" + MapStyles.sanitize(image) + ";";
        }

        if (phone != null && phone.length() > 5) {
            title += "number=" + MapStyles.sanitize(phone) + ";";
        }
        if (email != null && email.length() > 5) {
            title += "email=" + MapStyles.sanitize(email) + ";";
        }
        if (website != null && website.length() > 5) {
            title += "website=" + MapStyles.sanitize(website) + ";";
        }
        if (openingHours != null && openingHours.length() > 5) {
            title += "openinghours=" + MapStyles.sanitize(openingHours) + ";";
        }
        title += "river=" + MapStyles.sanitize(owner.getNodeType().getDisplayName()) + ";";
        title += "title=" + MapStyles.sanitize(getDisplayTitle());
        return title;
    }

    public void refreshOnMap(boolean becauseItWasUpdatedOnServer) {
        if (hasActivity() && getActivity().marinaLayer != null) {
            // The lambda runs later on the UI thread, so marinaLayer is checked again there. A
            // server update first tries updateItem and adds the item when that returns false; any
            // other call only redraws the layer.
            var lateralChange = this;
            getActivity().runOnUiThread(() -> {
                if (becauseItWasUpdatedOnServer && getActivity().marinaLayer != null) {
                    if (!getActivity().marinaLayer.updateItem(lateralChange)) {
                        getActivity().marinaLayer.addItem(lateralChange);
                    }
                } else if (getActivity().marinaLayer != null) {
                    getActivity().marinaLayer.redraw();
                }
            });
        }
    }

}
