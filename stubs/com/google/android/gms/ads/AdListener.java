// Stand-in for play-services-ads' AdListener.
package com.google.android.gms.ads;

/**
 * The real AdListener also has onAdClicked and onAdImpression, which this stub lacks.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
