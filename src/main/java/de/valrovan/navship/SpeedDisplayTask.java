/*
 * Periodic task that refreshes the wind display on the UI thread from activity.currentWind. With
 * wind display on and a positive speed, it shows the logo and the speed rounded to a whole number.
 * It also shows the destination marker for premium users with the sail layer on. A speed of zero
 * or less hides all three. With wind display off, it cancels the activity's idle timer.
 */
package de.valrovan.navship;

import android.view.View;

import de.valrovan.navship.settings.General;
import de.valrovan.navship.settings.MyBoat;

import java.util.TimerTask;

class SpeedDisplayTask extends TimerTask {
    private final MainActivity activity;

    SpeedDisplayTask(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            // update speed display
            if (activity.currentWind==null) return;
            if (General.showWind) {
                if (activity.currentWind.getSpeed() > 0) {
                    if (activity.logoView != null) {
                        activity.logoView.setVisibility(View.VISIBLE);
                    }
                    if (activity.speedLabel != null) {
                        // Math.round gives a long, which is cast to int, so 4.5 shows as "5" and
                        // 4.4 as "4".
                        activity.speedLabel.setText(String.valueOf((int) Math.round(activity.currentWind.getSpeed())));
                        activity.speedLabel.setVisibility(View.VISIBLE);
                    }

                    if (activity.destinationMarker != null) {
                        activity.destinationMarker.setVisible(activity.isPremiumActive() && MyBoat.sailLayer && activity.currentWind != null);
                    }
                } else {
                    if (activity.logoView != null) {
                        activity.logoView.setVisibility(View.INVISIBLE);
                    }
                    if (activity.speedLabel != null) {
                        activity.speedLabel.setVisibility(View.INVISIBLE);
                    }
                    if (activity.destinationMarker != null) {
                        activity.destinationMarker.setVisible(false);
                    }
                }
            } else {
                // A cancelled java.util.Timer cannot schedule new tasks, so turning wind display
                // back on needs a fresh timer.
                activity.idleTimer.cancel();
            }
        });
    }

}
