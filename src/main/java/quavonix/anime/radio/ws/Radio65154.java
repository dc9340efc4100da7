/*
 * Runs one radio playlist screen: it builds or loads a playlist, shows it in a list, and drives
 * playback through a bound AudioService, with AudioCacheService for downloads. Playlists come from
 * the static resource arrays directly, or from Radio65154_PlaylistManager, which is started with
 * LOAD, EXPAND or SAVE intents and answers with local broadcasts. onStart binds the player service
 * and registers receivers, and onServiceConnected then reconciles this activity's playlist with
 * the service's and fires any pending auto-play. Clicks and context-menu choices become
 * start-service intents to the player. Player broadcasts update the title, time text and buttons,
 * and onStop saves, unbinds and unregisters.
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
 * Buttons route their clicks to onClick, and PlaylistAdapter sends row taps and row context-menu
 * requests back through the two adapter interfaces. Most methods share the playlist and
 * audioService fields, and both may be null until loading and binding finish. For that reason
 * nearly every path checks them before use.
 */
public class Radio65154 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * The list's own playlist. When the service's playlist passes isSame it is replaced by that
     * service instance, and it is also replaced by any playlist the manager delivers to
     * PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackSource;
    private AudioService audioService;
    private Radio65154.PlaylistCacheSyncTask playlistCacheTask;
    /**
     * The running track-info fetch. onPrepareDialog sets it, the fetch callbacks clear it, and
     * cancelling the progress dialog or onDestroy cancels it.
     */
    TrackInfoTask metadataTask;
    /**
     * The URI of the last live stream whose metadata came back empty. It is written from a handler
     * post, read through isNewFailedUrl, and carried across recreation in the saved state, so the
     * same dead stream is not fetched twice.
     */
    volatile String lastFailedUrl;
    private TextView timeCurrentView;
    protected RecyclerView playlistView;
    private AudioCacheService audioCacheService;
    private int toolbarColor;
    /**
     * -1 means not yet resolved. onCreate fills it from AppBranding.getThemeColor, and the share
     * fallbacks pass it to getAppName.
     */
    int brandColor;
    private String statusText;
    private TextView trackTitleView;
    int trackInfoScrollY;
    /**
     * The track whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so after recreation onCreate knows a fetch was interrupted and onPrepareDialog
     * can restart it.
     */
    AudioItem pendingTrackItem;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcaster;
    private int accentColor;
    /**
     * Null until onCreateOptionsMenu runs with needRefreshAction set. The spinner methods fall
     * back to the refreshSpinning flag while it is null.
     */
    private MenuItem refreshMenuItem;
    private boolean showShareItem;
    /**
     * True only for expandable playlists. It decides whether the refresh menu item survives
     * onCreateOptionsMenu and is saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * Sets every default before any lifecycle call and builds the two service connections, the
     * time blinker and the progress ticker. The handler is created here on the thread that
     * constructs the activity, and later runnables are posted to it.
     */
    public Radio65154() {
        this.playbackSource = PlaybackMode.STREAM;
        this.brandColor = -1;
        // A -1 in both permissionRequestCode and pendingSoundType means no ringtone or sound
        // request is waiting. The dialog, activity-result and permission callbacks test for and
        // reset these sentinels.
        this.permissionRequestCode = -1;
        this.pendingSoundType = -1;
        this.toast = null;
        // A placeholder that applyToolbarTint overwrites when onCreate calls it. accentColor
        // starts from the same value.
        this.iconColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.canSetRingtone = false;
        this.canSetNotificationSound = false;
        this.canSetAlarmSound = false;
        this.canShare = true;
        this.showShareItem = true;
        this.timeBlinkVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        // -1 means the launching intent named no track. onCreate reads AutoPlayTrack into this
        // field, and it is consumed once both a playlist and the service exist.
        this.autoPlayTrack = -1;
        // Runs when the player service binds. It stores the service, refreshes the controls, then
        // either adopts the service's playlist or hands the service this one, and finally fires
        // any pending auto-play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                // The binder carries the service through serviceRef. The null checks that follow
                // allow for it yielding no service.
                Radio65154.this.audioService = (AudioService) binder.serviceRef.get();
                Radio65154.this.serviceBound = true;
                // Refreshing right away lets a service that is already playing this playlist show
                // its title, time and pause button without waiting for a broadcast.
                Radio65154.this.refreshNowPlayingUi();
                // When the service is paused on this playlist, stopping the blinker leaves the
                // time text fixed rather than flashing.
                if(Radio65154.this.audioService != null && Radio65154.this.isCurrentPlaylistPlaying() && Radio65154.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(Radio65154.this.timeBlinker != null) {
                        Radio65154.this.timeBlinker.stop();
                    }
                }
                if(Radio65154.this.playlist != null && Radio65154.this.audioService != null) {
                    Playlist servicePlaylist = Radio65154.this.audioService.getPlaylist();
                    // A service with a non-empty playlist is adopted only when isSame matches.
                    // Otherwise the service keeps its own playlist and this list is left alone.
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        if(Radio65154.this.playlist.isSame(servicePlaylist)) {
                            // Using the service's instance means index and state changes the
                            // service makes show up in this list, and the adapter is re-pointed to
                            // that same object.
                            Radio65154.this.playlist = servicePlaylist;
                            Radio65154.this.audioService.playerType = 3;
                            Radio65154.this.audioService.setAutoResume(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio65154.this.playlistView.getAdapter();
                            if(playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no playlist or an empty one, so this activity's playlist
                        // becomes the service's. playerType 3 and auto-resume off are set the same
                        // way on every path that hands over a playlist.
                        Radio65154.this.audioService.setPlaylist(Radio65154.this.playlist);
                        Radio65154.this.audioService.playerType = 3;
                        Radio65154.this.audioService.setAutoResume(false);
                    }

                    // A track index from the launching intent wins over a plain auto-play request,
                    // which starts at track 0. Both are consumed here so they fire once; while the
                    // playlist is still missing they stay set for setupPlaylistAdapter. As there, a
                    // track starts only if the service is stopped, or paused on another playlist.
                    boolean canAutoPlay = Radio65154.this.audioService.isStopped() || Radio65154.this.audioService.isPaused() && !Radio65154.this.playlist.isSame(Radio65154.this.audioService.getPlaylist());
                    if(Radio65154.this.autoPlayTrack >= 0) {
                        if(canAutoPlay) {
                            Radio65154.this.playTrack(Radio65154.this.autoPlayTrack);
                        }

                        Radio65154.this.autoPlayTrack = -1;
                        Radio65154.this.autoPlayPending = false;
                    } else if(Radio65154.this.autoPlayPending) {
                        if(canAutoPlay) {
                            Radio65154.this.playTrack(0);
                        }

                        Radio65154.this.autoPlayPending = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is cleared. audioService keeps its last reference until onDestroy
                // nulls it.
                Radio65154.this.serviceBound = false;
            }
        };
        // Connection for the cache service. On connect it stores the service, marks it connected
        // and points it at the two data files named below. Disconnect clears the flag and the
        // boundCache callback.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                Radio65154.this.audioCacheService = (AudioCacheService) binder.serviceRef.get();
                Radio65154.this.cacheConnected = true;
                Radio65154.this.audioCacheService.switchFile("audio_cache.dat");
                Radio65154.this.audioCacheService.checkRemote("Radio65154_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Radio65154.this.cacheConnected = false;
                Radio65154.this.boundCache = null;
            }
        };
        // Each run toggles the time view between VISIBLE (0) and INVISIBLE (4). The flag flips
        // after it is applied, so starting from false the views go invisible, visible, invisible
        // and so on. Nothing happens while the time view has not been found yet.
        this.timeBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if(Radio65154.this.timeCurrentView != null) {
                    Radio65154.this.timeCurrentView.setVisibility(Radio65154.this.timeBlinkVisible ? 0 : 4);
                    Radio65154.this.timeBlinkVisible = !Radio65154.this.timeBlinkVisible;
                }

            }
        });
        // Polls the service once a second while it plays. A position of -1 shows as "0:00". The
        // runnable reposts itself on the seek bar when one is known and on the time view
        // otherwise, so stopping playback ends the chain at the next tick.
        this.progressTicker = new Runnable() {
            @Override
            public final void run() {
                if(Radio65154.this.audioService != null) {
                    if(Radio65154.this.seekBar != null) {
                        int position = Radio65154.this.audioService.getPosition();
                        if(position != -1) {
                            Radio65154.this.seekBar.setProgress(position);
                            Radio65154.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio65154.this.seekBar.setProgress(position);
                            Radio65154.this.setCurrentTimeText("0:00");
                        }

                        if(Radio65154.this.audioService.isPlaying()) {
                            // Reposting only while isPlaying holds is what stops the loop. A
                            // paused or stopped service lets the last tick run and then schedules
                            // nothing.
                            Radio65154.this.seekBar.postDelayed(Radio65154.this.progressTicker, 1000L);
                        }
                    } else {
                        int position = Radio65154.this.audioService.getPosition();
                        if(position != -1) {
                            Radio65154.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            Radio65154.this.setCurrentTimeText("0:00");
                        }

                        if(Radio65154.this.audioService.isPlaying()) {
                            Radio65154.this.timeCurrentView.postDelayed(Radio65154.this.progressTicker, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * Builds "title (artist, album, year)", leaving out any empty part and the parentheses when
     * all three are empty, then appends the URI for remote items. Example: title "Song", artist
     * "A", no album, year "1999", local item, gives "Song (A, 1999)". A remote item gives "Song
     * (A, 1999) " followed by its uri. An item with no title falls back to its uri alone. The
     * result is always passed through the listening_to format string.
     */
    private String describeNowPlaying(AudioItem item) {
        String txt = "";
        if(item != null) {
            boolean hasArtist = false;
            boolean hasAlbum = false;
            boolean hasYear = false;
            String title = item.title;
            if(title != null && title.length() > 0) {
                boolean hasArgs = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                if(year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Only the parts that are present are joined, with ", " between them. With album
                // "B" and year "1999" but no artist the suffix is " (B, 1999)".
                if(hasArtist || hasAlbum || hasYear) {
                    hasArgs = true;
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }
                }

                if(hasArgs) {
                    title = title + ")";
                }

                // Remote items also carry their address so the shared text points to the stream.
                // The space is only added when a title is already there.
                if(item.isRemote()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                txt = title;
            } else {
                // No title: the URI alone is used, and a null or empty URI leaves txt as the empty
                // string.
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    txt = item.uri;
                }
            }
        }

        // Even an empty txt is wrapped in listening_to, so the returned string is whatever that
        // resource yields for an empty argument.
        return this.getString(R.string.listening_to, new Object[]{txt});
    }

    /**
     * Stores the request and row first so the permission callbacks can finish the job. Without
     * write-external-storage permission it shows a rationale dialog or asks directly, and the
     * answer arrives in onRequestPermissionsResult with the same request code. With permission it
     * maps the request code to a sound type right away and clears the pending pair.
     */
    private void ensureStorageThenSave(int requestCode, int soundType) {
        this.permissionRequestCode = requestCode;
        this.pendingSoundType = soundType;
        // A result other than 0 (PERMISSION_GRANTED) means the permission is missing.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener. -1 is BUTTON_POSITIVE and asks
                        // the system, -2 is BUTTON_NEGATIVE, and any other value drops the pending
                        // request.
                        switch(which) {
                            case -2:
                                Radio65154.this.permissionRequestCode = -1;
                                Radio65154.this.pendingSoundType = -1;
                                return;
                            case -1:
                                // The stored code is passed so onRequestPermissionsResult can pick
                                // the matching sound type, for example code 3 becomes sound type
                                // 4.
                                ActivityCompat.requestPermissions(Radio65154.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio65154.this.permissionRequestCode);
                                return;
                            default:
                                Radio65154.this.permissionRequestCode = -1;
                                Radio65154.this.pendingSoundType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio65154.this.permissionRequestCode = -1;
                        Radio65154.this.pendingSoundType = -1;
                    }
                });
                // Returning here leaves the pending pair set for the dialog's positive path and
                // the permission result that follows.
                return;
            }

            // No rationale is needed, so the system prompt is shown directly and the pending pair
            // stays set until onRequestPermissionsResult clears it.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 become sound types 1, 2 and 4, which getSoundTypeName names
        // ringtone, notification sound and alarm sound. Any other code does nothing here but still
        // clears the pending pair.
        switch(requestCode) {
            case 1:
                this.setTrackAsSound(soundType, 1);
                break;
            case 2:
                this.setTrackAsSound(soundType, 2);
                break;
            case 3:
                this.setTrackAsSound(soundType, 4);
        }

        this.permissionRequestCode = -1;
        this.pendingSoundType = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the age limit
     * along. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, which in the second case expands from resources instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("quavonix.anime.radio.ws.Radio65154.PlaylistManager.action.LOAD", (Uri) null, this, Radio65154_PlaylistManager.class);
        loadIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65154_playlist.json");
        loadIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(loadIntent);
    }

    /**
     * OK and Cancel both call the same listener, so the listener tells them apart by the which
     * value. Back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called from the fetch callbacks, so the dialog work is posted to the handler. It clears the
     * task and pending item first, then fills the trackInfo fields from the item and any metadata
     * and shows info dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        // Clearing these before the post means a state save taken in between no longer records a
        // fetch in progress, so onCreate will not reopen the progress dialog.
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is discarded before info dialog 2 is shown, so only
                    // one of them is on screen.
                    Radio65154.this.removeDialog(3);
                    String shoutcastText;
                    // DownloadResult.empty() is compared by identity, as a marker for "no result",
                    // in addition to null.
                    if(metadata != null && metadata != DownloadResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        String stationName = metadata.getSongTitle();
                        // With a song title the title becomes the track title, a blank line,
                        // then the song title the station sends.
                        Radio65154.this.trackInfoTitle = stationName.length() > 0 ? item.title + lineSep + lineSep + stationName : item.title;
                        // Builds five lines: online or offline, from status being non-zero;
                        // current and unique listeners; peak listeners; max listeners; and
                        // bitrate. Each line is joined with the platform line separator.
                        shoutcastText = Radio65154.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Radio65154.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + lineSep + Radio65154.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + lineSep + Radio65154.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + lineSep + Radio65154.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    } else {
                        shoutcastText = "";
                        Radio65154.this.trackInfoTitle = item.title;
                    }

                    Radio65154.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three rows and only title, station data and description can show.
                    Radio65154.this.trackInfoArtist = "";
                    Radio65154.this.trackInfoAlbum = "";
                    Radio65154.this.trackInfoYear = "";
                    Radio65154.this.trackInfoDescription = item.description;
                    // Fresh info always opens scrolled to the top. Only a recreated dialog
                    // restores a saved offset.
                    Radio65154.this.trackInfoScrollY = 0;
                    Radio65154.this.showingTrackInfo = true;
                    Radio65154.this.showDialog(2);
                    Radio65154.this.isNewFailedUrl(item.uri);
                }
            });
        }

    }

    /**
     * The mode is written to both the activity's playlist and the service's, which may be
     * different objects. It is then persisted by enum name under PLAYLIST_MODE, where
     * getCurrentShuffleMode reads it back with valueOf. A null or empty toastMessage keeps the
     * change silent, as the options-menu items do.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = this.getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getCurrentShuffleMode call right after sees
                // the new value.
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showMessage(toastMessage);
        }

    }

    /**
     * Same pattern as setShuffleMode, stored as REPEAT_MODE. Playlists delivered by the playlist
     * manager take their mode from getCurrentRepeatMode in PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The service gets the mode through setRepeatMode rather than by setting a playlist field,
        // unlike the shuffle path.
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences preferences = this.getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showMessage(toastMessage);
        }

    }

    /**
     * True while info dialog 2 is meant to be up. OK or cancel clears it, onSaveInstanceState
     * saves it, and onCreate uses it to request a playlist load with a zero age limit.
     */
    boolean showingTrackInfo;
    private int permissionRequestCode;
    private int pendingSoundType;
    private Toast toast;
    private int iconColor;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, and onStart skips binding while either is set, so
     * one connection is never bound twice.
     */
    private boolean serviceBound;
    private boolean serviceStarting;
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    private boolean canShare;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheConnected;
    private boolean timeBlinkVisible;
    private View trackInfoView;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause. No other shown code
     * reads it.
     */
    private boolean retainingInstance;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private final Handler handler;
    /**
     * The display rotation seen in onCreate, or -1 if the default display was unavailable.
     */
    private int lastRotation;
    /**
     * A request to play track 0 once both a playlist and the service exist. onCreate resets it to
     * false, and only onServiceConnected and setupPlaylistAdapter read or clear it.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack;
    /**
     * Means "show the spinner once the refresh menu item exists". startRefreshSpinner sets it
     * while the menu is missing, onCreateOptionsMenu acts on it, and it is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the track resource arrays describe a playlist that the manager must expand. It gates
     * loading, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private AudioCacheCallback boundCache;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private Blinker timeBlinker;
    private Runnable progressTicker;

    /**
     * Asks the user to open the system write-settings screen for this package. That screen returns
     * to onActivityResult with request code 50, which continues to the storage step if access was
     * granted. Declining or cancelling drops the pending request.
     */
    private void requestWriteSettingsFor(int requestCode, final int positionToSetAsSound) {
        this.permissionRequestCode = requestCode;
        this.pendingSoundType = positionToSetAsSound;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio65154.this.permissionRequestCode = -1;
                        Radio65154.this.pendingSoundType = -1;
                        return;
                    case -1:
                        // This settings action only exists on API 23 and later. That matches
                        // canWriteSystemSettings, which returns true earlier and so keeps this
                        // path from being taken there.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:quavonix.anime.radio.ws"));
                        Radio65154.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio65154.this.permissionRequestCode = -1;
                        Radio65154.this.pendingSoundType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio65154.this.permissionRequestCode = -1;
                Radio65154.this.pendingSoundType = -1;
            }
        });
    }

    /**
     * True for a non-null URI that differs from the last failed one. A null URI gives false, so a
     * live stream with no URI shows basic info without a fetch.
     */
    private boolean isNewFailedUrl(String uri) {
        return uri != null && !uri.equals(this.lastFailedUrl);
    }

    /**
     * A cached file counts only if the cache service is connected, the name is non-empty, and the
     * path it resolves to exists on disk.
     */
    private boolean isCachedFileValid(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * One Toast is created lazily and reused. A new message replaces the text of the toast already
     * made instead of creating a second one. Duration 0 is LENGTH_SHORT. Null or empty messages
     * are ignored.
     */
    private void showMessage(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Looks the time view up on first use and keeps it. onStop does not clear this reference, so
     * it survives stop and start.
     */
    private void setCurrentTimeText(String time) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }

    }

    /**
     * A tintColor of -1 takes the text colour of the toolbar theme, if that attribute resolves.
     * Any other value is used as is. accentColor then becomes the theme's secondary colour,
     * falling back to iconColor. Play, pause and stop icons and the two texts are tinted with
     * iconColor.
     */
    private void applyToolbarTint(int tintColor) {
        // If the toolbar theme attribute resolves to 0, iconColor keeps its previous value, which
        // is the constructor default on the first call.
        if(tintColor == -1) {
            int toolbarThemeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarThemeAttr != 0) {
                this.iconColor = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, toolbarThemeAttr));
            }
        } else {
            this.iconColor = tintColor;
        }

        this.accentColor = this.iconColor;
        int toolbarThemeAttr = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeAttr != 0) {
            this.accentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.createThemedContext(this, toolbarThemeAttr), this.iconColor);
        }

        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if(trackTitleText != null) {
            trackTitleText.setTextColor(this.iconColor);
        }

        TextView timeCurrentText = (TextView) this.findViewById(R.id.time_current);
        if(timeCurrentText != null) {
            timeCurrentText.setTextColor(this.iconColor);
        }

        ImageView stopImage = (ImageView) this.findViewById(R.id.stop);
        if(stopImage != null) {
            stopImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that it is not a live stream, and that a ringtone is only set on a device with phone
     * capability. Each failure shows its own toast. On success SetRingtoneService receives the
     * item, the playlist folder and the sound type. soundType must be 1, 2 or 4, since
     * getSoundTypeName throws for anything else.
     */
    private void setTrackAsSound(int positionToSetAsSound, int soundType) {
        if(!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        } else {
            if(this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if(this.playlist.isValidIndex(positionToSetAsSound)) {
                    item = this.playlist.getItem(positionToSetAsSound);
                }

                if(item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if(item.source.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                } else if(!this.hasPhoneCapability() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service does the copy and registration. Its RINGTONE_SET or ERROR
                    // broadcasts come back to SetRingtoneReceiver.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    ringtoneIntent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(ringtoneIntent);
                }
            }

        }
    }

    /**
     * statusText is stored even when the view is missing, so it is saved with the state and
     * compared in the Stopped and NOW_PLAYING_TEXT_CHANGED handling.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Marks the row current, reads the item through the adapter, and with a service present hands
     * over the playlist and starts it with the play action and the track index. Without a service
     * or an adapter item only the playlist index changes. If the service is not bound yet it is
     * bound now, and onServiceConnected does the UI refresh.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // playlistView must already be set up, since it is read without a null check. onCreate
        // sets it before anything can call this.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem clickedItem = null;
        if(playlistAdapter != null) {
            clickedItem = playlistAdapter.getItem(index);
        }

        if(clickedItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // refreshNowPlayingUi only writes the title when this reference is null, so dropping
            // it forces the new track's now-playing text to show.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(playIntent, this.playerConnection, 1);
            } else {
                this.refreshNowPlayingUi();
            }

        }
    }

    /**
     * 1, 2 and 4 map to the ringtone, notification and alarm strings. 3 and every other value
     * throw IllegalArgumentException, so callers convert request code 3 to sound type 4 first.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId;
        switch(soundType) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case 4:
                resourceId = R.string.alarm_sound;
        }

        return this.getString(resourceId);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts an empty playlist description, with path, source, shuffle mode and owner class, into
     * the manager's static slot, then sends EXPAND with the four resource array IDs and asks it to
     * save afterward. The result comes back as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING,
     * and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("quavonix.anime.radio.ws.Radio65154.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio65154_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio65154/radio_playlist_367304_271569_65154";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getCurrentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        // The static hand-off must happen before startService, because the manager works from this
        // current playlist when it handles EXPAND.
        Radio65154_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio65154_track_files);
        expandIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio65154_track_titles);
        expandIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio65154_track_descriptions);
        expandIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio65154_track_types);
        expandIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65154_playlist.json");
        expandIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // If the menu is not built yet, this only sets refreshSpinning and onCreateOptionsMenu
        // starts the spinner later.
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or re-points the existing one, scrolls to the saved
     * listIndex, then fires any pending auto-play. It does nothing when playlistView is missing.
     */
    private void setupPlaylistAdapter() {
        if(this.playlistView == null) {
            return;
        }

        if(this.playlistView.getAdapter() == null) {
            PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio65154);
            this.playlistView.setAdapter(newAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences(0) is this activity's private file, separate from getAppPreferences. It
        // holds listIndex, playerState and currentTrack from savePlaybackPosition.
        SharedPreferences preferences = this.getPreferences(0);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same rule as in onServiceConnected. Whichever of the two runs first with both a playlist
        // and a service consumes the request, and the other then sees autoPlayTrack at -1 and
        // autoPlayPending false.
        if(this.playlist != null && this.audioService != null) {
            boolean currentLoaded;
            if(this.autoPlayTrack >= 0) {
                currentLoaded = this.playlist.isSame(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !currentLoaded) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if(this.autoPlayPending) {
                currentLoaded = this.playlist.isSame(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !currentLoaded) {
                    this.playTrack(0);
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * The app-wide file where PLAYLIST_MODE and REPEAT_MODE are kept. Mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("quavonix.anime.radio.ws.AudioActivity", 0);
    }

    // The PLAYLIST_MODE saved by setShuffleMode wins; without one, the playlist's mode, then the
    // service's, then sequential.
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = this.getAppPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if(savedMode != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if(this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    // The REPEAT_MODE saved by setRepeatMode wins; without one, the playlist's mode, then off.
    private Playlist.RepeatMode getCurrentRepeatMode() {
        SharedPreferences preferences = this.getAppPreferences();
        String savedMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        if(savedMode != null) {
            return Playlist.RepeatMode.valueOf(savedMode);
        }

        if(this.playlist != null && this.playlist.repeatMode != null) {
            return this.playlist.repeatMode;
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible (-1). When a playlist
     * exists it also records its state name and current index, all in the activity's own
     * preferences. Called from onPause and before a refresh.
     */
    private void savePlaybackPosition() {
        if(this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Despite the name, this is true whenever the service holds a playlist that isSame as this
     * one, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (Marshmallow) no special grant is needed, so it is always true there.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private boolean hasPhoneCapability() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        // A missing TelephonyManager counts as capable. Phone type 0 is PHONE_TYPE_NONE, which
        // marks a device without telephony.
        return tm == null || tm.getPhoneType() != 0;
    }

    /**
     * Expanding the refresh item's action view shows progress. The flag is cleared because the
     * request has been served.
     */
    private void startRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            // The menu is not ready yet; start once it is created.
            this.refreshSpinning = true;
        }

    }

    /**
     * Collapses the action view if the item exists and always clears the deferred request, so a
     * later menu build will not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Does nothing unless the service holds this playlist. With a track it sets the title only if
     * none has been cached, shows the position or "0:00", and restarts the one-second ticker while
     * playing. Without a track it shows "0:00". The play and pause buttons are updated in both
     * cases.
     */
    private void refreshNowPlayingUi() {
        if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitleText(this.audioService.getNowPlayingText());
                }

                int currentPosition = this.audioService.getPosition();
                if(currentPosition != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    this.setCurrentTimeText("0:00");
                }

                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing before posting keeps a single pending tick, however often this
                    // method runs.
                    this.timeCurrentView.removeCallbacks(this.progressTicker);
                    this.timeCurrentView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            boolean servicePlaying = this.audioService.isPlaying();
            this.updatePlayPauseButtons(servicePlaying);
        }

    }

    /**
     * Exactly one of play and pause is visible: pause (VISIBLE, 0) when the service plays this
     * playlist, otherwise play. The hidden one uses GONE (8). The buttons are looked up on first
     * need.
     */
    private void updatePlayPauseButtons(boolean servicePlaying) {
        boolean playing = servicePlaying && this.isCurrentPlaylistPlaying();
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * Puts this playlist into the manager's static slot, then asks it to write the JSON file. The
     * manager answers with PLAYLIST_SAVED, which PlaylistManagerReceiver ignores.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("quavonix.anime.radio.ws.Radio65154.PlaylistManager.action.SAVE", (Uri) null, this, Radio65154_PlaylistManager.class);
        saveIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65154_playlist.json");
        Radio65154_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    // Carries the current track and player state over from the service's playlist and hands the new one to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist,
        // the new one is handed over as is.
        if(this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if(currentPlaylist != null) {
                Playlist.isLocked();
                // If the service's playlist still isEqualTo the activity's, the new playlist keeps
                // its own index. Otherwise a service playing some unrelated playlist returns early
                // and is left untouched.
                if(!currentPlaylist.isEqualTo(this.playlist)) {
                    if(!currentPlaylist.isSame(newPlaylist)) {
                        return;
                    }

                    // Trusts the service playlist's index only if its item equals the service's
                    // current item. Otherwise it searches the new playlist for that item, then for
                    // its URI. Example: the service index is 3 but the service plays the item now
                    // at row 5; indexOf finds 5. If neither search matches, the index is -1 and is
                    // not applied.
                    int track = currentPlaylist.getCurrentIndex();
                    if(track == -1 || !AudioItem.areEqual(currentPlaylist.getItem(track), this.audioService.getCurrentItem())) {
                        AudioItem serviceTrack = this.audioService.getCurrentItem();
                        if(serviceTrack != null) {
                            track = newPlaylist.indexOf(serviceTrack);
                            if(track == -1) {
                                track = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // Copies the playback state, such as Paused, so the new list shows the same state
                // the service reports.
                newPlaylist.state = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as a RecyclerView row with no position (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group ID for the action and the row position as its item ID, which
     * onContextItemSelected decodes. Group 6 (track info) is added only when the row has an item.
     * The ringtone entry also needs phone capability.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.canSetRingtone && this.hasPhoneCapability()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio65154_activity_title);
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
     * The class names come from a string-array resource, and the parent navigation in
     * AndromoActivity uses them.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // navigationHelper is static, so every instance of this activity uses the same checker.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsFor. If the grant is now there and a request is still pending, it moves
     * on to the storage-permission step. Otherwise the pending pair is dropped. Other codes go
     * straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSystemSettings()) {
                if(this.permissionRequestCode != -1 && this.pendingSoundType != -1) {
                    this.ensureStorageThenSave(this.permissionRequestCode, this.pendingSoundType);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingSoundType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view ID. Play hands this playlist to the service and starts the current index.
     * Pause and stop send the service's actions. Previous and next use the service when it holds
     * this playlist and otherwise move the local index and redraw. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    // Without a bound service the play button does nothing, because the intent's
                    // action and class both come from the service object.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist the service is asked for track 0.
                    playIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                    this.startService(playIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }

            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

            } else if(viewId == R.id.prev) {
                if(this.isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if(this.playlist != null) {
                    // With no service on this playlist, only the highlighted row moves, and
                    // nothing starts playing.
                    this.playlist.previous();
                    RecyclerView.Adapter playlistAdapter = this.playlistView.getAdapter();
                    if(playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if(viewId == R.id.next) {
                if(this.isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter playlistAdapter = this.playlistView.getAdapter();
                    if(playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if(viewId == R.id.indicator_shuffle) {
                // getCurrentShuffleMode prefers the saved preference, so the toggle flips what the
                // user last chose, even if the service currently reports another mode.
                if(this.getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                switch (this.getCurrentRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * The item ID is the row position stored by onCreateItemContextMenu, and the group ID picks
     * the action. An ID of -1 goes to the superclass. Groups that break out of the switch still
     * end at the final true, so the event counts as handled even when no action ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A menu item added without a position ID would have -1, which is routed to the superclass
        // below.
        int position = item.getItemId();
        Intent serviceIntent;
        if(position != -1) {
            PendingIntent cacheDownloadIntent = null;
            // Groups 1 to 3 share one pattern: with write-settings access they go on to the
            // storage check, otherwise they ask for that access first. The group number doubles as
            // the request code.
            switch(item.getGroupId()) {
                case 1:
                    if(this.canSetRingtone) {
                        if(this.canWriteSystemSettings()) {
                            this.ensureStorageThenSave(1, position);
                        } else {
                            this.requestWriteSettingsFor(1, position);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if(this.canSetNotificationSound) {
                        if(this.canWriteSystemSettings()) {
                            this.ensureStorageThenSave(2, position);
                        } else {
                            this.requestWriteSettingsFor(2, position);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if(this.canSetAlarmSound) {
                        if(this.canWriteSystemSettings()) {
                            this.ensureStorageThenSave(3, position);
                        } else {
                            this.requestWriteSettingsFor(3, position);
                        }

                        return true;
                    }
                    break;
                case 4:
                    // The share text comes from describeNowPlaying. If it is empty, the app-name
                    // form of listening_to is used instead.
                    if(this.canShare) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(position);
                            if(shareItem != null) {
                                String title = this.describeNowPlaying(shareItem);
                                if(title.length() == 0) {
                                    title = this.getString(R.string.listening_to, new Object[]{AppBranding.getAppName(this, this.brandColor)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                // Unlisted groups go to the superclass so that menus it added keep working.
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                // Records the row for onPrepareDialog and shows progress dialog 3, which starts
                // the matching metadata fetch.
                case 6:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(position);
                        if(track != null) {
                            track.source.isLiveStream();
                            this.pendingTrackItem = track;
                            this.showDialog(3);
                        }
                    }

                    return true;
                // Download-then-play for a downloadable, non-live track. It builds a PLAY intent
                // with the index, player type, playlist ID, manager prefix, optional title, and a
                // PendingIntent that reloads the saved playlist, then wraps it all in a
                // PendingIntent. That intent goes to the cache service directly or inside a
                // DOWNLOAD intent with AUTOPLAY set.
                case 11:
                    if(this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(position);
                        if(item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
                            // Two separate RequestCodes.next values keep the play and load
                            // PendingIntents distinct. PendingIntents that share component, action
                            // and request code would otherwise be treated as the same one.
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = item2.title;
                            Intent playIntent = new Intent("quavonix.anime.radio.ws.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            playIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", position);
                            playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio65154_PlaylistManager.getActionPrefix());
                            if(trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("quavonix.anime.radio.ws.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio65154_PlaylistManager.createLoadIntent(this, "Radio65154_playlist.json");
                            playIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // getService can return null, and that case falls through to the error
                            // toast below.
                            cacheDownloadIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if(cacheDownloadIntent != null) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(item2.uri, false, true, cacheDownloadIntent);
                                } else {
                                    Intent downloadIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT", cacheDownloadIntent);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                // Plain download without autoplay. It calls the cache service directly when
                // connected, otherwise it starts it with a DOWNLOAD intent.
                case 12:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(downloadItem.uri);
                                return true;
                            }

                            serviceIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", downloadItem.uri);
                            serviceIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                // Cancelling needs a connected cache service. Without one the group breaks and is
                // still reported as handled.
                case 13:
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(position);
                        if(cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                            return true;
                        }
                    }
                    break;
                // Both groups simply play the row, like a tap.
                case 14:
                case 15:
                    this.playTrack(position);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause and stop, groups 16 and 17, act only when the service holds this playlist
                // and this row is its current index. Any other row falls through and does nothing.
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSame(this.audioService.getPlaylist());
                        boolean isPlayable = isCurrent && this.playlist.isCurrentIndex(position);
                        if(isPlayable) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSame(this.audioService.getPlaylist());
                        boolean isPlayable = isCurrent && this.playlist.isCurrentIndex(position);
                        if(isPlayable) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                // Restart from the beginning. On the current row it seeks the service to 0 and
                // resets the stored cache progress. On other rows it only resets the progress, and
                // only if the cache service is connected. The list redraws whenever something
                // changed.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean isCurrent = this.playlist.isSame(this.audioService.getPlaylist());
                        boolean isPlayable = isCurrent && this.playlist.isCurrentIndex(position);
                        boolean changed = false;
                        if(isPlayable) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            // seekTo(0) works on a paused track too, since only the playlist and
                            // the index are checked.
                            this.audioService.seekTo(0);
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemKey(position), 0);
                            }
                            changed = true;
                        } else if(this.audioCacheService != null) {
                            // Uses getItemKey, not the URI, as the key for stored progress.
                            this.audioCacheService.setProgress(this.playlist.getItemKey(position), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter playlistAdapter = this.playlistView.getAdapter();
                            if(playlistAdapter != null) {
                                playlistAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, either directly through the connected cache service or
                // by starting it with a DELETE intent.
                case 19:
                    if(this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(position);
                        if(deleteItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(deleteItem.uri);
                                return true;
                            }

                            serviceIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", deleteItem.uri);
                            this.startService(serviceIntent);
                            return true;
                        }
                    }
            }

            // A break in any group lands here, and the selection is consumed even though that
            // group took no action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the radio controls into their stub and wires the three transport buttons. It sets
     * up the list and restores state, reads the auto-play track from the intent, then either
     * builds the playlist from resources or asks the manager to load it. The toolbar tint is
     * applied last, after the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio65154_activity_title);
        // Only the stub is replaced. If inflation yields nothing, the stub is hidden with GONE
        // (8).
        ViewStub musicControlView = (ViewStub) this.findViewById(R.id.music_controls);
        if(musicControlView != null) {
            musicControlView.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the IDs from the radio_controls
            // layout.
            musicControlView.setInflatedId(-1);
            if(musicControlView.inflate() == null) {
                musicControlView.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list must exist before any playlist is set up, because setupPlaylistAdapter and
        // playTrack read it.
        this.playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if(this.brandColor == -1) {
            this.brandColor = AppBranding.getThemeColor(this);
        }

        boolean showingMenu = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a metadata fetch was cut off. Together with
            // showingTrackInfo it forces a fresh playlist load below.
            showingMenu = this.pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view at once, so the now-playing line survives
            // rotation before the service reconnects.
            if(this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        if(startIntent != null) {
            // -1 when the intent carries no AutoPlayTrack extra, so nothing auto-plays.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // If the manager is idle, the playlist is either loaded from the saved JSON or built now
        // from resources. If it is busy, its broadcasts will deliver the playlist later, and only
        // the flags and spinner are set up.
        if(!Radio65154_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio65154_track_types, R.array.Radio65154_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 h (24 × 60 × 60 × 1000). A dialog that was up or a fetch that
                // was running asks for age 0 instead.
                long maxAgeMillisecs = this.showingTrackInfo || showingMenu ? 0L : 86400000L;
                this.loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built straight from the four resource arrays. It
                // starts with the saved shuffle mode and repeat OFF, then goes to the adapter.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio65154/radio_playlist_367304_271569_65154";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Radio65154_track_files, R.array.Radio65154_track_titles, R.array.Radio65154_track_descriptions, R.array.Radio65154_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getCurrentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.setupPlaylistAdapter();
            }
        } else {
            // With a saved state, playlistExpandable and needRefreshAction were already restored
            // above, so they are only computed on a fresh start.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio65154_track_types, R.array.Radio65154_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // A running expansion shows the spinner, which PLAYLIST_EXPANDED or ERROR_EXPANDING
            // stops later.
            if(Radio65154_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The display's rotation is kept in lastRotation.
        WindowManager windowService = (WindowManager) this.getSystemService("window");
        Display display = windowService.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTint for the theme colours until onToolbarSwatchReady supplies a
        // real background colour.
        this.applyToolbarTint(-1);
    }

    /**
     * Managed dialogs: each ID is created once and reused until removeDialog, and onPrepareDialog
     * runs before every showing. ID 2 is the track-info sheet and ID 3 the indeterminate progress
     * shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio65154.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio65154.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String metadataMessage = this.getString(R.string.getting_track_info);
                progressDialog.setMessage(metadataMessage);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the item.
                // removeDialog makes sure the next request creates a new dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Radio65154.this.metadataTask != null) {
                            Radio65154.this.metadataTask.cancel(true);
                            Radio65154.this.metadataTask = null;
                            Radio65154.this.pendingTrackItem = null;
                            Radio65154.this.removeDialog(3);
                        }

                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced into the toolbar with 2 (SHOW_AS_ACTION_ALWAYS) or removed. Refresh is kept
     * only for expandable playlists, and a spinner request made before the menu existed is carried
     * out here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the three-argument variant in AndromoActivity with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops background work that could call back into a dead activity: the metadata task and the
     * blinker. Unbinding and unregistering already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if(this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        // onServiceConnected does not restart the blinker, so it is stopped here, not in onStop.
        if(this.timeBlinker != null) {
            this.timeBlinker.stop();
        }

        this.pendingTrackItem = null;
        // Only the reference is dropped here. The service itself was unbound in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items need a playlist, and stop and share always report
     * handled. The two shuffle items change the mode but leave handled false, so the superclass
     * sees them too and its answer is returned. Refresh saves the scroll position and then expands
     * the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent serviceIntent;
        switch(item.getItemId()) {
            // The menu item only shows a toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                }

                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title. A remote
                    // current item also gets its URI appended.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current row is described instead, if
                    // one is selected.
                    shareText = this.describeNowPlaying(this.playlist.getCurrentItem());
                }

                // Last resort: "listening to" plus the app name resolved with brandColor.
                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppBranding.getAppName(this, this.brandColor)});
                }

                serviceIntent = new Intent("android.intent.action.SEND");
                serviceIntent.setType("text/plain");
                serviceIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(serviceIntent);
                handled = true;
                break;
            case R.id.refresh:
                this.savePlaybackPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
        }

        // When this activity did not handle the item, it returns whatever the superclass reports.
        if(!handled) {
            if(!super.onOptionsItemSelected(item)) {
                return false;
            }

            handled = true;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        // The flag is reset on every pause and set again only when a configuration change retains
        // the instance.
        this.retainingInstance = false;
    }

    /**
     * For ID 2 it fills the title, or track_has_no_title, and shows each of artist, album, year,
     * station data and description, with heading and divider, only when non-empty, otherwise
     * hiding all three views. For ID 3 it starts the fetch that fits the pending track, or removes
     * the dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View line;
                TextView text;
                // The same show-or-hide block repeats for each field, and each reuses the line and
                // text locals.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the new description has been
                            // laid out, because scrolling earlier would be limited to the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio65154.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Captured as final for the callbacks. The field itself may be cleared before they
            // run.
            final AudioItem track = this.pendingTrackItem;
            if(track != null) {
                // Live streams are queried through StreamInfoTask for station data. A URL that
                // failed before skips the network and shows basic info.
                if(track.source.isLiveStream()) {
                    if(this.isNewFailedUrl(track.uri)) {
                        this.pendingTrackItem = track;
                        // On an empty result the URL is recorded as failed and the progress dialog
                        // is removed with a toast, both on the handler. showTrackInfo still runs
                        // afterward, so the info dialog opens with just title and description.
                        StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                            public final void onDownloadComplete(DownloadResult metadata) {
                                Radio65154.this.metadataTask = null;
                                Radio65154.this.pendingTrackItem = null;
                                if((metadata == null || metadata == DownloadResult.empty()) && Radio65154.this.handler != null) {
                                    Radio65154.this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Radio65154.this.lastFailedUrl = track.uri;
                                            Radio65154.this.removeDialog(3);
                                            Toast.makeText(Radio65154.this, R.string.error_unable_to_load_metadata, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                Radio65154.this.showTrackInfo(track, metadata);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.metadataTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }

                    this.showTrackInfo(track, DownloadResult.empty());
                    return;
                }

                this.pendingTrackItem = track;
                // For files and assets, the TrackInfo contents are not used. A null result posts
                // the error toast, and either way showTrackInfo gets an empty result, so only
                // title and description appear.
                TrackInfoListener callback = new TrackInfoListener() {
                    public final void onTrackInfo(TrackInfo metadata) {
                        Radio65154.this.metadataTask = null;
                        Radio65154.this.pendingTrackItem = null;
                        if(metadata == null && Radio65154.this.handler != null) {
                            Radio65154.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio65154.this.removeDialog(3);
                                    Toast.makeText(Radio65154.this, R.string.error_unable_to_load_metadata, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        Radio65154.this.showTrackInfo(track, DownloadResult.empty());
                    }
                };
                // Assets are read through an AssetFileDescriptor, while any other track's URI goes
                // to MetadataTask.
                if(track.isAsset()) {
                    AssetInfoTask assetInfoLoader = new AssetInfoTask(callback);
                    this.metadataTask = assetInfoLoader;

                    try {
                        String assetPath = track.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty playlist folder is prefixed, so folder "music" and URI
                        // "a.mp3" open "music/a.mp3" in the assets.
                        if(audioFolder != null && !"".equals(audioFolder)) {
                            assetPath = audioFolder + "/" + assetPath;
                        }

                        assetInfoLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset can't be opened, the progress dialog goes and basic info is
                        // shown instead of an error.
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio65154.this.removeDialog(3);
                                    Radio65154.this.showTrackInfo(track, DownloadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                MetadataTask task = new MetadataTask(callback);
                this.metadataTask = task;
                task.execute(new String[]{track.uri});
                return;
            }

            // With no pending item, for example after a restore without one, the progress dialog
            // is removed so it does not spin forever.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio65154.this.removeDialog(3);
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
     * Finishes a storage-permission request from ensureStorageThenSave. If the first result is
     * granted (0), request codes 1, 2 and 3 set the stored row as sound type 1, 2 or 4. The
     * pending pair is cleared afterward whatever the outcome or code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty grantResults array, which happens when the request is interrupted,
                // counts as denied.
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingSoundType, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingSoundType, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingSoundType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.pendingSoundType = -1;
    }

    /**
     * When coming back from stopped, an expandable playlist is refreshed from the manager's last
     * status. EXPANDED expands again, SAVED reloads the file with the one-day limit, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio65154_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * The flag is set before the superclass builds the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Uses the same keys that onCreate reads back. The scroll offset of the info dialog is
     * captured from its live ScrollView only while that dialog is showing. Otherwise the last
     * stored offset is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only written while a fetch is in progress, and onCreate treats its presence as an
        // interrupted fetch.
        if(this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the playback mode, binds the player service once with the START action (flag 1 is
     * BIND_AUTO_CREATE), and registers the three local receivers once each. They are nulled in
     * onStop, so each start registers them again. The final refresh does nothing until the service
     * is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackSource = PodcastPreferences.getPlaybackMode(this);
        if(!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent startIntent = new Intent("quavonix.anime.radio.ws.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.playerConnection, 1);
        }

        // Listens for state, now-playing text, position, track change and error broadcasts from
        // the player.
        if(this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.broadcast.STATE_CHANGED");
            intentFilter.addAction("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quavonix.anime.radio.ws.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcaster.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quavonix.anime.radio.ws.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcaster.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quavonix.anime.radio.ws.Radio65154.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quavonix.anime.radio.ws.Radio65154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quavonix.anime.radio.ws.Radio65154.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quavonix.anime.radio.ws.Radio65154.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quavonix.anime.radio.ws.Radio65154.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcaster.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // This only takes effect when the service is still connected. On a first start the refresh
        // happens in onServiceConnected instead.
        this.refreshNowPlayingUi();
    }

    /**
     * Undoes onStart in reverse: it saves the playlist file unless the manager is busy, cancels
     * the cache task, unbinds, unregisters the receivers and removes pending ticks from both
     * views. It then drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is still saving or expanding, so a second save is
        // not queued behind that work.
        if(this.playlistExpandable && !Radio65154_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if(this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }

        // Unbinding covers a bind still in progress too, and both flags are cleared so onStart
        // binds afresh.
        if(this.serviceBound || this.serviceStarting) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Both views are cleared because the ticker may have posted itself on either one.
        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressTicker);
        }

        if(this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressTicker);
        }

        // Dropping the title view makes the next refreshNowPlayingUi write the current title
        // again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    /**
     * A swatch of -1 means none was found, and the controls keep their background. The background
     * colour goes to applyToolbarTint, where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int backgroundColor) {
        if(swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout musicControlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if(musicControlsView != null) {
                musicControlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTint(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "quavonix.anime.radio.ws.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Reacts to the manager's broadcasts. LOADED and EXPANDED both adopt the delivered playlist.
     * NOT_LOADED falls back to expanding from resources. ERROR with ERROR_EXPANDING stops the
     * spinner. SAVED and the other errors are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying = false;
            String action = intent.getAction();
            // A loaded playlist is adopted with the current repeat and shuffle modes,
            // synced to the service, shown, and saved back.
            if(!"quavonix.anime.radio.ws.Radio65154.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from resources, and that
                // result arrives here later as PLAYLIST_EXPANDED.
                if("quavonix.anime.radio.ws.Radio65154.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Radio65154.this.expandPlaylist();
                    return;
                }

                if("quavonix.anime.radio.ws.Radio65154.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Worked out before the playlist is replaced. It is true if the service has no
                    // playlist or still holds the old one, and in that case the new playlist is
                    // pushed to the service after the sync.
                    isPlaying = Radio65154.this.audioService != null && (Radio65154.this.audioService.getPlaylist() == null || Radio65154.this.audioService.getPlaylist().isSame(Radio65154.this.playlist));
                    Playlist.RepeatMode repeatMode = Radio65154.this.getCurrentRepeatMode();
                    Playlist.ShuffleMode shuffleMode = Radio65154.this.getCurrentShuffleMode();
                    // The manager puts its result in its static current-playlist slot. A null
                    // there leaves the old playlist in place but still stops the spinner.
                    Playlist expandedPlaylist = Radio65154_PlaylistManager.getCurrentPlaylist();
                    if(expandedPlaylist != null) {
                        Radio65154.this.playlist = expandedPlaylist;
                        Radio65154.this.playlist.repeatMode = repeatMode;
                        Radio65154.this.playlist.shuffleMode = shuffleMode;
                        Radio65154.this.syncServicePlaylist(Radio65154.this.playlist);
                        Radio65154.this.setupPlaylistAdapter();
                        // The explicit setPlaylist also covers a service that had no playlist,
                        // which syncServicePlaylist already handled, and one whose playlist was
                        // the old one here.
                        if(isPlaying) {
                            Radio65154.this.audioService.setPlaylist(Radio65154.this.playlist);
                            Radio65154.this.audioService.playerType = 3;
                        }
                    }

                    Radio65154.this.stopRefreshSpinner();
                    return;
                }

                // Only the ERROR action reads a status. ERROR_EXPANDING stops the spinner and
                // returns through the default branch. Saving and loading errors take no action.
                if(!"quavonix.anime.radio.ws.Radio65154.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "quavonix.anime.radio.ws.Radio65154.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS");
                    if(statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch(status) {
                            case ERROR_SAVING:
                            case ERROR_LOADING:
                                break;
                            case ERROR_EXPANDING:
                                Radio65154.this.stopRefreshSpinner();
                            default:
                                return;
                        }
                    }
                }

                return;
            }

            // The same sequence as the expanded case, except that the loaded playlist is saved
            // back and the now-playing UI is refreshed.
            isPlaying = Radio65154.this.audioService != null && (Radio65154.this.audioService.getPlaylist() == null || Radio65154.this.audioService.getPlaylist().isSame(Radio65154.this.playlist));
            Playlist.RepeatMode repeatMode = Radio65154.this.getCurrentRepeatMode();
            Playlist.ShuffleMode shuffleMode = Radio65154.this.getCurrentShuffleMode();
            Playlist loadedPlaylist = Radio65154_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
                Radio65154.this.playlist = loadedPlaylist;
                Radio65154.this.playlist.repeatMode = repeatMode;
                Radio65154.this.playlist.shuffleMode = shuffleMode;
                Radio65154.this.syncServicePlaylist(Radio65154.this.playlist);
                Radio65154.this.setupPlaylistAdapter();
                // Writing back refreshes the saved file with the current modes. The PLAYLIST_SAVED
                // reply is ignored above.
                Radio65154.this.savePlaylistFile();
                if(isPlaying) {
                    Radio65154.this.audioService.setPlaylist(Radio65154.this.playlist);
                    Radio65154.this.audioService.playerType = 3;
                }

                // After a reload the title, time and buttons are resynced. A pause on this
                // playlist stops the blinker, as in onServiceConnected.
                Radio65154.this.refreshNowPlayingUi();
                if(Radio65154.this.audioService != null && Radio65154.this.isCurrentPlaylistPlaying() && Radio65154.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(Radio65154.this.timeBlinker != null) {
                        Radio65154.this.timeBlinker.stop();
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

    /**
     * Drops every player broadcast unless the service holds this playlist. STATE_CHANGED updates
     * the buttons, blinker, seek bar, time and title for the new state and redraws the list.
     * POSITION_CHANGED updates the time, NOW_PLAYING_TEXT_CHANGED the title, and ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!Radio65154.this.isCurrentPlaylistPlaying()) {
                return;
            }

            int seekPosition;
            if("quavonix.anime.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("quavonix.anime.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 0);
                // The state extra carries a PlaybackState constant name, and valueOf converts it
                // back to the enum.
                AudioService.PlaybackState eventType = AudioService.PlaybackState.valueOf(state);

                switch (eventType) {
                    // Paused shows the play button and stops the blinker.
                    case Paused:
                        Radio65154.this.updatePlayPauseButtons(false);
                        if(Radio65154.this.timeBlinker != null) {
                            Radio65154.this.timeBlinker.stop();
                        }
                        break;
                    // Playing refreshes the now-playing UI, shows pause, starts the blinker and
                    // makes the time visible.
                    case Playing:
                        Radio65154.this.refreshNowPlayingUi();
                        Radio65154.this.updatePlayPauseButtons(true);
                        if(Radio65154.this.timeBlinker != null && Radio65154.this.timeCurrentView != null) {
                            Radio65154.this.timeBlinker.start();
                            Radio65154.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the upcoming title, switches to pause and resets position to
                    // zero while the track loads.
                    case Preparing:
                        if(Radio65154.this.audioService != null) {
                            Radio65154.this.setTrackTitleText(Radio65154.this.audioService.getNowPlayingText());
                        }

                        Radio65154.this.updatePlayPauseButtons(true);
                        if(Radio65154.this.timeBlinker != null && Radio65154.this.timeCurrentView != null) {
                            Radio65154.this.timeBlinker.start();
                            Radio65154.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(Radio65154.this.seekBar != null) {
                            Radio65154.this.seekBar.setProgress(0);
                        }

                        Radio65154.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped looks up the seek bar if needed, resets it and the time to zero,
                    // shows play and starts the blinker.
                    case Stopped:
                        if(Radio65154.this.seekBar == null) {
                            Radio65154.this.seekBar = (SeekBar) Radio65154.this.findViewById(R.id.seekbar);
                        }

                        if(Radio65154.this.seekBar != null) {
                            Radio65154.this.seekBar.setProgress(0);
                        }

                        Radio65154.this.setCurrentTimeText("0:00");
                        Radio65154.this.updatePlayPauseButtons(false);
                        if(Radio65154.this.timeBlinker != null && Radio65154.this.timeCurrentView != null) {
                            Radio65154.this.timeBlinker.start();
                            Radio65154.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no_track placeholder.
                        if(Radio65154.this.statusText != null && !Radio65154.this.statusText.equals(Radio65154.this.getString(R.string.no_track))) {
                            Radio65154.this.setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so the row highlights follow the service.
                RecyclerView.Adapter playlistAdapter = Radio65154.this.playlistView.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }

            } else {
                String text;
                // The position from the SEEK_POSITION extra, which defaults to 0, goes to the seek
                // bar when there is one, and always to the time text.
                if("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio65154.this.seekBar != null) {
                        seekPosition = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                        Radio65154.this.seekBar.setProgress(seekPosition);
                        Radio65154.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekPosition = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                        Radio65154.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track placeholder.
                    text = intent.getStringExtra("quavonix.anime.radio.ws.extra.NOW_PLAYING_TEXT");
                    if(text == null || text.length() == 0) {
                        text = Radio65154.this.getString(R.string.no_track);
                    } else if(Radio65154.this.audioService != null && Radio65154.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio65154.this.statusText != null && !Radio65154.this.statusText.equals(Radio65154.this.getString(R.string.no_track))) {
                        // While stopped, a real title is blanked unless the placeholder is already
                        // shown, so a stopped player does not show a stale track name.
                        text = "";
                    }

                    Radio65154.this.setTrackTitleText(text);
                } else if(!"quavonix.anime.radio.ws.broadcast.TRACK_CHANGED".equals(action) && "quavonix.anime.radio.ws.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED needs no work here. Only ERROR reaches this branch, and a null
                    // message leaves the title as it is.
                    text = intent.getStringExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE");
                    if(text != null) {
                        Radio65154.this.setTrackTitleText(text);
                    }
                }
            }
        }
    }

    /**
     * Runs through the playlist in the background and brings each track's cache record in line
     * with the files on disk and with what the service is playing. It returns whether anything
     * changed, and onPostExecute redraws the list only when it did and the task was not cancelled.
     * The loops stop at the next track once the task is cancelled.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must point at the live activity before execute, because every step reads its playlist
         * and services through it.
         */
        Radio65154 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            if(playlist != null && this.activity.audioCacheService != null) {
                // Cache checks need available storage, and starting queued downloads needs
                // canDownload.
                boolean cacheEnabled = ConnectionChecker.isStorageAvailable();
                boolean queueEnabled = ConnectionChecker.canDownload();
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    // On another playlist the service's track is AudioItem.empty(), so matches
                    // fails for every row and no row is treated as current.
                    AudioItem serviceTrack = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();

                    // Bounded by the size read once before the loop.
                    for(int track = 0; track < trackCount && !this.isCancelled(); ++track) {
                        AudioItem trackItem = this.activity.playlist.getItem(track);
                        if(trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.matches(serviceTrack);
                            // Only tracks the cache service already has a record for are
                            // reconciled. Others skip straight to the current-track check.
                            if(this.activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A flagged record whose file is gone, or whose storage is
                                // unavailable, is unflagged.
                                if(cacheItem.flagged) {
                                    if(!(cacheEnabled && this.activity.isCachedFileValid(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setFlagged(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED record is flagged if its file exists
                                    // and otherwise reset to NONE.
                                    if(cacheEnabled && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start when downloading is allowed, skipping
                                // live streams and items that cannot be downloaded.
                                if(queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                                        this.activity.audioCacheService.download(trackItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    // A record still marked as playing or streaming that is not
                                    // the service's current track is set to STOPPED.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused. A stopped service leaves it unchanged.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service only the flag and file checks run. The continue
                    // statements skip unchanged tracks, so changed is set only when a record was
                    // actually updated.
                    int trackCount = this.activity.playlist.size();

                    for(int track = 0; track < trackCount && !this.isCancelled(); ++track) {
                        AudioItem trackItem = this.activity.playlist.getItem(track);
                        if(trackItem != null) {
                            String uri = trackItem.uri;
                            if(this.activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A flagged track whose file still checks out needs nothing.
                                if(cacheItem.flagged) {
                                    if(cacheEnabled && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setFlagged(uri, false);
                                } else {
                                    // Unflagged tracks that aren't DOWNLOADED need nothing either.
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(cacheEnabled && this.activity.isCachedFileValid(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setFlagged(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a missing list view skips the redraw.
            if(!this.isCancelled() && changed.booleanValue() && this.activity.playlistView != null) {
                RecyclerView.Adapter playlistAdapter = this.activity.playlistView.getAdapter();
                if(playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }

        }
    }
}
