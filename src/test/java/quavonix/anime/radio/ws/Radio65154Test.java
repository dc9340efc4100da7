package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Radio65154 screen opened from the launcher, with a loopback station of the test's own on
 * 127.0.0.1:18000, the address the screen's arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65154Test extends ScreenTestSupport<Radio65154> {
    private AtomicInteger playlistRequests;

    public Radio65154Test() {
        super(Radio65154.class, Radio65154_PlaylistManager.class, R.string.Radio65154_activity_title);
    }

    /** The station's status page, and a playlist naming a third stream. */
    @Before
    public void setUp() {
        statusPage = "<html><body>4,1,9,32,3,128,Sakura Song</body></html>";
        playlistRequests = serve("/radio65154.pls", "[playlist]\nFile1=http://127.0.0.1:18000/anime54c\nTitle1=Anime Mix\nNumberOfEntries=1\n");
    }

    @Test
    public void opensUnderTheToolbarWithItsTitleAndShowsItsStations() {
        openFromLauncher();
        Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Radio65154_activity_title), toolbar.getTitle().toString());
        // the two stations of the arrays, then the one the remote playlist names
        assertEquals(3, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Anime Hits", rowTitle(0));
        assertEquals("Anime Classics", rowTitle(1));
        assertEquals("Anime Mix", rowTitle(2));
    }

    @Test
    public void controlsAndARowTapPlayPauseAndStopAndTheScreenFollowsThePlayer() {
        streams("anime54a", "anime54b", "anime54c");
        openFromLauncher();
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);
        TextView title = (TextView)screen.findViewById(R.id.track_title);
        TextView time = (TextView)screen.findViewById(R.id.time_current);

        assertTrue(row(1).performClick());
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals("Anime Classics", audio.getCurrentItem().title);
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals("Anime Classics", title.getText().toString());
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals("0:03", time.getText().toString());

        assertTrue(pause.performClick());
        runServices();
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(View.GONE, pause.getVisibility());

        assertTrue(play.performClick());
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(View.VISIBLE, pause.getVisibility());

        assertTrue(screen.findViewById(R.id.stop).performClick());
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals("0:00", time.getText().toString());
        assertEquals("", title.getText().toString());
    }

    @Test
    public void trackInfoShowsTheStationsLiveStatistics() {
        openFromLauncher();
        contextMenuItem(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));

        Dialog info = waitForDialog(R.id.shoutcast_text);
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 4, 3)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_peak_listeners, 9)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(text(info, R.id.title_text).endsWith("Sakura Song"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("Openings and endings, day and night.", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoFailureToastsAndTheSameStationIsNotAskedAgain() {
        statusPage = null;
        openFromLauncher();
        contextMenuItem(1, R.string.audio_context_menu_track_info);
        Dialog info = waitForDialog(R.id.title_text);
        assertEquals(screen.getString(R.string.error_unable_to_load_metadata), ShadowToast.getTextOfLatestToast());
        assertEquals("Anime Classics", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        contextMenuItem(1, R.string.audio_context_menu_track_info);
        waitForDialog(R.id.title_text);
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        contextMenuItem(0, R.string.audio_context_menu_track_info);
        TrackInfoTask task = screen.metadataTask;
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        statusGate.countDown();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(screen.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void rowShareSendsTheListeningToText() {
        openFromLauncher();
        assertRowShareSends(1, "Anime Classics http://127.0.0.1:18000/anime54b");
    }

    @Test
    public void optionsMenuSharesSetsTheModesAndStops() {
        openFromLauncher();
        clickOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertModeToasts();
        clickOption(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);

        clickOption(R.id.stop);
        assertEquals(audio.getStopAction(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinningItem() {
        openFromLauncher();
        MenuItem refresh = toolbarItem(R.id.refresh);
        assertNotNull(refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("quavonix.anime.radio.ws.Radio65154.PlaylistManager.action.EXPAND",
                shadowOf(app).peekNextStartedService().getAction());

        runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Anime Mix", rowTitle(2));
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedOnReturnAndUpGoesToTheLauncher() {
        openFromLauncher();
        File saved = new File(app.getFilesDir(), "Radio65154_playlist.json");
        assertTrue(saved.delete());
        controller.pause().stop();
        assertEquals("quavonix.anime.radio.ws.Radio65154.PlaylistManager.action.SAVE",
                shadowOf(app).peekNextStartedService().getAction());
        runServices();
        assertTrue(saved.exists());

        int playlistRequests = this.playlistRequests.get();
        ((RecyclerView)screen.findViewById(R.id.recycler)).setAdapter(null);
        controller.restart().resume();
        assertTrue(runServices().contains("quavonix.anime.radio.ws.Radio65154.PlaylistManager.action.LOAD"));
        assertEquals("Anime Mix", rowTitle(2));
        assertEquals(playlistRequests, this.playlistRequests.get());

        assertUpGoesToTheLauncher();
    }
}
