/*
 * Handles load, expand and save requests one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * volatile status field and in SharedPreferences, so the static getStatus, isLoading, isExpanding
 * and isSaving helpers can read progress from any context. A loaded or expanded playlist is kept
 * in the static currentPlaylist, and later EXPAND and SAVE requests work on it, so a load or
 * setCurrentPlaylist must come first. A CANCEL intent acts in onStartCommand, where it sets flags
 * that the worker checks after each step returns.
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

public class Audio535591_PlaylistManager extends IntentService
{

    /**
     * Holds the loader for both loading and saving. It is volatile because onStartCommand and
     * onDestroy run on the main thread and change its state while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistBuilder expander;  
    /**
     * Set by a CANCEL intent and never reset, so any LOAD or EXPAND this instance handles
     * afterwards reports cancellation.
     */
    private volatile boolean                         cancelled;
    private          LocalBroadcastManager           broadcastManager;
    
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist                                  currentPlaylist;
    private volatile PlaylistStatus                          status = PlaylistStatus.UNKNOWN;

    public Audio535591_PlaylistManager()
    {
        super("Audio535591_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept the file whatever its age; a LOAD intent built without
     * this extra uses 86400000 ms (24 hours) instead.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        final Intent    intent = new Intent(getPrefix() + "action.LOAD", null, ctx, Audio535591_PlaylistManager.class);
        
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        
        return intent; 
    }
    
    /**
     * The prefix ends in a dot. getStatus and setStatus cut it off to name the preferences file,
     * and action and broadcast names are appended to it.
     */
    public static String getPrefix()
    {
        return "quavonix.anime.radio.ws.Audio535591.PlaylistManager.";
    }

    /**
     * Reads the file's info first and loads the playlist only if the file is fresh enough. It
     * returns null when the file is stale, missing, failed or cancelled, and the status then tells
     * these cases apart.
     */
    private Playlist loadPlaylist(String filename, long freshness)
    {
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return null;
        
        Playlist     playlist = null;

        try
        {
            final long  nowtime = System.currentTimeMillis();
            
            loader.readInfo(this, filename);
            
            // A cancelled load returns null and leaves the status unchanged. The caller then
            // checks for cancellation. A loader error sets ERROR_LOADING.
            if (!loader.isCancelled())
            {
                if (!loader.isFailed())
                {
                    // Example: freshness 86400000 and a file written 25 hours ago give a fileage
                    // of 90000000, so the status becomes STALE and null is returned; a timestamp
                    // in the future gives a negative age and is also STALE.
                    final long  fileage = nowtime - loader.timestamp;
                    
                    // A non-positive freshness accepts a file of any age
                    if (freshness <= 0 || (fileage >= 0 && fileage <= freshness))
                    {   
                        playlist = loader.load(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService receives the playlist here on the worker thread, before
                        // onHandleIntent sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException ex)
        {
            // This catch must come before the IOException one because FileNotFoundException is a
            // subclass of it; the other order would not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        // Returns UNKNOWN until setStatus has stored a value in the preferences file.
        PlaylistStatus          result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return result;
    }
    
    /**
     * Receivers get the current status name, so one ERROR action covers failed, cancelled and
     * invalid requests; filename and playlist id are attached only when known.
     */
    private void broadcastError(String filename, String listkey)
    {
        final Intent    broadcastintent = new Intent();
        
        broadcastintent.setAction(getPrefix() + "broadcast.ERROR");
        broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastintent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS", status.name());
 
        if (filename != null)
            broadcastintent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);

        if (listkey != null)
            broadcastintent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", listkey);

        broadcastManager.sendBroadcast(broadcastintent);
    }
    
    static void setCurrentPlaylist(Playlist playlist_)
    {   // For static clients
        currentPlaylist = playlist_;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING, before the
        // loader field is replaced.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The saving loader goes into the shared loader field, which is why onDestroy checks for
        // SAVING before marking that loader cancelled.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;
        
        try
        {
            loader.save(this, filename);
            
            setStatus(PlaylistStatus.SAVED);
            
            final Intent    broadcastintent = new Intent();
            
            broadcastintent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
            broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastintent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);

            broadcastManager.sendBroadcast(broadcastintent);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Called on every state change. commit writes synchronously, so once this returns, getStatus
     * in any component sees the new value.
     */
    private void setStatus(PlaylistStatus newstatus)
    {
        status = newstatus;
        
        final SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor    editor = prefs.edit();
            
            if (editor != null)
            {
                editor.putString("STATUS", newstatus.name());
                editor.commit();
            }
        }
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;    
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx)
    {
        final PlaylistStatus    state = getStatus(ctx);
        
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;    // Expanding a playlist will also load it as current
    }

    static boolean isSaving(ContextWrapper ctx)
    {
        final PlaylistStatus    state = getStatus(ctx);
        
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;     // Expanding a playlist may also save it
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so broadcastManager is set before the first
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is not marked cancelled; otherwise a pending or running loader
        // is marked cancelled, and a running builder is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String    action = intent.getAction();

            if ((getPrefix() + "action.LOAD").equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String    filename = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME");
                // Default of 86400000 ms applies only when the intent lacks the extra;
                // createLoadIntent always sets it to 0.
                final long      freshness = intent.getLongExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename))
                {
                    final Playlist playlist = loadPlaylist(filename, freshness);
                    
                    // Cancellation is checked before the result, so a load cancelled late reports
                    // CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        if (playlist != null)
                        {   // Broadcast to client
                            final Intent    broadcastintent = new Intent();

                            broadcastintent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            broadcastintent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
                            broadcastintent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastintent);
                        }

                        return;
                    }

                    // Reached when nothing was loaded and nothing was cancelled. The status extra
                    // then tells STALE, NOT_FOUND and ERROR_LOADING apart.
                    final Intent    broadcastintent = new Intent();

                    broadcastintent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastintent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS", status.name());
                    broadcastintent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastintent);
                }
                else
                {
                    // A missing or empty filename is treated as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                return;
            }

            if ((getPrefix() + "action.EXPAND").equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The static is read once into a local, so the whole expansion works on one
                // playlist even if setCurrentPlaylist is called meanwhile.
                final Playlist  compileplaylist = currentPlaylist;
                
                if (compileplaylist != null)
                {
                    final String                listkey = compileplaylist.id;
                    // Each resource id defaults to 0 when the extra is missing, and expandPlaylist
                    // passes it straight to getStringArray.
                    final int                 filesresid = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int                 titlesresid = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int                 descsresid = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int                 typesresid = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String                filename = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and ends with ERROR_SAVING.
                    final boolean               save = !"".equals(filename) && intent.getBooleanExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    final Playlist              playlist;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listkey);
                        return;
                    }
                    else
                        playlist = expandPlaylist(compileplaylist, filesresid, titlesresid, descsresid, typesresid);
                    
                    // Checked after expandPlaylist returns, because a CANCEL arriving during the
                    // expansion only marks the builder.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, listkey);
                        return;
                    }
                    
                    if (playlist != null)
                    {
                        // Status order on success: EXPANDED, then the broadcast, then SAVING and
                        // SAVED or ERROR_SAVING when a save was asked for.
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {   // Broadcast to client
                            final Intent    broadcastintent = new Intent();

                            broadcastintent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            currentPlaylist = playlist;
                            
                            broadcastintent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastintent);
                        }

                        if (save)
                            savePlaylist(playlist, filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, listkey);
                    }

                    return;
                }

                // Reached when no playlist has been loaded or set; the error broadcast then
                // carries neither filename nor playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if ((getPrefix() + "action.SAVE").equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME"));
                return;
            }

            if ((getPrefix() + "action.CANCEL").equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent handles queued intents in order, so a cancel takes effect while a request
        // is still running. The CANCEL intent still goes to super and later reaches
        // onHandleIntent, where it does nothing.
        if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            
            if (expander != null)
                expander.cancel();
            
            // stopSelf ends the service, which runs onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startid);
    }

    /**
     * Builds a new playlist with the source's id and name from four string arrays whose resource
     * ids come from the EXPAND intent.
     */
    private Playlist expandPlaylist(final Playlist playlist, final int filesresid, final int titlesresid, final int descsresid, final int typesresid)
    {
        final Resources     res = getResources();
        
        if (res == null)
            return null;

        // The builder is kept in a field so that onStartCommand and onDestroy can cancel it while
        // addTracks or build is running.
        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
        
        if (expander == null)
            return null;

        final String[]      files             = res.getStringArray(filesresid);
        final String[]      names             = res.getStringArray(titlesresid);
        final String[]      descriptions      = res.getStringArray(descsresid);
        final String[]      types 	          = res.getStringArray(typesresid);

        // The expanded playlist carries over the source's source, shuffle and repeat modes and
        // owner.
        expander.source = playlist.source;
        expander.shuffleMode = playlist.shuffleMode;
        expander.repeatMode = playlist.repeatMode;
        expander.ownerClassName = playlist.ownerClassName;
        
        return expander.addTracks(files, names, descriptions, types).build();
    }
}
// EOF
