/*
 * Map cluster item for a berth, built from a string array in which positions 0 and 1 hold latitude
 * and longitude and the rest are text fields passed through NavPoint.stripHtmlAt. Localised text
 * comes from an activity held in a static weak reference that setActivity must fill; this covers
 * the type label, the snippet and the unnamed title. Without a live activity those methods fall
 * back to empty strings. getTitle packs icon resource ids and sanitised fields into a
 * semicolon-separated key=value string. Selection and refresh are forwarded to the activity's
 * berth layer on the UI thread.
 */
package app.map;

import com.google.maps.android.clustering.ClusterItem;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import app.map2.NavPoint;

import java.lang.ref.WeakReference;

public class BerthMarker implements ClusterItem {
    public String title, address, type, number, image, ownership;
    public LatLng position;
    /**
     * One weak reference shared by every berth marker, so markers do not keep a destroyed activity
     * alive.
     */
    private static WeakReference activityRef;
    public NavPoint source;
    /**
     * A missing latitude or longitude defaults to "0". A non-numeric one makes Double.parseDouble
     * throw NumberFormatException out of the constructor.
     */
    public BerthMarker(String[] fields, NavPoint source) {
        String latStr = fields.length > 0 ? fields[0] : "0";
        String lonStr = fields.length > 1 ? fields[1] : "0";
        title = NavPoint.stripHtmlAt(fields, 2);
        address = NavPoint.stripHtmlAt(fields, 3);
        type = NavPoint.stripHtmlAt(fields, 4);
        number = NavPoint.stripHtmlAt(fields, 5);
        image = NavPoint.stripHtmlAt(fields, 6);
        ownership = NavPoint.stripHtmlAt(fields, 7);
        this.source = source;
        position = new LatLng(Double.parseDouble(latStr), Double.parseDouble(lonStr));
    }

    /**
     * Does nothing when no activity is alive or its berth layer is null.
     */
    public static void refresh() {
        if(isActivityAlive() && getActivity().berthLayer != null) {
            getActivity().berthLayer.refresh();
        }
    }

    /**
     * Callers check isActivityAlive first, because get() returns null once the activity has been
     * collected.
     */
    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    /**
     * The type key is cut to its first two underscore parts and matched ignoring case:
     * "visitor_berth_summer" becomes "visitor_berth". An unknown key returns the custom label with
     * the full, uncut type in parentheses, e.g. "mooring_buoy_x" gives custom + "
     * (mooring_buoy_x)"; an empty type gives the custom label alone.
     */
    private String getTypeText() {
        if(isActivityAlive()) {
            Resources res = getActivity().getResources();
            String type = this.type;
            // Only the first two parts of the type key are compared
            String[] split = type.split("_");
            if(split.length >= 2) {
                type = split[0] + "_" + split[1];
            }
            String t_end = "";
            if (type.equalsIgnoreCase("berthing_marked")) {
                return res.getString(R.string.berth_berthing_marked);
            } else if (type.equalsIgnoreCase("no_mooring")) {
                return res.getString(R.string.berth_no_mooring);
            } else if (type.equalsIgnoreCase("visitor_berth")) {
                return res.getString(R.string.berth_visitor);
            } else if (type.equalsIgnoreCase("berthing_unmarked")) {
                return res.getString(R.string.berth_berthing_unmarked);
            } else if (type.equalsIgnoreCase("no_anchoring")) {
                return res.getString(R.string.berth_no_anchoring);
            } else if (type.equalsIgnoreCase("berthing_permitted")) {
                return res.getString(R.string.berth_berthing_permitted);
            } else if (type.equalsIgnoreCase("stop")) {
                return res.getString(R.string.menu_stop);
            } else if (type.equalsIgnoreCase("sport_craft")) {
                return res.getString(R.string.menu_sport_craft);
            } else {
                if (!this.type.isEmpty()) {
                    t_end = " (" + this.type + ")";
                }
                return res.getString(R.string.berth_custom) + t_end;
            }
        } else {
            return "";
        }
    }

    private static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }

    /**
     * Supplies no z-index value to the clustering library.
     */
    @Override
    public Float getZIndex() {
        return null;
    }

    /**
     * Builds the text as address, then labelled type and ownership; if the result is empty, the
     * no-information text is used instead. The result is trimmed.
     */
    @Override
    public String getSnippet() {
        if (isActivityAlive()) {
            Resources r = getActivity().getResources();
            String s = "";
            s = NavPoint.appendText(s, address);
            s = NavPoint.joinTextWithLabel(s, r.getString(R.string.berth_type), getTypeText());
            s = NavPoint.joinTextWithLabel(s, r.getString(R.string.berth_ownership), ownership);
            if (s.isEmpty())
                s = r.getString(R.string.description_no_information);
            return s.trim();
        } else {
            return "";
        }
    }

    /**
     * A null or empty title becomes the localised unnamed-berth text when the activity is alive,
     * and "" otherwise.
     */
    public String getName() {
        if (isActivityAlive()) {
            if(title == null || title.isEmpty()) {
                return getActivity().getResources().getString(R.string.berth_unnamed_title);
            } else {
                return title;
            }
        } else {
            if(title == null || title.isEmpty()) {
                return "";
            } else {
                return title;
            }
        }
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * Yields e.g. "resource=<id>;big=<id>;river=<node type>;title=<name>". Image and number are
     * included only when longer than 5 characters, and source must be non-null because its node
     * type is always read.
     */
    @Override
    public String getTitle() {
        // Small and big marker drawables, private berths use their own icons
        String s = "resource=" + (isPrivate() ? 2131230895 : 2131230893) + ";";
        s += "big=" + (isPrivate() ? 2131230896 : 2131230894) + ";";
        if(image != null && image.length() > 5) {
            s += "image" + "=" + MapStyles.sanitize(image) + ";";
        }
        if(number != null && number.length() > 5) {
            s += "number" + "=" + MapStyles.sanitize(number) + ";";
        }
        s += "river" + "=" + MapStyles.sanitize(source.getNodeType().getDisplayName()) + ";";
        s += "title=" + MapStyles.sanitize(getName());
        return s;
    }

    /**
     * Private only when ownership equals "private", ignoring case; null counts as not private.
     */
    public boolean isPrivate() {
        return ownership != null && ownership.equalsIgnoreCase("private");
    }

    /**
     * Posts to the UI thread. Selecting an already selected marker does nothing, while deselecting
     * clears the layer's whole selection, not just this marker.
     */
    public void setSelected(boolean selected) {
        if(isActivityAlive()) {
            if (getActivity().berthLayer == null) return;
            BerthMarker self = this;
            getActivity().runOnUiThread(() -> {
                if(selected) {
                    if(!getActivity().berthLayer.isSelected(self)) {
                        getActivity().berthLayer.select(self);
                    }
                } else {
                    getActivity().berthLayer.clearSelection();
                }
            });
        }
    }
}
