package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs every radio screen has, one test each, run by each screen's test class on its own
 * screen with its own data: the rows its arrays and its remote playlist give, the station stream
 * of each row, the first station's description, and the names of its track-info task and flag.
 */
public abstract class RadioScreenTestSupport<A extends Activity> extends ScreenTestSupport<A> {
    /** The options menu's mode items and the mode each sets. */
    private static final int[] MODE_ITEMS = {R.id.shuffle_mode_on, R.id.shuffle_mode_off,
            R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
    private static final Enum<?>[] MODES = {Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL,
            Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};

    private final String taskField;
    private final String showingField;
    private final String[] titles;
    private final String[] streams;
    private final String description;

    protected RadioScreenTestSupport(Class<A> screenClass, Class<? extends Service> managerClass, int titleRes,
            String taskField, String showingField, String[] titles, String[] streams, String description) {
        super(screenClass, managerClass, titleRes);
        this.taskField = taskField;
        this.showingField = showingField;
        this.titles = titles;
        this.streams = streams;
        this.description = description;
    }

    @Before
    public void setUpStreams() {
        streams(streams);
    }

    /** The rows show the stations, and the screen's playlist holds their streams. */
    private void assertStations() {
        assertEquals(titles.length, ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
            assertEquals(STATION + streams[i], playlist.getItem(i).uri);
        }
    }

    private void assertPlayerGot(String action, AudioService.PlaybackState state) {
        assertEquals("[" + action + "]", audioCommands.toString());
        assertEquals(state, audio.getState());
    }

    @Test
    public void opensUnderTheToolbarWithItsTitleAndShowsItsStations() {
        // the screen's first load finds no saved file and expands the list
        assertEquals("[" + managerAction("LOAD") + ", " + managerAction("EXPAND") + "]", openFromLauncher().toString());
        assertEquals(screen.getString(titleRes), ((Toolbar)screen.findViewById(R.id.toolbar)).getTitle().toString());
        // the stations of the arrays, then those the remote playlist names
        assertStations();
    }

    @Test
    public void controlsAndRowTapsDriveThePlayerAndTheScreenFollowsIt() {
        openFromLauncher();
        // play with no row chosen plays the first station
        click(R.id.play);
        assertPlayerGot(audio.getPlayAction(), AudioService.PlaybackState.Playing);
        assertEquals(titles[0], audio.getCurrentItem().title);
        assertEquals(titles[0], text(R.id.track_title));

        assertTrue(row(1).performClick());
        runServices();
        assertPlayerGot(audio.getPlayAction(), AudioService.PlaybackState.Playing);
        assertEquals(titles[1], audio.getCurrentItem().title);
        assertEquals(STATION + streams[1], audio.getCurrentItem().uri);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // the time follows the position the player reports
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        assertTrue(text(R.id.time_current), text(R.id.time_current).startsWith("1:0"));

        click(R.id.pause);
        assertPlayerGot(audio.getPauseAction(), AudioService.PlaybackState.Paused);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("1:05", text(R.id.time_current));
        assertEquals(TimeFormatter.format(audio.getPosition()), text(R.id.time_current));

        click(R.id.play);
        assertPlayerGot(audio.getPlayAction(), AudioService.PlaybackState.Playing);
        assertEquals(STATION + streams[1], audio.getCurrentItem().uri);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.stop);
        assertPlayerGot(audio.getStopAction(), AudioService.PlaybackState.Stopped);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // an error the player reports shows in the title line
        Intent error = new Intent("quavonix.anime.radio.ws.broadcast.ERROR");
        error.putExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE", "Station unreachable");
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(error);
        ShadowLooper.idleMainLooper();
        assertEquals("Station unreachable", text(R.id.track_title));
    }

