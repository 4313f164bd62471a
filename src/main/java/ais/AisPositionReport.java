package ais;

/**
 * What class A and class B position reports have in common.
 */
public abstract class AisPositionReport extends AisMessage {

    float speed;
    double latitude;
    double longitude;
    double course;
    int timestamp;
    float draft;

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
