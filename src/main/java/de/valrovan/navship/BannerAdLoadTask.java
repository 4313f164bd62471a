package de.valrovan.navship;

import util.AppLog;

import Y0.g_2;
import Y0.h_2;
import Y0.i_2;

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
        // Cancelling the banner timer first makes this a one-shot load.
        activity.bannerTimer.cancel();
        // An invisible banner container skips the load entirely.
        if (activity.bannerContainer.getVisibility() == View.INVISIBLE) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Checked again on the UI thread, since the activity may be gone by the time this
            // runs.
            if (MainActivity.isActivityAlive()) {
                AppLog.debug("navshippremium", "ad ok here");
                activity.settingsRepo = new i_2(MainActivity.getInstance());
                activity.settingsRepo.setAdSize(h_2.j);
                activity.settingsRepo.setAdUnitId(activity.interstitialAdUnitId);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                g_2 adRequest = new g_2.a_2().g();
                activity.settingsRepo.b(adRequest);
                // The listener gets this task to reach the activity, plus the layout used when the
                // ad is added.
                activity.settingsRepo.setAdListener(new BannerAdListener(this,params));
            }
        });
    }
}
