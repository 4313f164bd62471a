/*
 * Task that, on the UI thread, stops the activity's blink timer and removes the anchor marker from
 * the map, then sets both fields to null.
 */
package de.valrovan.navship;

import java.util.TimerTask;

class TimerCleanupTask extends TimerTask {

    final MainActivity activity;

    TimerCleanupTask(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            // Requires blinkTimer to be set when the task runs, since it is cleared right after.
            activity.blinkTimer.cancel();
            activity.blinkTimer = null;
            if (activity.anchorMarker != null) {
                activity.anchorMarker.remove();
                activity.anchorMarker = null;
            }
        });
    }
}
