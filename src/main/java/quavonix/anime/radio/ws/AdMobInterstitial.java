/*
 * Loads and shows a full-screen interstitial ad through the Google Mobile Ads SDK, and pauses the
 * app's audio while the ad is on screen. load builds a request, attaches a listener and starts
 * loading; show acts only after the SDK reports the ad loaded. show records the activity in static
 * state shared through InterstitialHelperBase, registers a pause receiver and asks AudioService to
 * pause. When the ad closes, the listener resumes any paused item and clears that shared state
 * before notifying the base class. Callers must run load, wait until isLoaded is true, then call
 * show.
 */
package quavonix.anime.radio.ws;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Null until load runs, and null again after a close, a failed load, release or reset;
     * isLoaded and show treat null as not ready.
     */
    InterstitialAd _interstitial;
    private String _unitID;

    public AdMobInterstitial(String unitID) {
        this._unitID = unitID;
    }

    /**
     * Returns the builder unchanged when it is null or the list is empty; otherwise adds each id
     * in list order.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder adRequestBuilder, List<String> devices) {
        if (!(adRequestBuilder == null || devices.isEmpty())) {
            for (int i = 0; i < devices.size(); i++) {
                adRequestBuilder.addTestDevice(devices.get(i));
            }
        }
        return adRequestBuilder;
    }

    /**
     * A new request is built on every load, so a change in consent takes effect on the next load.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        adRequestBuilder = addTestDevices(adRequestBuilder, Arrays.asList(new String[]{"C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"}));
        if (!"".isEmpty()) {
            List testDevices = new ArrayList();
            adRequestBuilder = addTestDevices(adRequestBuilder, "".isEmpty() ? testDevices : Arrays.asList("".split("\\s*,\\s*")));
        }
        // Without consent for personalized ads, request non-personalized ones
        if (!AdHelper.hasPersonalizedAdsConsent()) {
            Bundle extras = new Bundle();
            // "npa" set to "1" is the AdMob network extra that requests non-personalized ads.
            extras.putString("npa", "1");
            adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return adRequestBuilder.build();
    }

    @Override
    protected final int getAdType() {
        return AdNetwork.ADMOB;
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    @Override
    protected final boolean load(Activity activity) {
        // A null activity returns false without touching any state.
        if (activity != null) {
            new StringBuilder("initializeInterstitial: AdMob unitID - ").append(this._unitID);
            // Each load replaces any earlier interstitial with a new one bound to the application
            // context rather than the activity.
            this._interstitial = new InterstitialAd(activity.getApplicationContext());
            this._interstitial.setAdUnitId(this._unitID);
            if (this._interstitial != null) {
                if (!this._interstitial.isLoaded()) {
                    AdRequest adRequest = buildAdRequest();
                    // The listener is attached before loadAd, so it receives the callbacks for
                    // this request.
                    this._interstitial.setAdListener(new AdListener() {
                        @Override
                        public final void onAdClosed() {
                            // Dropping the reference first makes isLoaded false, so the closed ad
                            // cannot be shown again.
                            AdMobInterstitial.this._interstitial = null;
                            Context c = InterstitialHelperBase.activeContext;
                            if (c != null) {
                                // Resumes only if show found the audio service; without it, show
                                // has already unregistered the receiver and cleared the flags.
                                if (InterstitialHelperBase.audioServiceExists) {
                                    InterstitialHelperBase.unregisterPauseReceiver();
                                    // A recorded paused item is sent back to AudioService with a
                                    // play-if-paused action and then cleared, so a later close
                                    // cannot replay it; with no item, the pending pause request is
                                    // cleared instead.
                                    if (InterstitialHelperBase.pausedAudioItem != null) {
                                        Intent tmp = new Intent("quavonix.anime.radio.ws.audio.action.PLAY_IF_PAUSED", null, c, AudioService.class);
                                        tmp.putExtra("quavonix.anime.radio.ws.extra.AUDIO_ITEM", InterstitialHelperBase.pausedAudioItem);
                                        c.startService(tmp);
                                        InterstitialHelperBase.pausedAudioItem = null;
                                    } else {
                                        InterstitialHelperBase.pauseRequested = false;
                                    }
                                }
                            }
                            // Cleared on every close, so no activity reference outlives the ad.
                            InterstitialHelperBase.activeContext = null;
                            AdMobInterstitial.this.notifyAdClosed();
                        }

                        @Override
                        public final void onAdFailedToLoad(int i) {
                            // After a failed load no interstitial is held, so isLoaded stays false
                            // until load runs again.
                            AdMobInterstitial.this._interstitial = null;
                            AdMobInterstitial.this.notifyAdFailed();
                        }

                        @Override
                        public final void onAdLoaded() {
                        }

                        @Override
                        public final void onAdOpened() {
                        }
                    });
                    this._interstitial.loadAd(adRequest);
                }
                // True means a load was started, not that the ad is ready; the result arrives
                // through the listener.
                return true;
            }
        }
        return false;
    }

    @Override
    protected final boolean show(Activity activity) {
        new StringBuilder("showInterstitial - AdMob unitID").append(this._unitID);
        // Returns false with no side effects when nothing is loaded, leaving the shared audio
        // state untouched.
        if (this._interstitial == null || !this._interstitial.isLoaded()) {
            return false;
        }
        // The receiver is registered and pauseRequested is set before the pause intent is sent.
        InterstitialHelperBase.broadcastManager = LocalBroadcastManager.getInstance(activity);
        InterstitialHelperBase.activeContext = activity;
        InterstitialHelperBase.registerPauseReceiver();
        InterstitialHelperBase.pauseRequested = true;
        // startService returns null when the service cannot be resolved; onAdClosed reads this
        // result to decide whether to resume.
        InterstitialHelperBase.audioServiceExists = activity.startService(new Intent("quavonix.anime.radio.ws.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null;
        new StringBuilder("Audio service exists: ").append(InterstitialHelperBase.audioServiceExists);
        // Without a service, the pause setup is undone, but the ad is still shown below.
        if (!InterstitialHelperBase.audioServiceExists) {
            Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
            InterstitialHelperBase.activeContext = null;
            InterstitialHelperBase.pauseRequested = false;
            InterstitialHelperBase.unregisterPauseReceiver();
        }
        this._interstitial.show();
        return true;
    }

    @Override
    protected final boolean isLoaded() {
        // Ready only when an interstitial exists and the SDK reports it loaded.
        return this._interstitial != null && this._interstitial.isLoaded();
    }

    @Override
    protected final void release() {
        // release and reset both just drop the reference, so show returns false until load runs
        // again.
        if (this._interstitial != null) {
            this._interstitial = null;
        }
    }

    @Override
    protected final void reset() {
        if (this._interstitial != null) {
            this._interstitial = null;
        }
    }
}
