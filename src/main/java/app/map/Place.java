/*
 * Immutable place record holding a name, a region and a description, each trimmed, with null
 * replaced by an empty string. Places sort by name ignoring case, so "berlin" and "Berlin" compare
 * equal. compareTo expects another Place and throws ClassCastException for any other type.
 */
package app.map;

public class Place implements Comparable {

    private final String name, region, description;

    public Place(String n, String r, String d) {
        if (n != null) {
            name = n.trim();
        } else {name = "";}
        if (r != null) {
            region = r.trim();
        } else {region = "";}
        if (d != null) {
            description = d.trim();
        } else {description = "";}
    }

    public int compareByName(Place otherFile) {
        if (this.name == null) {
            throw new IllegalArgumentException();
        } else {
            return name.toLowerCase().compareTo(otherFile.getName().toLowerCase());
        }
    }

    public String getRegion() {
        return region;
    }

    public String getName() {
        return name;
    }

    public int compareTo(Object obj) {
        return compareByName((Place)obj);
    }

    public String getDescription() {
        return description;
    }
}
