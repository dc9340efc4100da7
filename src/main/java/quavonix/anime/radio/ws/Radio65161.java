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
 * Registered with PlaylistAdapter as click and context-menu listener, so row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu, each carrying the adapter position.
 */
public class Radio65161 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while track-info dialog 2 is on screen; saved in onSaveInstanceState so onPrepareDialog
     * refills the dialog after recreation, and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description inside dialog 2, captured while the dialog is showing and
     * reset to 0 each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of dialog 2; applyTrackInfo sets them, the bundle
     * preserves them, and onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set by context group 6 before showDialog(3), consumed by
     * onPrepareDialog and cleared by showTrackInfo, a cancel or onDestroy. Saved as
     * GettingTrackInfo so a fetch cut off by recreation is started again.
     */
    AudioItem pendingTrack;
    /**
     * Running info AsyncTask, kept so cancelling progress dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last stream whose info reply carried zero unique and zero max listeners;
     * hasNewHtml refuses to fetch that URI again, so the retry after bad data shows blank info
     * instead of fetching in a loop. Cleared after a good reply.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    private CacheSyncTask cacheTask;
    /**
     * Set from Playlist.isExpandable over the track type and file arrays; when true the playlist
     * comes from the manager service and is written back to JSON in onStop and after each load.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service is connected and idle; onCreate clears it, and
     * refreshTrackList or onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean configChanging;
    private boolean cacheBound;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshItem;
    private LocalBroadcastManager broadcastManager;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Remembers that the refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * -1 means not yet resolved; onCreate replaces it with the theme color, which the share
     * fallback passes to AppBranding.getAppName.
     */
    int accentColor = -1;
    /**
     * The pair holds a set-sound request (request code 1 to 3 and the row position) across the
     * write-settings screen and the storage permission dialog; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * One Toast reused by showToast, so each message updates the same toast object.
     */
    private Toast toast = null;
    private int swatchColor;
    /**
     * Replaced in applyToolbarTheme, which onCreate and onToolbarSwatchReady call before the
     * controls are tinted.
     */
    private int iconColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the connection callbacks; serviceBinding is set whenever bindService is
     * called and cleared only in onStop. Together they stop onStart binding twice and tell onStop
     * whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read by onCreateItemContextMenu to add entries and by onContextItemSelected
     * before acting on them.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Whether the next blinker tick shows the time; flipped on each tick once the time view
     * exists.
     */
    private boolean blinkVisible = false;
    /**
     * Last text put in the title view; kept in the bundle and compared against the no_track string
     * by the audio receiver.
     */
    private String statusText;
    /**
     * Created with the activity on the main thread, so runnables posted from background task
     * callbacks run there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to play from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
     * to -1 once used.
     */
    private int autoPlayTrack = -1;
    private AudioCacheCallback boundCache;

    /**
     * Called after bindService: stores the service, refreshes the controls, reconciles which
     * Playlist object both sides use, then performs at most one auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks below cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            // updatePlaybackUi returns early without a service, so it can only do its work after
            // the field above is set.
            updatePlaybackUi();
            // onStop stops the blinker, so a reconnect to a service paused on this playlist
            // restarts it.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three cases: the service holds a non-empty playlist that isSame as ours, so the
            // activity adopts the service's object to share its current index and state; the
            // service holds none or an empty one, so it is given ours; or it holds a different
            // non-empty playlist, which is left with it untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(isCachingEnabled());
                }
                isCachingEnabled();
                // An explicit track from the launching intent wins over autoPlayPending. The
                // return skips the pending start so at most one play request is sent per
                // connection. As in refreshTrackList, either start happens only when the service
                // is stopped, or paused on a different playlist.
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; serviceBinding stays set, so onStop still unbinds
            // and onStart does not bind again until onStop has run.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is switched to the shared cache file name and then asked to
     * check this screen's own cache file name; on disconnect the bound flag and stored callback
     * are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.checkRemote("Radio65161_cache.dat");
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            boundCache = null;
            isCachingEnabled();
        }
    };

    // Toggles the time display on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Applies blinkVisible, then flips it, so successive Blinker ticks alternate the time
            // between visible and invisible; nothing happens before the time view has been found.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and timer from the service position and reposts itself after 1000 ms
     * while the service is playing, so the chain ends on its own after a pause or stop. It is
     * posted on the seek bar when there is one, else on the time view, and onStop removes it from
     * both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the timer then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // No seek bar: setTimeText below looks the time view up, and the repost further
                // down relies on that lookup having found it.
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Fixed answers for this screen: no artwork, a time display, a title display, and caching
     * reported as off.
     */
    private static boolean hasArtwork() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasTrackTitle() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Yields radio_event: the lower-cased type name plus _event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Formats an item as its title with optional artist, album and year in parentheses, skipping
     * empty parts, then a space and the URI for remote items; with no title it falls back to the
     * URI or empty text. The result is wrapped in the listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean useArtist = artist != null && artist.length() > 0;
                boolean useAlbum = album != null && album.length() > 0;
                boolean useYear = year != null && year.length() > 0;

                // See if there's any additional info to append
                if (useArtist || useAlbum || useYear) {
                    // Example: title Song, no artist, album LP, year 1999 gives Song (LP, 1999);
                    // artist Band and year 1999 only give Song (Band, 1999).
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (useArtist) {
                        sb.append(artist);
                        if (useAlbum) {
                            sb.append(", ");
                            sb.append(album);
                            if (useYear) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        } else if (useYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (useAlbum) {
                        sb.append(album);
                        if (useYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (useYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                // If the item has a URL, append it
                if (item.isRemote()) {
                    // Separates the URI from the title text with one space.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Keeps the request in the pending fields, then needs WRITE_EXTERNAL_STORAGE: without it the
     * permission is requested, after an explanation dialog when the system says one is due, and
     * the answer arrives in onRequestPermissionsResult with the same request code. With it the
     * sound is set at once.
     */
    private void requestSetSound(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;

        // Check permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Passes the stored pending code, equal to requestCode,
                                        // which onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Radio65161.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio65161.this.pendingRequestCode);
                                        break;

                                    default:
                                        // The negative button lands here too, since
                                        // showConfirmDialog gives both buttons this listener.
                                        Radio65161.this.pendingRequestCode = -1;
                                        Radio65161.this.pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio65161.this.pendingRequestCode = -1;
                                Radio65161.this.pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to SetRingtoneService types: 1 to 1 (ringtone), 2 to 2
            // (notification), 3 to 4 (alarm), the same types getSoundTypeName names.
            switch (requestCode) {
                case 1:
                    setTrackSound(itemId, 1);
                    break;

                case 2:
                    setTrackSound(itemId, 2);
                    break;

                case 3:
                    setTrackSound(itemId, 4);
                    break;
            }

            // Cleared after a direct set; the permission paths clear them in their own callbacks.
            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Asks the manager service to load the JSON playlist file, passing how old a saved copy may
     * be; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("quavonix.anime.radio.ws.Radio65161.PlaylistManager.action.LOAD", null, this,
                Radio65161_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65161_playlist.json");
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share okHandler, which tells them apart by its which argument; cancelHandler
     * covers dismissal with back or a touch outside.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener okHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids carry the row position, which
        // onContextItemSelected reads back. Positions outside the playlist get no menu entries at
        // all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null) {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the feature switch and a phone radio, matching the check
        // in setTrackSound.
        if (canSetRingtone && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio65161_activity_title);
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
     * Class names of possible parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] array =
                getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean result = navigationHelper.isReachable(this, "material");

        return result;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. If the grant is now present and a request is pending, it continues to the
        // storage check in requestSetSound; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestSetSound(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and sends a play intent; pause and stop send their
     * intents; previous and next go through the service only when it holds this playlist, else
     * they just move the local selection; the two indicators cycle shuffle and repeat.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // The service is given the current playlist before the start intent so the track index
            // refers to it; with no playlist the index is 0.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            // Start the audio service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int startTrack = 0;
            if (playlist != null) {
                startTrack = playlist.getCurrentIndex();
            }
            intent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", startTrack);
            intent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // isCurrentPlaylistPlaying is true only with a service, so audioService is non-null in
            // this branch.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Without the service on this playlist only the highlighted row moves, and the
                // adapter redraws to show it.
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
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            // Toggles between SEQUENTIAL and SHUFFLE, taking the current mode from preferences
            // first.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // -1 marks an item with no row position, which the superclass handles.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // A known group that breaks out of the switch still reaches the final return true, so of
        // the groups only the default case goes to the superclass.
        int group = item.getGroupId();
        switch (group) {

            case 1: { // Set ringtone
                // Groups 1 to 3 need the system write-settings grant first; without it the user is
                // sent to grant it and the request resumes from onActivityResult.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSetSound(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            }

            case 2: { // Set notification sound
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestSetSound(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            }

            case 3: { // Set alarm sound
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestSetSound(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            }

            case 4: { // Share the item
                if (canShare) {
                    // Shares the row as plain text built by buildNowPlayingText, falling back to
                    // the app name; a missing playlist or item shows a toast and starts nothing.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            String shareText = buildNowPlayingText(item1);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppBranding.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            case 6: { // Get track info
                // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the fetch. The group reports handled even when no item is found.
                if (playlist != null) {
                    AudioItem selectedItm = playlist.getItem(id);
                    if (selectedItm != null) {
                        selectedItm.source.isLiveStream();
                        pendingTrack = selectedItm;
                        showDialog(3);
                    }
                }
                return true;
            }

            case 11: { // Play now
                // Items that are not downloadable or are live streams break out without action;
                // the rest get a play intent for the service carrying the row, playlist id,
                // manager prefix and title when present.
                if (playlist != null) {
                    AudioItem selItem = playlist.getItem(id);
                    if (selItem != null) {
                        if (!selItem.isDownloadable()) {
                            break;
                        }

                        if (selItem.source.isLiveStream()) {
                            break;
                        }

                        // A fresh request code per PendingIntent: PendingIntent.getService with
                        // flags 0 returns an existing matching PendingIntent, with its old extras,
                        // when the code and intent match an earlier one.
                        int requestCode = RequestCodes.next();
                        Playlist playlist =
                                Radio65161.this.playlist;
                        String title = selItem.title;
                        Intent serviceIntent = new Intent("quavonix.anime.radio.ws.audio.action.PLAY", null, this,
                                AudioService.class);
                        serviceIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", id);
                        serviceIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            serviceIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio65161_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("quavonix.anime.radio.ws.extra.TITLE", title);
                        }
                        // The playlist load intent travels inside the play intent as its own
                        // PendingIntent, with another fresh request code.
                        Intent actionIntent = Radio65161_PlaylistManager.createLoadIntent(this,
                                "Radio65161_playlist.json");
                        serviceIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), actionIntent, 0));

                        // Always download before playing

                        PendingIntent pi = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);

                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the same autoplay PendingIntent.
                        if (pi != null) {
                            if (cacheService != null) {
                                // Force download and set the completion handler to
                                // actually play the file after it downloads
                                cacheService.enqueueDownload(selItem.uri, false, true, pi);
                            } else {
                                Intent cacheServiceIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI",
                                        selItem.uri);
                                cacheServiceIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY_INTENT", pi);
                                startService(cacheServiceIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }

            case 12: { // Download
                // Downloads without playing, under the same downloadable and non-stream checks as
                // group 11.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        if (!item1.isDownloadable()) {
                            break;
                        }

                        if (item1.source.isLiveStream()) {
                            break;
                        }

                        if (cacheService != null) {
                            cacheService.download(item1.uri);
                        } else {
                            Intent cacheServiceIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI",
                                    item1.uri);
                            cacheServiceIntent.putExtra("quavonix.anime.radio.ws.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        }
                        return true;
                    }
                }
                break;
            }

            case 13: { // Cancel caching
                // Cancelling needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                        return true;
                    }
                }
                break;
            }

            // Groups 14 and 15 both start the row through playTrack.
            case 14:
            case 15: // Play
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // Pause
                // Pause and stop act only when the service holds this playlist and the row is its
                // current index; auto resume is turned off before the intent goes out.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            case 18: { // Rewind
                // Rewind seeks to 0 when the row is the playing track and resets its stored cache
                // progress either way; the list redraws only when something changed.
                boolean updated = false;

                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(id), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemKey(id), 0);
                            updated = true;
                        }
                    }
                }

                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }

            case 19:
                // Deletes the row's cached file, directly through a bound cache service or through
                // a DELETE intent.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(id);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item1.uri);
                            return true;
                        } else {
                            Intent cacheServiceIntent = new Intent("quavonix.anime.radio.ws.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("quavonix.anime.radio.ws.extra.FROM_URI",
                                    item1.uri);
                            startService(cacheServiceIntent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters: the controls and list exist before saved state is applied, saved state is
     * read before the playlist decision uses showingTrackInfo, and then the playlist is either
     * requested from the manager or built from resources. The service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio65161_activity_title);

        // The stub is swapped for the radio controls layout; NO_ID keeps the inflated root's own
        // id instead of the stub's.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();

            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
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

        // Resolved only once; -1 is the unset marker.
        if (accentColor == -1) {
            accentColor = AppBranding.getThemeColor(this);
        }

        boolean mustGetTrackInfo = false;

        // Restores dialog, title and refresh flags written by onSaveInstanceState under the same
        // keys.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");

            pendingTrack = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A saved pending track means a fetch was cut off; the playlist load below then uses a
            // maximum age of 0.
            if (pendingTrack != null) {
                mustGetTrackInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The -1 default means no row was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expand already under way is not requested again; on a fresh start the flags
        // are recomputed, and the refresh animation resumes if the manager is expanding.
        if (Radio65161_PlaylistManager.isLoading(this)) {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio65161_track_types, R.array.Radio65161_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio65161_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio65161_track_types,
                    R.array.Radio65161_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A pending or showing track-info dialog loads with maximum age 0; otherwise it
                // passes 86,400,000 ms, which is 24 hours.
                if (showingTrackInfo || mustGetTrackInfo) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                // Build the playlist from the resource arrays

                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The builder is filled from the track resource arrays and given the preference
                // shuffle mode, repeat OFF and this class as owner.
                playlistBuilder.path = "Radio65161/radio_playlist_367304_271569_65161";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Radio65161_track_files,
                        R.array.Radio65161_track_titles,
                        R.array.Radio65161_track_descriptions,
                        R.array.Radio65161_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // audioService is still null here because binding starts in onStart, so any
                // auto-play is left to onServiceConnected.
                refreshTrackList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The starting rotation is stored in lastRotation.
        WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the text color from the toolbar theme attribute.
        applyToolbarTheme(-1);

    }

    /**
     * Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while info is
     * fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and track and removes the dialog, so the next
                        // showDialog(3) builds a new one and runs preparation again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar, or removed entirely when showShareAction is
        // false.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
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

        // The refresh item is kept in refreshItem for the animation methods; an animation
        // requested earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and clears pendingTrack, which a late stream result checks
     * before acting, then drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handled starts true; shuffle items set it false so the superclass also sees them after
        // the mode changes, and repeat items do so only when there is no playlist.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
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

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // With a service that has a track, the text is its now-playing text (skipped when it
            // equals no_track) plus the URI of a remote current item; otherwise the playlist's
            // current item is formatted; empty text falls back to the app name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track.
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppBranding.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;
            }

            // Saves scroll and player state before expanding so refreshTrackList can scroll back
            // afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Handled items return true at once; others return the superclass's answer.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and current track go to preferences on every pause.
        savePlaybackState();

        configChanging = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the info fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Filled only while showingTrackInfo, which recreation restores, and only once
            // onCreateDialog has inflated the view.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View headingView;
                View lineView;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, shoutcast and description each follow one rule: heading,
                // divider line and text are shown when the string is non-empty, otherwise all
                // three are GONE so no empty section remains.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved offset is applied from a posted runnable rather than at once,
                        // after the text has been set.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The progress dialog was just created
            if (pendingTrack != null) {
                // Copied to a final local so the callbacks below keep this item even if
                // pendingTrack changes.
                final AudioItem finishedTrack = pendingTrack;

                // Live streams get server stats through StreamInfoTask unless this URI just
                // returned bad data, in which case the dialog shows the item with no stats.
                if (finishedTrack.source.isLiveStream()) {
                    if (hasNewHtml(finishedTrack.uri)) {
                        pendingTrack = finishedTrack;
                        StreamInfoTask.DownloadListener callback = new StreamInfoTask.DownloadListener() {
                            @Override
                            public void onDownloadComplete(final DownloadResult result) {
                                if (pendingTrack != null) {
                                    // Zero unique and zero max listeners are taken as a bad reply:
                                    // the URI is recorded and dialog 3 is recreated. pendingTrack
                                    // is still set, so the second preparation finds hasNewHtml
                                    // false and shows empty info.
                                    if (result.uniqueListeners == 0 && result.maxListeners == 0) {
                                        // Bad data received from the server
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    lastBadHtml = finishedTrack.uri;
                                                    removeDialog(3);
                                                    showDialog(3);
                                                }
                                            });
                                        }
                                        return;
                                    }

                                    // Posted to the handler, which runs on the main thread where
                                    // dialogs can be changed.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                lastBadHtml = null;
                                                showTrackInfo(finishedTrack, result);
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{finishedTrack.uri});
                    } else {
                        showTrackInfo(finishedTrack, DownloadResult.empty());
                    }
                } else {
                    pendingTrack = finishedTrack;

                    // Files and assets report tags through TrackInfoListener; the result is handed
                    // on the main thread to Radio65161$16 together with the activity and the item.
                    TrackInfoListener callback =
                            new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(final TrackInfo result) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                new Radio65161$16(Radio65161.this, finishedTrack).onTrackInfo(result);
                                            }
                                        });
                                    }
                                }
                            };

                    // Assets are opened as file descriptors under the playlist's folder; other
                    // items are read by URI with MetadataTask.
                    if (finishedTrack.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {
                            String fileName = finishedTrack.uri;
                            // Example: folder media and file a.mp3 give media/a.mp3; a null or
                            // empty folder leaves the name as it is.
                            String mediaFolder = playlist != null ? playlist.folder : null;

                            if (mediaFolder != null && !"".equals(mediaFolder)) {
                                fileName = mediaFolder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // An asset that cannot be opened clears the fetch state and shows the
                            // item with empty info.
                            pendingTask = null;
                            pendingTrack = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(finishedTrack, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{finishedTrack.uri});
                    }
                }
            } else {
                // There is no track to get info for, so dismiss the progress dialog by posting
                // removeDialog() to the UI
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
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
     * Answers the storage request made by requestSetSound; the row comes from pendingItemId
     * because the result carries only the code. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {

            case 1:
                // Only the first result is checked, as a single permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingItemId, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingItemId, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingItemId, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Back from stopped: for expandable playlists the ad refreshes and the manager's status picks
     * the action, re-expanding after an expansion or reloading with a 24 hour maximum age after a
     * save; other statuses do nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio65161_PlaylistManager.readStatus(this);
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
     * Runs during a configuration change, after onStop and before onDestroy, and marks it in
     * configChanging.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes under the keys onCreate reads back; the scroll offset is measured and written only
     * while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View controlView = trackInfoView.findViewById(R.id.scrollview);
            if (controlView != null) {
                trackInfoScrollY = controlView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the three local receivers; onStop undoes each, and the
     * null and flag checks keep a second onStart from doing either twice.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Only bind to the service if it is not already bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent bindIntent = new Intent("quavonix.anime.radio.ws.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.anime.radio.ws.broadcast.STATE_CHANGED");
            filter.addAction("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED");
            filter.addAction("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED");
            filter.addAction("quavonix.anime.radio.ws.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_SET");
            filter.addAction("quavonix.anime.radio.ws.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("quavonix.anime.radio.ws.Radio65161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("quavonix.anime.radio.ws.Radio65161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("quavonix.anime.radio.ws.Radio65161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("quavonix.anime.radio.ws.Radio65161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("quavonix.anime.radio.ws.Radio65161.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Works only when audioService is already set, as after a restart; on a first start the
        // connection callback refreshes the controls instead.
        updatePlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync task, unbinds, unregisters the receivers, and stops the timer chain, blinker
     * and refresh animation.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if (!Radio65161_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress runnable may be queued on either view, so it is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing trackTitleView makes the next updatePlaybackUi set the title from the service
        // again; seekBar is looked up again when next needed.
        trackTitleView = null;
        seekBar = null;

        // A paused service restarts the blinker when the connection is made again in onStart.
        if (blinker != null) {
            blinker.stop();
        }

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color: the controls keep their background, and -1 also makes
     * applyToolbarTheme fall back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchPrimary, int swatchText) {
        if (swatchPrimary != -1) {
            swatchColor = swatchPrimary;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(swatchText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, which may be the same
     * object, then stores its name under PLAYLIST_MODE, which getPlaylistMode reads first. Menu
     * items pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String confirmMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Stored by enum name, which getPlaylistMode turns back into the mode with valueOf.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the activity's playlist directly, and
     * REPEAT_MODE in preferences, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (confirmMessage != null && confirmMessage.length() > 0) {
            showToast(confirmMessage);
        }
    }

    /**
     * False without a bound cache service or with an empty path; otherwise checks that the file
     * the cache service maps the path to exists.
     */
    private boolean isFileCached(String localPath) {
        if (cacheService != null && localPath != null && localPath.length() > 0) {
            File file = new File(cacheService.getFilePath(localPath));
            return file.exists();
        }

        return false;
    }

    /**
     * Stores the request, explains, and on OK opens the system screen for granting write-settings
     * to this package with request code 50; onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quavonix.anime.radio.ws"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                Radio65161.this.pendingRequestCode = -1;
                                Radio65161.this.pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio65161.this.pendingRequestCode = -1;
                        Radio65161.this.pendingItemId = -1;
                    }
                });
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its current track. Callers pass
     * the activity's own playlist, so the isEqualTo and isSame checks both compare the service
     * playlist against that one object.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.isLocked();
            // An equal playlist needs no index work; one that is not isSame belongs to other
            // content and the service is left with it.
            if (!servicePlaylist.isEqualTo(this.playlist)) {
                if (!servicePlaylist.isSame(playlist)) {
                    return;
                }

                // Carry the service's current track over into the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is used only when it points at the item being played;
                // otherwise the item is searched in the new list by equality, then by URI.
                // Example: service index 3 while the playing item sits at 5 in the new list gives
                // 5.
                if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem selectedTrack = audioService.getCurrentItem();
                    if (selectedTrack != null) {
                        index = playlist.indexOf(selectedTrack);
                        if (index == -1) {
                            index = playlist.indexOfUri(selectedTrack.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                // An index that was not found (-1) leaves the new playlist's current index
                // unchanged.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The playback state is copied before the service is given the new playlist.
            playlist.state = audioService.getState();
        }
        // Also reached when the service had no playlist, which then simply receives this one.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    /**
     * Looks the time view up lazily and caches it; does nothing if the layout lacks it.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Chooses the icon color (theme text color when textColor is -1, else the given color),
     * derives the secondary color from the toolbar theme with the icon color as fallback, and
     * tints play, pause, stop, the title and the timer.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            // Theme attributes
            int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, themeId));
            }
        } else {
            iconColor = textColor;
        }

        secondaryColor = iconColor;
        int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.createThemedContext(this, themeId), iconColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with iconColor.
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(iconColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(iconColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText records the text so it survives recreation; the cached view lookup doubles as a
     * marker read by updatePlaybackUi.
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
     * The local current index moves first so the list reflects the choice even without a service;
     * the item comes from the adapter, and with no item or no service nothing is started.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selItem = adapter != null ? adapter.getItem(position) : null;
        if (selItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoResume(false);

        Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        startIntent.putExtra("quavonix.anime.radio.ws.extra.TRACK_INDEX", position);
        startService(startIntent);

        // Forces the next updatePlaybackUi to load the new title from the service.
        trackTitleView = null;

        if (!serviceBound) {
            // No notifications of state changes while unbound. This call will result in
            // updatePlaybackUi() being called on completion of startup.
            serviceBinding = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }

    }

    /**
     * Names the sound types setTrackSound uses; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int playlistType) {
        switch (playlistType) {

            case 1:
                return getString(R.string.ringtone);

            case 2:
                return getString(R.string.notification_sound);

            case 4:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + playlistType);
        }
    }

    /**
     * Checks in order external storage, playlist, a valid row, a non-stream item, and a phone
     * radio for ringtones, each failure showing a toast; then SetRingtoneService receives the
     * item, folder and type and reports back through its RINGTONE_SET or ERROR broadcast.
     */
    private void setTrackSound(int itemId, final int type) {
        // check for external storage
        final String extState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range row gives null and the toast below rather than an index error.
        AudioItem selItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
        if (selItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selItem.source.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Type 1, the ringtone, is the only type that needs a phone radio.
        if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_ITEM", selItem);
        intent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("quavonix.anime.radio.ws.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Starts a manager expansion: a playlist built with no tracks added, but with this screen's
     * path, preference shuffle mode, repeat OFF and owner, is stored through setCurrentPlaylist
     * before the service starts, and the resource array ids tell it what to expand.
     * SAVE_AFTER_EXPANDING asks it to write the JSON file too.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("quavonix.anime.radio.ws.Radio65161.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio65161_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio65161/radio_playlist_367304_271569_65161";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio65161_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID", R.array.Radio65161_track_files);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio65161_track_titles);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio65161_track_descriptions);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio65161_track_types);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65161_playlist.json");
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, creating the adapter the first time, scrolls to the saved
     * listIndex, then performs the same single auto-play as onServiceConnected when a service is
     * present.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio65161);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the previous position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex is written by savePlaybackState; 0 when it was never saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay
        if (playlist != null && audioService != null) {
            // An explicit track wins; starting only when the service is stopped, or paused on
            // another playlist, keeps a session already running on this playlist from being
            // restarted.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without a pending request nothing is played and the flags stay as they are.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Both requests are spent once a service was present, whether a track started or not.
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("quavonix.anime.radio.ws.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preference first, then the playlist's own mode, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", null);
            if (name != null) {
                return Playlist.RepeatMode.valueOf(name);
            }
        }

        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Preference first, then the activity's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", null);
            if (name != null) {
                mode = Playlist.ShuffleMode.valueOf(name);
            }
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible and -1 is reported), the
     * player state name and the current track in this activity's preferences; refreshTrackList
     * reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            // Remember the list scroll position

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True when the service exists and holds a playlist isSame as ours, in any playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) writing system settings needs a grant checked by Settings.System.canWrite;
     * earlier versions allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Only PHONE_TYPE_NONE counts as no radio; a missing TelephonyManager counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the menu item present its action view is expanded; before the menu exists the request
     * is parked in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any parked request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Touches the controls only while the service holds this playlist. The title is set only when
     * trackTitleView is null, which playTrack and onStop arrange; the progress runnable is removed
     * before being posted so a single 1000 ms chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService == null) {
            return;
        }

        if (isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                setTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Buttons follow the service's playing flag even when it has no track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, which is set before the SAVE
     * intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quavonix.anime.radio.ws.Radio65161.PlaylistManager.action.SAVE", null, this,
                Radio65161_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", "Radio65161_playlist.json");
        Radio65161_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // Pause shows only while playing this playlist; when both buttons are found exactly one of
        // them is visible.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or the URL that last returned bad data.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state right away, then on the main thread replaces progress dialog 3 with
     * dialog 2, filled from the result with the scroll reset to the top.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult result) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(track, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * A real stream result puts the song title under the item title after a blank line and builds
     * the stats block; DownloadResult.empty() or null gives the plain item title and no stats.
     * Artist, album and year are cleared so their sections hide.
     */
    private void applyTrackInfo(AudioItem track, DownloadResult metadata) {
        String shoutcastText;
        if (metadata != null && metadata != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item Station and song Tune give Station, an empty line, then Tune; an empty
            // song title leaves just Station.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? track.title + separator + separator + metadata.getSongTitle() : track.title;

            // Any non-zero status counts as online.
            boolean isOnline = metadata.status != 0;
            StringBuilder sb = new StringBuilder();
            sb.append(getString(
                    isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline));
            sb.append(separator);
            // Stats lines, separated by the platform line separator: status, current and unique
            // listeners, peak, max, then bitrate.
            sb.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
            sb.append(separator);
            sb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
            sb.append(separator);
            sb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
            sb.append(separator);
            sb.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
            shoutcastText = sb.toString();
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Background pass that brings the cache service's per-item flags and states in line with the
     * files on disk and with what the audio service is playing. activity must be assigned before
     * execute, the loops stop early when the task is cancelled, and onPostExecute redraws the list
     * if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio65161 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.cacheService != null) {
                // When this is false each loaded flagged item is unflagged and each loaded
                // DOWNLOADED item reset to NONE, since the file checks below require it.
                boolean serverOnline = ConnectionChecker.isStorageAvailable();
                // Gates resuming QUEUED downloads.
                boolean onWifi = ConnectionChecker.canDownload();

                if (activity.audioService != null) {
                    // Do a full sync with the state the service has

                    boolean serviceIsPlayingThisPlaylist =
                            activity.playlist.isSame(activity.audioService.getPlaylist());

                    // A placeholder item stands in when the service plays another playlist; each
                    // use of isCurrentTrack below is paired with the playlist check.
                    AudioItem selItem = serviceIsPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;

                        // Is this the track the service is playing?
                        boolean isCurrentTrack = audioItem.matches(selItem);

                        // If this track is currently in the cache
                        if (activity.cacheService.isLoaded(fromUri)) {
                            CacheItem item = activity.cacheService.getItem(fromUri);

                            if (item.flagged) {
                                // Unflag the track if its file can no longer be found
                                if (!(serverOnline && activity.isFileCached(item.fileName))) {
                                    activity.cacheService.setFlagged(fromUri, false);
                                    updated = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Flag or reset a finished download depending on whether
                                // its file is really there
                                if (serverOnline && activity.isFileCached(item.fileName)) {
                                    activity.cacheService.setFlagged(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // The state read here comes from the item fetched above, before any
                            // setStatus in this pass.
                            CacheItem.CacheState state = item.state;

                            // Resume queued downloads when on wifi
                            if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                // Only downloadable, non-stream items are resumed; marking a row
                                // STOPPED counts as a change for the redraw, resuming a download
                                // does not.
                                if (audioItem.isDownloadable() &&
                                        !audioItem.source.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!serviceIsPlayingThisPlaylist || !isCurrentTrack)) {
                                // Marked as playing but isn't the service's track any longer
                                activity.cacheService.setStatus(fromUri,
                                        CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // Mirror the service's state on its current track
                        if (serviceIsPlayingThisPlaylist && isCurrentTrack) {
                            AudioCacheService service;
                            CacheItem.CacheState cacheState;
                            // STREAMING or PLAYING while the service plays, PAUSED while paused;
                            // in any other service state the row is skipped with no change.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    service = activity.cacheService;
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = activity.cacheService;
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                service = activity.cacheService;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            service.setStatus(fromUri, cacheState);
                            updated = true;
                        }
                    }
                } else {
                    // No audio service, just make sure the cached items are in sync

                    int count = activity.playlist.size();
                    // Same flag rules as above, without any playback state changes.
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fromUri = audioItem.uri;

                        // If this track is currently in the cache
                        if (activity.cacheService.isLoaded(fromUri)) {
                            CacheItem item = activity.cacheService.getItem(fromUri);

                            if (item.flagged) {
                                if (serverOnline && activity.isFileCached(item.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFlagged(fromUri, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (serverOnline && activity.isFileCached(item.fileName)) {
                                    activity.cacheService.setFlagged(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed for the untyped AsyncTask result.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // A cancelled task or no change leaves the list as it is.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the audio service's local broadcasts and ignores them unless the service holds this
     * playlist, so playback of another playlist leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            // New player state
            if ("quavonix.anime.radio.ws.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as its enum name and is turned back into PlaybackState.
                String stateName = intent.getStringExtra("quavonix.anime.radio.ws.extra.STATE");
                int playerType = intent.getIntExtra("quavonix.anime.radio.ws.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // Preparing already shows the pause button, stops the blink with the timer
                    // visible and resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets progress, shows play, stops the blink, and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the controls from the service, which also restarts the
                    // progress chain.
                    case Playing:
                        hasArtwork();
                        hasTimeDisplay();
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows play and starts the blinker; the timer keeps the last position.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change the rows redraw so the playing row's display follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quavonix.anime.radio.ws.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar and timer to the sent position, 0 when the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    hasTimeDisplay();
                    int seekPosition = intent.getIntExtra("quavonix.anime.radio.ws.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("quavonix.anime.radio.ws.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTrackTitle();
                // Empty text becomes no_track. Text arriving while the service is stopped is
                // blanked unless the title reads no_track, so a stopped player keeps an empty
                // title.
                String text = intent.getStringExtra("quavonix.anime.radio.ws.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Radio65161.this.getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("quavonix.anime.radio.ws.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("quavonix.anime.radio.ws.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title text.
                String msg = intent.getStringExtra("quavonix.anime.radio.ws.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService; both
     * branches leave the screen as it is.
     */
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
     * Receives the manager service's outcome: a loaded or expanded playlist replaces the
     * activity's, keeping the preference repeat and shuffle modes and the service's current track;
     * a failed load falls back to expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quavonix.anime.radio.ws.Radio65161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: true when the service has no playlist or
                // holds one isSame as the old activity playlist, which also means audioService is
                // non-null for the setPlaylist call further down.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSame(Radio65161.this.playlist)) {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Radio65161_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio65161.this.playlist = playlist;
                    // Repeat and shuffle modes are re-read, so a loaded file never brings back
                    // its own saved modes.
                    Radio65161.this.playlist.repeatMode = repeatMode;
                    Radio65161.this.playlist.shuffleMode = shuffleMode;

                    // Moves the service's current track into the new playlist before the list is
                    // redrawn.
                    syncServicePlaylist(Radio65161.this.playlist);

                    // May also start a pending auto-play, now that a service may be present.
                    refreshTrackList();

                    // Writes the adopted playlist, with the preference modes applied, back to the
                    // JSON file.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(Radio65161.this.playlist);
                        audioService.playerType = 3;
                    }

                    hasArtwork();
                    hasTimeDisplay();
                    updatePlaybackUi();

                    // Restarts the blink when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                    isCachingEnabled();
                }
            } else if ("quavonix.anime.radio.ws.Radio65161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is built by expansion instead.
                expandPlaylist();
            } else if ("quavonix.anime.radio.ws.Radio65161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist == null || oldPlaylist.isSame(Radio65161.this.playlist)) {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist playlist = Radio65161_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio65161.this.playlist = playlist;
                    Radio65161.this.playlist.repeatMode = repeatMode;
                    Radio65161.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio65161.this.playlist);

                    refreshTrackList();

                    // No savePlaylist here: the expansion intent already asked the manager to
                    // save.
                    if (samePlaylist) {
                        audioService.setPlaylist(Radio65161.this.playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                // Stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("quavonix.anime.radio.ws.Radio65161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("quavonix.anime.radio.ws.Radio65161.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status text names a PlaylistStatus; only ERROR_EXPANDING changes anything,
                // by stopping the refresh animation.
                String statusText
                        = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
}
