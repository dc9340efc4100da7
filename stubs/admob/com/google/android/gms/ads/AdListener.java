// Stand-in for the AdMob SDK's AdListener (play-services-ads), written for this project because the
// SDK can't be had: only the callbacks AdMobInterstitial overrides. See InterstitialAd for the flow.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
