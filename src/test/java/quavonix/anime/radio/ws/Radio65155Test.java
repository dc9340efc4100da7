package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Radio65155 screen, opened from the launcher as a user opens it, with a loopback station
 * server of its own on the port the screen's arrays name (127.0.0.1:18000).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65155Test extends ScreenTestSupport<Radio65155> {
    public Radio65155Test() {
        super(Radio65155.class, Radio65155_PlaylistManager.class, R.string.Radio65155_activity_title);
    }

    /** The station's status page, and a playlist naming a third stream. */
    @Before
    public void setUp() {
        serve("/radio65155.pls", "[playlist]\nFile1=http://127.0.0.1:18000/station3\nTitle1=Station Three\nNumberOfEntries=1\n");
    }

    @Test
    public void opensUnderToolbarWithItsTitleAndShowsItsStations() {
        openFromLauncher();
        Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Radio65155_activity_title), toolbar.getTitle().toString());
        // the two stations of the arrays, then the one the remote playlist names
        assertEquals("Station One", rowTitle(0));
        assertEquals("Station Two", rowTitle(1));
        assertEquals("Station Three", rowTitle(2));
    }

    @Test
    public void controlsPlayPauseAndStopAndARowTapPlaysItsStation() {
        streams("station1", "station2");
        openFromLauncher();
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);
        TextView title = (TextView)screen.findViewById(R.id.track_title);
        TextView time = (TextView)screen.findViewById(R.id.time_current);

        row(1).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals("Station Two", audio.getCurrentItem().title);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("Station Two", title.getText().toString());
        // the time ticks once a second while playing
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals("0:03", time.getText().toString());

        pause.performClick();
        runServices();
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        play.performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, pause.getVisibility());

        screen.findViewById(R.id.stop).performClick();
        runServices();
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("0:00", time.getText().toString());
        assertEquals("", title.getText().toString());
    }

    @Test
    public void trackInfoShowsTheStationsLiveStatistics() {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        Dialog info = trackInfoAfterProgress(0);
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(text(info, R.id.title_text).contains("Opening Theme"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        assertCancellingTheProgressDialogCancelsTheTask(() -> screen.trackInfoTaskRef, () -> screen.trackInfoShowing);
    }

    @Test
    public void trackInfoFailuresShowTheirAlerts() throws IOException {
        // a saved playlist names an asset the app does not hold
        Playlist saved = new Playlist.PlaylistBuilder("Radio65155/radio_playlist_367304_271569_65155", null)
                .addTracks(new String[]{"missing.mp3"}, new String[]{"Jingle"}, new String[]{""}, new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Radio65155_playlist.json");
        openFromLauncher();
        assertEquals("Jingle", rowTitle(0));

        contextMenuItem(0, R.string.audio_context_menu_track_info);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.track_info_asset_file_error, "missing.mp3"),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));

        // dialog 3 prepared with no track pending (as when it comes back after its fetch ended)
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.track_info_context_error),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    @Test
    public void rowShareSendsTheListeningToText() {
        openFromLauncher();
        assertRowShareSends(1, "Station Two http://127.0.0.1:18000/station2");
    }

    @Test
    public void optionsMenuSharesTogglesModesAndStops() {
        openFromLauncher();
        clickOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertModeToasts();

        clickOption(R.id.stop);
        assertEquals(audio.getStopAction(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinningItem() {
        openFromLauncher();
        assertRefreshExpands();
        assertEquals("Station Three", rowTitle(2));
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedOnReturnAndUpGoesToTheLauncher() {
        openFromLauncher();
        assertSavedOnStopAndLoadedOnReturn();
        // the return also shows the interstitial, which the AdMob stand-in closes by itself
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Station Three", rowTitle(2));

        assertUpGoesToTheLauncher();
    }
}
