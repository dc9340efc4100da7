package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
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

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the screen tests share: a screen opened from the launcher, bound to the real AudioService,
 * with a loopback station of the test's own on 127.0.0.1:18000 (the address the screens' arrays
 * name), and one teardown that ends the screen and drops the process-wide LocalBroadcastManager,
 * so no test hears another's screen or player whatever the order.
 */
public abstract class ScreenTestSupport<A extends Activity> {
    protected static final String STATION = "http://127.0.0.1:18000/";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected HttpServer station;
    /** The station's /7.html holds each answer until this opens; a null page answers 404. */
    protected volatile CountDownLatch statusGate = new CountDownLatch(0);
    protected volatile String statusPage = "<html><body>3,1,5,100,2,128,Opening Theme</body></html>";
    protected final AtomicInteger statusRequests = new AtomicInteger();
    protected AudioService audio;
    /** The player's commands handed over by the last runServices. */
    protected final List<String> audioCommands = new ArrayList<>();
    protected ActivityController<A> controller;
    protected A screen;
    private ServiceController<AudioService> player;
    private final Class<A> screenClass;
    private final Class<? extends Service> managerClass;
    protected final int titleRes;

    protected ScreenTestSupport(Class<A> screenClass, Class<? extends Service> managerClass, int titleRes) {
        this.screenClass = screenClass;
        this.managerClass = managerClass;
        this.titleRes = titleRes;
    }

    @Before
    public void setUpScreen() throws Exception {
        station = bind(18000);
        station.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            try {
                statusGate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String page = statusPage;
            reply(exchange, page != null ? 200 : 404, page != null ? page : "not found");
        });
        station.start();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        player = Robolectric.buildService(AudioService.class).create();
        audio = player.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    @After
    public void tearDownScreen() {
        statusGate.countDown();
        // the stand-in interstitial closes by itself
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        if (controller != null && !screen.isDestroyed())
            controller.pause().stop().destroy();
        player.destroy();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        station.stop(0);
    }

    /** An HTTP server on 127.0.0.1:port, not yet started; another test run may hold the port for a moment. */
    static HttpServer bind(int port) throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (attempt > 300)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves body at path on the station; returns the count of its requests. */
    protected AtomicInteger serve(String path, String body) {
        AtomicInteger requests = new AtomicInteger();
        station.createContext(path, exchange -> {
            requests.incrementAndGet();
            reply(exchange, 200, body);
        });
        return requests;
    }

    /** The player plays these station streams for an hour. */
    protected static void streams(String... names) {
        for (String name : names)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION + name), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    /** Opens the launcher, taps this screen's title, starts the screen with that intent; returns the manager's actions. */
    protected List<String> openFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView)launcher.findViewById(R.id.list);
        ListAdapter titles = list.getAdapter();
        String title = launcher.getString(titleRes);
        int position = -1;
        for (int i = 0; i < titles.getCount(); i++) {
            if (title.equals(titles.getItem(i)))
                position = i;
        }
        assertTrue("the launcher lists the screen", position >= 0);
        list.performItemClick(null, position, position);
        controller = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        return runServices();
    }

    /**
     * Hands each started service intent to its service, as the system would, until none is left
     * or a SetRingtoneService start waits for the test. Returns the playlist manager's actions;
     * the player's go to audioCommands.
     */
    protected List<String> runServices() {
        List<String> managerActions = new ArrayList<>();
        audioCommands.clear();
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).peekNextStartedService()) != null
                && !intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
            shadowOf(app).getNextStartedService();
            String service = intent.getComponent().getClassName();
            if (service.equals(managerClass.getName())) {
                managerActions.add(intent.getAction());
                ServiceController<? extends Service> manager = Robolectric.buildService(managerClass, intent).create().startCommand(0, 1);
                shadowOf((Looper)ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
                manager.destroy();
            } else if (service.equals(AudioService.class.getName())) {
                audioCommands.add(intent.getAction());
                audio.onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
        return managerActions;
    }

    /** Opens the screen on a saved playlist whose one track is an asset (in folder) the app does not hold. */
    protected void openOnAMissingAsset(String folder, String file, String title, String description) throws IOException {
        Playlist saved = new Playlist.PlaylistBuilder(folder, null)
                .addTracks(new String[]{file}, new String[]{title}, new String[]{description}, new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, screenClass.getSimpleName() + "_playlist.json");
        openFromLauncher();
        assertEquals(title, rowTitle(0));
    }

    /** The screen plays this track by itself, and its title line and controls show it. */
    protected void assertPlaysByItself(String title) {
        assertTrue(audio.isPlaying());
        assertEquals(title, audio.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    protected void click(int id) {
        assertTrue(screen.findViewById(id).performClick());
        runServices();
    }

    protected String text(int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    protected static String text(Dialog dialog, int id) {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    protected View row(int position) {
        RecyclerView recycler = (RecyclerView)screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    protected String rowTitle(int position) {
        return ((TextView)row(position).findViewById(R.id.row_title)).getText().toString();
    }

    protected void contextMenuItem(int position, int titleRes) {
        contextMenuItem(position, screen.getString(titleRes));
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    protected void contextMenuItem(int position, String title) {
        assertTrue(row(position).performLongClick());
        ShadowLooper.idleMainLooper();
        ListView entries = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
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

    protected MenuItem toolbarItem(int id) {
        ShadowLooper.idleMainLooper();
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    protected void clickOption(int id) {
        MenuItem item = toolbarItem(id);
        assertNotNull(item);
        screen.onOptionsItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the track-info task's background fetch, then for the shown dialog holding that view. */
    protected Dialog waitForDialog(int viewId) {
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

    // the jobs every screen has, checked the same way on each ----------------------------------

    /** Stopped before the player's connection arrives, the screen lets go of the binding it asked for. */
    @Test
    public void stoppedBeforeThePlayerConnectsLetsGoOfTheBinding() {
        controller = Robolectric.buildActivity(screenClass).create().start();
        screen = controller.get();
        controller.stop();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        controller.destroy();
    }

    /** The refresh item spins while the manager EXPANDs the playlist. */
    protected void assertRefreshExpands() {
        MenuItem refresh = toolbarItem(R.id.refresh);
        assertNotNull(refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("[" + managerAction("EXPAND") + "]", runServices().toString());
        assertFalse(refresh.isActionViewExpanded());
    }

    /** The toolbar shows Up, which opens the launcher on top of the task and ends the screen. */
    protected void assertUpGoesToTheLauncher() {
        assertNotNull(((Toolbar)screen.findViewById(R.id.toolbar)).getNavigationIcon());
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    /** A row's Share sends "listening to" with the given text. */
    protected void assertRowShareSends(int position, String listeningTo) {
        contextMenuItem(position, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, listeningTo), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    protected String managerAction(String name) {
        return screenClass.getName() + ".PlaylistManager.action." + name;
    }
}
