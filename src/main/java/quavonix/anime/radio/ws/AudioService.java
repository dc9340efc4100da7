/*
 * Plays a playlist's tracks through one AudioPlayer and reports what happens. Intents reach
 * onStartCommand, which dispatches by action; bound screens call the public methods directly.
 * playCurrentItem resets the player, sets the source and calls prepareAsync. The prepared listener
 * installed in onCreate then starts the player and moves the state to Playing. At a track's end,
 * onCompletion advances the playlist or stops, and player errors go through fail. Every state
 * change goes through setPlaybackState, which mirrors the state into the playlist, broadcasts it,
 * refreshes the notification and stops the service on Stopped. focusState records audio focus as
 * requests, abandons and FocusChangeListener callbacks change it.
 */
package quavonix.anime.radio.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player service. The screens bind it (action START), hand it their playlist (setPlaylist) and
 * send it the play, pause, stop, previous and next actions; it plays the playlist's current track
 * on a MediaPlayer and reports through local broadcasts. At a track's end it advances by the
 * playlist's repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * STATE_CHANGED carries these as name() strings, so renaming a constant changes what receivers
     * read.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * requestFocus and resumeOnFocus check this to skip calls that would not change it.
     */
    enum FocusState { FOCUSED, NO_FOCUS }

    private static final String ACTION_PREFIX = "quavonix.anime.radio.ws.audio.action.";
    private static final String EXTRA_PREFIX = "quavonix.anime.radio.ws.extra.";
    /**
     * Each broadcast action is this prefix plus a word, e.g.
     * "quavonix.anime.radio.ws.broadcast.STATE_CHANGED".
     */
    private static final String BROADCAST_PREFIX = "quavonix.anime.radio.ws.broadcast.";
    private static final String NOTIFICATION_CHANNEL = "audio_player";

    /** The playlist a playlist manager loaded or expanded last. */
    static volatile Playlist managedPlaylist;

    /**
     * Set from PLAYER_TYPE extras on bind, START and PLAY (an absent extra keeps it), and echoed
     * in every STATE_CHANGED so receivers can tell which player sent it.
     */
    public int playerType;

    /** The player. */
    AudioPlayer player;
    PlaybackState playbackState = PlaybackState.Stopped;
    FocusState focusState = FocusState.NO_FOCUS;
    FocusChangeListener focusChangeListener;

    /**
     * Null until setPlaylist; most getters below fall back to defaults while it is.
     */
    private Playlist playlist;
    /** The track the player holds. */
    private AudioItem loadedItem;
    /**
     * Off by default; only the focus listener reads it.
     */
    private boolean autoResume;
    /**
     * True only after a pause caused by a transient focus loss. Resume, stop, a new track and a
     * focus gain all clear it.
     */
    private boolean pausedForFocusLoss;
    private String notificationText = "";
    private LocalBroadcastManager broadcastManager;

    /**
     * The stored playlist is taken up by startPlayback only when a PLAY intent names its id.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        managedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        playerType = getServiceMode();
        focusChangeListener = new FocusChangeListener((AudioManager) getSystemService(AUDIO_SERVICE));
        player = new AudioPlayer();
        // prepared is set before start so getPosition, getDuration and seeking work from here on.
        // onPlaybackStarted runs before the overridable onPrepared moves the state to Playing.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                player.prepared = true;
                player.start();
                onPlaybackStarted();
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Notification channels exist only from API 26; IMPORTANCE_LOW posts the player's
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The player is released first, then focus is given up and the notification removed.
        player.release();
        resumeOnFocus();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Actions are matched through the overridable getters, so a subclass that changes a
            // getter changes which intents it answers.
            if (getPlayAction().equals(action))
                startPlayback(intent);
            else if (getPauseAction().equals(action))
                pause(true);
            else if (getStopAction().equals(action))
                stop();
            else if (getPreviousAction().equals(action))
                previous();
            else if (getNextAction().equals(action))
                skip();
            else if (getRewindAction().equals(action))
                rewind();
            else if ((ACTION_PREFIX + "PAUSE_IF_PLAYING").equals(action))
                pauseIfPlaying();
            else if ((ACTION_PREFIX + "PLAY_IF_PAUSED").equals(action))
                playIfPaused(intent);
            else if ((ACTION_PREFIX + "START").equals(action))
                playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        }
        // A stopped player is kept only while a screen is bound to it.
        if (playbackState == PlaybackState.Stopped)
            stopSelf();
        // The system will not recreate the service on its own after killing it; the null check
        // above still guards the intent.
        return START_NOT_STICKY;
    }

    /** 0 for the screens' player, other values for its variants (SoundboardService). */
    int getServiceKind() {
        // Added to 1 to give the notification id, so each variant posts its own notification.
        return 0;
    }

    /** The player type the service starts with. */
    int getServiceMode() {
        return 0;
    }

    //----------------------------------------------------------------------------------------------
    // Playlist and state

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A playlist swapped in mid-track takes on the current state, e.g. Playing.
        if (playlist != null)
            playlist.state = playbackState;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Preparing and Paused also count as streaming; only Stopped, or a non-STREAM track, gives
        // false.
        return (item != null) && item.source.isLiveStream() && !isStopped();
    }

    public boolean hasTrack() {
        return getCurrentItem() != null;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        // prepared is false while Preparing and after any reset, so these calls report -1 then
        // instead of asking the player.
        return player.prepared ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, -1 when no track is prepared or the track has none. */
    public int getDuration() {
        return player.prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // A live stream has no positive duration, so seeking does nothing and sends no
        // POSITION_CHANGED.
        if (player.isFeatureEnabled(AudioPlayer.PlayerFeature.SEEK_TO)) {
            player.seekTo(ms);
            sendPosition(ms);
        }
    }

    /** The loaded track's title, its URI when untitled; "" before any track. */
    public String getNowPlayingText() {
        if (loadedItem == null)
            return "";
        // A null or empty title falls back to the URI, e.g. a stream with title "" shows its URL.
        return ((loadedItem.title != null) && (loadedItem.title.length() > 0)) ? loadedItem.title : loadedItem.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether playback resumes by itself when audio focus returns after a short loss. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    String getTitle() {
        return ((loadedItem != null) && (loadedItem.title != null)) ? loadedItem.title : "";
    }

    void setPlaybackState(PlaybackState state) {
        // Order matters: the playlist state and STATE_CHANGED broadcast go out, then the
        // notification, and only then can stopSelf end a stopped service.
        playbackState = state;
        if (playlist != null)
            playlist.state = state;
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        updateNotification();
        if (state == PlaybackState.Stopped)
            stopSelf();
    }

    //----------------------------------------------------------------------------------------------
    // Actions

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getSkipAction() {
        // NEXT doubles as the skip action, so both names dispatch to skip().
        return getNextAction();
    }

    public String getRewindAction() {
        return ACTION_PREFIX + "REWIND";
    }

    /**
     * PLAY: plays TRACK_INDEX of the playlist (its current track, else the first, when absent). The
     * track the player holds resumes when paused and goes on when playing. With a PLAYLIST_ID other
     * than the playlist's, the playlist a manager loaded under that id is taken, if any.
     */
    void startPlayback(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        // A PLAYLIST_ID naming another playlist can only switch to managedPlaylist with that same
        // id; otherwise the whole request is dropped. E.g. playing "a" while a PLAY names "b" and
        // the managed playlist is "c": nothing changes.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            Playlist managed = managedPlaylist;
            if ((managed == null) || !playlistId.equals(managed.id))
                return;
            setPlaylist(managed);
        }
        if ((playlist == null) || (playlist.size() == 0))
            return;
        // Without TRACK_INDEX the current index is used; an invalid one, e.g. 5 in a 3-track list,
        // becomes 0.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index))
            index = 0;
        playlist.setCurrentIndex(index);
        // areEqual compares source, URI and title, not identity, so asking for the track already
        // held resumes it if paused and leaves it untouched while playing or preparing.
        if ((playbackState != PlaybackState.Stopped) && AudioItem.areEqual(loadedItem, playlist.getItem(index))) {
            if (playbackState == PlaybackState.Paused)
                resume();
            return;
        }
        playCurrentItem();
    }

    /** URL: plays the intent's data URI, titled by the TITLE extra, as a one-track playlist. */
    void startUrlPlayback(Intent intent) {
        String url = intent.getDataString();
        if (url == null)
            return;
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        // A one-track playlist of type "remote", keyed by the URL, with the title falling back to
        // the URL.
        setPlaylist(new Playlist.PlaylistBuilder(url, title)
                .addTracks(new String[]{url}, new String[]{(title != null) ? title : url}, new String[]{""}, new String[]{"remote"})
                .build());
        playlist.setCurrentIndex(0);
        playCurrentItem();
    }

    /** Pauses a playing track; a user's pause (abandonFocus) also gives up audio focus. */
    void pause(boolean abandonFocus) {
        // Preparing, Paused and Stopped are all ignored, so only a playing track can be paused.
        if (playbackState != PlaybackState.Playing)
            return;
        player.pause();
        // A focus-loss pause passes false, because focus is already gone then.
        if (abandonFocus)
            resumeOnFocus();
        setPlaybackState(PlaybackState.Paused);
        // The position is read after pausing and goes both to the POSITION_CHANGED broadcast and
        // to the onTrackProgress hook.
        int position = player.getCurrentPosition();
        sendPosition(position);
        onTrackProgress(loadedItem.uri, position);
        onPlaybackPaused();
        Intent paused = new Intent(BROADCAST_PREFIX + "PAUSED");
        // The paused item travels with the broadcast so PLAY_IF_PAUSED can later check it is still
        // the loaded track.
        paused.putExtra(EXTRA_PREFIX + "AUDIO_ITEM", loadedItem);
        broadcastManager.sendBroadcast(paused);
    }

    private void resume() {
        // Playback starts whether or not focus is granted; the request result only updates
        // focusState.
        requestFocus();
        player.start();
        pausedForFocusLoss = false;
        setPlaybackState(PlaybackState.Playing);
        onPlaybackStarted();
    }

    void stop() {
        if (playbackState == PlaybackState.Stopped)
            return;
        // reset also clears prepared (AudioPlayer.reset).
        player.reset();
        resumeOnFocus();
        pausedForFocusLoss = false;
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
    }

    /** NEXT: the next track in play order; it plays unless the player is stopped. */
    void skip() {
        // changeTrack runs only when advance reports that the playlist moved.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceType.MANUAL))
            changeTrack();
    }

    void previous() {
        if ((playlist != null) && playlist.previous())
            changeTrack();
    }

    /** REWIND: back to the start of the track. */
    void rewind() {
        seekTo(0);
    }

    /** PAUSE_IF_PLAYING (an interstitial ad opens): the PAUSED broadcast names the paused track. */
    void pauseIfPlaying() {
        // Since pause acts only while playing, an ad opening during a pause sends no PAUSED, and
        // the later PLAY_IF_PAUSED finds nothing to resume.
        pause(true);
    }

    /** PLAY_IF_PAUSED (the ad closed): resumes if the track paused is still the one in AUDIO_ITEM. */
    void playIfPaused(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_PREFIX + "AUDIO_ITEM");
        // Resumes only while still paused; a track changed or stopped meanwhile stays as it is.
        if ((playbackState == PlaybackState.Paused) && AudioItem.areEqual(loadedItem, item))
            resume();
    }

    private void changeTrack() {
        // While stopped, only the playlist index moves; TRACK_CHANGED lets screens show the new
        // current track without it playing.
        if (playbackState == PlaybackState.Stopped)
            broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        else
            playCurrentItem();
    }

    /**
     * Loads the playlist's current track: an asset from assets/<playlist folder>/<file>, any other
     * track by its URL.
     */
    private void playCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        // MediaPlayer accepts a new data source only after reset; this also drops the prepared
        // flag of the old track.
        player.reset();
        loadedItem = item;
        pausedForFocusLoss = false;
        // These broadcasts and the hook run before loading, so screens show the new track even if
        // loading then fails.
        Intent text = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        onSourceChanged(item.uri);
        try {
            if (item.isAsset()) {
                // An asset track's URI is a file name under the playlist's folder, e.g. folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
                player.setDataSource(item.uri);
            player.setAudioAttributes(getAudioAttributes());
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
            return;
        }
        // prepareAsync returns at once; the prepared listener from onCreate starts the track, and
        // errors arrive at onError.
        requestFocus();
        setNotificationText(getTitle());
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    /**
     * The hook SoundboardService overrides: the prepared track has started. The notification
     * keeps the title playCurrentItem gave it; setPlaybackState posts it.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Reached through the wrapper installed in onCreate, after the player has started.
        setPlaybackState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // AUTOMATIC lets the playlist apply its repeat and shuffle modes; false ends playback, and
        // stop then ends the service.
        if (playlist.advance(Playlist.AdvanceType.AUTOMATIC))
            playCurrentItem();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The two codes are appended as they come, e.g. " (1, -1004)"; returning true marks the
        // error handled, so MediaPlayer does not go on to call onCompletion.
        fail(getString(R.string.audio_error_playing, getTitle()) + " (" + what + ", " + extra + ")");
        return true;
    }

    private void fail(String message) {
        // fail always ends Stopped, so STATE_CHANGED goes out, and stopSelf is called, before the
        // ERROR broadcast is sent.
        player.reset();
        resumeOnFocus();
        setPlaybackState(PlaybackState.Stopped);
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(error);
    }

    private void sendPosition(int ms) {
        Intent position = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        position.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
        broadcastManager.sendBroadcast(position);
    }

    // Hooks for variants of the player, called as playback goes.
    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onSourceChanged(String source) {
    }

    protected void onTrackProgress(String source, long progress) {
    }

    //----------------------------------------------------------------------------------------------
    // Notification

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * A foreground notification while a track is preparing or playing; it stays, no longer in the
     * foreground, while paused, and goes when stopped. Tapping it opens the playlist's screen.
     */
    void updateNotification() {
        // Stopped removes the notification; the stopSelf in setPlaybackState follows.
        if (playbackState == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        // The icon follows the state, and only the paused notification is not ongoing, so the user
        // can swipe it away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon((playbackState == PlaybackState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playbackState != PlaybackState.Paused);
        if ((playlist != null) && (playlist.ownerClassName != null)) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
            // target; the screen gets fromNotification = true.
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        // The main player uses id 1; a variant with kind k uses 1 + k.
        int id = 1 + getServiceKind();
        if (playbackState == PlaybackState.Paused) {
            // stopForeground(false) leaves the foreground but keeps the notification, and notify
            // then updates it under the same id.
            stopForeground(false);
            NotificationManagerCompat.from(this).notify(id, notification);
        }
        else
            startForeground(id, notification);
    }

    //----------------------------------------------------------------------------------------------
    // Audio focus

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /**
     * Built once and reused, so abandonAudioFocusRequest gets the same request object that
     * requestAudioFocus got.
     */
    private AudioFocusRequest focusRequest;

    AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            // Reads focusChangeListener, which onCreate sets before any playback can ask for
            // focus.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusChangeListener)
                    .build();
        }
        return focusRequest;
    }

    void requestFocus() {
        if ((focusState == FocusState.FOCUSED) || (focusChangeListener == null))
            return;
        // From API 26 focus is requested with an AudioFocusRequest; earlier versions use the
        // stream-based call, which registers the listener itself.
        boolean result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? focusChangeListener.requestFocus(getFocusRequest())
                : focusChangeListener.requestFocus(AudioManager.STREAM_MUSIC);
        if (result)
            focusState = FocusState.FOCUSED;
    }

    /** Gives audio focus up (its holder gets it back). */
    void resumeOnFocus() {
        // Nothing happens unless focus is held, so stop and fail can call this at any time.
        if ((focusState != FocusState.FOCUSED) || (focusChangeListener == null))
            return;
        boolean result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? focusChangeListener.abandonFocus(getFocusRequest())
                : focusChangeListener.abandonFocus();
        if (result)
            focusState = FocusState.NO_FOCUS;
    }

    /**
     * Requests and abandons audio focus, and follows its changes: a loss pauses, and when focus
     * comes back after a short loss, playback resumes if auto-resume is on.
     */
    class FocusChangeListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusChangeListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int stream) {
            // The legacy call passes this listener, which abandonFocus() must name again to
            // release it.
            return audioManager.requestAudioFocus(this, stream, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                // Resumes only if the pause came from a transient loss, auto-resume is on and the
                // player is still paused; any gain clears the flag afterwards.
                if (pausedForFocusLoss && autoResume && (playbackState == PlaybackState.Paused))
                    resume();
                pausedForFocusLoss = false;
            }
            else if (change < 0) {
                focusState = FocusState.NO_FOCUS;
                if (playbackState == PlaybackState.Playing) {
                    // pause(false) keeps the focus request, since the loss has already taken it.
                    pause(false);
                    // Only a permanent LOSS (-1) leaves the flag false, so only transient losses
                    // can resume on their own.
                    pausedForFocusLoss = (change != AudioManager.AUDIOFOCUS_LOSS);
                }
            }
        }
    }
}
