package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Radio65154 screen opened from the launcher, with a loopback station of the test's own on
 * 127.0.0.1:18000, the address the screen's arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65154Test {
    private HttpServer station;
    private volatile boolean stationOnAir = true;
    private volatile CountDownLatch statusGate = new CountDownLatch(0);
    private final AtomicInteger statusRequests = new AtomicInteger();
    private final AtomicInteger playlistRequests = new AtomicInteger();
    private Application app;
    private AudioService audio;
    private ActivityController<Radio65154> controller;
    private Radio65154 screen;

    @Before
    public void setUp() throws Exception {
        station = startStation();
        app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // the screen's receivers leave the process-wide LocalBroadcastManager
        if (controller != null)
            controller.pause().stop().destroy();
        statusGate.countDown();
        station.stop(0);
    }

    @Test
    public void opensUnderTheToolbarWithItsTitleAndShowsItsStations() {
        openFromLauncher();
        Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Radio65154_activity_title), toolbar.getTitle().toString());
        // the two stations of the arrays, then the one the remote playlist names
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Anime Hits", rowTitle(0));
        assertEquals("Anime Classics", rowTitle(1));
        assertEquals("Anime Mix", rowTitle(2));
    }

    @Test
    public void controlsAndARowTapPlayPauseAndStopAndTheScreenFollowsThePlayer() {
        for (String stream : new String[]{"anime54a", "anime54b", "anime54c"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:18000/" + stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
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
        stationOnAir = false;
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
        contextMenuItem(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Anime Classics http://127.0.0.1:18000/anime54b"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesSetsTheModesAndStops() {
        openFromLauncher();
        clickOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        int[][] toasts = {
                {R.id.shuffle_mode_on, R.string.audio_shuffle_is_on},
                {R.id.shuffle_mode_off, R.string.audio_shuffle_is_off},
                {R.id.repeat_mode_single, R.string.repeating_current_song},
                {R.id.repeat_mode_all, R.string.repeating_all_songs},
                {R.id.repeat_mode_off, R.string.repeat_is_off},
                {R.id.goto_current_track, R.string.no_current_track}};
        for (int[] option : toasts) {
            clickOption(option[0]);
            assertEquals(screen.getString(option[1]), ShadowToast.getTextOfLatestToast());
        }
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
        recycler().setAdapter(null);
        controller.restart().resume();
        assertTrue(startedServiceActions().contains("quavonix.anime.radio.ws.Radio65154.PlaylistManager.action.LOAD"));
        runServices();
        assertEquals("Anime Mix", rowTitle(2));
        assertEquals(playlistRequests, this.playlistRequests.get());

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the launcher, taps this screen's title and starts the screen with the intent it sends. */
    private void openFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView)launcher.findViewById(R.id.list);
        ListAdapter titles = list.getAdapter();
        int position = -1;
        for (int i = 0; i < titles.getCount(); i++) {
            if (screenTitle().equals(titles.getItem(i)))
                position = i;
        }
        assertTrue("the launcher lists the screen", position >= 0);
        list.performItemClick(null, position, position);
        controller = Robolectric.buildActivity(Radio65154.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    private String screenTitle() {
        return app.getString(R.string.Radio65154_activity_title);
    }

    /** Hands each started service intent to its service, as the system would, until none is left. */
    private void runServices() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(Radio65154_PlaylistManager.class.getName())) {
                ServiceController<Radio65154_PlaylistManager> manager =
                        Robolectric.buildService(Radio65154_PlaylistManager.class, intent).create().startCommand(0, 1);
                shadowOf((Looper)ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
                manager.destroy();
            } else if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private java.util.List<String> startedServiceActions() {
        java.util.List<String> actions = new java.util.ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices())
            actions.add(intent.getAction());
        return actions;
    }

    private RecyclerView recycler() {
        return (RecyclerView)screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView recycler = recycler();
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    private String rowTitle(int position) {
        return ((TextView)row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void contextMenuItem(int position, int titleRes) {
        assertTrue(row(position).performLongClick());
        ShadowLooper.idleMainLooper();
        ListView entries = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        String title = screen.getString(titleRes);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(entries.getAdapter().getItem(i)))) {
                shadowOf(entries).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no context-menu entry " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView)
            return (ListView)view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup)view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private MenuItem toolbarItem(int id) {
        ShadowLooper.idleMainLooper();
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void clickOption(int id) {
        MenuItem item = toolbarItem(id);
        assertNotNull(item);
        screen.onOptionsItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the track-info task's background fetch, then for the shown dialog holding that view. */
    private Dialog waitForDialog(int viewId) {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null)
                return dialog;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no track info dialog");
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    /** The station on 127.0.0.1:18000: its status page and a playlist naming a third stream. */
    private HttpServer startStation() throws Exception {
        HttpServer server = null;
        // another test run on this machine may hold the port for a moment
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18000), 0);
            } catch (BindException e) {
                if (attempt > 300)
                    throw e;
                Thread.sleep(200);
            }
        }
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            try {
                statusGate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (stationOnAir)
                reply(exchange, 200, "<html><body>4,1,9,32,3,128,Sakura Song</body></html>");
            else
                reply(exchange, 404, "not found");
        });
        server.createContext("/radio65154.pls", exchange -> {
            playlistRequests.incrementAndGet();
            reply(exchange, 200, "[playlist]\nFile1=http://127.0.0.1:18000/anime54c\nTitle1=Anime Mix\nNumberOfEntries=1\n");
        });
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
