/*
 * Shows a full-screen ad video with a close button that a countdown unlocks and a buy button that
 * closes the screen and opens premium info on the main activity. onCreate starts two one-second
 * timers that share this activity's remainingSeconds and playedSeconds fields with CountdownTask
 * and PlaybackTimerTask. It then picks a video address by language and orientation and starts
 * playback.
 */
package de.valrovan.navship.activities;

import marker.render.FontOverride;

import de.valrovan.navship.components.LocaleHelper;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;
import java.util.Timer;

public class VideoViewer extends AppCompatActivity {

    /**
     * Languages that have their own ad video; buildAdUrl maps any other language to en.
     */
    private static final String[] supportedLanguages = new String[]{"en", "de"};

    private static WeakReference mainActivityRef;


    /**
     * Decremented by CountdownTask: the ticks at 1 s to 5 s show 5 down to 1, and the tick at 6 s
     * reaches 0 and unlocks the close button.
     */
    public int remainingSeconds = 6;
    /**
     * Advanced by PlaybackTimerTask; starting at -1 means the first tick during playback brings it
     * to 0.
     */
    public int playedSeconds = -1;

    public static void setMainActivity(MainActivity activity) {
        mainActivityRef = new WeakReference(activity);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Matches lang case-insensitively against supportedLanguages, then appends language,
     * orientation and low.mp4 to the base address. Example: DE in portrait matches de and ends in
     * de_portrait_low.mp4, while fr in landscape falls back to en_landscape_low.mp4. Any
     * orientation other than portrait, including undefined, takes the landscape file.
     */
    private String buildAdUrl(String lang) {
        String matched = "en";
        for(String l : supportedLanguages) {
            if (l.equalsIgnoreCase(lang)) {
                matched = l;
                break;
            }
        }
        lang = matched;
        StringBuilder url = new StringBuilder();

        url.append("https://chartshare.example/ad/");

        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (lang.equalsIgnoreCase("de")) {
                url.append("de_portrait_");
            } else {
                url.append("en_portrait_");
            }
        } else {
            if (lang.equalsIgnoreCase("de")) {
                url.append("de_landscape_");
            } else {
                url.append("en_landscape_");
            }
        }
        url.append("low.mp4");
        return url.toString();
    }

    /**
     * Requires hasMainActivity to be true first, since the referent is cast without checks.
     */
    private static MainActivity getMainActivity() {

        return (MainActivity)mainActivityRef.get();
    }

    private static boolean hasMainActivity() {
        return mainActivityRef != null && mainActivityRef.get() != null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FontOverride.setFont(this.getApplicationContext(), "SERIF", "roboto.ttf");

        this.setContentView(R.layout.video_viewer);
        ActionBar ab = this.getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        VideoView videoView = (VideoView) findViewById(R.id.ad_view);

        Button close = (Button) findViewById(R.id.close_video_ad);
        Button buy = (Button) findViewById(R.id.buy_premium_video_ad);

        Button counter = (Button) findViewById(R.id.remaining_seconds_video_ad);
        counter.setText(R.string.skip_ad_btn_main_btn);

        // Close starts blank and disabled until CountdownTask enables it.
        close.setText("");
        close.setEnabled(false);

        // Finishes this screen before asking the main activity to show premium info.
        buy.setOnClickListener((v) -> {
            this.finish();
            if (hasMainActivity()) {
                getMainActivity().showPremiumInfo("openButton.setOnClickListener");
            }
        });
        // Each task gets its own Timer so it can cancel only that one; both first fire after 1000
        // ms and then every 1000 ms on background threads.
        Timer playbackTimer = new Timer();
        playbackTimer.schedule(new PlaybackTimerTask(this, videoView, counter, this, playbackTimer), 1000, 1000);
        Timer timer = new Timer();
        timer.schedule(new CountdownTask(this, timer, close), 1000, 1000);
        close.setOnClickListener((v) -> {
            this.finish();
        });

        // Falls back to en when the main activity is gone.
        String lang = "en";
        if (hasMainActivity()) {
            lang = LocaleHelper.getLanguage(getMainActivity());
        }
        String uri = this.buildAdUrl(lang);
        Log.e("navshipvideo", "URI: " + uri);
        videoView.setVideoURI(Uri.parse(uri));
        videoView.start();

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
