/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView, sends play, pause, stop,
 * previous and next requests to a bound AudioService as start intents, and follows playback
 * through local broadcasts. The playlist is either built at once from resource arrays in onCreate
 * or supplied by Radio65175_PlaylistManager, which loads or expands it in a service and answers
 * with PLAYLIST_* broadcasts. PlaylistManagerReceiver merges that playlist with whatever the
 * playback service already holds. onStart binds the service and registers the receivers,
 * onServiceConnected syncs the playlists and starts any requested auto-play, and onStop saves the
 * playlist, unbinds and unregisters, so the binding and receivers exist only between onStart and
 * onStop. A per-track context menu opens a track info dialog, sets a ringtone, notification or
 * alarm sound once the needed permissions are granted, or shares the track, and shuffle and repeat
 * choices are kept in shared preferences.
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
 * Activity for one radio playlist. It is its own click listener for the control strip and its own
 * item-click and context-menu listener for PlaylistAdapter, so button presses and row actions all
 * land in methods of this class.
 */
public class Radio65175 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /* Member variables */
    private static boolean enabled;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    /**
     * Stays -1 until onCreate resolves the theme color through AppBranding; the share paths pass
     * it to AppBranding.getAppName to build the fallback message.
     */
    int colorScheme = -1;
    /**
     * Toolbar title color received in onToolbarSwatchReady, used as the background of the
     * music_controls strip.
     */
    private int swatchColor;
    /**
     * Obtained in onCreate. onStart registers and onStop unregisters the three receivers with it,
     * so it must exist before onStart runs, which the activity lifecycle ensures.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Sound kind waiting for a permission: 1 ringtone, 2 notification sound, 3 alarm sound, the
     * same numbers as the context-menu groups; -1 when nothing is waiting. It survives the trip to
     * the system write-settings screen and the runtime permission prompt, and every refusal path
     * resets it together with pendingTrackIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track the waiting sound request applies to; -1 when none is waiting.
     */
    private int pendingTrackIndex = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stop or a text
     * change should blank the title line.
     */
    private String statusText;
    /**
     * The activity's playlist. onServiceConnected may swap in the service's own instance when
     * isSame says they match, and PlaylistManagerReceiver swaps in the manager's playlist, so code
     * must not hold on to an older reference.
     */
    private Playlist playlist;
    /**
     * Created in onCreate; refreshPlaylistView gives it its adapter, and savePlaybackState reads
     * the first visible row through layoutManager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the refresh spinner is requested before the refresh menu item exists;
     * onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist the manager can expand. It decides loading
     * in onCreate, the status check in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean configRetained;
    private MenuItem refreshMenuItem;
    /**
     * Stream or download preference, read again in every onStart.
     */
    private PlaybackMode streamMode;
    /**
     * One Toast reused by showToast, so repeated taps replace the text instead of queuing several
     * messages.
     */
    private Toast toast;
    /**
     * Tint for the control icons and color for the title and time text; applyTheme replaces it and
     * derives accentColor from it.
     */
    private int textColor;
    private int accentColor;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is set by onServiceConnected; serviceBinding marks a bind call already made.
     * onStart binds only when both are false, and onStop clears both after unbinding, which limits
     * each start to a single bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    /**
     * Context-menu options. Only the constructor assigns these fields, so with its values the row
     * menu offers track info and share, while the ringtone, notification and alarm entries stay
     * hidden.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareInMenu;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Blink phase for the current-time view: the blinker shows the view when this is true, hides
     * it when false, and flips it on each tick.
     */
    private boolean titleVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; the track
     * info callbacks use it to change dialogs and fields there.
     */
    private final Handler handler;
    private TextView currentTimeView;
    /**
     * Created and registered in onStart only when null, and unregistered and set back to null in
     * onStop, so each visible period has exactly one registration of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int rotationIndex;
    /**
     * Track index from the "AutoPlayTrack" start extra, -1 for none. It is consumed by
     * onServiceConnected or refreshPlaylistView, whichever runs with both a playlist and a service
     * reference available.
     */
    private int autoPlayTrack;
    /**
     * Request to start at track 0 once playlist and service are ready. onCreate resets it to
     * false, and it is cleared wherever it is consumed.
     */
    private boolean pendingAutoPlay;
    /**
     * Background task that reconciles cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheCallback boundCache;
    private View trackInfoView;
    private ImageButton stopButton;
    int trackInfoScrollY; /* Saved info view scrolling position */
    /**
     * Text shown by track info dialog 2. These fields are filled just before showDialog(2) and
     * saved in onSaveInstanceState, so a recreated activity can show the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while progress dialog 3 is up; null otherwise. It
     * is saved as a parcelable, and a restored non-null value makes onCreate refuse a cached
     * playlist.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask; /* Loads track information */
    volatile String lastBadHtml; /* The most recent failed HTML parsing operation */
    boolean showingTrackInfo; /* True if showing the track info dialog */

    static {
        // Runs once when the class loads, so every instance shares one parent checker.
        enabled = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets the starting defaults: no playlist, stream mode, no auto-play track, sharing allowed
     * and the sound options off. Both color fields start from the same fixed value until
     * applyTheme replaces them.
     */
    public Radio65175() {
        this.colorScheme = -1;
        this.playlist = null;
        this.streamMode = PlaybackMode.STREAM;
        this.toast = null;
        this.textColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareInMenu = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.rotationIndex = -1;
        this.autoPlayTrack = -1;
    }

    /* ServiceConnection callbacks */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs when the bind made in onStart or playTrack completes. It takes the service
        // reference, refreshes the now-playing section, resumes blinking for a paused session of
        // this playlist, syncs the playlists and then carries out any auto-play request.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; every later step checks audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            /* Update UI to reflect current state */
            updateNowPlayingUi();

            /* Blink the current time while paused */
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Playlist sync needs both sides. A non-empty service playlist that isSame as ours is
            // adopted, so activity and service share one object and one current index; a non-empty
            // but different one is left alone; an empty or missing one is replaced with ours.
            if (playlist != null && audioService != null) {

                /* Sync our playing track with the service playlist */
                Playlist otherPlaylist = audioService.getPlaylist();

                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    if (playlist.isSame(otherPlaylist)) {
                        playlist = otherPlaylist;
                        // Every hand-off to the service in this class sets playerType to 3 and
                        // turns auto-resume off before playback is requested.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        // The adapter may not exist yet if refreshPlaylistView has not run, hence
                        // the null check.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // As in refreshPlaylistView, auto-play happens only when the service is stopped,
                // or paused on a different playlist, so a paused session of this playlist is not
                // restarted.
                boolean matched = playlist.isSame(audioService.getPlaylist());
                // Examples: service stopped gives true; service paused on another playlist gives
                // true; service paused on this playlist, or playing anything, gives false.
                boolean doPlay = audioService.isStopped() || (audioService.isPaused() && !matched);
                /* If an auto-play track number was passed in with the start intent, play that now */
                if (autoPlayTrack >= 0) {
                    if (doPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) { /* Otherwise, auto-start playback at the beginning of the playlist */
                    if (doPlay) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it stores the service, marks it bound, selects
     * its data file with switchFile and then calls checkRemote with this activity's cache file
     * name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.checkRemote("Radio65175_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            boundCache = null;
        }
    };

    /* Timer callbacks */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick alternates the current-time view between visible and invisible. It is started
        // while playback is paused and stopped when the playing, preparing or stopped states
        // arrive and in onStop.
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second. A position of -1 from the service
     * means none is known and shows 0:00. The runnable reposts itself, on the seek bar when there
     * is one and otherwise on the time view, only while the service reports playing; onStop
     * removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition;
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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
     * Builds the share text for a track. Artist, album and year go in parentheses after the title
     * in that order, skipping empty ones, and a remote track's URI follows after a space. Example:
     * title Song, artist A, no album, year 1999 gives Song (A, 1999). Without a title the URI
     * alone is used, and the result is inserted into the listening_to string.
     */
    private String formatTrackText(AudioItem track) {
        String message = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Checked after the parentheses are closed, so for remote tracks the URI always
                // comes last.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                message = title;
            } else {
                String url = track.uri;
                // With neither a title nor a URI the message stays empty, and the listening_to
                // string is formatted with an empty argument.
                if (url != null && url.length() > 0) {
                    message = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, message);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        /* Start playback at this track */
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        int groupId;
        int desc;

        /* Show context menu */
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem track = playlist.getItem(trackIndex);
        // Without a track the header falls back to a generic title and no track info entry is
        // added.
        if (track != null) {
            menu.setHeaderTitle(track.title);
            groupId = 6;
            desc = R.string.audio_context_menu_track_info;
            menu.add(groupId, trackIndex, 0, desc);
        } else {
            desc = R.string.audio_context_menu_title;
            menu.setHeaderTitle(desc);
        }
        // A ringtone needs telephony; hasPhoneService counts devices that report no phone type as
        // unable to ring.
        if (ringtoneAllowed && hasPhoneService()) {
            groupId = 1;
            desc = R.string.audio_context_menu_ringtone;
            menu.add(groupId, trackIndex, 0, desc);
        }
        if (notificationAllowed) {
            groupId = 2;
            desc = R.string.audio_context_menu_notification_sound;
            menu.add(groupId, trackIndex, 0, desc);
        }
        if (alarmAllowed) {
            groupId = 3;
            desc = R.string.audio_context_menu_alarm_sound;
            menu.add(groupId, trackIndex, 0, desc);
        }
        if (shareAllowed) {
            groupId = 4;
            desc = R.string.audio_context_menu_share;
            menu.add(groupId, trackIndex, 0, desc);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio65175_activity_title);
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
        // The reachability check is delegated to the shared parent checker with the "material"
        // tag.
        return Radio65175.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                /* If we have pending ringtone parameters, apply them */
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this playlist before the play request, so TRACK_INDEX
                    // is read against it. Without a playlist the index sent is 0.
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    // The action string comes from the service, and naming its class makes the
                    // intent explicit.
                    Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    svc.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", trackIndex);
                    svc.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                    startService(svc);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
            } else if (id == R.id.prev) {
                // When the service plays another playlist, or none, moving the local index only
                // changes which row is current; no playback starts.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                } else {
                    if (playlist != null) {
                        // Without a playlist a long toast reports it and nothing else happens.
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
                if (this.isPlayingCurrentPlaylist()) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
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
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL; resolvePlaylistMode
                // reads the saved preference before looking at the playlist.
                Playlist.ShuffleMode shuffleMode = this.resolvePlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step is saved and
                // announced with a toast.
                Playlist.RepeatMode repeatMode = this.resolveRepeatMode();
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateItemContextMenu. -1 marks items that did
        // not come from that menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem track;
        boolean refresh = false;
        // Groups 1 to 3 set a sound. Each needs the write-settings permission first; without it
        // requestWriteSettings asks the user and keeps the kind and index waiting. These groups
        // return true even when their option is disabled, so the base class never receives them.
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    // The error shown depends on what is missing: no playlist, or no item at the
                    // chosen index.
                    int errorMsgId = R.string.error_no_playlist;
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String message = formatTrackText(track);
                            // If formatting produced nothing, the app name goes into the message
                            // instead.
                            if (message.length() == 0) {
                                String appName = AppBranding.getAppName(this, colorScheme);
                                message = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            errorMsgId = R.string.error_could_not_get_selected_item;
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                break;
            // Track info is fetched when progress dialog 3 is prepared; pendingItem tells
            // onPrepareDialog which track to use.
            case 6:
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.source.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: for a downloadable track that is not a live stream, a play
            // intent is wrapped in a PendingIntent and handed to the cache service together with
            // the download request. When the cache service is not bound, a DOWNLOAD intent carries
            // the same PendingIntent to it.
            case 11:
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable()) {
                        boolean isFile = !track.source.isLiveStream();
                        if (isFile) {
                            // Fresh request codes from RequestCodes.next keep these PendingIntents
                            // distinct, since the system treats PendingIntents with equal intents
                            // and equal request codes as one.
                            int autoPlay = RequestCodes.next();
                            Playlist tempPl = playlist;
                            String title = track.title;
                            Intent svc = new Intent(
                                    "quavonix.anime.radio.ws.audio.action.PLAY",
                                    null, this, AudioService.class);
                            svc.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", trackIndex);
                            svc.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                            if (tempPl != null) {
                                svc.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_ID", tempPl.id);
                            }
                            svc.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_MANAGER_PREFIX", Radio65175_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                svc.putExtra("quavonix.anime.radio.ws.extra.TITLE", title);
                            }

                            // Gives the receiver of the play intent a way to reload this playlist
                            // from its saved file by name.
                            Intent repLoadIntent = Radio65175_PlaylistManager.createLoadIntent(this, "Radio65175_playlist.json");
                            PendingIntent pi = PendingIntent.getService(this, RequestCodes.next(), repLoadIntent, 0);
                            svc.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_LOAD_INTENT", pi);
                            PendingIntent ai = PendingIntent.getService(this, autoPlay, svc, 0);
                            if (ai != null) {
                                if (audioCacheService != null) {
                                    // The bound service is used directly when available; the
                                    // intent route below reaches the same service without a
                                    // binding.
                                    audioCacheService.enqueueDownload(track.uri, false, true, ai);
                                } else {
                                    Intent intent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    String uri = track.uri;
                                    intent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", uri);
                                    intent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", true);
                                    intent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT", ai);
                                    this.startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        quavonix.anime.radio.ws.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            // Download only: the same checks as the previous group, but no auto-play intent is
            // attached.
            case 12:
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if ((track != null) && (track.isDownloadable())) {
                        boolean isFile = !track.source.isLiveStream();
                        if (isFile) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent intent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                String uri = track.uri;
                                intent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", uri);
                                intent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; while it is unbound nothing is sent.
            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                    if (samePlaylist) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent svc = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                    if (samePlaylist) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(svc);
                        }
                    }
                }
                break;
            // Restart from the beginning. On the service's current track it seeks to 0 and resets
            // the stored progress; on any other track it only resets the stored progress, which
            // needs the cache service. The list is redrawn only if something changed.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemKey(trackIndex), 0);
                        refresh = true;
                    }
                    /* Don't let the list item get out of sync with the playback state */
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through the bound cache service or by a DELETE
            // intent to it.
            case 19:
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent delIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            String uri = track.uri;
                            delIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI", uri);
                            startService(delIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showTrackInfo = false;

        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio65175_activity_title);

        /* Inflate the audio controls */
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null) {
            /* Inflate the audio control strip */
            audioControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the inflated layout gives its own root view.
            audioControlsStub.setInflatedId(View.NO_ID);
            View audioControls = audioControlsStub.inflate();

            if (audioControls == null) {
                audioControlsStub.setVisibility(View.GONE);
            }

        }

        /* Set up the click handlers for the app's buttons */
        if (playButton == null) {
            // The button fields are null on first creation, so these lookups run; the click
            // listeners route presses to onClick.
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

        /* Set up the recycler view */
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The recycler is used without a null check, so the content layout must contain
        // R.id.recycler.
        this.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.colorScheme == -1) {
            this.colorScheme = AppBranding.getThemeColor(this);
        }

        /* Check if we're recreating a destroyed instance */
        if (savedInstanceState != null) {
            /* Restore value of members from saved state */
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means a track info fetch was under way when the state was saved;
            // this later stops onCreate from accepting a cached playlist.
            showTrackInfo = this.pendingItem != null;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            // Restores the title line before the service connects, so the previous text stays
            // visible meanwhile.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        /* If the activity was started with an auto-play track number, get it. After the play list
         * has loaded and the playback service has bound, playback will start.
         *
         * Note: List item ordinals start at zero
         */
        Intent startIntent = this.getIntent();
        // Ordinals start at 0; -1 means no auto-play was requested.
        if (startIntent != null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Only the explicit track extra requests auto-play from here; the start-at-beginning
        // request starts out cleared.
        this.pendingAutoPlay = false;

        /* If we don't currently have a playlist manager task running,
         * create a playlist.
         */
        if (!Radio65175_PlaylistManager.isLoadingOrExpanding(this)) {
            // A playlist is started only when the manager has no load or expand running, so a
            // recreated activity does not send a second request.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio65175_track_types,
                    R.array.Radio65175_track_files);

            if (this.playlistExpandable) {
                /* Fire off the playlist loader; accept a cached playlist only when no track info is pending */
                this.needRefreshAction = true;
                boolean useCache = !showingTrackInfo && !showTrackInfo;
                // 86400000 ms is one day, so a saved playlist up to a day old is accepted. With
                // track info showing or pending, a maximum age of 0 is sent instead.
                this.loadPlaylist(useCache ? 86400000L : 0L);
            } else {
                /* Create a basic playlist */
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Path and resource arrays must match those in expandPlaylist so both routes
                // describe the same tracks.
                playlistBuilder.path = "Radio65175/radio_playlist_367304_271569_65175";
                int arrayIdFiles = R.array.Radio65175_track_files;
                int arrayIdTitles = R.array.Radio65175_track_titles;
                int arrayIdDescriptions = R.array.Radio65175_track_descriptions;
                int arrayIdTypes = R.array.Radio65175_track_types;
                playlistBuilder = playlistBuilder.addTracks(this, arrayIdFiles, arrayIdTitles, arrayIdDescriptions, arrayIdTypes);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = this.resolvePlaylistMode();
                playlistBuilder.shuffleMode = shuffleMode;
                // The built playlist starts with repeat OFF; the saved repeat preference is not
                // applied on this route, while the manager broadcasts do apply resolveRepeatMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.repeatMode = repeatMode;
                String className = this.getClass().getName();
                playlistBuilder.ownerClassName = className;
                this.playlist = playlistBuilder.build();
                // Creates the adapter and may start a pending auto-play if a service reference is
                // already held.
                this.refreshPlaylistView();
            }
        } else {
            /* Restore the expandable state when starting fresh */
            if (savedInstanceState == null) {
                // On recreation the bundle already restored these flags, so they are recomputed
                // only on a fresh start.
                boolean isExpandable = Playlist.isExpandable(this,
                        R.array.Radio65175_track_types, R.array.Radio65175_track_files);
                this.needRefreshAction = isExpandable;
                this.playlistExpandable = isExpandable;
            }

            // Shows the spinner for an expand that is still running, for example after a rotation.
            if (Radio65175_PlaylistManager.isExpanding(this)) {
                /* Show the refresh action */
                this.startRefreshSpinner();
            }
        }

        /* Set volume control shortcut */
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        /* Add the bottom ad */
        AdHelper.loadAd(this, ((LinearLayout) this.findViewById(R.id.contentAdLayout)));

        /* Get rotation index */
        WindowManager windowManager = ((WindowManager) getSystemService(WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.rotationIndex = display.getRotation();
        }

        /* Apply the default theme colors */
        this.applyTheme(-1);
    }

    /**
     * Create various user dialogs
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and is built around a single inflated trackInfoView that
        // onPrepareDialog refills each time. Dialog 3 is an indeterminate progress dialog;
        // cancelling it cancels the running fetch and removes the dialog so the next request
        // builds a new one.
        Dialog dialog = null;

        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing by OK or by cancel both clear showingTrackInfo, so a closed
                            // dialog is not saved as open.
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                Radio65175.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                Radio65175.this.showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // When no fetch task is recorded, cancelling changes nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share stays only when shareInMenu is true; refresh stays only when needRefreshAction is
        // true and is then cached for the spinner. A spinner requested before the menu existed is
        // started here.
        boolean useAppTheme = false;

        /* Inflate this activity's options menu */
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareAction;

        /* Create the share action */
        if (this.shareInMenu) {
            shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        /* Only include the refresh action if we need it */
        if (this.needRefreshAction) {
            /* Cache a reference to the refresh menu item */
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady) {
                /* We might not have created the menu item yet; */
                /* if not, we'll catch it next time around */
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, useAppTheme);
    }

    /**
     * Reload the content ad
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                ((LinearLayout) this.findViewById(R.id.contentAdLayout)));
    }

    /**
     * Cancels any track info fetch and drops the pending item and the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        /* Cancel any pending track info task */
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * Returns true for items handled here; anything left unused is offered to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used = false;

        Intent shareIntent = null;

        switch (item.getItemId()) {
            // Saves the scroll position and playback state before expanding, so
            // refreshPlaylistView can restore the list position when the expanded playlist
            // arrives.
            case R.id.refresh:
                /* Save current playback state */
                this.savePlaybackState();
                /* Fire off a playlist expander */
                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                used = true;
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                used = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (this.audioService != null) {
                    Intent svc = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svc);
                }
                used = true;
                break;

            // The shuffle items leave used false, so after the mode changes the base class is
            // still offered the item.
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items count as handled only when a playlist exists; without one the mode is
            // not set and the base class receives the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                }
                break;
            case R.id.share:
                /* Build the message describing the base URL with any available title information */
                String message = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the URI of a remote track. Without a service track it formats the
                // playlist's current item. Example: text Song with a remote URI gives the
                // listening_to message for Song, then a space, then the URI.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();

                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(this.getString(R.string.no_track))) {
                        message = this.getString(R.string.listening_to, title);
                    }

                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += track.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem track = this.playlist.getCurrentItem();
                    message = this.formatTrackText(track);
                }

                // Falls back to the app name when nothing else produced text.
                if (message.length() == 0) {
                    String appName = AppBranding.getAppName(this, this.colorScheme);
                    message = this.getString(R.string.listening_to, appName);
                }

                /* Create the share intent */
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                break;
            default:
                break;
        }

        /* Handle intent launches, if any */
        if (shareIntent != null) {
            this.startActivity(shareIntent);
            used = true;
        }

        /* See if our parent class knows what this menu item is */
        if (!used) {
            /* Unrecognized menu item; let parent class handle it */
            if (super.onOptionsItemSelected(item)) {
                used = true;
            }
        }

        return used;
    }

    @Override
    protected void onPause() {
        // Saves list and playback state on every pause and closes the configuration-change window
        // opened by onRetainCustomNonConfigurationInstance.
        super.onPause();
        this.savePlaybackState();
        this.configRetained = false;
    }

    /**
     * Update dialog contents just before showing it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is refilled from the trackInfo fields on each show. Dialog 3 starts the fetch
        // for pendingItem; each result path goes through the handler, which removes dialog 3 and
        // shows dialog 2.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Refilled only while marked as showing and once the view has been inflated.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    View view = this.trackInfoView;
                    TextView textView = (TextView) view.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackInfoTitle != null &&
                                this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(R.string.track_has_no_title);
                        }
                    }

                    /* Artist */
                    View artistHeading = view.findViewById(R.id.artist_heading);
                    View artistLine = view.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) view.findViewById(R.id.artist_text);
                    // Each optional section hides its heading, divider line and text together when
                    // its value is empty and shows all three otherwise; album, year, stream info
                    // and description follow the same pattern.
                    if (this.trackInfoArtist != null &&
                            this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    /* Album */
                    View albumHeading = view.findViewById(R.id.album_heading);
                    View albumLine = view.findViewById(R.id.album_line);
                    TextView albumText = (TextView) view.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null &&
                            this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    /* Year */
                    View yearHeading = view.findViewById(R.id.year_heading);
                    View yearLine = view.findViewById(R.id.year_line);
                    TextView yearText = (TextView) view.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null &&
                            this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    /* SHOUTcast info */
                    View shoutcastHeading = view.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = view.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) view.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null &&
                            this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    /* Description */
                    View descriptionHeading = view.findViewById(R.id.description_heading);
                    View descriptionLine = view.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) view.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null &&
                            this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll position was saved in onSaveInstanceState; posting waits
                            // until the view has been laid out, so scrollTo has content to move
                            // through.
                            ScrollView scrollview = (ScrollView) view.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                /* Restore the saved scroll position */
                                scrollview.post(new Runnable() {
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (this.pendingItem != null) {
                    AudioItem track = this.pendingItem;
                    final AudioItem item = track;

                    // Live streams: if this URI is not the last one whose info failed, a
                    // StreamInfoTask downloads server information. A URI that failed last time
                    // skips the download and shows the item's own title through fetchTrackInfo
                    // with an empty result.
                    boolean isStream = item.source.isLiveStream();
                    if (isStream) {
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            // The listener is built from this activity and the item; the task is
                            // kept so the dialog's cancel and onDestroy can stop it.
                            StreamInfoTask.DownloadListener listener = new Radio65175$15(this, item);
                            StreamInfoTask downloadTask = new StreamInfoTask(listener);
                            this.trackInfoTask = downloadTask;
                            downloadTask.execute(item.uri);
                        } else {
                            fetchTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        /* Read the track info from the file itself */
                        this.pendingItem = item;
                        // Tracks that are not live streams read tags from the audio itself. The
                        // callback clears the task fields at once and posts the dialog work
                        // through the handler.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                final String title = info != null ? info.title : null;
                                final String artist = info != null ? info.artist : null;
                                final String album = info != null ? info.album : null;
                                final String description = item.description;
                                trackInfoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);

                                            // A title or a description counts as success. On
                                            // failure the URI is recorded in lastBadHtml, which
                                            // isNewHtml compares against. Year and stream info are
                                            // cleared because tag reading does not supply them
                                            // here.
                                            boolean success = (description != null && description.length() > 0) ||
                                                    (title != null && title.length() > 0);

                                            if (success) {
                                                lastBadHtml = null;
                                            } else {
                                                lastBadHtml = item.uri;
                                            }

                                            Radio65175.this.trackInfoTitle = title;
                                            Radio65175.this.trackInfoArtist = artist;
                                            Radio65175.this.trackInfoAlbum = album;
                                            Radio65175.this.trackInfoYear = null;
                                            Radio65175.this.trackInfoShoutcast = null;
                                            Radio65175.this.trackInfoDescription = description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            this.trackInfoTask = infoTask;
                            try {
                                String path = item.uri;
                                String rootPath = this.playlist != null ? this.playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set:
                                // folder music and uri a.mp3 give music/a.mp3.
                                if (rootPath != null && !"".equals(rootPath)) {
                                    path = rootPath + "/" + path;
                                }

                                AssetFileDescriptor afd = this.getAssets().openFd(path);
                                infoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = item.album;
                                            trackInfoArtist = item.artist;
                                            trackInfoYear = item.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset files read their metadata from the URI.
                            MetadataTask streamTask = new MetadataTask(listener);
                            this.trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    /* No track to show info for; tell the user we failed */
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public final void run() {
                                removeDialog(3);

                                // The error text takes the title slot and every other section is
                                // emptied, so onPrepareDialog hides them.
                                trackInfoTitle = getString(R.string.error_unable_to_get_track_info);

                                trackInfoShoutcast = trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
                                trackInfoDescription = "";
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {

        // Codes 1 to 3 are the sound kinds that setSoundWithPermission passes as request codes,
        // and each maps to a RingtoneManager type. A grant continues with the waiting track index;
        // a refusal does nothing more.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    /* Permission granted; set the sound */
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    /* Permission granted; set the sound */
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    /* Permission granted; set the sound */
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The waiting request is cleared for every code, including codes passed on to the base
        // class.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, checks the manager's saved status when the activity comes
        // back: EXPANDED triggers a fresh expand, SAVED reloads the saved file if it is at most a
        // day old.
        if (this.playlistExpandable) {
            AdHelper.refresh();

            /* See if the playlist manager has new data */
            PlaylistStatus playlistStatus = Radio65175_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                /* Re-expand playlist */
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                /* Allow the service to load the playlist */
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        /* Let our activity know that we're changing configurations */
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys onCreate reads back. The dialog scroll position is taken from the live
        // view only while the info dialog is showing; otherwise the key is not written and
        // onCreate reads 0.
        super.onSaveInstanceState(savedInstanceState);

        /* Save track on which we're getting track info */
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        /* Save the most recent failed HTML parse attempt */
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        /* Save track info dialog state */
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView;
            View scrollview = view.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        /* Save menu state */
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        /* Save the status line, if any */
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Refreshes the playback mode, binds the playback service unless a bind is active or
        // already made, registers the three local receivers and refreshes the now-playing section
        // with whatever service reference is held.
        super.onStart();

        /* Set the stream/download mode */
        this.streamMode = PodcastPreferences.getPlaybackMode(this);

        /* Bind to the playback service */
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;
            Intent svc = new Intent("quavonix.anime.radio.ws.audio.action.START", null, this, AudioService.class);
            svc.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        /* Register the playback service event receiver.

           Setup broadcast filters and the receiver
         */
        if (this.audioServiceReceiver == null) {
            // Each receiver listens only for its own actions with the default category; these are
            // local broadcasts, so only senders inside this app reach them.
            IntentFilter playbackFilter = new IntentFilter(
                    "quavonix.anime.radio.ws.broadcast.STATE_CHANGED");
            playbackFilter.addAction("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("quavonix.anime.radio.ws.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("quavonix.anime.radio.ws.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.anime.radio.ws.Radio65175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.anime.radio.ws.Radio65175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.anime.radio.ws.Radio65175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.anime.radio.ws.Radio65175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.anime.radio.ws.Radio65175.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        /* Update UI */
        this.updateNowPlayingUi();

    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // releases everything onStart set up.
        super.onStop();

        if (this.playlistExpandable) {
            // Skipping the save while the manager works keeps two writes of the same file from
            // overlapping.
            if (!Radio65175_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind a connection that completed or is still on its way. Both flags are cleared so
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            /* Unbind the playback service */
            this.unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The updater may be queued on either view, so callbacks are removed from both.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        // Clearing these forces fresh lookups, and a null title view makes updateNowPlayingUi
        // write the title again on its next call.
        this.trackTitleView = null;
        this.seekBar = null;

        // A paused service restarts the blinker when the connection is made again in onStart.
        if (this.blinker != null) {
            // A paused service restarts it on reconnection, so stopping it here leaves no ticks
            // running while the activity is hidden.
            this.blinker.stop();
        }

        /* Remove the refresh spinner */
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int textColor) {
        /* Use the toolbar's color for the playback controls */
        if (titleColor != -1) {
            // -1 means no title color was found, so the strip keeps its background; the text color
            // is applied either way.
            this.swatchColor = titleColor;
            LinearLayout ll = (LinearLayout) this.findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the service reference exists, a playlist exists and the service's playlist
     * isSame as this one; many UI updates and both receivers depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for audio service events
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service plays some other playlist. State changes
         * update buttons, blinking and the time display and then redraw the list; position changes
         * move the seek bar; text changes update the title line; errors show their message there.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

            /* Do nothing if this is not the current playlist */
            if (!playingCurrentPlaylist) {
                return;
            }

            if ("quavonix.anime.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold the name of a PlaybackState constant; valueOf throws for a
                // missing or unknown name.
                String stateName = intent.getStringExtra("quavonix.anime.radio.ws.extra.STATE");
                intent.getIntExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        updateNowPlayingUi();

                        /* Show playing state */
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing a new track resets the time to 0:00 and shows the pause button
                    // before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop nulls the seek bar field, so a stop arriving later looks the view
                        // up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        /* Clear any status text that's not the "no track" text */
                        if (Radio65175.this.statusText != null &&
                                !Radio65175.this.statusText.equals(getString(R.string.no_track))) {
                            Radio65175.this.setTrackTitle("");
                        }
                        break;
                }
                /* Update the playlist view */

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("quavonix.anime.radio.ws.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text while stopped blanks the
                // line unless it currently shows no_track. Example: stopped with status Song A and
                // new text Song B sets an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Radio65175.this.statusText != null &&
                            !Radio65175.this.statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {
                /* Nothing to do */
            } else if ("quavonix.anime.radio.ws.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE");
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
            if ("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("quavonix.anime.radio.ws.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Merges playlists from the manager with the service. LOADED and EXPANDED take the manager's
     * current playlist, reapply the saved shuffle and repeat modes and align it with the service's
     * playlist; NOT_LOADED starts an expand instead; an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.anime.radio.ws.Radio65175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds one that isSame as the old one.
                boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist newPlaylist = Radio65175_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    /* Sync the new playlist with the playback service */
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    /* Sync our playing track with the service playlist */
                    do {
                        // The do-while(false) block allows early exits with break; a break skips
                        // handing the new playlist to the service.
                        if (audioService == null || newPlaylist == null) {
                            break;
                        }

                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (svcPlaylist != null) {
                            Playlist.isLocked();
                            // When the service's playlist differs from the new one: if it is a
                            // different playlist altogether the service is left alone; if it is
                            // the same playlist in another version, the service's current track is
                            // located in the new list.
                            if (!svcPlaylist.isEqualTo(playlist)) {
                                if (!svcPlaylist.isSame(newPlaylist)) {
                                    break;
                                }

                                int trackIndex = svcPlaylist.getCurrentIndex();
                                // The service's index is reused when it still points at the
                                // service's current item. Otherwise that item is searched in the
                                // new list, first as an item and then by URI. Example: index 2
                                // holds a different item and the current item sits at 5 in the new
                                // list, so the new list's index becomes 5; if the search fails,
                                // the index is left as it was.
                                if (trackIndex == -1 || !AudioItem.areEqual(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                    /* Try to preserve the current service track */
                                    AudioItem todayAudioItem = audioService.getCurrentItem();
                                    trackIndex = -1;
                                    if (todayAudioItem != null) {
                                        trackIndex = newPlaylist.indexOf(todayAudioItem);
                                        if (trackIndex == -1) {
                                            trackIndex = newPlaylist.indexOfUri(todayAudioItem.uri);
                                        }
                                    }
                                }

                                /* If the track is not found in the new list, -1 is fine. */
                                if (newPlaylist.isValidIndex(trackIndex)) {
                                    newPlaylist.setCurrentIndex(trackIndex);
                                }
                            }

                            // The new playlist takes the service's playback state so the rows show
                            // it.
                            newPlaylist.state = audioService.getState();
                        }

                        audioService.setPlaylist(newPlaylist);
                        audioService.playerType = 3;
                    } while (false);

                    // Redraws the list, saves the merged playlist and hands it to the service
                    // again if it was already the service's playlist or the service had none.
                    refreshPlaylistView();
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    /* Update the now playing section */
                    updateNowPlayingUi();
                    // Resumes blinking when the service is paused on this playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("quavonix.anime.radio.ws.Radio65175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("quavonix.anime.radio.ws.Radio65175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as the LOADED branch, without the save and the now-playing refresh; a
                // change to one branch usually belongs in the other too.
                boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));

                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist newPlaylist = Radio65175_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    /* Sync the new playlist with the playback service */
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    /* Sync our playing track with the service playlist */
                    do {
                        if (audioService == null || newPlaylist == null) {
                            break;
                        }
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (svcPlaylist != null) {
                            Playlist.isLocked();
                            if (!svcPlaylist.isEqualTo(playlist)) {
                                if (!svcPlaylist.isSame(newPlaylist)) {
                                    break;
                                }

                                int trackIndex = svcPlaylist.getCurrentIndex();
                                if (trackIndex == -1 || !AudioItem.areEqual(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                    /* Try to preserve the current service track */
                                    AudioItem svcTrack = audioService.getCurrentItem();
                                    trackIndex = -1;
                                    if (svcTrack != null) {
                                        trackIndex = newPlaylist.indexOf(svcTrack);
                                        if (trackIndex == -1) {
                                            trackIndex = newPlaylist.indexOfUri(svcTrack.uri);
                                        }
                                    }
                                }

                                /* If the track is not found in the new list, -1 is fine. */
                                boolean trackFound = newPlaylist.isValidIndex(trackIndex);
                                if (trackFound) {
                                    newPlaylist.setCurrentIndex(trackIndex);
                                }
                            }

                            newPlaylist.state = audioService.getState();
                        }

                        audioService.setPlaylist(newPlaylist);
                        audioService.playerType = 3;
                    } while (false);

                    refreshPlaylistView();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshSpinner();
            } else if ("quavonix.anime.radio.ws.Radio65175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* No action required */
            } else if ("quavonix.anime.radio.ws.Radio65175.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // Needs a PlaylistStatus constant name; only ERROR_EXPANDING changes anything,
                    // by stopping the spinner.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING: /* Fall through */
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();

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

    /**
     * Background pass that reconciles cache records with the files on disk and with what the
     * service is playing. doInBackground returns Boolean true when any record changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio65175 radio;

        @Override
        protected final void onCancelled() {
        }

        /**
         * For each track with a loaded cache record: a flagged record whose file is gone, or with
         * storage unavailable, is unflagged; a DOWNLOADED record is flagged when its file exists
         * and reset to NONE otherwise. With a service reference, QUEUED records start downloading
         * when downloads are possible, and PLAYING or STREAMING records for a track the service is
         * not playing become STOPPED; the service's current track is then marked STREAMING,
         * PLAYING or PAUSED.
         */
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = radio.playlist;
            boolean result = false;

            if (playlist != null && radio.audioCacheService != null) {
                boolean foundCacheable = ConnectionChecker.isStorageAvailable();
                boolean foundDownloadable = ConnectionChecker.canDownload();

                int itemCount;
                String url;
                CacheItem item;
                boolean playingThisTrack;
                AudioItem currentTrackItem;
                boolean playingThisQueue;

                if (radio.audioService != null) {
                    // When the service plays another playlist, a placeholder from AudioItem.empty
                    // stands in for its current item; the status checks below also require
                    // playingThisQueue.
                    playingThisQueue = radio.playlist.isSame(radio.audioService.getPlaylist());
                    if (playingThisQueue) {
                        currentTrackItem = radio.audioService.getCurrentItem();
                    } else {
                        currentTrackItem = AudioItem.empty();
                    }
                    result = false;
                    itemCount = radio.playlist.size();
                    for (int trackIndex = 0; trackIndex < itemCount; ++trackIndex) {
                        // Cancellation is checked before each track, so the cancel in onStop ends
                        // the loop at the next item.
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem track = radio.playlist.getItem(trackIndex);
                        if (track != null) {
                            url = track.uri;
                            playingThisTrack = track.matches(currentTrackItem);
                            if (radio.audioCacheService.isLoaded(url)) {
                                item = radio.audioCacheService.getItem(url);
                                if (item.flagged) {
                                    boolean validItem = false;
                                    // A flagged record stays valid only with storage available, a
                                    // non-empty file name and the file present at the path the
                                    // cache service gives for it.
                                    if (foundCacheable &&
                                            radio.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        validItem = true;
                                    }
                                    if (!validItem) {
                                        radio.audioCacheService.setFlagged(url, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validFile = false;

                                    if (foundCacheable &&
                                            radio.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0) {
                                        validFile = new File(radio.audioCacheService.getFilePath(item.fileName)).exists();
                                    }

                                    if (validFile) {
                                        radio.audioCacheService.setFlagged(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState status = item.state;
                                // Only non-live downloadable tracks are started, and only when
                                // ConnectionChecker allows downloading.
                                if (foundDownloadable && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable()) {
                                        if (!track.source.isLiveStream()) {
                                            radio.audioCacheService.download(track.uri);
                                        }
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A track left marked as playing or streaming is reset unless
                                    // it is the service's current track in this playlist.
                                    if (!playingThisQueue || !playingThisTrack) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            if (playingThisQueue && playingThisTrack) {
                                boolean flaggedCacheItem = false;

                                // Only the service's current track from this playlist gets a live
                                // status; a service that is neither playing nor paused changes
                                // nothing here.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    flaggedCacheItem = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    flaggedCacheItem = true;
                                }
                                if (flaggedCacheItem) {
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    /* No playback service, but with a playlist */
                    result = false;
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    itemCount = radio.playlist.size();
                    for (int trackIndex = 0; trackIndex < itemCount; ++trackIndex) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem track = radio.playlist.getItem(trackIndex);
                        if (track != null) {
                            url = track.uri;
                            if (radio.audioCacheService.isLoaded(url)) {
                                item = radio.audioCacheService.getItem(url);
                                if (item.flagged) {
                                    boolean validCacheFlaggedCacheItem = false;
                                    if (foundCacheable &&
                                            radio.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getFilePath(item.fileName)).exists()) {
                                        validCacheFlaggedCacheItem = true;
                                    }
                                    if (!validCacheFlaggedCacheItem) {
                                        radio.audioCacheService.setFlagged(url, false);
                                        result = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validItem = false;
                                    if (foundCacheable &&
                                            radio.audioCacheService != null &&
                                            item.fileName != null &&
                                            item.fileName.length() > 0) {
                                        validItem = new File(radio.audioCacheService.getFilePath(item.fileName)).exists();
                                    }
                                    if (validItem) {
                                        radio.audioCacheService.setFlagged(url, true);
                                    } else {
                                        radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            // Boxed so the untyped AsyncTask can carry it to onPostExecute.
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean bool = (Boolean) o;
            // The list is redrawn only when the pass changed a record and was not cancelled.
            if (!this.isCancelled() && bool && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set the shuffle mode on both playlists and remember it
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Sets the mode on the activity's playlist and on the service's playlist, which may be the
        // same object, then saves the name under PLAYLIST_MODE with a synchronous commit. A null
        // or empty message, as from the options menu, shows no toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null &&
                toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Set the repeat mode on the service and playlist and remember it
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Repeat goes to the service through its setter and to the playlist field, then is saved
        // under REPEAT_MODE in the same way as the shuffle mode.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null &&
                toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /* Show navigation or action toasts */
    private void showToast(String message) {
        // A single Toast is created on first use and reused, so each call replaces the visible
        // text.
        if (message != null &&
                message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /* Compare a URI to the last bad parsing attempt */
    private boolean isNewHtml(String uri) {
        // True for a non-null URI that differs from the last failed one. Example: with lastBadHtml
        // null any non-null URI is new; a null URI is never new.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Show the pause button while playing, the play button otherwise
     */
    private void updatePlayPauseButtons(boolean playOrPause) {
        // The pause button shows only while playing and while the service plays this playlist;
        // playing another playlist leaves the play button visible. Both buttons are looked up
        // lazily.
        playOrPause = playOrPause && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playOrPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playOrPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /* Returns the shared preferences for the audio player */
    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat modes live in this named preferences file, separate from the
        // per-activity file that holds the list position.
        int mode = Context.MODE_PRIVATE;
        return getSharedPreferences("quavonix.anime.radio.ws.AudioActivity", mode);
    }

    /* Returns the shuffle mode for new playlists */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        // Order: saved name, then this playlist's mode, then the service's, then SEQUENTIAL. Names
        // are stored with name(), so renaming a ShuffleMode constant makes valueOf throw on old
        // saved values.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String name = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (name != null) {
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }

            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /* Returns the repeat mode currently in effect */
    private Playlist.RepeatMode resolveRepeatMode() {
        // Saved name first, then this playlist's mode when set, else OFF; the service is not
        // consulted. The same renaming rule as for the shuffle mode applies.
        SharedPreferences prefs = getPlayerPreferences();
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (name != null) {
            return Playlist.RepeatMode.valueOf(name);
        }
        if (this.playlist != null && this.playlist.repeatMode != null) {
            return this.playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Save the playback state
     */
    private void savePlaybackState() {
        // Does nothing before onCreate has created the layout manager.
        if (layoutManager == null) {
            return;
        }
        /* Save playback position and where the user was viewing */
        /* Note that we try to save the position of the first fully visible list item */
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

        // -1 means no row is fully visible, for example with an empty list, and is stored as 0;
        // refreshPlaylistView scrolls back to this listIndex.
        if (firstVisibleItem == -1) {
            firstVisibleItem = 0;
        }

        /* Get the activity's shared prefs */
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstVisibleItem);

                // Playback state name and current index are saved only when a playlist exists.
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.state.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                prefsEditor.commit();
            }
        }
    }

    private boolean canWriteSettings() {
        // API 23 and later require the write-settings grant; earlier versions have no runtime
        // check here, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        /* See if this is phone or tablet;  tablets are "phone type none" */
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshSpinner() {
        // Expands the refresh item's action view when the item is cached; otherwise remembers the
        // request for onCreateOptionsMenu. Example: called from onCreate before the menu exists,
        // it sets startProgressWhenReady to true.
        boolean needToSet = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            needToSet = false;
        }
        /* Start it once the menu item exists */
        this.startProgressWhenReady = needToSet;
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Stores the waiting request and asks the user. OK opens the system write-settings screen
        // for this package with request code 50, handled in onActivityResult; any other button, or
        // cancelling the dialog, clears the waiting request.
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permIntent.setData(Uri.parse("package:quavonix.anime.radio.ws"));
                        startActivityForResult(permIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                okButtonListener, cancelListener);
    }

    /* Show a confirmation dialog */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Positive and negative buttons share one listener, which tells them apart by its which
        // argument.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        dlg.create().show();
    }

    private void stopRefreshSpinner() {
        // Collapses the spinner when the item exists and cancels any deferred start.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void loadPlaylist(long millisecs) {
        // Asks the manager to load the saved playlist file if it is no older than the given age;
        // the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
        // expand.
        Intent svc = new Intent("quavonix.anime.radio.ws.Radio65175.PlaylistManager.action.LOAD", null, this, Radio65175_PlaylistManager.class);

        String playlistName = "Radio65175_playlist.json";
        svc.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", playlistName);
        svc.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
        this.startService(svc);
    }

    // Update the Now Playing / Paused section
    private void updateNowPlayingUi() {
        // Acts only while the service plays this playlist. The title is written only when the
        // title view field is null, which onStop and playTrack arrange. The updater is removed
        // before reposting, so only one chain of progress updates runs.
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    this.setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() &&
                        this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                /* Clear the track info */
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Save the playlist
     */
    private void savePlaylist() {
        // The intent carries only the file name; the playlist itself is handed over through the
        // manager's current-playlist slot, which must be filled before the service starts.
        Intent svc = new Intent("quavonix.anime.radio.ws.Radio65175.PlaylistManager.action.SAVE", null, this, Radio65175_PlaylistManager.class);

        String playlistName = "Radio65175_playlist.json";
        svc.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", playlistName);
        Radio65175_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(svc);
    }

    private void expandPlaylist() {
        Intent svc;

        // Builds an empty playlist shell with the path, source, shuffle mode, repeat OFF and owner
        // class, places it in the manager, and passes the track resource ids, the file name and a
        // save-after-expanding flag so the manager can fill and store it.
        svc = new Intent("quavonix.anime.radio.ws.Radio65175.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio65175_PlaylistManager.class);

        Playlist.PlaylistBuilder builder;

        builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio65175/radio_playlist_367304_271569_65175";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = this.resolvePlaylistMode();
        builder.shuffleMode = shuffleMode;

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        builder.repeatMode = repeatMode;

        String className = this.getClass().getName();
        builder.ownerClassName = className;

        Radio65175_PlaylistManager.setCurrentPlaylist(builder.build());

        int arrayIdFiles = R.array.Radio65175_track_files;
        svc.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID", arrayIdFiles);

        int arrayIdTitles = R.array.Radio65175_track_titles;
        svc.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID", arrayIdTitles);

        int arrayIdDescriptions = R.array.Radio65175_track_descriptions;
        svc.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", arrayIdDescriptions);

        int arrayIdTypes = R.array.Radio65175_track_types;
        svc.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", arrayIdTypes);

        String filename = "Radio65175_playlist.json";
        svc.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);

        boolean saveAfterExpanding = true;
        svc.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfterExpanding);

        this.startService(svc);
        // The spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
        this.startRefreshSpinner();
    }

    /* Sync the recycler view with the playlist */
    private void refreshPlaylistView() {
        // Creates or updates the adapter, scrolls to the saved list index and handles auto-play.
        // Without a service reference both auto-play requests stay in place for
        // onServiceConnected.
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }

        /* Initialize the adapter */
        PlaylistAdapter adapter;
        // The adapter is created once, with this activity for its first three arguments; later
        // calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this,
                    this.playlist,
                    R.layout.audio_list_row_radio65175);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        /* Restore the first item shown */
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        /* Start any pending auto-play */
        if (this.playlist != null) {
            boolean doPlay = false;
            if (this.audioService != null) {
                // Same rule as onServiceConnected: play only if the service is stopped or paused
                // on another playlist. The explicit track is cleared either way.
                if (this.autoPlayTrack >= 0) {
                    boolean matched = this.playlist.isSame(this.audioService.getPlaylist());
                    doPlay = this.audioService.isStopped() || (this.audioService.isPaused() && !matched);
                    if (doPlay) {
                        this.playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.pendingAutoPlay) {
                    boolean matched = this.playlist.isSame(this.audioService.getPlaylist());
                    doPlay = this.audioService.isStopped() || (this.audioService.isPaused() && !matched);
                    if (doPlay) {
                        this.playTrack(0);
                    }
                } else {
                    /* Don't reset pendingAutoPlay */
                    return;
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /* Start playback of a track through the playback service */
    private void playTrack(int trackIndex) {
        // The index is set before the hand-off, so the service receives the playlist already
        // pointing at the chosen track.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Needs an adapter row at that index and a service reference; otherwise nothing is sent.
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent svc = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            svc.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", trackIndex);
            startService(svc);
            // Nulling the title view makes the next updateNowPlayingUi write the title for the new
            // track.
            this.trackTitleView = null;
            // If the binding is gone, binds again with the same play intent and leaves the UI
            // update to onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(svc, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateNowPlayingUi();
        }
    }

    /**
     * Shows stream information for an item, called with an empty result when no download was made.
     * The task and pending fields are cleared at once and the dialog work is posted through the
     * handler.
     */
    void fetchTrackInfo(final AudioItem item, final DownloadResult result) {
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);

                    // Without a result only the item's title is shown. With one, the song title
                    // follows two line separators and the stream info lists status, current and
                    // unique listeners, peak, maximum and bitrate. Example: title Radio and song
                    // title Tune give Radio, two line separators, then Tune.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String system = System.getProperty("line.separator");
                        String indexedDescription = "";
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + system + system + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online. The server figures follow on
                        // one line each, separated by the platform line separator.
                        indexedDescription = getString(result.status != 0 ? (R.string.metadata_status_online) : (R.string.metadata_status_offline));
                        indexedDescription += system;
                        indexedDescription += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        indexedDescription += system;
                        indexedDescription += getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        indexedDescription += system;
                        indexedDescription += getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        indexedDescription += system;
                        indexedDescription += getString(R.string.metadata_bitrate,
                                result.bitrate);
                        trackInfoShoutcast = indexedDescription;
                    }

                    /* Save album, artist, year and description */
                    trackInfoArtist = "";
                    // Artist, album and year are blanked so their sections stay hidden; the
                    // description comes from the item.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText even when the view is not found, so saved state and later
        // comparisons still see it.
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time view is looked up once and remembered until the activity is recreated.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Needs mounted external storage; otherwise a toast names the sound type. Inside, the
     * do-while(false) lets each failed check show its toast and break: no playlist, invalid index,
     * live stream, or a ringtone on a device without telephony. Passing every check starts
     * SetRingtoneService with the track, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int trackIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            do {
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                AudioItem selectedTrack = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    selectedTrack = this.playlist.getItem(trackIndex);
                }
                if (selectedTrack == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    break;
                }
                boolean isStream = selectedTrack.source.isLiveStream();

                if (isStream) {
                    String typeName = this.getSoundTypeName(soundType);
                    String msg = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    break;
                }
                boolean hasPhone = hasPhoneService();
                if (!hasPhone) {
                    // Without telephony only the ringtone type is refused; notification and alarm
                    // sounds continue.
                    if (soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        break;
                    }
                }

                Intent svc = new Intent(this, SetRingtoneService.class);
                String audioItemKey = "quavonix.anime.radio.ws.SetRingtoneService.AUDIO_ITEM";
                svc.putExtra(audioItemKey, selectedTrack);
                String audioFolderKey = "quavonix.anime.radio.ws.SetRingtoneService.AUDIO_FOLDER";
                String audioFolder = this.playlist.folder;
                svc.putExtra(audioFolderKey, audioFolder);
                String ringtoneTypeKey = "quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_TYPE";
                svc.putExtra(ringtoneTypeKey, soundType);
                this.startService(svc);

            } while (false);
        } else {
            String typeName = this.getSoundTypeName(soundType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getSoundTypeName(int type) {
        int msgId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(msgId);
    }

    /**
     * Builds the string radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Apply the text color to the playback controls and derive the accent color
     * from the toolbar theme
     */
    private void applyTheme(int textColor) {
        // A textColor other than -1 is used as given. For -1 the color comes from the context
        // themed by the toolbar_theme attribute, and if that attribute resolves to 0 the current
        // textColor is kept.
        do {
            if (textColor != -1) {
                this.textColor = textColor;
                break;
            }
            int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme == 0) {
                break;
            }

            textColor = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, toolbarTheme));
            this.textColor = textColor;
        } while (false);

        // The accent starts as the text color and is replaced by the toolbar theme's secondary
        // color when a theme exists. The play, pause and stop icons are tinted and the title and
        // time texts colored with the text color.
        this.accentColor = this.textColor;
        int toolbarTheme = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int accentColor2 = ThemeAttrs.getSecondaryColor(ThemeAttrs.createThemedContext(this, toolbarTheme), this.textColor);
            this.accentColor = accentColor2;
        }

        ImageView imageView;
        imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.textColor);
        }
        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the waiting request, then checks WRITE_EXTERNAL_STORAGE. Without it, either a
     * rationale dialog asks first and then requests the permission with the waiting code, or the
     * permission is requested directly; onRequestPermissionsResult finishes either route. With it,
     * the request code maps to a RingtoneManager type and the waiting request is cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        int permissionResult;
        boolean needsPermission;
        String permission;

        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;

        permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        permissionResult = ContextCompat.checkSelfPermission(this, permission);
        needsPermission = permissionResult != PackageManager.PERMISSION_GRANTED;
        if (needsPermission) {
            boolean requestPermission;

            requestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission);
            if (requestPermission) {
                /* We should show an explanation here */
                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionRequest when OK
                                // is pressed, so it still equals the code stored above unless
                                // another request replaced it.
                                ActivityCompat.requestPermissions(Radio65175.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        okButtonListener, cancelListener);
            } else {
                /* Request the permission by itself */
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            /* Got everything we need */
            int ringtoneType;
            // Codes other than 1 to 3 start nothing but still clear the waiting request.
            switch (requestCode) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    this.startSetRingtone(trackIndex, ringtoneType);
                    break;
                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    this.startSetRingtone(trackIndex, ringtoneType);
                    break;
                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    this.startSetRingtone(trackIndex, ringtoneType);
                    break;
            }
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }
}
