package quavonix.anime.radio.ws;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Runs the ad helpers for the screens: banners into a screen's contentAdLayout, and the
 * interstitials.
 */
final class AdHelper {
    private static final BannerHelperBase[] banners = {new NullBannerA(), new NullBannerB(), new NullBannerC(), new NullBannerD()};
    private static InterstitialHelperBase[] interstitials;
    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);

    private AdHelper() {
    }

    // The app asks for no consent, so ads are requested non-personalized.
    static boolean hasPersonalizedAdsConsent() {
        return false;
    }

    /** Loads a banner into the screen's ad container, and the interstitial if none is loaded. */
    static void loadAd(Activity activity, LinearLayout contentAdLayout) {
        lastActivity = new WeakReference<>(activity);
        for (BannerHelperBase banner : banners) {
            if (banner.isEnabled() && banner.loadBanner(activity, contentAdLayout, ViewGroup.LayoutParams.WRAP_CONTENT))
                break;
        }
        if (interstitials == null)
            interstitials = new InterstitialHelperBase[]{new AdMobInterstitial(activity.getString(R.string.admob_interstitial_unit_id)),
                    new NullInterstitialA(), new NullInterstitialB(), new NullInterstitialC()};
        for (InterstitialHelperBase interstitial : interstitials) {
            if (interstitial.isEnabled() && !interstitial.isLoaded())
                interstitial.load(activity);
        }
    }

    /**
     * Called when a screen is returned to. No code says when the interstitial is shown; this is the
     * least the code implies: the return to a screen, the one moment between banner loads a screen
     * hands to AdHelper. A loaded ad is shown; otherwise a stale one is dropped and a new one loaded.
     */
    static void refresh() {
        Activity activity = lastActivity.get();
        if (activity == null || interstitials == null)
            return;
        for (InterstitialHelperBase interstitial : interstitials) {
            if (interstitial.isEnabled() && !interstitial.show(activity)) {
                interstitial.reset();
                interstitial.load(activity);
            }
        }
    }
}
