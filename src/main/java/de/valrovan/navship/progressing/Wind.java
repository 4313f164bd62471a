/*
 * Holds one wind reading, its speed, direction and timestamp in milliseconds, all starting at
 * zero.
 */
package de.valrovan.navship.progressing;

public class Wind {
    private double speed, direction;
    private long time;

    public Wind() {
        speed = 0f;
        direction = 0f;
        time = 0;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void setTime(long timeInMillis) {
        time = timeInMillis;
    }

    public double getDirection() {
        return direction;
    }

    public long getTime() {
        return time;
    }

    public void setDirection(double direction) {
        // Java's % keeps the sign of the dividend: 370 becomes 10, 720 becomes 0, and -30 stays
        // -30.
        this.direction = direction % 360.0;
    }
}
