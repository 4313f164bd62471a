package ais;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * What class A and class B position reports have in common.
 */
public abstract class AisPositionReport extends AisMessage {

    float speed;
    double latitude;
    double longitude;
    double course;
    int timestamp;
    final long decoded = System.currentTimeMillis();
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

    /**
     * The report's time, as its receiver reads it ("yyyy-MM-dd HH:mm:ss.SSS"): the minute it was
     * decoded in, at the UTC second the report gives (60 and above: not given, the decoding second).
     */
    public String getTimestamp() {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(decoded);
        if (timestamp < 60) {
            time.set(Calendar.SECOND, timestamp);
            time.set(Calendar.MILLISECOND, 0);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(time.getTime());
    }

    /** Draught in metres from the vessel's last static report, 0 while none came. */
    public float getDraft() {
        return draft;
    }
}
