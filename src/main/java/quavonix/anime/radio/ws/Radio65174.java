/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The list is either built at once from resource arrays, or loaded,
 * expanded and saved by Radio65174_PlaylistManager, which answers with local broadcasts and hands
 * the list over through its static current playlist. Playback state reaches the screen through
 * AudioServiceReceiver broadcasts and syncWithService, while the playlist field is shared with the
 * service whenever both refer to the same list (isSame). onStart binds the service and registers
 * the receivers, and onStop saves, unbinds and unregisters them in turn. The one-shot
 * autoPlayTrack and pendingPlaylistRefresh requests are consumed either in onServiceConnected or
 * in refreshPlaylistView, whichever finds both a list and a service first. Context menu actions
 * fetch track info for a dialog, share, manage the audio cache, or set a track as a system sound
 * after permission checks.
 */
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
import android.support.v4.view.MenuItemCompat;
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

import quavonix.anime.radio.ws.Playlist.RepeatMode;
import quavonix.anime.radio.ws.Playlist.ShuffleMode;

public class Radio65174 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One file name shared by loadPlaylist, expandPlaylist, savePlaylist and the load intent built
     * for downloads, so a list saved by one path is found again by the others.
     */
    private static final String saved_file_name = "Radio65174_playlist.json";
    /**
     * Selected by switchFile as soon as the cache service connects, before checkRemote runs.
     */
    private static final String audio_cache_file_name = "audio_cache.dat";
    private static final String SOURCE_REF = "material";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 milliseconds, which still fits in an int before widening to
     * long. It is the maximum age passed to loadPlaylist for a normal start and for onRestart.
     */
    private static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
    /**
     * Dialog ids for the legacy showDialog API: onCreateDialog builds each dialog once, and
     * onPrepareDialog fills it on every show.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * or drop the pending sound request.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;

    private static boolean DEFAULT_PLAYER_TYPE_MEDIA = true;
    /**
     * Static, so every instance of this activity shares one checker. isParentReachable queries it
     * with SOURCE_REF.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Light muted swatch from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle. It is saved across recreation, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    // Audio/Media player
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a non-null value means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheConnection, which also supplies audioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Inflated once in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * Contents of the track info dialog. They are written just before
     * showDialog(DIALOG_SHOW_TRACK_INFO) and saved in onSaveInstanceState, so a recreated activity
     * can show the same dialog again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value means the progress dialog is up. It is
     * saved as a parcelable, and onPrepareDialog reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URL in hasNewHtml. A match makes onPrepareDialog show empty stream
     * info instead of starting a StreamInfoTask. Marked volatile, so a write from another thread
     * becomes visible here.
     */
    volatile String lastBadHtml;

    /**
     * True when the list comes from Radio65174_PlaylistManager rather than only the resource
     * arrays. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback to start at track 0 once both list and service exist. It is cleared by
     * whichever of onServiceConnected or refreshPlaylistView acts on it.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is about to be recreated,
     * and reset in onPause.
     */
    private boolean configChanging;

    /**
     * The RecyclerView
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item, which happens only when
     * needsRefresh is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the menu existed. onCreateOptionsMenu
     * replays it through updateRefreshItem.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the options menu keeps its refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is meant to be open. Both of the dialog's close paths clear
     * it, and onCreate uses it to pick a load age of zero.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After onServiceConnected finds an isSame match it is the same
     * object the service plays, so index changes made here reach the service.
     */
    private Playlist playlist;
    private AudioCacheCallback boundCache;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppBranding.
     */
    int themeColor = -1;
    /**
     * Sound request held across the permission dialogs and the system settings screen: the type
     * (1, 2 or 3 from the context menu) and the track position, with -1 meaning none.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting tint, overwritten by applyToolbarColors, which onCreate calls.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound becomes true only after the connection callback. bindRequested is set as soon
     * as bindService is called, so onStart does not bind twice while a connection is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate both the context menu entries and their branches in onContextItemSelected. Only share
     * starts out enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;
    /**
     * Alternated on each blinker tick, so the time view goes visible, invisible, visible, and so
     * on.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity.
     * showTrackInfo and onPrepareDialog use it to move dialog changes out of the current callback.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference to the service, so get() is cast and stored. The
            // code below checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the list hand-over, so the title, time and buttons reflect whatever the
            // service is already doing.
            syncWithService();
            // A service already paused on this list restarts the blinking time display that onStop
            // stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            // Three cases: the service has no list, so it takes ours; the service has an isSame
            // list, so we adopt its instance and point the adapter at it; or the service plays
            // another list, which is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist playingList = audioService.getPlaylist();
                if (playingList == null || playingList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSame(playingList))
                {
                    // After this, the activity and the service share one Playlist object, so
                    // setCurrentIndex and mode changes here are seen by the service.
                    playlist = playingList;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playingList);
                    }
                }

                // A track requested through the launching intent takes precedence over a pending
                // refresh. Both flags are cleared so that refreshPlaylistView does not start
                // playback a second time. Either starts only if the service is stopped, or paused
                // on a different list.
                boolean playingThisList = playlist.isSame(audioService.getPlaylist());
                // Example: if the service is paused on this same list, canAutoPlay is false, so
                // returning to the screen does not restart a paused track. If it is stopped, or
                // paused on another list, the requested track starts.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisList);
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                }
                else if (pendingPlaylistRefresh)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    pendingPlaylistRefresh = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. bindRequested stays as it was, and onStop uses
            // both flags to decide whether to unbind.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as the audio connection. switchFile must run before checkRemote,
            // so the remote check applies to the selected cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile(audio_cache_file_name);
            audioCacheService.checkRemote("Radio65174_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Drops the callback along with the binding, so nothing keeps using a disconnected
            // cache.
            boundCache = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so it can still be null when
            // the blinker first ticks.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop reschedules itself only while isPlaying() is true, so a pause or stop ends
            // it without an explicit removeCallbacks.
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none. The bar still gets -1, but the
                    // label shows 0:00 instead of formatting -1.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // The fallback when there is no seek bar: it updates only the label and schedules
                // the next tick on the time view.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Acts on service broadcasts only while the service plays this screen's list (isSame), so
     * playback started from another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("quavonix.anime.radio.ws.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("quavonix.anime.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the extra is missing or is not a PlaybackState name, so
                // the service must send an exact constant name.
                AudioService.PlaybackState updateState = AudioService.PlaybackState.valueOf(stateName);

                switch (updateState)
                {
                    // Preparing shows the pause button, resets the bar and time, and stops the
                    // blinker. It also forces the time visible, because the blinker may have left
                    // it hidden mid-cycle.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // onStop nulls progressBar, so it is looked up again here before being reset.
                    case Stopped:
                        if (progressBar == null)
                        {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null)
                        {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Keeps the no_track message if that is what shows, but blanks a real
                        // track title once playback stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // syncWithService restarts the once-per-second progressUpdater, which stops
                    // itself while the service is paused.
                    case Playing:
                        syncWithService();
                        updatePlayButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The progressUpdater stops on its own because isPlaying() is now false. The
                    // blinker flashes the frozen time until another state arrives.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so each row's play indicator matches the
                // new state.
                RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
                if (audioListAdapter != null)
                {   // Update Play button
                    audioListAdapter.notifyDataSetChanged();
                }
                return;
            }

            if ("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // The seek position comes in with the broadcast, so this path does not need to
                    // query the service.
                    int position = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);

                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);

                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("quavonix.anime.radio.ws.extra.NOW_PLAYING_TEXT");
                // Example: with a real title showing, a non-empty text that arrives while the
                // service is Stopped becomes "", and an empty or null text becomes the no_track
                // string. Otherwise the broadcast text is shown as is.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {   // when stopped we don't forget the previous track
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
                return;
            }

            // Of the remaining registered actions, only ERROR changes anything: its message, when
            // present, replaces the title.
            if (!"quavonix.anime.radio.ws.broadcast.TRACK_CHANGED".equals(action)
                    && "quavonix.anime.radio.ws.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR, but onReceive takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.anime.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the results of the load, expand and save requests sent to
     * Radio65174_PlaylistManager. The new list is read from the manager's static current playlist,
     * not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean restartPlay = false;

            if ("quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, because afterwards isSame would compare
                // the service's list with the new one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    restartPlay = true;
                }
                // Loaded lists always get the repeat mode from getRepeatMode and the shuffle mode
                // from getPlaylistMode, whatever mode was saved with them.
                RepeatMode mode = getRepeatMode();
                // The modes come from preferences first, so a reload keeps the user's last shuffle
                // and repeat choice.
                ShuffleMode smode = getPlaylistMode();
                Playlist pl = Radio65174_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = smode;
                    // Order matters: adoptPlaylist moves the current index to the playing track
                    // and hands the list to the service. The view then redraws, and savePlaylist
                    // republishes the list and writes it to saved_file_name.
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (restartPlay) {
                        // Safe to dereference here because restartPlay is set only when
                        // audioService was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncWithService();
                    // A list reloaded while the service is paused on it gets the blinking time
                    // display back.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }
            if ("quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list is usable, so the list is rebuilt from the resource arrays. The
                // manager replies later with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
                return;
            }
            if ("quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED but without savePlaylist here, because
                // expandPlaylist already asks the manager to save after expanding. It also ends
                // the refresh progress.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    restartPlay = true;
                }
                RepeatMode mode = getRepeatMode();
                ShuffleMode smode = getPlaylistMode();
                Playlist pl = Radio65174_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = smode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    if (restartPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            }
            if ("quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name, so the manager must send an exact
                    // PlaylistStatus name.
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expand failure ends the refresh progress. Save and load
                            // failures leave the screen as it is.
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the AudioService, keeping the current track if possible
    private void adoptPlaylist(Playlist newList) {
        // Keeps the playing track when the list is replaced. If the service's list isEqualTo the
        // playlist field (already the new list when called from the receiver), only the state is
        // copied. If it is neither equal nor isSame, the method returns without handing anything
        // over. Otherwise it picks the track to keep and passes the list to the service.
        if (audioService != null && newList != null) {
            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                Playlist.isLocked();
                if (!playingList.isEqualTo(playlist)) {
                    if (!playingList.isSame(newList)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first as
                    // an item and then by URI. Example: the playing item sat at index 2 and the
                    // new list has it at 3, so track becomes 3.
                    int track = playingList.getCurrentIndex();
                    if (track == -1 || !AudioItem.areEqual(playingList.getItem(track), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Find track in new playlist and set that
                            track = newList.indexOf(item);
                            if (track == -1) {
                                // Try again using URI
                                track = newList.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // is.
                    if (newList.isValidIndex(track)) {
                        newList.setCurrentIndex(track);
                    }
                }
                // Copies the service's playback state into the new list, so rows render as playing
                // or paused correctly.
                newList.state = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Play hands this list to the service and starts it at the list's current index. Prev and next
     * go through the service only when it is playing this list. Otherwise they just move the
     * list's cursor and redraw, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex(): 0);
                    intent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter pad = recyclerView.getAdapter();
                    if (pad != null) {
                        pad.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter pad = recyclerView.getAdapter();
                    if (pad != null) {
                        pad.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted or current
                // mode, and a toast confirms the new mode.
                ShuffleMode mode = getPlaylistMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id carries the row position, which onContextItemSelected decodes. The
     * ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio65174_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, SOURCE_REF);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called on return from the system write-settings screen. If the permission is now granted,
     * the stored request continues into requestSetSound. If not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1) {
                    requestSetSound(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id is the row position given to menu.add, and the group id selects the action.
     * Groups 11 to 19 are handled here even though onCreateItemContextMenu adds only groups 1 to 4
     * and 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();

        if (pos == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Only records the item and shows the progress dialog. onPrepareDialog then starts the
        // fetch, based on pendingTrackItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(pos);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Groups 1 to 3 share one flow: with WRITE_SETTINGS the request goes straight on;
                // without it, requestWriteSettings stores it and opens the system screen, and
                // onActivityResult resumes it.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        // We have WRITE_SETTINGS
                        requestSetSound(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        // We have WRITE_SETTINGS
                        requestSetSound(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        // We have WRITE_SETTINGS
                        requestSetSound(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    String message = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            message = describeItem(audioItem);
                            // Falls back to a generic line with the app name when the item yields
                            // no description.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppBranding.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Downloads a track and plays it once the download finishes. The play intent is
            // wrapped in a PendingIntent and handed to the cache service, which fires it later.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                        // Taken before building the intents, and the load intent below takes a
                        // second code, so the two PendingIntents never share a request code.
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("quavonix.anime.radio.ws.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                        if (list != null) {
                            playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio65174_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("quavonix.anime.radio.ws.extra.TITLE", title);
                        }
                        // The play intent carries a PendingIntent for loading saved_file_name,
                        // along with the list id and the manager's action prefix.
                        Intent loadIntent = Radio65174_PlaylistManager.createLoadIntent(this, saved_file_name);
                        playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // With flags 0, getService returns an existing matching PendingIntent that
                        // still carries its old extras. A fresh request code from
                        // RequestCodes keeps each download's track index and playlist
                        // separate. The load intent above gets its own code for the same reason.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With a bound cache service the download is queued directly.
                            // Otherwise the same URI, autoplay flag and PendingIntent go to
                            // AudioCacheService in a DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", track.uri);
                                intent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", true);
                                intent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Plain download without autoplay. Live streams and tracks that are not downloadable
            // fall through to the final return true.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null) {
                        if (track.isDownloadable() && !track.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent intent =
                                        new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", track.uri);
                                intent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service. There is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(pos);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            case 14:
            // Both groups play the row's track, then break to the final return true.
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop apply only when the row is the current track of the list the
                // service is playing, so they cannot affect another list's playback.
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent2);
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist())
                        && playlist.isCurrentIndex(pos)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                    return true;
                }
                break;

            case 18:
                // Resets saved progress to zero. For the track that is playing now, the service
                // also seeks to 0. For any other track, only the cache record is reset, and only
                // if the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(pos), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(pos), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached file through the bound service or, failing that, through a
                // DELETE intent with the same URI.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item2.uri);
                        } else {
                            Intent intent2 = new Intent(
                                    "quavonix.anime.radio.ws.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent2.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", item2.uri);
                            startService(intent2);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up in order: inflate the controls stub, wire the buttons, set up the list, restore
     * saved state, read the autoplay extra, then obtain the playlist. The playlist either comes
     * from the manager (expandable) or is built at once from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio65174_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls layout keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppBranding.getThemeColor(this);
        }
        // True when a track info dialog was open or a fetch was in flight. loadPlaylist then gets
        // a max age of 0 instead of a day, for example after a rotation with the dialog open.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // The key matches the one written in onSaveInstanceState. Both spellings must stay
            // identical for the value to survive recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingPlaylistRefresh = false;
        // Nothing is started while the manager is still loading from an earlier instance. Its
        // broadcast will deliver the list to the receiver registered in onStart.
        if (!Radio65174_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio65174_track_types,
                    R.array.Radio65174_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from the resource arrays, so it is
                // shown without a broadcast round trip. Repeat starts OFF and shuffle comes from
                // preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio65174/radio_playlist_367304_271569_65174";
                Playlist.PlaylistBuilder resBuilder = builder.addTracks(this, R.array.Radio65174_track_files,
                        R.array.Radio65174_track_titles,
                        R.array.Radio65174_track_descriptions,
                        R.array.Radio65174_track_types);
                resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resBuilder.shuffleMode = getPlaylistMode();
                resBuilder.repeatMode = RepeatMode.OFF;
                resBuilder.ownerClassName = getClass().getName();
                playlist = resBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during an ongoing load, the expandable flags are computed here,
            // since no bundle supplied them. An ongoing expand shows refresh progress, or defers
            // it until the menu exists.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio65174_track_types,
                        R.array.Radio65174_track_files);
            }
            if (Radio65174_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take the toolbar theme's text color. onToolbarSwatchReady
        // applies a swatch color later.
        applyToolbarColors(-1);
    }

    /**
     * The info dialog clears showingTrackInfo on both OK and cancel, so it is not restored after
     * recreation. Cancelling the progress dialog cancels the task and calls removeDialog, so the
     * next showDialog builds a fresh dialog and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return progressDialog;
                }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share becomes an always-visible icon. The refresh item is kept only when needsRefresh is
     * true, and it is captured so progress can be shown on it. A progress request made before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference. The binding itself already ended in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll state, then rebuilds the list through the manager. The shuffle
     * items leave handled false, so super also sees them and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareTitle = "";
                // Example: with now-playing text "Song" and a remote item, the text becomes the
                // listening_to line for Song, a space, and the item URI. With no service track,
                // the list's current item is described instead, and an empty result falls back to
                // the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareTitle = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) { // Live station, append URL
                        if (shareTitle.length() > 0) {
                            shareTitle += " ";
                        }
                        shareTitle += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareTitle = describeItem(playlist.getCurrentItem());
                }
                if (shareTitle.length() == 0) {
                    shareTitle = getString(R.string.listening_to,
                            AppBranding.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position, state and current track on every pause, so refreshPlaylistView
     * can restore the scroll position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields. Each of artist, album, year, stream text
     * and description shows its heading, divider and text when non-empty, and hides all three
     * otherwise. A missing title becomes track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);
        switch (which) {
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle: getString(R.string.track_has_no_title));
                    }
                    View artistHeadingLine = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingLine != null) {
                            artistHeadingLine.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingLine = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingLine != null) {
                            albumHeadingLine.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingLine = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingLine != null) {
                            yearHeadingLine.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView stream =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingLine != null) {
                            shoutcastHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (stream != null) {
                            stream.setText(trackInfoShoutcast);
                            stream.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingLine != null) {
                            shoutcastHeadingLine.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (stream != null) {
                            stream.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingLine != null) {
                            descriptionHeadingLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout has measured the
                                // new description text. Otherwise the saved offset could be
                                // clamped against the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingLine != null) {
                            descriptionHeadingLine.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    // Runs on each show of the progress dialog. A live stream uses StreamInfoTask,
                    // unless its URL equals lastBadHtml, in which case empty info is shown at
                    // once. An asset uses AssetInfoTask on a descriptor opened from assets.
                    // Anything else uses MetadataTask on the URI.
                    final AudioItem item = pendingTrackItem;
                    if (item != null) {
                        boolean isStreaming = item.source.isLiveStream();
                        if (isStreaming) {
                            if (hasNewHtml(item.uri)) {
                                pendingTrackItem = item;
                                StreamInfoTask.DownloadListener streamListener = new Radio65174$15(this, item);
                                StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                                trackInfoTask = streamTask;
                                streamTask.execute(new String[] { item.uri });
                            } else {
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        } else {
                            pendingTrackItem = item;
                            TrackInfoListener dListener = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(TrackInfo result) {
                                    new Radio65174$16(Radio65174.this, item).onTrackInfo(result);
                                }
                            };
                            if (item.isAsset()) {
                                AssetInfoTask assetTask = new AssetInfoTask(dListener);
                                trackInfoTask = assetTask;
                                try {
                                    String filename = item.uri;
                                    String folder = playlist != null ? playlist.folder : null;
                                    if (folder != null && !"".equals(folder)) {
                                        // Example: folder "music" and uri "a.mp3" give
                                        // "music/a.mp3". A null or empty folder leaves the uri
                                        // unchanged.
                                        filename = folder + "/" + filename;
                                    }
                                    AssetFileDescriptor afd = getAssets().openFd(filename);
                                    assetTask.execute(new AssetFileDescriptor[] { afd });
                                } catch (IOException ex) {
                                    // If the asset cannot be opened, the dialog still shows, with
                                    // only the item's title and description.
                                    ex.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        // Posted rather than run inline, so the dialogs are not
                                        // swapped while onPrepareDialog is still running.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                String title = item.title;
                                                if (title == null || title.length() == 0) {
                                                    title = getString(R.string.track_has_no_title);
                                                }
                                                trackInfoTitle = title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_SHOW_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            } else {
                                MetadataTask metadataTask = new MetadataTask(dListener);
                                trackInfoTask = metadataTask;
                                metadataTask.execute(new String[] { item.uri });
                            }
                        }
                    } else {
                        // With no pending item, for example after a cancel, the progress dialog is
                        // closed and a toast explains that info is unavailable.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Radio65174.this,
                                            R.string.track_info_not_currently_available, Toast.LENGTH_LONG)
                                            .show();
                                }
                            });
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Permission request codes are the menu types 1, 2 and 3, mapped to sound types 1, 2 and 4 as
     * in requestSetSound. A denial does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * When returning to the screen, an expanded list is rebuilt and a saved one is reloaded with a
     * one-day max age. Non-expandable lists need no reload.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio65174_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key here is read back in onCreate. The info dialog's scroll offset is taken from the
     * live view only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service, registers the three receivers, then syncs the controls. Receivers created
     * here are removed in onStop, so they are registered only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Start the AudioService
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;
            Intent intent = new Intent("quavonix.anime.radio.ws.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("quavonix.anime.radio.ws.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("quavonix.anime.radio.ws.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, audioIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET");
            audioIntentFilter.addAction("quavonix.anime.radio.ws.SetRingtoneService.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, audioIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerIntentFilter =
                    new IntentFilter("quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerIntentFilter.addAction("quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerIntentFilter.addAction("quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerIntentFilter.addAction("quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerIntentFilter.addAction("quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.ERROR");
            managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, managerIntentFilter);
            }
        }

        // Calling this before the connection exists does nothing, since syncWithService needs
        // audioService. A service kept from an earlier connection updates the controls
        // immediately.
        syncWithService();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache scan,
     * unbinds, and unregisters all receivers. progressUpdater is removed from both views because
     * it may be posted on either one. The view fields are nulled so they are looked up again after
     * a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio65174_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (progressBar != null) {
            progressBar.removeCallbacks(progressUpdater);
        }
        titleView = null;
        progressBar = null;
        // A paused service restarts the blinker when the connection is made again in onStart.
        if (blinker != null) {
            blinker.stop();
        }
        hideRefreshProgress();
    }

    /**
     * A light swatch of -1 means none, so the controls keep their background. The dark swatch goes
     * straight to applyToolbarColors, where -1 falls back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchLightMuted, int swatchDarkMuted) {
        if (swatchLightMuted != -1) {
            toolbarSwatchColor = swatchLightMuted;
            LinearLayout mediaControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControlsLayout != null) {
                mediaControlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(swatchDarkMuted);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks that the resolved path
     * exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Refreshes the offline status of every track in the background
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and both
         * services from the worker thread.
         */
        Radio65174 activity;

        /**
         * Reconciles each track's cache record: a flagged track whose file is gone is unflagged; a
         * DOWNLOADED record is flagged if its file exists, or reset to NONE if not. Queued tracks
         * start downloading when downloads are allowed. With a service bound, stale PLAYING or
         * STREAMING records become STOPPED, and the current track gets PLAYING, STREAMING or
         * PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowDownloads = ConnectionChecker.isStorageAvailable();
                boolean syncEnabled = ConnectionChecker.canDownload();
                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another list, playingList is false, so the stop-stale
                    // and set-current branches below act only on that flag.
                    AudioItem nowPlaying = playingList ? activity.audioService.getCurrentItem(): AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean thisTrack = item.matches(nowPlaying);
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                                if (cachedItem.flagged) {
                                    boolean fileAvailable = allowDownloads
                                            && activity.isCachedFileAvailable(cachedItem.fileName);
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setFlagged(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = allowDownloads
                                                && activity.isCachedFileAvailable(cachedItem.fileName);

                                        if (fileAvailable) {
                                            activity.audioCacheService.setFlagged(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = cachedItem.state;
                                if (syncEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingList || !thisTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            if (playingList && thisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isLoaded(uri)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                            if (cachedItem.flagged) {
                                boolean fileAvailable = allowDownloads
                                        && activity.isCachedFileAvailable(cachedItem.fileName);
                                if (fileAvailable) {
                                    continue;
                                }
                                activity.audioCacheService.setFlagged(uri, false);
                            } else {
                                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileAvailable = allowDownloads
                                        && activity.isCachedFileAvailable(cachedItem.fileName);

                                if (fileAvailable) {
                                    activity.audioCacheService.setFlagged(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }
            // The result reports whether any record changed. onPostExecute redraws only in that
            // case.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Skips the redraw after a cancel, since the activity may already be stopped.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resolves primaryColor, then tints the play, pause and stop icons and colors the title and
     * time text. When color is -1 and the theme attribute is missing, primaryColor keeps its
     * earlier value.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeRes = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, themeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeRes = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.createThemedContext(this, themeRes), primaryColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A remote
     * item then gets " " and its URI appended. Without a title, the URI alone is used. The result
     * is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean artistOk = artist != null && artist.length() > 0;
                boolean albumOk = album != null && album.length() > 0;
                boolean yearOk = year != null && year.length() > 0;
                if (artistOk || albumOk || yearOk) {
                    title += " (";
                    if (artistOk) {
                        title += artist;
                        if (albumOk) {
                            title += ", " + album;
                        }
                        if (yearOk) {
                            title += ", " + year;
                        }
                    } else if (albumOk) {
                        title += album;
                        if (yearOk) {
                            title += ", " + year;
                        }
                    } else if (yearOk) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the request, then makes sure storage permission is held. With a rationale needed,
     * permission is asked only after OK. Otherwise it is asked directly, using the type as request
     * code for onRequestPermissionsResult. With permission already held, the sound is set at once
     * and the request cleared.
     */
    private void requestSetSound(final int type, final int track) {
        pendingRequestCode = type;
        pendingRequestTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // only after the user confirms.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio65174.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Menu request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
            switch (type) {
                case 1:
                    setAsSound(track, 1);
                    break;

                case 2:
                    setAsSound(track, 2);
                    break;

                case 3:
                    setAsSound(track, 4);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the manager to load saved_file_name if it is no older than maxAge milliseconds. The
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "quavonix.anime.radio.ws.Radio65174.PlaylistManager.action.LOAD", null, this, Radio65174_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", saved_file_name);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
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

    /**
     * One listener serves both buttons, so it must switch on which. A back-press or outside tap
     * reaches only the cancel listener.
     */
    private void showConfirmDialog(         String message,
                                            DialogInterface.OnClickListener listener,
                                            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * May be called from a task's listener, so all dialog and field updates are posted through the
     * handler. The fetch bookkeeping is cleared first, so a cancel of the progress dialog finds no
     * task.
     */
    void showTrackInfo(  final AudioItem item, final DownloadResult info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A result equal by reference to DownloadResult.empty() is treated as no data,
                    // leaving only the item title and an empty stream text.
                    if (info != null && info != DownloadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune".
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The remaining lines list
                        // listeners, peak, max and bitrate.
                        String status = getString(info.status != 0 ?
                                R.string.metadata_status_online: R.string.metadata_status_offline);
                        trackInfoShoutcast =    status + newline +
                                getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + newline +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners) + newline +
                                getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners) + newline +
                                getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Maps the sound types 1, 2 and 4 to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringResId;
        switch (type) {
            case 1:
                stringResId = R.string.ringtone;
                break;
            case 2:
                stringResId = R.string.notification_sound;
                break;
            case 4:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    private static String getEventName() {
        // Example: "Radio" lowercased gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Seeds the manager's current playlist with an empty list that carries the path and modes, and
     * passes the resource array ids for the manager to fill it. SAVE_AFTER_EXPANDING makes the
     * manager write the result to saved_file_name. Progress shows until PLAYLIST_EXPANDED or an
     * ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("quavonix.anime.radio.ws.Radio65174.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio65174_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio65174/radio_playlist_367304_271569_65174";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio65174_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio65174_track_files);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio65174_track_titles);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio65174_track_descriptions);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio65174_track_types);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", saved_file_name);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use and only swaps the list afterwards, then restores the
     * scroll position saved by savePlaylistState. If both the list and the service exist, a
     * pending autoplay or refresh request starts playback, using the same
     * stopped-or-paused-elsewhere rule as onServiceConnected. If not, the flags stay for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio65174));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingPlaylistRefresh) {
                boolean playingThisList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingPlaylistRefresh = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // A named file, so modes saved here are shared with any activity that opens the same name.
        // getPreferences, used for scroll state, is private to this activity.
        return getSharedPreferences("quavonix.anime.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks first at the saved preference, then the list's mode, then the service's mode, and
     * finally SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getPlaylistMode() {
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode mode = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getPlaylistMode, but without the service step: the saved preference, then the
     * list's mode, then OFF.
     */
    private RepeatMode getRepeatMode() {
        String savedMode = getAppPreferences().getString("REPEAT_MODE", null);
        if (savedMode != null) {
            return RepeatMode.valueOf(savedMode);
        }
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return RepeatMode.OFF;
    }

    /**
     * Sets the mode on both the screen's list and the service's list, since they may be different
     * objects. It is persisted with commit, which writes synchronously, so getPlaylistMode sees it
     * at once.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist playingList = null;
        if (audioService != null) {
            playingList = audioService.getPlaylist();
        }
        if (playingList != null) {
            playingList.shuffleMode = mode;
        }
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (-1) stored as 0, so
     * refreshPlaylistView can scroll back there. The list's state and current index are saved only
     * when a list exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports its
        // absence.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in this order, that external storage is mounted, a list exists, the position is
     * valid, the item is not a live stream, and telephony exists for a ringtone (type 1). Each
     * failure shows its own toast. Otherwise SetRingtoneService receives the item, the list folder
     * and the type.
     */
    private void setAsSound(final int trackPosition, final int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition): null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent =
                new Intent(this, SetRingtoneService.class)
                        .putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_ITEM", item)
                        .putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                        .putExtra("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings screen for
     * this package, and onActivityResult continues from there. Cancel or dismissal clears the
     * request.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingRequestCode = type;
        pendingRequestTrack = track;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quavonix.anime.radio.ws"));
                                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Looks the view up lazily, because onStop and the receivers may run before it has been found.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Pause shows only when playing and the service plays this list. In every other case Play
     * shows, so the two buttons are never visible together.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares the lists with isSame, not by instance.
        return audioService != null && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Before API 23 no special permission is needed, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * If the menu item exists, progress shows now. Otherwise refreshInProgress stays true, so
     * onCreateOptionsMenu shows progress once the menu exists.
     */
    private void updateRefreshItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Also clears any progress request deferred until the menu exists.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Updates the controls only while the service plays this list. The title is set only when
     * titleView is null, so the first sync after a view reset picks up the service text.
     * removeCallbacks before postDelayed keeps a single progressUpdater loop running.
     */
    private void syncWithService() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the list as the manager's current playlist before starting the service, because
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quavonix.anime.radio.ws.Radio65174.PlaylistManager.action.SAVE", null, this,
                Radio65174_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", saved_file_name);
        Radio65174_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the current index first, then plays only when the adapter has an item at that position
     * and a service reference exists. titleView is nulled so the next sync refreshes the title.
     * After a disconnect, the play intent is also used to bind again, and the reconnect callback
     * finishes the sync.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncWithService();
        }
    }
}
