/*
 * Keeps a global in-memory list of named places for search suggestions and filters it by query.
 * addSuggestion fills allSuggestions, getSuggestionsOf returns up to MAX_SUGGESTION_COUNT
 * case-insensitive substring matches from it, and fromJSONArray tops a result list up with online
 * name results. The type byte selects the icon name through getDrawablByType.
 */
package de.valrovan.navship.progressing;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;

public class Suggestion {
    public String name;
    public float lat;
    public float lng;
    public byte type;

    /**
     * Maps a type code to a drawable name; a bridge maps to "height", and 0 or any unknown code
     * falls back to "city".
     */
    public static String getDrawablByType(int type) {
        if (type == SUGGESTION_CITY) {
            return "city";
        } else if (type == SUGGESTION_ONLINE) {
            return "online";
        } else if (type == SUGGESTION_FLOODGATE) {
            return "floodgate";
        } else if (type == SUGGESTION_BERTH) {
            return "berth";
        } else if (type == SUGGESTION_MARINA) {
            return "marina";
        } else if (type == SUGGESTION_BRIDGE) {
            return "height";
        } else if (type == SUGGESTION_FUELSTATION) {
            return "water_fuelstation";
        } else if (type == SUGGESTION_SLIPWAY) {
            return "slipway";
        } else if (type == SUGGESTION_WEIR) {
            return "weir";
        } else {
            return "city";
        }
    }

    public final static byte SUGGESTION_CITY = 1;
    public final static byte SUGGESTION_ONLINE = 2;
    public final static byte SUGGESTION_FLOODGATE = 3; //Schleuse
    public final static byte SUGGESTION_BERTH = 4; //Liegestelle
    public final static byte SUGGESTION_MARINA = 5; //Hafen
    public final static byte SUGGESTION_BRIDGE = 6; //Brücke
    public final static byte SUGGESTION_FUELSTATION = 7; //Anleger oder Tankstelle
    public final static byte SUGGESTION_SLIPWAY = 8; //Helling
    public final static byte SUGGESTION_WEIR = 9; //Stauwehr

    /**
     * Shared static list that addSuggestion appends to without deduplicating; duplicates are
     * filtered only when suggestions are read.
     */
    public static ArrayList<Suggestion> allSuggestions = new ArrayList<>();

    /**
     * Caps both query results and fromJSONArray top-ups; it is not final, so a new value applies
     * to later calls.
     */
    public static int MAX_SUGGESTION_COUNT = 5;

    /**
     * A duplicate needs both the same name ignoring case and the same type, so "Berlin" as a city
     * and as a marina are both kept.
     */
    private static boolean noDoubletteInSuggesstions(ArrayList<Suggestion> list, Suggestion suggestion) {
        for (Suggestion tmpSuggestion : list) {
            if (tmpSuggestion.name.equalsIgnoreCase(suggestion.name) && tmpSuggestion.type == suggestion.type) {
                return false;
            }
        }
        return true;
    }

    /**
     * Scans in insertion order and stops at the cap, so an empty query returns the first five
     * distinct entries. An entry with a null name throws inside the try; the exception is printed
     * and the matches found so far are returned.
     */
    public static ArrayList<Suggestion> getSuggestionsOf(String query) {
        query = query.toLowerCase();
        ArrayList<Suggestion> suggestions = new ArrayList<>();

        try {
            for (Suggestion suggestion : allSuggestions) {
                String suggestionName = suggestion.name.toLowerCase();
                if (suggestionName.contains(query) && noDoubletteInSuggesstions(suggestions, suggestion)) {
                    suggestions.add(suggestion);
                    if (suggestions.size() >= MAX_SUGGESTION_COUNT) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return suggestions;
    }

    /**
     * Appends to and returns the passed list itself, unchanged if it is already full. Online names
     * are compared by name only, ignoring type. Example: with 3 entries and the array
     * ["Bonn","bonn","Kiel"], "Bonn" is added, "bonn" skipped, "Kiel" added, and reaching 5
     * returns early.
     */
    public static ArrayList<Suggestion> fromJSONArray(ArrayList<Suggestion> suggestions, JSONArray jArray) {
        if (suggestions.size() < Suggestion.MAX_SUGGESTION_COUNT) {
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    Suggestion s = new Suggestion();
                    s.name = jArray.get(i).toString();
                    boolean changed = false;
                    for (Suggestion tmpSuggestion : suggestions) {
                        if (tmpSuggestion.name.equalsIgnoreCase(s.name)) {
                            changed = true;
                            break;
                        }
                    }
                    if (!changed) {
                        // Online results carry no position, so coordinates stay 0 and the type
                        // marks them as online.
                        s.lat = 0;
                        s.lng = 0;
                        s.type = Suggestion.SUGGESTION_ONLINE;
                        suggestions.add(s);
                        if (suggestions.size() >= Suggestion.MAX_SUGGESTION_COUNT) {
                            return suggestions; // early exit
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return suggestions;
    }

    /**
     * Coordinates are narrowed to float, keeping about seven significant digits.
     */
    public static void addSuggestion(String text, LatLng latLng, byte type) {
        addSuggestion(text, (float) latLng.latitude, (float) latLng.longitude, type);
    }

    public static void addSuggestion(String text, float lat, float lng, byte type) {
        try {
            // Null texts and one-character texts are ignored.
            if (text != null && text.length() > 1) {
                Suggestion s = new Suggestion();
                s.name = text;
                s.lat = lat;
                s.lng = lng;
                s.type = type;
                if (!text.isEmpty()) {
                    allSuggestions.add(s);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
