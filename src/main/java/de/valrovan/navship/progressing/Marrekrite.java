/*
 * Marrekrite holds one place record read from a row of CSV fields and hands it to a map clustering
 * library as a ClusterItem. The constructor fills the plain fields and the nested geo and
 * attribute objects by column position through small typed parsers, where a missing column leaves
 * null, false or -1. All instances share one activity, registered through a static weak reference.
 * showMarker, cluster, the localized labels and the snippet builders reach resources and the
 * cluster manager through that activity. getTitle and getSnippet turn the parsed fields into the
 * text the marker displays.
 */
package de.valrovan.navship.progressing;

import android.content.res.Resources;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;

public class Marrekrite implements ClusterItem
{
    /**
     * Columns 0 to 4 of the row; each stays null when the row is shorter.
     */
    String id;
    String parent_id;
    String name;
    String status;
    String type;
    MarrekriteGeo       geo         = new MarrekriteGeo();
    MarrekriteAttribute attribute   = new MarrekriteAttribute();
    /**
     * Assigned from outside; vanish removes it from the map only when one has been set.
     */
    private Marker marker;
    public Marker getMarker() {   return marker; }
    public void setMarker(Marker marker) {   this.marker = marker; }

    /**
     * Shared by every instance and by the static helpers. It is held weakly so it does not keep
     * the activity alive, and it stays null until updateActivity is first called.
     */
    private static WeakReference<MainActivity> mainActivity;
    public static void updateActivity(MainActivity activity) {   mainActivity = new WeakReference<>(activity); }
    private static boolean isValidInstance() { return mainActivity != null && mainActivity.get() != null; }
    private static MainActivity getInstance() { return mainActivity.get(); }

    public Marrekrite(String[] csvRows)
    {
        parseFromCSV(csvRows);
    }
    public void vanish()
    {
        if(this.marker != null)
        {
            this.marker.remove();
        }
    }
    /**
     * Returns the raw field at pos, or null when the row has no such column; the text is not
     * trimmed.
     */
    private String parseCSVString(String[] csvRows, int pos)
    {
        String result = null;
        if(csvRows.length > pos)
        {
            result = csvRows[pos];
        }
        return result;
    }
    /**
     * Only the exact text 1 counts as true; a missing column, 0 or any other text gives false.
     */
    private boolean parseCSVBool(String[] csvRows, int pos)
    {
        boolean result = false;
        if(csvRows.length > pos)
        {
            String value = csvRows[pos];
            result = value.equalsIgnoreCase("1");
        }
        return result;
    }
    /**
     * Returns -1 for a missing or empty column, and getIntRow reads -1 as unknown. Non-numeric
     * text makes Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    private int parseCSVInt(String[] csvRows, int pos)
    {
        int result = -1;
        if(pos < csvRows.length)
        {
            String value = csvRows[pos];
            if(!value.isEmpty())
            {
                result = Integer.parseInt(csvRows[pos]);
            }
        }
        return result;
    }
    /**
     * Expects latitude and longitude in one field, split on a single space: 53.0 5.6 gives
     * LatLng(53.0, 5.6). Fewer than two parts or unparsable numbers give null.
     */
    private LatLng parseCSVLatLng(String[] csvRows, int pos)
    {
        LatLng result = null;
        if(csvRows.length > pos)
        {
            String value = csvRows[pos];
            String[] parts = value.split(" ");
            if(parts.length > 1)
            {
                try
                {
                    double lat = Double.parseDouble(parts[0]);
                    double lon = Double.parseDouble(parts[1]);
                    // A value of exactly zero on either axis counts as absent, so 0 5.6 also
                    // yields null and getPosition then returns null.
                    if(lat != 0 && lon != 0)
                    {
                        result = new LatLng(lat, lon);
                    }
                }
                catch (Exception ignore) { }
            }
        }
        return result;
    }

