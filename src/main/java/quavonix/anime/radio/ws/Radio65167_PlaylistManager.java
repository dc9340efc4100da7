/*
 * Loads, expands and saves a playlist in the background, one request at a time on IntentService's
 * worker thread, and records each step as a PlaylistStatus kept both in a volatile field and in
 * shared preferences. Requests arrive as intents that onHandleIntent dispatches by action. A
 * cancel intent is caught earlier, in onStartCommand on the main thread, so it can flag a loader
 * or expander that is already at work. The static lastPlaylist links the steps: a successful load
 * or expansion stores into it, and expand and save read from it, so they need an earlier load or a
 * call to setLastPlaylist. Outcomes go out as local broadcasts carrying the status name, filename
 * or playlist ID, and successful loads and expansions are also handed to AudioService.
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
 * An {@link IntentService} subclass for handling asynchronous load and expand
 * requests in a service on a separate handler thread.
 */
public class Radio65167_PlaylistManager extends IntentService
    {
	/**
	 * Shared by every instance of this service for the life of the process. A successful load or
	 * expansion stores into it, expand and save read from it, and setLastPlaylist and
	 * getLastPlaylist let other classes in the package set or read it directly.
	 */
	private static Playlist lastPlaylist;
	/**
	 * The current playlist's status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The local broadcast manager, for broadcasting playlist status changes.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * The currently active loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The currently active expander.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Whether the service has been cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Playlist-related action prefix.
	 */
	private final static String ACTION_PREFIX = "quavonix.anime.radio.ws.Radio65167.PlaylistManager" + '.';
	/**
	 * Prefix of the extra parameters.
	 */
	private final static String EXTRA_PREFIX = "quavonix.anime.radio.ws.PlaylistManager" + '.';
	/**
	 * Load-related action.
	 */
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Expand-related action.
	 */
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Save-related action.
	 */
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Cancel-related action.
	 */
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Error broadcast action.
	 */
	private final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Playlist-loaded broadcast action.
	 */
	private final static String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Playlist-not-loaded broadcast action.
	 */
	private final static String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * PlaylistExpanded action.
	 */
	private final static String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * PlaylistSaved action.
	 */
	private final static String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Playlist ID parameter.
	 */
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Filename parameter.
	 */
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Max-age parameter.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Files-resource ID parameter.
	 */
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/**
	 * Titles-resource ID parameter.
	 */
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/**
	 * Descriptions-resource ID parameter.
	 */
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * Track-types resource ID parameter.
	 */
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Save-after-expanding parameter.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Status parameter.
	 */
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Get this service's ACTION_PREFIX.<br>
	 */
	public static String getActionPrefix()
        {
		return ACTION_PREFIX;
        }

	/**
	 * @return an intent that can be used to start a new load operation.
	 */
	static Intent createLoadIntent(final Context context,
			final String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio65167_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 tells loadPlaylist to skip the age check, so a playlist saved long ago
		// still loads; an intent without this extra gets the 24-hour default in onHandleIntent
		// instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	/**
	 * Load the saved playlist.
	 <br>
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) 
	{
		Playlist p = null;
		this.loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			// FileNotFoundException must be caught before IOException, its superclass, or the
			// first handler would be unreachable and fail to compile; a missing file maps to
			// NOT_FOUND and any other I/O failure maps to ERROR_LOADING.
			try
            {
				// Taken before readInfo, so the age is measured from the moment the load started
				// rather than after the file was read.
				final long currentTime = System.currentTimeMillis();
				loader.readInfo(this, filename);
				// A cancelled loader leaves the status unchanged, so it stays LOADING, and null is
				// returned. A failed loader sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.isFailed())
                {
                    final long ageMillis = currentTime - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms before
                    // now, ageMillis is 3,600,000, which is in range, so the playlist loads as
                    // FRESH; a timestamp later than now gives a negative age and ends as STALE.
                    if(maxAgeMillis <= 0l || (ageMillis >= 0l && ageMillis <= maxAgeMillis))
                    {
                        // FRESH is set and AudioService is told only after load returns; an
                        // IOException from load skips both and ends in ERROR_LOADING.
                        p = (loader.load(this));
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                        return p;
                    }
                    // The playlist is too old or timestamped in the future, so nothing is loaded
                    // and the caller receives null with STALE.
                    setStatus(PlaylistStatus.STALE);
                }
                else if(loader.isFailed())
                { setStatus(PlaylistStatus.ERROR_LOADING); }
            }
			catch(final FileNotFoundException fnfe)
			{ setStatus(PlaylistStatus.NOT_FOUND); }
			catch(final IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		// Null here means cancellation, a failed or stale read, or a caught exception; the status
		// tells these cases apart.
		return p;
	}
	/**
	 * Gets the stored status for this service.<br>
	 */
	static PlaylistStatus loadStatus(final ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file is named after ACTION_PREFIX without its trailing dot, the same
		// name setStatus writes to, so the status can be read from any context. valueOf throws for
		// a string that is not a constant name; setStatus stores only name() values.
		final SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if((prefs != null) && prefs.contains("STATUS"))
		{ result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }
		return result;
	}
	/**
	 * Broadcast an error together with the current status.
	 */
	private void broadcastError(final String filename, final String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent by name, so callers set the error status before calling; the
		// filename and ID are added only when they are non-null.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if(filename != null)
		{ intent.putExtra(Radio65167_PlaylistManager.EXTRA_FILENAME, filename); }
		if(playlistID != null)
		{ intent.putExtra(EXTRA_PLAYLIST_ID, playlistID); }
		broadcaster.sendBroadcast(intent);
	}
	static void setLastPlaylist(final Playlist p)
	{ Radio65167_PlaylistManager.lastPlaylist = p; }
	/**
	 * Save the current playlist.<br>
	 */
	private void savePlaylist(final Playlist p, final String filename)
	{
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, and the loader is left untouched.
		if((p == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Replaces the current loader with one that wraps the playlist; onDestroy does not cancel
		// the loader while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(p);
		if(loader == null)
		{
			return;
		}
		try
		{
			// On success the method returns from inside the try; an IOException falls through to
			// the ERROR_SAVING path below.
			loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Radio65167_PlaylistManager.EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
			return;
		}
		catch (final IOException ioe)
		{ ioe.printStackTrace(); }
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Sets the current status for this service.<br>
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		this.status = newStatus;
		// Writes to the same preferences file that loadStatus reads. commit writes synchronously,
		// so the stored status is in place before the caller sends any broadcast that reports it.
		final SharedPreferences prefs = this.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
		}
	}
	static Playlist getLastPlaylist()
	{ return lastPlaylist; }
	/**
	 * @return true if the current status for this service is {@link PlaylistStatus#EXPANDING}.<br>
	 * @see #loadStatus(ContextWrapper)
	 */
	static boolean isExpanding(final ContextWrapper context)
	{ return loadStatus(context) == PlaylistStatus.EXPANDING; }
	/**
	 * @return true if the current status for this service is either {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.<br>
	 * @see #loadStatus(ContextWrapper)
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		// Reads the persisted status rather than a field, so it reflects the last status any
		// instance recorded, even one that has since stopped.
		final PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	/**
	 * @return true if the current status for this service is either {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.<br>
	 * @see #loadStatus(ContextWrapper)
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio65167_PlaylistManager()
	{ super("Radio65167_PlaylistManager"); }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	// Set here, before any intent is handled, because every broadcast in onHandleIntent,
    	// broadcastError and savePlaylist goes through it.
    	this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// The loader is stopped by setting its state field directly, while the expander is asked
    	// through cancel(); the loader is left alone while the status is SAVING.
    	if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
        {
            //Request that the loader stop
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
    	if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
        {
            //Request that the expander stop
            this.expander.cancel();
        }
		super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Runs on the main thread as each intent arrives, before IntentService queues it for the
        // worker, so a cancel reaches a load or expansion already in progress. The cancelled flag
        // stays set for the rest of this instance's life, and the cancel intent is still passed on
        // and ignored by onHandleIntent.
        if(intent != null)
        {
            final String action = intent.getAction();
            if(Radio65167_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(this.loader != null)
                { this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if(this.expander != null)
                { this.expander.cancel(); }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * @see IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            Playlist p = null;
                //<editor-fold defaultstate="collapsed" desc="ACTION_LOAD">
                if(Radio65167_PlaylistManager.ACTION_LOAD.equals(action))
                {
                    // LOADING is stored first so that isLoadingOrExpanding reports true while the
                    // worker reads the file.
                    this.setStatus(PlaylistStatus.LOADING);
                    final String filename = intent.getStringExtra(Radio65167_PlaylistManager.EXTRA_FILENAME);
                    // Without the extra, the maximum age is 24 hours: 24 × 60 × 60 × 1000 =
                    // 86,400,000 ms.
                    final long maxAgeMillis = intent.getLongExtra(Radio65167_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                    if((filename == null) || ("".equals(filename)))
                    {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over the result: even a playlist that did load
                    // is neither broadcast nor stored in lastPlaylist, though loadPlaylist has
                    // already passed it to AudioService.
                    if(this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if(p != null)
                    {
                        if(p != null)
                        {
                            final Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is updated only on this success path, and later expand
                            // and save requests depend on it.
                            lastPlaylist = p;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            intent2.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            this.broadcaster.sendBroadcast(intent2);
                        }
                    }
                    else
                    {
                        final Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent2.putExtra(Radio65167_PlaylistManager.EXTRA_STATUS, this.status.name());
                        intent2.putExtra(Radio65167_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(intent2);
                    }
                }
                //</editor-fold>
                //<editor-fold defaultstate="collapsed" desc="ACTION_EXPAND">
                else if(Radio65167_PlaylistManager.ACTION_EXPAND.equals(action))
                {
                    // Builds a new playlist from lastPlaylist plus tracks read from string-array
                    // resources whose IDs come in the intent extras.
                    this.setStatus(PlaylistStatus.EXPANDING);
                    final Playlist originalPlaylist = Radio65167_PlaylistManager.lastPlaylist;
                    int files_RES_ID = 0, titles_RES_ID = 0, descriptions_RES_ID = 0, trackTypes_RES_ID = 0;
                    String filename = null;
                    String lastPlaylistID = null;
                    boolean saveAfterExpanding = false;
                    if(originalPlaylist != null)
                    {
                        lastPlaylistID = originalPlaylist.id;
                        files_RES_ID = intent.getIntExtra(Radio65167_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                        titles_RES_ID = intent.getIntExtra(Radio65167_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                        descriptions_RES_ID = intent.getIntExtra(Radio65167_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                        trackTypes_RES_ID = intent.getIntExtra(Radio65167_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                        filename = intent.getStringExtra(Radio65167_PlaylistManager.EXTRA_FILENAME);
                        // Saving is requested only when the extra asks for it and the filename is
                        // not empty; a null filename still passes this test, and savePlaylist then
                        // reports ERROR_SAVING.
                        saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(Radio65167_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    }
                    else
                    {
                        // With no loaded playlist to expand, the broadcast carries ERROR_EXPANDING
                        // and neither a filename nor an ID.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }
                    // A cancel received before the work starts stops the request here and reports
                    // the original playlist's ID.
                    if(this.cancelled)
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if(originalPlaylist != null)
                    {
                        final Resources resources = this.getResources();
                        if(resources != null)
                        {
                            // The expanded playlist keeps the original ID, name, modes, owner
                            // and source, and only gains tracks.
                            this.expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if(this.expander != null)
                            {
                                // Each resource ID comes from the intent with 0 as its default;
                                // all four arrays go to addTracks together before the builder
                                // builds the playlist.
                                final String[] files = resources.getStringArray(files_RES_ID);
                                final String[] titles = resources.getStringArray(titles_RES_ID);
                                final String[] descriptions = resources.getStringArray(descriptions_RES_ID);
                                final String[] trackTypes = resources.getStringArray(trackTypes_RES_ID);
                                this.expander.shuffleMode = originalPlaylist.shuffleMode;
                                this.expander.repeatMode = originalPlaylist.repeatMode;
                                this.expander.ownerClassName = originalPlaylist.ownerClassName;
                                this.expander.source = originalPlaylist.source;
                                p = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrived during the expansion discards
                    // p and leaves lastPlaylist unchanged.
                    if(this.expander != null && this.expander.isCancelled())
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, lastPlaylistID);
                        return;
                    }
                    else if(p != null)
                    {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(p);
                        if(p != null)
                        {
                            final Intent intent2 = new Intent();
                            intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist before the optional
                            // save, so both savePlaylist and later SAVE requests work on it.
                            lastPlaylist = (p);
                            intent2.putExtra(Radio65167_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
                            this.broadcaster.sendBroadcast(intent2);
                        }
                        // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, with its own broadcast.
                        if(saveAfterExpanding) { this.savePlaylist(p, filename); }
                        return;
                    }
                    else
                    {
                        // Reached when p is still null, for example when getResources returned
                        // null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, lastPlaylistID);
                        return;
                    }
                }
                //</editor-fold>
                //<editor-fold defaultstate="collapsed" desc="ACTION_SAVE">
                else if(Radio65167_PlaylistManager.ACTION_SAVE.equals(action))
                {
                    this.setStatus(PlaylistStatus.SAVING);
                    final String filename = intent.getStringExtra(Radio65167_PlaylistManager.EXTRA_FILENAME);
                    // Saves whatever lastPlaylist holds; with no earlier load or expansion it is
                    // null and the save fails with ERROR_SAVING.
                    this.savePlaylist(Radio65167_PlaylistManager.lastPlaylist, filename);
                    return;
                }
                //</editor-fold>
                else if(Radio65167_PlaylistManager.ACTION_CANCEL.equals(action))
                { /* Nothing to do */ }
            }
    }
}
