/*
 * Holds the latest known state of one tracked vessel: mmsi, name, position, speed, heading, rate
 * of turn, ship type code, navigation status, draft, report count and timestamp, plus the map
 * objects that draw it. Setters store values as given, except heading, which is reduced modulo
 * 360, and the icon and marker setters, which first remove the previous map object. A static weak
 * MainActivity reference supplies the string array behind direction names. copyFrom moves a subset
 * of fields from a newer report into an existing instance.
 */
package app.map;

import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.Marker;

import com.google.android.gms.maps.model.LatLng;

import de.valrovan.navship.MainActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Vessel {

    /**
     * Shared by all instances and weak, so vessels do not keep the activity alive; null until
     * setActivity runs, and getDirectionName checks it before use.
     */
    private static WeakReference activityRef;
    private String name;
    private int mmsi;
    private double speed;
    private double heading;
    private double rateOfTurn = 0.0;
    private int shipTypeCode = 0;
    /**
     * -1 means no direction is known; values 0 to 15 index the direction-name array.
     */
    private int directionIndex = -1;
    private int navStatus = 0;
    private float draft;
    private int reportCount = 0;
    private LatLng position;
    /**
     * The parsed form of timestampText; null when that text could not be parsed.
     */
    private Date timestamp;
    private String timestampText;
    private GroundOverlay icon;
    private Marker marker;

    public static void setActivity(MainActivity activity) {
        Vessel.activityRef = new WeakReference(activity);
    }

    private static MainActivity getActivity() {
        return (MainActivity) Vessel.activityRef.get();
    }

    private static boolean hasActivity() {
        return Vessel.activityRef != null && Vessel.activityRef.get() != null;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDirectionIndex(int index) {
        this.directionIndex = index;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setShipTypeCode(int typeCode) {
        this.shipTypeCode = typeCode;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setTimestampText(String text) {
        try {
            // A new formatter on each call avoids sharing SimpleDateFormat, which is not
            // thread-safe. Text in another layout, or null, leaves timestamp null while the raw
            // text is still stored, so getTimestampText can return text that getTimestamp could
            // not parse.
            this.timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(text);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            this.timestamp = null;
        }
        this.timestampText = text;
    }

    public void setReportCount(int count) {
        this.reportCount = count;
    }

    public void copyFrom(Vessel from) {
        // Copies name, speed, draft, heading, position, direction index and timestamp. Mmsi, ship
        // type, navigation status, rate of turn, report count, icon and marker keep this
        // instance's values, so existing map objects survive an update.
        this.name = from.name;
        this.speed = from.speed;
        this.draft = from.draft;
        this.heading = from.heading % 360.0;
        this.position = from.position;
        this.directionIndex = from.directionIndex;
        // Goes through the setter so the raw text and the parsed Date are refreshed together.
        this.setTimestampText(from.timestampText);
    }
    public Date getTimestamp() {
        return timestamp;
    }

    public double getHeading() {
        return heading;
    }

    public double getRateOfTurn() {
        return rateOfTurn;
    }

    // one of 16 compass direction names
    public String getDirectionName() {
        // For example, index 4 returns the fifth array entry. An index outside 0 to 15, or no live
        // activity, gives "?"; the array must hold at least 16 entries.
        if (hasActivity() && directionIndex >= 0 && directionIndex <= 15) {
            String[] names = getActivity().getResources().getStringArray(2130903040);
            if (directionIndex >= 0 && directionIndex <= 15) {
                return names[directionIndex];
            }
        }
        return "?";
    }

    public GroundOverlay getIcon() {
        return icon;
    }

    public int getNavStatus() {
        return navStatus;
    }

    public Marker getMarker() {
        return marker;
    }

    public int getMmsi() {
        return mmsi;
    }

    public String getDisplayName() {
        // Falls back to the mmsi as text, so an empty name with mmsi 123456789 shows "123456789".
        return (name == null || name.isEmpty()) ?
                String.valueOf(mmsi) : name;
    }

    public int getDirectionIndex() {
        return directionIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getShipTypeName() {
        // Maps the two-digit type code to an English label, with whole blocks sharing one label:
        // 20–29, 40–49, 60–69, 70–79 and 80–89. Codes 31–32 and 56–57 also share labels. Codes 38,
        // 39, 90–99 and anything unlisted, including the default 0, give "".
        switch(shipTypeCode) {
            case 20:
                return "Wing in Ground (Effect vessel)";
            case 21:
                return "Wing in Ground (Effect vessel)";
            case 22:
                return "Wing in Ground (Effect vessel)";
            case 23:
                return "Wing in Ground (Effect vessel)";
            case 24:
                return "Wing in Ground (Effect vessel)";
            case 25:
                return "Wing in Ground (Effect vessel)";
            case 26:
                return "Wing in Ground (Effect vessel)";
            case 27:
                return "Wing in Ground (Effect vessel)";
            case 28:
                return "Wing in Ground (Effect vessel)";
            case 29:
                return "Wing in Ground (Effect vessel)";
            case 30:
                return "Fishing";
            case 31:
                return "Towing";
            case 32:
                return "Towing";
            case 33:
                return "Dredging";
            case 34:
                return "Diving";
            case 35:
                return "Military";
            case 36:
                return "Sailing";
            case 37:
                return "Pleasure Craft";
            case 38:
                return "";
            case 39:
                return "";
            case 40:
                return "High speed craft";
            case 41:
                return "High speed craft";
            case 42:
                return "High speed craft";
            case 43:
                return "High speed craft";
            case 44:
                return "High speed craft";
            case 45:
                return "High speed craft";
            case 46:
                return "High speed craft";
            case 47:
                return "High speed craft";
            case 48:
                return "High speed craft";
            case 49:
                return "High speed craft";
            case 50:
                return "Pilot vessel";
            case 51:
                return "Search and rescue vessel";
            case 52:
                return "Tug";
            case 53:
                return "Port tender";
            case 54:
                return "Anti-pollution equipment";
            case 55:
                return "Law enforcement";
            case 56:
                return "Spare local vessel";
            case 57:
                return "Spare local vessel";
            case 58:
                return "Medical transport";
            case 59:
                return "Noncombatant ship according to RR Resolution No. 18";
            case 60:
                return "Passenger ship";
            case 61:
                return "Passenger ship";
            case 62:
                return "Passenger ship";
            case 63:
                return "Passenger ship";
            case 64:
                return "Passenger ship";
            case 65:
                return "Passenger ship";
            case 66:
                return "Passenger ship";
            case 67:
                return "Passenger ship";
            case 68:
                return "Passenger ship";
            case 69:
                return "Passenger ship";
            case 70:
                return "Cargo ship";
            case 71:
                return "Cargo ship";
            case 72:
                return "Cargo ship";
            case 73:
                return "Cargo ship";
            case 74:
                return "Cargo ship";
            case 75:
                return "Cargo ship";
            case 76:
                return "Cargo ship";
            case 77:
                return "Cargo ship";
            case 78:
                return "Cargo ship";
            case 79:
                return "Cargo ship";
            case 80:
                return "Tanker";
            case 81:
                return "Tanker";
            case 82:
                return "Tanker";
            case 83:
                return "Tanker";
            case 84:
                return "Tanker";
            case 85:
                return "Tanker";
            case 86:
                return "Tanker";
            case 87:
                return "Tanker";
            case 88:
                return "Tanker";
            case 89:
                return "Tanker";
            case 90:
                return "";
            case 91:
                return "";
            case 92:
                return "";
            case 93:
                return "";
            case 94:
                return "";
            case 95:
                return "";
            case 96:
                return "";
            case 97:
                return "";
            case 98:
                return "";
            case 99:
                return "";
        }
        return "";
    }

    public double getSpeed() {
        return speed;
    }

    public String getTimestampText() {
        return timestampText;
    }

    public int getReportCount() {
        return reportCount;
    }

    public boolean hasName() {
        return name != null && !name.isEmpty();
    }

    public void reset() {

    }

    public void setHeading(double heading) {
        // Java's % keeps the sign, so 370 becomes 10 and 720 becomes 0, but -30 stays -30; values
        // are not brought into the range 0 to 360.
        this.heading = heading % 360.0;
    }

    public void setRateOfTurn(double rate) {
        this.rateOfTurn = rate;
    }

    public void setIcon(GroundOverlay icon) {
        // Removes the previous overlay from the map before replacing it, so repeated updates leave
        // no stale icon; passing null just removes the current one.
        GroundOverlay old = this.icon;
        if (old != null) old.remove();
        this.icon = icon;
    }

    public void setDraft(float draft) {
        this.draft = draft;
    }

    public void setNavStatus(int navStatus) {
        this.navStatus = navStatus;
    }

    public void setMarker(Marker marker) {
        // Like setIcon, the old marker is removed from the map first, and null leaves no marker.
        Marker old = this.marker;
        if (old != null) old.remove();
        this.marker = marker;
    }

    public void setMmsi(int mmsi) {
        this.mmsi = mmsi;
    }
}
