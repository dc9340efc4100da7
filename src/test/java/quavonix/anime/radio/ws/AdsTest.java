package quavonix.anime.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity activity;
    private ShadowApplication app;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf((Application) activity.getApplicationContext());
        app.clearStartedServices();
    }

    @Test
    public void bannerLoadWithNullHelpersLeavesLayoutEmpty() {
        LinearLayout layout = new LinearLayout(activity);
        AdHelper.loadAd(activity, layout);
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void requestAsksForNonPersonalizedAdsOnlyWithoutConsent() {
        AdHelper.personalizedAdsConsent = false;
        assertEquals("1", networkExtras().get(AdMobAdapter.class).getString("npa"));
        AdHelper.personalizedAdsConsent = true;
        assertNull(networkExtras().get(AdMobAdapter.class));
        AdHelper.personalizedAdsConsent = false;
    }

    @Test
    public void failedLoadClearsTheAd() {
        AdMobInterstitial interstitial = new AdMobInterstitial("");
        interstitial.load(activity);
        assertNull(interstitial._interstitial);
        assertFalse(interstitial.isLoaded());
    }

    @Test
    public void showWithNothingPlayingStillShowsAndResumesNothing() {
        AdHelper.loadAd(activity, new LinearLayout(activity));
        AdHelper.refresh();
        assertEquals("quavonix.anime.radio.ws.audio.action.PAUSE_IF_PLAYING", app.getNextStartedService().getAction());
        // the stand-in closes the ad by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(app.getNextStartedService());
        assertNull(InterstitialHelperBase.activeContext);
        assertFalse(InterstitialHelperBase.pauseRequested);
    }

    @SuppressWarnings("unchecked")
    private static Map<Class<?>, Bundle> networkExtras() {
        AdRequest request = ReflectionHelpers.callStaticMethod(AdMobInterstitial.class, "buildAdRequest");
        return (Map<Class<?>, Bundle>) ReflectionHelpers.getField(request, "networkExtras");
    }
}
