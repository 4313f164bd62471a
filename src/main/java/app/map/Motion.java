/*
 * Holds speed, heading and timestamp values set by callers.
 */
package app.map;

public class Motion {
    private double speed = 0.0;
    private double heading = 0.0;
    private long timestamp = 0;

    public double getHeading() {
        return heading;
    }
    public double getSpeed() {
        return speed;
    }
    public void setHeading(double heading) {
        // Java's % keeps the sign, so 370 becomes 10 but -30 stays -30.
        this.heading = heading % 360.0;
    }
    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
