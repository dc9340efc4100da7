/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can query progress through the
 * static getStatus helpers without holding the service. A load reads the file's info first and
 * rejects it as stale before the full load. An expand rebuilds the current playlist from four
 * string-array resources and can then save it. Loaded or expanded playlists go into a static field
 * shared across the process and are passed to AudioService. Cancel requests are handled in
 * onStartCommand, which flags the volatile loader and expander that the worker thread checks after
 * each step.
 */
package quavonix.anime.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The action strings are fixed by getActionPrefix and the extras by EXTRAS_PREFIX, so senders and
 * receivers must use these constants rather than their own literals.
 */
public class Radio65156_PlaylistManager extends IntentService {

    /*
    * Playlist commands
    */
    // Load playlist
    public static final String LOAD_PLAYLIST_ACTION = getActionPrefix() + "action.LOAD";
    // Expand playlist
    public static final String EXPAND_PLAYLIST_ACTION = getActionPrefix() + "action.EXPAND";
    // Save playlist to a file
    public static final String SAVE_PLAYLIST_ACTION = getActionPrefix() + "action.SAVE";
    // Cancel the current playlist operation
    public static final String CANCEL_PLAYLIST_ACTION = getActionPrefix() + "action.CANCEL";

    /*
    * Update intent commands and extras
    */
    // Update action prefix
    public static final String UPDATE_INTENT_PREFIX = getActionPrefix() + "broadcast.";
    // Loaded
    public static final String PLAYLIST_LOADED_ACTION = UPDATE_INTENT_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = UPDATE_INTENT_PREFIX + "PLAYLIST_NOT_LOADED";
    // Expanded
    public static final String PLAYLIST_EXPANDED_ACTION = UPDATE_INTENT_PREFIX + "PLAYLIST_EXPANDED";
    // Saved to a file
    public static final String PLAYLIST_SAVED_ACTION = UPDATE_INTENT_PREFIX + "PLAYLIST_SAVED";
    // Error
    public static final String ERROR_ACTION = UPDATE_INTENT_PREFIX + "ERROR";

    /*
    * Update intent extras
    */
    // Extras prefix
    public static final String EXTRAS_PREFIX = "quavonix.anime.radio.ws.PlaylistManager.extra.";
    // File name
    public static final String FILENAME_EXTRA = EXTRAS_PREFIX + "FILENAME";
    // Max age allowed
    public static final String MAX_AGE_EXTRA = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
    // Save the playlist after expanding it
    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
    // Status
    public static final String STATUS_EXTRA = EXTRAS_PREFIX + "STATUS";
    // Playlist id
    public static final String PLAYLIST_ID_EXTRA = EXTRAS_PREFIX + "PLAYLIST_ID";
    // Files res id
    public static final String FILES_RES_ID_EXTRA = EXTRAS_PREFIX + "FILES_RES_ID";
    // Titles res id
    public static final String TITLES_RES_ID_EXTRA = EXTRAS_PREFIX + "TITLES_RES_ID";
    // Descriptions res id
    public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
    // Track types res id
    public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";

    // Current status of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Current playlist loader
    private volatile Playlist.PlaylistLoader loader;
    // Current playlist expander
    private volatile Playlist.PlaylistBuilder expander;
    // Broadcast manager
    private LocalBroadcastManager broadcastManager;
    // Operation was cancelled
    private volatile boolean cancelled;
    // Current playlist loaded
    private static Playlist currentPlaylist;


