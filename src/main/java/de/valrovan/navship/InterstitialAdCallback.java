package de.valrovan.navship;

import util.AppLog;

import f1.a_2;
import f1.b_2;

import Y0.m_2;

class InterstitialAdCallback extends b_2 {

    final MainActivity activity;

    InterstitialAdCallback(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void a(m_2 error) {
        AppLog.error("navshipad", error.c());
    }

    /**
     * The loaded object is cast to a_2 and shown at once; any other type throws
     * ClassCastException.
     */
    @Override
    public void b(Object ad) {
        showAd((a_2) ad);
    }

    public void showAd(a_2 interstitialAd) {
        interstitialAd.d(activity);
    }
}
