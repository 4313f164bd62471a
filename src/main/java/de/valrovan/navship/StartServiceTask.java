/*
 * One-shot task that cancels its own timer and starts StartService. It then polls startup progress
 * every 100 ms through a new timer running a StartupProgressTask. Any exception is only printed.
 */
package de.valrovan.navship;

import android.content.Intent;

import de.valrovan.navship.services.StartService;

import java.util.Timer;
import java.util.TimerTask;

class StartServiceTask extends TimerTask {

    final MainActivity activity;
    final Timer timer;

    StartServiceTask(MainActivity activity, Timer timer){
        this.activity=activity;
        this.timer = timer;
    }

    @Override
    public void run() {
        try {
            // Cancelling first keeps this timer from running the task again.
            timer.cancel();
            Intent startServiceIntent = new Intent(activity, StartService.class);
            activity.startService(startServiceIntent);
            Timer startProgress = new Timer();
            StartupProgressTask progressTask = new StartupProgressTask(this,startProgress);
            // The first poll comes after 100 ms, then every 100 ms until StartupProgressTask
            // cancels this timer.
            startProgress.schedule(progressTask,100,100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
