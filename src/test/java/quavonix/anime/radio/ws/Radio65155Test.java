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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
 * The Radio65155 screen, opened from the launcher as a user opens it, with a loopback station
 * server of its own on the port the screen's arrays name (127.0.0.1:18000).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65155Test {
    private static final String MANAGER = "quavonix.anime.radio.ws.Radio65155.PlaylistManager.";
    private static final String STATUS_LINE = "3,1,5,100,2,128,Opening Theme";

    private HttpServer station;
    private volatile CountDownLatch statusGate = new CountDownLatch(0);
    private Application app;
    private ServiceController<AudioService> player;
    private AudioService audio;
    private ActivityController<Radio65155> controller;
    private Radio65155 screen;

    @Before
    public void setUp() throws Exception {
        station = startStation();
        app = RuntimeEnvironment.getApplication();
        player = Robolectric.buildService(AudioService.class).create();
        audio = player.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // no dialog, marquee or player of this screen may run on into the next test
        if (controller != null)
            controller.pause().stop().destroy();
        player.destroy();
        statusGate.countDown();
        station.stop(0);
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
        for (String station : new String[]{"http://127.0.0.1:18000/station1", "http://127.0.0.1:18000/station2"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(station), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        openFromLauncher();
        View play = screen.findViewById(R.id.play);
        View pause = screen.findViewById(R.id.pause);
        TextView title = (TextView)screen.findViewById(R.id.track_title);
        TextView time = (TextView)screen.findViewById(R.id.time_current);

        row(1).itemView.performClick();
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
        contextMenuItem(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        statusGate.countDown();

        Dialog info = waitForDialog(R.id.shoutcast_text);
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
        contextMenuItem(1, R.string.audio_context_menu_track_info);
        TrackInfoTask task = screen.trackInfoTaskRef;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        statusGate.countDown();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // the late answer opens no info dialog
        assertFalse(screen.trackInfoShowing);
        assertSame(progress, ShadowDialog.getLatestDialog());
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
        contextMenuItem(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Station Two http://127.0.0.1:18000/station2"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesTogglesModesAndStops() {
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
        assertEquals("[" + MANAGER + "action.EXPAND]", runServices().toString());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Station Three", rowTitle(2));
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedOnReturnAndUpGoesToTheLauncher() {
        openFromLauncher();
        controller.pause().stop();
        assertEquals("[" + MANAGER + "action.SAVE]", runServices().toString());
        assertTrue(new File(app.getFilesDir(), "Radio65155_playlist.json").exists());

        ((RecyclerView)screen.findViewById(R.id.recycler)).setAdapter(null);
        controller.restart().resume();
        // a loaded playlist is saved straight back
        assertEquals("[" + MANAGER + "action.LOAD, " + MANAGER + "action.SAVE]", runServices().toString());
        // the return also shows the interstitial, which the AdMob stand-in closes by itself
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Station Three", rowTitle(2));

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the launcher, taps this screen's title, starts the screen with that intent. */
    private void openFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView)launcher.findViewById(R.id.list);
        ListAdapter titles = list.getAdapter();
        String title = launcher.getString(R.string.Radio65155_activity_title);
        int position = -1;
        for (int i = 0; i < titles.getCount(); i++) {
            if (title.equals(titles.getItem(i)))
                position = i;
        }
        assertTrue("the launcher lists the screen", position >= 0);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Radio65155.class, intent).setup();
        screen = controller.get();
        runServices();
    }

    /** Hands each started service intent to its service, as the system would, until none is left. */
    private List<String> runServices() {
        List<String> managerActions = new ArrayList<>();
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(Radio65155_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction());
                ServiceController<Radio65155_PlaylistManager> manager =
                        Robolectric.buildService(Radio65155_PlaylistManager.class, intent).create().startCommand(0, 1);
                shadowOf((Looper)ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
                manager.destroy();
            } else if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
        return managerActions;
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView recycler = (RecyclerView)screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder;
    }

    private String rowTitle(int position) {
        return ((TextView)row(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void contextMenuItem(int position, int titleRes) {
        assertTrue(row(position).itemView.performLongClick());
        ShadowLooper.idleMainLooper();
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView entries = findList(menu.getWindow().getDecorView());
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
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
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

    /** Waits for the track-info task's background fetch, then for the dialog holding that view. */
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
        throw new AssertionError("no dialog with the track info");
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
            try {
                statusGate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            reply(exchange, "<html><body>" + STATUS_LINE + "</body></html>");
        });
        server.createContext("/radio65155.pls", exchange -> reply(exchange,
                "[playlist]\nFile1=http://127.0.0.1:18000/station3\nTitle1=Station Three\nNumberOfEntries=1\n"));
        server.start();
        return server;
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
