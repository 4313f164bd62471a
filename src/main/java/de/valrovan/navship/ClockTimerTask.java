package de.valrovan.navship;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The one-second tick that startClockTimer schedules: it hands an incoming share to the activity
 * as soon as the router exists, then stops its own timer.
 */
class ClockTimerTask extends TimerTask {

    final MainActivity activity;
    final Timer timer;

    ClockTimerTask(MainActivity activity, Timer timer) {
        this.activity = activity;
        this.timer = timer;
    }

    @Override
    public void run() {
        if (activity.mapReady) {
            timer.cancel();
            return;
        }
        activity.runOnUiThread(activity::handleIncomingShare);
    }
}
