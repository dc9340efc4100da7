/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, each
 * chosen by an action string built from getActionPrefix. Every step records a PlaylistStatus both
 * in a field and in shared preferences, so static helpers can read progress from any context. Each
 * outcome is announced through a local broadcast carrying filename, playlist id or status extras.
 * A loaded or expanded playlist is kept in a static field that EXPAND and SAVE later read, so
 * EXPAND needs a prior LOAD or a setCurrentPlaylist call. CANCEL is handled in onStartCommand on
 * the main thread, where it flags the running loader or expander and stops the service.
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

public class Radio65157_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives this service instance; LOAD and EXPAND write it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The volatile fields here are written by the worker thread in onHandleIntent and read or
     * changed on the main thread by onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so once set, any LOAD or EXPAND
     * that later runs in the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast below relies on that having run first.
     */
    private LocalBroadcastManager broadcaster;

    public Radio65157_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Radio65157_PlaylistManager");
    }

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR", so senders and receivers must build them the same way.
     */
    public static String getActionPrefix() {
        return "quavonix.anime.radio.ws.Radio65157.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD"
                , null
                , context
                , Radio65157_PlaylistManager.class
        );
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so the playlist is loaded
        // however old it is.
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null unless the load finished, was not cancelled or failed, and is young enough.
     * Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays as the caller set it on
     * cancel.
     */
    private Playlist loadPlaylist(String assetsFilename, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Age is measured from before the read, as now minus the loader's timestamp. For
                // example, a timestamp one hour old against a one-day limit loads, while a
                // timestamp in the future gives a negative age and counts as STALE unless the
                // limit is 0 or less.
                long now = System.currentTimeMillis();
                loader.readInfo(this, assetsFilename);
                // A cancelled read sets no status here, leaving LOADING in place; onHandleIntent
                // then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long lastModified = now - loader.timestamp;
                    if (maxAgeMillisec <= 0 || (lastModified >= 0 && lastModified <= maxAgeMillisec)) {
                        playlist = loader.load(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the PLAYLIST_LOADED broadcast
                        // and before currentPlaylist is replaced.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last committed by setStatus, and returns UNKNOWN if none has been stored
     * yet. A stored string that isn't a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("quavonix.anime.radio.ws.Radio65157.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the cause apart by the status name, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE acts on without running LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success the
     * method returns early after the PLAYLIST_SAVED broadcast, so the error tail runs only on bad
     * input or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one that wraps the playlist. Because onDestroy
            // leaves the loader alone while status is SAVING, a save is not cancelled by the
            // service being destroyed.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persists before returning; commit writes synchronously, so readStatus sees the new value as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("quavonix.anime.radio.ws.Radio65157.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go through readStatus, not the instance field, so callers can check progress
     * without holding a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load is cancelled by setting the loader's state directly, and an expansion through
        // cancel(). Each happens only if that job is pending or running.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // read.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME");
                // createLoadIntent always sends 0, so this default applies only to LOAD intents
                // that lack the extra.
                final long maxAge = intent.getLongExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L); // 1000 x 60 x 60 x 24 = 1 day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked even when the load returned a playlist. A cancelled
                    // result is then neither stored in currentPlaylist nor broadcast as loaded.
                    // The expander check can see one left over from an earlier EXPAND in this
                    // instance.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intent2 = new Intent();
                                intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                intent2.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
                                intent2.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(intent2);
                            }
                        } else {
                            // The status extra holds whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING. This lets receivers tell an old file from a
                            // missing or unreadable one.
                            Intent intent2 = new Intent();
                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            intent2.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS", status.name());
                            intent2.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(intent2);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // EXPAND works only on an existing current playlist; without one it fails at once
                // with ERROR_EXPANDING.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                // The id is kept separately so the cancel branch can name the playlist in its
                // error broadcast.
                String plId = playlist.id;
                // Each resource id defaults to 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must pass all four.
                int filesResId = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then ends in ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // copy the current playlist's data into the expander before expanding
                            Playlist.PlaylistBuilder pe = this.expander;
                            // The builder starts from the old id and name only, so these settings
                            // are copied across to keep them in the expanded playlist.
                            pe.source = playlist.source;
                            pe.shuffleMode = playlist.shuffleMode;
                            pe.repeatMode = playlist.repeatMode;
                            pe.ownerClassName = playlist.ownerClassName;
                            newPlaylist = pe.addTracks(files, titles, descs, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build wins over any playlist it produced.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, plId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told of the new playlist before the broadcast and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent intent3 = new Intent();
                        intent3.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        intent3.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        intent3.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcaster.sendBroadcast(intent3);
                    }
                    // The save runs after EXPANDED is stored and broadcast, so the status then
                    // moves on to SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist here ends in ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // nothing to do here
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, while a job may still be running
        // on the worker thread. That is why CANCEL acts here rather than waiting its turn in
        // onHandleIntent.
        if (intent != null) {
            if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, so it also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
