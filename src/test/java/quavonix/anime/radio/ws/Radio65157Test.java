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
import org.robolectric.shadows.ShadowLooper;

/**
 * The Radio65157 screen, opened from the launcher as a user opens it, with a loopback station of
 * the test's own on the port the screen's arrays name (127.0.0.1:18000).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65157Test extends ScreenTestSupport<Radio65157> {
    private static final String MANAGER = "quavonix.anime.radio.ws.Radio65157.PlaylistManager.";

    public Radio65157Test() {
        super(Radio65157.class, Radio65157_PlaylistManager.class, R.string.Radio65157_activity_title);
    }

    /** The station's status page, and a playlist naming a third stream. */
    @Before
    public void setUp() {
        serve("/radio65157.pls", "[playlist]\nFile1=http://127.0.0.1:18000/station3\nTitle1=Anime Three\nNumberOfEntries=1\n");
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
        assertEquals(screen.getString(R.string.Radio65157_activity_title), toolbar.getTitle().toString());
        // the two stations of the arrays, then the one the remote playlist names
        assertEquals("Anime FM", rowTitle(0));
        assertEquals("Anime Nights", rowTitle(1));
        assertEquals("Anime Three", rowTitle(2));
    }

    @Test
    public void controlsAndRowTapPlayThroughTheServiceAndTheControlsFollowItsBroadcasts() {
        streams("station1", "station2", "station3");
        openFromLauncher();
        row(1).performClick();
        runServices();
        assertEquals("[" + audio.getPlayAction() + "]", audioCommands.toString());
        assertEquals("Anime Nights", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("Anime Nights", text(R.id.track_title));

        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertEquals("[" + audio.getPauseAction() + "]", audioCommands.toString());
        assertTrue(audio.isPaused());
        assertEquals("1:05", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.play).performClick();
        runServices();
        assertEquals("[" + audio.getPlayAction() + "]", audioCommands.toString());
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.stop).performClick();
        runServices();
        assertEquals("[" + audio.getStopAction() + "]", audioCommands.toString());
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheStationsLiveStatistics() {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        Dialog info = trackInfoAfterProgress(0);
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_peak_listeners, 5)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_bitrate, 128)));
        assertTrue(text(info, R.id.title_text).startsWith("Anime FM"));
        assertTrue(text(info, R.id.title_text).endsWith("Opening Theme"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        assertCancellingTheProgressDialogCancelsTheTask(() -> screen.trackInfoTask, () -> screen.showingTrackInfo);
    }

    @Test
    public void aStationWithoutStatisticsShowsItsOwnDataAndIsNotAskedAgain() {
        statusPage = null;
        openFromLauncher();
        contextMenuItem(0, R.string.audio_context_menu_track_info);
        Dialog info = waitForDialog(R.id.title_text);
        assertEquals("Anime FM", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        assertEquals(1, statusRequests.get());
        info.dismiss();

        contextMenuItem(0, R.string.audio_context_menu_track_info);
        info = waitForDialog(R.id.title_text);
        assertEquals("Anime FM", text(info, R.id.title_text));
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void rowShareSendsTheListeningToText() {
        openFromLauncher();
        assertRowShareSends(1, "Anime Nights http://127.0.0.1:18000/station2");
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
        runServices();
        assertEquals("[" + audio.getStopAction() + "]", audioCommands.toString());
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
