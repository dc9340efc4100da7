package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Audio535591 screen, opened from the launcher as a user opens it. Its remote file and remote
 * playlist are served by a loopback server of the test's own on the port the arrays name
 * (127.0.0.1:18000); the player is the real AudioService, on Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio535591Test {
    private static final String MANAGER = "quavonix.anime.radio.ws.Audio535591.PlaylistManager.";
    private static final String REMOTE = "http://127.0.0.1:18000/remote_tone.wav";

    private HttpServer server;
    private Application app;
    private AudioService audio;
    private ActivityController<Audio535591> controller;
    private Audio535591 screen;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        app = RuntimeEnvironment.getApplication();
        // every track plays for a minute; asset descriptors all read as one source
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        audio = player.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        DataSource.reset();
        server.stop(0);
    }

    @Test
    public void opensUnderItsToolbarWithItsTracksAndPlaysTheFirstByItself() {
        openFromLauncher();
        assertEquals(screen.getString(R.string.Audio535591_activity_title),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Tone A", rowTitle(0));
        assertEquals("Tone E", rowTitle(1));
        assertEquals("Remote Tone", rowTitle(2));
        assertEquals("Station One", rowTitle(3));
        // auto-play: the first asset track plays
        assertTrue(audio.isPlaying());
        assertEquals("Tone A", audio.getCurrentItem().title);
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void controlsDriveThePlayerAndFollowItsBroadcasts() {
        openFromLauncher();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, seekBar.getMax());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(seekBar.getProgress()), text(R.id.time_current));
        // a drag seeks
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, audio.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.next);
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        row(2).itemView.performClick();
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        assertEquals("Remote Tone", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAndSubMenusChangeTheModes() {
        openFromLauncher();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(shuffleOff, shuffle.getColorFilter());

        int[][] cycle = {
                {R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp, R.id.repeat_mode_single},
                {R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp, R.id.repeat_mode_all},
                {R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp, R.id.repeat_mode_off}};
        for (int[] step : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(screen.getString(step[0]), ShadowToast.getTextOfLatestToast());
            assertEquals(step[1], repeatIcon());
            assertTrue(menuItem(step[2]).isChecked());
        }

        screen.onOptionsItemSelected(menuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        screen.onOptionsItemSelected(menuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void optionsShareGoToCurrentTrackStopAndRefresh() {
        openFromLauncher();
        clickOption(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Tone A"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        clickOption(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        clickOption(R.id.stop);
        runServices();
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        MenuItem refresh = menuItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("[" + MANAGER + "action.EXPAND]", runServices().toString());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Station One", rowTitle(3));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfTheRemoteFile() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Short Tones");
        openFromLauncher();

        contextMenuItem(0, R.string.audio_context_menu_track_info);
        assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);
        Dialog info = waitForTrackInfo();
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short 440 Hz tone.", text(info, R.id.description_text));
        // Robolectric prepares a managed dialog only when it creates it: drop it, as OK would not
        screen.removeDialog(2);

        contextMenuItem(2, R.string.audio_context_menu_track_info);
        info = waitForTrackInfo();
        assertEquals("Remote Tone", text(info, R.id.title_text));
        assertEquals("Short Tones", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_line).getVisibility());
    }

    @Test
    public void trackInfoFailuresShowTheItemsOwnInfoOrSayItIsUnavailable() throws IOException {
        // a saved playlist names an asset the app does not hold
        Playlist saved = new Playlist.PlaylistBuilder("Audio535591/playlist_367304_271569_535591", null)
                .addTracks(new String[]{"missing.wav"}, new String[]{"Lost Tone"}, new String[]{"Not here."}, new String[]{"asset"}).build();
        new Playlist.PlaylistLoader(saved).save(app, "Audio535591_playlist.json");
        openFromLauncher();
        assertEquals("Lost Tone", rowTitle(0));

        contextMenuItem(0, R.string.audio_context_menu_track_info);
        Dialog info = waitForTrackInfo();
        assertEquals("Lost Tone", text(info, R.id.title_text));
        assertEquals("Not here.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.gettingDescriptionItem);
        screen.removeDialog(2);

        // dialog 3 with no track pending
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRingtoneAsksForPermissionsThenSetsTheSound() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        openFromLauncher();
        contextMenuItem(1, R.string.audio_context_menu_ringtone);
        // the write-settings prompt opens the system page
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), text(prompt, android.R.id.message));
        prompt.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // then the storage permission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // with no storage mounted the sound is refused
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenuItem(1, R.string.audio_context_menu_alarm_sound);
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_TYPE", 0));
        ServiceController<SetRingtoneService> setter = Robolectric.buildService(SetRingtoneService.class, set).create().startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(setter.get(), "mServiceLooper")).idle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // a live stream is refused
        contextMenuItem(3, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowShareSendsTheTrackWithItsUrl() {
        openFromLauncher();
        contextMenuItem(2, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Remote Tone " + REMOTE), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playlistAndModesAreSavedOnStopAndRestoredAndUpGoesToTheLauncher() {
        openFromLauncher();
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        controller.pause().stop();
        assertEquals("[" + MANAGER + "action.SAVE]", runServices().toString());
        controller.destroy();

        // back: the saved playlist is loaded (and saved straight back), with its modes
        openFromLauncher();
        assertEquals("Station One", rowTitle(3));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());

        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the launcher, taps this screen's title, starts the screen with that intent. */
    private void openFromLauncher() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        ListAdapter titles = list.getAdapter();
        int position = -1;
        for (int i = 0; i < titles.getCount(); i++) {
            if (screenTitle().equals(titles.getItem(i)))
                position = i;
        }
        assertTrue("the launcher lists the screen", position >= 0);
        list.performItemClick(null, position, position);
        controller = Robolectric.buildActivity(Audio535591.class, shadowOf(launcher).getNextStartedActivity()).setup();
        screen = controller.get();
        runServices();
    }

    private String screenTitle() {
        return app.getString(R.string.Audio535591_activity_title);
    }

    /** Hands each started service intent to its service, as the system would, until none is left. */
    private List<String> runServices() {
        List<String> managerActions = new ArrayList<>();
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).peekNextStartedService()) != null
                && !intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
            shadowOf(app).getNextStartedService();
            String service = intent.getComponent().getClassName();
            if (service.equals(Audio535591_PlaylistManager.class.getName())) {
                managerActions.add(intent.getAction());
                ServiceController<Audio535591_PlaylistManager> manager =
                        Robolectric.buildService(Audio535591_PlaylistManager.class, intent).create().startCommand(0, 1);
                shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
                manager.destroy();
            } else if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
        return managerActions;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int repeatIcon() {
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private RecyclerView.ViewHolder row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    /** Long-presses a row and picks the context-menu entry with that title. */
    private void contextMenuItem(int position, int titleRes) {
        assertTrue(row(position).itemView.performLongClick());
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
            return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The toolbar's item, after the menu was prepared again. */
    private MenuItem menuItem(int id) {
        screen.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void clickOption(int id) {
        MenuItem item = menuItem(id);
        assertNotNull(item);
        screen.onOptionsItemSelected(item);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the track-info task's background read, then for dialog 2. */
    private Dialog waitForTrackInfo() {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                return dialog;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no track info dialog");
    }

    /** 127.0.0.1:18000: the remote tone file and a playlist naming a station. */
    private static HttpServer startServer() throws Exception {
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
        server.createContext("/audio535591.pls", exchange -> reply(exchange, "audio/x-scpls",
                "[playlist]\nFile1=http://127.0.0.1:18000/station1\nTitle1=Station One\nNumberOfEntries=1\n".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/remote_tone.wav", exchange -> reply(exchange, "audio/wav", new byte[44]));
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