    /** A row's Track info with the station's answer held: the progress dialog shows, then the live statistics. */
    @Test
    public void trackInfoShowsTheStationsLiveStatistics() {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        contextMenuItem(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        statusGate.countDown();
        Dialog info = waitForDialog(R.id.shoutcast_text);
        assertTrue(info instanceof android.support.v7.app.AlertDialog);
        assertTrue(ReflectionHelpers.<Boolean>getField(screen, showingField));
        // Robolectric's removeDialog forgets the progress dialog without dismissing it
        assertNull(shadowOf(screen).getDialogById(3));

        String nl = System.lineSeparator();
        assertEquals(titles[0] + nl + nl + "Opening Theme", text(info, R.id.title_text));
        assertEquals("Station is online" + nl + "Listeners: 3 (unique: 2)" + nl + "Peak listeners: 5" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals(View.VISIBLE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        assertEquals(description, text(info, R.id.description_text));
        for (int id : new int[]{R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_line, R.id.album_text, R.id.year_text})
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        info.cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(ReflectionHelpers.<Boolean>getField(screen, showingField));
    }

    /** Cancelling the progress dialog of a row's Track info (answer held) cancels the task; its late answer opens nothing. */
    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        statusGate = new CountDownLatch(1);
        openFromLauncher();
        contextMenuItem(1, R.string.audio_context_menu_track_info);
        AsyncTask<?, ?, ?> running = ReflectionHelpers.getField(screen, taskField);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(running.isCancelled());
        assertFalse(progress.isShowing());
        statusGate.countDown();
        for (int i = 0; i < 500 && running.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(AsyncTask.Status.FINISHED, running.getStatus());
        assertFalse(ReflectionHelpers.<Boolean>getField(screen, showingField));
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    /** A station whose status page fails is asked once: the info shows the station alone, and asking again makes no request. */
    @Test
    public void aStationWhoseInfoFailedIsNotAskedAgain() {
        statusPage = null;
        openFromLauncher();
        contextMenuItem(1, R.string.audio_context_menu_track_info);
        Dialog info = waitForDialog(R.id.title_text);
        assertEquals(titles[1], text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        info.dismiss();

        contextMenuItem(1, R.string.audio_context_menu_track_info);
        waitForDialog(R.id.title_text);
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void rowShareSendsTheListeningToText() {
        openFromLauncher();
        assertRowShareSends(1, titles[1] + " " + STATION + streams[1]);
    }

    /** What the options menu's Share sends on the just opened screen. */
    protected String shareWhenOpened() {
        return screen.getString(R.string.listening_to, screen.getString(R.string.app_name));
    }

    @Test
    public void optionsMenuSharesSetsTheModesAndStops() {
        openFromLauncher();
        clickOption(R.id.share);
        assertEquals(shareWhenOpened(), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        click(R.id.play);
        clickOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, titles[0]) + " " + STATION + streams[0],
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // each mode is set on the playlist and kept in the preferences, silently
        SharedPreferences prefs = screen.getSharedPreferences("quavonix.anime.radio.ws.AudioActivity", 0);
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < MODE_ITEMS.length; i++) {
            clickOption(MODE_ITEMS[i]);
            if (i < 2) {
                assertEquals(MODES[i], audio.getPlaylist().shuffleMode);
                assertEquals(MODES[i].name(), prefs.getString("PLAYLIST_MODE", null));
            } else {
                assertEquals(MODES[i], audio.getRepeatMode());
                assertEquals(MODES[i].name(), prefs.getString("REPEAT_MODE", null));
            }
        }
        assertEquals(toasts, ShadowToast.shownToastCount());
        clickOption(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        clickOption(R.id.stop);
        runServices();
        assertPlayerGot(audio.getStopAction(), AudioService.PlaybackState.Stopped);
    }

    @Test
    public void refreshExpandsThePlaylistWithTheSpinningItem() {
        openFromLauncher();
        assertFalse(toolbarItem(R.id.refresh).isActionViewExpanded());
        clickOption(R.id.shuffle_mode_on);
        clickOption(R.id.repeat_mode_all);
        assertRefreshExpands();
        assertStations();
        // the expanded playlist keeps the modes chosen before
        Playlist expanded = ReflectionHelpers.getField(screen, "playlist");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
    }

    /**
     * The playlist is saved when the screen stops, and on its return loaded (and saved straight back)
     * with the station gone; the player keeps the station it plays.
     */
    @Test
    public void playlistIsSavedOnStopAndLoadedOnReturnAndUpGoesToTheLauncher() {
        openFromLauncher();
        assertTrue(row(1).performClick());
        runServices();
        File saved = new File(app.getFilesDir(), screen.getClass().getSimpleName() + "_playlist.json");
        assertTrue(saved.delete());
        controller.pause().stop();
        assertEquals("[" + managerAction("SAVE") + "]", runServices().toString());
        assertTrue(saved.exists());

        station.stop(0);
        Playlist before = ReflectionHelpers.getField(screen, "playlist");
        ((RecyclerView)screen.findViewById(R.id.recycler)).setAdapter(null);
        controller.restart().resume();
        assertEquals("[" + managerAction("LOAD") + ", " + managerAction("SAVE") + "]", runServices().toString());
        // the return may show the interstitial, which the AdMob stand-in closes by itself
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotSame(before, ReflectionHelpers.getField(screen, "playlist"));
        assertStations();
        assertEquals(titles[1], audio.getCurrentItem().title);

        assertUpGoesToTheLauncher();
    }

    /**
     * The progress dialog (3) prepared with no track chosen: failure is the screen's own answer to
     * that; the dialog is removed and no fetch is started.
     */
    protected void assertTrackInfoWithoutAnItem(Runnable failure) {
        openFromLauncher();
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        failure.run();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(ReflectionHelpers.getField(screen, taskField));
    }
}
