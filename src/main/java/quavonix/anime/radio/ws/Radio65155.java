/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by binding to AudioService and sending it action intents through startService. The playlist is
 * either built at once from four resource arrays or, when it is expandable, loaded or expanded by
 * Radio65155_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state, position and now-playing text come back through
 * AudioServiceReceiver, which updates the title, time text, seek bar, play/pause visibility and
 * the blinking time display. onStart binds the service and registers the receivers, and onStop
 * releases them again. The audioService reference itself survives until onDestroy. The per-track
 * context menu covers setting a ringtone through a two-step permission flow, sharing, a track info
 * dialog fed by background tasks, and cache download, cancel, reset and delete requests.
 */
package quavonix.anime.radio.ws;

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
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

/**
 *
 * Radio Activity class
 */

//--------------------------------------------------------------------------------------------------
public class Radio65155 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //----------------------------------------------------------------------------------------------
    protected RecyclerView recycler;
    /**
     * Used by refreshPlaylistView to scroll back to the stored "listIndex" row and by
     * savePlaybackState to read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's playlist; when the service already holds a playlist that isSame reports as
     * matching, this field is switched to the service's instance so both share one current index
     * and state.
     */
    private Playlist playlist;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it selects the
     * load, expand and save paths in onCreate, onRestart and onStop and is kept across recreation
     * in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the bound service exist;
     * onServiceConnected and refreshPlaylistView consume it and reset it to false so it fires at
     * most once.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Taken from the binder in onServiceConnected; onStop unbinds but leaves this reference set,
     * and only onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * serviceBound and serviceStarting together stop a second bind: onStart binds only when both
     * are false, and onStop unbinds when either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects; code that uses it falls back to starting
     * AudioCacheService with an intent whenever it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private AudioCacheCallback cacheObserver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so its background pass stops checking items once the screen
     * is hidden.
     */
    private CacheSyncTask cacheTask;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * True while the refresh progress should show but the refresh menu item does not exist yet;
     * onCreateOptionsMenu shows it later, and it is kept in the saved state.
     */
    private boolean refreshProgressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only true for expandable
     * playlists.
     */
    private boolean refreshActionNeeded;
    /**
     * One Toast is reused by showToast so quick taps on the shuffle or repeat indicators replace
     * the text instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle; saved and restored so the title survives recreation, and
     * compared against the no_track string when playback stops.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Tint for the control icons and title/time text; applyThemeColors replaces it with a color
     * taken from the toolbar theme or the toolbar swatch.
     */
    private int defaultTextColor = -536870913;
    private int toolbarThemeColor = -536870913;
    /**
     * -1 means not fetched yet; onCreate then asks AppBranding for it, and it is later passed when
     * building the app-name share text.
     */
    int themeColor = -1;
    /**
     * Flipped on each blinker tick so the time text alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * pendingPermissionRequest holds the context menu group (1 ringtone, 2 notification, 3 alarm)
     * and pendingPermissionAction the playlist index, while a permission dialog or the settings
     * screen is open; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionAction = -1;
    private boolean shareMenuVisible = true;
    /**
     * Static, so one ParentChecker serves every instance of this screen; isParentReachable asks it
     * with "material".
     */
    private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the matching cases in
     * onContextItemSelected; with these initial values only the share and track info entries
     * appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog; onSaveInstanceState
     * reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * The track info fields are written to the saved state and read back in onCreate, so an open
     * info dialog can be filled again after the activity is recreated.
     */
    boolean trackInfoShowing;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info dialog 3 is fetching; it is saved as a Parcelable so a recreated screen
     * starts the fetch again, and is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it through
     * this reference.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Created while the activity is constructed on the main thread, so posts from task callbacks
     * run their dialog work on the main thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 after the first place that handles it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Binding callbacks for AudioService; on connect the screen and the service settle on one
     * playlist, then any pending auto-play is carried out.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        //------------------------------------------------------------------------------------------
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef;
            // the checks below allow this to be null.
            audioService = (AudioService)((ServiceBinder)arg1).serviceRef.get();
            serviceBound = true;
            // Paints the title, time and buttons straight away from the service's state, in case
            // it is already playing this playlist.
            refreshPlayerUi();

            // onStop stops the blinker, so a reconnect to a service that is paused on this
            // playlist must start the blinking time again.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // Nothing is changed when either side is missing; a null playlist here means it is
            // still loading and refreshPlaylistView will finish the work.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, takes this screen's playlist so the
                // play controls act on it.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else {
                    // For a matching playlist the service's instance wins, so the screen and the
                    // adapter see its current index and state; if the service plays a different
                    // playlist, it keeps that one untouched.
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play runs only once a playlist exists. An explicit "AutoPlayTrack" index
                // from the launching intent takes precedence over autoPlayPending. Both are
                // cleared here so that a later reconnect (for example after onStop and onStart)
                // does not start playback again. While the playlist is still loading, the index is
                // kept and refreshPlaylistView performs the auto-play instead. As there, playback
                // starts only when the service is stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSame(audioService.getPlaylist());

                // In canAutoPlay, && binds tighter than ||, so it means stopped, or paused on
                // another playlist; for example, a service paused on this same playlist gives
                // false and nothing is started, while a stopped one gives true.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        //------------------------------------------------------------------------------------------
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps pointing at the old service, and
            // the next onStart binds again because both flags are then false.
            serviceBound = false;
        }
    };
    /**
     * Binding callbacks for AudioCacheService; on connect the cache service is given the cache
     * file names, and on disconnect the observer is dropped along with the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        //------------------------------------------------------------------------------------------
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder arg1) {
            audioCacheService = (AudioCacheService)((ServiceBinder)arg1).serviceRef.get();
            cacheBound = true;
            // switchFile is called before checkRemote, so the check runs after the cache service
            // has been pointed at "audio_cache.dat".
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.checkRemote("Radio65155_cache.dat");
        }
        //------------------------------------------------------------------------------------------
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheObserver = null;
        }
    };
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Makes the time text flash while paused: the runnable flips its visibility on each tick. The
     * blinker is started on Paused and stopped on other states and in onStop, and each stop site
     * sets the view back to VISIBLE.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        //------------------------------------------------------------------------------------------
        @Override
        public void run() {
            // currentTimeView is found lazily by setTimeText, so ticks before that do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Polls the service position every 1000 ms while it plays and reschedules itself on the seek
     * bar when one exists, otherwise on the time view; the chain ends on the first run after
     * playback stops, and onStop removes it from both views.
     */
    private Runnable progressRunnable = new Runnable() {
        //------------------------------------------------------------------------------------------
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();

                    // -1 from getPosition means there is no position; the time then falls back to
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
                else {
                    // Without a seek bar only the time text follows the position.
                    int pos = audioService.getPosition();

                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };
    //==============================================================================================

    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int closeColor) {
        // -1 means the swatch gave no title color, so the controls background is left as it is.
        if (titleTextColor != -1) {
            toolbarColor = titleTextColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        // closeColor passes straight through; a -1 there makes applyThemeColors resolve the color
        // from the toolbar theme instead.
        applyThemeColors(closeColor);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved dialog and refresh state, reads the
        // auto-play extra, then either builds the playlist at once or hands loading to the
        // playlist manager; theme colors are applied last, once the views exist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio65155_activity_title);
        // music_controls is a ViewStub here that inflates radio_controls; with NO_ID the inflated
        // root keeps the id from its own layout instead of taking the stub's.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each control button is looked up once and routed to onClick, which tells them apart by
        // view id; a missing button is skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // No null check, so audio_main must contain the recycler view; fixed size lets row updates
        // skip a relayout of the list itself.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        //
        // Retrieve the theme color and fetch the playlist (if necessary)
        //
        if (themeColor == -1)
            themeColor = AppBranding.getThemeColor(this);
        // needToGetInfo is true when the info dialog was open or an info fetch was running; it
        // forces the load below to use a maximum age of 0.
        boolean needToGetInfo = false;
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            needToGetInfo = trackInfoShowing;
            // The keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                needToGetInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written to the title view at once, before the service
            // reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables the explicit auto-play path.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already busy, this screen starts the work itself; otherwise the
        // result arrives later through PlaylistManagerReceiver.
        if (!Radio65155_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio65155_track_types, R.array.Radio65155_track_files);
            // Expandable playlists are loaded by the manager; the 86400000 ms maximum age is 24
            // hours, and 0 is used while track info is being shown or fetched.
            if (playlistExpandable) {
                refreshActionNeeded = true;
                final long maxAge = (trackInfoShowing || needToGetInfo) ? 0 : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, with the saved shuffle mode and repeat off, and
                // shown at once.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio65155/radio_playlist_367304_271569_65155";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this, R.array.Radio65155_track_files, R.array.Radio65155_track_titles, R.array.Radio65155_track_descriptions, R.array.Radio65155_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy, only the flags are computed; a recreated
            // screen keeps the values restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio65155_track_types, R.array.Radio65155_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // An expansion still running from before gets its progress indicator back, possibly
            // deferred until the menu exists.
            if (Radio65155_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyThemeColors resolve colors from the theme; onToolbarSwatchReady may apply
        // a swatch color later.
        applyThemeColors(-1);
    }

    //----------------------------------------------------------------------------------------------
    private void applyThemeColors(int primaryTextColor) {
        // -1 means derive the text color from the toolbar theme attribute; if that attribute is
        // missing, defaultTextColor keeps its previous value.
        if (primaryTextColor == -1) {
            int toolbarAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

            if (toolbarAttr != 0) {
                primaryTextColor = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, toolbarAttr));
                defaultTextColor = primaryTextColor;
            }
        }
        else
            defaultTextColor = primaryTextColor;

        // Falls back to defaultTextColor and is replaced by the theme's secondary color when the
        // toolbar theme attribute resolves.
        toolbarThemeColor = defaultTextColor;
        int toolbarAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);

        if (toolbarAttr != 0) {
            toolbarThemeColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.createThemedContext(this, toolbarAttr), defaultTextColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, so only their shapes show in the
        // color, and the title and time text get the same color; missing views are skipped.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(defaultTextColor);
        TextView trackCurrentView = (TextView)findViewById(R.id.time_current);
        if (trackCurrentView != null)
            trackCurrentView.setTextColor(defaultTextColor);
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null)
            stopIcon.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_IN);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu entries carry the playlist index as their item id and the action as their
        // group id; an id of -1 is not a track entry and goes to the superclass.
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        // Groups 1 to 4 and 6 match the entries added in onCreateItemContextMenu; the other groups
        // act on cache state and on playback of the item.
        switch (item.getGroupId()) {
            case 1:
                // Setting a sound takes two steps: without permission to write system settings,
                // the settings screen is asked for first and onActivityResult resumes; with it,
                // the storage permission step runs directly. Both record the group and index in
                // the pending fields.
                if (ringtoneAllowed) {
                    if (!canWriteSettings())
                        requestWriteSettingsPermission(1, index);
                    else
                        requestRingtonePermission(1, index);
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (!canWriteSettings())
                        requestWriteSettingsPermission(2, index);
                    else
                        requestRingtonePermission(2, index);
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (!canWriteSettings())
                        requestWriteSettingsPermission(3, index);
                    else
                        requestRingtonePermission(3, index);
                }
                break;
            case 6:
                // Only records the item and shows progress dialog 3; the fetch itself starts in
                // onPrepareDialog, which reads pendingTrackInfoItem.
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(index);
                    if (theItem != null) {
                        theItem.source.isLiveStream();
                        pendingTrackInfoItem = theItem;
                        showDialog(3);
                    }
                }
                break;
            case 4: {
                Intent intent = null;

                // The share text is the item's label from buildTrackLabel, or the app name when
                // the label is empty; failures only show a toast and fall through to return true.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(index);
                        if (theItem != null) {
                            String text = buildTrackLabel(theItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppBranding.getAppName(this, themeColor));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case 11:
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(index);
                    // Download-then-play is offered only for downloadable items that are not live
                    // streams.
                    if ((theItem != null) && theItem.isDownloadable() && !theItem.source.isLiveStream()) {
                        // A fresh request code from RequestCodes.next() keeps this PendingIntent
                        // apart from earlier ones, since extras are not part of PendingIntent
                        // matching and an equal intent would otherwise reuse the existing one.
                        int requestCode = RequestCodes.next();
                        Intent audioIntent = new Intent("quavonix.anime.radio.ws.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", index);
                        audioIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            audioIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_ID", playlist.id);
                        // The play intent names the track index, player type, playlist id and
                        // manager action prefix, and carries a title when the item has one.
                        audioIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio65155_PlaylistManager.getActionPrefix());
                        String title = theItem.title;
                        if ((title != null) && !title.isEmpty())
                            audioIntent.putExtra("quavonix.anime.radio.ws.extra.TITLE", title);
                        // A second PendingIntent, for the manager's load of
                        // "Radio65155_playlist.json", rides along inside the play intent under its
                        // own request code.
                        Intent loadIntent = Radio65155_PlaylistManager.createLoadIntent(this, "Radio65155_playlist.json");
                        audioIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent notifyIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (notifyIntent != null) {
                            // A bound cache service takes the download directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same uri, the autoplay flag and the play PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.enqueueDownload(theItem.uri, false, true, notifyIntent);
                            else {
                                Intent downloadIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", theItem.uri);
                                downloadIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT", notifyIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(index);
                    // Download only, with the same downloadable and not-live checks as above, and
                    // autoplay false on the intent path.
                    if ((theItem != null) && theItem.isDownloadable() && !theItem.source.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.download(theItem.uri);
                        else {
                            Intent downloadIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", theItem.uri);
                            downloadIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem theItem = playlist.getItem(index);
                    if (theItem != null) {
                        audioCacheService.cancelDownload(theItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the chosen index through playTrack.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service plays this playlist and the index is
                // its current item; otherwise the entry does nothing.
                if ((audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent stopItent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopItent);
                }
                break;
            case 18:
                // Restart from the start: the current item is seeked to 0 and its saved progress
                // is reset; another item only gets its saved progress reset, which needs the cache
                // service. The list is redrawn when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean didit = false;

                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        didit = true;
                    }
                    else if (audioCacheService != null) {
                        // Progress is keyed by playlist.getItemKey(index), not by the uri used for
                        // downloads.
                        audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        didit = true;
                    }
                    if (didit) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached file through the bound service, or by starting
                // AudioCacheService with a DELETE intent for the uri.
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(index);
                    if (theItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(theItem.uri);
                        else {
                            Intent deleteIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", theItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups report true even when their checks made them do nothing.
        return true;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the toolbar with its icon, or removed when sharing is
        // hidden.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when a refresh action is needed; it is stored so
        // showRefreshProgress can expand it, and progress requested before the menu existed is
        // shown now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible)
                showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for items handled here; for the rest, doSuper = !super and the return of
        // !doSuper give back the superclass result unchanged.
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean itemHandled = false;
        boolean doSuper = true;

        switch (item.getItemId()) {
            // No lookup is done; this item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            // The scroll position and playback state are saved before the manager is asked to
            // rebuild the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                itemHandled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Prefers the service's now-playing text, skipping the no_track placeholder, plus the
            // uri of a remote item; without a service track it uses the label of the playlist's
            // current item, and the app name as a last resort.
            case R.id.share:
                String shareText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem theItem = audioService.getCurrentItem();
                    if ((theItem != null) && theItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += theItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem theItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(theItem);
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppBranding.getAppName(this, themeColor));
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                itemHandled = true;
                break;
            // Neither shuffle item sets itemHandled, so after the mode is stored they are also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            // Repeat items are handled only with a playlist loaded; otherwise they go to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            // Sends the service's stop action when it is connected; the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopItent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopItent);
                }
                itemHandled = true;
                break;
        }
        if (!itemHandled)
            doSuper = !super.onOptionsItemSelected(item);
        return !doSuper;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog is called, and
        // onPrepareDialog fills or starts them on every show.
        Dialog result = null;

        switch (id) {
            // Dialog 2 shows track info; both OK and cancel clear trackInfoShowing so a recreated
            // screen does not reopen it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlgInterface, int which) {
                                trackInfoShowing = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).
                        create();
                break;
            // Dialog 3 is the indeterminate wait while info is fetched; cancelling it cancels the
            // running task, clears the pending item, and removes the dialog so the next show
            // builds a fresh one.
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlgInterface) {
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = progressDialog;
                break;
            default:
                return super.onCreateDialog(id);
        }
        return result;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onClick(View view) {
        // Button clicks; play, pause and stop do nothing until the service is connected.
        if (view != null) {
            int viewId = view.getId();
            Intent intent;

            if (viewId == R.id.play) {
                // The service is given this screen's playlist before the play action and starts at
                // its current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else
            if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else
            if (viewId == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service; otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else
            if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
                    case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                    case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        // The info task is cancelled so its callback does not reach a destroyed screen; onStop has
        // already unbound, so only the service reference is dropped here.
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onUserLeaveHint() {
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the system "modify system settings" screen
        if (requestCode == 50) {
            // Returning from the settings screen, a pending request moves on to the storage
            // permission step if settings are now writable; otherwise the request is dropped.
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionAction != -1))
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionAction);
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group (1, 2 or 3) that requestRingtonePermission passed on;
        // when granted, the stored index is applied with the matching sound type. For example, a
        // ringtone request for item 4 gives group 1 and index 4, and a grant calls
        // setRingtoneFromItem(4, TYPE_RINGTONE).
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneFromItem(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, granted or not, so a later request starts from nothing
        // pending.
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    //----------------------------------------------------------------------------------------------
    private void requestRingtonePermission(int requestType, int index) {
        // The pending fields are set first because the rationale dialog and
        // onRequestPermissionsResult read them later.
        pendingPermissionRequest = requestType;
        pendingPermissionAction = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        boolean granted = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        int ringtoneType;

        if (!granted) {
            // When a rationale is due, a confirm dialog comes first: OK requests the permission
            // with the stored group as request code, and Cancel or dismissing clears the pending
            // fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlgInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio65155.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestType);
        }
        else if (granted) {
            // Already granted: the sound is set right away for the stored index and the pending
            // fields are cleared.
            switch (requestType) {
                case 1: ringtoneType = RingtoneManager.TYPE_RINGTONE; setRingtoneFromItem(pendingPermissionAction, ringtoneType); break;
                case 2: ringtoneType = RingtoneManager.TYPE_NOTIFICATION; setRingtoneFromItem(pendingPermissionAction, ringtoneType); break;
                case 3: ringtoneType = RingtoneManager.TYPE_ALARM; setRingtoneFromItem(pendingPermissionAction, ringtoneType); break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionAction = -1;
        }
    }

    //----------------------------------------------------------------------------------------------
    private void requestWriteSettingsPermission(int requestType, int index) {
        // Opens the system "modify system settings" screen for this package with request code 50,
        // or clears the pending fields when the user declines.
        pendingPermissionRequest = requestType;
        pendingPermissionAction = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:quavonix.anime.radio.ws"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    private void setRingtoneFromItem(int pos, int ringtoneType) {
        // Setting a sound needs mounted external storage and a valid playlist index; live streams
        // are refused, as is a ringtone on a device with no phone radio. Otherwise
        // SetRingtoneService gets the item, the playlist folder and the ringtone type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem theItem = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;

                if (theItem != null) {
                    if (theItem.source.isLiveStream()) {
                        String name = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, name, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneRadio() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        Intent msgIntent = new Intent(this, SetRingtoneService.class);
                        msgIntent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_ITEM", theItem);
                        msgIntent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        msgIntent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(msgIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            String name = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, name, Toast.LENGTH_LONG).show();
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group is the action and its item id is the playlist position, which
        // onContextItemSelected decodes; the track info entry needs a non-null item, and the
        // ringtone entry also needs a phone radio.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem theItem = playlist.getItem(position);
                if (theItem != null) {
                    menu.setHeaderTitle(theItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneAllowed && hasPhoneRadio())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationAllowed)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmAllowed)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareAllowed)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public final void onItemClick(int index) {
        // Negative positions are ignored; others start that track.
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    //----------------------------------------------------------------------------------------------
    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    //----------------------------------------------------------------------------------------------
    private void playTrack(int index) {
        // The playlist index changes first, then the item is looked up through the adapter;
        // without a connected service the index still moves but nothing plays.
        if (playlist != null)
        playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem theItem = (adapter != null) ? adapter.getItem(index) : null;

        if (theItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", index);
                startService(intent);
                // refreshPlayerUi writes the now-playing text only when trackTitleView is null, so
                // clearing it here makes the new title show.
                trackTitleView = null;
                // After onStop the service reference is still set but unbound, so the play intent
                // is reused to bind again and serviceStarting blocks a second bind from onStart.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        // Saves the scroll position and playback state on every pause.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestart() {
        // For expandable playlists, the ads are refreshed and the last manager status decides the
        // next step: EXPANDED runs a new expansion, and SAVED reloads the saved file with a
        // 24-hour maximum age.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio65155_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED) {
                final long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStart() {
        super.onStart();

        // Binds with the START action only when no binding exists or is pending; each receiver is
        // registered only while its field is null, so it is never registered twice.
        playerType = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("quavonix.anime.radio.ws.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("quavonix.anime.radio.ws.broadcast.STATE_CHANGED");
            audioFilter.addAction("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED");
            audioFilter.addAction("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED");
            audioFilter.addAction("quavonix.anime.radio.ws.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("quavonix.anime.radio.ws.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager results arrive through LocalBroadcastManager under these five
            // actions.
            IntentFilter managerFilter = new IntentFilter("quavonix.anime.radio.ws.Radio65155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("quavonix.anime.radio.ws.Radio65155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("quavonix.anime.radio.ws.Radio65155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("quavonix.anime.radio.ws.Radio65155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("quavonix.anime.radio.ws.Radio65155.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        }

        // Does nothing until the service is connected; onServiceConnected calls it again.
        refreshPlayerUi();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio65155_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding that exists or is still pending is released and the flags are reset, so the
        // next onStart binds again. The audioService reference itself stays assigned and is
        // cleared only in onDestroy.
        if (serviceBound || serviceStarting) {
            // unbindService is called even while the bind is still pending, which drops it.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // The progress runnable may be posted on either view, so it is removed from both.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        // Views are looked up again after restart; a null trackTitleView also makes
        // refreshPlayerUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // A paused service restarts the blinker when the connection is made again in onStart.
        if (blinkTimer != null)
            blinkTimer.stop();

        // Also clears refreshProgressVisible, so a later onCreateOptionsMenu does not show the
        // progress again.
        hideRefreshProgress();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Every key written here is read back in onCreate; the pending item goes in only when set.
        if (pendingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll position is read from the live dialog only while it shows; otherwise the key
        // is absent and onCreate falls back to 0.
        if (trackInfoShowing && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        // Dialog 2 is filled only while trackInfoShowing is true and the view exists; an empty
        // title shows track_has_no_title.
        if (id == 2) {
            if (trackInfoShowing && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }
                // Each of the artist, album, year, stream and description sections has a heading,
                // a line and a text view; all three show for a non-empty value and are GONE
                // otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (scastText != null) {
                        scastText.setText(trackInfoShoutcast);
                        scastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (scastText != null)
                        scastText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored through post so it runs after the dialog has laid
                        // out its content.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the fetch each time it is prepared, which also restarts a fetch
            // after recreation.
            if ((pendingTrackInfoItem != null)) {
                final AudioItem item = pendingTrackInfoItem;
                // A live stream is queried with StreamInfoTask only when its uri differs from
                // lastBadHtml; otherwise the info dialog opens at once with an empty result.
                if (item.source.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.DownloadListener receiver = new Radio65155$15(this, item);
                        StreamInfoTask task = new StreamInfoTask(receiver);
                        trackInfoTaskRef = task;
                        task.execute(item.uri);
                    }
                    else
                        showTrackInfo(item, DownloadResult.empty());
                }
                else {
                    pendingTrackInfoItem = item;
                    // The tags of a file go to this screen's tag listener, which fills the dialog.
                    TrackInfoListener receiver = new Radio65155$16(this, item);
                    // Assets are read through an AssetInfoTask on a file descriptor, and all other
                    // files through a MetadataTask on the uri; either task is kept in
                    // trackInfoTaskRef for cancelling.
                    final String uri = item.uri;
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        trackInfoTaskRef = task;
                        try {
                            String path = uri;
                            String script = (playlist != null) ? playlist.folder : null;
                            // The playlist folder prefixes the asset path: folder "music" with uri
                            // "a.mp3" opens "music/a.mp3"; an empty or missing folder leaves the
                            // uri as is.
                            if ((script != null) && !"".equals(script))
                                path = script + "/" + path;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(Radio65155.this).
                                                setMessage(getString(R.string.track_info_asset_file_error, uri)).
                                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                        builder.show().setCanceledOnTouchOutside(true);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        MetadataTask task = new MetadataTask(receiver);
                        trackInfoTaskRef = task;
                        task.execute(uri);
                    }
                }
            }
            else if (mainHandler != null) {
                // With no pending item, the progress dialog is replaced by a generic error.
                mainHandler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);
                        AlertDialog.Builder builder = new AlertDialog.Builder(Radio65155.this).
                                setMessage(R.string.track_info_context_error).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                        builder.show().setCanceledOnTouchOutside(true);
                    }
                });
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio65155_activity_title);
    }

    //----------------------------------------------------------------------------------------------
    private static String getAnalyticsEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //----------------------------------------------------------------------------------------------
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument; back or
        // outside touches go to cancelListener.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    //----------------------------------------------------------------------------------------------
    private boolean isNewErrorHtml(String pageUrl) {
        // True only for a non-null url that differs from lastBadHtml, a volatile field that is
        // restored and saved under "LastBad7Html"; a null url gives false, so no stream query
        // runs.
        return (pageUrl != null) && !pageUrl.equals(lastBadHtml);
    }

    //----------------------------------------------------------------------------------------------
    volatile String lastBadHtml;

    //----------------------------------------------------------------------------------------------
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The fetch state is cleared at once, and the dialog work is posted because this can be
        // called from a task callback.
        pendingTrackInfoItem = null;
        trackInfoTaskRef = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // A missing result, or the DownloadResult.empty() instance itself by identity,
                    // gives a title-only dialog with no stream text.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line: item "Station" and
                        // song "X" give "Station", a blank line, then "X".
                        String descr = result.getSongTitle();
                        if (descr.length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        String streamInfo = "";
                        // Builds the stream text from the status (non-zero means online), current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        int resourceId = (result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        streamInfo = getString(resourceId) + lineSeparator;
                        streamInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
                        streamInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                        streamInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
                        streamInfo += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = streamInfo;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no tag fields, so artist, album and year are blanked and
                    // only the item's own description is shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    //--------------------------------------------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver {
        //----------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service's playlist is this screen's playlist.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("quavonix.anime.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("quavonix.anime.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops blinking and resets the time to 0:00
                    // before the new track starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // refreshPlayerUi restarts the one-second progress polling for the playing
                        // track.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // Stopped resets the position and blanks the title, unless the title already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar follows the position only when it exists; the time text follows it
                // either way.
                if (seekBar != null) {
                    int position = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("quavonix.anime.radio.ws.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; while stopped, a non-empty text is blanked when
                // the title already shows something other than no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    nowPlayingText = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("quavonix.anime.radio.ws.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a broadcast without one is ignored.
                String extra = intent.getStringExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE");
                if (extra != null)
                    setTrackTitle(extra);
            }
        }
        //----------------------------------------------------------------------------------------------
    }

    //----------------------------------------------------------------------------------------------
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is visible only while this playlist is playing and play otherwise, so exactly one
        // of the two shows.
        boolean visible = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask {
        //----------------------------------------------------------------------------------------------
        Radio65155 radio;

        //----------------------------------------------------------------------------------------------
        @Override
        protected final Object doInBackground(Object[] params) {
            // Brings cache entries in line with files on disk and with playback, and returns
            // whether the list needs a redraw; the radio field must be assigned before execute,
            // since it is dereferenced here.
            boolean needUpdate = false;

            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                // hasWifi comes from ConnectionChecker.isStorageAvailable and autodelete from
                // canDownload; when hasWifi is false, every file check below counts as missing.
                boolean hasWifi = ConnectionChecker.isStorageAvailable();
                boolean autodelete = ConnectionChecker.canDownload();

                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.playlist.isSame(radio.audioService.getPlaylist());
                    // Another playlist playing gives a placeholder current item, and isCurrentItem
                    // is only acted on together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();

                    for (int i = 0; !isCancelled() && (i < count); ++i) {
                        AudioItem theItem = radio.playlist.getItem(i);

                        if (theItem != null) {
                            String uri = theItem.uri;
                            boolean isCurrentItem = theItem.matches(currentItem);

                            if (radio.audioCacheService.isLoaded(uri)) {
                                CacheItem item = radio.audioCacheService.getItem(uri);

                                // A flagged entry whose file is gone gets unflagged; a DOWNLOADED
                                // entry is flagged when its file exists and reset to NONE when it
                                // does not.
                                if (item.flagged) {
                                    boolean fileExists = hasWifi && (radio.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getFilePath(item.fileName)).exists());

                                    if (!fileExists) {
                                        radio.audioCacheService.setFlagged(uri, false);
                                        needUpdate = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = hasWifi && (radio.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getFilePath(item.fileName)).exists());

                                    if (fileExists)
                                        radio.audioCacheService.setFlagged(uri, true);
                                    else
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    needUpdate = true;
                                }
                                CacheItem.CacheState itemState = item.state;

                                // QUEUED entries start downloading when autodelete is true, for
                                // downloadable items that are not live; a PLAYING or STREAMING
                                // mark left on an item the service is not playing becomes STOPPED.
                                if (autodelete && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (theItem.isDownloadable() && !theItem.source.isLiveStream()) {
                                        radio.audioCacheService.download(theItem.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                            // The playing item is marked STREAMING or PLAYING, or PAUSED; a
                            // stopped service skips the mark and does not count as a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying())
                                    radio.audioCacheService.setStatus(uri, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                else if (radio.audioService.isPaused())
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                needUpdate = true;
                            }
                        }
                    }
                }
                else {
                    // With no service connected only the file checks run, and each changed entry
                    // marks the list for redraw.
                    int count = radio.playlist.size();

                    for (int i = 0; !isCancelled() && (i < count); ++i) {
                        AudioItem theItem = radio.playlist.getItem(i);

                        if (theItem != null) {
                            String uri = theItem.uri;

                            if (radio.audioCacheService.isLoaded(uri)) {
                                CacheItem item = radio.audioCacheService.getItem(uri);

                                if (item.flagged) {
                                    boolean fileExists = hasWifi && (radio.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getFilePath(item.fileName)).exists());
                                    if (fileExists)
                                        continue;
                                    radio.audioCacheService.setFlagged(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    boolean fileExists = hasWifi && (radio.audioCacheService != null) && (item.fileName != null) && (item.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getFilePath(item.fileName)).exists());
                                    if (fileExists)
                                        radio.audioCacheService.setFlagged(uri, true);
                                    else
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            else if ((radio.playlist != null)) {
                if (radio.audioCacheService != null)
                    ;
            }

            return new Boolean(needUpdate);
        }

        //----------------------------------------------------------------------------------------------
        @Override
        protected final void onCancelled() {
        }

        //----------------------------------------------------------------------------------------------
        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean)result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && boolResult && (radio.recycler != null)) {
                RecyclerView.Adapter adapter = radio.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        //----------------------------------------------------------------------------------------------
    }

    //----------------------------------------------------------------------------------------------
    public class SetRingtoneReceiver extends BroadcastReceiver {
        //----------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone results are received but nothing is done with them.
            String action = intent.getAction();

            if ("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("quavonix.anime.radio.ws.SetRingtoneService.ERROR".equals(action)) {
            }
        }
        //----------------------------------------------------------------------------------------------
    }

    //----------------------------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        //----------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts on the manager's broadcasts: a loaded or expanded playlist replaces this
            // screen's, a missing file starts an expansion, and an expansion error hides the
            // refresh progress.
            String action = intent.getAction();

            if ("quavonix.anime.radio.ws.Radio65155.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one matching the old playlist.
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                // Every loaded playlist starts with the repeat mode from getRepeatMode() and the
                // shuffle mode from getPlaylistMode(). Modes stored in the loaded file are
                // overwritten.
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                // The manager hands its result over through a static getter; without one, nothing
                // changes.
                Playlist savedIntentPlaylist = Radio65155_PlaylistManager.getCurrentPlaylist();

                if (savedIntentPlaylist != null) {
                    playlist = savedIntentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // setCurrentPlaylist runs before the view refresh and the save, so the new
                    // playlist already points at the service's playing item.
                    setCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("quavonix.anime.radio.ws.Radio65155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved file to load, the playlist is built by expansion instead.
                expandPlaylist();
            }
            else if ("quavonix.anime.radio.ws.Radio65155.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist savedIntentPlaylist = Radio65155_PlaylistManager.getCurrentPlaylist();

                // Same as a load, except no save here, since the expansion intent already asked
                // the manager to save afterwards.
                if (savedIntentPlaylist != null) {
                    playlist = savedIntentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    setCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if ("quavonix.anime.radio.ws.Radio65155.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("quavonix.anime.radio.ws.Radio65155.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error needs handling here, to hide the refresh progress;
                // valueOf throws on an unknown status name.
                String extra = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

        //------------------------------------------------------------------------------------------
        private void setCurrentPlaylist(Playlist thePlaylist) {
            // When the service's playlist differs in content from the screen's and is not the same
            // playlist, it returns early and the service keeps its own. For the same playlist, the
            // playing item's position carries over: the service playlist's index if it still
            // points at that item, otherwise a search by item and then by uri. For example, an
            // item at 5 in the old list that now sits at 7 makes 7 current.
            if ((audioService != null) && (thePlaylist != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if (currentPlaylist != null) {
                    Playlist.isLocked();
                    if (!currentPlaylist.isEqualTo(playlist)) {
                        if (!currentPlaylist.isSame(thePlaylist))
                            return;
                        int index = currentPlaylist.getCurrentIndex();
                        if ((index == -1) || !AudioItem.areEqual(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = thePlaylist.indexOf(currentItem);
                                if (index == -1)
                                    index = thePlaylist.indexOfUri(currentItem.uri);
                            }
                            else
                                index = -1;
                        }
                        if (thePlaylist.isValidIndex(index))
                            thePlaylist.setCurrentIndex(index);
                    }
                    // The new playlist takes the service's playback state before being handed
                    // over.
                    thePlaylist.state = audioService.getState();
                }
                audioService.setPlaylist(thePlaylist);
                audioService.playerType = 3;
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void loadPlaylist(final long maxAgeMilliSecs) {
        // Asks the manager to load the JSON file if it is no older than the given age; the outcome
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("quavonix.anime.radio.ws.Radio65155.PlaylistManager.action.LOAD", null, this, Radio65155_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65155_playlist.json");
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    //----------------------------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        //------------------------------------------------------------------------------------------
        @Override
        public void onReceive(Context context, Intent intent) {
        }
        //------------------------------------------------------------------------------------------
    }

    //----------------------------------------------------------------------------------------------
    private void expandPlaylist() {
            // An empty playlist shell with the path, shuffle mode and owner is handed to the
            // manager through its static setter before the service starts. The intent passes the
            // four resource array ids and asks for a save afterwards; PLAYLIST_EXPANDED or ERROR
            // ends the progress.
            Intent intent = new Intent("quavonix.anime.radio.ws.Radio65155.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio65155_PlaylistManager.class);
            final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            playlistBuilder.path = "Radio65155/radio_playlist_367304_271569_65155";
            playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            playlistBuilder.shuffleMode = getPlaylistMode();
            playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
            playlistBuilder.ownerClassName = getClass().getName();
            Playlist thePlaylist = playlistBuilder.build();
            Radio65155_PlaylistManager.setCurrentPlaylist(thePlaylist);
            intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio65155_track_files);
            intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio65155_track_titles);
            intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio65155_track_descriptions);
            intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio65155_track_types);
            intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65155_playlist.json");
            intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
    }

    //----------------------------------------------------------------------------------------------
    private void savePlaylist() {
        // The playlist is handed over through the static setter before the SAVE intent starts the
        // manager.
        Intent intent = new Intent("quavonix.anime.radio.ws.Radio65155.PlaylistManager.action.SAVE", null, this, Radio65155_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65155_playlist.json");
        Radio65155_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //----------------------------------------------------------------------------------------------
    private void refreshPlaylistView() {
        // The adapter is created on the first call and given the new playlist afterwards; the
        // scroll position is restored from "listIndex".
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio65155));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play mirrors onServiceConnected; without a connected service the request stays
        // pending for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else {
                if (!autoPlayPending)
                    return;
                boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    //----------------------------------------------------------------------------------------------
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when no row is fully visible (-1), along with
        // the playlist state name and current index; commit writes synchronously.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean isPlayingThisPlaylist() {
        // True only while the service holds a playlist that isSame reports as matching this
        // screen's.
        return (audioService != null) && (playlist != null) && playlist.isSame(audioService.getPlaylist());
    }

    //----------------------------------------------------------------------------------------------
    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a runtime grant; earlier versions always allow
        // it.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    //----------------------------------------------------------------------------------------------
    private boolean hasPhoneRadio() {
        // A missing telephony manager is treated as having a phone radio.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    //----------------------------------------------------------------------------------------------
    private void showRefreshProgress() {
        boolean showLater;

        // Without the menu item yet, the progress is shown once the options menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showLater = false;
        }
        else
            showLater = true;
        // refreshProgressVisible is true only when the progress could not be shown yet.
        refreshProgressVisible = showLater;
    }

    //----------------------------------------------------------------------------------------------
    private void hideRefreshProgress() {
        // Collapses the action view if the item exists and always clears the deferred flag.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressVisible = false;
    }

    //----------------------------------------------------------------------------------------------
    private void refreshPlayerUi() {
        // Only acts while the service plays this playlist; the title is written only when
        // trackTitleView is null, and the progress runnable is removed before being posted so only
        // one polling chain runs.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                setTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
                setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    //----------------------------------------------------------------------------------------------
    private SharedPreferences getPrefs() {
        // App-wide named preferences hold the shuffle and repeat modes, while getPreferences(0)
        // holds this activity's list position and playback state.
        return getSharedPreferences("quavonix.anime.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    //----------------------------------------------------------------------------------------------
    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence: stored preference, then the playlist's mode, then the service's, then
        // SEQUENTIAL; valueOf throws if the stored name is not a constant.
        Playlist.ShuffleMode savedShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String modeName = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (modeName != null)
            savedShuffleMode = Playlist.ShuffleMode.valueOf(modeName);

        if (savedShuffleMode == null) {
            if (playlist != null)
                savedShuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                savedShuffleMode = audioService.getShuffleMode();
            else
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return savedShuffleMode;
    }

    //----------------------------------------------------------------------------------------------
    private Playlist.RepeatMode getRepeatMode() {
        // Precedence: stored preference, then the playlist's mode, then OFF.
        SharedPreferences prefs = getPrefs();
        String modeName = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;

        if (modeName != null)
            return Playlist.RepeatMode.valueOf(modeName);
        if ((playlist != null) && (playlist.repeatMode != null))
            return playlist.repeatMode;
        return Playlist.RepeatMode.OFF;
    }

    //----------------------------------------------------------------------------------------------
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String status) {
        // The mode is applied to both the screen's and the service's playlist, which may be one
        // object, then stored; a non-empty status is shown as a toast.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0))
            showToast(status);
    }

    //----------------------------------------------------------------------------------------------
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        // The service gets the new repeat mode directly, the playlist field is updated, and the
        // choice is stored for later loads.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((status != null) && (status.length() > 0))
            showToast(status);
    }

    //----------------------------------------------------------------------------------------------
    private void showToast(String status) {
        // Empty or null text shows nothing; otherwise the shared toast's text is replaced and
        // shown again.
        if ((status != null) && (status.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(status);
                toast.show();
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so onSaveInstanceState still saves
        // it.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    //----------------------------------------------------------------------------------------------
    private void setTimeText(String time) {
        // The time view is looked up on first use and reused after that.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    //----------------------------------------------------------------------------------------------
    private String buildTrackLabel(AudioItem theItem) {
        // Builds "title (album, artist, year)" from the parts present: "Song" with album "A" and
        // year "1999" gives "Song (A, 1999)". A remote item gets a space and its uri appended, an
        // item without a title uses its uri, and the result is wrapped in the listening_to format;
        // a null item wraps an empty string.
        String theTrackLabel = "";

        if (theItem != null) {
            String trackTitle = theItem.title;

            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String trackAlbum = theItem.album;
                String trackArtist = theItem.artist;
                String trackYear = theItem.year;
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                theTrackLabel = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    theTrackLabel += " (";
                    if (hasAlbum) {
                        theTrackLabel += trackAlbum;
                        if (hasArtist) {
                            theTrackLabel += ", ";
                            theTrackLabel += trackArtist;
                        }
                        if (hasYear) {
                            theTrackLabel += ", ";
                            theTrackLabel += trackYear;
                        }
                    }
                    else if (hasArtist) {
                        theTrackLabel += trackArtist;
                        if (hasYear) {
                            theTrackLabel += ", ";
                            theTrackLabel += trackYear;
                        }
                    }
                    else if (hasYear)
                        theTrackLabel += trackYear;
                    theTrackLabel += ")";
                }
                if (theItem.isRemote())
                    theTrackLabel = ((theTrackLabel.length() > 0) ? theTrackLabel + " " : theTrackLabel) + theItem.uri;
            }
            else {
                String uri = theItem.uri;
                if ((uri != null) && (uri.length() > 0))
                    theTrackLabel = theItem.uri;
            }
        }
        theTrackLabel = getString(R.string.listening_to, theTrackLabel);
        return theTrackLabel;
    }
    //----------------------------------------------------------------------------------------------
}
//==================================================================================================
