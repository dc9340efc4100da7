/*
 * Robolectric tests of how an interstitial ad and AudioService interact. Showing the ad is
 * expected to start a PAUSE_IF_PLAYING intent, and closing it a PLAY_IF_PAUSED intent, but only
 * when a track was actually paused. With nothing playing, no resume is started, and the static
 * pause state in InterstitialHelperBase ends up cleared. Started intents are only queued by
 * Robolectric, so the helpers take each one from ShadowApplication's queue and pass it to
 * onStartCommand by hand. They then idle the main looper so that work the service posted runs
 * before the asserts.
 */
package quavonix.anime.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String URL = "http://127.0.0.1:18000/a.mp3";
    private Activity activity;
    private ShadowApplication app;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The application shadow holds the queue of started services; getNextStartedService reads
        // from it in every test.
        app = shadowOf((Application) activity.getApplicationContext());
        // Empties that queue so that getNextStartedService sees only intents started by the test
        // body, not any started while the activity was set up.
        app.clearStartedServices();
    }

    @Test
    public void failedLoadClearsTheAd() {
        AdMobInterstitial interstitial = new AdMobInterstitial("");
        interstitial.load(activity);
        assertNull(interstitial._interstitial);
        assertFalse(interstitial.isLoaded());
    }

    @Test
    public void showPausesThePlayingTrackAndCloseResumesIt() {
        // Registers a 10000 ms source for URL; Robolectric's MediaPlayer has to know a source
        // before the service can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // A one-track playlist; the four arrays run in parallel, one entry each.
        service.setPlaylist(new Playlist.PlaylistBuilder("Radio65155/list", "List")
                .addTracks(new String[]{URL}, new String[]{"A"}, new String[]{""}, new String[]{"remote"}).build());
        Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class);
        play.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", 0);
        // Start ids 1, 2 and 3 are used in order across the intents this test delivers.
        service.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());

        showAd(service);
        assertTrue(service.isPaused());
        closeAd();
        // The close, not the service, starts the resume intent, so it is taken from the
        // application's queue.
        Intent resume = app.getNextStartedService();
        assertEquals("quavonix.anime.radio.ws.audio.action.PLAY_IF_PAUSED", resume.getAction());
        service.onStartCommand(resume, 0, 3);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
    }

    @Test
    public void showWithNothingPlayingStillShowsAndResumesNothing() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        showAd(service);
        closeAd();
        // Nothing had been paused, so the close starts no resume intent.
        assertNull(app.getNextStartedService());
        // the close ran: the pause state is cleared
        assertNull(InterstitialHelperBase.activeContext);
        assertFalse(InterstitialHelperBase.pauseRequested);
    }

    /** Shows the interstitial as a screen's return does, and hands its pause request to the service. */
    private void showAd(AudioService service) {
        // Loading and then refreshing is the path that shows the interstitial and queues the pause
        // intent.
        AdHelper.loadAd(activity, new LinearLayout(activity));
        AdHelper.refresh();
        Intent pause = app.getNextStartedService();
        assertEquals("quavonix.anime.radio.ws.audio.action.PAUSE_IF_PLAYING", pause.getAction());
        service.onStartCommand(pause, 0, 2);
        ShadowLooper.idleMainLooper();
    }

    /** The stand-in closes the ad by itself. */
    private static void closeAd() {
        // Advances the main looper's clock by one second, running every task due in that time,
        // which is how the close arrives in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
