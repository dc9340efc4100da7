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
import org.robolectric.shadows.ShadowToast;

/**
 * The Radio65167 screen, opened from the launcher as a user opens it, with the player service bound
 * and a loopback station of the test's own on the address the screen's arrays name (127.0.0.1:18000).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65167Test extends ScreenTestSupport<Radio65167> {
    private static final String MANAGER = "quavonix.anime.radio.ws.Radio65167.PlaylistManager.";

    public Radio65167Test() {
        super(Radio65167.class, Radio65167_PlaylistManager.class, R.string.Radio65167_activity_title);
    }

    /** The station's streams, its status page, and a playlist naming a third stream. */
    @Before
    public void setUp() {
        streams("anime67a", "anime67b", "anime67c");
        serve("/radio65167.pls", "[playlist]\nFile1=" + STATION + "anime67c\nTitle1=Anime Classics\nNumberOfEntries=1\n");
    }

    @Override
    protected List<String> openFromLauncher() {
        List<String> actions = super.openFromLauncher();
        // the saved-playlist LOAD finds none, so the manager EXPANDs the arrays and saves them
        assertEquals("[" + MANAGER + "action.LOAD, " + MANAGER + "action.EXPAND]", actions.toString());
        return actions;
    }

    @Test
    public void opensUnderTheToolbarWithItsTitleAndShowsItsStations() {
        openFromLauncher();
        Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Radio65167_activity_title), toolbar.getTitle().toString());
        // the two stations of the arrays, then the one the remote playlist names
        assertEquals("Anime Openings", rowTitle(0));
        assertEquals("Anime Soundtracks", rowTitle(1));
        assertEquals("Anime Classics", rowTitle(2));
        assertFalse(audio.isPlaying());
    }

    @Test
    public void controlsAndRowTapsDriveThePlayerAndFollowItsBroadcasts() {
        openFromLauncher();
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Anime Openings", audio.getCurrentItem().title);
        assertEquals("Anime Openings", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        // the time shows the position the player reports
        assertTrue(audio.getPosition() >= 64000);
        assertEquals(TimeFormatter.format(audio.getPosition()), text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        assertTrue(row(1).performClick());
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals("Anime Soundtracks", audio.getCurrentItem().title);
        assertEquals("Anime Soundtracks", text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheStationsLiveStatistics() {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        Dialog info = trackInfoAfterProgress(0);
        assertEquals("Anime Openings\n\nOpening Theme", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 100)));
        assertEquals("Opening themes around the clock.", text(info, R.id.description_text));
        for (int id : new int[]{R.id.artist_heading, R.id.artist_text, R.id.album_line, R.id.year_text})
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }

    @Test
    public void trackInfoWithoutAReadableStatusShowsTheTitleAlone() {
        statusPage = "<html><body>no statistics here</body></html>";
        openFromLauncher();
        contextMenuItem(1, R.string.audio_context_menu_track_info);

        Dialog info = waitForDialog(R.id.title_text);
        assertEquals("Anime Soundtracks", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("Scores and insert songs.", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        assertCancellingTheProgressDialogCancelsTheTask(() -> screen.infoTask, () -> screen.showingTrackInfo);
    }

    @Test
    public void rowShareSendsTheListeningToText() {
        openFromLauncher();
        assertRowShareSends(1, "Anime Soundtracks " + STATION + "anime67b");
    }

    @Test
    public void optionsMenuSharesSetsTheModesAndStops() {
        openFromLauncher();
        click(R.id.play);
        clickOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Anime Openings") + " " + STATION + "anime67a",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        for (int[] option : MODE_TOASTS) {
            clickOption(option[0]);
            assertEquals(screen.getString(option[1]), ShadowToast.getTextOfLatestToast());
            if (option[0] == R.id.repeat_mode_all)
                assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        }

        clickOption(R.id.stop);
        runServices();
        assertTrue(audio.isStopped());
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinningItem() {
        openFromLauncher();
        assertRefreshExpands();
        assertEquals("Anime Classics", rowTitle(2));
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedOnReturnAndUpGoesToTheLauncher() {
        openFromLauncher();
        assertSavedOnStopAndLoadedOnReturn();
        assertEquals("Anime Classics", rowTitle(2));

        assertUpGoesToTheLauncher();
    }
}
