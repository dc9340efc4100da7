/*
 * Drives AudioService and SoundboardService under Robolectric the way a bound screen does. bind
 * creates a service, hands it a START intent and the shared three-track playlist, and send
 * delivers each control intent through onStartCommand before idling the main looper. Every local
 * broadcast the service emits lands in the broadcasts list, which send clears first, so states and
 * last read only what the latest command produced. ShadowMediaPlayer replaces the media backend,
 * with each URL registered as a 10-second clip that prepares at once, so idling the looper by a
 * set time moves the playback position and reaches the end of a track.
 */
package quavonix.anime.radio.ws;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Extras and broadcast actions share these prefixes with a bare name appended, as in EXTRA +
     * "STATE" or BROADCAST + "ERROR".
     */
    private static final String EXTRA = "quavonix.anime.radio.ws.extra.";
    private static final String BROADCAST = "quavonix.anime.radio.ws.broadcast.";
    /**
     * These loopback URLs serve only as data-source keys for ShadowMediaPlayer: setUp registers
     * media info for each, and source maps the player's data source back to one of them.
     */
    private static final String[] URLS = {"http://127.0.0.1:18000/a.mp3", "http://127.0.0.1:18000/b.mp3", "http://127.0.0.1:18000/c.mp3"};

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, in delivery order; send, complete and some tests
     * clear it so that assertions see only the broadcasts of one step.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * bind hands this object to the service, so the tests read getCurrentIndex and set the shuffle
     * fields on it directly while the service moves through it.
     */
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(10000, 0) gives each URL a 10,000 ms duration and no preparation delay, so
        // PLAY goes from Preparing to Playing within one idle, and a 10-second idle reaches the
        // track's end.
        for (String url : URLS)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Three remote tracks titled A, B and C with empty descriptions; the title is what
        // NOW_PLAYING_TEXT and the error message carry.
        playlist = new Playlist.PlaylistBuilder("Radio65155/list", "List")
                .addTracks(URLS, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"remote", "remote", "remote"})
                .build();
        IntentFilter filter = new IntentFilter();
        // Only these five actions are captured; anything else the service broadcasts is ignored.
        for (String action : Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"))
            filter.addAction(BROADCAST + action);
        // LocalBroadcastManager delivers on the main looper, which is why send idles it before any
        // assertion reads the list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Binds like a screen (START + PLAYER_TYPE) and hands the playlist over. */
    private <T extends AudioService> T bind(Class<T> serviceClass) {
        // Only create runs through the controller; onBind is then called by hand with the START
        // intent.
        T service = Robolectric.buildService(serviceClass).create().get();
        Intent start = new Intent("quavonix.anime.radio.ws.audio.action.START", null, context, serviceClass);
        // PLAYER_TYPE 3 comes back later in STATE_CHANGED broadcasts, as the first test checks.
        start.putExtra(EXTRA + "PLAYER_TYPE", 3);
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(start);
        assertEquals(service, binder.serviceRef.get());
        // The playlist is set after binding, and every command afterwards indexes into this shared
        // object.
        service.setPlaylist(playlist);
        return service;
    }

    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        // A negative index adds no TRACK_INDEX extra; the pause, next, previous, stop, skip and
        // rewind calls pass -1.
        if (trackIndex >= 0)
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        // Clearing before the call, not after, keeps this command's broadcasts for the assertions
        // that follow.
        broadcasts.clear();
        // Every call passes flags 0 and start id 1; the same start id is reused each time.
        service.onStartCommand(intent, 0, 1);
        // Runs what the service posted to the main looper, including local broadcast delivery,
        // without advancing the clock.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the STATE extras of STATE_CHANGED broadcasts in the order received, e.g. [Preparing,
     * Playing] after PLAY on a stopped track.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction()))
                states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
        return states;
    }

    /**
     * Scans every broadcast and keeps the latest match, so a command that emits one action several
     * times yields the final one; null if none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + action).equals(intent.getAction()))
                found = intent;
        }
        return found;
    }

    /**
     * Compares the shadow player's current data source with each URL's; null when the player holds
     * none of them, as with an asset source.
     */
    private String source(AudioService service) {
        for (String url : URLS) {
            if (DataSource.toDataSource(url).equals(shadowOf(service.player).getDataSource()))
                return url;
        }
        return null;
    }

    @Test
    public void screenControlsPlayPauseNextPreviousStop() {
        AudioService service = bind(AudioService.class);

        // Playing index 1 from a stopped player passes through Preparing to Playing and starts the
        // service in the foreground with a notification.
        send(service, service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(3, last("STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertEquals("B", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertNotNull(last("TRACK_CHANGED"));
        assertTrue(shadowOf(service.player).isReallyPlaying());
        assertEquals(URLS[1], source(service));
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Advancing the clock 2 s while playing moves the position to 2000 ms, which PAUSE then
        // reports in POSITION_CHANGED.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        send(service, service.getPauseAction(), -1);
        assertEquals(Arrays.asList("Paused"), states());
        assertEquals(2000, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
        assertFalse(shadowOf(service.player).isReallyPlaying());

        // PLAY on the paused track resumes it where it was.
        send(service, service.getPlayAction(), 1);
        assertEquals(Arrays.asList("Playing"), states());
        assertEquals(2000, service.getPosition());

        // NEXT from index 1 moves to index 2 and prepares the new source, so both states appear
        // again.
        send(service, service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(URLS[2], source(service));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // Two PREVIOUS calls walk back from index 2 to 0.
        send(service, service.getPreviousAction(), -1);
        send(service, service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(URLS[0], source(service));

        // STOP reports position -1 and takes the service out of the foreground.
        send(service, service.getStopAction(), -1);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** Plays the track at index, lets it run to its end and returns the index played next (-1: stopped). */
    private int complete(AudioService service, int index) {
        send(service, service.getPlayAction(), index);
        // Clearing after PLAY leaves only what the end of the track produces.
        broadcasts.clear();
        // Ten seconds equals the registered 10,000 ms duration, so completion fires during this
        // idle.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // When playback stopped at the end, -1 is returned whatever the current index still holds.
        return service.isStopped() ? -1 : playlist.getCurrentIndex();
    }

    @Test
    public void trackEndAdvancesByRepeatAndShuffleModes() {
        AudioService service = bind(AudioService.class);

        // OFF: finishing index 0 plays 1, and finishing the last index, 2, stops with a single
        // Stopped state.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertEquals(1, complete(service, 0));
        assertEquals(URLS[1], source(service));
        assertEquals(-1, complete(service, 2));
        assertEquals(Arrays.asList("Stopped"), states());

        // ONE_TRACK prepares and plays index 2 again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(2, complete(service, 2));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // ALL_TRACKS wraps from the last index, 2, back to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(0, complete(service, 2));
        assertEquals(URLS[0], source(service));

        service.stop();
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With shuffle order [2, 0, 1], finishing 2 plays 0, the next entry in that order, while
        // finishing 1, the last entry, stops because repeat is OFF.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        assertEquals(0, complete(service, 2));
        assertEquals(-1, complete(service, 1));
    }

    @Test
    public void playsAnAssetTrackFromThePlaylistFolder() throws Exception {
        // Every descriptor opened on the asset is one data source, known by the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The test opens the same folder-relative asset that the playlist's path and file name
        // point to.
        String folder = "Audio535591/playlist_367304_271569_535591";
        AssetFileDescriptor fd = context.getAssets().openFd(folder + "/tone_a.wav");
        // Registers 300 ms of media under the asset's data source, whose key the transform above
        // reduces to the start offset.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        fd.close();
        playlist = new Playlist.PlaylistBuilder(folder, "Sounds")
                .addTracks(new String[]{"tone_a.wav"}, new String[]{"Tone A"}, new String[]{""}, new String[]{"asset"})
                .build();
        AudioService service = bind(AudioService.class);

        send(service, service.getPlayAction(), 0);

        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // A duration of 300 shows the service opened a data source matching the registered asset.
        assertEquals(300, service.getDuration());
    }

    @Test
    public void playerErrorStopsAndBroadcastsError() {
        AudioService service = bind(AudioService.class);
        send(service, service.getPlayAction(), 0);
        broadcasts.clear();

        // Fires the shadow player's error listener directly; no real playback failure is involved.
        shadowOf(service.player).invokeErrorListener(1, -1004);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("Stopped"), states());
        // The message starts with the failing track's title, A for index 0.
        assertTrue(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Unable to play A"));
    }

    @Test
    public void soundboardRestartsSkipsRewindsAndPausesWhenNoisy() {
        // SoundboardService goes through the same bind helper and shares the same playlist.
        SoundboardService service = bind(SoundboardService.class);
        send(service, service.getPlayAction(), 0);
        // The notification text joins the track title with its state in parentheses.
        assertEquals("A (playing)", shadowOf(service).getLastForegroundNotification().extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(3000, service.getPosition());

        // PLAY while playing starts the sound again.
        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Restarting puts the position back to 0 after 3000 ms had elapsed.
        assertEquals(0, service.getPosition());

        // SKIP moves to index 1, switches the source to its URL and keeps playing.
        send(service, service.getSkipAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(URLS[1], source(service));
        assertTrue(service.isPlaying());

        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // REWIND after 3 s of play seeks to 0 and broadcasts the new position without pausing.
        send(service, service.getRewindAction(), -1);
        assertEquals(0, service.getPosition());
        assertEquals(0, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        assertTrue(service.isPlaying());

        // A global broadcast rather than a local one, delivered to receivers registered on the
        // context once the main looper is idled.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPaused());
    }
}
