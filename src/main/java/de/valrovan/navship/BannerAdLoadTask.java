/*
 * One-shot timer task that builds a banner AdView and starts loading it. It cancels the activity's
 * banner timer and returns early if the banner container is invisible. Otherwise, on the UI
 * thread, it creates the AdView, stores it in activity.settingsRepo and attaches a
 * BannerAdListener that later places or hides it.
 */
package de.valrovan.navship;

import app.map.AppLog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;


import android.view.View;
import android.widget.RelativeLayout;

import java.util.TimerTask;

class BannerAdLoadTask extends TimerTask {

    final MainActivity activity;

    BannerAdLoadTask(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void run() {
        // Cancelling the timer on the first run means this task fires at most once, even under a
        // repeating schedule.
        activity.bannerTimer.cancel();
        if (activity.bannerContainer.getVisibility() == View.INVISIBLE) {
            return;
        }
        // Views must be created on the UI thread, and the isActivityAlive check skips creation
        // once the activity is gone.
        activity.runOnUiThread(() -> {
            if (MainActivity.isActivityAlive()) {
                AppLog.debug("navshippremium", "ad ok here");
                activity.settingsRepo = new AdView(MainActivity.getInstance());
                activity.settingsRepo.setAdSize(AdSize.BANNER);
                activity.settingsRepo.setAdUnitId(activity.interstitialAdUnitId);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                AdRequest adRequest = new AdRequest.Builder().build();
                activity.settingsRepo.loadAd(adRequest);
                // The listener gets this task so it can reach the activity and the centred layout
                // params.
                activity.settingsRepo.setAdListener(new BannerAdListener(this,params));
            }
        });
    }
}
