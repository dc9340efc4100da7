/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time. It reports progress by persisting a status to SharedPreferences and sending local
 * broadcasts. LOAD reads a playlist file, rejects it if it is older than the allowed age, and
 * publishes it as the static currentPlaylist. EXPAND builds a new playlist from currentPlaylist's
 * settings plus four string-array resources, publishes it the same way and can then save it. SAVE
 * writes currentPlaylist under a filename. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the work and cancels the loader or builder that onHandleIntent is using.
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

public class Radio65175_PlaylistManager extends IntentService {
    
	/**
	 * Last status set by this instance. It is written on the worker thread and read in onDestroy
	 * on the main thread, hence volatile, and it mirrors the value that setStatus persists.
	 */
	private volatile PlaylistStatus status;
	/**
	 * The loader and builder in use are kept in fields so that onStartCommand and onDestroy, on
	 * the main thread, can cancel them while onHandleIntent is running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent before the queued work reaches it. It is only ever assigned true, so
	 * it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single intent and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; EXPAND and SAVE both act on it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
    public Radio65175_PlaylistManager() {
        super("Radio65175_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Retrieve the prefix of this service's actions and broadcasts.
     * @return Action prefix
     */
    public static String getActionPrefix() {
    	return "quavonix.anime.radio.ws.Radio65175.PlaylistManager.";
    }
    
