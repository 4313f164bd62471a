/*
 * Advances the viewer's shared playedSeconds once per timer tick and changes the counter button's
 * text at fixed second marks. After more than 20 seconds, it turns the button into one that
 * finishes the activity and cancels its own timer. All view changes are posted to the UI thread,
 * since the tick runs on the timer's thread.
 */
package de.valrovan.navship.activities;

import android.graphics.Color;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import de.valrovan.navship.R;

import java.util.Timer;
import java.util.TimerTask;

class PlaybackTimerTask extends TimerTask {
    final VideoViewer viewer;
    final VideoView view;
    final AppCompatActivity activity;
    final Button button;
    final Timer timer;

    PlaybackTimerTask(VideoViewer v, VideoView vv, Button b, AppCompatActivity a, Timer t) {
        this.viewer = v;
        this.view = vv;
        this.button = b;
        this.activity = a;
        this.timer = t;
    }

    @Override
    public void run() {
        try {
            // playedSeconds starts at -1, so it only moves while the video reports playing; once
            // it reaches 2 the second test holds, and pauses or buffering no longer stop the
            // count.
            if (this.view.isPlaying() || this.viewer.playedSeconds > 1) {
                this.viewer.playedSeconds += 1;
                PlaybackTimerTask task = this;
                this.viewer.runOnUiThread(() -> {
                    // Exact equality means each label is set on the single tick that lands on that
                    // second; ticks in between keep the previous label.
                    if (task.viewer.playedSeconds == 3) {
                        this.button.setText(R.string.skip_ad_btn_0);
                    }

                    if (task.viewer.playedSeconds == 5) {
                        this.button.setText(R.string.skip_ad_btn_2);
                    }

                    if (task.viewer.playedSeconds == 7) {
                        this.button.setText(R.string.skip_ad_btn_3);
                    }

                    if (task.viewer.playedSeconds == 10) {
                        this.button.setText(R.string.skip_ad_btn_4);
                    }

                    if (task.viewer.playedSeconds == 12) {
                        this.button.setText(R.string.skip_ad_btn_5);
                    }

                    if (task.viewer.playedSeconds == 14) {
                        this.button.setText(R.string.skip_ad_btn_6);
                    }

                    if (task.viewer.playedSeconds == 16) {
                        this.button.setText(R.string.skip_ad_btn_7);
                    }

                    // The first tick past 20, i.e. 21, swaps the click handler to finishing the
                    // activity, restyles the button and cancels the timer so no further ticks
                    // arrive.
                    if (task.viewer.playedSeconds > 20) {
                        this.button.setOnClickListener((v) -> {
                            this.activity.finish();
                        });
                        this.button.setText(R.string.action_premium_title);
                        this.button.setBackgroundColor(Color.DKGRAY);
                        this.button.setTextColor(Color.WHITE);
                        this.timer.cancel();
                    }

                });
            }
        } catch (Exception ex) {
            // Catching here keeps an exception from escaping run, so the Timer thread keeps
            // scheduling later ticks; exceptions inside the posted UI block are not covered by
            // this catch.
            ex.printStackTrace();
        }

    }
}
