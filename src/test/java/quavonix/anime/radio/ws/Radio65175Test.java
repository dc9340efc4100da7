package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Radio65175 screen, opened from the launcher as a user opens it, bound to the real
 * AudioService, with a loopback station of the test's own on the port the screen's arrays name
 * (127.0.0.1:18000).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65175Test {
    private static final String MANAGER = "quavonix.anime.radio.ws.Radio65175.PlaylistManager.";

    private HttpServer station;
    private volatile CountDownLatch statusGate = new CountDownLatch(0);
    private Application app;
    private AudioService audio;
    private ActivityController<Radio65175> controller;
    private Radio65175 screen;

    @Before
    public void setUp() throws Exception {
        station = startStation();
        app = RuntimeEnvironment.getApplication();
        // the support library keeps one LocalBroadcastManager per process; screens of earlier tests
        // must not hear this one's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        for (String name : new String[]{"station1", "station2", "station3"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:18000/" + name), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        statusGate.countDown();
        station.stop(0);
        // nor may this screen's receivers hear the broadcasts of later tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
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
        row(1).itemView.performClick();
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
        contextMenuItem(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        statusGate.countDown();

        Dialog info = waitForDialog(R.id.shoutcast_text);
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
        contextMenuItem(1, R.string.audio_context_menu_track_info);
        TrackInfoTask task = screen.trackInfoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        statusGate.countDown();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // the late answer opens no info dialog
        assertFalse(screen.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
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
        contextMenuItem(1, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Anime Endings http://127.0.0.1:18000/station2"),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesTogglesModesGoesToTheTrackAndStops() {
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
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());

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
        assertEquals("Anime Three", rowTitle(2));
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedOnReturnAndUpGoesToTheLauncher() {
        openFromLauncher();
        controller.pause().stop();
        assertEquals("[" + MANAGER + "action.SAVE]", runServices().toString());
        assertTrue(new File(app.getFilesDir(), "Radio65175_playlist.json").exists());

        ((RecyclerView)screen.findViewById(R.id.recycler)).setAdapter(null);
        controller.restart().resume();
        // a loaded playlist is saved straight back
        assertEquals("[" + MANAGER + "action.LOAD, " + MANAGER + "action.SAVE]", runServices().toString());
        assertEquals("Anime Three", rowTitle(2));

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
        String title = launcher.getString(R.string.Radio65175_activity_title);
        int position = -1;
        for (int i = 0; i < titles.getCount(); i++) {
            if (title.equals(titles.getItem(i)))
                position = i;
        }
        assertTrue("the launcher lists the screen", position >= 0);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Radio65175.class, intent).setup();
        screen = controller.get();
        // the screen's first load finds no saved file and expands the list
        assertEquals("[" + MANAGER + "action.LOAD, " + MANAGER + "action.EXPAND]", runServices().toString());
    }

    /** Hands each started manager intent to the manager, as the system would, until none is left. */
    private List<String> runServices() {
        List<String> managerActions = new ArrayList<>();
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(Radio65175_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction());
                ServiceController<Radio65175_PlaylistManager> manager =
                        Robolectric.buildService(Radio65175_PlaylistManager.class, intent).create().startCommand(0, 1);
                shadowOf((Looper)ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
                manager.destroy();
            }
            ShadowLooper.idleMainLooper();
        }
        return managerActions;
    }

    /** Hands the command the screen started to the bound player, as the system would. */
    private String deliverToPlayer() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
        audio.onStartCommand(intent, 0, 1);
        ShadowLooper.idleMainLooper();
        return intent.getAction();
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
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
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

    private String text(int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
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
            reply(exchange, 200, "<html><body>3,1,5,100,2,128,Opening Theme</body></html>");
        });
        server.createContext("/radio65175.m3u", exchange -> reply(exchange, 200,
                "#EXTM3U\n#EXTINF:-1,Anime Three\nhttp://127.0.0.1:18000/station3\n"));
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
