/*
 * Holds place search entries, each with a name, coordinates and a type byte that selects the
 * result icon. add fills a static list. search matches that list by lower-case substring in either
 * direction, then tops up from the activity's city store. mergeNames appends name-only entries
 * from a JSON array. search and mergeNames both stop once the result holds maxResults entries.
 */
package app.map;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;

public class PlaceEntry {
    /**
     * Result cap read by search and mergeNames; being static, a change applies to every later
     * search.
     */
    public static int maxResults = 5;
    public String name;
    public float longitude, latitude;
    public byte type;
    private static WeakReference activityRef;

    public static ArrayList places = new ArrayList();

    /**
     * Names that are null or a single character are ignored; exceptions and OutOfMemoryError are
     * caught, so a failed add is simply dropped.
     */
    public static void add(String name, float lat, float lon, byte type) {
        try {
            if(name != null && name.length() > 1) {
                PlaceEntry entry = new PlaceEntry();
                entry.name = name;
                entry.latitude = lat;
                entry.longitude = lon;
                entry.type = type;
                places.add(entry);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        } catch(OutOfMemoryError ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Narrows the double coordinates to float.
     */
    public static void addPlace(String name, LatLng pos, byte type) {
        add(name, (float)pos.latitude, (float)pos.longitude, type);
    }

    /**
     * Does nothing once result holds maxResults entries. Otherwise each JSON name is added as type
     * 2 at 0,0 unless a name equal to it ignoring case is already present, of any type. It stops
     * at the cap and returns the same, modified list: with a cap of 5 and 3 existing entries, at
     * most 2 are added.
     */
    public static ArrayList mergeNames(ArrayList result, JSONArray names) {

        if(result.size() < maxResults) {
            for (int i = 0; i < names.length(); i++) {
                try {
                    PlaceEntry place = new PlaceEntry();
                    place.name = names.get(i).toString();
                    boolean alreadyIn = false;
                    for (int j = 0, length = result.size(); j < length; j++) {
                        if (((PlaceEntry) result.get(j)).name.equalsIgnoreCase(place.name)) {
                            alreadyIn = true;
                            break;
                        }
                    }
                    if (!alreadyIn) {
                        place.latitude = 0;
                        place.longitude = 0;
                        place.type = 2;
                        result.add(place);
                        if(result.size() >= maxResults) break;
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }
    /**
     * Maps type values 1 to 9 to their icons; 0 and any other value get the city icon.
     */
    public static int getIconForType(int position) {
        if(position == 1)
            return R.drawable.magnifier_city;
        else if(position == 2)
            return R.drawable.magnifier_hamlet;
        else if(position == 3)
            return R.drawable.magnifier_street;
        else if(position == 4)
            return R.drawable.magnifier_typed;
        else if(position == 5)
            return R.drawable.magnifier_lock;
        else if(position == 6)
            return R.drawable.magnifier_water;
        else if(position == 7)
            return R.drawable.magnifier_sport;
        else if(position == 8)
            return R.drawable.magnifier_heritage;
        else if(position == 9)
            return R.drawable.magnifier_poi;
        else
            return R.drawable.magnifier_city;
    }

    private static MainActivity getActivity() {
        return (MainActivity) activityRef.get();
    }

    /**
     * An entry matches when its name contains the term or the term contains its name: "ber"
     * matches "Berlin", and "berlin mitte" matches it too. On an exception, whatever was collected
     * so far is returned.
     */
    public static ArrayList search(String term) {
        String lowerTerm = term.toLowerCase();
        ArrayList result = new ArrayList();
        try {
            for(Object o : places) {
                PlaceEntry entry = (PlaceEntry)o;
                String itemName = entry.name.toLowerCase();
                if(itemName.equalsIgnoreCase(lowerTerm) || itemName.toLowerCase().contains(lowerTerm) || lowerTerm.contains(itemName.toLowerCase())) {
                    if(isUnique(result, entry)) {
                        result.add(entry);
                        if(result.size() >= maxResults) break;
                    }
                }
            }
            // Fill up the remaining slots with matching cities
            if(term.length() > 2 && result.size() < maxResults && isActivityAlive() && getActivity().boatStore != null && getActivity().boatStore.cities != null) {
                ArrayList cityPlaces = getActivity().boatStore.cities.searchByName(term);
                if (cityPlaces != null && !cityPlaces.isEmpty()) {
                    for(Object o : cityPlaces) {
                        PointRecord p = (PointRecord)o;
                        PlaceEntry entry = new PlaceEntry();
                        entry.name = p.name;
                        entry.latitude = p.x;
                        entry.longitude = p.y;
                        entry.type = 1;
                        if(isUnique(result, entry)) {
                            result.add(entry);
                            if(result.size() >= maxResults) break;
                        }
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static boolean isActivityAlive() {
        return activityRef != null && activityRef.get() != null;
    }

    /**
     * An entry is a duplicate only when both the name (ignoring case) and the type match, so the
     * same name with different types is kept twice.
     */
    private static boolean isUnique(ArrayList result, PlaceEntry entry) {
        for(Object o : result) {
            PlaceEntry _entry = (PlaceEntry)o;
            if(_entry.name.toLowerCase().equalsIgnoreCase(entry.name) && _entry.type == entry.type) {
                return false;
            }
        }
        return true;
    }

    public static void setActivity(MainActivity activity) {
        activityRef = new WeakReference(activity);
    }
}
