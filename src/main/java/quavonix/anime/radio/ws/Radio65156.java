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

/**
 * Acts as the click listener for the play, pause and stop buttons wired in onCreate. It is also
 * the row click listener and row context menu listener for PlaylistAdapter, which setupTrackList
 * builds with this activity passed in three argument slots.
 */
public class Radio65156 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean initialized = true;
    /**
     * Theme color for branding, where -1 means not yet known. onCreate replaces it with
     * AppBranding.getThemeColor only in that case. It is later passed to AppBranding.getAppName
     * when share text would otherwise be empty.
     */
    int themeColor = -1;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the name material.
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it under StatusText and onCreate can put it back. The audio
     * receiver compares it with R.string.no_track to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. Each use checks it for
     * null, because the bind completes some time after onStart requests it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioStateReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Background pass that reconciles cache entries with playback; onStop cancels it and drops the
     * reference.
     */
    private Radio65156.CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Track info shown by dialog 2. showTrackInfoDialog fills these fields and onPrepareDialog
     * copies them into the inflated view. onSaveInstanceState and onCreate carry them, together
     * with the dialog's scroll offset, across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog can
     * start the fetch for it. It is saved as a Parcelable while non-null and cleared when the
     * result arrives, the fetch fails or the progress dialog is cancelled.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value is not queried again: hasNewTrackInfo returns
     * false for it, and dialog 3 then opens with an empty result. Because the field is volatile,
     * the next read sees a write made from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe an expandable playlist, so the list comes from
     * Radio65156_PlaylistManager instead of directly from the arrays. It also enables the reload
     * in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification. The bind callback and
     * setupTrackList each clear it once they have both a playlist and a service, starting track 0
     * if the service state allows.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean changingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null when the menu has no refresh entry or is not built yet. Its
     * action view stays expanded while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed; onCreateOptionsMenu
     * replays the request through showRefreshAction.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true once the
     * playlist is known to be expandable and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show data. Both of its buttons clear it, and
     * onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by this screen. After the bind it may be the same instance the service plays,
     * so both share one current index and one state.
     */
    private Playlist playlist;
    private AudioCacheCallback cacheHelper;
    /**
     * Request code and track index carried across a permission dialog or the system write settings
     * screen, so the next step knows which sound to set for which row. Both return to -1 when the
     * flow finishes, is refused or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The default shown here is replaced in onStart by the value read from PodcastPreferences.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * Assigned only when a Stopped state arrives and dropped again in onStop. The progress poll
     * and position broadcasts write to it only while it is set.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindRequested records that
     * bindService has already been called, so onStart does not bind twice. onStop unbinds when
     * either flag is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Each flag decides whether onCreateItemContextMenu adds its entry, and onContextItemSelected
     * checks it again when the entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Blinker phase. True means the next tick makes the time text visible; false means the next
     * tick hides it.
     */
    private boolean titleVisible = false;
    /**
     * Created together with the activity, so posted work runs on the thread that built it, which
     * for an Activity is the UI thread. Dialog changes that follow the info fetch are posted
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It takes priority over
     * autoPlayPending and is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Bridge to AudioService. On connect it stores the service, refreshes the controls, reconciles
     * the service's playlist with this screen's playlist and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance is read from the binder's serviceRef; the null checks below
            // allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the reconciliation below, so it checks against the playlist this screen
            // held before connecting.
            refreshPlaybackUi();
            // When the service is paused on this playlist, the flashing of the time text stops
            // right away.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinker.stop();
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // There are three cases. An empty service gets this screen's playlist. An equal
                // playlist by isSame makes this screen switch to the service's instance,
                // so both share one current index and state. Any other playlist is left playing
                // untouched.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The same player type value, 3, that every play request in this class sends;
                    // auto resume is switched off for playback started here.
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSame(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    // The adapter also switches to the service's instance, so the rows follow the
                    // index the service moves.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over the first-track default. Both flags
                // are cleared so auto-play runs once, whichever of this bind or the playlist
                // arriving in setupTrackList comes second. As there, playback starts only when the
                // service is stopped, or paused on a different playlist.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSame(audioService.getPlaylist());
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

        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is dropped; the service reference stays until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    /**
     * Once connected, the cache service gets switchFile with the shared cache file name and then
     * checkRemote with this screen's own file name, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.checkRemote("Radio65156_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Each tick switches the time text between VISIBLE and INVISIBLE, so it flashes while the
     * Blinker runs. INVISIBLE keeps the view's space, so the control bar does not shift. The audio
     * receiver starts the blinker on Preparing, Playing and Stopped, and stops it on Paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                TextView textView;
                int i;
                // Trace: with titleVisible false, the first tick hides the text and sets the flag
                // to true; the second tick shows the text again and sets the flag back to false.
                if (titleVisible) {
                    textView = timeView;
                    i = 0;
                } else {
                    textView = timeView;
                    i = 4;
                }
                textView.setVisibility(i);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service position once a second and writes it to the seek bar, when one is present,
     * and to the time text. It reposts itself only while the service reports playing, so a pause
     * or stop ends the chain. onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    // A position of -1 shows 0:00 instead of a formatted time.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar, only the time text is updated and the chain continues on
                    // the time view.
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }

            }

        }
    };

    /**
     * Builds share text for an item. Title Song, album A and year 1999 give "Song (A, 1999)".
     * Title Song with only artist B gives "Song (B)". No title gives just the URL, and isRemote
     * adds the URL after a space. The result always goes through R.string.listening_to, even when
     * the inner text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of album, artist or year is
                // non-empty. Trace: title Song with album A, artist B and year 1999 gives Song (A,
                // B, 1999); title Song with only year 1999 gives Song (1999).
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText = nowPlayingText + " (";

                    // album, artist, year
                    if (!haveAlbum) {
                        if (haveArtist) {
                            // artist, year
                            nowPlayingText = nowPlayingText + artist;
                            if (haveYear) {
                                nowPlayingText = nowPlayingText + ", " + year;
                            }
                        } else if (haveYear) {
                            nowPlayingText = nowPlayingText + year;
                        }
                    } else {
                        // album
                        nowPlayingText = nowPlayingText + album;
                        if (haveArtist) {
                            // album, artist
                            nowPlayingText = nowPlayingText + ", " + artist;
                            if (haveYear) {
                                nowPlayingText = nowPlayingText + ", " + year;
                            }
                        } else if (haveYear) {
                            // album, year
                            nowPlayingText = nowPlayingText + ", " + year;
                        }
                    }

                    nowPlayingText = nowPlayingText + ")";
                }

                // Remote items get their uri appended. For title Song, artist B and uri u, the
                // inner text becomes Song (B) u.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            } else {
                // Without a title only the uri is used, and isRemote is not checked on this path.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // With a null item the empty text still goes through listening_to, so the result is that
        // format string with an empty argument.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * First step of setting a track as a sound. The code and index are stored before anything
     * else, because the system permission result arrives later in onRequestPermissionsResult,
     * which reads pendingTrackIndex. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the
     * values getSoundTypeName accepts.
     */
    private void requestTrackSoundPermission(int miRequestCode, int index) {
        pendingRequestCode = miRequestCode;
        pendingTrackIndex = index;
        // A result other than 0, which is PERMISSION_GRANTED, means write access to storage is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system advises showing a rationale, the request waits behind a confirm
            // dialog; otherwise it is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // The dialog passes -1 for its positive button and -2 for its negative
                        // one, as DialogInterface defines them. Only the positive button goes on
                        // to the system request.
                        switch (i) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                // Uses the stored pendingRequestCode, which holds the code passed
                                // in above.
                                ActivityCompat.requestPermissions(Radio65156.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String []{ "android.permission.WRITE_EXTERNAL_STORAGE"}, miRequestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once and the pending pair is
            // cleared. Trace: code 3 with index 5 calls setTrackAsSound(5, 4), which sets an alarm
            // sound.
            switch (miRequestCode) {
                case 1:
                    setTrackAsSound(index, 1);
                    break;
                case 2:
                    setTrackAsSound(index, 2);
                    break;
                case 3:
                    setTrackAsSound(index, 4);
                    break;
                default:
                    break;
            }
                pendingRequestCode = -1;
                pendingTrackIndex = -1;

        }
    }

    /**
     * Asks Radio65156_PlaylistManager to load this screen's saved playlist file. The outcome
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver. Callers pass 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0
     * from onCreate while track info is pending.
     */
    private void loadPlaylist(long lMaxAgeMillisecs) {
        Intent intent = new Intent(
                "quavonix.anime.radio.ws.Radio65156.PlaylistManager.action.LOAD",
                null, this, Radio65156_PlaylistManager.class
        );
        intent.putExtra(
                "quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME",
                "Radio65156_playlist.json"
        );
        intent.putExtra(
                "quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                lMaxAgeMillisecs
        );
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its button argument.
     * Dismissing the dialog with back runs only cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Receives the finished info fetch for an item. The task fields are cleared at once, and the
     * dialog work is posted to handler, so it runs on that handler's thread whichever thread
     * delivered the result.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final DownloadResult downloadResult) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Because the progress dialog is removed rather than dismissed, the next
                    // showDialog(3) builds it again through onCreateDialog.
                    removeDialog(3);
                    String shoutcastText;
                    // The empty result is recognized by identity with DownloadResult.empty(), so
                    // only a real result fills the stream lines.
                    if (downloadResult != null && downloadResult != DownloadResult.empty()) {
                        String systemLineSeparator = System.getProperty("line.separator");
                        // A song title, when present, goes under the title after one blank line.
                        if (downloadResult.getSongTitle().length() > 0) {
                            // Trace: title Radio with song Tune gives Radio, then a blank line,
                            // then Tune, using the platform line separator.
                            trackInfoTitle = audioItem.title + systemLineSeparator + systemLineSeparator + downloadResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // Builds five lines: online or offline according to a non-zero status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each from its own string resource.
                        shoutcastText =
                                getString(downloadResult.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                                ) + systemLineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)
                                ) + systemLineSeparator +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners)) + systemLineSeparator +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners)) + systemLineSeparator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A newly shown item starts the dialog at the top; only a restored dialog
                    // reuses a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) makes the activity call onPrepareDialog, which copies the
                    // fields above into the view.
                    showDialog(2);
                    hasNewTrackInfo(audioItem.uri);
                }
            });
        }

    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object. It then stores the mode name under PLAYLIST_MODE, where getPlaylistMode looks
     * first. A null or empty message skips the toast, as the options menu calls do.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // This local shadows the field, so from here on playlist refers to the service's list.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getPlaylistMode already reads the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
                showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, this screen's playlist gets it directly,
     * and the name is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
                playlist.repeatMode = repeatMode;

        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }

    }

    /**
     * True for any non-null url other than lastBadHtml. Trace: with lastBadHtml null, every
     * non-null url passes; with it equal to u, only u is refused.
     */
    private boolean hasNewTrackInfo(String url) {
        boolean isNewInfo = url != null;
        boolean isSameAsBadHtml = isNewInfo && url.equals(this.lastBadHtml);
        if (isNewInfo && !isSameAsBadHtml) {
            return true;
        } else {
            return false;
        }
    }

    // True when the cache service knows a file for this path and it exists on disk.
    static boolean isCachedPath(Radio65156 radio, String path) {
        // Static, with the activity as an argument, so CacheSyncTask can call it from its
        // background pass. getFilePath maps a cache file name to the path checked on disk.
        return radio.audioCacheService != null && path != null && path.length() > 0
                && new File(radio.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the current toast instead of
     * creating another. A null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Pause is shown only when playing is true and the service holds this playlist; otherwise play
     * is shown. Trace: another screen's playlist playing passes playing as true, but this screen
     * still shows play.
     */
    private void updatePlayButtons(boolean playing) {
        boolean isPlayingThisPlaylist = false;
        if (playing && isPlayingThisPlaylist()) {
              isPlayingThisPlaylist = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Used when write access to Settings.System is missing. The positive button opens the system
     * screen for this package with request code 50. onActivityResult then checks access again and,
     * when it is granted, continues with requestTrackSoundPermission using the stored code and
     * index.
     */
    private void requestWriteSettingsPermission(final int miRequestCode, int index) {
        pendingRequestCode = miRequestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:quavonix.anime.radio.ws"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * The time view is looked up once and cached. Unlike the title view and the seek bar, onStop
     * does not clear it.
     */
    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(timeText);
        }

    }


    /**
     * Chooses the control color and tints the control bar. An argument other than -1 wins;
     * otherwise the text color of the toolbar theme is used when that attribute resolves. If
     * neither applies, controlColor keeps its previous value. accentColor takes the theme's
     * secondary color, with controlColor as the fallback.
     */
    private void applyThemeColor(int iThemeColor) {
        View view;
        View pauseIcon;
        int resId;
        if (iThemeColor != -1) {
            controlColor = iThemeColor;
        } else {
            resId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                iThemeColor = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, resId));
                controlColor = iThemeColor;
            }
        }

        this.accentColor = this.controlColor;
        resId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            iThemeColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.createThemedContext(this, resId), this.controlColor);
            this.accentColor = iThemeColor;
        }

        // Icons are tinted with SRC_IN, which keeps each icon's shape and replaces its color; the
        // title and time text get the same color.
        view = this.findViewById(R.id.play);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        pauseIcon = this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            ((ImageView) pauseIcon).setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        view = this.findViewById(R.id.track_title);
        if (view != null) {
            ((TextView) view).setTextColor(this.controlColor);
        }

        view = this.findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(this.controlColor);
        }

        view = this.findViewById(R.id.stop);
        if (view != null) {
            ((ImageView) view).setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream and, for a ringtone, that the device has telephony. Each
     * failure shows its own long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the mode, and reports back through a RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackAsSound(int index, int mode) {
        String storageState = Environment.getExternalStorageState();
        // mounted is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(storageState)) {
            AudioItem currentPlaylistItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    currentPlaylistItem = playlist.getItem(index);
                }

                if (currentPlaylistItem != null) {
                    if (currentPlaylistItem.source.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(mode));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only mode 1, the ringtone, needs telephony. On a device with no phone,
                        // mode 2 or 4 passes, while mode 1 shows the Wi-Fi toast.
                        boolean canSetRingtone = hasTelephony() || mode != 1;
                        if (canSetRingtone) {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra(
                                    "quavonix.anime.radio.ws.SetRingtoneService.AUDIO_ITEM",
                                    currentPlaylistItem
                            );
                            service.putExtra(
                                    "quavonix.anime.radio.ws.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder
                            );
                            service.putExtra(
                                    "quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_TYPE",
                                    mode
                            );
                            startService(service);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            )
                            .show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    )
                    .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(mode));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated before the view check, so saved state keeps the text even while the
     * view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Sets the current index on this screen's playlist, then passes that playlist to the service
     * and sends a play intent with the index. The item is read through the adapter, so with no
     * adapter or no item at that index nothing is sent, although the index has already moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (this.audioService != null) {
                AudioService service = this.audioService;
                service.setPlaylist(playlist);
                service.playerType = 3;
                service.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi look it up again and
                // write the service's now playing text.
                trackTitleView = null;
                // If the service is not bound yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the controls; otherwise they are refreshed now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, 1);
                } else {
                    refreshPlaybackUi();
                }

            }


        }
    }

    /**
     * Accepts only sound types 1, 2 and 4 and throws for anything else. A request code, which uses
     * 3 for the alarm, must therefore be mapped before it reaches here.
     */
    private String getSoundTypeName(int i) {
        int resInt;
        switch (i) {
            case 1:
                resInt = R.string.ringtone;
                break;
            case 2:
                resInt = R.string.notification_sound;
                break;
            case 4:
                resInt = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + i);
        }

        return getString(resInt);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the track resource arrays through Radio65156_PlaylistManager.
     * First an empty playlist carrying path, source, shuffle mode and owner is published as the
     * manager's current playlist. The intent then names the four arrays and the file and asks for
     * a save after expanding. Refresh progress shows until PLAYLIST_EXPANDED, or an ERROR with
     * ERROR_EXPANDING, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "quavonix.anime.radio.ws.Radio65156.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio65156_PlaylistManager.class
        );

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio65156/radio_playlist_367304_271569_65156";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        // Repeat mode is fixed to OFF here; the receiver later overwrites it with getRepeatMode.
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();

        Radio65156_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra(
                "quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio65156_track_files
        );

        intent.putExtra(
                "quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio65156_track_titles
        );

        intent.putExtra(
                "quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio65156_track_descriptions
        );

        intent.putExtra(
                "quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio65156_track_types
        );

        intent.putExtra(
                "quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME",
                "Radio65156_playlist.json"
        );

        intent.putExtra(
                "quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        startService(intent);
        showRefreshAction();
    }

    /**
     * Builds the adapter once and afterwards only swaps its playlist. It then scrolls to the row
     * that savePlaybackState stored under listIndex in this activity's own preferences. When both
     * playlist and service are present, it also settles any pending auto-play.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            quavonix.anime.radio.ws.R.layout.audio_list_row_radio65156
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int trackPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackPos);
            }
        }

        if (playlist != null && audioService != null) {
            // AutoPlayTrack takes priority, and it is used up even when the service state prevents
            // playing.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist =
                        playlist.isSame(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts when the service is stopped, or when it
                // is paused on a different playlist. A service paused on this same playlist is not
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
               return;
            } else {
                boolean isSamePlaylist =
                        playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
   }

    /**
     * Shared preferences file for the repeat and shuffle modes. It is separate from
     * getPreferences(0), which holds this activity's scroll position and track state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("quavonix.anime.radio.ws.AudioActivity", 0);
    }

    private static Playlist.RepeatMode repeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Checks the stored name first, then this screen's playlist, then falls back to OFF. Enum
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (name != null) {
            return Playlist.RepeatMode.valueOf(name);
        }

        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return repeatModeDefault();
    }

    /**
     * Order of sources: the stored PLAYLIST_MODE, then this screen's playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        String name = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (name != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode != null) {
            return shuffleMode;
        }

        if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
            return shuffleMode;
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * Stores the first fully visible row so setupTrackList can scroll back to it; -1, meaning no
     * row is fully visible, is stored as 0. With a playlist it also stores the playlist's state
     * name and current index. Nothing is stored before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentScrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentScrollPosition == -1) {
                currentScrollPosition = 0;
            }

            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentScrollPosition);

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
     * True whenever the service holds a playlist matching this one by isSame, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlayingThisPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSame(audioService.getPlaylist())) {
                isPlayingThisPlaylist = true;
            }
        }
        return isPlayingThisPlaylist;
    }

    /**
     * From API 23 on, writing system settings needs a grant that is checked at runtime. Earlier
     * versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports phone type 0, which is
     * PHONE_TYPE_NONE. A missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService("phone");
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * With the menu item present, the refresh action view is expanded now and nothing is left
     * pending. Otherwise progressWhenReady is set, so onCreateOptionsMenu expands it once the item
     * exists.
     */
    private void showRefreshAction() {
       boolean showRefreshAction;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshAction = false;
        } else {
            showRefreshAction = true;
        }
        progressWhenReady = showRefreshAction;
    }

    /**
     * Clearing progressWhenReady also cancels a request that is still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

   /**
    * Does nothing unless the service holds this playlist. The title is set only when
    * trackTitleView is null, which playTrack and onStop arrange, so a new track or a return to the
    * screen shows fresh text. The progress poll is removed before it is posted, so repeated calls
    * do not start a second chain on the time view.
    */
   private void refreshPlaybackUi()
   {
       if (audioService != null && isPlayingThisPlaylist()) {
           if (audioService.hasTrack()) {
               if (trackTitleView == null) {
                   setTrackTitle(audioService.getNowPlayingText());
               }

               final int msec = audioService.getPosition();
               setTimeText(
                       (msec != -1) ? TimeFormatter.format(msec) : "0:00"
               );


               if (audioService.isPlaying() && timeView != null) {
                   timeView.removeCallbacks(progressUpdater);
                   timeView.postDelayed(progressUpdater, 1000);
               }
           } else {
               setTimeText("0:00");
           }
           updatePlayButtons(audioService.isPlaying());
       }


   }

    /**
     * The manager reads the playlist from its static current slot, so that slot is set before the
     * SAVE intent goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quavonix.anime.radio.ws.Radio65156.PlaylistManager.action.SAVE", null, this, Radio65156_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65156_playlist.json");
        Radio65156_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLocked();
                // Callers have already pointed the playlist field at newPlaylist. If isEqualTo fails,
                // the service keeps what it holds unless newPlaylist passes isSame with
                // it. The early return then skips setPlaylist, so a service on some other playlist
                // is left alone.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if its item still equals the service's
                    // current item. Trace: the service is at index 2, but the track at 2 is no
                    // longer its current item. newPlaylist is then searched by item, then by uri,
                    // and if both return -1 the new list's index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whether the lists matched by isEqualTo or by
                // isSame.
                newPlaylist.state = audioService.getState();
            }
            // Also reached when the service held no playlist; in that case it simply receives the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * A negative index is ignored; any other index goes to playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track index as its item id and the action as its group id: 6 for track
     * info, 1 for ringtone, 2 for notification sound, 3 for alarm sound and 4 for share. The
     * ringtone entry also needs telephony, and an invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio65156_activity_title);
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
        // Parent activity class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write settings screen opened by
     * requestWriteSettingsPermission. resultcode is not checked; instead access is checked again.
     * When access is granted, the flow continues to the storage permission step with the stored
     * code and index.
     */
    @Override
    protected void onActivityResult(int requestcode, int resultcode, Intent intent) {
        if (requestcode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestTrackSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestcode, resultcode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play passes this screen's playlist to the service and starts its current index, or 0 when
     * there is no playlist. Previous and next go through the service only when it holds this
     * playlist; otherwise they move this playlist's own index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id==R.id.play) {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", trackNum);
                        intent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
            } else if (id == R.id.pause ) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
           else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

            }
            else if (id == R.id.prev) {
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

            }

            else if (id == R.id.next) {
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
                // Any mode other than SEQUENTIAL counts as shuffle on, so one tap turns it off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and
                // shows a toast for the new mode.
                switch (getRepeatMode()) {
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

    /**
     * The item id is the track index set in onCreateItemContextMenu, and -1 goes to the
     * superclass. Each sound type checks its enable flag again.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = true;
        int trackIndex = menuItem.getItemId();
        AudioItem item;
        String titleForToast;
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // Write settings access is checked first and storage access second.
                            // Codes 1, 2 and 3 become sound types 1, 2 and 4 in setTrackAsSound.
                            requestTrackSoundPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }

                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestTrackSoundPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }

                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestTrackSoundPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }

                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            item = this.playlist.getItem(trackIndex);
                            if (item != null) {
                                // Share text for the chosen row, built by buildNowPlayingText.
                                String nowPlayingText = buildNowPlayingText(item);

                                // The fallback to the app name runs only if the formatted text
                                // comes out empty.
                                if (nowPlayingText.length() == 0) {
                                    titleForToast = AppBranding.getAppName(this, themeColor);
                                    nowPlayingText = getString(R.string.listening_to, titleForToast);
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }


                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            item.source.isLiveStream();
                            // Storing the item before showDialog(3) lets onPrepareDialog start the
                            // fetch for it.
                            this.gettingTrackInfo = item;
                            this.showDialog(3);
                        }
                    }

                    break;
                // Download, then play. A play intent for AudioService carries the index, playlist
                // id, manager prefix, title and a pending load intent for the playlist file. It is
                // wrapped in a PendingIntent and given to the cache service along with the
                // download. Live streams and items that cannot be downloaded are skipped.
                case 11:
                    if (this.playlist != null) {
                                item = this.playlist.getItem(trackIndex);
                                if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {

                                    // Each PendingIntent gets a fresh request code from
                                    // RequestCodes.next, because Android treats PendingIntents
                                    // with the same request code and equal intents as one.
                                    int delayedIntentReqID = RequestCodes.next();
                                    Playlist playlist = this.playlist;
                                    titleForToast = item.title;
                                    Intent playIntent = new Intent(
                                            "quavonix.anime.radio.ws.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class
                                    );
                                    playIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", trackIndex);
                                    playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        playIntent.putExtra(
                                                "quavonix.anime.radio.ws.extra.PLAYLIST_ID",
                                                playlist.id
                                        );
                                    }

                                    playIntent.putExtra(
                                            "quavonix.anime.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio65156_PlaylistManager.getActionPrefix()
                                    );
                                    if (titleForToast != null && !titleForToast.isEmpty()) {
                                        playIntent.putExtra(
                                                "quavonix.anime.radio.ws.extra.TITLE",
                                                titleForToast
                                        );
                                    }

                                    Intent loadIntent = Radio65156_PlaylistManager.createLoadIntent(
                                            this,
                                            "Radio65156_playlist.json"
                                    );
                                    playIntent.putExtra(
                                            "quavonix.anime.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                                    );
                                    PendingIntent delayedIntent = PendingIntent.getService(
                                            this,
                                            delayedIntentReqID,
                                            playIntent,
                                            0
                                    );
                                    if (delayedIntent != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.enqueueDownload(
                                                    item.uri,
                                                    false,
                                                    true,
                                                    delayedIntent
                                            );
                                        } else {
                                            // When the cache service is not bound, the same
                                            // request goes out as a DOWNLOAD intent with AUTOPLAY
                                            // set to true and the pending play intent attached.
                                            Intent cacheItem = new Intent(
                                                    "quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(),
                                                    AudioCacheService.class
                                            );
                                            cacheItem.putExtra(
                                                    "quavonix.anime.radio.ws.extra.FROM_URI",
                                                    item.uri
                                            );
                                            cacheItem.putExtra(
                                                    "quavonix.anime.radio.ws.extra.AUTOPLAY",
                                                    true
                                            );
                                            cacheItem.putExtra(
                                                    "quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT",
                                                    delayedIntent
                                            );
                                            startService(cacheItem);
                                        }

                                        Radio65156.getEventName();
                                        this.getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG
                                        )
                                        .show();
                                    }
                                }

                    }

                    break;
                // Download only: the same checks as the group above, with no play intent, and
                // AUTOPLAY set to false when the request goes out as an intent.
                case 12:
                    if (this.playlist != null) {
                                item = this.playlist.getItem(trackIndex);
                                if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {

                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(item.uri);
                                    } else {
                                        Intent intent = new Intent(
                                                "quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD",
                                                (Uri) null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        intent.putExtra(
                                                "quavonix.anime.radio.ws.extra.FROM_URI",
                                                item.uri
                                        );
                                        intent.putExtra(
                                                "quavonix.anime.radio.ws.extra.AUTOPLAY",
                                                false
                                        );
                                        this.startService(intent);
                                    }
                                }

                    }

                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Both groups play the chosen row.
                case 14:
                case 15:
                    this.playTrack(trackIndex);
                    Radio65156.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause acts only when the service holds this playlist and the row is its current
                // track; otherwise the choice does nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean pauseTrack = false;
                        if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            pauseTrack = true;
                        }

                        if (pauseTrack) {
                            AudioService service = this.audioService;
                            service.playerType=3;
                            service.setAutoResume(false);
                            Intent intent = new Intent(
                                    this.audioService.getPauseAction(),
                                    null, this,
                                    this.audioService.getClass()
                            );
                            this.startService(intent);
                        }
                    }

                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean stopTrack = false;
                        if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            stopTrack = true;
                        }

                        if (stopTrack) {
                            AudioService service = this.audioService;
                            service.playerType = 3;
                            service.setAutoResume(false);
                            Intent intent = new Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass()
                            );
                            this.startService(intent);
                        }
                    }

                    break;
                // Restart from the beginning. For the service's current row it seeks to 0 and also
                // resets the stored progress; for any other row it resets only the stored
                // progress, which needs the cache service. The rows redraw when either happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean resetSeekPosition = false;
                        if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                            AudioService service = this.audioService;
                            service.playerType=3;
                            service.setAutoResume(false);
                            service.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(
                                        this.playlist.getItemKey(trackIndex),
                                        0
                                );
                            }

                            resetSeekPosition = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(
                                    this.playlist.getItemKey(trackIndex),
                                    0
                            );
                            resetSeekPosition = true;
                        }

                        if (resetSeekPosition) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // the service is unbound.
                case 19:
                    if (this.playlist != null) {
                                item = this.playlist.getItem(trackIndex);
                                if (item != null) {

                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteCachedFile(item.uri);
                                    } else {
                                        Intent intent = new Intent(
                                                "quavonix.anime.radio.ws.AudioCache.action.DELETE",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        intent.putExtra(
                                                "quavonix.anime.radio.ws.extra.FROM_URI",
                                                item.uri
                                        );
                                        startService(intent);
                                    }
                                }

                    }
                    break;
                // Unknown groups go to the superclass.
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;

            }

        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the screen in this order: control bar, buttons, list, restored dialog and title
     * state, auto-play flags, and then the playlist, either loaded through the manager or built
     * from the resource arrays. Binding the service and registering the receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio65156_activity_title);

        // The loop body runs at most once: the update step sets viewId to 0, and finding the stub
        // breaks out even sooner.
        for (int viewId = R.id.music_controls; viewId != 0; viewId = 0) {
            ViewStub stub = (ViewStub) this.findViewById(viewId);
            if (stub != null) {
                // Swaps in the radio controls layout; if inflation returns null, the stub is
                // hidden with GONE.
                stub.setLayoutResource(R.layout.radio_controls);
                stub.setInflatedId(-1);
                if (stub.inflate() == null) {
                    stub.setVisibility(8);
                }
                break;
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        ImageButton imageButton = this.playButton;
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        imageButton = this.pauseButton;
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        imageButton = this.stopButton;
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the next line uses it without a null
        // check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppBranding.getThemeColor(this);
        }

        boolean gettingInfo = false;

        boolean autoPlayOnLaunch;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                gettingInfo = true;
            }

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = this.getIntent();
        if (intent != null) {
            // The launching intent can name a track to start and can mark a launch from a
            // notification.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is pending only for a fresh launch; a recreated screen or a launch from a
        // notification leaves it off.
        if (bundle == null && !fromNotification) {
            autoPlayOnLaunch = true;
        } else {
            autoPlayOnLaunch = false;
        }

        this.autoPlayPending = autoPlayOnLaunch;
        // When the manager is idle, an expandable playlist is loaded with an allowed age of one
        // day (86,400,000 ms), or 0 when track info is showing or being fetched. A fixed playlist
        // is built at once from the four arrays. When the manager is busy, its broadcast will
        // deliver the playlist, and only the refresh state is set here.
        if (!Radio65156_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio65156_track_types, R.array.Radio65156_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if (!this.showingTrackInfo && !gettingInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio65156/radio_playlist_367304_271569_65156";
                playlistBuilder = playlistBuilder.addTracks(
                        this,
                        quavonix.anime.radio.ws.R.array.Radio65156_track_files,
                        quavonix.anime.radio.ws.R.array.Radio65156_track_titles,
                        quavonix.anime.radio.ws.R.array.Radio65156_track_descriptions,
                        quavonix.anime.radio.ws.R.array.Radio65156_track_types
                );
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                setupTrackList();
            }
        } else {
            // After recreation, the restored expandability and refresh flags are kept; a fresh
            // start computes them again.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio65156_track_types,
                        R.array.Radio65156_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            if (Radio65156_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        }


        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust playback while this
        // screen is in front.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor derive the color from the toolbar theme.
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 shows track info, and its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate progress dialog shown
     * while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {

        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info)
                );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next request builds a new one. With no task running, the
                        // cancel leaves the fields unchanged.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Share is pinned to the toolbar (2 is SHOW_AS_ACTION_ALWAYS) with its own icon, or removed
     * when the share action is off. Refresh is kept only when needRefreshAction is set, and a
     * progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater infl = this.getMenuInflater();
        infl.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;

        if (this.showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
       return super.onCreateOptionsMenu(infl, menu, false);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        // onServiceConnected does not restart the blinker, so it is stopped here, not in onStop.
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding, so setupTrackList can scroll back after
     * the rebuild. Share prefers the service's now playing text, even for a track from another
     * playlist, and appends the uri for a remote item. Without a track in the service it uses this
     * playlist's current item, and finally the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        String nowPlayingText;
        String extraText;
        String nonEmptyNowPlayingText;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                Radio65156.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {

                    extraText = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (extraText != null && extraText.length() > 0 && !extraText.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, extraText);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }

                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    extraText = AppBranding.getAppName(this, this.themeColor);
                    nonEmptyNowPlayingText = this.getString(R.string.listening_to, extraText);
                } else {
                    nonEmptyNowPlayingText = nowPlayingText;
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nonEmptyNowPlayingText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;

                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // The shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(
                            new Intent(
                                    this.audioService.getStopAction(),
                                    null,
                                    this,
                                    this.audioService.getClass()
                            )
                    );
                }

                handled = true;
                break;
            default:
                break;
        }

        // Returns true when either this method or the superclass handled the item.
        if (!handled && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    /**
     * Saves scroll and track state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.changingConfig = false;
    }

    /**
     * For dialog 2, each of artist, album, year, stream info and description shows its heading,
     * divider and text together when the field is non-empty, and hides all three otherwise. For
     * dialog 3, starts the fetch for gettingTrackInfo and picks a stream query, an asset read or a
     * metadata read according to the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView;
                View line;
                String heading;
                View section;
                TextView heading1 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                String title = this.trackInfoTitle;
                if (heading1 != null) {
                    if (title != null && title.length() > 0) {
                        heading = title;
                    } else {
                        // An empty or missing title shows the no title text.
                        heading = this.getString(R.string.track_has_no_title);
                    }

                    heading1.setText(heading);
                }
                section = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (section != null) {
                        section.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(0);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                section = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (section != null) {
                        section.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(0);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                section = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (section != null) {
                        section.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(0);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                section = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {

                    if (section != null) {
                        section.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(0);
                    }
                } else {
                    if (section != null) {
                        section.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }

                section = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {

                    if (section != null) {
                        section.setVisibility(0);
                    }

                    if (line != null) {
                        line.setVisibility(0);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(0);
                        // The saved scroll offset is applied in a posted runnable, so the text has
                        // been laid out before the view scrolls.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                } else {
                    if (section != null) {
                        section.setVisibility(8);
                    }

                    if (line != null) {
                        line.setVisibility(8);
                    }

                    if (textView != null) {
                        textView.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                // Live streams are queried by uri, unless the uri equals lastBadHtml; in that case
                // the dialog opens with an empty result.
                if (audioItem.source.isLiveStream()) {
                    if (this.hasNewTrackInfo(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackDownloadListener(this, audioItem));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        this.showTrackInfoDialog(audioItem, DownloadResult.empty());
                    }
                } else {
                    this.gettingTrackInfo = audioItem;
                    MetadataTask metadataAsyncTask;
                    // Assets are opened through AssetManager, with the playlist folder prefixed
                    // when one is set: folder music and uri a.mp3 give music/a.mp3.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new TrackInfoListenerImpl(this, audioItem));
                        this.trackInfoTask = task;

                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd =
                                    this.getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset ends the fetch and shows a toast naming the path
                            // that was looked up, followed by another string resource after a
                            // blank line.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTask = null;
                                        gettingTrackInfo = null;

                                        String reviewCreationUrl =
                                                "\n\n" + getString(R.string.activity_review_url);
                                        String manifestPath =
                                                audioItem.uri;
                                        String playlistFolder =
                                                playlist != null ? playlist.folder : null;
                                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                                            manifestPath = playlistFolder + "/" + manifestPath;
                                        }

                                        String errorMessage =
                                                getString(R.string.track_info_no_file, manifestPath) +
                                                        reviewCreationUrl;
                                        Toast.makeText(
                                                Radio65156.this,
                                                errorMessage,
                                                Toast.LENGTH_LONG
                                        )
                                        .show();
                                    }
                                });
                            }
                        }

                    } else {
                        // For all other items, MetadataTask reads the metadata from the uri.
                        metadataAsyncTask = new MetadataTask(new TrackInfoListenerImpl(this, audioItem));
                        this.trackInfoTask = metadataAsyncTask;
                        metadataAsyncTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item to fetch, the progress dialog is removed and an error toast is
                // shown.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);

                        String errorMessage =
                                getString(R.string.error_getting_track_info) +
                                        "\n\n" + getString(R.string.activity_review_url);
                        Toast.makeText(
                                Radio65156.this,
                                errorMessage,
                                Toast.LENGTH_LONG
                        )
                        .show();
                    }
                });

            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from requestTrackSoundPermission. A grant result of 0, which is
     * PERMISSION_GRANTED, sets sound type 1, 2 or 4 for the stored track. An empty result array
     * does nothing, and the pending pair is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                        trackIndex = pendingTrackIndex;
                        setTrackAsSound(trackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = pendingTrackIndex;
                    setTrackAsSound(trackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    trackIndex = pendingTrackIndex;
                    setTrackAsSound(trackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen is shown again, an expandable playlist refreshes the ad and the list: an
     * EXPANDED status expands again, and a SAVED status reloads with one day of allowed age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio65156_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress.
        this.changingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads. The dialog's scroll offset is read from the live
     * view and written only while track info is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (this.gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
                View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    this.trackInfoScrollY = scrollView.getScrollY();
                    bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START intent, where flag 1 is BIND_AUTO_CREATE, unless a bind has
     * already been made or requested. It then registers three receivers through
     * LocalBroadcastManager, so they see only broadcasts sent within this app's process. The final
     * refresh does nothing until the service is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("quavonix.anime.radio.ws.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, 1);
        }

        if (this.audioStateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.broadcast.STATE_CHANGED");
            intentFilter.addAction("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quavonix.anime.radio.ws.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioStateReceiver = new AudioServiceReceiver();
            if (this.audioStateReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioStateReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quavonix.anime.radio.ws.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.Radio65156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quavonix.anime.radio.ws.Radio65156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quavonix.anime.radio.ws.Radio65156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quavonix.anime.radio.ws.Radio65156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quavonix.anime.radio.ws.Radio65156.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if (this.playlistExpandable && !Radio65156_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A bind that was only requested is unbound too, because bindService had already been
        // called.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioStateReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioStateReceiver);
            this.audioStateReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        // Cached title and seek bar views are dropped, so the next start looks them up again and
        // refreshPlaybackUi rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    /**
     * A color of -1 means there is no swatch color, so the control bar background is left
     * unchanged. tint goes to applyThemeColor, where -1 again means derive the color from the
     * theme. The loop body runs at most once.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        if (color != -1) {
            this.toolbarColor = color;
            for (int viewId = R.id.music_controls; viewId != 0; viewId = 0) {
                LinearLayout container = (LinearLayout) this.findViewById(viewId);
                if (container != null) {
                    container.setBackgroundColor(this.toolbarColor);
                    break;
                }
            }
        }
        this.applyThemeColor(tint);

    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
            this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings this playlist's cache entries in line with disk and playback.
     * For each loaded entry it clears or sets the flag depending on whether the file still exists
     * and offline storage is available. It also starts queued downloads when downloading is
     * allowed and marks the service's current row as streaming, playing or paused. It returns
     * whether anything changed, and onPostExecute redraws the rows. The radio field must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio65156 radio;

        @Override
        protected final Object doInBackground(Object[] o) {
            Playlist currentPlaylist = this.radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.radio.audioCacheService != null) {
                boolean offlineAllowed = ConnectionChecker.isStorageAvailable();
                boolean downloadAllowed = ConnectionChecker.canDownload();
                if (this.radio.audioService != null) {
                    boolean isSamePlaylist = this.radio.playlist.isSame(this.radio.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = this.radio.audioService.getCurrentItem();
                    } else {
                        // When the service is on another playlist, each row is compared against
                        // AudioItem.empty() to decide whether it is current.
                        currentItem = AudioItem.empty();
                    }

                    int size = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (this.radio.audioCacheService.isLoaded(url)) {
                                CacheItem specifiedCacheItem = this.radio.audioCacheService.getItem(url);
                                // A flagged entry loses its flag when its file is missing or
                                // offline storage is unavailable. An unflagged DOWNLOADED entry
                                // gains the flag if its file exists, and otherwise falls back to
                                // NONE.
                                if (specifiedCacheItem.flagged) {
                                    if (!(offlineAllowed && Radio65156.isCachedPath(radio, specifiedCacheItem.fileName))) {
                                        this.radio.audioCacheService.setFlagged(url, false);
                                        changed = true;
                                    }
                                } else if (specifiedCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (offlineAllowed && Radio65156.isCachedPath(radio, specifiedCacheItem.fileName)) {
                                        this.radio.audioCacheService.setFlagged(url, true);
                                    } else {
                                        this.radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = specifiedCacheItem.state;
                                // Queued entries start downloading when downloading is allowed. A
                                // PLAYING or STREAMING entry that is not the service's current row
                                // of this playlist becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        this.radio.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrent)) {
                                    this.radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while it plays, PAUSED when it is paused. A stopped service
                            // leaves the row unchanged.
                            if (isSamePlaylist && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.radio.audioCacheService.setStatus(url, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and file checks run, and entries that need
                    // no change are skipped by continue.
                    int size = this.radio.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.radio.audioCacheService.isLoaded(url)) {
                                CacheItem specifiedCacheItem = this.radio.audioCacheService.getItem(url);
                                if (specifiedCacheItem.flagged) {
                                    if (offlineAllowed && Radio65156.isCachedPath(radio, specifiedCacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setFlagged(url, false);
                                } else {
                                    if (specifiedCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (offlineAllowed && Radio65156.isCachedPath(radio, specifiedCacheItem.fileName)) {
                                        radio.audioCacheService.setFlagged(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService cacheService = this.radio.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // A cancelled task leaves the list alone, even if entries changed.
            boolean changed = ((Boolean)o).booleanValue();
            if(!this.isCancelled()&& changed &&this.radio.recyclerView!=null){
                RecyclerView.Adapter adapter=this.radio.recyclerView.getAdapter();
                if(adapter !=null){
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's results. LOADED installs the loaded playlist, syncs the service,
     * rebuilds the list and saves. NOT_LOADED falls back to expanding from resources. EXPANDED
     * installs the result and hides refresh progress, and an ERROR with ERROR_EXPANDING also hides
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "quavonix.anime.radio.ws.Radio65156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean attachToService = false;
            if (loaded) {
                // Computed before the playlist field is replaced, so it checks whether the service
                // is empty or holds the old playlist by isSame.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    attachToService = true;
                }

                // Repeat mode comes from getRepeatMode and shuffle mode from getPlaylistMode, not
                // from the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio65156_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // After a load, a service paused on this playlist stops the flashing time, as
                    // in onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinker.stop();
                    }
                }
                return;
            }

            if ("quavonix.anime.radio.ws.Radio65156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("quavonix.anime.radio.ws.Radio65156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist))) {
                    attachToService = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio65156_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
                return;
            }

            // The test reduces to the action being ERROR. PlaylistStatus.valueOf throws for a
            // status string that names no constant.
            if (!"quavonix.anime.radio.ws.Radio65156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "quavonix.anime.radio.ws.Radio65156.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * buttons, the flashing time, the seek bar and the title, then redraw the rows. Position and
     * text broadcasts update the time and the title, and an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("quavonix.anime.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("quavonix.anime.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing starts the flashing and resets the position display to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up only here, so the poll and position broadcasts
                        // use it only after a stop has arrived.
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks the title unless it already shows the no track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                                break;
                            }
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position =
                            intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

                return;
            }

            if ("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String str =
                        intent.getStringExtra("quavonix.anime.radio.ws.extra.NOW_PLAYING_TEXT");
                // Trace: the text Song arriving while the service is stopped and the title is not
                // no_track becomes empty. An empty or missing text becomes the no track string.
                if (str != null && str.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                str = "";
                            }
                        }
                    }
                } else {
                    str = getString(R.string.no_track);
                }

                setTrackTitle(str);
                return;
            }

            if ("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("quavonix.anime.radio.ws.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE");
                // Error text from the service replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.anime.radio.ws.SetRingtoneService.ERROR".equals(action);
            }
            }
        }
}