    /**
     * The column layout is fixed: 0 to 4 hold identity and type, 5 to 11 address and position, 12
     * to 30 attributes. Calling this again overwrites every field, setting null, false or -1 for
     * columns the new row lacks.
     */
    public void parseFromCSV(String[] csvRows)
    {
        this.id             = parseCSVString(csvRows,    0);
        this.parent_id      = parseCSVString(csvRows,    1);
        this.name           = parseCSVString(csvRows,    2);
        this.status         = parseCSVString(csvRows,    3);
        this.type           = parseCSVString(csvRows,    4);
        this.geo.city       = parseCSVString(csvRows,    5);
        this.geo.city_district = parseCSVString(csvRows, 6);
        this.geo.postcode   = parseCSVString(csvRows,    7);
        this.geo.road       = parseCSVString(csvRows,    8);
        this.geo.house_number = parseCSVString(csvRows,  9);
        this.geo.type       = parseCSVString(csvRows,   10);
        this.geo.coordinates= parseCSVLatLng(csvRows,  11);
        this.attribute.container_winteropen  = parseCSVBool(csvRows, 12);
        this.attribute.gebiedsnummer         = parseCSVString(csvRows, 13);
        this.attribute.gemeente_frl          = parseCSVString(csvRows, 14);
        this.attribute.plaatselijkebenaming  = parseCSVString(csvRows, 15);
        this.attribute.naam                  = parseCSVString(csvRows, 16);
        this.attribute.meerpalen_aantal      = parseCSVInt(csvRows, 17);
        this.attribute.kanoplek              = parseCSVInt(csvRows, 18);
        this.attribute.lengte_aanleg         = parseCSVInt(csvRows, 19);
        this.attribute.lengte_walsteigers    = parseCSVInt(csvRows, 20);
        this.attribute.walsteigers           = parseCSVInt(csvRows, 21);
        this.attribute.walverbinding         = parseCSVBool(csvRows, 22);
        this.attribute.wandelmogelijkheid    = parseCSVBool(csvRows, 23);
        this.attribute.aansluiting_wandelnetwerk    = parseCSVBool(csvRows, 24);
        this.attribute.fietsmogelijkheid     = parseCSVBool(csvRows, 25);
        this.attribute.aansluiting_fietsnetwerk     = parseCSVBool(csvRows, 26);
        this.attribute.kamperen              = parseCSVBool(csvRows, 27);
        this.attribute.aansluiting_wegen     = parseCSVBool(csvRows, 28);
        this.attribute.container             = parseCSVBool(csvRows, 29);
        this.attribute.vogelrustgebied       = parseCSVBool(csvRows, 30);
    }
    /**
     * The change is posted to the UI thread. Nothing happens when no activity is registered or its
     * cluster manager is null.
     */
    public void showMarker(boolean show)
    {
        if(isValidInstance() && getInstance().marrekriteCluster != null)
        {
            final Marrekrite marrekrite = this;
            getInstance().runOnUiThread(() -> {
                if(show)
                {
                    // updateItem returns false when the item is not in the manager yet, so it is
                    // added only then and repeated calls do not add it twice.
                    if(!getInstance().marrekriteCluster.updateItem(marrekrite))
                    {  getInstance().marrekriteCluster.addItem(marrekrite);  }
                }
                else
                {
                    // Hiding one item clears every item from the shared manager, not just this
                    // one.
                    getInstance().marrekriteCluster.clearItems();
                }
            });
        }
    }
    /**
     * Recomputes clusters in the shared manager on the calling thread, unlike showMarker, which
     * posts to the UI thread.
     */
    public static void cluster()
    {
        if(isValidInstance() && getInstance().marrekriteCluster != null)
        {  getInstance().marrekriteCluster.cluster(); }
    }
    /**
     * Maps the raw type text to a localized string, and any unlisted type falls back to the
     * Damwand label. It expects a registered activity and a non-null type; getName checks the type
     * before calling.
     */
    private String getType()
    {
        Resources res = getInstance().getResources();
        switch (this.type)
        {
            case "Steiger":             return res.getString(R.string.marrekriteSteiger);
            case "Damwand":             return res.getString(R.string.marrekriteDamwand);
            case "Drijvende steiger":   return res.getString(R.string.marrekriteDrijvendeSteiger);
            case "Tuigsteiger":         return res.getString(R.string.marrekriteTuigsteiger);
            case "Boei":                return res.getString(R.string.marrekriteBoei);
            case "Kanosteiger":         return res.getString(R.string.marrekriteKanosteiger);
            default:                    return res.getString(R.string.marrekriteDamwand);
        }
    }
    public String getId() {    return id;    }
    public void setId(String id) {    this.id = id;    }
    @Override
    public LatLng getPosition() {
        return this.geo.coordinates;
    }
    /**
     * Packs the image resource id and the display name as semicolon-separated key=value pairs, in
     * the form resource=<id>;title=<name>.
     */
    @Override
    public String getTitle() {
        String result = "";
        result += "resource=" + getImageResource() + ";";
        result += "title=" + getName();
        return  result;
    }
    /**
     * Joins the localized type and the name with one space, so type Boei with name 12 gives the
     * Boei label, a space, then 12. Either part is left out when null, and if both are null the
     * result is an empty string.
     */
    public String getName()
    {
        String result = "";
        if(this.type != null)           {   result += getType();            }
        if(this.name != null)
        {
            if(!result.isEmpty())       {   result += " ";                  }
            result += this.name;
        }
        return result;

    }

