/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's PlaylistStatus is recorded both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static readStatus helpers. A LOAD
 * reads the saved playlist info, rejects it as stale when it is older than the requested max age,
 * and publishes the result. EXPAND rebuilds the current playlist's tracks from string-array
 * resources and can chain into a save, while SAVE writes the current playlist to a file. Results
 * go out as local broadcasts, the loaded or expanded playlist is kept in a static field shared
 * with callers, and CANCEL is acted on in onStartCommand, ahead of the queue.
 */
package quavonix.anime.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio65176_PlaylistManager extends IntentService {
    /**
     * Action strings are this prefix plus "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL". Extras use extraPrefix, which differs from this prefix, so senders must use
     * that exact string for extra keys.
     */
    final static private String actionPrefix      = "quavonix.anime.radio.ws.Radio65176.PlaylistManager.";
    final static private String broadcastPrefix   = "quavonix.anime.radio.ws.Radio65176.PlaylistManager.broadcast.";
    final static private String extraPrefix       = "quavonix.anime.radio.ws.PlaylistManager.extra.";
    /**
     * Static, so it outlives any one service instance and is shared with callers. It is written by
     * broadcastLoaded, broadcastExpanded and setCurrentPlaylist, and read as the input of EXPAND
     * and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * These are volatile because onHandleIntent assigns them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread. Cancellation works by writing the
     * loader's state or calling the builder's cancel.
     */
    private volatile Playlist.PlaylistLoader             playlistLoader;
    private volatile Playlist.PlaylistBuilder           playlistExpander;
    private LocalBroadcastManager       localBroadcastManager;
    /**
     * Holds the last value passed to setStatus. Error and not-loaded broadcasts send its name as
     * the STATUS extra.
     */
    private volatile PlaylistStatus             status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never reset in this class, so a later LOAD or EXPAND handled by
     * the same instance is reported as cancelled.
     */
    private volatile boolean                cancelled;


    public Radio65176_PlaylistManager() {
        super("Radio65176_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent. Its max age of 0 makes loadPlaylist skip the staleness
     * check; without this extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(actionPrefix + "action.LOAD", null, context, Radio65176_PlaylistManager.class);
        intent.putExtra(extraPrefix + "FILENAME", filename);
        intent.putExtra(extraPrefix + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus, so any component can check progress without a
     * reference to the service. Returns UNKNOWN when the STATUS key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("quavonix.anime.radio.ws.Radio65176.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This helper and the two below test the persisted status against particular states. They see
     * the last value written, which may come from an earlier service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus check = readStatus(contextWrapper);
        return (check == PlaylistStatus.LOADING || check == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus check = readStatus(contextWrapper);
        return (check == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus check = readStatus(contextWrapper);
        return (check == PlaylistStatus.SAVING || check == PlaylistStatus.EXPANDING);
    }

    /**
     * The broadcast manager is fetched here, before any intent is handled, because every result
     * path in onHandleIntent sends through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Lets callers build the other action strings, such as the CANCEL action.
     */
    static public String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * Runs on the main thread for each startService call, before the intent joins the worker
     * queue, which is why CANCEL is handled here. A CANCEL queued behind a long LOAD would
     * otherwise run only after that LOAD finished. The CANCEL intent is still passed to super and
     * enqueued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && (actionPrefix + "action.CANCEL").equals(intent.getAction())) {
            // The flag is set first so that a request which has not yet created its loader or
            // builder still sees the cancellation.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf ends the service, and onDestroy then cancels any loader or builder that is
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loader is left alone while status is SAVING, because savePlaylist reuses the
     * playlistLoader field for writing. Destruction therefore does not cancel a save in progress,
     * but it does cancel loads and expansions.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action on the worker thread. Each branch first records a status, so
     * readers see LOADING, EXPANDING or SAVING while the work runs.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((actionPrefix + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(extraPrefix + "FILENAME");
                // A LOAD intent without this extra treats saved playlists older than one day as
                // stale; createLoadIntent passes 0 to disable the check.
                long maxAge = intent.getLongExtra(extraPrefix + "MAX_AGE_MILLISECS", java.util.concurrent.TimeUnit.DAYS.toMillis(1));
                // A missing or empty filename fails without touching storage. When the filename is
                // null, the error broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read. The expander check covers a
                    // builder left over from an earlier EXPAND on this instance.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist carries whatever status loadPlaylist left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
                        // loaded.
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(broadcastPrefix + "PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(extraPrefix + "STATUS", status.name());
                            broadcast.putExtra(extraPrefix + "FILENAME", filename);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ((actionPrefix + "action.EXPAND").equals(action)) {
                // EXPAND needs a playlist already set through LOAD or setCurrentPlaylist. It keeps
                // that skeleton's id, name, modes, source and owner, and replaces its tracks.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist skeletalPlaylist = Radio65176_PlaylistManager.getCurrentPlaylist();
                if (skeletalPlaylist != null) {
                    String playlistId = skeletalPlaylist.id;
                    // Each id must name a string-array resource. getStringArray throws
                    // Resources.NotFoundException for an id that does not, and that includes the
                    // default of 0.
                    int filesResId = intent.getIntExtra(extraPrefix + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(extraPrefix + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(extraPrefix + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(extraPrefix + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(extraPrefix + "FILENAME");
                    // A save is chained only when the filename is not empty and
                    // SAVE_AFTER_EXPANDING is true. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(extraPrefix + "SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips reading the resources
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletalPlaylist.id);
                        return;
                    } else if (skeletalPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistBuilder(skeletalPlaylist.id, skeletalPlaylist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.source = skeletalPlaylist.source;
                                // The expander starts from the skeleton's modes, source and owner;
                                // the tracks come from the resource arrays.
                                this.playlistExpander.shuffleMode = skeletalPlaylist.shuffleMode;
                                this.playlistExpander.repeatMode = skeletalPlaylist.repeatMode;
                                this.playlistExpander.ownerClassName = skeletalPlaylist.ownerClassName;
                                // The four arrays are handed to addTracks together, and build then
                                // produces the expanded playlist that replaces the skeleton.
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // The builder's own cancel flag is checked before the result, so a cancel
                    // during building wins over a finished playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is stored and AudioService notified before the broadcast. A
                        // chained save then moves the status on to SAVING, and then to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(filename, expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((actionPrefix + "action.SAVE").equals(action)) {
                // Saves whatever is in currentPlaylist. With no playlist set, or no filename,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Radio65176_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(extraPrefix + "FILENAME");
                savePlaylist(playlist, filename);
            } else if ((actionPrefix + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the saved info first and loads the full playlist only when it is recent enough.
     * Returns null for stale, missing, failed or cancelled reads, and the status set on each path
     * tells them apart. A cancelled read sets no status here, leaving LOADING for onHandleIntent
     * to replace.
     */
    private Playlist loadPlaylist(@NonNull String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned to the field before reading, so onStartCommand and onDestroy can cancel it
        // while readInfo runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The current time is taken here and the stored timestamp is subtracted later,
                // which leaves the age in milliseconds in this variable.
                long lastModified = System.currentTimeMillis();
                playlistLoader.readInfo(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    lastModified -= playlistLoader.timestamp;
                    // A saved playlist older than maxAge is treated as stale
                    if (maxAge > 0 && (lastModified < 0 || lastModified > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist on the worker thread, before
                        // onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status, distinct from the ERROR_LOADING
                // used for other I/O failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;

    }

    /**
     * Stores the playlist in the static field before sending, so a receiver calling
     * getCurrentPlaylist finds it. The intent itself carries only the filename and playlist id.
     */
    private void broadcastLoaded(@Nullable String filename, @NonNull Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(broadcastPrefix + "PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(extraPrefix + "FILENAME", filename);
        intent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Works like broadcastLoaded, except that no FILENAME extra is put in the intent.
     */
    private void broadcastExpanded(@Nullable String filename, @NonNull Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(broadcastPrefix + "PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(extraPrefix + "PLAYLIST_ID", playlist.id);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports any failure or cancellation with the current status name. FILENAME and PLAYLIST_ID
     * are added only when non-null, so receivers must check whether they are present.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
        Intent intent = new Intent();
        intent.setAction(broadcastPrefix + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraPrefix + "STATUS", status.name());
        if (filename != null) {
            intent.putExtra(extraPrefix + "FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(extraPrefix + "PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the status both to the field and to SharedPreferences. commit blocks until the value
     * is stored, so readStatus in another component sees it as soon as this returns.
     */
    private void setStatus(@NonNull PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("quavonix.anime.radio.ws.Radio65176.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Needs a playlist and a non-empty filename; otherwise, or if save throws IOException, it ends
     * in ERROR_SAVING with an error broadcast. The success path returns early, so the final two
     * lines run only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Because the playlistLoader field is reused here, onDestroy sees status SAVING and
            // leaves this save running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(broadcastPrefix + "PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(extraPrefix + "FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the playlist that later EXPAND and SAVE requests read, without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