    /**
     * Create an Intent that can be sent to start loading a playlist.
     * @param context Context
     * @param name Filename of playlist
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String name) {
        Intent i = new Intent(
        		getActionPrefix() + "action.LOAD", 
        		null, 
        		context, 
        		Radio65175_PlaylistManager.class
        		);
        i.putExtra(
        		"quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", 
        		name
        		);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load
        // the file however old it is.
        i.putExtra(
        		"quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        		0L
        		);
        
        return i;
    }

	/**
	 * Reads the playlist header first, checks its age against max_age, and only then loads the
	 * full playlist. It returns null on cancel, failure, staleness or a missing file, leaving the
	 * matching status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String name, long max_age) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader == null)
			return playlist;
		
		try {
			long now = System.currentTimeMillis();
			
			playlistLoader.readInfo(this, name);
			
			// On cancel here the method returns null without setting a new status, and the caller
			// reports the cancellation. A failure sets ERROR_LOADING before returning null.
			if (playlistLoader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				return playlist;
			
			long age = now - playlistLoader.timestamp;
			
			// Example: with max_age 86400000 and a timestamp two days old, age is 172800000, which
			// is over the limit, so the status is STALE. A negative age, from a timestamp later
			// than now, is also STALE.
			if (max_age > 0 && (age < 0 || age > max_age)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = playlistLoader.load(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends the LOADED broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, a null or empty name, or an IOException from save leaves success false.
	 * That ends in ERROR_SAVING plus an ERROR broadcast carrying the name.
	 */
	private void savePlaylist(Playlist playlist, String name) {
		boolean success = false;
		
		if (playlist != null) {
			if (name != null && !"".equals(name)) {
				setStatus(PlaylistStatus.SAVING);
				
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				
				if (playlistLoader != null) {
					try {
						playlistLoader.save(this, name);
						success = true;
						setStatus(PlaylistStatus.SAVED);
						
						Intent notify_intent = new Intent();
						notify_intent.setAction(
								getActionPrefix() + "broadcast.PLAYLIST_SAVED"
								);
						notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
						notify_intent.putExtra(
								"quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", 
								name
								);
						broadcastManager.sendBroadcast(notify_intent);
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
				else {
					return;
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(name, null);
		}
	}
	
	private void broadcastError(String name, String id) {
		Intent notify_intent = new Intent();
		notify_intent.setAction(
				getActionPrefix() + "broadcast.ERROR"
				);
		notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
		notify_intent.putExtra(
				"quavonix.anime.radio.ws.PlaylistManager.extra.STATUS", 
				status.name()
				);
		if (name != null)
			notify_intent.putExtra(
					"quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", 
					name
					);
		if (id != null)
			notify_intent.putExtra(
					"quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", 
					id
					);
		broadcastManager.sendBroadcast(notify_intent);
	}
	
	/**
	 * commit() writes synchronously, so readStatus in other components sees the new value once
	 * this returns. Mode 0 is MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(
				"quavonix.anime.radio.ws.Radio65175.PlaylistManager", 
				0
				);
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
	 * Gives UNKNOWN when no status was stored. valueOf throws if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"quavonix.anime.radio.ws.Radio65175.PlaylistManager", 
				0
				);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
					);
		return status;
    }
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These helpers go through the persisted status, so any component with a context can check
	 * progress without reaching the service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone during a save, so a save in progress is not cut short. The
		// expander is cancelled whenever it is running or pending.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}
		}
		
		// CANCEL is still passed on and queued, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.LOAD").equals(action))
		    	{ setStatus(PlaylistStatus.LOADING);
				String name = intent.getStringExtra(
						"quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME"
						);
				// Defaults to one day
		    	long max_age = intent.getLongExtra(
		    			"quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 
		    			86400000L);
		    	
		    	// A missing or empty filename fails at once with ERROR_LOADING, before any loader
		    	// is created.
		    	if (name == null || "".equals(name))
		    		{ setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(name, null);
		    		return; }
		    	
				Playlist loaded_playlist = loadPlaylist(name, max_age);
				
				if (cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled()))
					{ setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(name, null);
					return; }
				
				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (loaded_playlist == null)
					{Intent notify_intent = new Intent();
					notify_intent.setAction(
							getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"
							);
					notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
					notify_intent.putExtra(
							"quavonix.anime.radio.ws.PlaylistManager.extra.STATUS", 
							status.name()
							);
					notify_intent.putExtra(
							"quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", 
							name
							);
					broadcastManager.sendBroadcast(notify_intent);
					return;
					}
				
				if (loaded_playlist != null)
					{Intent notify_intent = new Intent();
					notify_intent.setAction(
							getActionPrefix() + "broadcast.PLAYLIST_LOADED"
							);
					notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, so a failed load keeps the
					// previous playlist.
					currentPlaylist = loaded_playlist;
					notify_intent.putExtra(
							"quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", 
							name
							);
					notify_intent.putExtra(
							"quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", 
							loaded_playlist.id
							);
					broadcastManager.sendBroadcast(notify_intent);
					}
				return; }
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
		    	{ setStatus(PlaylistStatus.EXPANDING);
		    	
		    	Playlist playlist = currentPlaylist;
				
				if (playlist == null)
					{ setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    		return; }
				
				// The id is read up front so the cancel and error broadcasts after the build can
				// still name the source playlist.
				String id = playlist.id;
				boolean is_autosave_enabled = false;
				
				// All four resource-id extras are needed for the build; any that is missing reads
				// as 0.
				int files_id = intent.getIntExtra(
						"quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID", 
						0
						);
				int titles_id = intent.getIntExtra(
						"quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 
						0
						);
				int desc_id = intent.getIntExtra(
						"quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
						0
						);
				int types_id = intent.getIntExtra(
						"quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
						0
						);
				
		        String name = intent.getStringExtra(
		        		"quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME"
		        		);
		        // A null name passes this test, so an autosave with no filename runs savePlaylist
		        // and ends in ERROR_SAVING.
		        if (!"".equals(name) &&
		        		intent.getBooleanExtra(
		        				"quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
		        				false
		        				))
		        	is_autosave_enabled = true;
		        
		        Playlist expanded = null;
		        
		        if (cancelled)
		        	{ setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlist.id);
		        	return; }
		        else if (playlist != null)
		        	{ Resources resources = getResources();
		        	
		        	if (resources != null)
		        		{ playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
		        		
		        		if (playlistExpander != null)
		        			{ String[] files = resources.getStringArray(files_id);
		        			String[] titles = resources.getStringArray(titles_id);
		        			String[] descriptions = resources.getStringArray(desc_id);
		        			String[] types = resources.getStringArray(types_id);
		        			
		        			Playlist.PlaylistBuilder expander = playlistExpander;
		        			// The source playlist's modes, source and owner are carried into the expander.
		        			// The tracks come from the arrays.
		        			expander.shuffleMode = playlist.shuffleMode;
		        			expander.source = playlist.source;
		        			expander.repeatMode = playlist.repeatMode;
		        			expander.ownerClassName = playlist.ownerClassName;
		        			
		        			// addTracks returns the builder, so the arrays feed straight into
		        			// build(). A null result is reported below as ERROR_EXPANDING.
		        			expanded = expander.
		        					addTracks(files, titles, descriptions, types).
		        					build(); }
		        		}
		        	}
				
				// Cancellation is checked before the null result, so a cancelled build reports
				// CANCELLED_EXPANDING even when build returned null.
				if (playlistExpander != null && playlistExpander.isCancelled())
					{ setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return; }
				
				if (expanded == null)
					{ setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return; }
				
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, before currentPlaylist is replaced.
				AudioService.onPlaylistExpanded(expanded);
	
				if (expanded != null)
					{Intent notify_intent = new Intent();
					notify_intent.setAction(
							getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"
							);
					notify_intent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded;
					// Only the playlist id is sent; unlike the LOADED broadcast, this one carries
					// no filename.
					notify_intent.putExtra(
							"quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", 
							expanded.id
							);
					broadcastManager.sendBroadcast(notify_intent);
					}
				
				// Autosave runs after the EXPANDED broadcast, so listeners see the expansion
				// before SAVED or ERROR_SAVING.
				if (is_autosave_enabled)
					savePlaylist(expanded, name);
				
				return; }
			else if ((getActionPrefix() + "action.SAVE").equals(action))
    			{ setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(
								"quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME"
								)
						);
				return;
				}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
				{}
		}
	}

}
