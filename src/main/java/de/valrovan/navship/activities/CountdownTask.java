/*
 * Counts down the viewer's shared remainingSeconds once per timer tick and shows each remaining
 * value on the button. When the count reaches zero, it cancels its own timer and enables the
 * button with an X label. Button updates are posted with runOnUiThread because TimerTask runs on
 * the timer's background thread.
 */
package de.valrovan.navship.activities;

import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

class CountdownTask extends TimerTask {
    final VideoViewer viewer;
    final Timer timer;
    final Button button;

    CountdownTask(VideoViewer v, Timer t, Button b) {
        this.viewer = v;
        this.timer = t;
        this.button = b;
    }

    @Override
    public void run() {
        viewer.remainingSeconds--;
        if (viewer.remainingSeconds <= 0) {
            this.timer.cancel();
            viewer.runOnUiThread(() -> {
                button.setText("X");
                button.setEnabled(true);
            });
        } else {
            CountdownTask task = this;

            viewer.runOnUiThread(() -> {
                String text = String.format("%d", task.viewer.remainingSeconds);
                button.setText(text);
            });
        }
    }
}