    /**
     * Builds multi-line text in this order: the naam attribute, the most complete address the geo
     * fields allow, municipality and area number, a blank line, then an equipment header and one
     * labelled row per attribute.
     */
    @Override
    public String getSnippet()
    {
        String result = "";
        if(this.attribute.naam != null) { result += this.attribute.naam + "\n"; }
        // The address falls back step by step. Road R, postcode P and city C with no house number
        // give R, P C; a city alone gives just C; no city at all gives no address line.
        if(isValid(geo.house_number) && isValid(geo.road) && isValid(geo.postcode) && isValid(geo.city))
        {
            result += geo.road + " " + geo.house_number + ", " + geo.postcode + " " + geo.city + "\n";
        }
        else
        {
            if(isValid(geo.road) && isValid(geo.postcode) && isValid(geo.city))
            {
                result += geo.road + ", " + geo.postcode + " " + geo.city + "\n";
            }
            else
            {
                if(isValid(geo.postcode) && isValid(geo.city))
                {
                    result += geo.postcode + " " + geo.city + "\n";
                }
                else
                {
                    if(isValid(geo.city))
                    {
                        result += geo.city + "\n";
                    }
                }
            }
        }
        if(this.attribute.gemeente_frl != null)  { result += prettyText("gemeente_frl") + ": " + this.attribute.gemeente_frl + "\n"; }
        if(this.attribute.gebiedsnummer != null) { result += prettyText("gebiedsnummer") + ": " + this.attribute.gebiedsnummer + "\n"; }
        result += "\n";
        // Uses the literal English header when no activity is registered.
        result += (isValidInstance() ? getInstance().getResources().getString(R.string.equipment) : "Equipment") + "\n";
        result += getBoolRow("Connection",                      this.attribute.wandelmogelijkheid);
        result += getBoolRow("Camping",                         this.attribute.kamperen);
        result += getBoolRow("Bucket",                          this.attribute.container);
        result += getBoolRow("container_winteropen",            this.attribute.container_winteropen);
        result += getIntRow("meerpalen_aantal",     this.attribute.meerpalen_aantal, "");
        result += getIntRow("kanoplek",             this.attribute.kanoplek, "");
        result += getIntRow("lengte_aanleg",        this.attribute.lengte_aanleg, "m");
        result += getIntRow("lengte_walsteigers",   this.attribute.lengte_walsteigers, "m");
        result += getIntRow("walsteigers",          this.attribute.walsteigers, "");
        result += getBoolRow("walverbinding",               this.attribute.walverbinding);
        result += getBoolRow("aansluiting_wandelnetwerk",   this.attribute.aansluiting_wandelnetwerk);
        result += getBoolRow("fietsmogelijkheid",           this.attribute.fietsmogelijkheid);
        result += getBoolRow("aansluiting_fietsnetwerk",    this.attribute.aansluiting_fietsnetwerk);
        result += getBoolRow("aansluiting_wegen",           this.attribute.aansluiting_wegen);
        result += getBoolRow("vogelrustgebied",             this.attribute.vogelrustgebied);

        return result;
    }
    /**
     * True for any non-null, non-empty text; whitespace-only text still counts as valid.
     */
    private boolean isValid(String value)
    {
        return value != null && !value.isEmpty();
    }
    /**
     * Returns the localized yes or no, or an empty string when no activity is registered, in which
     * case each boolean row ends right after the colon and space.
     */
    private static String getStateYesNo(boolean value)
    {
        if(isValidInstance())
        {
            if(value)
            {
                return getInstance().getResources().getString(R.string.yes);
            }
            else
            {
                return getInstance().getResources().getString(R.string.no);
            }
        }
        else { return ""; }
    }
    /**
     * Turns an attribute key into a label. A string resource with that name wins; otherwise the
     * key is capitalized and its underscores become spaces, so lengte_aanleg becomes Lengte
     * aanleg.
     */
    private static String prettyText(String str)
    {
        String result = getStringResourceByName(str);
        // no string resource found: beautify the raw key instead
        if(result.equalsIgnoreCase(str) && result.length() > 2)
        {
            // Keys of two characters or fewer are returned as they are. A resource whose text
            // equals the key ignoring case is reshaped just like a missing one.
            result = result.substring(0,1).toUpperCase() + result.substring(1);
            result = result.replace("_", " ");
        }
        return  result;
    }
    /**
     * Looks the key up as a string resource name in the app package. Any exception, including one
     * thrown when no activity is registered, leaves the key itself as the result.
     */
    private static String getStringResourceByName(String aString)
    {
        String result = aString;
        try
        {
            String packageName = getInstance().getPackageName();
            int resId = getInstance().getResources().getIdentifier(aString, "string", packageName);
            // getIdentifier returns 0 when no resource has that name, which keeps the key.
            if(resId != 0)
            { result = getInstance().getString(resId); }
        }
        catch (Exception e) {    e.printStackTrace();    }
        return result;
    }
    private static String getBoolRow(String parameter, boolean value)
    {
        parameter = prettyText(parameter);
        return parameter + ": " + getStateYesNo(value) + "\n";
    }
    /**
     * The value -1 from parseCSVInt prints the unknown label, or ? when there is no activity. Any
     * other value is followed directly by the unit: 25 with m gives Lengte aanleg: 25m when no
     * resource renames the key.
     */
    private static String getIntRow(String parameter, int value, String unit)
    {
        String result = "";
        parameter = prettyText(parameter);
        if(value != -1)
        {
            result = parameter + ": " + value + unit +"\n";
        }
        else
        {
            String unknown = isValidInstance() ? getInstance().getResources().getString(R.string.unknown) : "?";
            result = parameter + ": " + unknown +"\n";
        }
        return result;
    }
    /**
     * Every record uses the same logo drawable.
     */
    private int getImageResource()
    {
        return R.drawable.marrekrite_logo;
    }
    /**
     * Null sets no z-index for this item.
     */
    @Override
    public Float getZIndex() {
        return null;
    }
}
