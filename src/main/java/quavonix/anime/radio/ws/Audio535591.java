package quavonix.anime.radio.ws;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import quavonix.anime.radio.ws.Playlist.RepeatMode;
import quavonix.anime.radio.ws.Playlist.ShuffleMode;

/**
 * Activity that plays audio tracks and streams from a playlist.
 */
public class Audio535591 extends AndromoActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener,
        View.OnClickListener {
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    // CLASS CONSTANTS
    //////////////////////////////////////////////////////////////////////////////////////////////
    // general
    private static final String PLAYLIST_FILENAME = "Audio535591_playlist.json";
    /**
     * Cache index file that the bound AudioCacheService switches to in
     * cacheConnection.onServiceConnected, before the per-activity remote name is checked.
     */
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Name of the shared preferences file returned by getPreferences2, which holds the shuffle and
     * repeat modes under PLAYLIST_MODE and REPEAT_MODE; the list position and player state go
     * instead to getPreferences(MODE_PRIVATE), a file private to this activity class.
     */
    private static final String PREFERENCES_NAME = "quavonix.anime.radio.ws.AudioActivity";
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; together they let a
     * recreated activity redraw the track-info dialog with its scroll offset, the title text and
     * the refresh progress as they were.
     */
    private static final String STATE_KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_KEY_DESCRIPTION_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_KEY_SAVED_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String STATE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Stores lastBadDescriptionHtml, which isNewTrackInfo compares against an item URI before a
     * stream info fetch is started.
     */
    private static final String STATE_KEY_LAST_BAD_DESCRIPTION_HTML = "LastBad7Html";
    /**
     * This key stores needRefresh, which decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private static final String STATE_KEY_HAVE_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Stores progressWhenReady, so a refresh started before recreation shows its progress again
     * once the new menu exists.
     */
    private static final String STATE_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_KEY_STATUS_TEXT = "StatusText";
    
    // dialogs
    private static final int DIALOG_ID_TRACK_INFO = 2;
    /**
     * Managed dialog ids: showDialog calls onCreateDialog once per id and onPrepareDialog on every
     * show, and removeDialog drops the dialog so the next show builds a fresh one.
     */
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    
    /**
     * Group ids pick the context menu action. The ringtone, notification and alarm ids are also
     * runtime permission request codes and the value kept in pendingSoundGroup.
     * onRequestPermissionsResult and requestRingtonePermission therefore switch on these same
     * numbers.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
    /**
     * Groups from here on are dispatched in onContextItemSelected like the others; in every group
     * the menu item id carries the playlist index, not an action.
     */
    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_PAUSE = 14;
    private static final int CONTEXT_MENU_GROUP_ID_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_FROM_CACHE = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult continues a pending sound request only for this code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * Every context menu item is added with this same order value, so the entries stay in the
     * order onCreateItemContextMenu adds them.
     */
    private static final int FIRST_CONTEXT_MENU_ORDER = 0;

    /**
     * Keys in this activity's private preferences, written by savePlaybackState;
     * refreshPlaylistAdapter reads listIndex back to restore the list scroll position.
     */
    private static final String STATE_KEY_LIST_INDEX = "listIndex";
    private static final String STATE_KEY_PLAYER_STATE = "playerState";
    private static final String STATE_KEY_ITEM_INDEX = "currentTrack";

    //////////////////////////////////////////////////////////////////////////////////////////////
    // CLASS VARIABLES
    //////////////////////////////////////////////////////////////////////////////////////////////
    private static boolean loggingEnabled = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    // INSTANCE VARIABLES
    //////////////////////////////////////////////////////////////////////////////////////////////
    int accentColor = -1;
    /**
     * Background colour of the music control panel, set only when onToolbarSwatchReady receives a
     * colour other than -1.
     */
    private int toolbarColor;
    
    /**
     * True from the moment showTrackInfo opens the dialog until the user presses OK or cancels it;
     * it is saved in the bundle and, when set at creation, makes onCreate load the playlist with a
     * max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set while the activity hands over a non-configuration instance during a configuration
     * change, and reset in onPause.
     */
    private boolean retainingInstance;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list; PlaylistManagerReceiver replaces it when a load or expansion
     * finishes, and onServiceConnected swaps in the service's own instance when the two are the
     * same playlist, so both then share one current index and state.
     */
    private Playlist playlist;
    /**
     * Whether the playlist comes from Audio535591_PlaylistManager rather than being built in
     * onCreate; it gates the refresh action, saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * Refresh item of the current menu, or null when the menu is not built yet or was built
     * without it; showRefreshAction and hideRefreshAction act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for while refreshMenuItem was still null, so
     * onCreateOptionsMenu can show it once the item exists.
     */
    private boolean progressWhenReady;

    /**
     * Sound request waiting for a permission step, as the context menu group id and playlist
     * index, -1 when none; both survive the trip to the settings screen and the permission prompt
     * and are cleared when the request ends either way.
     */
    private int pendingSoundGroup = -1;
    private int pendingTrackIndex = -1;
    
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks it for
     * null because it stays empty until the first connection.
     */
    private AudioService audioService;
    
    /**
     * Playback mode reread from PodcastPreferences on each onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up again by refreshPlaybackUi and nulled in onStop; the progress updater is posted on
     * this view, so its callbacks are removed through it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle; it is saved in the bundle and compared with no_track to
     * decide whether service titles may replace it.
     */
    private String statusText;
    /**
     * One reused toast, so repeated shuffle or repeat taps show their messages through the same
     * toast object instead of building new ones.
     */
    private Toast toast = null;
    /**
     * Root view of the track-info dialog, kept so onPrepareDialog can fill its children and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    // control tints used until the toolbar theme colours are applied
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors replaces
     * it with the toolbar theme's secondary colour.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either one is set
     * and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu entries and the options menu share item;
     * onCreateItemContextMenu adds an entry only when its switch is on, and onContextItemSelected
     * checks the switch again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Phase of the pause blink, flipped on each titleBlinker tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the looper of the thread that builds the activity, so runnables posted from
     * task callbacks run on the UI thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, -1 until then or when no display is returned.
     */
    private int displayRotation = -1;
    
    /**
     * Track to start once playlist and service are ready, from the launching intent's
     * AutoPlayTrack extra, or -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only for a fresh launch that did not come from the notification; whichever of
     * onServiceConnected or refreshPlaylistAdapter first has both a playlist and a service
     * consumes it, playing track 0, and clears it, so autoplay happens at most once per launch.
     */
    private boolean autoPlayPending;

    /**
     * Connection to AudioService; when binding completes it redraws the controls and merges the
     * activity's playlist with the one the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference to the service; the null checks that follow allow
            // that reference to come back empty.
            audioService =
                    (AudioService) ((ServiceBinder) service).serviceRef.get();
            
            serviceBound = true;
            // The controls are redrawn first, so they reflect the service before the playlists are
            // reconciled.
            refreshPlaybackUi();
            if (audioService != null) {
                // onStop stopped the blinker, so a service found paused on this playlist starts it
                // again here.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes the activity's playlist, with
                // player type 0 and auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay is allowed only when nothing would be interrupted: the service is
                // stopped, or it is paused on some other playlist. Playing anything, or being
                // paused on this same playlist, blocks it.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                // An explicit AutoPlayTrack wins over the plain pending flag; both are cleared
                // even when autoplay was blocked, so a later reconnect does not start playback.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // The indicators follow the stored preferences, not the service's own modes.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheCallback cacheConnectionHolder;
    
    /**
     * Connection to AudioCacheService; once bound, the cache is switched to audio_cache.dat and
     * then asked to check the per-activity remote name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            
            cacheBound = true;
            audioCacheService.switchFile(AUDIO_CACHE_FILENAME);

            audioCacheService.checkRemote("Audio535591_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The callback holder is dropped together with the bound flag.
            cacheConnectionHolder = null;
        }
    };
    
    /**
     * Each tick flips the elapsed-time label between visible and invisible, so the time blinks
     * while playback is paused; nothing happens until setCurrentTimeText has looked the label up.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);

                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    
    /**
     * Polls the service position once a second while it plays. It reposts itself only while
     * isPlaying holds, so the chain ends by itself on pause or stop, and onStop also removes it
     * from the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none; the label then reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar rather than the handler, so onStop can remove it
                        // through seekBar.removeCallbacks.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Track-info dialog contents, filled by showTrackInfo, copied into the views by
     * onPrepareDialog and saved in the bundle, so a recreated dialog shows the same text and
     * scroll offset.
     */
    int descriptionScrollY;
    String descriptionTitle;
    String descriptionAlbum;
    String descriptionArtist;
    String descriptionYear;
    String descriptionShoutcast;
    String descriptionText;
    /**
     * Item whose info is being fetched while the progress dialog is up; non-null after recreation
     * makes onCreate treat the dialog as still in progress.
     */
    AudioItem gettingDescriptionItem;
    /**
     * Running info task, kept so onDestroy and the progress dialog's cancel handler can cancel it.
     */
    TrackInfoTask descriptionTask;
    /**
     * Declared volatile so a write made on one thread is visible to reads on another;
     * isNewTrackInfo rejects a stream info fetch for a value equal to it.
     */
    volatile String lastBadDescriptionHtml;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // INSTANCE METHODS
    //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the "material" key, whether the parent screen is reachable
        // from here.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio535591_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used to register and unregister all three receivers in onStart
        // and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio535591_activity_title);
        // The control panel is inflated into its stub here; setInflatedId(-1) leaves the inflated
        // root with the id from its own layout, and the stub is hidden if inflation gives back
        // nothing.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps
        // their visibility on every state change; all control clicks are handled by this
        // activity's onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is laid out once with a fixed size; its adapter is attached later by
        // refreshPlaylistAdapter once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The accent colour is read from the app theme only while the field still holds the -1
        // sentinel.
        if (accentColor == -1) {
            accentColor = AppBranding.getThemeColor(this);
        }

        // set when a track info dialog was showing or still being prepared
        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a dialog that was showing or still fetching
        // makes the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_KEY_SHOWING_TRACK_INFO);
            restoringTrackInfo = showingTrackInfo;
            lastBadDescriptionHtml = savedInstanceState.getString(STATE_KEY_LAST_BAD_DESCRIPTION_HTML);

            // A saved item means the progress dialog was up; keeping the item lets onPrepareDialog
            // start the fetch again for the same track when the dialog is prepared after
            // recreation.
            gettingDescriptionItem = (AudioItem)
                    savedInstanceState.getParcelable(STATE_KEY_SAVED_TRACK_INFO_ITEM);
            if (gettingDescriptionItem != null) {
                restoringTrackInfo = true;
            }

            descriptionTitle = savedInstanceState.getString(STATE_KEY_TRACK_INFO_TITLE);
            descriptionAlbum = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ALBUM);
            descriptionArtist = savedInstanceState.getString(STATE_KEY_TRACK_INFO_ARTIST);
            descriptionYear = savedInstanceState.getString(STATE_KEY_TRACK_INFO_YEAR);
            descriptionShoutcast = savedInstanceState.getString(STATE_KEY_TRACK_INFO_SHOUTCAST);
            descriptionText = savedInstanceState.getString(STATE_KEY_TRACK_INFO_DESCRIPTION);
            descriptionScrollY = savedInstanceState.getInt(STATE_KEY_DESCRIPTION_SCROLL_Y, 0);
            // The saved title is put back straight away, before the service connects and the
            // receivers run.
            statusText = savedInstanceState.getString(STATE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(STATE_KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(STATE_KEY_HAVE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_KEY_PLAYLIST_EXPANDABLE);
        }

        // AutoPlayTrack defaults to -1, meaning no particular track was asked for.
        Intent intent = getIntent();
        boolean directedToNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            directedToNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from the launcher sets autoPlayPending, so track 0 starts once
        // playlist and service are ready; a launch from the notification, or any recreation with
        // saved state, leaves it false.
        autoPlayPending =
                savedInstanceState == null &&
                        !directedToNotification;

        // If the manager is already loading, no second load is started here; the result arrives
        // through PlaylistManagerReceiver.
        if (!Audio535591_PlaylistManager.isLoading(this)) {
            // Expandability is decided from the track types and files arrays; an expandable
            // playlist is loaded from its saved file, any other is built right here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio535591_track_types, R.array.Audio535591_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // On a normal start the load passes 24 hours (24 × 3,600,000 = 86,400,000 ms) as
                // the max age; with a track-info dialog showing or being restored it passes 0.
                long maxAgeMillis;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 24 * DateUtils.HOUR_IN_MILLIS;
                } else {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Fixed playlist: every track comes from the four parallel resource arrays, and
                // the shuffle and repeat modes come from the stored preferences rather than
                // builder defaults.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Audio535591/playlist_367304_271569_535591";
                playlistBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio535591_track_files,
                        R.array.Audio535591_track_titles,
                        R.array.Audio535591_track_descriptions,
                        R.array.Audio535591_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleModePref();
                playlistBuilder.repeatMode = getRepeatModePref();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation these flags come from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio535591_track_types, R.array.Audio535591_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress shows the refresh progress, deferred through
            // progressWhenReady when the menu is not built yet.
            if (Audio535591_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch colour yet: control tints come from the toolbar theme until
        // onToolbarSwatchReady supplies the text colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are written on every pause, so they are stored even if
        // the process is ended while in the background.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlaybackMode(this);
        // Binds only when no bind is done or in flight; BIND_AUTO_CREATE creates the service if it
        // is not running, and the bind intent carries the START action with player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "quavonix.anime.radio.ws.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, so a second onStart does not
        // register it twice, and onStop unregisters it and nulls the field; LocalBroadcastManager
        // delivers only broadcasts sent within this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.broadcast.STATE_CHANGED");
            intentFilter.addAction("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quavonix.anime.radio.ws.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quavonix.anime.radio.ws.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "quavonix.anime.radio.ws.Audio535591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quavonix.anime.radio.ws.Audio535591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quavonix.anime.radio.ws.Audio535591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quavonix.anime.radio.ws.Audio535591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quavonix.anime.radio.ws.Audio535591.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Redraws the controls at once with whatever service reference is held, before the bind
        // completes.
        refreshPlaybackUi();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onRestart() {
        // Returning from the background re-checks the manager: an EXPANDED status requests a new
        // expansion, and a SAVED status reloads the saved file with a 24-hour max age.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio535591_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved each time the activity stops, unless a save is already
        // running.
        if (playlistExpandable && !Audio535591_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling with true interrupts the worker, and the isCancelled checks in doInBackground
        // end its item loop early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding while only a bind is in flight also drops that pending connection.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress updater is removed before seekBar is nulled, because removeCallbacks must
        // be called on the same view it was posted to.
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling the views makes setTrackTitle and refreshPlaybackUi look them up again after a
        // restart.
        titleView = null;
        seekBar = null;

        // A paused service restarts the blinker when the connection is made again in onStart.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // Any refresh progress is collapsed when the screen stops, and a deferred request is
        // dropped.
        hideRefreshAction();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onDestroy() {

        // The running info task is cancelled and its item forgotten before the activity goes away.
        if (descriptionTask != null) {
            descriptionTask.cancel(true);
            descriptionTask = null;
        }
        gettingDescriptionItem = null;

        audioService = null;

        super.onDestroy();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Everything needed to redraw the track-info and progress dialogs is saved, together with
        // the title text and the refresh state.
        super.onSaveInstanceState(outState);
        
        if (gettingDescriptionItem != null) {
            outState.putParcelable(STATE_KEY_SAVED_TRACK_INFO_ITEM, gettingDescriptionItem);
        }
        outState.putString(STATE_KEY_LAST_BAD_DESCRIPTION_HTML, lastBadDescriptionHtml);
        outState.putBoolean(STATE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise no offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                descriptionScrollY = scrollView.getScrollY();
                outState.putInt(STATE_KEY_DESCRIPTION_SCROLL_Y, descriptionScrollY);
            }
        }
        outState.putString(STATE_KEY_TRACK_INFO_TITLE, descriptionTitle);
        outState.putString(STATE_KEY_TRACK_INFO_ALBUM, descriptionAlbum);
        outState.putString(STATE_KEY_TRACK_INFO_ARTIST, descriptionArtist);
        outState.putString(STATE_KEY_TRACK_INFO_YEAR, descriptionYear);
        outState.putString(STATE_KEY_TRACK_INFO_SHOUTCAST, descriptionShoutcast);
        outState.putString(STATE_KEY_TRACK_INFO_DESCRIPTION, descriptionText);
        outState.putBoolean(STATE_KEY_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(STATE_KEY_HAVE_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_KEY_STATUS_TEXT, statusText);
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being replaced for a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareVisible set the share item is forced into the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping the refresh item lets a deferred progress request run now; without needRefresh
        // the item is removed and the reference cleared.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries follow the
        // stored preferences, even after the indicator buttons changed them.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem shuffleModeMenuItem = shuffleModeMenu.findItem(
                        getShuffleModePref() == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                RepeatMode repeatMode = getRepeatModePref();
                int newRepeatModeMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        newRepeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        newRepeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeMenuItem = repeatModeMenu.findItem(newRepeatModeMenuItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // handled records whether this method dealt with the item; an unhandled item goes to the
        // superclass and its answer is returned.
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            // Example caption: the service plays a remote stream whose now-playing text is "Song",
            // giving the listening_to text for "Song", a space and the stream URI. A now-playing
            // text equal to no_track is not used as a title.
            String caption = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        caption = getString(R.string.listening_to, trackTitle);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (caption.length() > 0) {
                            caption += " ";
                        }
                        caption += currentItem.uri;
                    }
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                caption = describeItem(playlist.getCurrentItem());
            }
            // An empty caption falls back to the listening_to text with the app name.
            if (caption.length() == 0) {
                caption = getString(R.string.listening_to,
                        AppBranding.getAppName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, caption);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.refresh) {
            // The list position and state are saved before the expansion replaces the playlist.
            savePlaybackState();
            expandPlaylist();

            logAnalyticsEvent();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This entry only shows a message.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // These two branches leave handled false, so after the mode changes the item also
            // reaches the superclass and its answer is returned.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat changes count as handled only when a playlist exists; without one the item
            // passes to the superclass.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // On return from the write-settings screen the sound request moves on to the storage
        // permission step if writing is now allowed and a request is pending; otherwise the
        // pending request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundGroup != -1) {
                    if (pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingSoundGroup, pendingTrackIndex);
                    }
                }
            } else {
                pendingSoundGroup = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Called on every showDialog: for the info dialog it copies the description fields into
        // the views, and for the progress dialog it starts the background fetch.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = descriptionTitle;
                    // A missing or empty title shows the track_has_no_title text.
                    if (titleText == null || titleText.length() <= 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titleText);
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together: an artist
                // of "" hides all three, an artist of "Band" shows them with that text.
                // showTrackInfo blanks artist, album and year, so dialogs it opens show only the
                // title, the descriptionShoutcast lines and the description.
                if (descriptionArtist != null && descriptionArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(descriptionArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (descriptionAlbum != null && descriptionAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(descriptionAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (descriptionYear != null && descriptionYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(descriptionYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (descriptionShoutcast != null && descriptionShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(descriptionShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (descriptionText != null && descriptionText.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(descriptionText);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, restoring the offset saved
                        // with the dialog.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, descriptionScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // The item set by onContextItemSelected, or restored from the bundle, selects which
            // fetch runs.
            AudioItem item = gettingDescriptionItem;
            if (item != null) {

                // Live streams get a StreamInfoTask fed the item's URI unless isNewTrackInfo
                // rejects that URI, in which case the dialog opens at once with an empty result.
                if (item.source.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        gettingDescriptionItem = item;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(
                                new Audio535591$16(this, item));
                        descriptionTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {

                    // Other items share one callback; bundled assets are read through an asset
                    // file descriptor, anything else by URI through MetadataTask.
                    gettingDescriptionItem = item;
                    Audio535591$17 trackInfoCallback = new Audio535591$17(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        descriptionTask = assetInfoTask;
                        try {
                            // Asset names are resolved inside the playlist's folder when it has
                            // one: folder "music" and URI "intro.mp3" open "music/intro.mp3".
                            String assetName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + assetName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(assetName);
                            assetInfoTask.execute(assetFd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            descriptionTask = null;
                            gettingDescriptionItem = null;
                            if (handler != null) {
                                handler.post(new Audio535591$18(this, item));
                            }
                        }
                    } else {
                        final MetadataTask metadataTask = new MetadataTask(trackInfoCallback);
                        descriptionTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, a callback built from this activity is posted instead.
                if (handler != null) {
                    handler.post(new Audio535591$19(this));
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so the dialog no
                                // longer counts as showing for onSaveInstanceState and onCreate.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_ID_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next request builds a fresh one and onPrepareDialog starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (descriptionTask != null) {
                            descriptionTask.cancel(true);
                            descriptionTask = null;
                            gettingDescriptionItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // LIST ITEMS

    @Override
    public final void onItemClick(final int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        logAnalyticsEvent();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // CONTEXT MENU

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int playlistIndex) {
        // Entries encode the action as the group id and the playlist index as the item id, which
        // onContextItemSelected decodes; without a playlist or with an invalid index no entries
        // are added.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(playlistIndex)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(playlistIndex);
        // Only a real item gets its title as the header and a track info entry.
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, playlistIndex, FIRST_CONTEXT_MENU_ORDER,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a telephony-capable device; the notification and alarm entries
        // do not.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, playlistIndex, FIRST_CONTEXT_MENU_ORDER,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, playlistIndex, FIRST_CONTEXT_MENU_ORDER,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_MENU_GROUP_ID_ALARM, playlistIndex, FIRST_CONTEXT_MENU_ORDER,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_GROUP_ID_SHARE, playlistIndex, FIRST_CONTEXT_MENU_ORDER,
                    R.string.audio_context_menu_share);
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the playlist index set in onCreateItemContextMenu.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        } else {
            // A local copy of the service reference is read once for the whole switch.
            AudioService audioService = this.audioService;
            switch (menuItem.getGroupId()) {
                case CONTEXT_MENU_GROUP_ID_RINGTONE:
                    // Ringtone, notification and alarm follow one path: the app must first be
                    // allowed to write system settings, then requestRingtonePermission handles
                    // storage access; the menu event counts as handled whichever step runs.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_ID_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION, trackIndex);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(CONTEXT_MENU_GROUP_ID_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ID_ALARM, trackIndex);
                        }
                        return true;
                    }
                    break;
                // Shares the describeItem text for the chosen track, with the app-name caption as
                // fallback; a missing item or playlist shows a message instead.
                case CONTEXT_MENU_GROUP_ID_SHARE:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String text = describeItem(item);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppBranding.getAppName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                // Plays a downloadable, non-stream track through the cache: a PLAY intent for this
                // index and playlist is wrapped in a PendingIntent and handed to the cache service
                // along with the download request and the autoplay flag.
                case CONTEXT_MENU_GROUP_ID_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next; with flags 0 a matching intent under the same
                                // code would return the earlier PendingIntent with its old extras.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent serviceIntent = new Intent("quavonix.anime.radio.ws.audio.action.PLAY",
                                        null, this, AudioService.class);
                                serviceIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    serviceIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                serviceIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio535591_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("quavonix.anime.radio.ws.extra.TITLE", title);
                                }
                                // A PendingIntent that loads the saved playlist file goes along in
                                // the play intent.
                                Intent playlistLoadIntent =
                                        Audio535591_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                serviceIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // the DOWNLOAD action is started with the URI, the autoplay
                                    // flag and the play intent as extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true,
                                                pendingIntent);

                                    } else {
                                        Intent cacheServiceIntent = new Intent(
                                                "quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheServiceIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheServiceIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", true);
                                        cacheServiceIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(cacheServiceIntent);
                                    }
                                } else {
                                    // A null PendingIntent ends the action with an error message.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                logAnalyticsEvent();
                                return true;
                            }
                        }
                    }
                    break;
                // Downloads without playing; live streams and non-downloadable items fall through.
                case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent cacheServiceIntent = new Intent(
                                            "quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheServiceIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", false);
                                    startService(cacheServiceIntent);
                                }
                                return true;
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent path for it here.
                case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                // Both entries call playTrack for the chosen index.
                case CONTEXT_MENU_GROUP_ID_PLAY_PAUSE:
                case CONTEXT_MENU_GROUP_ID_RESUME:
                    playTrack(trackIndex);
                    logAnalyticsEvent();
                    return true;
                // Pause and stop act only when the service holds this playlist and the chosen
                // index is its current track; for any other row nothing is sent.
                case CONTEXT_MENU_GROUP_ID_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSame(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    audioService.playerType = 0;
                                    audioService.setAutoResume(false);
                                    Intent pauseIntent =
                                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ID_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSame(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(trackIndex)) {
                                    audioService.playerType = 0;
                                    audioService.setAutoResume(false);
                                    Intent stopIntent =
                                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Restart rewinds the service when the index is the service's current track and
                // resets its stored progress in the cache; for any other track only the cached
                // progress is reset, which needs a bound cache service.
                case CONTEXT_MENU_GROUP_ID_RESTART:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean needUpdate = false;
                            if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                                }
                                needUpdate = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                                needUpdate = true;
                            }
                            if (needUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the track, directly on a bound cache service or
                // otherwise through the DELETE action.
                case CONTEXT_MENU_GROUP_ID_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent cacheServiceIntent = new Intent(
                                        "quavonix.anime.radio.ws.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", item.uri);
                                startService(cacheServiceIntent);
                            }
                            return true;
                        }
                    }
                    break;
                // Showing the progress dialog is what starts the fetch, since onPrepareDialog
                // reads gettingDescriptionItem.
                case CONTEXT_MENU_GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.source.isLiveStream();

                            gettingDescriptionItem = item;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            
            // Every case that breaks lands here, so each known group returns true even when it did
            // nothing; only NO_POSITION and unknown groups reach the superclass.
            return true;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // BUTTON CLICKS

    @Override
    public void onClick(final View view) {
        // Each playback button sends the service its own action name through startService; prev
        // and next act locally when the service plays something else.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    // Play hands the activity's playlist to the service first, then asks it to
                    // play the playlist's current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    logAnalyticsEvent();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist it moves to the previous track itself;
                // otherwise only the list selection moves and the list redraws, with no playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: with the service elsewhere, advance with MANUAL moves
                // only the selection.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The button toggles between sequential and shuffle and announces the new mode in
                // a toast.
                ShuffleMode shuffleMode = getShuffleModePref();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each
                // step with its own toast.
                RepeatMode repeatMode = getRepeatModePref();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // PLAYLIST

    private void savePlaybackState() {
        // Records the first fully visible row, 0 when none is fully visible, and with a playlist
        // also its state name and current index; commit writes synchronously before returning.
        if (layoutManager != null) {
            int firstVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_KEY_LIST_INDEX, firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(STATE_KEY_PLAYER_STATE, playlist.state.name());
                        editor.putInt(STATE_KEY_ITEM_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Requests a fresh expansion: an empty playlist carrying this path, source, modes and
        // owner is published through setCurrentPlaylist, the four resource array ids and the save
        // file go in the intent, and the result returns as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("quavonix.anime.radio.ws.Audio535591.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio535591_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Audio535591/playlist_367304_271569_535591";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleModePref();
        playlistBuilder.repeatMode = getRepeatModePref();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio535591_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio535591_track_files);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio535591_track_titles);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio535591_track_descriptions);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio535591_track_types);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    
    private void loadPlaylist(final long maxAgeMillis) {
        // Asks the manager to load the saved playlist file, passing maxAgeMillis along; the answer
        // comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
        // request an expansion.
        Intent intent = new Intent("quavonix.anime.radio.ws.Audio535591.PlaylistManager.action.LOAD",
                null, this, Audio535591_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void applyThemeColors(final int color) {

        // -1 means derive the active colour from the toolbar theme's text colour, keeping the
        // previous activeColor when the theme attribute is missing; any other value is used as it
        // is.
        if (color == -1) {
            int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // The inactive tint starts equal to the active one and becomes the theme's secondary
        // colour when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.createThemedContext(this, toolbarTheme), activeColor);
        }
        // Playback buttons and texts take the active tint; the shuffle and repeat indicators start
        // with the inactive tint and their update methods retint them to match their modes.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onToolbarSwatchReady(final int color, final int textColor) {
        // A swatch colour other than -1 also paints the control panel background; the text colour
        // is applied to the controls either way.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlPanel != null) {
                musicControlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    
    void showRefreshAction() {
        // Expands the refresh item's action view and drops any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // the menu is not ready yet; show the progress once it is created
            progressWhenReady = true;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The deferred request is dropped too, so a menu built later does not show progress.
        progressWhenReady = false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // RINGTONE

    private void setAsRingtone(final int itemIndex, final int ringtoneType) {

        // Hands a track to SetRingtoneService after several checks, each failing one showing its
        // own message: external storage mounted, a playlist, a valid index, not a live stream, and
        // for type 1 a device with telephony. Types 2 and 4 skip the telephony check.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (!item.source.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Permissions

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {

        // The request code is the context menu group id passed by requestRingtonePermission; a
        // grant applies the sound with type 1, 2 or 4. The pending request is cleared in every
        // branch, granted or not.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_ID_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case CONTEXT_MENU_GROUP_ID_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundGroup = -1;
        pendingTrackIndex = -1;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Private methods

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call; without one nothing is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Full controls only when the service holds this playlist; otherwise every control is
        // reset and the title shows no_track.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when no title view is cached, no text
                // is set, or the text reads no_track, so a title set by a broadcast is not
                // overwritten.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);

                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(0);

                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Removing before posting keeps a single updater chain when this method runs
                // several times during playback.
                if (audioService.isPlaying()) {
                    seekBar.removeCallbacks(progressUpdater);
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service holds this playlist; progress set
            // from code leaves the service alone.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // The list is redrawn so the rows reflect the reset state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Shows the pause button while this activity's playlist is playing, otherwise the play button.
     *
     * @param isPlaying true if playback is running
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isPlaying alone is not enough: the pause button shows only while the service plays this
        // activity's playlist.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a playlist that isSame matches to this one, whatever the
        // playback state; false with no service or no playlist.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSame(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    
    private boolean isNewTrackInfo(final String html) {
        // Returns false for null and for a value equal to lastBadDescriptionHtml; in this class
        // the values passed are item URIs.
        return (html != null && !html.equals(lastBadDescriptionHtml));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private boolean cachedFileExists(final String fileName) {
        // False when the cache service is not bound or the name is null or empty; only otherwise
        // is the path resolved and checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    
    // Builds the analytics event name and title; no event is sent from here.
    private void logAnalyticsEvent() {
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private static String analyticsEventName() {
        // Gives "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void savePlaylist() {
        // The manager reads the playlist from its static current slot, so it is published there
        // just before the SAVE request starts.
        final Intent intent = new Intent("quavonix.anime.radio.ws.Audio535591.PlaylistManager.action.SAVE",
                null, this, Audio535591_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio535591_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    void refreshPlaylistAdapter() {
        // Creates the adapter on the first call and swaps its playlist afterwards, restores the
        // scroll position saved by savePlaybackState, then runs any pending autoplay.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio535591);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt(STATE_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }

        if (playlist != null && audioService != null) {
            // Same autoplay rule as onServiceConnected: play only when the service is stopped, or
            // paused on a different playlist, and clear the request either way.
            if (autoPlayTrack >= 0) {
                boolean newPlaylist = !playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean newPlaylist = !playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     * selected when the service already plays an equivalent playlist.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Both callers set the playlist field to newPlaylist before calling; a service playlist
        // that is neither equal to it nor the same as it is left untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLocked();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept while its item still matches the
                    // service's playing item; otherwise the playing item is looked up in the new
                    // playlist, first by equality and then by URI. Example: the playing URI sits
                    // at position 4 of the new list, so index 4 becomes current there.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areEqual(
                                    servicePlaylist.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            newIndex = newPlaylist.indexOf(playingItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private ShuffleMode getShuffleModePref() {
        // valueOf with the SEQUENTIAL default never yields null, so the fallbacks below apply only
        // when no preferences object is returned; a stored name that is not a ShuffleMode constant
        // makes valueOf throw IllegalArgumentException.
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            shuffleMode =
                    ShuffleMode.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private RepeatMode getRepeatModePref() {
        // Works like getShuffleModePref, with OFF as the stored default and the same exception for
        // an unknown stored name.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            repeatMode =
                    RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE",
                                    RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private SharedPreferences getPreferences2() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    void stopTitleBlink() {
        // Stopping leaves the label visible even if the blinker last hid it; with no label looked
        // up yet, the blinker is not stopped here.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void setTrackTitle(final String text) {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps the
        // text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private boolean hasTelephony() {
        // A missing telephony manager counts as telephony present; otherwise any phone type except
        // PHONE_TYPE_NONE does.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        return !(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private String ringtoneTypeName(final int ringtoneType) {
        // Maps the type codes used by setAsRingtone to their display name; any other code throws
        // IllegalArgumentException.
        int messageResId;
        switch (ringtoneType) {
            case 1:
                messageResId = R.string.ringtone;
                break;
            case 2:
                messageResId = R.string.notification_sound;
                break;
            case 4:
                messageResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageResId);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private boolean canWriteSettings() {
        // Below API 23 writing settings needs no runtime grant, so this reports true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void requestWriteSettingsPermission(final int soundGroupId, final int itemIndex) {
        // Stores the request, then asks the user to open the write-settings screen for this
        // package. One listener serves both buttons: OK starts the screen for a result, while
        // cancel or dismissing the dialog clears the pending request.
        pendingSoundGroup = soundGroupId;
        pendingTrackIndex = itemIndex;
        DialogInterface.OnClickListener positiveClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:quavonix.anime.radio.ws"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingSoundGroup = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundGroup = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                positiveClickListener, cancelListener);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void requestRingtonePermission(final int soundGroupId, final int itemIndex) {
        // Stores the request, then settles storage access: without it, either explains the need
        // first or asks for it directly with the group id as request code; with it, the sound is
        // set at once with type 1 for ringtone, 2 for notification and 4 for alarm.
        pendingSoundGroup = soundGroupId;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Here pendingSoundGroup holds the group id, so it becomes the
                                // request code that onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio535591.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundGroup);
                                break;
                            default:
                                pendingSoundGroup = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingSoundGroup = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio535591.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundGroupId);
            }
        } else {

            switch (soundGroupId) {
                case CONTEXT_MENU_GROUP_ID_RINGTONE:
                    setAsRingtone(itemIndex, 1);
                    break;
                case CONTEXT_MENU_GROUP_ID_NOTIFICATION:
                    setAsRingtone(itemIndex, 2);
                    break;
                case CONTEXT_MENU_GROUP_ID_ALARM:
                    setAsRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingSoundGroup = -1;
            pendingTrackIndex = -1;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void showToast(final String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener buttonClickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void setShuffleMode(final ShuffleMode shuffleMode, final String toastText) {
        // Both the activity's playlist and the service's take the new mode; for shuffle, the
        // activity's playlist is reshuffled first so its order can be offered to the service.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // reuse this playlist's shuffle order when it fits the service playlist
                boolean synced = false;
                // The service reuses the activity's order when the sizes match or it has no items:
                // 10 items each copies the order, while 10 against 12 makes the service shuffle on
                // its own.
                if (playlist != null) {
                    if (playlist != null) {
                        if (playlist.shuffleOrder != null) {
                            if (servicePlaylist.items == null
                                    || servicePlaylist.items.size() == 0
                                    || (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                                // A copy, so later changes to one order do not alter the other.
                                servicePlaylist.shuffleOrder =
                                        new ArrayList<>(playlist.shuffleOrder);
                                synced = true;
                            }
                        }
                    }
                }
                if (!synced) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored, so getShuffleModePref and the options menu follow it from now on.
        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        // Shuffle on keeps the current drawable and only switches to the active tint; off and any
        // other mode reset the icon and use the inactive tint.
        Drawable icon;
        int color;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    color = inactiveColor;
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(icon);
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    color = inactiveColor;
                    icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(icon);
                    shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void setRepeatMode(final RepeatMode repeatMode, final String toastText) {
        // The service is told through its setter, while the activity's playlist has its field set
        // directly.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences2();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null) {
            if (toastText.length() > 0) {
                showToast(toastText);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        
        Drawable icon;
        int color;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon
            // in the active tint, and ALL_TRACKS ends with the plain icon in the active tint.
            switch (repeatMode) {
                case OFF:
                    color = inactiveColor;
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    break;
                case ALL_TRACKS:
                    color = activeColor;
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    int tintColor = ThemeAttrs.getColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(tintColor);
                    break;
                default:
                    color = inactiveColor;
                    icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(icon);
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private void playTrack(final int trackIndex) {
        // Sets the index on the playlist before anything reads it; nothing plays unless the
        // adapter has an item at that index and a service reference exists.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (item != null) {

            if (audioService != null) {
                // The service takes the activity's playlist, so tapping a row moves playback to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // titleView is cleared so the next title update looks the view up again.
                titleView = null;
                // Without a live binding the play intent is also bound and onServiceConnected
                // redraws; with one, the controls redraw now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    private String describeItem(final AudioItem item) {
        // Builds "title (album, artist, year)" from the parts present, adds the URI for remote
        // items, and uses the URI alone when there is no title. Example: title "Intro", no album,
        // artist "Band", year "2001" gives "Intro (Band, 2001)". The result is wrapped in the
        // listening_to text.
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String nameInfo = item.title;
                String albumInfo = item.album;
                String artistInfo = item.artist;
                String yearInfo = item.year;
                boolean haveAlbum = albumInfo != null && albumInfo.length() > 0;
                boolean haveArtist = artistInfo != null && artistInfo.length() > 0;
                boolean haveYear = yearInfo != null && yearInfo.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    nameInfo += " (";
                    if (haveAlbum) {
                        nameInfo += albumInfo;
                        if (haveArtist) {
                            nameInfo += ", " + artistInfo;
                        }
                        if (haveYear) {
                            nameInfo += ", " + yearInfo;
                        }
                    } else if (haveArtist) {
                        nameInfo += artistInfo;
                        if (haveYear) {
                            nameInfo += ", " + yearInfo;
                        }
                    } else {
                        nameInfo += yearInfo;
                    }
                    nameInfo += ")";
                }
                trackTitle = nameInfo;
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String urlText = item.uri;
                if (urlText != null && urlText.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    void showTrackInfo(final AudioItem audioItem,
                               final DownloadResult result) {

        // The fetch is over once a result arrives, so task and item are cleared first; the dialog
        // work is posted to the handler so it runs on the UI thread.
        descriptionTask = null;
        gettingDescriptionItem = null;
        if (handler != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String desc;

                    // With no result the title is the item's own; otherwise a non-empty song title
                    // from the result goes under it after a blank line.
                    if (result == null || result == DownloadResult.empty()) {
                        desc = "";
                        descriptionTitle = audioItem.title;
                    } else {
                        String sep = System.getProperty("line.separator");

                        descriptionTitle = result.getSongTitle();
                        if (descriptionTitle.length() > 0) {
                            descriptionTitle = audioItem.title + sep + sep + result.getSongTitle();
                        } else {
                            descriptionTitle = audioItem.title;
                        }

                        // A nonzero status is shown as online.
                        desc = getString((result.status != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        desc += sep;
                        desc += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        desc += sep;
                        desc += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        desc += sep;
                        desc += getString(R.string.metadata_max_listeners, result.maxListeners);
                        desc += sep;
                        desc += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // The status lines go into descriptionShoutcast and artist, album and year are
                    // blanked, so onPrepareDialog hides those three sections.
                    descriptionShoutcast = desc;
                    descriptionArtist = "";
                    descriptionAlbum = "";
                    descriptionYear = "";

                    // Description and scroll offset start fresh for each new dialog.
                    descriptionText = audioItem.description;
                    descriptionScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewTrackInfo(audioItem.uri);
                }
            };
            handler.post(runnable);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        /**
         * Handles the manager's answers: LOADED and EXPANDED both install the new playlist with
         * the stored modes and merge it with the service, only LOADED saves it again, and
         * NOT_LOADED falls back to an expansion.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Playlist loadedPlaylist;
            String action = intent.getAction();

            if ("quavonix.anime.radio.ws.Audio535591.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds one the same as the old playlist, so the new one should
                // replace it.
                boolean playlistEqualsService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist)));
                // The stored modes override whatever the loaded file carried.
                RepeatMode repeatMode = getRepeatModePref();
                ShuffleMode shuffleMode = getShuffleModePref();
                loadedPlaylist =
                        Audio535591_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    savePlaylist();
                    // A service that held the old playlist, or none, gets the new instance with
                    // player type 0.
                    if (playlistEqualsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null) {
                        // Starts the blinker when the service is paused on the new playlist, as
                        // onServiceConnected does.
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("quavonix.anime.radio.ws.Audio535591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the playlist is built from resources instead.
                expandPlaylist();
            } else if ("quavonix.anime.radio.ws.Audio535591.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The same test as playlistEqualsService in the LOADED branch, taken against the
                // old playlist before it is replaced.
                boolean newPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSame(playlist)));
                RepeatMode repeatMode = getRepeatModePref();
                ShuffleMode shuffleMode = getShuffleModePref();
                loadedPlaylist =
                        Audio535591_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    if (newPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                
                // Progress ends whether or not a playlist came back.
                hideRefreshAction();
            } else if ("quavonix.anime.radio.ws.Audio535591.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("quavonix.anime.radio.ws.Audio535591.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "quavonix.anime.radio.ws.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                    // an expansion error changes the screen, by hiding the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.anime.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        
        //////////////////////////////////////////////////////////////////////////////////////////
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another list does not drive these controls.
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("quavonix.anime.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws on any other
                // value, including a missing one.
                String stateName = intent.getStringExtra("quavonix.anime.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the now-playing title and the pause button, stops any blink
                    // and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlaybackUi reloads duration and position and restarts the
                        // progress updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows play and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // Stopped resets the progress, shows play, stops the blink and blanks the
                    // title unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after any state change so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the broadcast moves the bar and the elapsed time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; text arriving while the service is stopped and a
                // title other than no_track is shown blanks the title instead.
                String text = intent.getStringExtra("quavonix.anime.radio.ws.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quavonix.anime.radio.ws.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one changes nothing.
                String message = intent.getStringExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        //////////////////////////////////////////////////////////////////////////////////////////

        @Override
        public void onReceive(final Context context, final Intent intent) {

        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Reconciles the audio cache entries with the playlist and the current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        
        /**
         * The activity whose playlist and services doInBackground reads from its worker thread.
         */
        Audio535591 audioActivity;
        
        @Override
        protected final Object doInBackground(final Object[] parameters) {
            
            // Walks every playlist item and reconciles its cache record with the file on disk and
            // with playback, returning whether any record changed so the list can redraw.
            boolean changed = false;

            if (audioActivity.playlist != null && audioActivity.audioCacheService != null) {
                // Storage availability and download permission are read once for the whole pass.
                boolean cacheAvailable = ConnectionChecker.isStorageAvailable();
                boolean cacheDownload = ConnectionChecker.canDownload();
                if (audioActivity.audioService != null) {
                    AudioItem currentItem;
                    // When the service is on another playlist, rows are compared against
                    // AudioItem.empty() as the current item.
                    boolean serviceSame =
                            audioActivity.playlist.isSame(audioActivity.audioService.getPlaylist());
                    if (serviceSame) {
                        currentItem = audioActivity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = audioActivity.playlist.size();
                    CacheItem cacheItem;
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = audioActivity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrent =
                                    audioItem.matches(currentItem);
                            if (audioActivity.audioCacheService.isLoaded(key)) {
                                cacheItem = audioActivity.audioCacheService.getItem(key);

                                // A flagged record whose file is gone loses the flag; an unflagged
                                // DOWNLOADED record is flagged when its file exists and reset to
                                // NONE when it does not.
                                if (cacheItem.flagged) {
                                    boolean haveFile = cacheAvailable
                                            && audioActivity.cachedFileExists(cacheItem.fileName);
                                    if (!haveFile) {
                                        audioActivity.audioCacheService.setFlagged(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = cacheAvailable
                                            && audioActivity.cachedFileExists(cacheItem.fileName);
                                    if (haveFile) {
                                        audioActivity.audioCacheService.setFlagged(key, true);
                                    } else {
                                        audioActivity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued, downloadable, non-stream item is sent to download when
                                // downloads are allowed.
                                if (cacheDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.source.isLiveStream()) {
                                            audioActivity.audioCacheService.download(
                                                    audioItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!serviceSame || !isCurrent) {
                                        audioActivity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; in any other state the record
                            // is left as it is.
                            if (serviceSame && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (audioActivity.audioService.isPlaying()) {

                                    if (audioActivity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioActivity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                audioActivity.audioCacheService.setStatus(key, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run, and no playback state is
                    // written.
                    int itemCount = audioActivity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = audioActivity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (audioActivity.audioCacheService.isLoaded(key)) {
                                CacheItem cacheItem =
                                        audioActivity.audioCacheService.getItem(key);
                                if (cacheItem.flagged) {
                                    boolean haveFile = cacheAvailable
                                            && audioActivity.cachedFileExists(cacheItem.fileName);
                                    if (!haveFile) {
                                        audioActivity.audioCacheService.setFlagged(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = cacheAvailable
                                            && audioActivity.cachedFileExists(cacheItem.fileName);
                                    if (haveFile) {
                                        audioActivity.audioCacheService.setFlagged(key, true);
                                    } else {
                                        audioActivity.audioCacheService.setStatus(key,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (audioActivity.playlist != null) {
                AudioCacheService cacheService = audioActivity.audioCacheService;
            }
            return (new Boolean(changed));
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Redraws the list only when the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (audioActivity.recyclerView != null) {
                        RecyclerView.Adapter adapter = audioActivity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
