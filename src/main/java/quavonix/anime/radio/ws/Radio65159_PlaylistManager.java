/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through LocalBroadcastManager broadcasts and through a status enum kept
 * in private SharedPreferences. onHandleIntent dispatches on the intent action: loading and saving
 * go through a PlaylistLoader, and expanding builds a new playlist from string-array resources
 * with a PlaylistBuilder. The static currentPlaylist holds the last loaded or expanded result, and
 * EXPAND and SAVE read it, so a load or setCurrentPlaylist must come first. A CANCEL intent is
 * acted on in onStartCommand on the main thread, where it marks the running loader or builder
 * cancelled.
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
 * Manages loading, expanding, and saving playlist.
 * 
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Radio65159_PlaylistManager extends IntentService
{

    /**
     * Shared by every instance of the service and by static callers; EXPAND and SAVE both act on
     * whatever playlist it holds when they run.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread while an intent is handled and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; it holds the loader of the latest load or
     * save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set when a CANCEL intent arrives and never cleared, so every later LOAD or EXPAND handled by
     * this service instance reports a cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Kept in memory for the STATUS extra of the ERROR and PLAYLIST_NOT_LOADED broadcasts, and
     * mirrored to preferences by updateStatus so other components can read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio65159_PlaylistManager()
    {
        super("Radio65159_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose max age is 0, which loadPlaylist treats as no age limit; without
     * that extra onHandleIntent would default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent("quavonix.anime.radio.ws.Radio65159.PlaylistManager.action.LOAD", null, context,
                        Radio65159_PlaylistManager.class);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The action and broadcast strings used below all start with this prefix; the extra keys use a
     * different prefix without the Radio65159 segment.
     */
    public static String getActionPrefix()
    {
        return "quavonix.anime.radio.ws.Radio65159.PlaylistManager.";
    }

    /**
     * Returns the loaded playlist, or null after storing a status that gives the reason:
     * ERROR_LOADING, STALE or NOT_FOUND, or no new status when the loader was cancelled. readInfo
     * runs first, so cancellation, failure and file age are checked before the full load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                final long timeNow = System.currentTimeMillis();
                loader.readInfo(this, filename);
                if (loader.isCancelled() || loader.isFailed())
                {
                    if (loader.isFailed())
                    {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // A positive maxAge rejects files older than it.
                final long fileAgeMillisecs = timeNow - loader.timestamp;
                // A timestamp later than now gives a negative age, which also counts as stale.
                // Example: with maxAge 86400000 and a file saved 90000000 ms ago, the age is above
                // the limit, so the status becomes STALE and the result is null.
                if (!(maxAge <= 0) && (fileAgeMillisecs < 0
                                || fileAgeMillisecs > maxAge))
                {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }

                result = loader.load(this);
                updateStatus(PlaylistStatus.FRESH);
                // The audio service is told before this method returns, so it learns of the
                // playlist before onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(result);
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for NOT_FOUND to be reported instead of ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status last written by updateStatus in any service instance, or UNKNOWN when none
     * was stored. A stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = contextWrapper
                        .getSharedPreferences("quavonix.anime.radio.ws.Radio65159.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != prefs) && (prefs.contains("STATUS")))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The broadcast carries the current status field, so callers store the failure status first;
     * the filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(final Playlist p)
    {
        currentPlaylist = p;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader, saves it and broadcasts PLAYLIST_SAVED with the filename, or
     * ERROR if an IOException occurs.
     */
    private void savePlaylist(final Playlist p, final String filename)
    {
        if ((p == null) || (filename == null) || ("".equals(filename)))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // SAVING is stored before the loader is replaced, so onDestroy, which checks it,
            // leaves this loader alone instead of marking it cancelled.
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(p);
            if (null != loader)
            {
                try
                {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                catch (final IOException ioe)
                {
                    ioe.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the field and persists the enum name under STATUS; commit writes synchronously, so
     * readStatus callers see the new value once this returns.
     */
    private void updateStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(
                        "quavonix.anime.radio.ws.Radio65159.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not an instance field, so they work from any
     * context whether or not the service is running.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                        || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                        || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled when the service is destroyed; a pending or running
        // load and any pending or running expansion are.
        if (status != PlaylistStatus.SAVING)
        {
            if ((loader != null) && ((loader.isPending()) || (loader.isRunning())))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // IntentService calls this on its worker thread for one queued intent at a time, so LOAD,
        // EXPAND and SAVE never overlap; a null intent is ignored.
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("quavonix.anime.radio.ws.Radio65159.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before validation so that isLoadingOrExpanding is true for the
                // whole request.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent
                                .getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra(
                                "quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);
                if ((filename == null) || ("".equals(filename)))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // still discarded and reported as CANCELLED_LOADING.
                    if ((cancelled) || ((loader != null) && (loader.isCancelled()))
                                    || ((expander != null) && (expander.isCancelled())))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result != null)
                    {
                        if (result != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                            "quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent
                                            .addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get this result.
                            setCurrentPlaylist(result);
                            broadcastIntent.putExtra(
                                            "quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent
                                            .putExtra(
                                                            "quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
                                                            result.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else /* Did not load */
                    {
                        // The STATUS extra carries the reason loadPlaylist stored, such as STALE
                        // or NOT_FOUND.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                        "quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS",
                                        status.name());
                        broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("quavonix.anime.radio.ws.Radio65159.PlaylistManager.action.EXPAND".equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the current playlist, so without a prior load or
                // setCurrentPlaylist it fails at once with ERROR_EXPANDING and no ids.
                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null)
                {
                    // The id is captured now, so error broadcasts name the playlist being expanded
                    // even if the current playlist changes later.
                    final String playlistId = currentPlaylist.id;
                    Playlist result = null;
                    
                    // Each of these extras is the resource id of a string array; a missing extra
                    // reads as 0.
                    final int filesId = intent.getIntExtra(
                                    "quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra(
                                    "quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsId = intent
                                    .getIntExtra(
                                                    "quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                    0);
                    final int typesId = intent
                                    .getIntExtra(
                                                    "quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                    0);
                    final String filename = intent
                                    .getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME");
                    // A save is requested only for a non-empty filename and when
                    // SAVE_AFTER_EXPANDING is true; a null filename passes this test and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (false == "".equals(filename))
                                    && intent.getBooleanExtra(
                                                    "quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        final Resources res = getResources();
                        if (res != null)
                        {
                            // The builder copies the id, name, source, shuffle mode, repeat mode
                            // and owner class of the current playlist, then takes its tracks from
                            // the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(
                                            currentPlaylist.id, currentPlaylist.name);

                            if (expander != null)
                            {
                                final String[] files = res
                                                .getStringArray(filesId);
                                final String[] titles = res
                                                .getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descsId);
                                final String[] trackTypes = res
                                                .getStringArray(typesId);

                                expander.source = currentPlaylist.source;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.ownerClassName = currentPlaylist.ownerClassName;


                                result = expander.addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // A cancel that arrives while the playlist is being built wins over a result,
                    // as it does for LOAD.
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The audio service learns of the expanded playlist before the
                        // PLAYLIST_EXPANDED broadcast and before any save.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null)
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                            "quavonix.anime.radio.ws.Radio65159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                            .addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(result);
                            broadcastIntent
                                            .putExtra(
                                                            "quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID",
                                                            result.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                        {
                            // The expanded result is what gets saved, and SAVED or ERROR_SAVING
                            // then replaces EXPANDED as the stored status.
                            savePlaylist(result, filename);
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("quavonix.anime.radio.ws.Radio65159.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE saves the current static playlist to the file named by the FILENAME extra.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(
                                getCurrentPlaylist(),
                                intent.getStringExtra(
                                                "quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME"));
            }
            else if ("quavonix.anime.radio.ws.Radio65159.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                    final int startId)
    {
        // Runs on the main thread as each intent arrives, before the intent is queued, so a CANCEL
        // reaches a load or expansion still running on the worker thread. The CANCEL intent is
        // still passed to super, and onHandleIntent then ignores it.
        if ((intent != null)
                        && ("quavonix.anime.radio.ws.Radio65159.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
