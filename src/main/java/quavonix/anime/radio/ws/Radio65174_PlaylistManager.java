/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Loading reads a file's
 * timestamp first, rejects a stale file, then loads it and hands it to AudioService. Expansion
 * builds a larger playlist around the current one from four string-array resources, and saving
 * writes a playlist to a named file. Progress is kept as a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it through the static status helpers.
 * Cancellation arrives on the main thread through onStartCommand and is checked between steps.
 */
package quavonix.anime.radio.ws;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.app.IntentService;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio65174_PlaylistManager extends IntentService {
	
	static final String ACTION_LOAD = "quavonix.anime.radio.ws.Radio65174.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "quavonix.anime.radio.ws.Radio65174.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "quavonix.anime.radio.ws.Radio65174.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "quavonix.anime.radio.ws.Radio65174.PlaylistManager.action.CANCEL";
	
	static final String BROADCAST_PLAYLIST_LOADED = "quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = "quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "quavonix.anime.radio.ws.Radio65174.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys used both ways: EXTRA_STATUS holds a PlaylistStatus name on NOT_LOADED and ERROR
	 * broadcasts, while EXTRA_FILENAME and EXTRA_PLAYLIST_ID identify the subject when it is
	 * known.
	 */
	static final String EXTRA_STATUS = "quavonix.anime.radio.ws.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILENAME = "quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * A max age of 0 or less turns off the staleness check in loadPlaylist; when a LOAD intent
	 * lacks this extra, one day is used.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String SHARED_PREF_FILE = "quavonix.anime.radio.ws.Radio65174.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * 86,400,000 milliseconds; the product stays within int range before it is widened to long.
	 */
	private static final long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;

	/**
	 * Static so it outlives a single service instance; load and expand replace it on success,
	 * expand and save read it, and the static accessors expose it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Mirrors the persisted status; broadcastError reads this field, so setStatus must run before
	 * each error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	public Radio65174_PlaylistManager() {
		super("Radio65174_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with max age 0, so loadPlaylist accepts the file whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio65174_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}
	
	/**
	 * Action and broadcast names all start with this prefix; the extra keys use a shorter one
	 * without the Radio65174 part.
	 */
	public static String getActionPrefix() {
		return "quavonix.anime.radio.ws.Radio65174.PlaylistManager.";
	}

	/**
	 * Returns the playlist, or null when the loader was cancelled or failed or the file is stale,
	 * missing or unreadable; every case but cancellation records why in the status. readInfo runs
	 * first so the timestamp can be judged before load reads the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				
				this.playlistFile.readInfo(this, filename);
				// A cancelled or failed loader yields no playlist; a failed one is reported as
				// ERROR_LOADING.
				if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
					if (this.playlistFile.isFailed())
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// a file older than maxAgeMillisecs, or dated in the future, is stale
				long age = now - this.playlistFile.timestamp;
				// Example: with max age 86,400,000 and timestamp 25 hours ago, age is 90,000,000,
				// so the file is STALE.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					this.setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = this.playlistFile.load(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent makes it
					// current and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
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
	 * Reads the status saved by setStatus from private preferences, so any component with a
	 * context can query it without a reference to the service; UNKNOWN when nothing has been
	 * saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_FILE, 0);
		if ((prefs != null) && prefs.contains(STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	/**
	 * Sends BROADCAST_ERROR with the current status name, adding filename and playlist id only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist under filename and broadcasts PLAYLIST_SAVED with that filename; a null
	 * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		this.playlistFile = new Playlist.PlaylistLoader(playlist);
		if (this.playlistFile == null)
			return;
		
		try {
			this.playlistFile.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
			
			// Returning here means the failure handling below runs only when save threw.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored value is on disk before the caller's next step,
	 * such as a broadcast, runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREF_FILE, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so a caller checking either one sees an
	 * expansion as busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, since every branch of onHandleIntent may
		// broadcast.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; otherwise a pending or running loader is marked
		// cancelled, and a pending or running expander is cancelled.
		if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) &&
				(this.playlistFile.isPending() || this.playlistFile.isRunning()))
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if ((this.playlistExpander != null) &&
				(this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
			this.playlistExpander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		Playlist playlist = null;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first so isLoading reports true while the file is read.
			this.setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
			if ((filename != null) && (!"".equals(filename)))
				playlist = loadPlaylist(filename, maxAge);
			else {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// A CANCEL that arrived during the load turns any result into CANCELLED_LOADING; the
			// expander check also catches an expansion cancelled earlier in this instance.
			if (this.cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled()) ||
					((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
				
			Intent responseIntent = null;
			// NOT_LOADED carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
			// receivers can tell why.
			if (playlist != null) {
				responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				currentPlaylist = playlist;
			} else {
				responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				responseIntent.putExtra(EXTRA_STATUS, this.status.name());
			}
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			responseIntent.putExtra(EXTRA_FILENAME, filename);
			if (playlist != null)
				responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(responseIntent);
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			// Needs a current playlist from an earlier load or setCurrentPlaylist; without one the
			// branch ends in ERROR_EXPANDING.
			this.setStatus(PlaylistStatus.EXPANDING);
			
			Playlist currPlist = currentPlaylist;
			if (currPlist == null) {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String currPlistId = currPlist.id;
			// Each of the four resource ids must name a string array; a missing extra defaults to
			// 0.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			boolean savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			String baseFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving; a null one does not, and savePlaylist then
			// reports ERROR_SAVING.
			if ("".equals(baseFilename))
				savePlaylist = false;
			
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlistId);
				return;
			}
			else if (currPlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The expanded playlist keeps the current one's id, name, source, shuffle
					// mode, repeat mode and owner class, and adds tracks from the four arrays.
					playlistExpander = new Playlist.PlaylistBuilder(currPlist.id, currPlist.name);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						playlistExpander.source = currPlist.source;
						playlistExpander.shuffleMode = currPlist.shuffleMode;
						playlistExpander.repeatMode = currPlist.repeatMode;
						playlistExpander.ownerClassName = currPlist.ownerClassName;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A CANCEL that arrived while tracks were being added discards the result.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currPlistId);
				return;
			}
			
			if (playlist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast and before the playlist becomes
				// current.
				AudioService.onPlaylistExpanded(playlist);
			} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currPlistId);
				return;
			}
			
			if (playlist != null) {
				Intent responseIntent = new Intent();
				responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(responseIntent);
			}
			
			// Saving comes after the EXPANDED broadcast, so receivers get that first and a
			// PLAYLIST_SAVED or error broadcast later.
			if (savePlaylist)
				this.savePlaylist(playlist, baseFilename);
			
			return;
		}
		
		if (ACTION_SAVE.equals(action)) {
			this.setStatus(PlaylistStatus.SAVING);
			// savePlaylist reads the shared current playlist; with none loaded it reports
			// ERROR_SAVING.
			Playlist currPlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			this.savePlaylist(currPlist, filename);
			return;
		}
		
		// The cancelling itself was done in onStartCommand; this queued copy only has to be
		// consumed.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL takes effect at once instead of waiting behind the
		// intent being handled; the intent is still passed on and queued.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistFile != null)
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.playlistExpander != null)
				this.playlistExpander.cancel();
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
