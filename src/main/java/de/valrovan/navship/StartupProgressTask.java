/*
 * Polls StartService's static progress on the UI thread and mirrors it on the activity's progress
 * bar. When startingUp turns false, it runs the post-start steps once: it cancels its timer,
 * reloads the last search, handles an incoming share and hides the bar.
 */
package de.valrovan.navship;

import android.view.View;

import de.valrovan.navship.services.StartService;

import java.util.Timer;
import java.util.TimerTask;

class StartupProgressTask extends TimerTask {

    final StartServiceTask startTask;
    final Timer timer;
    /**
     * Read and set only on the UI thread. It keeps the finish steps from running twice, because
     * runnables posted before timer.cancel still execute.
     */
    private boolean finished;

    StartupProgressTask(StartServiceTask startTask, Timer timer){
        this.startTask=startTask;
        this.timer = timer;
    }

    @Override
    public void run() {
        startTask.activity.runOnUiThread(() -> {
            if (finished) {
                return;
            }
            if (!StartService.startingUp) {
                // Done!  Hide the progress indicator.
                finished = true;
                timer.cancel();
                startTask.activity.reloadLastSearch();
                startTask.activity.handleIncomingShare();
                if (startTask.activity.progressBar != null) {
                    startTask.activity.progressBar.setVisibility(View.INVISIBLE);
                }
            } else {
                // progress is treated as a fraction, so 0.456 becomes 46 percent.
                int percent = (int)Math.round(StartService.progress*100d);
                if (startTask.activity.progressBar != null) {
                    startTask.activity.progressBar.setProgress(percent);
                }
            }
        });
    }
}
