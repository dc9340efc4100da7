/*
 * Shows a radio playlist with transport, shuffle and repeat controls, a per-track context menu and
 * a track info dialog, and plays it through a bound AudioService. The playlist is either built at
 * once from resource arrays or, when those arrays need expanding, loaded or expanded by
 * Radio65157_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist. onStart binds the service and registers the receivers,
 * onServiceConnected hands over the playlist and may auto-play, AudioServiceReceiver keeps the
 * controls in step, and onStop saves, unbinds and unregisters. Ringtone actions pass through
 * write-settings and storage permission steps that share pendingRingtoneType and
 * pendingTrackIndex.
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
import android.content.res.TypedArray;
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
import android.support.v4.view.MenuItemCompat;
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
 * Activity to present a user interface for playing audio tracks from a playlist.
 */
public class Radio65157 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    // Parent reachability test result (static so it's retained over a configuration change).

    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    // Track info popup window dialogs.

    private static final int IDialog_TRACK_INFO = 2;
    /**
     * Managed dialog IDs passed to showDialog and removeDialog. Showing the loading dialog is what
     * starts a metadata fetch, because onPrepareDialog runs on every showDialog and launches the
     * task for pendingTrackInfoItem; showTrackInfo later removes the loading dialog and shows the
     * info dialog.
     */
    private static final int IDialog_LOADING_TRACK_INFO = 3;

    /** Permission support */
    private static final int MY_PERMISSIONS_RING = 1;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult handles only this code. It lies outside the values 1 to 3 below, which are
     * also used as request codes, so the two kinds of result cannot be confused.
     */
    private static final int MY_PERMISSIONS_SETTING_RING = 50;
    /**
     * The ring, notification and alarm codes serve twice: setRingtoneWithPermission switches on
     * them to pick a RingtoneManager type, and they are the requestCode of requestPermissions, so
     * onRequestPermissionsResult can map the answer back to the same sound type.
     */
    private static final int MY_PERMISSIONS_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_ALARM = 3;

    // Context menu item group IDs.

    private static final int CMG_RINGTONE = 1;
    /**
     * Context menu items carry the action in their group ID and the track index in their item ID.
     * onCreateItemContextMenu adds items only from the ringtone, notification, alarm, sharing and
     * show-info groups; onContextItemSelected also handles the download, playback and clean-up
     * groups when an item in them is selected.
     */
    private static final int CMG_NOTIFICATION = 2;
    private static final int CMG_ALARM = 3;
    private static final int CMG_SHARING = 4;
    private static final int CMG_SHOW_INFO = 6;
    private static final int CMG_DOWNLOAD_AND_PLAY = 11;
    private static final int CMG_DOWNLOAD = 12;
    private static final int CMG_CANCEL_DOWNLOAD = 13;
    private static final int CMG_PLAY = 14;
    private static final int CMG_PLAY_ALT = 15;
    private static final int CMG_PAUSE = 16;
    private static final int CMG_STOP = 17;
    private static final int CMG_RESTART = 18;
    private static final int CMG_CLEAN_UP = 19;

    /**
     * Delay between runs of progressUpdater, which re-posts itself with this value while the
     * service is playing.
     */
    private static final int SECOND = 1000;  // a second in ms

    /** Background color of the music controls */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and re-applied in onCreate, and the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers compare it with R.string.no_track to decide whether to blank the title.
     */
    private String statusText;

    /** Reference to the audio service, if it is connected */
    private AudioService audioService;

    /** Receives playback-related events from the audio service */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheServiceConnection. While audioCacheService is null, CacheSyncTask changes
     * nothing, the download and clean-up actions fall back to intents started on
     * AudioCacheService, and the cancel-download action does nothing.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /** Handle set ringtone broadcasts */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Events from the playlist manager arrive as local broadcasts */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained first in onCreate; onStart and onStop register and unregister every broadcast
     * receiver through it, so these events stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /** Container view for the track info dialog */
    private View trackInfoView;

    /**
     * The trackInfo fields hold what the track info dialog shows. showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation so the dialog can be rebuilt without fetching again. trackInfoScrollY is
     * the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingTrackInfoItem is the item whose information is being fetched and trackInfoTask the
     * task fetching it. A saved non-null item marks the fetch as pending in onCreate, which then
     * passes a maximum age of 0 to loadPlaylist. onDestroy and the loading dialog's cancel
     * listener cancel the task; showTrackInfo clears both.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * Compared by hasNewBadHtml: when a live stream's uri equals this value, onPrepareDialog skips
     * the stream query and shows the item with DownloadResult.empty(). It is saved and restored
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable is true when the track resource arrays need expanding by the playlist
     * manager; it selects the load path in onCreate and gates the save in onStop and the reload in
     * onRestart. pendingAutoPlay asks for track 0 once service and playlist are both ready, and
     * retainingInstance is true between onRetainCustomNonConfigurationInstance and the next
     * onPause.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager linearLayoutManager;

    /**
     * refreshMenuItem stays null until onCreateOptionsMenu, and stays null there when
     * needRefreshAction is false. Until it is set, startRefreshAnimation only sets
     * startProgressWhenReady, which onCreateOptionsMenu checks to start the animation late; both
     * flags go into the saved-instance bundle.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel; saved in the bundle, and while
     * true onCreate passes a maximum age of 0 to loadPlaylist.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It is replaced by the service's own object when onServiceConnected
     * finds the two isSame, and by the manager's current playlist on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED. boundCache is only cleared, when the cache service disconnects.
     */
    private Playlist playlist;
    private AudioCacheCallback boundCache;

    /**
     * View references are looked up lazily with findViewById on first use. onStop drops
     * trackTitleView and seekBar, and playTrack drops trackTitleView, because updatePlaybackUi
     * re-reads the service's now-playing text only while that reference is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate resolves it with AppBranding.getThemeColor, and it is
     * passed to AppBranding.getAppName for the fallback share text.
     */
    int accentIndex = -1;

    /*
     * Ringtone support. Use pendingRingtoneType and pendingTrackIndex to retain
     * information for pending setRingtone calls that must wait until we get
     * permission to write to external storage.
     */

    private int pendingRingtoneType = -1;

    /**
     * -1 in either pending field means no ringtone request is waiting. Both are set before any
     * permission step and reset to -1 after success, refusal, cancellation or a permission result.
     */
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlaybackMode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /** Toast-type pop-up message */
    private Toast toast = null;

    /** Foreground toolbar item color */
    private int toolbarTint = 0xDFFFFFFF;

    /** Alternate tint for widgets with state lists */
    private int toolbarTintAlt = 0xDFFFFFFF;

    /**
     * serviceBinding is set before each bindService so onStart does not bind a second time while a
     * connection is in progress; onStop unbinds when either flag is set and clears both.
     * serviceBound follows the connection callbacks.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches: each one gates both adding its context menu item and acting on its
     * selection. shareMenuEnabled governs the toolbar share action, while shareEnabled governs the
     * per-track share item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean timeVisible = false;

    // Handler used to marshal callback work back to the UI thread.

    private final Handler handler = new Handler();

    /**
     * displayRotation records the display's rotation in onCreate. autoPlayTrack is the index from
     * the launching intent's "AutoPlayTrack" extra, -1 when absent, and is reset to -1 once
     * consumed by onServiceConnected or refreshPlaylistAdapter.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    /** Service connection for the audio service. */

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the binding made in onStart or playTrack completes. It refreshes the
        // controls, restarts the paused-time blink, reconciles the local and service playlists,
        // and consumes any pending auto-play request.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the code below
            // checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // This runs before the playlist handoff below. It only refreshes the controls when the
            // service was already holding a playlist that isSame the local one.
            updatePlaybackUi();

            // Support the case where the player is paused when the activity connects.

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // Nothing below runs until the playlist exists; when it arrives later by broadcast,
            // adoptPlaylistOnService and refreshPlaylistAdapter do this work. If the service holds
            // a different, non-empty playlist, neither branch runs and the service keeps it unless
            // auto-play below starts a track.
            if (playlist != null && audioService != null) {
                // Get the current playlist from the audio service. If it's empty, set it
                // equal to the local playlist. If it's the same playlist, adopt the service's copy.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSame(audioServicePlaylist)) {
                    // After this assignment the field and the service share one object, so later
                    // index changes here, such as playTrack's setCurrentIndex, act on the list the
                    // service plays from.
                    playlist = audioServicePlaylist;  // reset the local playlist
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    // Update the list view.

                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A track index from the launching intent wins over pendingAutoPlay. Playback
                // starts here only when the service is stopped, or is paused on a different
                // playlist, and both values are cleared either way so a later reconnect does not
                // restart it. This is skipped while the playlist is still null;
                // refreshPlaylistAdapter consumes the values once the playlist arrives.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSame(audioService.getPlaylist()));
                // For example, launched with AutoPlayTrack 4 while the service is paused on
                // another playlist: canAutoPlay is true, track 4 plays, and autoPlayTrack becomes
                // -1. Had the service been paused on this same playlist, nothing would play but
                // the value would still be cleared.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until a new
            // connection replaces it or onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Sets the reference that CacheSyncTask and the context menu's download, cancel,
            // restart and clean-up actions read. The cache service is switched to
            // "audio_cache.dat" before checkRemote is called with this activity's
            // "Radio65157_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.checkRemote("Radio65157_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            boundCache = null;
        }
    };

    /** Blinks the current time while playback is paused. */

    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view between visible and invisible, so the time
            // blinks while paused. Callers that stop the blinker set the view VISIBLE afterwards
            // because the last tick may have hidden it.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread through postDelayed. It copies the service position into the
            // seek bar when there is one, otherwise only into the time text, and re-posts itself
            // one SECOND later only while the service is playing, so the chain ends by itself when
            // playback stops. onStop removes pending runs from both views.
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position, and the text then
                    // reads 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Re-enable the handler in one second if the track is still playing.

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, SECOND);
                    }
                } else {  // update just the text view, not the progress bar

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    // Re-enable the handler in one second if the track is still playing.

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        timeCurrentView.postDelayed(progressUpdater, SECOND);
                    }
                }
            }
        }
    };

    /**
     * Utility function for formatting a now-playing string
     * @param audioItem
     * @return string suitable for sharing to other apps
     */
    private String formatNowPlaying(AudioItem audioItem) {
        // Builds "title (album, artist, info)" from whichever parts are non-empty, with the item's
        // year field as the info part, appends the uri for remote items, and falls back to the
        // bare uri when there is no title. The text is then wrapped in R.string.listening_to.
        String result = "";

        if (audioItem != null) {
            String title = audioItem.title;
            boolean haveTitle = title != null && title.length() > 0;

            if (haveTitle) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String shoutcastInfo = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveShoutcastInfo = shoutcastInfo != null && shoutcastInfo.length() > 0;

                // For example, title "Song", album "Album", no artist and year "1999" give "Song
                // (Album, 1999)"; with only a title the parentheses are left out entirely.
                if (haveAlbum || haveArtist || haveShoutcastInfo) {
                    String groupText = title + " (";

                    if (haveAlbum) {
                        groupText += album;

                        if (haveArtist) {
                            groupText += ", " + artist;
                        }

                        if (haveShoutcastInfo) {
                            groupText += ", " + shoutcastInfo;
                        }
                    } else if (haveArtist) {
                        groupText += artist;

                        if (haveShoutcastInfo) {
                            groupText += ", " + shoutcastInfo;
                        }
                    } else {
                        if (haveShoutcastInfo) {
                            groupText += shoutcastInfo;
                        }
                    }

                    groupText += ")";
                    title = groupText;
                }

                // For streams, add the URI.

                if (audioItem.isRemote()) {
                    // A remote item's uri is appended after a space, so "Song (Album)" becomes
                    // "Song (Album) " followed by the uri.
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                result = title;
            } else {
                // Use the stream URI if we don't have a title for the stream.

                String audioItemUri = audioItem.uri;
                // Without a title only a non-empty uri is used; with neither, the inner text stays
                // empty.
                boolean haveAudioUri = audioItemUri != null && audioItemUri.length() > 0;

                if (haveAudioUri) {
                    result = audioItem.uri;
                }
            }
        }

        // The wrapping runs even for an empty inner text, including a null audioItem, so callers
        // get the listening_to string filled with an empty argument.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Set a ringtone, or a pending write-to-external-storage request waiting for permission.
     * @param ringtoneType
     * @param trackIndex
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        // The request is recorded first because the confirm dialog callbacks and
        // onRequestPermissionsResult finish it later from these fields. ringtoneType is one of the
        // MY_PERMISSIONS ring, notification or alarm codes, not a RingtoneManager type.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Show an explanation to the user asynchronously. If the user accepts,
            // the permission is requested; otherwise the pending request is dropped.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType equals the ringtoneType stored
                                        // above, so the request code tells
                                        // onRequestPermissionsResult which sound type to set.
                                        ActivityCompat.requestPermissions(Radio65157.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other answer drop the
                                        // request; back or an outside tap reaches the cancel
                                        // listener below, which does the same.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system permission prompt is shown at once with
                // the ringtone code as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted.

            switch (ringtoneType) {
                // Maps the permission code to the RingtoneManager type; an unknown code does
                // nothing but still clears the pending fields below.
                case MY_PERMISSIONS_RING:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MY_PERMISSIONS_NOTIFICATION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MY_PERMISSIONS_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Start the set ringtone service for a track.
     * @param trackIndex
     * @param ringtoneType RingtoneManager.TYPE_* value
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order, each failure ending with a long toast: external storage mounted,
        // playlist present, valid index, not a live stream, and, for the ringtone type only, a
        // device with a phone. Only when all pass does SetRingtoneService start with the item, the
        // playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load the playlist from a saved JSON file.
     *
     * @param maxAgeInMilliseconds maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        // Asks the playlist manager service to read the saved "Radio65157_playlist.json", passing
        // the maximum age as an extra. The outcome comes back as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver answers the second by expanding
        // the playlist from resources.
        Intent intent = new Intent("quavonix.anime.radio.ws.Radio65157.PlaylistManager.action.LOAD",
                null, this, Radio65157_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65157_playlist.json");
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    private void showConfirmDialog(String messageText,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        // Both buttons share onClickListener, which tells them apart by its which argument;
        // dismissing with back or an outside tap calls onCancelListener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Both references are cleared before the post, so onDestroy and the loading dialog's
        // cancel listener have nothing left to cancel once the fetch has reported.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Show the popup window on the UI thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the thread the handler was created on, the UI thread, since the
                    // field is initialised with the activity; the loading dialog is discarded
                    // before the info dialog is shown.
                    removeDialog(IDialog_LOADING_TRACK_INFO);

                    // Collect the track info and load the popup view.

                    if (result == null || result == DownloadResult.empty()) {
                        // A null result and DownloadResult.empty() both mean no metadata. The title
                        // is the item's own and the stream text stays empty, which hides that
                        // section.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // When the stream reports a song title it is placed under the item title
                        // after a blank line; for example "Station" and "Song" give "Station", two
                        // line separators, then "Song".
                        boolean webTitle = result.getSongTitle().length() > 0;
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = webTitle ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                                : item.title;
                        // Five lines joined by the platform line separator: online or offline by
                        // whether status is non-zero, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those sections; only the title, stream and description sections can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only while the flag is true.
                    showDialog(IDialog_TRACK_INFO);

                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the shuffle mode. The audioService object may be null.
     * @param newShuffleMode
     * @param toastText
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        // Writes the mode both to the local playlist and to the service's playlist, which may be
        // the same object, then stores its name under "PLAYLIST_MODE", where getPlaylistMode reads
        // it back first.
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = newShuffleMode;
        }

        // Store the shuffle mode.

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                // commit writes the preference before returning, so a following getPlaylistMode
                // sees the new value.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Set the repeat mode. The audioService object may be null.
     * @param newRepeatMode
     * @param toastText
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        // The service is updated through setRepeatMode rather than by writing a playlist field;
        // the name is stored under "REPEAT_MODE" for getRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        // Store the repeat mode.

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private boolean hasNewBadHtml(String audioItemUri) {
        // False for a null uri; otherwise true unless the uri equals lastBadHtml. With lastBadHtml
        // null, any non-null uri counts as new.
        return audioItemUri != null && !audioItemUri.equals(lastBadHtml);
    }

    private void updatePlayPauseButtons(boolean isPlayback) {
        // The pause button shows only when playback is active and the service holds this playlist;
        // otherwise the play button shows. Exactly one of the two is visible once both are found.
        boolean isPlaying = isPlayback && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Stores the request, then asks for confirmation before leaving for the system
        // write-settings screen. The result returns to onActivityResult under
        // MY_PERMISSIONS_SETTING_RING, which re-enters setRingtoneWithPermission for the storage
        // permission step.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String packageName = "quavonix.anime.radio.ws";
                        // The intent names this app's package in a package: data URI so the
                        // settings screen opens on this app's entry.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + packageName));
                        startActivityForResult(intent, MY_PERMISSIONS_SETTING_RING);  // see onActivityResult
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showToast(String messageText) {
        // Reuses one Toast, created on first use, by changing its text; null or empty text shows
        // nothing.
        boolean haveMessage = messageText != null && messageText.length() > 0;
        if (haveMessage) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing so the bundle still saves the latest
        // title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        // Accepts only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
        // value throws IllegalArgumentException, so the MY_PERMISSIONS codes must not be passed
        // here.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    private static String getAnalyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Expand the entire playlist in the background; the playlist manager sends a broadcast
        // event when it is done.

        Intent intent = new Intent("quavonix.anime.radio.ws.Radio65157.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio65157_PlaylistManager.class);
        // The playlist skeleton reaches the manager through its static setCurrentPlaylist before the
        // service starts; the tracks come from the resource arrays in the extras. The id is the
        // same one onCreate uses for a fixed playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same path string as the fixed playlist built in onCreate. The repeat mode here is OFF,
        // but the receiver replaces both modes with the saved ones when the result arrives.
        builder.path = "Radio65157/radio_playlist_367304_271569_65157";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio65157_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio65157_track_files);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio65157_track_titles);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio65157_track_descriptions);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio65157_track_types);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65157_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // of PlaylistManagerReceiver does not call savePlaylist.
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
        // onStop.
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        // Update the list view (in case the playlist has changed) and restore the scroll position.

        if (recyclerView == null) {
            // onCreate assigns recyclerView before any caller, so this only guards against a
            // layout without the recycler view.
            return;
        }

        // The adapter is created once; later calls hand it the new playlist instead of replacing
        // it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio65157.this, this, Radio65157.this, playlist,
                    R.layout.audio_list_row_radio65157));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the index of the view item to set at the top of the view's window.

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Restores the first visible row stored by savePreferences under "listIndex" in the
            // activity's private preferences, defaulting to the top.
            int index = preferences.getInt("listIndex", 0);

            if (linearLayoutManager != null) {
                linearLayoutManager.scrollToPosition(index);
            }
        }
        // Same auto-play rule as onServiceConnected, for the case where the playlist arrives after
        // the service: a launch track wins over pendingAutoPlay, playback starts only if the
        // service is stopped or paused on another playlist, and both requests are cleared
        // afterwards.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSame(serviceList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;  // don't do this again
            } else if (pendingAutoPlay) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSame(serviceList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // We're not auto-playing a track, so there's nothing more to do.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A shared preferences file holding the shuffle and repeat modes; the list position lives
        // in the activity's own getPreferences file instead.
        return getSharedPreferences("quavonix.anime.radio.ws.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getPrefs();
        String savedMode = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
        // A stored name wins over any in-memory mode. valueOf throws IllegalArgumentException for
        // a name that is not a ShuffleMode constant.
        if (savedMode != null) {
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }

        // Fallback order: local playlist, then service, then SEQUENTIAL.
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings = getPrefs();
        String savedMode = (settings != null) ? settings.getString("REPEAT_MODE", null) : null;
        // Same pattern as getPlaylistMode: stored name first, then a non-null mode on the local
        // playlist, then OFF.
        if (savedMode != null) {
            return Playlist.RepeatMode.valueOf(savedMode);
        }

        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    private void savePreferences() {
        int listPosition = 0;

        if (linearLayoutManager != null) {
            // The first completely visible row, or 0 when none is completely visible, such as one
            // tall row filling the screen. Nothing is saved at all while linearLayoutManager is
            // null.
            listPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);  // the index of the first visible item

                    if (playlist != null) {
                        // The player state name and current index are saved with the list position
                        // when there is a playlist.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Tests whether the service holds this activity's playlist by isSame. Most UI updates,
        // and every AudioServiceReceiver event, are gated on this.
        boolean result = audioService != null && playlist != null &&
                playlist.isSame(audioService.getPlaylist());
        return result;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 writing system settings needs no runtime grant, so the result stays true;
        // from API 23 on, Settings.System.canWrite decides.
        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean hasPhone() {
        boolean result = true;
        // Counts the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a
        // missing TelephonyManager also counts as a phone.
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null) {
            int phoneType = phoneManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    private void startRefreshAnimation() {
        // If the refresh item isn't available yet, start the animation when it is.
        boolean wasDeferred = false;
        // Before onCreateOptionsMenu has set refreshMenuItem, the request is kept in
        // startProgressWhenReady; a later call with the item present clears the flag.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            wasDeferred = true;
        }
        startProgressWhenReady = wasDeferred;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag also cancels a deferred start, so a menu created later does not show
        // the animation.
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // Runs only while the service holds this playlist. With a track, it sets the time from
            // the position, -1 reading 0:00, and restarts the one-second progress chain if
            // playing; without one, it shows 0:00.
            if (audioService.hasTrack()) {
                // The title is read from the service only while trackTitleView is null, which is
                // the case after playTrack or onStop dropped it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String message = (seekPosition == -1 ? "0:00" : TimeFormatter.format(seekPosition));
                setTimeText(message);

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    // Removing first keeps a single progress chain on this view even when
                    // updatePlaybackUi runs repeatedly.
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, SECOND);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("quavonix.anime.radio.ws.Radio65157.PlaylistManager.action.SAVE", null,
                this, Radio65157_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65157_playlist.json");
        // The playlist is passed through the manager's static setter before startService, since
        // the intent carries only the file name.
        Radio65157_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track
     * when the service already plays this playlist.
     * @param newPlaylist
     */
    private void adoptPlaylistOnService(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. If the service has no playlist, the
        // new one is simply set. Otherwise the service's list is compared with the new one and,
        // when it is the same playlist with changed contents, the current track is carried over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isLocked();
                // Both callers assign playlist to newPlaylist first, so this compares the
                // service's list with the new one. Equal lists skip the index work; a list that is
                // neither equal nor isSame leaves the service untouched.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The playlist has changed; we try to restore the current track to the one playing.
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's current index is kept if it still points at the item being
                    // played. Otherwise the playing item is found in the new list by indexOf, then
                    // by uri; if it moved from index 2 to 5, index 5 becomes current. An index the
                    // new list rejects as invalid leaves its current index unchanged.
                    if (trackIndex == -1 ||
                            !AudioItem.areEqual(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state in every case that reaches
                // this line.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a cache service, a non-empty name and an existing file at the path the
        // cache service maps the name to.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Implement the PlaylistAdapter.ItemClickListener interface.

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String event = getAnalyticsEventName();
        String source = getActivityTitleForAnalytics();
    }

    /**
     * Set the play position to the specified track and start playing it.
     * @param trackIndex
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the item lookup, and the item comes from the adapter, so the
            // adapter must show this same playlist for the index to match.
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                // Nothing happens without an adapter item or a service. The service gets this
                // playlist, then a play intent with the track index; the same intent is used to
                // bind when no connection exists, and onServiceConnected then refreshes the
                // controls.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio65157.this,
                        audioService.getClass());

                intent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;  // ensure we update the display

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio65157_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The radio_controls layout replaces the music_controls stub; if inflation gives no view
        // the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(0xffffffff);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop route their clicks to onClick.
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
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        if (accentIndex == -1) {
            accentIndex = AppBranding.getThemeColor(this);
        }
        boolean trackInfoPending;
        // On recreation the track info state, the title and the refresh flags come back from the
        // bundle. trackInfoPending combines a dialog that was showing with a fetch that was still
        // running.
        if (savedInstanceState != null) {
            // The activity is being re-created.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" extra of 0 or more is played once both service and playlist are
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Set up the playlist.

        if (!Radio65157_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the playlist manager is idle, the playlist is either loaded from the saved file,
            // for expandable arrays, or built at once from the resource arrays. If it is busy, its
            // result will arrive by broadcast, so only the flags and the refresh animation are set
            // up here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio65157_track_types,
                    R.array.Radio65157_track_files);

            if (playlistExpandable) {

                // 24 * HOUR_IN_MILLIS is 86,400,000 ms. While the track info dialog is showing or
                // pending, the maximum age is 0 instead.
                long maxModuleAge = 24 * DateUtils.HOUR_IN_MILLIS;  // 24 hours

                if (showingTrackInfo || trackInfoPending) {
                    maxModuleAge = 0;
                }
                needRefreshAction = true;

                loadPlaylist(maxModuleAge);
            } else {
                // A fixed playlist is ready at once, so the adapter is filled here; the service
                // receives it when onServiceConnected runs.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio65157/radio_playlist_367304_271569_65157";
                builder = builder.addTracks(this,
                        R.array.Radio65157_track_files,
                        R.array.Radio65157_track_titles,
                        R.array.Radio65157_track_descriptions,
                        R.array.Radio65157_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation playlistExpandable and needRefreshAction already came from the
            // bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio65157_track_types,
                        R.array.Radio65157_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio65157_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the volume controls adjust the music volume.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set the default toolbar tint.
        applyToolbarTheme(-1);
    }

    /**
     * Reset the toolbar tint. This is called on startup using the default toolbar tint, and again
     * when a Palette swatch is ready.
     * @param toolbarTint default primary icon tint if -1; otherwise the tint to apply
     */
    private void applyToolbarTheme(int toolbarTint) {
        // -1 selects the tint from the toolbar theme's text color; if the theme attribute resolves
        // to 0, toolbarTint keeps its earlier value. Any other value is used as given. The
        // alternate tint starts equal and is replaced by the theme's secondary color when the
        // theme resolves.
        if (toolbarTint == -1) {
            // Set the default.
            int tintTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (tintTheme != 0) {
                Context themedContext = ThemeAttrs.createThemedContext(this, tintTheme);
                this.toolbarTint = ThemeAttrs.getTextColor(themedContext);
            }
        } else {
            this.toolbarTint = toolbarTint;
        }

        this.toolbarTintAlt = this.toolbarTint;

        int tintTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (tintTheme != 0) {
            Context themedContext = ThemeAttrs.createThemedContext(this, tintTheme);
            toolbarTintAlt = ThemeAttrs.getSecondaryColor(themedContext, this.toolbarTint);
        }

        // Apply the tint to the music control widgets.

        ImageView imageView = (ImageView) findViewById(R.id.play);
        // The tint is applied to play, pause and stop with SRC_IN, which recolors the icon's
        // opaque pixels, and as text color on the title and time.
        if (imageView != null) imageView.setColorFilter(this.toolbarTint,
                PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(this.toolbarTint,
                PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(this.toolbarTint);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(this.toolbarTint);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(this.toolbarTint,
                PorterDuff.Mode.SRC_IN);

    }

    // This receiver is called when the set ringtone service returns a broadcast event.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
            String action = intent.getAction();
            boolean success = "quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!success && "quavonix.anime.radio.ws.SetRingtoneService.ERROR".equals(action)) {
                success = false;
            }
        }
    }

    /** Events from the playlist manager arrive as local broadcasts */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Registered only between onStart and onStop, so results that arrive while stopped are
            // not seen here; onRestart then reloads or re-expands according to the manager's saved
            // status.
            String action = intent.getAction();
            if ("quavonix.anime.radio.ws.Radio65157.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds the old local one. A service playing another playlist gives false, and
                // the new list is not pushed to it below.
                boolean playIfPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist));
                // The repeat mode comes from getRepeatMode and the shuffle mode from
                // getPlaylistMode, not from the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Set the new playlist, preserving the repeat and shuffle modes.

                Playlist currentPlaylist = Radio65157_PlaylistManager.getCurrentPlaylist();
                // The manager publishes its result through the static getCurrentPlaylist; with
                // null nothing changes.
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service adopts the new list, with its playing track carried over, before
                    // the adapter refresh that may auto-play and before the list is saved to its
                    // file.
                    adoptPlaylistOnService(playlist);

                    // Update the display.

                    refreshPlaylistAdapter();

                    // Save the playlist.
                    savePlaylist();

                    if (playIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Support the case where the player is paused when the list is loaded.

                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) blinkTimer.start();
                        }
                    }
                }
            } else if ("quavonix.anime.radio.ws.Radio65157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand and save the playlist.
                expandPlaylist();
            } else if ("quavonix.anime.radio.ws.Radio65157.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED, except the list is not saved here, because
                // expandPlaylist asked the manager to save after expanding, and the paused blink
                // is not restarted.
                boolean playIfPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Set the new playlist, preserving the repeat and shuffle modes.

                Playlist currentPlaylist = Radio65157_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylistOnService(playlist);

                    // Update the display.

                    refreshPlaylistAdapter();

                    if (playIfPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager has no playlist, so the animation does not stay on
                // after an expansion result.
                stopRefreshAnimation();
            } else if ("quavonix.anime.radio.ws.Radio65157.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("quavonix.anime.radio.ws.Radio65157.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, by stopping the refresh animation; load and save
                // errors change nothing here. valueOf throws IllegalArgumentException for a status
                // name that is not a PlaylistStatus constant.
                String status = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus cause = PlaylistStatus.valueOf(status);
                    switch (cause) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // An AsyncTask to sync the media cache with the playlist. This fixes up the
    // state of the media cache entries to match the playlist and the player.

    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute: doInBackground reads the playlist, the services and the
         * file check through it without a null check.
         */
        Radio65157 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist on a background thread and reconciles each cached entry's flag
            // and state with the files and the player. Returns true when any entry changed, which
            // makes onPostExecute redraw the list.
            Playlist playlist = activity.playlist;
            boolean result = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Without storage every file check counts as missing, so flags are cleared and
                // DOWNLOADED entries reset to NONE. autoDownload decides whether QUEUED entries
                // start downloading.
                boolean doFileExistsCheck = ConnectionChecker.isStorageAvailable();
                boolean autoDownload = ConnectionChecker.canDownload();

                if (activity.audioService != null) {
                    boolean isPlayingThisList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the playing item is
                    // AudioItem.empty() and isPlayingThisList is false, so the playback sync below
                    // is skipped for every item.
                    AudioItem playingItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks isCancelled on each step so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isPlaying = audioItem.matches(playingItem);

                        // If the item is in the cache, fix its status.

                        if (activity.audioCacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A flagged entry whose file is missing loses its flag; an unflagged
                            // DOWNLOADED entry gains the flag when its file exists and is reset to
                            // NONE when it does not.
                            if (cacheItem.flagged) {
                                // Clear the flag unless the cached file is known to exist.
                                boolean fileDownloaded = doFileExistsCheck &&
                                        activity.isCachedFileAvailable(cacheItem.fileName);
                                if (!fileDownloaded) {
                                    activity.audioCacheService.setFlagged(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Flag the item if its file exists; otherwise reset its state.
                                boolean fileDownloaded = doFileExistsCheck &&
                                        activity.isCachedFileAvailable(cacheItem.fileName);
                                if (fileDownloaded) {
                                    activity.audioCacheService.setFlagged(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            // Start queued downloads, and stop items that are no longer playing.

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED entry starts downloading only when downloads are allowed
                            // and the item is downloadable and not a live stream. A PLAYING or
                            // STREAMING entry for an item that is not the one playing in this
                            // playlist is set to STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && (!isPlayingThisList || !isPlaying)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // Sync the player status.

                        if (isPlayingThisList && isPlaying) {
                            // The playing item's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other player states leave it
                            // alone.
                            if (activity.audioService.isPlaying()) {
                                boolean isStreaming = activity.audioService.isStreaming();
                                CacheItem.CacheState status = isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setStatus(uri, status);
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and DOWNLOADED checks run. A flagged entry
                    // with its file present and any entry neither flagged nor DOWNLOADED are
                    // skipped; every other loaded entry counts as changed.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        // If the item is in the cache, fix its status.
                        if (activity.audioCacheService.isLoaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.flagged) {
                                boolean isFileDownloaded = doFileExistsCheck &&
                                        activity.isCachedFileAvailable(cacheItem.fileName);
                                if (isFileDownloaded) {
                                    continue;
                                }
                                activity.audioCacheService.setFlagged(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileDownloaded = doFileExistsCheck &&
                                        activity.isCachedFileAvailable(cacheItem.fileName);
                                if (fileDownloaded) {
                                    activity.audioCacheService.setFlagged(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // No cache service to sync with.
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // The adapter is redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {

        // A background of -1 keeps the current color; any other value is stored and paints the
        // music controls.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;

            LinearLayout lfl = (LinearLayout) findViewById(R.id.music_controls);
            if (lfl != null) lfl.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarTheme(iconColor);  // -1 iff using default primary icon tint
    }

    private void setTimeText(String timeText) {
        // Looks the time view up on first use; the progress chain and the broadcast handlers all
        // write the time through here.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio65157_activity_title);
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
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Play hands the playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist. Pause and stop just forward the service's actions.
            // Play, pause and stop do nothing without a connected service.
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String event = getAnalyticsEventName();
                    String source = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist the step goes to the service; otherwise
                // only the local index moves and the list is redrawn, with no playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode read by
                // getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the share action is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide the share item.
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. Keeping refreshMenuItem null
        // otherwise turns later startRefreshAnimation calls into a stored flag only; a deferred
        // start is carried out here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;  // do not accept startRefreshAnimation calls
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; cases that leave it false, including the shuffle items after
        // changing the mode, are passed on to the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                savePreferences();
                // The list position is saved before the re-expansion replaces the playlist, so
                // refreshPlaylistAdapter can scroll back to it.
                expandPlaylist();

                String analyticsEvent = getAnalyticsEventName();
                String analyticsCategory = getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                // The repeat items act only with a playlist; without one they go to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String messageText = "";
                // With a track in the service, the message is the service's now-playing text,
                // unless it is empty or the no-track text, plus the uri of a remote item. Without
                // one, the playlist's current item is formatted instead; no playlist or no current
                // index leaves the message empty.
                if (audioService != null && audioService.hasTrack()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                        messageText = getString(R.string.listening_to, statusText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (messageText.length() > 0) {
                            messageText += " ";
                        }
                        messageText += audioItem.uri;
                    }
                } else if (playlist == null || playlist.getCurrentIndex() == -1) {
                    messageText = "";
                } else {
                    messageText = formatNowPlaying(playlist.getCurrentItem());
                }

                // An empty message is replaced by the listening_to text with the app name.
                if (messageText.length() == 0) {
                    messageText = getString(R.string.listening_to, AppBranding.getAppName(this, accentIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        messageText);
                startActivity(sendIntent);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            // Call the superclass method for an unhandled item.
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Set up the context menu. If the device has no phone, omit the ringtone item.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Each item's ID is the track index so onContextItemSelected can find the track; the
            // item's title as header and the show-info item appear only when the item exists.
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CMG_SHOW_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also needs a device with a phone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(CMG_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CMG_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CMG_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CMG_SHARING, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the track index; -1 means no track and goes straight to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            case CMG_RINGTONE:
                if (ringtoneEnabled) {
                    // When system settings can already be written, the flow moves on to the
                    // storage permission step; otherwise the write-settings screen comes first and
                    // onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_RING, index);
                        return true;
                    }

                    requestWriteSettingsPermission(MY_PERMISSIONS_RING, index);
                    return true;
                }
                break;

            case CMG_NOTIFICATION:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_NOTIFICATION, index);
                        return true;
                    }

                    requestWriteSettingsPermission(MY_PERMISSIONS_NOTIFICATION, index);
                    return true;
                }
                break;

            case CMG_ALARM:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(MY_PERMISSIONS_ALARM, index);
                        return true;
                    }

                    requestWriteSettingsPermission(MY_PERMISSIONS_ALARM, index);
                    return true;
                }
                break;

            case CMG_SHOW_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isStream = audioItem.source.isLiveStream();

                        // Showing the loading dialog starts the fetch: onPrepareDialog reads
                        // pendingTrackInfoItem and launches the matching task.
                        pendingTrackInfoItem = audioItem;

                        showDialog(IDialog_LOADING_TRACK_INFO);
                    }
                }
                break;

            case CMG_SHARING:
                if (shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // The share text comes from formatNowPlaying; without a playlist or
                            // item a toast is shown and no activity starts.
                            String nowPlaying = formatNowPlaying(audioItem);

                            // Build the sharing intent.

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppBranding.getAppName(this, accentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case CMG_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // The play intent is wrapped in a PendingIntent handed to the cache
                        // service as the autoplay intent. It carries the track index, the playlist
                        // id, the manager's action prefix, the title, and a second PendingIntent
                        // that reloads the playlist file. Each PendingIntent takes its own
                        // RequestCodes.next() value so the two stay distinct.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("quavonix.anime.radio.ws.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", index);
                        playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio65157_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("quavonix.anime.radio.ws.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio65157_PlaylistManager.createLoadIntent(this,
                                "Radio65157_playlist.json");
                        playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // If no PendingIntent comes back, a toast reports that the audio service
                        // cannot be started and nothing is queued.
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download is queued directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent is
                        // started.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT",
                                    pendingPlayIntent);
                            startService(downloadIntent);
                        }
                        String analyticsEvent = getAnalyticsEventName();
                        String analyticsCategory = getActivityTitleForAnalytics();
                    }
                }
                break;

            case CMG_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Plain download: live streams and non-downloadable items are skipped, and
                        // the fallback intent sets AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case CMG_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the item is left alone.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case CMG_PLAY:
            case CMG_PLAY_ALT:
                playTrack(index);

                String playEvent = getAnalyticsEventName();
                String playCategory = getActivityTitleForAnalytics();
                break;

            case CMG_PAUSE:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the
                    // selected row is its current track; other rows do nothing, yet the selection
                    // still counts as consumed.
                    boolean isTargetedTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isTargetedTrack) {
                        audioService.playerType = 3;

                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case CMG_STOP:
                if (audioService != null && playlist != null) {
                    boolean isTargetedTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isTargetedTrack) {
                        audioService.playerType = 3;

                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            case CMG_RESTART:
                if (audioService != null && playlist != null) {
                    // For the current track, playback seeks to 0 and the stored progress is reset;
                    // for another row only the stored progress under the item's key is reset, and
                    // only with a cache service. The list is redrawn after either.
                    boolean isTargetedTrack = playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean didStop = false;

                    if (isTargetedTrack) {
                        audioService.playerType = 3;

                        audioService.setAutoResume(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        }
                        didStop = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(index), 0);
                        didStop = true;
                    }
                    if (didStop) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case CMG_CLEAN_UP:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The cached copy is deleted through the bound service, or through a
                        // DELETE intent when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group that reaches here reports the item as consumed, even when its
        // conditions did not hold; only the default case and index -1 reach the superclass.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Check which request we're responding to
        if (requestCode == MY_PERMISSIONS_SETTING_RING) {
            // Only the write-settings request is handled here. If writing is now allowed,
            // setRingtoneWithPermission is re-entered with the stored request, which then checks
            // the storage permission; otherwise the request is dropped.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 &&
                        pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Permission wasn't granted
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each ringtone code starts the matching sound type for pendingTrackIndex when the first
        // result is a grant; an empty result array means the request was cancelled.
        switch (requestCode) {
            case MY_PERMISSIONS_RING: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MY_PERMISSIONS_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MY_PERMISSIONS_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the pending call data.
        pendingRingtoneType = -1;
        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingTrackIndex = -1;
    }

    /**
     * Receives the audio service's local broadcasts, registered in onStart and unregistered in
     * onStop. Every action is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("quavonix.anime.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("quavonix.anime.radio.ws.extra.STATE");
                int playerType = intent.getIntExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing:
                        // Preparing shows the title and the pause button, stops the blink with the
                        // time visible, and resets progress to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the progress chain, and the blink stops with
                        // the time left visible.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Pausing shows the play button and starts blinking the time; the progress
                        // chain stops on its own because the service is no longer playing.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // Stopped resets progress and buttons, stops the blink, and clears the
                        // title unless it already shows the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so each row can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int newPosition = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));

                } else {  // update just the text view, not the progress bar
                    int newPosition = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));

                }
            } else if ("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String messageText = intent.getStringExtra("quavonix.anime.radio.ws.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track text. When the service is stopped,
                // a non-empty text is blanked unless the current title is null or the no-track
                // text; a stopped player sending a station name while an earlier title shows
                // leaves the title empty.
                if (messageText == null || messageText.length() == 0) {
                    messageText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // If stopped, clear the title text unless it shows "no track".
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            messageText = "";
                        }
                    }
                }
                setTrackTitle(messageText);

            } else if ("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("quavonix.anime.radio.ws.broadcast.ERROR".equals(action)) {
                String messageText = intent.getStringExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE");
                // Error messages replace the title; a missing message changes nothing.
                if (messageText != null) {
                    setTrackTitle(messageText);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running metadata task is cancelled and the service reference dropped; the binding
        // itself was released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Binds with the START action unless a connection exists or is pending; onServiceConnected
        // does the rest.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("quavonix.anime.radio.ws.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so each is registered once per start.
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

        // Listen for ringtone completions.

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quavonix.anime.radio.ws.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listen for playlist manager events.

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "quavonix.anime.radio.ws.Radio65157.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quavonix.anime.radio.ws.Radio65157.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quavonix.anime.radio.ws.Radio65157.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quavonix.anime.radio.ws.Radio65157.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quavonix.anime.radio.ws.Radio65157.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the connection completes this does nothing, because isPlayingThisPlaylist needs
        // the service.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on the way out unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio65157_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Releases the binding made in onStart or playTrack, including one still in progress.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Pending progress runs are removed from both views they may have been posted on, and the
        // cached views are dropped.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;

        // A paused service restarts the blinker when the connection is made again in onStart.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        // Also cancels a deferred animation start.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // After a stop, an expandable playlist is refreshed according to the manager's saved
        // status: EXPANDED re-runs the expansion, SAVED loads the file with a 24-hour maximum age;
        // other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Read the playlist status preference.
            PlaylistStatus status = Radio65157_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {  // expansion is good for 24 hours
                long maxModuleAge = 24 * DateUtils.HOUR_IN_MILLIS;
                loadPlaylist(maxModuleAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved every time the activity pauses.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a fetch is pending; onCreate treats its presence as a
        // pending fetch.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no value
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;

        switch (dialogId) {
            case IDialog_TRACK_INFO:
                // Inflate the dialog layout.
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, which onPrepareDialog fills and
                // onSaveInstanceState reads the scroll offset from.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not rebuild a closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;

            case IDialog_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the loading dialog stops a running fetch and discards the
                        // dialog, so the next showDialog builds and prepares it anew; with no task
                        // running nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(IDialog_LOADING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // onPrepareDialog runs on every showDialog, so the views are refilled from the trackInfo
        // fields each time.
        if (dialogId == IDialog_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView editText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (editText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    editText.setText(title);
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section, heading, divider and text, shows only when its field is non-empty
                // and is GONE otherwise; the album, year, stream and description sections follow
                // the same pattern.
                boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasArtist) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasAlbum) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasYear) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // The stream section holds the multi-line status text built by showTrackInfo.
                boolean hasBitrate = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasBitrate) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasDescription) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the new text has been laid out, restoring
                            // the offset saved across recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == IDialog_LOADING_TRACK_INFO) {
            // Preparing the loading dialog starts the fetch for pendingTrackInfoItem, picking the
            // task by item kind: a stream query for live streams, an asset read for assets, and
            // MetadataTask by uri otherwise.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // Query the stream's metadata unless the URI is the last one that failed.
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // A live stream whose uri equals lastBadHtml is not queried again; its info
                    // shows at once from DownloadResult.empty().
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Asset and other items share this listener, which is handed the activity and the
                // item.
                TrackInfoListener progressListener = new TrackInfoLoadListener(this, item);
                // Assets are read through a file descriptor; other items go to MetadataTask by
                // URI.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(progressListener);
                    trackInfoTask = assetTask;
                    try {
                        // Read the track from the playlist's assets folder.
                        String uri = item.uri;
                        String subfolderName = playlist != null ? playlist.folder : null;
                        // For example, folder "tracks" with uri "a.mp3" opens "tracks/a.mp3".
                        // A null or empty folder uses the uri alone.
                        String path = subfolderName != null && !"".equals(subfolderName)
                                ? subfolderName + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        // If the asset cannot be opened, the task is dropped and the info dialog
                        // still appears, posted so it runs after this prepare call, with the
                        // item's own title and description.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                MetadataTask streamTask = new MetadataTask(progressListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // With no item pending, as when the loading dialog is restored after the fetch already
            // reported, the loading dialog is swapped for the info dialog built from the saved
            // fields.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(IDialog_LOADING_TRACK_INFO);
                        showDialog(IDialog_TRACK_INFO);
                    }
                });
            }
        }
    }
}
