/*
 * Runs each playlist-manager IntentService, one per parameter row, against its screen's resource
 * arrays and a loopback HTTP server. Commands go out as explicit intents whose actions carry a
 * screen-specific prefix, while extras use one fixed prefix. Each run creates a fresh service,
 * delivers one start, and idles the worker looper and then the main looper so that local
 * broadcasts reach the receiver. Results are read three ways: broadcast names, the STATUS string
 * in the manager's shared preferences, and the manager's static playlist, reached by reflection.
 * The static playlist is cleared before and after each test so that no row sees another's state.
 */
package quavonix.anime.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives each of the twelve playlist managers by intent, as its screen does, with its screen's own
 * track arrays, whose remote playlist a loopback station on 127.0.0.1:18000 serves.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike actions and broadcasts, extras carry no screen name, so this one prefix serves every
     * manager.
     */
    private static final String EXTRA = "quavonix.anime.radio.ws.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000; the usual max age for the load checks.
     */
    private static final long DAY = 86400000L;
    /**
     * The PLS and M3U bodies list the same two entries: station1 has no file extension and
     * song.mp3 does, and assertTracks expects them as STREAM and REMOTE respectively.
     */
    private static final String PLS = "[playlist]\nNumberOfEntries=2\n"
            + "File1=http://127.0.0.1:18000/station1\nTitle1=Station One\n"
            + "File2=http://127.0.0.1:18000/music/song.mp3\nTitle2=Song\nVersion=2\n";
    private static final String M3U = "#EXTM3U\n#EXTINF:-1,Station One\nhttp://127.0.0.1:18000/station1\n"
            + "#EXTINF:-1,Song\nhttp://127.0.0.1:18000/music/song.mp3\n";

    /** {manager's screen, playlist accessor, screen whose arrays it expands}: 65162 and 65176 have no screen of their own. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row goes to the constructor: the first column names the manager class and its file,
        // the second the static accessor pair, and the third the resource array prefix.
        return Arrays.asList(new Object[][] {
                {"Audio535591", "CurrentPlaylist", "Audio535591"}, {"Radio65154", "CurrentPlaylist", "Radio65154"},
                {"Radio65155", "CurrentPlaylist", "Radio65155"}, {"Radio65156", "CurrentPlaylist", "Radio65156"},
                {"Radio65157", "CurrentPlaylist", "Radio65157"}, {"Radio65159", "CurrentPlaylist", "Radio65159"},
                {"Radio65161", "CurrentPlaylist", "Radio65161"}, {"Radio65162", "SharedPlaylist", "Radio65161"},
                {"Radio65167", "LastPlaylist", "Radio65167"}, {"Radio65174", "CurrentPlaylist", "Radio65174"},
                {"Radio65175", "CurrentPlaylist", "Radio65175"}, {"Radio65176", "CurrentPlaylist", "Radio65175"}});
    }

    private final String screen;
    private final String accessor;
    private final String arrays;
    /**
     * Saved-playlist file name, e.g. Radio65155_playlist.json.
     */
    private final String file;
    /**
     * Resolved in setUp from the rule quavonix.anime.radio.ws.<screen>_PlaylistManager.
     */
    private Class<? extends IntentService> managerClass;
    private Context context;
    private HttpServer server;
    /** When set, the server holds the playlist request until fetchRelease opens. */
    private volatile CountDownLatch fetchStarted;
    /**
     * Opened by the test to let a held request finish; the server waits at most 10 s on it.
     */
    private volatile CountDownLatch fetchRelease;
    /**
     * Collected in delivery order; run and the cancel test clear it between steps.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    public PlaylistManagerTest(String screen, String accessor, String arrays) {
        this.screen = screen;
        this.accessor = accessor;
        this.arrays = arrays;
        this.file = screen + "_playlist.json";
    }

    @SuppressWarnings("unchecked")
    @Before
    public void setUp() throws Exception {
        // A row whose screen has no matching manager class fails here with ClassNotFoundException.
        managerClass = (Class<? extends IntentService>) Class.forName("quavonix.anime.radio.ws." + screen + "_PlaylistManager");
        context = RuntimeEnvironment.getApplication();
        // The accessor is static, so a playlist left by an earlier test or row is cleared first.
        setPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // An intent matches a filter only if each of its categories is listed, so adding the
        // default category lets broadcasts that carry it still be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(prefix() + "broadcast." + name);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Port 18000 is the one the PLS and M3U entries point at.
        server = ScreenTestSupport.bind(18000);
        server.createContext("/", exchange -> {
            // Only the cancel test sets the latches; while they are null, the handler replies at
            // once.
            if (fetchStarted != null) {
                fetchStarted.countDown();
                try {
                    // The wait is bounded at 10 s, so a latch that is never opened only delays the
                    // reply.
                    fetchRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and falls through to reply anyway.
                    Thread.currentThread().interrupt();
                }
            }
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .m3u get the M3U body and all others the PLS body, always with
            // status 200.
            ScreenTestSupport.reply(exchange, 200, path.endsWith(".m3u") ? M3U : PLS);
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping with no delay frees port 18000 for the next parameter row.
        server.stop(0);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        // Clears the static playlist so the next row starts empty.
        setPlaylist(null);
    }

    @Test
    public void expandThenSaveThenLoad() throws Exception {
        Playlist template = screenTemplate();
        // The screen's empty template goes in first; EXPAND builds from the arrays a playlist
        // carrying the template's id and modes, and SAVE_AFTER_EXPANDING then writes it to the
        // file.
        setPlaylist(template);
        run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("SAVED", status());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcastNames());
        Playlist expanded = getPlaylist();
        assertTracks(expanded);
        // The expanded playlist is also published as AudioService.managedPlaylist, as the very
        // same object.
        assertSame(expanded, AudioService.managedPlaylist);
        assertEquals(template.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);

        // The screen saves the playlist again when it stops.
        assertTrue(context.deleteFile(file));
        // The intent carries only FILENAME, so what gets written comes from the manager's own
        // state.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", file));
        assertEquals("SAVED", status());
        assertTrue(context.getFileStreamPath(file).exists());

        // Next start: the saved file is loaded instead of expanding again.
        setPlaylist(null);
        // A one-day max age accepts the file saved moments ago, giving FRESH.
        run(loadIntent(DAY));
        assertEquals("FRESH", status());
        assertEquals("PLAYLIST_LOADED", broadcastNames().get(0));
        assertEquals(template.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = getPlaylist();
        assertTracks(loaded);
        assertTrue(loaded.isSame(expanded));
        // The repeat and shuffle modes survive the round trip through the file.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void loadChecksAgeAndFile() throws Exception {
        // Each case rewrites the file with a timestamp chosen relative to this instant.
        long now = System.currentTimeMillis();
        // {saved at, max age, status}: a max age of 0 turns the age check off.
        Object[][] cases = {{now - 3600000L, DAY, "FRESH"}, {now - 2 * DAY, DAY, "STALE"},
                {now + 3600000L, DAY, "STALE"}, {now - 2 * DAY, 0L, "FRESH"}};
        // An hour-old file is FRESH under a one-day limit, a two-day-old one is STALE, a timestamp
        // an hour in the future also counts as STALE, and with max age 0 the two-day-old file is
        // FRESH.
        for (Object[] c : cases) {
            writeFile((Long) c[0]);
            run(loadIntent((Long) c[1]));
            assertLoadResult((String) c[2]);
        }
        // With the file gone, LOAD reports NOT_FOUND.
        context.deleteFile(file);
        run(loadIntent(DAY));
        assertLoadResult("NOT_FOUND");

        // The JSON stops inside the tracks array; max age 0 skips the check on the old timestamp,
        // so the parse failure is what gets reported.
        Files.write(context.getFileStreamPath(file).toPath(), "{\"timestamp\": 1, \"tracks\": [".getBytes(StandardCharsets.UTF_8));
        run(loadIntent(0L));
        assertLoadResult("ERROR_LOADING");
    }

    @Test
    public void cancelStopsQueuedLoadAndRunningExpand() throws Exception {
        // A fresh file, so a LOAD left uncancelled would succeed.
        writeFile(System.currentTimeMillis());
        ServiceController<? extends IntentService> controller = Robolectric.buildService(managerClass).create();
        // IntentService keeps its worker looper in the private field mServiceLooper; its shadow
        // lets the test pause that looper and run the queued starts.
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper"));
        // While the worker is paused, both starts only queue, so CANCEL is delivered before LOAD
        // has run.
        worker.pause();
        controller.withIntent(loadIntent(DAY)).startCommand(0, 1);
        controller.withIntent(intent("CANCEL")).startCommand(0, 2);
        // Running the worker processes both queued starts, and the main idle then delivers their
        // broadcasts.
        worker.idle();
        ShadowLooper.idleMainLooper();
        assertEquals("CANCELLED_LOADING", status());
        assertNull(getPlaylist());
        assertEquals(Arrays.asList("ERROR"), broadcastNames());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        // Each part destroys its service so that the next part starts on a fresh instance and
        // worker.
        controller.destroy();

        // CANCEL while EXPAND is fetching the remote playlist: nothing is expanded or saved.
        setPlaylist(screenTemplate());
        broadcasts.clear();
        context.deleteFile(file);
        // Setting the latches makes the server signal the first request and hold back its reply.
        fetchStarted = new CountDownLatch(1);
        fetchRelease = new CountDownLatch(1);
        controller = Robolectric.buildService(managerClass).create();
        worker = shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper"));
        // The worker is unpaused so that EXPAND runs up to its remote fetch instead of waiting in
        // the queue.
        worker.unPause();
        controller.withIntent(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)).startCommand(0, 1);
        // Waits, at most 10 s, until the server has received the playlist request, so CANCEL goes
        // out after the fetch began.
        assertTrue(fetchStarted.await(10, TimeUnit.SECONDS));
        controller.withIntent(intent("CANCEL")).startCommand(0, 2);
        // Opening the latch lets any held reply go out; the assertions below show that nothing is
        // expanded or saved from it.
        fetchRelease.countDown();
        worker.idle();
        ShadowLooper.idleMainLooper();
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(Arrays.asList("ERROR"), broadcastNames());
        assertEquals(screenTemplate().id, getPlaylist().id);
        assertEquals(0, getPlaylist().size());
        assertFalse(context.getFileStreamPath(file).exists());
        controller.destroy();

        // CANCEL before a queued EXPAND runs: one error, and the status stays cancelled.
        broadcasts.clear();
        // The latches from the previous part are already at zero, so any request made in this part
        // is answered at once.
        controller = Robolectric.buildService(managerClass).create();
        worker = shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper"));
        worker.pause();
        // EXPAND without SAVE_AFTER_EXPANDING, with CANCEL queued behind it while the worker is
        // paused.
        controller.withIntent(expandIntent()).startCommand(0, 1);
        controller.withIntent(intent("CANCEL")).startCommand(0, 2);
        worker.idle();
        ShadowLooper.idleMainLooper();
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(Arrays.asList("ERROR"), broadcastNames());
        controller.destroy();
    }

    private void assertLoadResult(String expected) throws Exception {
        // FRESH must load the written one-track playlist; any other status must broadcast
        // PLAYLIST_NOT_LOADED carrying that status. The playlist is cleared afterwards for the
        // next case.
        assertEquals(expected, status());
        if ("FRESH".equals(expected)) {
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcastNames());
            // intro.mp3 is the single track that writeFile saves.
            assertEquals("intro.mp3", getPlaylist().getItem(0).uri);
        } else {
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), broadcastNames());
            assertEquals(expected, broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        }
        setPlaylist(null);
    }

    /** The arrays' tracks in order, the remote playlist (their last entry) replaced by the two it names. */
    private void assertTracks(Playlist playlist) {
        // The resource arrays are parallel, and the last entry of files must be of type playlist
        // for the layout checked below.
        String[] files = array("files"), types = array("types");
        // Index of the remote playlist entry; its two fetched tracks take this slot and the one
        // after, so five files give six items, the fetched ones at 4 and 5.
        int entry = files.length - 1;
        assertEquals("playlist", types[entry]);
        assertEquals(files.length + 1, playlist.size());
        for (int i = 0; i < entry; i++) {
            assertEquals(files[i], playlist.getItem(i).uri);
            // Types are compared after parsing each resource string with
            // AudioItem.TrackType.parse.
            assertEquals(AudioItem.TrackType.parse(types[i]), playlist.getItem(i).source);
        }
        assertEquals("http://127.0.0.1:18000/station1", playlist.getItem(entry).uri);
        assertEquals("Station One", playlist.getItem(entry).title);
        assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(entry).source);
        assertEquals("http://127.0.0.1:18000/music/song.mp3", playlist.getItem(entry + 1).uri);
        assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(entry + 1).source);
        // The second fetched track takes its description from the playlist entry's description in
        // the arrays.
        assertEquals(array("descriptions")[entry], playlist.getItem(entry + 1).description);
    }

    private int arrayId(String kind) {
        // Looks up a name such as Radio65161_track_files; getIdentifier returns 0 when no such
        // array exists, and getStringArray then throws.
        return context.getResources().getIdentifier(arrays + "_track_" + kind, "array", context.getPackageName());
    }

    private String[] array(String kind) {
        return context.getResources().getStringArray(arrayId(kind));
    }

    /** The empty playlist a screen hands over before EXPAND. */
    private Playlist screenTemplate() {
        // A playlist with no tracks but with the shuffle and repeat modes that the expand test
        // expects to survive.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = screen + "/radio_playlist_test";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Owner class named after the screen, e.g. quavonix.anime.radio.ws.Radio65155.
        builder.ownerClassName = "quavonix.anime.radio.ws." + screen;
        return builder.build();
    }

    private void writeFile(long savedAt) throws Exception {
        // One asset track, intro.mp3, so a successful load can be recognised by its first item.
        Playlist playlist = new Playlist.PlaylistBuilder(screen + "/radio_playlist_test", null)
                .addTracks(new String[] {"intro.mp3"}, new String[] {"Intro"}, new String[] {""}, new String[] {"asset"}).build();
        // Saving through PlaylistLoader first gives the file its real format; only the timestamp
        // is replaced afterwards.
        new Playlist.PlaylistLoader(playlist).save(context, file);
        File path = context.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path.toPath()), StandardCharsets.UTF_8));
        // This stored timestamp is what LOAD compares with MAX_AGE_MILLISECS, so overwriting it
        // sets the apparent save time.
        json.put("timestamp", savedAt);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private String prefix() {
        // For Radio65155 this is quavonix.anime.radio.ws.Radio65155.PlaylistManager.; actions
        // append action.NAME and broadcasts append broadcast.NAME.
        return "quavonix.anime.radio.ws." + screen + ".PlaylistManager.";
    }

    private Intent intent(String action) {
        // An explicit component sends the intent to managerClass, and the action name selects the
        // command.
        return new Intent(prefix() + "action." + action, null, context, managerClass);
    }

    private Intent loadIntent(long maxAge) {
        // MAX_AGE_MILLISECS is a long extra, where 0 switches the age check off.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expandIntent() {
        // Passes resource ids rather than the arrays themselves; FILENAME is where
        // SAVE_AFTER_EXPANDING writes.
        return intent("EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "FILES_RES_ID", arrayId("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", arrayId("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId("types"));
    }

    /** One service instance per request, as when each start finds the service stopped. */
    private void run(Intent intent) {
        broadcasts.clear();
        ServiceController<? extends IntentService> controller = Robolectric.buildService(managerClass).create();
        controller.withIntent(intent).startCommand(0, 1);
        idle(controller);
        // Destroying the service means the next run creates a new instance, so nothing carries
        // over in the service object.
        controller.destroy();
    }

    private static void idle(ServiceController<? extends IntentService> controller) {
        // The worker goes first so the command runs and posts its broadcasts, then the main looper
        // delivers them.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        ShadowLooper.idleMainLooper();
    }

    private List<String> broadcastNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring((prefix() + "broadcast.").length()));
        return names;
    }

    private String status() {
        // The preferences file is named by the prefix without its trailing dot; getString gives
        // null while no STATUS has been written.
        return context.getSharedPreferences(prefix().substring(0, prefix().length() - 1), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    private void setPlaylist(Playlist playlist) throws Exception {
        // The accessors are static, hence the null target on invoke; setAccessible reaches them
        // even when they are not public.
        Method setter = managerClass.getDeclaredMethod("set" + accessor, Playlist.class);
        setter.setAccessible(true);
        setter.invoke(null, playlist);
    }

    private Playlist getPlaylist() throws Exception {
        Method getter = managerClass.getDeclaredMethod("get" + accessor);
        getter.setAccessible(true);
        return (Playlist) getter.invoke(null);
    }
}
