/*
 * Holds one tide entry, filled through the setters: its type text, a value and a time in seconds.
 * getLocalizedType maps LOW TIDE and HIGH TIDE, matched in any case, to localized strings and
 * returns any other type as it is. getTimeText multiplies the seconds by 1000 before passing them
 * to AppState.formatDayMonthTime.
 */
package app.map;

import android.content.Context;

import de.valrovan.navship.R;

public class TideEvent {

    private String type = "";

    public double getValue() {
        return value;
    }

    private double value = 0;

    public String getLocalizedType(Context c) {
        if (type.equalsIgnoreCase("LOW TIDE")) {
            return c.getResources().getString(R.string.LowTide);
        } else if (type.equalsIgnoreCase("HIGH TIDE")) {
            return c.getResources().getString(R.string.HighTide);
        } else {
            return type;
        }
    }

    private long timeSeconds = 0;

    public String getTimeText() {
        return AppState.formatDayMonthTime(timeSeconds * 1000);
    }

    // --- SETTER ---
    public void setValue(double iValue) {
        this.value = iValue;
    }

    public void setType(String iType) {
        this.type = iType;
    }

    public void setTime(long time) {
        this.timeSeconds = time;
    }
}
