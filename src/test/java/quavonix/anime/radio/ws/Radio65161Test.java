package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Radio65161 as a user runs it: opened from the launcher, with a loopback server of its own in
 * the station stand-in's place on 127.0.0.1:18000 (the port the screen's arrays name).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65161Test {
    private static final String HOST = "http://127.0.0.1:18000/";
    private static final String[] STATIONS = {"anime61a", "anime61b", "station1", "station2"};
    private static final String PM = "quavonix.anime.radio.ws.Radio65161.PlaylistManager.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private volatile String statusPage = "<html><body>3,1,5,32,4,128,Test tone 440 Hz</body></html>";
    private volatile CountDownLatch statusHeld;
    private AudioService audioService;
    private ActivityController<Radio65161> controller;
    private Radio65161 screen;
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Other test runs on this machine may hold the port for a moment.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18000), 0);
            } catch (java.net.BindException e) {
                if (tries == 120)
                    throw e;
                Thread.sleep(500);
            }
        }
        server.createContext("/radio65161.pls", exchange -> send(exchange, "[playlist]\nNumberOfEntries=2\n"
                + "File1=" + HOST + "station1\nTitle1=Station One\nFile2=" + HOST + "station2\nTitle2=Station Two\nVersion=2\n"));
        server.createContext("/7.html", exchange -> {
            try {
                if (statusHeld != null)
                    statusHeld.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            send(exchange, statusPage);
        });
        server.start();
        for (String station : STATIONS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + station), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        Radio65161_PlaylistManager.setCurrentPlaylist(null);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                new ServiceBinder<>(audioService));
    }

    @After
    public void tearDown() {
        // The screen's receivers sit in the process-wide LocalBroadcastManager: take them out.
        if (controller != null)
            controller.pause().stop().destroy();
        if (statusHeld != null)
            statusHeld.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Taps the screen's title in the launcher's list and starts what it asks for. */
    private void launch() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        int position = list.getAdapter().getCount() - 1;
        while (position >= 0 && !"Anime Radio 65161".equals(list.getAdapter().getItem(position)))
            position--;
        list.performItemClick(null, position, position);
        controller = Robolectric.buildActivity(Radio65161.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        pump();
    }

    /** Runs the services the screen starts (its playlist manager, the player) until it starts no more. */
    private void pump() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            actions.add(intent.getAction());
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (intent.getComponent().getClassName().equals(Radio65161_PlaylistManager.class.getName())) {
                ServiceController<Radio65161_PlaylistManager> manager =
                        Robolectric.buildService(Radio65161_PlaylistManager.class, intent).create().startCommand(0, 1);
                shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
                ShadowLooper.idleMainLooper();
                manager.destroy();
            }
        }
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensUnderTheToolbarWithItsTitleAndStations() {
        launch();

        assertEquals("Anime Radio 65161", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        String[] titles = {"Anime Hits 61", "Anime Classics 61", "Station One", "Station Two"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void controlsAndRowTapsDriveThePlayerAndFollowItsBroadcasts() {
        launch();

        row(1).performClick();
        pump();
        assertTrue(audioService.isPlaying());
        assertEquals(HOST + "anime61b", audioService.getCurrentItem().uri);
        assertEquals("Anime Classics 61", text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(audioService.getPosition() >= 1000);
        assertEquals(TimeFormatter.format(audioService.getPosition()), text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        pump();
        assertTrue(audioService.isPaused());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));

        screen.findViewById(R.id.play).performClick();
        pump();
        assertTrue(audioService.isPlaying());
        assertEquals(HOST + "anime61b", audioService.getCurrentItem().uri);
        assertTrue(visible(R.id.pause));

        screen.findViewById(R.id.stop).performClick();
        pump();
        assertTrue(audioService.isStopped());
        assertTrue(visible(R.id.play));
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    /** Long-presses a row and picks the context menu entry with this title. */
    private void contextItem(int position, String title) {
        assertTrue(row(position).performLongClick());
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (title.equals(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString())) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no context menu entry " + title);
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

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheStationsLiveStatisticsAndCancellingStopsIt() throws Exception {
        launch();
        String nl = System.getProperty("line.separator");

        statusHeld = new CountDownLatch(1);
        contextItem(0, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        statusHeld.countDown();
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
        statusHeld = new CountDownLatch(1);
        contextItem(1, "Track info");
        AsyncTask<?, ?, ?> task = screen.pendingTask;
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTask);
        statusHeld.countDown();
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
        final int[] asked = {0};
        server.removeContext("/7.html");
        server.createContext("/7.html", exchange -> {
            asked[0]++;
            send(exchange, "<html><body>off air</body></html>");
        });
        launch();

        contextItem(0, "Track info");
        Dialog info = infoDialog();
        assertEquals("Anime Hits 61", text(info, R.id.title_text));
        assertFalse(shown(info, R.id.shoutcast_heading));
        assertFalse(shown(info, R.id.shoutcast_text));
        assertTrue(shown(info, R.id.description_text));
        assertEquals(HOST + "anime61a", screen.lastBadHtml);
        assertEquals(1, asked[0]);
    }

    @Test
    public void rowShareSendsTheListeningToText() {
        launch();

        contextItem(1, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Anime Classics 61 " + HOST + "anime61b", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesSetsModesStopsAndRefreshes() {
        launch();
        row(0).performClick();
        pump();
        android.content.SharedPreferences prefs = screen.getSharedPreferences("quavonix.anime.radio.ws.AudioActivity", 0);

        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        assertEquals("Listening to Anime Hits 61 " + HOST + "anime61a",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getPlaylist().shuffleMode);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        Object[][] repeats = {{R.id.repeat_mode_single, Playlist.RepeatMode.ONE_TRACK, "Repeating the current song"},
                {R.id.repeat_mode_all, Playlist.RepeatMode.ALL_TRACKS, "Repeating all songs"},
                {R.id.repeat_mode_off, Playlist.RepeatMode.OFF, "Repeat is off"}};
        for (Object[] repeat : repeats) {
            assertTrue(shadowOf(screen).clickMenuItem((Integer) repeat[0]));
            assertEquals(repeat[1], audioService.getRepeatMode());
            assertEquals(((Playlist.RepeatMode) repeat[1]).name(), prefs.getString("REPEAT_MODE", null));
            assertEquals(repeat[2], ShadowToast.getTextOfLatestToast());
        }

        assertTrue(shadowOf(screen).clickMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        pump();
        assertTrue(audioService.isStopped());

        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        actions.clear();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertEquals(PM + "EXPAND", actions.get(0));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedOnReturnAndUpGoesToTheLauncher() {
        launch();
        File file = screen.getFileStreamPath("Radio65161_playlist.json");
        assertTrue(file.delete());

        controller.pause().stop();
        pump();
        assertTrue(file.exists());

        // back with the station server gone: the list comes from the saved file
        server.stop(0);
        Playlist before = ReflectionHelpers.getField(screen, "playlist");
        actions.clear();
        controller.restart().resume();
        pump();
        assertTrue(actions.contains(PM + "LOAD"));
        assertFalse(actions.contains(PM + "EXPAND"));
        Playlist after = ReflectionHelpers.getField(screen, "playlist");
        assertNotSame(before, after);
        assertEquals(HOST + "station2", after.getItem(3).uri);
        assertEquals("Station Two", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
