/*
 * Holds one tide event: a raw state text, a height and a time in seconds.
 */
package de.valrovan.navship.progressing;

import android.content.Context;

import de.valrovan.navship.R;

public class Tide {
    private String state;
    private double height;
    private long time;
    public Tide(){
        state = "";
        height = 0d;
        time = 0;
    }
    /**
     * Only "LOW TIDE" and "HIGH TIDE", ignoring case, are localized; any other state is returned
     * as stored.
     */
    public String getState(Context ctx) {
        if(state.equalsIgnoreCase("LOW TIDE")) {
            return ctx.getResources().getString(R.string.lowTide);
        } else if(state.equalsIgnoreCase("HIGH TIDE")){
            return ctx.getResources().getString(R.string.highTide);
        } else {
            return state;
        }
    }

    public void setState(String state) {
        this.state = state;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * Converts the stored seconds to milliseconds before formatting.
     */
    public String getTime() {
        return Converter.intToShortDateTimeString((long)time  * 1000);
    }

    public void setTime(long time) {
        this.time = time;
    }
}
