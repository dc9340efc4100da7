package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Radio65161 as a user runs it: opened from the launcher, with a loopback server of its own in
 * the station stand-in's place on 127.0.0.1:18000 (the port the screen's arrays name).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65161Test extends ScreenTestSupport<Radio65161> {
    private static final String PM = "quavonix.anime.radio.ws.Radio65161.PlaylistManager.action.";

    public Radio65161Test() {
        super(Radio65161.class, Radio65161_PlaylistManager.class, R.string.Radio65161_activity_title);
    }

    @Before
    public void setUp() {
        statusPage = "<html><body>3,1,5,32,4,128,Test tone 440 Hz</body></html>";
        serve("/radio65161.pls", "[playlist]\nNumberOfEntries=2\n"
                + "File1=" + STATION + "station1\nTitle1=Station One\nFile2=" + STATION + "station2\nTitle2=Station Two\nVersion=2\n");
        streams("anime61a", "anime61b", "station1", "station2");
        Radio65161_PlaylistManager.setCurrentPlaylist(null);
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensUnderTheToolbarWithItsTitleAndStations() {
        openFromLauncher();

        assertEquals("Anime Radio 65161", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        String[] titles = {"Anime Hits 61", "Anime Classics 61", "Station One", "Station Two"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], rowTitle(i));
    }

    @Test
    public void controlsAndRowTapsDriveThePlayerAndFollowItsBroadcasts() {
        openFromLauncher();

        row(1).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals(STATION + "anime61b", audio.getCurrentItem().uri);
        assertEquals("Anime Classics 61", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(audio.getPosition() >= 1000);
        assertEquals(TimeFormatter.format(audio.getPosition()), text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.isPaused());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));

        screen.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals(STATION + "anime61b", audio.getCurrentItem().uri);
        assertTrue(visible(R.id.pause));

        screen.findViewById(R.id.stop).performClick();
        runServices();
        assertTrue(audio.isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    /** Lets the screen's track-info task finish and waits for the info dialog (2). */
    private Dialog infoDialog() throws InterruptedException {
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        return dialog;
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void trackInfoShowsTheStationsLiveStatisticsAndCancellingStopsIt() throws Exception {
        openFromLauncher();
        String nl = System.getProperty("line.separator");

        statusGate = new CountDownLatch(1);
        contextMenuItem(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        statusGate.countDown();
        Dialog info = infoDialog();
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Anime Hits 61" + nl + nl + "Test tone 440 Hz", text(info, R.id.title_text));
        assertEquals("Station is online" + nl + "Listeners: 3 (unique: 4)" + nl + "Peak listeners: 5" + nl
                + "Max listeners: 32" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertTrue(shown(info, R.id.shoutcast_heading));
        assertEquals("Openings and endings, new and old.", text(info, R.id.description_text));
        for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_text, R.id.year_text})
            assertFalse(shown(info, id));
        info.cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.showingTrackInfo);

        // cancelling the wait cancels the task; its late result opens nothing
        statusGate = new CountDownLatch(1);
        contextMenuItem(1, "Track info");
        AsyncTask<?, ?, ?> task = screen.pendingTask;
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTask);
        statusGate.countDown();
        for (int i = 0; i < 500 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertFalse(screen.showingTrackInfo);
        assertFalse(info.isShowing());
    }

    @Test
    public void trackInfoWithoutUsableStatisticsAsksOnceAndShowsTheStationAlone() throws Exception {
        statusPage = "<html><body>off air</body></html>";
        openFromLauncher();

        contextMenuItem(0, "Track info");
        Dialog info = infoDialog();
        assertEquals("Anime Hits 61", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_heading));
        assertFalse(shown(info, R.id.shoutcast_text));
        assertTrue(shown(info, R.id.description_text));
        assertEquals(STATION + "anime61a", screen.lastBadHtml);
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void rowShareSendsTheListeningToText() {
        openFromLauncher();

        contextMenuItem(1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Anime Classics 61 " + STATION + "anime61b", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesSetsModesStopsAndRefreshes() {
        openFromLauncher();
        row(0).performClick();
        runServices();
        android.content.SharedPreferences prefs = screen.getSharedPreferences("quavonix.anime.radio.ws.AudioActivity", 0);

        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Anime Hits 61 " + STATION + "anime61a",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        Object[][] repeats = {{R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK, "Repeating the current song"},
                {R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS, "Repeating all songs"},
                {R.id.repeat_mode_off, Playlist.RepeatMode.OFF, "Repeat is off"}};
        for (Object[] repeat : repeats) {
            assertTrue(shadowOf(screen).clickMenuItem((Integer) repeat[0]));
            assertEquals(repeat[1], audio.getRepeatMode());
            assertEquals(((Playlist.RepeatMode) repeat[1]).name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(repeat[2], ShadowToast.getTextOfLatestToast());
        }

        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        runServices();
        assertTrue(audio.isStopped());

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        assertEquals(PM + "EXPAND", runServices().get(0));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedOnReturnAndUpGoesToTheLauncher() {
        openFromLauncher();
        File file = screen.getFileStreamPath("Radio65161_playlist.json");
        assertTrue(file.delete());

        controller.pause().stop();
        runServices();
        assertTrue(file.exists());

        // back with the station server gone: the list comes from the saved file
        station.stop(0);
        Playlist before = ReflectionHelpers.getField(screen, "playlist");
        controller.restart().resume();
        List<String> actions = runServices();
        assertTrue(actions.contains(PM + "LOAD"));
        assertFalse(actions.contains(PM + "EXPAND"));
        Playlist after = ReflectionHelpers.getField(screen, "playlist");
        assertNotSame(before, after);
        assertEquals(STATION + "station2", after.getItem(3).uri);
        assertEquals("Station Two", rowTitle(3));

        assertUpGoesToTheLauncher();
    }
}
