/*
 * Runs a radio playlist screen: tracks are listed in a RecyclerView, playback is driven through
 * AudioService intents and a bound connection, and the service's state is mirrored into the title,
 * time and play/pause views. The playlist is either built from resource arrays in onCreate or,
 * when expandable, delivered by Radio65167_PlaylistManager broadcasts that swap in a fresh copy
 * and pass it to the service. The playlist and audioService fields are shared by almost every
 * handler, and most UI syncing is gated on isPlayingThisPlaylist. onStart binds the service and
 * registers three local receivers, and onStop undoes both.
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

/**
 * The activity is its own click and context-menu listener: row taps from the adapter arrive in
 * onItemClick, long-press menus are built in onCreateItemContextMenu, and the play, pause and stop
 * buttons wired in onCreate all report to onClick.
 */
public class Radio65167 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @SuppressWarnings("unused")
	private static boolean debugMode = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key each time it is asked.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; it is saved and
     * restored across recreation and compared with the no_track string when the player stops, so a
     * stop only blanks a title that shows real track text.
     */
    private String statusText;
    // Services, playlist, etc.
    private AudioService audioService;
    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null check
     * in onStart keeps it from being registered twice when the activity starts again without
     * stopping.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared only by cacheConnection's callbacks.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and set back to null in onStop so its background walk does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;
    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView. onSaveInstanceState captures it while
     * the dialog shows and onPrepareDialog reapplies it, so a rotation keeps the description where
     * the user left it; showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * These are written by showTrackInfo or restored from saved state, then read by
     * onPrepareDialog when dialog 2 is prepared; any field left null or empty hides its section of
     * the dialog.
     */
    String
            // These fields contain current track info so it's ready when
            // the dialog appears...
            trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to choose the fetch, and saved as a parcelable; a recreation that finds it makes onCreate
     * load the playlist with a max age of 0.
     */
    AudioItem pendingInfoItem;
    /**
     * The fetch that feeds dialog 3; it is cancelled when that progress dialog is cancelled or the
     * activity is destroyed, and showTrackInfo clears it once a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Restored from and saved under the LastBad7Html key; volatile gives its writes cross-thread
     * visibility. A live stream whose uri equals it skips the network fetch and shows the dialog
     * with an empty result instead.
     */
    volatile String lastBadHtml;
    // Playlist
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are known;
     * refreshPlaylistView and onServiceConnected each consume it, whichever finds both first, and
     * clear it afterwards.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, whose expanded action view serves as the progress indicator; null until
     * onCreateOptionsMenu runs, and kept null when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can expand
     * the refresh item once it is found; it is saved across recreation with the other progress
     * flags.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen. It makes onPrepareDialog fill the dialog views, and after
     * a recreation it makes onCreate load the playlist with a max age of 0; both dialog buttons
     * and cancel reset it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist object. The service may hold a different object for the same
     * list, so the code compares lists with isSame and pushes this object with setPlaylist before
     * each play request.
     */
    private Playlist playlist;
    private AudioCacheCallback boundCache;
    // Playback UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppBranding.getThemeColor, and it is
     * passed to AppBranding.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission, -1 for
     * none. It also serves as the storage permission request code, so onRequestPermissionsResult
     * can map the answer back to a sound type.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist index of the track waiting on that permission; it is set and reset to -1 together
     * with pendingPermissionCode on every outcome of the permission chain.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences each time onStart runs.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Default tint for the play, pause and stop images and the title and time text until
     * applyToolbarTheme resolves one from the theme or a toolbar swatch.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Pressed-state color derived in applyToolbarTheme from the toolbar theme's secondary color,
     * or the tint itself when the theme attribute is missing.
     */
    private int activeTintColor = 0xdfffffff;
    // State
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * bind a second time and onStop still unbinds a connection that has not reported back yet.
     */
    private boolean bindingStarted = false;
    /**
     * These flags gate which context-menu items are added and which selections are acted on; with
     * these starting values only the share item is offered among them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * The visibility the blinker applies next to the current-time view; each blinker run flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it can
     * remove and show dialogs whatever thread posts them.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate; stays -1 if the window manager returns no
     * display.
     */
    private int initialRotation = -1;
    // Extras
    private int autoPlayTrack = -1;

    // Connection to the audio playback service
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder must be a ServiceBinder, and serviceRef.get() may hand back null,
            // so every later step here checks audioService before using it.
            ServiceBinder binderBridge = (ServiceBinder) service;
            audioService = (AudioService) binderBridge.serviceRef.get();
            serviceBound = true;

            // Ensure the User Interface is properly updated to reflect
            // the current state.
            syncPlaybackUi();

            // If player is paused, start blinking the current time
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            // Update the playlist
            if (playlist != null && audioService != null) {
                // The service's list is adopted only when it is non-empty; a missing or empty list
                // means the service has nothing yet, so it is given this activity's playlist
                // instead.
                Playlist fresh = audioService.getPlaylist();

                if (fresh != null && fresh.size() != 0) {
                    if (playlist.isSame(fresh)) {
                        // Current playlist is the same as the service's playlist.
                        // Use the service's playlist, since it contains more current data than
                        // the loaded playlist
                        playlist = fresh;
                        // Every playlist hand-off in this activity also sets playerType 3 and
                        // turns auto resume off on the service.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        // Update the list view using the fresh playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter may not exist yet if the playlist view has not been
                        // refreshed; refreshPlaylistView creates it later from the same playlist
                        // field.
                        if (adapter != null)
                            adapter.setPlaylist(fresh);
                    }
                } else {
                    // The service has no playlist yet, so pass along the current playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // An explicit AutoPlayTrack extra wins over pendingAutoPlay. Both are cleared so a
                // later reconnect does not start playback again, and the return skips the track-0
                // fallback below. As in refreshPlaylistView, either starts only if the player is
                // stopped, or paused on a different list.
                boolean sameList = playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped, or paused on another list.
                // Example: paused on this same list gives sameList true and canAutoPlay false, so
                // a paused track is not replaced; paused on a different list gives true and the
                // requested track starts.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !sameList;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }

                if (pendingAutoPlay) {
                    if (canAutoPlay)
                        playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            ServiceBinder binderBridge = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binderBridge.serviceRef.get();
            cacheBound = true;
            
            // The cache is pointed at its data file first, then checkRemote is given this
            // activity's own cache file name; both run right after the binder is unwrapped.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.checkRemote("Radio65167_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The bound cache reference is dropped together with the flag so nothing uses a
            // disconnected cache.
            boundCache = null;
        }
    };
    /**
     * Each run toggles the current-time view between visible and invisible; the Blinker supplies
     * the timing. It is started when the service pauses on this list and stopped for Playing,
     * Preparing, Stopped and in onStop, each of which also makes the view visible again except
     * onStop.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn ? View.VISIBLE
                        : View.INVISIBLE));
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Self-rescheduling tick: it reads the service position, writes it to the seek bar when one
     * exists and to the time text, and reposts itself one second later only while the service
     * reports playing, so a pause or stop ends the loop without removeCallbacks.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService
                            .getPosition();

                    // -1 means the service has no position; the bar is set to -1, which
                    // ProgressBar clamps to its minimum, and the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The repost goes on the seek bar here and on the time view in the other
                    // branch; onStop removes callbacks from both views so neither loop survives
                    // it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService
                            .getPosition();

                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the listening_to sentence used for sharing. A non-empty title gains a bracketed list
     * of the non-empty artist, album and year joined by ", ", and a remote track appends its uri.
     * Example: title Song, artist Band, empty album, year Y gives "Song (Band, Y)". Without a
     * title the uri alone is used; a null track formats the template with an empty string.
     */
    private String describeTrack(AudioItem track) {
        String nolTitle = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also carry their uri so the shared text points at the stream or
                // file.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                nolTitle = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nolTitle = uri;
                }
            }
        }
        return getString(R.string.listening_to,
                nolTitle);
    }

    /**
     * Second step of the set-as-sound chain, reached once writing settings is allowed. The code
     * and index are stored first so the rationale dialog and onRequestPermissionsResult can pick
     * them up. Without storage permission it asks, showing a rationale dialog first when Android
     * recommends one; with it, setTrackAs runs at once, code 3 becoming sound type 4 while 1 and 2
     * stay as they are, and the pending pair is cleared.
     */
    private void checkStoragePermissionThenSave(
            int permCode, int trackIndex) {
        pendingPermissionCode = permCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Radio65167.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Radio65167.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user
                // asynchronously - don't block
                // this thread waiting for the
                // user's response! After the user
                // sees the explanation, try again
                // to request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    // The request code is pendingPermissionCode, so
                                    // onRequestPermissionsResult knows which sound type was asked
                                    // for.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(
                                                Radio65167.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button, or any other button, abandons the
                                        // request so a later permission result cannot act on a
                                        // stale track.
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed - request the
                // permission.
                ActivityCompat.requestPermissions(
                        Radio65167.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permCode);
            }
        } else {
            // Codes outside 1 to 3 do nothing here, but the pending pair is still cleared below.
            switch (permCode) {
                case 1:
                    setTrackAs(trackIndex, 1);
                    break;
                case 2:
                    setTrackAs(trackIndex, 2);
                    break;
                case 3:
                    setTrackAs(trackIndex, 4);
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio65167_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis as its
     * MAX_AGE_MILLISECS extra. The outcome comes back to PlaylistManagerReceiver as
     * PLAYLIST_LOADED, which swaps in the list, or PLAYLIST_NOT_LOADED, which starts an expansion
     * from the resource arrays.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent actionIntent = new Intent(
                "quavonix.anime.radio.ws.Radio65167.PlaylistManager.action.LOAD", null,
                this, Radio65167_PlaylistManager.class);
        actionIntent
                .putExtra(
                        "quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME",
                        "Radio65167_playlist.json");
        actionIntent
                .putExtra(
                        "quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(actionIntent);
    }

    /**
     * The same listener receives both OK and Cancel, so callers switch on the button; back presses
     * and outside taps reach cancelListener instead, and both paths are used to clear pending
     * state.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                Radio65167.this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel,
                        onClickListener).setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Shows dialog 2 for an item once its info is fetched, with DownloadResult.empty() or null
     * when there is no stream data. The fetch state is cleared at once; the rest is posted through
     * handler so the progress dialog 3 is removed and the info dialog shown on the main thread
     * whatever thread calls this.
     */
    void showTrackInfo(
            final AudioItem clickedItem,
            final DownloadResult result) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // The empty result is matched by reference against DownloadResult.empty();
                    // either form leaves only the item title and a blank stream section, which
                    // onPrepareDialog then hides.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = clickedItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Assemble a temporary title, shoutcast and description
                        final String lineSep = System
                                .getProperty("line.separator");

                        trackInfoTitle = clickedItem.title;
                        // The current song is appended after a blank line only when present.
                        // Example: item title Station and song Tune give Station, two line
                        // separators, then Tune.
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle += lineSep + lineSep
                                    + result.getSongTitle();

                        // Status, listeners (current and unique), peak listeners, maximum
                        // listeners and bitrate each take one line; a status of 0 reads as offline
                        // and any other value as online.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSep
                                + getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners)
                                + lineSep
                                + getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + lineSep
                                + getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners)
                                + lineSep
                                + getString(
                                R.string.metadata_bitrate, result.bitrate);
                    }

                    // Tag fields are blank on this path, so onPrepareDialog hides the artist,
                    // album and year sections; only title, stream data and the item's description
                    // can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = clickedItem.description;
                    // A new dialog starts at the top of the description rather than at the scroll
                    // position of the previous one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastHtml(clickedItem.uri);
                }
            });
        }
    }

    /**
     * The mode is set on both the activity's playlist and the service's playlist, since they may
     * be different objects. It is then persisted under PLAYLIST_MODE. A null message shows no
     * toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
                                final String toastMsg) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist activePlaylist = audioService != null ? audioService
                .getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }

        final SharedPreferences playlistPrefs = getPlaylistPrefs();

        if (playlistPrefs != null) {
            final SharedPreferences.Editor editor = playlistPrefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode
                        .name());
                // commit writes synchronously, so getPlaylistMode reads the new value on its next
                // call, for example the next shuffle button press.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through setRepeatMode rather than by
     * writing its playlist; it is then stored on the local playlist and persisted under
     * REPEAT_MODE, which getRepeatMode reads before anything else. A null or empty message shows
     * no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode,
                               final String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        final SharedPreferences playlistPrefs = getPlaylistPrefs();

        if (playlistPrefs != null) {
            final SharedPreferences.Editor editor = playlistPrefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode
                        .name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Shows pause while playing and play otherwise, looking each button up lazily. The argument
     * only counts when the service holds this playlist, so a service playing some other list still
     * shows play here. Example: fromService true with another list loaded gives isPlaying false,
     * play visible and pause gone.
     */
    private void updatePlayPauseButtons(boolean fromService) {
        boolean isPlaying = fromService && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri other than the remembered lastBadHtml; a null uri gives false.
     * onPrepareDialog uses it to choose between fetching stream info and showing an empty result.
     */
    private boolean differsFromLastHtml(String url) {
      return (url != null && ! url.equals(lastBadHtml));
    }

    /**
     * First step when the app may not write system settings. After the user confirms, the system
     * write-settings screen for this package opens with request code 50; onActivityResult then
     * checks canWriteSettings and continues to the storage check with the stored code and index.
     * Declining or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(
            int permCode, int trackIndex) {
        pendingPermissionCode = permCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:quavonix.anime.radio.ws"));
                                // Request code 50 is the one onActivityResult matches to resume
                                // the chain.
                                startActivityForResult(
                                        intent,
                                        50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Reuses one Toast so consecutive messages replace the text of the same toast; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Brings the player's playlist in line with a freshly loaded one and hands it to the player
    private void syncServicePlaylist(Playlist fresh) {
        // Nothing happens without a service or a fresh list. With no list on the service, fresh is
        // handed over as is. If the service holds an object other than this activity's list and it
        // is not isSame to fresh either, the method returns untouched; otherwise fresh adopts the
        // player's current track index where it can and the player's state, and becomes the
        // service's list.
        if (audioService != null && fresh != null) {
            // Try to get audio player's working playlist
            Playlist active = audioService.getPlaylist();

            if (active != null) {
                Playlist.isLocked();

                // If the audio player's playlist is different
                // from the current playlist
                if (!active.isEqualTo(playlist)) {
                    // The active playlist is neither the current or
                    // the fresh one, so return
                    if (!active.isSame(fresh))
                        return;

                    // Try to set the freshly-loaded playlist index to
                    // match the player playlist's index
                    int index = active.getCurrentIndex();

                    // Example: the player's index is 4 but its item no longer equals
                    // getCurrentItem, as after the list changed; the index is looked up in fresh
                    // by item, then by uri, and stays -1 if neither matches, in which case fresh
                    // keeps its own current index.
                    if (index == -1
                            || !AudioItem.areEqual(active.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            index = fresh.indexOf(audioItem);

                            if (index == -1)
                                index = fresh.indexOfUri(audioItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // isValidIndex rejects -1 and out-of-range values, so a failed lookup never
                    // moves fresh's current track.
                    if (fresh.isValidIndex(index))
                        fresh.setCurrentIndex(index);
                }

                // Use the player's state
                fresh.state = audioService.getState();
            }

            // Tell the player about the fresh playlist
            audioService.setPlaylist(fresh);
            audioService.playerType = 3;
        }
    }

    /**
     * A tint of -1 means read it from the toolbar_theme attribute's text color; if that attribute
     * is missing, the previous tintColor stays. The tint is then applied as SRC_IN color filters
     * on the play, pause and stop images and as text color on the track title and time views.
     */
    private void applyToolbarTheme(int tintColor) {
        // If a tint color wasn't supplied, find it
        if (tintColor == -1) {
            int themeRes = ThemeAttrs.resolveAttr(this,
                    R.attr.toolbar_theme);

            if (themeRes != 0) {
                Context ctx = ThemeAttrs.createThemedContext(this,
                        themeRes);
                tintColor = ThemeAttrs.getTextColor(ctx);
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }

        // Build the active/pressed color
        int activeColor = this.tintColor;

        // The active color is the theme's secondary color, computed against the tint just chosen,
        // and falls back to the tint itself when the theme attribute is missing.
        int themeRes = ThemeAttrs.resolveAttr(this,
                R.attr.toolbar_theme);

        if (themeRes != 0) {
            Context ctx = ThemeAttrs.createThemedContext(this,
                    themeRes);
            activeColor = ThemeAttrs
                    .getSecondaryColor(ctx, this.tintColor);
        }

        // Update global color
        activeTintColor = activeColor;

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            // Using a states drawable causes a issue, so use a
            // color filter instead.
            imageView.setColorFilter(this.tintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            // Using a states drawable causes a issue, so use a
            // color filter instead.
            imageView.setColorFilter(this.tintColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.tintColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.tintColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            // Using a states drawable causes a issue, so use a
            // color filter instead.
            imageView.setColorFilter(this.tintColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of the set-as-sound chain, run with permissions in place; soundType is 1, 2 or 4.
     * It refuses with a long toast when external storage is not mounted, the track is a live
     * stream, a ringtone is wanted on a device without telephony, the index has no item or there
     * is no playlist. Otherwise it starts SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void setTrackAs(int index, int soundType) {
        final String externalStorageState = Environment.getExternalStorageState();

        // External storage is required
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast toast = Toast.makeText(
                    Radio65167.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG);

            toast.show();
            return;
        }

        // playlist.isValidIndex guards the lookup, so a stale index from before a playlist swap
        // leads to the could-not-get-item toast rather than an exception.
        if (playlist != null) {
            // The user wants to treat the selected audio as the specified
            // type. So get the audio file and launch the service that
            // moves it to the media store and has the Android OS mark it
            // as the appropriate type.
            AudioItem audioItem = playlist.isValidIndex(index)
                    ? playlist.getItem(index)
                    : null;

            if (audioItem != null) {
                // Don't work with live streams
                if (audioItem.source.isLiveStream()) {
                    Toast toast = Toast
                            .makeText(
                                    Radio65167.this,
                                    getString(
                                            R.string.unable_to_set_live_stream,
                                            getSoundTypeLabel(soundType)),
                                    Toast.LENGTH_LONG);

                    toast.show();
                    return;
                }

                // Don't try to set ringtone on player that doesn't have
                // telephony
                if (!hasTelephony()
                        && soundType == 1) {
                    Toast toast = Toast
                            .makeText(Radio65167.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);

                    toast.show();
                    return;
                }

                // The playlist folder goes along with the item so the service can locate the
                // item's file.
                Intent intent = new Intent(Radio65167.this,
                        SetRingtoneService.class);

                intent.putExtra(
                        "quavonix.anime.radio.ws.SetRingtoneService.AUDIO_ITEM",
                        audioItem);
                intent.putExtra(
                        "quavonix.anime.radio.ws.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra(
                        "quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_TYPE",
                        soundType);

                startService(intent);
            } else {
                Toast toast = Toast
                        .makeText(
                                Radio65167.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG);

                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(Radio65167.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG);

            toast.show();
        }
    }

    // Sets the current track title
    private void setTrackTitle(String text) {
        // Stored before the view lookup, so statusText keeps the text even if the layout has no
        // title view, and onSaveInstanceState can restore it.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up lazily and cached; writes are dropped when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes index current in the local playlist, then plays it only when the adapter has an item
     * there and a service reference exists: the playlist goes to the service first, a play intent
     * carrying TRACK_INDEX is started, and either the UI is synced or, when not yet bound, a bind
     * is started whose callback syncs. Without a service the index still moves but nothing plays.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            // Always update audio service with playlist before
            // playing!
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            // Start playback
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra(
                    "quavonix.anime.radio.ws.extra.TRACK_INDEX",
                    index);
            startService(playIntent);
            // Clearing the cached title view makes syncPlaybackUi write the now-playing text
            // again, since it only sets the title while this field is null.
            trackTitleView = null;

            // bindingStarted is set before binding so onStart and onStop see a bind in progress.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Maps sound types 2, 1 and 4 to their labels; any other value throws
     * IllegalArgumentException, so menu group 3 must already be turned into type 4 before a call.
     */
    private String getSoundTypeLabel(int soundType) {
        int strID = 0;

        switch (soundType) {
            case 2:
                strID = R.string.notification_sound;
                break;
            case 1:
                strID = R.string.ringtone;
                break;
            case 4:
                strID = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + soundType);
        }

        return getString(strID);
    }

    /**
     * Builds the lowercase key from "Radio" plus "_event"; the result does not depend on any
     * state.
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the track resource arrays into a playlist and save it to
     * the JSON file. A template playlist with this activity's path, saved shuffle mode, repeat OFF
     * and owner class is stored as the manager's last playlist before the service starts.
     * Completion arrives as PLAYLIST_EXPANDED, which stops the refresh indicator started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "quavonix.anime.radio.ws.Radio65167.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio65167_PlaylistManager.class);

        // The builder takes the saved shuffle mode but a fixed repeat mode of OFF; the saved
        // repeat mode is applied later by the receiver when the expanded list arrives.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio65167/radio_playlist_367304_271569_65167";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio65167_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio65167_track_files);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio65167_track_titles);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio65167_track_descriptions);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio65167_track_types);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME",
                "Radio65167_playlist.json");
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the listIndex saved by savePlayerState. When both playlist and service exist it consumes an
     * AutoPlayTrack index, or else a pending autoplay of track 0, under the same
     * stopped-or-paused-on-another-list rule as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio65167));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(0);
        // The list position comes from the activity's private preferences and defaults to the
        // first row.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Nothing is consumed until both the playlist and the service exist, so whichever of this
        // method or onServiceConnected comes second starts the track.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Returning here when nothing is pending leaves pendingAutoPlay as it was.
                if (!pendingAutoPlay)
                    return;

                boolean sameList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Opened by name, so these modes are shared with any other activity that opens the same
     * preferences file.
     */
    private SharedPreferences getPlaylistPrefs() {
        return getSharedPreferences("quavonix.anime.radio.ws.AudioActivity", 0);
    }

    /**
     * Order of lookup: the saved REPEAT_MODE, then the local playlist's mode, then OFF. valueOf
     * throws IllegalArgumentException if the stored name matches no enum constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences playlistPrefs = getPlaylistPrefs();

        if (playlistPrefs != null) {
            String name = playlistPrefs.getString("REPEAT_MODE", null);
            if (name != null)
                return Playlist.RepeatMode.valueOf(name);
        }

        if (playlist != null && playlist.repeatMode != null)
            return playlist.repeatMode;

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Order of lookup: the saved PLAYLIST_MODE, then the local playlist, then the service, then
     * SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences playlistPrefs = getPlaylistPrefs();

        if (playlistPrefs != null) {
            String name = playlistPrefs.getString("PLAYLIST_MODE", null);
            if (name != null)
                mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            // When a local playlist exists its mode is returned as is, even if null, without
            // consulting the service.
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's state name and current index when a
     * playlist exists, to the activity's private preferences; refreshPlaylistView scrolls back to
     * the saved row. Nothing is saved without a layout manager.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example an empty list or one tall row, so 0 is stored instead.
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

    /**
     * True whenever the service holds a list that isSame this one, whatever its play state. All
     * broadcasts and UI syncing are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23; earlier releases grant the write-settings
     * permission at install, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
     * phone, which blocks the ringtone item and setTrackAs for ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view is the progress display; when the menu is not built
     * yet, the request is deferred for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Start it once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built later does not show progress that has
     * already ended.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    /**
     * Updates only when the service plays this playlist. Each call while playing replaces any
     * pending progressUpdater run with one after 1000 ms.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only while trackTitleView is null, which onStop and
                // playTrack arrange; otherwise the service broadcasts keep it current.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // The pending tick is removed before a new one is posted, so repeated syncs leave
                // one progressUpdater loop rather than several.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // isPlaying is passed as fromService, so the play button shows whenever the service is
            // paused, preparing or stopped.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stores the current playlist as the manager's last playlist, then asks the manager to save it
     * to the JSON file; the PLAYLIST_SAVED broadcast leads to no action in this activity.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "quavonix.anime.radio.ws.Radio65167.PlaylistManager.action.SAVE", null,
                this, Radio65167_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME",
                "Radio65167_playlist.json");
        // The playlist is handed over through setLastPlaylist before the service is started, not
        // as an intent extra.
        Radio65167_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "quavonix.anime.radio.ws.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's local broadcasts: a loaded or expanded list replaces the
     * activity's playlist with the saved repeat and shuffle modes and is passed to the service, a
     * missing saved list starts an expansion, and an expansion error stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quavonix.anime.radio.ws.Radio65167.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist field is replaced, so it reflects whether the
                // service was empty or held the old list; only then is the fresh list forced onto
                // the service below.
                boolean playerBelongsToPlaylist = audioService != null
                        && (audioService
                        .getPlaylist() == null
                        || audioService.getPlaylist().isSame(
                        playlist));
                // Read before the swap so the modes come from preferences or the old playlist, not
                // from the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist fresh = Radio65167_PlaylistManager.getLastPlaylist();

                // A LOADED broadcast with no stored playlist changes nothing.
                if (fresh == null)
                    return;

                // Apply the repeat and shuffle mode
                playlist = fresh;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                syncServicePlaylist(playlist);

                // The loaded list is saved straight back to the file; the expanded branch below
                // does not save here.
                refreshPlaylistView(); savePlaylist();

                // syncServicePlaylist may already have passed the list on; this second hand-off
                // covers a service that had no list or held the old one.
                if (playerBelongsToPlaylist) {
                    // Tell the player about the fresh playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                // A paused service holding this list restarts the blinking time, matching what
                // onServiceConnected does.
                syncPlaybackUi(); if (audioService != null
                        && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            } else if ("quavonix.anime.radio.ws.Radio65167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so one is built from the resource arrays; its
                // result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("quavonix.anime.radio.ws.Radio65167.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same ordering as the loaded branch: the service's ownership is checked against
                // the old list, and the modes are read, before the swap.
                boolean playerBelongsToPlaylist = audioService != null
                        && (audioService
                        .getPlaylist() == null
                        || audioService.getPlaylist().isSame(
                        playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist fresh = Radio65167_PlaylistManager.getLastPlaylist();

                if (fresh != null) {
                    // Apply the repeat and shuffle mode
                    playlist = fresh;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playerBelongsToPlaylist) {
                        // Tell the player about the fresh playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Always make sure the refresh progress indicator is off
                stopRefreshProgress();
            } else if (!"quavonix.anime.radio.ws.Radio65167.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "quavonix.anime.radio.ws.Radio65167.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only ERROR broadcasts reach this branch; PLAYLIST_SAVED matches none of the
                // branches. The STATUS extra names a PlaylistStatus, and only ERROR_EXPANDING has
                // an effect, turning off the refresh indicator.
                String statusText = intent
                        .getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS");

                if (statusText == null)
                    return;

                PlaylistStatus status = PlaylistStatus
                        .valueOf(statusText);

                // valueOf throws IllegalArgumentException on a status name that matches no
                // constant.
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Mirrors the service's state, position, now-playing text and error broadcasts into this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts while the service holds another list, or before the service is known, are
            // ignored entirely.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("quavonix.anime.radio.ws.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateName = intent
                        .getStringExtra("quavonix.anime.radio.ws.extra.STATE");
                intent.getIntExtra(
                        "quavonix.anime.radio.ws.extra.PLAYER_TYPE",
                        0);

                // A missing STATE extra makes valueOf throw, since Enum.valueOf rejects a null
                // name.
                switch (AudioService.PlaybackState
                        .valueOf(stateName)) {
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true); if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false); if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up lazily here because onStop drops the cached
                        // one.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00"); updatePlayPauseButtons(false); if (blinker != null
                                && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService
                                    .getNowPlayingText());
                        updatePlayPauseButtons(true); if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so per-track play indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The seek position extra defaults to 0; the bar is moved only when a seek bar is
                // cached, while the time text is always updated.
                if (seekBar != null) {
                    int seekPosition = intent
                            .getIntExtra(
                                    "quavonix.anime.radio.ws.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter
                            .format(seekPosition));
                } else {
                    int seekPosition = intent
                            .getIntExtra(
                                    "quavonix.anime.radio.ws.extra.SEEK_POSITION",
                                    0);
                    setCurrentTimeText(TimeFormatter
                            .format(seekPosition));
                }
            } else if ("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent
                        .getStringExtra("quavonix.anime.radio.ws.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While the player is stopped, a new text blanks the
                // title unless it already shows no_track, the same rule as the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService
                        .getState() == AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if (!"quavonix.anime.radio.ws.broadcast.TRACK_CHANGED"
                    .equals(action)
                    && "quavonix.anime.radio.ws.broadcast.ERROR"
                    .equals(action)) {
                // TRACK_CHANGED needs no action here; ERROR shows its message in the title when
                // one is supplied.
                String msg = intent
                        .getStringExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    /**
     * Walks the playlist in the background, reconciling each cache entry with the files on disk
     * and with the player, and returns whether any row changed; onPostExecute then redraws the
     * list unless cancelled. The activity field must be set before execute, since doInBackground
     * reads it first.
     */
    @SuppressWarnings("MismatchedReadAndWriteOfArray")
    final class CacheSyncTask extends AsyncTask {
        Radio65167 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a cache service nothing is checked and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean needRefresh = false;
                // allowStream decides whether cached files are checked on disk at all, and
                // allowQueue decides whether QUEUED entries start downloading during this walk.
                boolean allowStream = ConnectionChecker.isStorageAvailable();
                boolean allowQueue = ConnectionChecker.canDownload();
                AudioItem currentAudioItem;
                String itemUri;
                boolean isPlayingList;

                if (activity.audioService != null) {
                    isPlayingList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // When the service holds another list, tracks are matched against
                    // AudioItem.empty() instead of a real current item.
                    currentAudioItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null) {
                            itemUri = track.uri;

                            // Checked for every track, even ones with no cache entry, because the
                            // play-state marking below applies to the current track regardless.
                            boolean isCurrentItem = track.matches(currentAudioItem);
                            CacheItem cacheItem = null;

                            // Only entries the cache has loaded are reconciled; others skip
                            // straight to the play-state marking.
                            if (activity.audioCacheService.isLoaded(itemUri)) {
                                cacheItem = activity.audioCacheService
                                        .getItem(itemUri);

                                // A flagged entry whose file is gone is unflagged; a DOWNLOADED
                                // entry is flagged if its file exists, else reset to NONE.
                                // Example: a DOWNLOADED entry whose file was deleted becomes NONE
                                // and marks the list for refresh. With storage unavailable exists
                                // stays false, so flags are dropped and DOWNLOADED entries reset.
                                if (cacheItem.flagged) {
                                    // Verify that item still exists
                                    boolean remoteAllowed = allowStream
                                            && activity.audioCacheService != null;
                                    boolean exists = false;

                                    if (remoteAllowed && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        exists = new File(activity.audioCacheService
                                                .getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (!exists) {
                                        activity.audioCacheService
                                                .setFlagged(itemUri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Verify that item still exists
                                    boolean remoteAllowed = allowStream
                                            && activity.audioCacheService != null;
                                    boolean exists = false;

                                    if (remoteAllowed && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0) {
                                        exists = new File(activity.audioCacheService
                                                .getFilePath(cacheItem.fileName)).exists();
                                    }

                                    if (exists) {
                                        activity.audioCacheService
                                                .setFlagged(itemUri, true);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(
                                                        itemUri,
                                                        CacheItem.CacheState.NONE);
                                    }

                                    needRefresh = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With downloads allowed, a QUEUED track that is downloadable and
                                // not a live stream starts downloading. Otherwise a PLAYING or
                                // STREAMING mark left on a track that is not the current one of
                                // the playing list is reset to STOPPED.
                                if (allowQueue
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable()
                                            && !track.source
                                            .isLiveStream()) {
                                        activity.audioCacheService
                                                .download(track.uri);
                                    }
                                } else {
                                    // Reset items marked STREAMING or PLAYING to STOPPED
                                    // when they are not the file that is playing now.
                                    if ((cacheState == CacheItem.CacheState.PLAYING
                                            || cacheState == CacheItem.CacheState.STREAMING)
                                            && (!isPlayingList || !isCurrentItem)) {
                                        activity.audioCacheService
                                                .setStatus(
                                                        itemUri,
                                                        CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The current track of this list is then marked STREAMING or PLAYING
                            // while playing, or PAUSED while paused; a stopped player leaves its
                            // mark as set above.
                            if (isPlayingList && isCurrentItem) {
                                if (activity.audioService
                                        .isPlaying()) {
                                    if (activity.audioService
                                            .isStreaming()) {
                                        activity.audioCacheService
                                                .setStatus(
                                                        itemUri,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setStatus(
                                                        itemUri,
                                                        CacheItem.CacheState.PLAYING);
                                    }

                                    needRefresh = true;
                                } else if (activity.audioService
                                        .isPaused()) {
                                    activity.audioCacheService
                                            .setStatus(itemUri,
                                                    CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no service only the disk checks run; play-state marks are left as they
                    // are because there is no player to compare against.
                    int n = activity.playlist.size();

                    for (int i = 0; i < n; i++) {
                        if (isCancelled())
                            break;

                        AudioItem track = activity.playlist
                                .getItem(i);

                        if (track != null) {
                            itemUri = track.uri;

                            CacheItem cacheItem;

                            if (activity.audioCacheService.isLoaded(itemUri)) {
                                cacheItem = activity.audioCacheService
                                        .getItem(itemUri);
                            } else {
                                // Tracks with no loaded cache entry are skipped outright in this
                                // branch.
                                continue;
                            }

                            if (cacheItem.flagged) {
                                // Verify that item still exists
                                boolean remoteAllowed = allowStream
                                        && activity.audioCacheService != null;
                                boolean exists = false;

                                if (remoteAllowed && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    exists = new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName)).exists();
                                }

                                if (!exists) {
                                    activity.audioCacheService
                                            .setFlagged(itemUri, false);
                                    needRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Verify that item still exists
                                boolean remoteAllowed = allowStream
                                        && activity.audioCacheService != null;
                                boolean exists = false;

                                if (remoteAllowed && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0) {
                                    exists = new File(activity.audioCacheService
                                            .getFilePath(cacheItem.fileName)).exists();
                                }

                                if (exists) {
                                    activity.audioCacheService
                                            .setFlagged(itemUri, true);
                                } else {
                                    activity.audioCacheService
                                            .setStatus(
                                                    itemUri,
                                                    CacheItem.CacheState.NONE);
                                }

                                needRefresh = true;
                            }
                        }
                    }
                }

                return new Boolean(needRefresh);
            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCache = activity.audioCacheService;
                }
            }

            return new Boolean(false);
        }

        @Override
        protected final void onCancelled() {
            // Do nothing
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is a Boolean from doInBackground, false whenever nothing was checked.
            Boolean needRefresh = (Boolean) result;

            if (!isCancelled() && needRefresh
                    && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the row position and its group id names the action, which
     * onContextItemSelected decodes. Track info is offered only for a non-null track; the sound
     * items and share appear only when their flags are set, and the ringtone item also needs
     * telephony. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist
                    .getItem(position);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without telephony never see the ringtone item, matching the refusal in
            // setTrackAs.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio65167_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen: if writing is now allowed and a
     * request is pending, the chain continues to the storage permission check; if not, the pending
     * pair is cleared. Any result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1
                            && pendingTrackIndex != -1) {
                        checkStoragePermissionThenSave(
                                pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the playback, navigation, shuffle and repeat controls by view id; play, pause and
     * stop need a service reference, and a null view is ignored.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            switch (button.getId()) {
                // Play hands this playlist to the service and starts its current index, or index 0
                // without a playlist, with player type 3 in the intent.
                case R.id.play:
                    if (audioService != null) {
                        // Always pass an up-to-date playlist to the audio
                        // service before playing
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent playIntent = new Intent(audioService
                                .getPlayAction(), null, this,
                                audioService.getClass());
                        playIntent.putExtra(
                                "quavonix.anime.radio.ws.extra.TRACK_INDEX",
                                playlist != null ? playlist
                                        .getCurrentIndex() : 0);
                        playIntent.putExtra(
                                "quavonix.anime.radio.ws.extra.PLAYER_TYPE",
                                3);

                        startService(playIntent); getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService
                                .getPauseAction(), null,
                                this, audioService
                                .getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service only when it holds this list; otherwise
                    // just the local cursor moves and the rows redraw without playback, and a
                    // missing playlist shows an error toast.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService
                                .getPreviousAction(), null,
                                this, audioService
                                .getClass()));
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(Radio65167.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);

                        toast.show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService
                                .getNextAction(), null,
                                this, audioService
                                .getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(Radio65167.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG);

                        toast.show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, and
                    // the toast states the new setting.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from the
                    // mode getRepeatMode resolves.
                    Playlist.RepeatMode rm = getRepeatMode();

                    switch (rm) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));

                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }

                    break;
            }
        }
    }

    /**
     * Decodes the track row from the item id and the action from the group id set in
     * onCreateItemContextMenu. Groups without a case go to the superclass; handled groups return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the menu item ID
        int trackIndex = item.getItemId();
        Intent bIntent = null;

        // If it's -1, assume it's not a context menu item and call up the
        // inheritance tree so other default behavior can happen.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        // The group id is the action code set when the menu item was added.
        int groupID = item.getGroupId();
        boolean reportEvent = false; // Only playback and download actions are reported
        switch (groupID) {
            // Each sound-type action first checks write-settings access, then storage, passing its
            // group as the permission code.
            case 1: // Set as ringtone
                {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSave(
                                    1,trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    1,trackIndex);
                        }
                    }
                }
                break;
            case 2: // Set as notification sound
                {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSave(
                                    2,trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    2,trackIndex);
                        }
                    }
                }
                break;
            case 3: // Set as alarm sound
                {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSave(
                                    3,trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    3,trackIndex);
                        }
                    }
                }
                break;
            case 4: // Share
                {
                    if (shareEnabled) {
                        int msgID = 0;
                        AudioItem audioItem;

                        // Share builds plain text with describeTrack; a missing playlist or item
                        // shows an error toast instead of starting a chooser.
                        if (playlist != null) {
                            audioItem = playlist.getItem(
                                            trackIndex);

                            if (audioItem != null) {
                                // Construct the message to share based on the
                                // selected audio item
                                String itemTitle = describeTrack(audioItem);

                                String shareText = itemTitle;

                                if (itemTitle.length() == 0) {
                                    String title = AppBranding
                                            .getAppName(
                                                    this,
                                                    accentColor);

                                    shareText = getString(R.string.listening_to, title);
                                }

                                bIntent = new Intent(
                                        Intent.ACTION_SEND);
                                bIntent.setType("text/plain");
                                bIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        shareText);
                            } else {
                                msgID = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            msgID = R.string.error_no_playlist;
                        }

                        if (bIntent != null) {
                            startActivity(bIntent);
                        } else if (msgID != 0) {
                            Toast toast = Toast
                                    .makeText(
                                            Radio65167.this,
                                            msgID,
                                            Toast.LENGTH_LONG);

                            toast.show();
                        }
                    }
                }
                break;
            // Dialog 3 is shown first, and onPrepareDialog starts the fetch for the remembered
            // item; the result later replaces it with dialog 2.
            case 6: // Track info
                {
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(
                                trackIndex);

                        if (clickedItem != null) {
                            clickedItem.source.isLiveStream();
                            // The item is remembered for onPrepareDialog and for
                            // onSaveInstanceState, which keeps it across recreation.
                            pendingInfoItem = clickedItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            case 11: // Download
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(
                                trackIndex);

                        // Only downloadable items that are not live streams can be downloaded;
                        // others are silently ignored.
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.source
                                .isLiveStream()) {
                            // Builds a PendingIntent that plays this track in AudioService,
                            // carrying the playlist id, the manager's action prefix, the title and
                            // a second PendingIntent that reloads the saved playlist. The bound
                            // cache service receives it with enqueueDownload; without one, a
                            // DOWNLOAD intent with AUTOPLAY true carries it to AudioCacheService.
                            int requestCode = RequestCodes.next();
                            Playlist curPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "quavonix.anime.radio.ws.audio.action.PLAY", null,
                                    this,
                                    AudioService.class);

                            playIntent
                                    .putExtra(
                                            "quavonix.anime.radio.ws.extra.TRACK_INDEX",
                                            trackIndex);
                            playIntent
                                    .putExtra(
                                            "quavonix.anime.radio.ws.extra.PLAYER_TYPE",
                                            3);

                            if (curPlaylist != null) {
                                playIntent
                                        .putExtra(
                                                "quavonix.anime.radio.ws.extra.PLAYLIST_ID",
                                                curPlaylist.id);
                            }

                            playIntent
                                    .putExtra(
                                            "quavonix.anime.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio65167_PlaylistManager
                                                    .getActionPrefix());

                            if (title != null
                                    && !title.isEmpty()) {
                                playIntent
                                        .putExtra(
                                                "quavonix.anime.radio.ws.extra.TITLE",
                                                title);
                            }

                            Intent reloadIntent = Radio65167_PlaylistManager
                                    .createLoadIntent(this,
                                            "Radio65167_playlist.json");

                            playIntent
                                    .putExtra(
                                            "quavonix.anime.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(
                                                    this,
                                                    RequestCodes
                                                            .next(),
                                                    reloadIntent, 0));

                            PendingIntent pi = PendingIntent
                                    .getService(this,
                                            requestCode, playIntent, 0);
                            // A null PendingIntent means no download was queued, so the error
                            // toast is shown and the event is not reported.
                            if (pi != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri,
                                            false, true, pi);
                                } else {
                                    bIntent = new Intent(
                                            "quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    bIntent.putExtra(
                                            "quavonix.anime.radio.ws.extra.FROM_URI",
                                            audioItem.uri);
                                    bIntent.putExtra(
                                            "quavonix.anime.radio.ws.extra.AUTOPLAY",
                                            true);
                                    bIntent.putExtra(
                                            "quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT",
                                            pi);

                                    startService(bIntent);
                                }

                                reportEvent = true;
                            } else {
                                Toast toast = Toast
                                        .makeText(
                                                Radio65167.this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG);

                                toast.show();
                            }
                        }
                    }
                }
                break;
            case 12: // Queue for caching
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(
                                trackIndex);

                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.source
                                .isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                bIntent = new Intent(
                                        "quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                bIntent.putExtra(
                                        "quavonix.anime.radio.ws.extra.FROM_URI",
                                        audioItem.uri);
                                bIntent.putExtra(
                                        "quavonix.anime.radio.ws.extra.AUTOPLAY",
                                        false);

                                startService(bIntent);
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel caching
                {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(
                                trackIndex);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 16: // Pause
                {
                    // Pause acts only when the service holds this list and the row is its current
                    // track; any other row is ignored.
                    if (audioService != null && playlist != null) {
                        boolean isAudioListLoaded = playlist
                                .isSame(audioService.getPlaylist());

                        // If the active list is the same as the play list and the item
                        // is the current one, then pause it
                        if (isAudioListLoaded && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService
                                    .getPauseAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                }
                break;
            case 17: // Stop
                {
                    if (audioService != null && playlist != null) {
                        boolean isAudioListLoaded = playlist
                                .isSame(audioService.getPlaylist());

                        // If the active list is the same as the play list and the item
                        // is the current one, then stop it
                        if (isAudioListLoaded && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService
                                    .getStopAction(), null, this,
                                    audioService.getClass()));
                        }
                    }
                }
                break;
            case 14: // Play
            case 15: // Play
                playTrack(trackIndex);
                reportEvent = true;
                break;
            case 18: // Reset position
                {
                    // For the current track of the loaded list the player is rewound to 0 and the
                    // cache's saved progress for the item key is zeroed; for other rows only that
                    // progress is zeroed. Without a cache service and a non-current row nothing
                    // changes and no redraw happens.
                    if (audioService != null && playlist != null) {
                        boolean positionReset = false;
                        boolean isAudioListLoaded = playlist
                                .isSame(audioService.getPlaylist());

                        // If the active list is the same as the play list and the item
                        // is the current one, also rewind the player
                        if (isAudioListLoaded && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist
                                        .getItemKey(trackIndex), 0);
                            }
                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist
                                    .getItemKey(trackIndex), 0);
                            positionReset = true;
                        }

                        // Rows are redrawn so the reset progress shows at once.
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();

                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Remove from cache
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(
                                trackIndex);

                        if (audioItem != null) {
                            // The bound cache deletes the file directly; otherwise a DELETE intent
                            // carries the uri to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                bIntent = new Intent(
                                        "quavonix.anime.radio.ws.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                bIntent.putExtra(
                                        "quavonix.anime.radio.ws.extra.FROM_URI",
                                        audioItem.uri);

                                startService(bIntent);
                            }
                        }
                    }
                }
                break;
            default:
                // Call up the inheritance tree so other default behavior can
                // happen. We know this will be an unhandled action
                return super.onContextItemSelected(item);
        }

        if (reportEvent) {
            getEventKey();
            getActivityTitleForAnalytics();
        }

        // Return indicating we handled the event
        return true;
    }

    /**
     * Inflates the radio controls into the music_controls stub, wires the buttons and list, and
     * restores dialog and progress state. It then picks the playlist source: when the manager is
     * idle, an expandable list is loaded through it while a fixed list is built from the track
     * arrays at once; when the manager is busy, its result arrives by broadcast and only the
     * expand indicator is restarted.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio65167_activity_title);

        boolean playlistInSavedInstance = false;

        // The stub is present only in the content layout; a failed inflation hides it rather than
        // leaving an empty area.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's.
            stub.setInflatedId(android.view.View.NO_ID);
            View inflatedView = stub.inflate();

            // Just in case there's something wrong with the layout
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Establish onclick listeners for playback buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is required by the layout; the code that follows uses it without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Radio65167.this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 sentinel means not yet looked up.
        if (accentColor == -1)
            accentColor = AppBranding
                    .getThemeColor(this);

        // Restores the dialog and progress state saved by onSaveInstanceState; keys with no saved
        // value give null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState
                    .getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");

            // A pending fetch survives recreation, which later forces a zero max age when the
            // playlist is loaded.
            if (pendingInfoItem != null)
                playlistInSavedInstance = true;

            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);

            // Restoring the status text also writes it to the title view at once.
            statusText = savedInstanceState
                    .getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack picks a track to start once the service and playlist are ready; -1 means
        // none.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent
                    .getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // pendingAutoPlay starts false on each creation.
        pendingAutoPlay = false;

        // The manager is asked only when it is not already loading or expanding, so a recreation
        // during that work waits for its broadcast instead of starting another.
        if (!Radio65167_PlaylistManager
                .isLoadingOrExpanding(Radio65167.this)) {
            playlistExpandable = Playlist
                    .isExpandable(
                            Radio65167.this,
                            R.array.Radio65167_track_types,
                            R.array.Radio65167_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed when track info was showing or pending, and 86400000
                // ms, one day, otherwise.
                loadPlaylist(showingTrackInfo || playlistInSavedInstance
                        ? 0
                        : 86400000L);
            } else {
                // A fixed list is built directly from the four track arrays with the saved shuffle
                // mode and repeat OFF, then shown at once without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                        Radio65167.this);
                builder.path = "Radio65167/radio_playlist_367304_271569_65167";

                Playlist.PlaylistBuilder resourceBuilder = builder
                        .addTracks(
                                Radio65167.this,
                                R.array.Radio65167_track_files,
                                R.array.Radio65167_track_titles,
                                R.array.Radio65167_track_descriptions,
                                R.array.Radio65167_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = Radio65167.this.getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistView(); }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes these flags; a recreation keeps the values
                // restored above.
                needRefreshAction = playlistExpandable = Playlist
                        .isExpandable(Radio65167.this,
                                R.array.Radio65167_track_types,
                                R.array.Radio65167_track_files);
            }
            // A running expansion restarts the refresh indicator, which may be deferred until the
            // menu exists.
            if (Radio65167_PlaylistManager
                    .isExpanding(Radio65167.this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is read once here and kept in initialRotation.
        Display dm = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (dm != null)
            initialRotation = dm.getRotation();

        // -1 asks applyToolbarTheme to read the tint from the theme; onToolbarSwatchReady can
        // later apply a concrete color.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info view, inflated on creation and refilled in onPrepareDialog each
     * time it shows. Dialog 3 is an indeterminate progress shown while info loads; cancelling it
     * with a fetch running cancels the task and removes the dialog, so the next showDialog(3)
     * builds it afresh.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog;

        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields and scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info,
                                null);

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        Radio65167.this);

                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialogInterface,
                                                              int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(
                        Radio65167.this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With no fetch running the cancel leaves the dialog cached and
                        // pendingInfoItem as it was.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return pd;
            default:
                dialog = null;
                break;
        }

        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    /**
     * Share is forced onto the action bar when visible, otherwise removed. The refresh item is
     * kept only while needRefreshAction holds, and a deferred progress request is replayed now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload receives the inflater and false along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The content ad is loaded again whenever the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the menu actions; anything not handled here, and the shuffle items, are also offered
     * to the superclass, whose answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean actionHandled = true;

        switch (item.getItemId()) {
            // This item only shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(Radio65167.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG);

                toast.show();
                break;
            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView can scroll back when the
                // expanded list arrives.
                savePlayerState(); expandPlaylist(); getEventKey(); getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    actionHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    actionHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    actionHandled = false;
                }
                break;
            case R.id.share:
                String shareText = "";
                Intent bIntent;

                // With a track on the service, the share text uses its now-playing text unless
                // empty or no_track, then adds the uri for remote items. Otherwise the playlist's
                // current entry is described, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String mediaItemTitle = audioService
                            .getNowPlayingText();

                    if (mediaItemTitle != null
                            && mediaItemTitle.length() > 0
                            && !mediaItemTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, mediaItemTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // The app name is used when neither the service nor the playlist gave any text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppBranding.getAppName(Radio65167.this, accentColor));
                }

                bIntent = new Intent(Intent.ACTION_SEND);
                bIntent.setType("text/plain");
                bIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(bIntent);
                break;
            case R.id.shuffle_mode_off:
                // After setting the mode, these items are also passed to the superclass as
                // unhandled.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                actionHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                actionHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            default:
                actionHandled = false;
                break;
        }

        // Unhandled items return whatever the superclass returns.
        if (!actionHandled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;
    }

    /**
     * Saves the list position and play state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlayerState();

        // Resets the flag set in onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    /**
     * Dialog 2: each section's heading, divider and text show only when its field is non-empty,
     * and the title falls back to track_has_no_title. Dialog 3: starts the fetch for
     * pendingInfoItem, using StreamInfoTask for live streams, AssetInfoTask for asset files and
     * MetadataTask for other uris, each stored in infoTask so it can be cancelled.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The views are filled only while showingTrackInfo holds and the dialog view exists.
            if (showingTrackInfo && trackInfoView != null) {
                // Fill in the track info views, hiding the sections that have no text.
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist
                View headingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View lineView = trackInfoView
                        .findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Album
                headingView = trackInfoView
                        .findViewById(R.id.album_heading);
                lineView = trackInfoView
                        .findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Year
                headingView = trackInfoView
                        .findViewById(R.id.year_heading);
                lineView = trackInfoView
                        .findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Shoutcast
                headingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A null pending item, for example after the fetch was dropped, removes the progress
            // dialog below instead of fetching.
            final AudioItem clickedItem = pendingInfoItem;

            if (clickedItem != null) {
                // Live streams are queried for stream metadata; every other item has its tags read
                // through a TrackInfoListener.
                if (clickedItem.source.isLiveStream()) {
                    if (differsFromLastHtml(clickedItem.uri)) {
                        pendingInfoItem = clickedItem;
                        // The listener receives the activity and the clicked item to report the
                        // stream result against.
                        StreamInfoTask siTask = new StreamInfoTask(
                                new StationDownloadListener(this, clickedItem));
                        infoTask = siTask;
                        siTask.execute(new String[]{clickedItem.uri});
                    } else { showTrackInfo(clickedItem,
                            DownloadResult.empty());
                    }
                } else { pendingInfoItem = clickedItem;
                    // Tag results are forwarded to a TrackTagLoadListener built for this activity
                    // and the clicked item.
                    TrackInfoListener metaListener = new TrackInfoListener() {
                                @Override
                                public final void onTrackInfo(
                                        final TrackInfo result) {
                                    new TrackTagLoadListener(Radio65167.this, clickedItem).onTrackInfo(
                                            result);
                                }
                            };

                    // Asset items are opened from the APK's assets, so their tags are read from a
                    // file descriptor instead of a uri.
                    if (clickedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metaListener);
                        infoTask = assetTask;
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder radio and uri a.mp3 open radio/a.mp3; a null or
                            // empty folder opens the uri itself.
                            String file = folder != null && !"".equals(folder)
                                    ? folder + "/" + clickedItem.uri
                                    : clickedItem.uri;

                            AssetFileDescriptor assetDescriptor = getAssets()
                                    .openFd(file);
                            assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException e) {
                            // An asset that cannot be opened drops the fetch and removes the
                            // progress dialog through the handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask urlTask = new MetadataTask(metaListener);
                        infoTask = urlTask;
                        urlTask.execute(new String[]{clickedItem.uri});
                    }
                }
            } else {
                // With nothing pending the progress dialog is removed through the handler, since
                // removing it while it is being prepared would interfere with showing it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu groups passed as pendingPermissionCode, and group 3 maps to sound
     * type 4. An empty result array, as when the request was cancelled, sets nothing. Unknown
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAs(pendingTrackIndex, 1);
                    }

                    break;
                }
            case 2:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAs(pendingTrackIndex, 2);
                    }

                    break;
                }
            case 3:
                {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAs(pendingTrackIndex, 4);
                    }

                    break;
                }
            default:
                {
                    super.onRequestPermissionsResult(requestCode, permissions,
                            grantResults);
                    break;
                }
        }

        // The pending pair is cleared on every path, granted or not.
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, resyncs from the manager's last status: EXPANDED starts a new
     * expansion and SAVED reloads the file with a one-day max age; other statuses leave the list
     * as is. Ads are refreshed first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            // Check the playlist manager's last status
            PlaylistStatus status = Radio65167_PlaylistManager
                    .loadStatus(Radio65167.this);

            // An EXPANDED status leads to a fresh expansion rather than a file load.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that a configuration change is under way before the base class supplies the retained
     * object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is written only while the info dialog shows, so onCreate otherwise reads
     * its default of 0; the other dialog fields and progress flags are always written, even when
     * null.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo",
                    pendingInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll value is read from the dialog's ScrollView so onPrepareDialog can
        // restore it after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);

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
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the service once, with bindingStarted guarding a restart before the connection
     * arrives, registers each receiver only if not already registered, then syncs the UI with any
     * service reference kept from an earlier connection.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The playback mode is refreshed here so preference changes made elsewhere apply when the
        // screen returns.
        playbackMode = PodcastPreferences
                .getPlaybackMode(Radio65167.this);

        // The START action and player type 3 are sent with the bind; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent playIntent = new Intent("quavonix.anime.radio.ws.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The receivers use the local broadcast manager, so only broadcasts sent within this app
        // reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.anime.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.anime.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.anime.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "quavonix.anime.radio.ws.Radio65167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.anime.radio.ws.Radio65167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.anime.radio.ws.Radio65167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.anime.radio.ws.Radio65167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.anime.radio.ws.Radio65167.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // The UI is synced now in case the service state changed while the activity was stopped.
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters all three receivers and stops the progress and blink
     * timers, so none of them runs while the screen is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Don't save the playlist while it is being saved or expanded
        if (playlistExpandable && !Radio65167_PlaylistManager
                .isSavingOrExpanding(Radio65167.this))
            savePlaylist();

        // The cache task is cancelled with interruption allowed and its reference dropped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the connection arrived or only the bind was started, and clears both
        // flags so the next onStart binds again.
        if (serviceBound || bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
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

        // Callbacks are removed from both views because progressUpdater may have been posted on
        // either.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Dropping the cached views makes the next sync look them up again and rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // A paused service restarts the blinker when the connection is made again in onStart.
        if (blinker != null)
            blinker.stop();

        // Stop the refresh progress indicator
        stopRefreshProgress();
    }

    /**
     * swatchIndex of -1 means no swatch; otherwise its value is stored and used directly as the
     * music controls' background color. The tint is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchIndex, int tintColor) {
        if (swatchIndex != -1) {
            toolbarColor = swatchIndex;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null)
                musicLayout.setBackgroundColor(toolbarColor);
        }
        // A tint of -1 here makes applyToolbarTheme fall back to the theme's text color.
        applyToolbarTheme(tintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The base class calls this to set the audio_main layout, which holds the stub and views
     * looked up in onCreate.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

}
