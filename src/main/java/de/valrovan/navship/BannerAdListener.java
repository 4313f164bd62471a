/*
 * Reacts to the load result of a banner AdView. If premium is active, it asks the activity to hide
 * the banner. Otherwise a loaded ad is added to the banner container and a failed one is made
 * invisible. It reaches the AdView and the container through the activity held by the load task
 * that created it.
 */
package de.valrovan.navship;

import app.map.AppLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;


import android.view.View;
import android.widget.RelativeLayout;

class BannerAdListener extends AdListener {

    final BannerAdLoadTask task;
    /**
     * Layout params built by the load task and applied when the ad view is added to the container.
     */
    final RelativeLayout.LayoutParams params;

    BannerAdListener(BannerAdLoadTask task,RelativeLayout.LayoutParams params){
        this.task=task;
        this.params=params;
    }

    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        AppLog.error("navshippremium", "ad failed: " + loadAdError.getMessage());
        // The premium check runs first in both callbacks so that a subscriber never sees the ad.
        // The code passed to hideBannerAd is "3" on failure and "2" on load.
        if (task.activity.isPremiumActive()) {
            task.activity.hideBannerAd("3");
            return;
        }
        task.activity.settingsRepo.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAdLoaded() {
        AppLog.debug("navshippremium", "ad ready loaded");
        if (task.activity.isPremiumActive()) {
            task.activity.hideBannerAd("2");
            return;
        }
        try {
            if (task.activity.bannerImage != null){
                task.activity.bannerImage.setVisibility(View.INVISIBLE);
            }
            // Android's addView throws if the AdView already has a parent, and the catch below
            // only prints the trace.
            task.activity.bannerContainer.addView(task.activity.settingsRepo, params);
            if (task.activity.settingsRepo.getVisibility() == View.GONE) {
                task.activity.settingsRepo.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdOpened() {
    }
}