    /**
     * The name passed to the IntentService constructor names its worker thread.
     */
    public Radio65156_PlaylistManager() {
        super("Radio65156_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
     * maxAgeMsec is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Radio65156_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Gets the intent actions prefix
     *
     * @return playlist manager actions prefix
     */
    public static String getActionPrefix() {
        // Action names are this prefix plus "action." or "broadcast." and a suffix, for example
        // LOAD_PLAYLIST_ACTION ends in "action.LOAD". Extras use the separate EXTRAS_PREFIX.
        return "quavonix.anime.radio.ws.Radio65156.PlaylistManager.";
    }

    /**
     * Loads a playlist file
     *
     * @param filename   playlist file name
     * @param maxAgeMsec to confirm whether the playlist file is old or not
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsec) {
        // Returns null when the read is cancelled or fails, or when the file is stale, missing or
        // unreadable. A cancelled read returns without setting a status, so the caller's LOADING
        // stays; a failed read sets ERROR_LOADING.
        Playlist result = null;
        // The new loader is published in the volatile field so that onStartCommand and onDestroy,
        // which run on another thread, can mark it cancelled while it reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                // readInfo runs before load, and its timestamp is checked first, so a stale file
                // is rejected without calling load.
                loader.readInfo(this, filename);
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled read returns here with LOADING still set; onHandleIntent then sees
                // the cancel flag and replaces it with CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed())
                    return result;
                // startTime is taken before the read. With a one-day limit of 86,400,000 ms and a
                // timestamp two days old, age is 172,800,000 and the file is STALE. A timestamp in
                // the future gives a negative age, which is also STALE.
                long age = startTime - loader.timestamp;
                if (maxAgeMsec > 0 && (age < 0 || age > maxAgeMsec)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                // FRESH is set and AudioService is told before onHandleIntent stores the playlist
                // and broadcasts PLAYLIST_LOADED.
                result = loader.load(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Gets the status from the shared preferences
     *
     * @param context to read the playlist status from
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored. A stored string that is not an
        // enum name would make valueOf throw IllegalArgumentException, and only setStatus writes
        // this key.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preferences file name and the "STATUS" key must match those used in setStatus.
        SharedPreferences prefs = context.getSharedPreferences("quavonix.anime.radio.ws.Radio65156.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    /**
     * Broadcast an error
     *
     * @param filename   file used, if any
     * @param playlistId playlist ID used, if any
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is sent as the reason, so each caller sets the status before calling
        // this method.
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            intent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        // broadcastManager is assigned in onCreate, which runs before any request is handled.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current playlist
     *
     * @param playlist the playlist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the value is seen by every caller in the process. The load and
        // expand handlers also replace it.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file
     *
     * @param playlist the playlist instance to save
     * @param filename file name to use
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING. The error broadcast
        // leaves out the filename extra when the filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wrapping the playlist in a new loader replaces the loader field. While the status is
        // SAVING, onDestroy does not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // PLAYLIST_SAVED is broadcast only when save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED_ACTION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the status into the shared preferences
     *
     * @param newStatus to set
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because broadcastError and onDestroy read it, not the
        // preferences.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("quavonix.anime.radio.ws.Radio65156.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call made right after this one
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Gets the current playlist
     *
     * @return a playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // This reads the persisted status, so it also reports EXPANDING after the service instance
        // that set it has been destroyed.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the shared preferences in order to get the status
     * and report whether the playlist manager is loading or not
     *
     * @param context     the calling context
     * @return whether the playlist manager is loading or not
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is needed by every broadcast, and onCreate runs before the first
        // onHandleIntent call.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. A running or pending load is stopped by setting
        // its state directly, while the expander is stopped through cancel().
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                // LOADING is stored before the extras are read, so isLoadingOrExpanding reports
                // true at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // When the extra is missing the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms;
                // createLoadIntent passes 0 instead.
                final long maxAgeMsec = intent.getLongExtra(MAX_AGE_EXTRA,
                        1000 * 60 * 60 * 24); // Defaults to one day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMsec);
                    // Cancellation is checked after loadPlaylist returns, so even a playlist that
                    // did load is dropped and reported as CANCELLED_LOADING. The expander check
                    // covers an expander left from an earlier expand on this instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED_ACTION);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(FILENAME_EXTRA, filename);
                            i.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(STATUS_EXTRA, status.name());
                        i.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                } else { // Error
                    // A null or empty filename is rejected before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This expands whatever playlist was last loaded, expanded or set; with none, the
                // request ends in ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist(), expanded = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // Each id names a string-array resource, and the four arrays are passed together
                // to addTracks.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(
                        DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypesResId = intent.getIntExtra(
                        TRACK_TYPES_RES_ID_EXTRA, 0);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Saving happens only when the extra is true and the filename is not "". A null
                // filename passes this test, and savePlaylist then reports it as ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                        false);
                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder is published in the volatile field so that onStartCommand
                        // can cancel it during addTracks or build.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId), 
                                    titles = res.getStringArray(titlesResId), 
                                    descriptions = res.getStringArray(descriptionsResId), 
                                    trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = expander;
                            // The builder constructor takes only the id and name, so these
                            // settings are copied over to keep the source, shuffle mode, repeat
                            // mode and owner of the original playlist.
                            builder.source = playlist.source;
                            builder.shuffleMode = playlist.shuffleMode;
                            builder.repeatMode = playlist.repeatMode;
                            builder.ownerClassName = playlist.ownerClassName;
                            expanded = builder.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build wins over any result: a non-null expanded playlist is
                // discarded here.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    // AudioService receives the expanded playlist before it replaces
                    // currentPlaylist and before PLAYLIST_EXPANDED is broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    Intent i = new Intent();
                    i.setAction(PLAYLIST_EXPANDED_ACTION);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    i.putExtra(PLAYLIST_ID_EXTRA, expanded.id);
                    broadcastManager.sendBroadcast(i);
                }
                // The save runs after the expanded broadcast, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(expanded, filename);
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
                // playlist or the filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist,
                        intent.getStringExtra(FILENAME_EXTRA));
            } else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService calls onStartCommand on the main thread before queueing the intent, so a
        // cancel takes effect while an earlier request is still running on the worker thread.
        if (intent != null
                && CANCEL_PLAYLIST_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        // The cancel intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
