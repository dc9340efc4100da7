// Stand-in for the AdMob SDK's InterstitialAd (play-services-ads), written for this project because the
// SDK can't be had. It touches no network and draws nothing: loadAd reports the ad loaded at once (or
// failed, when no ad unit id is set), and show opens the ad and closes it by itself after
// DISPLAY_MILLIS on the main looper, all through the AdListener. The close waits that short moment,
// not zero, so the audio service can handle the pause request sent on show first and report the item
// it paused, which the close then resumes.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
    static final long DISPLAY_MILLIS = 1000;

    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            if (adListener != null)
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
            return;
        }
        loaded = true;
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public void show() {
        if (!loaded)
            return;
        // An interstitial is shown once.
        loaded = false;
        final AdListener listener = adListener;
        if (listener == null)
            return;
        listener.onAdOpened();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        }, DISPLAY_MILLIS);
    }
}
