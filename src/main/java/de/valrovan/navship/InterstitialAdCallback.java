/*
 * Load callback for an interstitial ad. It shows the ad over the activity as soon as it loads, and
 * a failed load is only logged with its message.
 */
package de.valrovan.navship;

import app.map.AppLog;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.LoadAdError;



class InterstitialAdCallback extends InterstitialAdLoadCallback {

    final MainActivity activity;

    InterstitialAdCallback(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        AppLog.error("navshipad", error.getMessage());
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        showAd(ad);
    }

    /**
     * Called from onAdLoaded with the ad that just loaded.
     */
    public void showAd(InterstitialAd interstitialAd) {
        interstitialAd.show(activity);
    }
}
