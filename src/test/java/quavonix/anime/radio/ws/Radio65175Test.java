package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Radio65175 screen, opened from the launcher as a user opens it, bound to the real
 * AudioService, with a loopback station of the test's own on the port the screen's arrays name
 * (127.0.0.1:18000).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65175Test extends ScreenTestSupport<Radio65175> {
    private static final String MANAGER = "quavonix.anime.radio.ws.Radio65175.PlaylistManager.";

    public Radio65175Test() {
        super(Radio65175.class, Radio65175_PlaylistManager.class, R.string.Radio65175_activity_title);
    }

    /** The station's streams, its status page, and a playlist naming a third stream. */
    @Before
    public void setUp() {
        streams("station1", "station2", "station3");
        serve("/radio65175.m3u", "#EXTM3U\n#EXTINF:-1,Anime Three\nhttp://127.0.0.1:18000/station3\n");
    }

    @Override
    protected List<String> openFromLauncher() {
        List<String> actions = super.openFromLauncher();
        // the screen's first load finds no saved file and expands the list
        assertEquals("[" + MANAGER + "action.LOAD, " + MANAGER + "action.EXPAND]", actions.toString());
        return actions;
    }

    @Test
    public void opensUnderTheToolbarWithItsTitleAndShowsItsStations() {
        openFromLauncher();
        Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Radio65175_activity_title), toolbar.getTitle().toString());
        // the two stations of the arrays, then the one the remote playlist names
        assertEquals("Anime Openings", rowTitle(0));
        assertEquals("Anime Endings", rowTitle(1));
        assertEquals("Anime Three", rowTitle(2));
    }

    @Test
    public void rowTapAndControlsDriveThePlayerAndTheControlsFollowIt() {
        openFromLauncher();
        row(1).performClick();
        assertEquals(audio.getPlayAction(), deliverToPlayer());
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals("Anime Endings", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // the time follows the playing station
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        assertTrue(text(R.id.time_current), text(R.id.time_current).startsWith("1:0"));

        screen.findViewById(R.id.pause).performClick();
        assertEquals(audio.getPauseAction(), deliverToPlayer());
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("1:05", text(R.id.time_current));

        screen.findViewById(R.id.play).performClick();
        assertEquals(audio.getPlayAction(), deliverToPlayer());
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());

        screen.findViewById(R.id.stop).performClick();
        assertEquals(audio.getStopAction(), deliverToPlayer());
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStationsLiveStatistics() {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        Dialog info = trackInfoAfterProgress(0);
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 100)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(text(info, R.id.title_text).startsWith("Anime Openings"));
        assertTrue(text(info, R.id.title_text).endsWith("Opening Theme"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        assertCancellingTheProgressDialogCancelsTheTask(() -> screen.trackInfoTask, () -> screen.showingTrackInfo);
    }

    @Test
    public void trackInfoWithoutAPendingItemShowsTheErrorTitle() {
        openFromLauncher();
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(screen.getString(R.string.error_unable_to_get_track_info), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
        // the progress dialog is removed, and no fetch was started
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void rowShareSendsTheListeningToText() {
        openFromLauncher();
        assertRowShareSends(1, "Anime Endings http://127.0.0.1:18000/station2");
    }

    @Test
    public void optionsMenuSharesTogglesModesGoesToTheTrackAndStops() {
        openFromLauncher();
        clickOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertModeToasts();
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());

        clickOption(R.id.stop);
        assertEquals(audio.getStopAction(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinningItem() {
        openFromLauncher();
        assertRefreshExpands();
        assertEquals("Anime Three", rowTitle(2));
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedOnReturnAndUpGoesToTheLauncher() {
        openFromLauncher();
        assertSavedOnStopAndLoadedOnReturn();
        assertEquals("Anime Three", rowTitle(2));

        assertUpGoesToTheLauncher();
    }
}
