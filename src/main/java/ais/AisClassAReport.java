package ais;

/**
 * Position report of a class A transponder (message types 1, 2 and 3).
 */
public class AisClassAReport extends AisMessage {

    int navigationStatus;
    float speed;
    double latitude;
    double longitude;
    double course;
    int timestamp;
    float draft;

    /** Navigational status: 0 under way using engine, 1 at anchor, 5 moored, 15 not defined. */
    public int getDirectionIndex() {
        return navigationStatus;
    }

    /** Speed over ground in knots. */
    public float getSpeed() {
        return speed;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Course over ground in degrees. */
    public double getHeading() {
        return course;
    }

    /** UTC second of the report. */
    public int getTimestamp() {
        return timestamp;
    }

    /** Draught in metres from the vessel's last static report, 0 while none came. */
    public float getDraft() {
        return draft;
    }
}
