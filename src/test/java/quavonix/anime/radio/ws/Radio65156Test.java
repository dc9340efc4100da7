package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Radio65156 screen, opened from the launcher as a user opens it, with the player service bound
 * and a loopback station of the test's own on the address the screen's arrays name (127.0.0.1:18000).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65156Test extends ScreenTestSupport<Radio65156> {
    public Radio65156Test() {
        super(Radio65156.class, Radio65156_PlaylistManager.class, R.string.Radio65156_activity_title);
    }

    /** The station's streams, its status page, and a playlist naming a third stream. */
    @Before
    public void setUp() {
        streams("anime56a", "anime56b", "anime56c");
        serve("/radio65156.pls", "[playlist]\nFile1=" + STATION + "anime56c\nTitle1=Anime Jazz\nNumberOfEntries=1\n");
    }

    @Test
    public void opensUnderTheToolbarWithItsTitleAndShowsItsStations() {
        openFromLauncher();
        Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Radio65156_activity_title), toolbar.getTitle().toString());
        // the two stations of the arrays, then the one the remote playlist names
        assertEquals("Anime Beats", rowTitle(0));
        assertEquals("Anime Ballads", rowTitle(1));
        assertEquals("Anime Jazz", rowTitle(2));
    }

    @Test
    public void freshLaunchPlaysTheFirstStation() {
        openFromLauncher();
        assertTrue(audio.isPlaying());
        assertEquals("Anime Beats", audio.getCurrentItem().title);
        assertEquals("Anime Beats", text(R.id.track_title));
    }

    @Test
    public void controlsAndRowTapsDriveThePlayerAndFollowItsBroadcasts() {
        openFromLauncher();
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

        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        assertTrue(row(1).performClick());
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals("Anime Ballads", audio.getCurrentItem().title);
        assertEquals("Anime Ballads", text(R.id.track_title));

        // an error the player reports shows in the title line
        Intent error = new Intent("quavonix.anime.radio.ws.broadcast.ERROR");
        error.putExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE", "Station unreachable");
        LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        ShadowLooper.idleMainLooper();
        assertEquals("Station unreachable", text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTheStationsLiveStatistics() {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        Dialog info = trackInfoAfterProgress(0);
        assertEquals("Anime Beats\n\nOpening Theme", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
        assertTrue(stats, stats.contains(screen.getString(R.string.metadata_max_listeners, 100)));
        assertEquals("Upbeat openings all day.", text(info, R.id.description_text));
        for (int id : new int[]{R.id.artist_heading, R.id.artist_text, R.id.album_line, R.id.year_text})
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        assertCancellingTheProgressDialogCancelsTheTask(() -> screen.trackInfoTask, () -> screen.showingTrackInfo);
    }

    @Test
    public void trackInfoFailuresShowTheirToasts() throws IOException {
        // a saved playlist names an asset the app does not hold
        Playlist saved = new Playlist.PlaylistBuilder("Radio65156/radio_playlist_367304_271569_65156", null)
                .addTracks(new String[]{"missing.mp3"}, new String[]{"Jingle"}, new String[]{""}, new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Radio65156_playlist.json");
        openFromLauncher();
        assertEquals("Jingle", rowTitle(0));

        String review = "\n\n" + screen.getString(R.string.activity_review_url);
        contextMenuItem(0, R.string.audio_context_menu_track_info);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.track_info_no_file, "Radio65156/radio_playlist_367304_271569_65156/missing.mp3") + review,
                ShadowToast.getTextOfLatestToast());
        // the progress dialog is removed (Robolectric's removeDialog forgets it without closing it)
        assertNull(shadowOf(screen).getDialogById(3));

        // dialog 3 prepared with no track pending
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.error_getting_track_info) + review, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowShareSendsTheListeningToText() {
        openFromLauncher();
        assertRowShareSends(1, "Anime Ballads " + STATION + "anime56b");
    }

    @Test
    public void optionsMenuSharesSetsTheModesAndStops() {
        openFromLauncher();
        clickOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Anime Beats") + " " + STATION + "anime56a",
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
        assertEquals("Anime Jazz", rowTitle(2));
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedOnReturnAndUpGoesToTheLauncher() {
        openFromLauncher();
        assertSavedOnStopAndLoadedOnReturn();
        assertEquals("Anime Jazz", rowTitle(2));

        assertUpGoesToTheLauncher();
    }
}
