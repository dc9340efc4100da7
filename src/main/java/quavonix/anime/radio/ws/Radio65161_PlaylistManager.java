/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist with full track lists taken from string-array resources,
 * and SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can poll it through readStatus and the is*
 * helpers. Results go out as local broadcasts whose actions start with getPrefix(). A loaded or
 * expanded playlist becomes the static currentPlaylist, which later EXPAND and SAVE jobs act on.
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

public class Radio65161_PlaylistManager
	extends IntentService
{
	/**
	 * Static so it outlives each service instance, since an IntentService is destroyed once its
	 * queue empties. LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
	 * reads and replaces these on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Mirrors the STATUS preference written by setStatus; broadcastError reports this field rather
	 * than the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader storage;
	
	public Radio65161_PlaylistManager()
	{
		super("Radio65161_PlaylistManager");
	}

	public static String getPrefix()
	{
		return "quavonix.anime.radio.ws.Radio65161.PlaylistManager.";
	}
	
	/**
	 * Reads the last status that setStatus stored, so callers need no running service; returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus passedStatus = PlaylistStatus.UNKNOWN;
		
		String prefsName = "quavonix.anime.radio.ws.Radio65161.PlaylistManager";
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, 0);
		
		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			passedStatus = PlaylistStatus.valueOf(statusName);
		}
			
		return (passedStatus);
	}
	
	static void setCurrentPlaylist(Playlist passedPlaylist) { currentPlaylist = passedPlaylist; }
	static Playlist getCurrentPlaylist() { return (currentPlaylist); }

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		
		// EXPANDING counts as loading here and as saving in isSaving, because an expand job can go
		// on to save its result.
		return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		
		return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
	}
	
	// Playlist loading
	
	static Intent createLoadIntent(Context packageContext, String passedFilename)
	{
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, packageContext, Radio65161_PlaylistManager.class);
		
		intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", passedFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so intents built here load
		// the file whatever its timestamp. An intent without this extra gets the one-day default
		// in onHandleIntent instead.
		intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return (intent);
	}
	
	/**
	 * Returns null when the loader is cancelled; then the status stays as the caller set it. It
	 * also returns null on a failed loader, a missing file, a read error or a stale file, each
	 * with its own status.
	 */
	private Playlist loadPlaylist(String passedFilename, long maxAge)
	{
		Playlist loadedPlaylist = null;
		
		storage = new Playlist.PlaylistLoader();
		if (storage == null) return (loadedPlaylist);
		
		try
		{	
			long now = System.currentTimeMillis();
			long fileMillis;
			long age;
			
			// readInfo fills in the timestamp before load is called, so a stale file is rejected
			// without loading it.
			storage.readInfo(this, passedFilename);
			
			if (!storage.isCancelled())
			{
				if (!storage.isFailed())
				{
					fileMillis = storage.timestamp;
					age = now - fileMillis;
					
					// Example: with maxAge 86400000 (one day), a file written 2 hours ago gives
					// age 7200000 and loads. A timestamp in the future gives a negative age and
					// counts as STALE.
					if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)))
					{
						loadedPlaylist = storage.load(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it as
						// currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return (loadedPlaylist);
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
		// During a save the loader is left running, so only a load is cut short here. A pending or
		// running builder is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if ((storage != null) && (storage.isPending() || storage.isRunning())) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * The broadcast carries the status field as it stands, so callers set the error status first.
	 * A null filename or playlist id is simply left out of the extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus passedStatus)
	{
		status = passedStatus;
		
		String prefsName = "quavonix.anime.radio.ws.Radio65161.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsName, 0);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS", passedStatus.name());
				editor.commit(); 
			}
		}
	}
	
	// Saving
	
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// A missing playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// ERROR broadcast.
		if ((playlistToSave == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		storage = new Playlist.PlaylistLoader(playlistToSave);
		if (storage == null) return;
		
		try
		{
			storage.save(this, filename);
			// The return after the broadcast keeps the error steps below for the IOException path
			// only.
			setStatus(PlaylistStatus.SAVED);
			
			final Intent broadcastIntent = new Intent();
			
			broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(broadcastIntent);
			
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Intent handling
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if ((getPrefix() + "action.LOAD").equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME");
			// When the extra is absent, files older than one day (86400000 ms) count as stale.
			long timeStampMaxAge = intent.getLongExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", (24L * 60L * 60L * 1000L));
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist loadedPlaylist = loadPlaylist(filename, timeStampMaxAge);
			// A cancel from onStartCommand can arrive while loadPlaylist runs, which then leaves
			// the status at LOADING. This check turns that into CANCELLED_LOADING.
			if ((cancelled) || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The STATUS extra tells apart STALE, NOT_FOUND and ERROR_LOADING.
			if (loadedPlaylist == null)
			{
				final Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				
				return;
			}
			
			if (loadedPlaylist != null)
			{
				final Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is set before the broadcast goes out, so a receiver that calls
				// getCurrentPlaylist gets the new playlist.
				currentPlaylist = loadedPlaylist;
				broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
				broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			
			return;
		}
		else if ((getPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expanding works on the playlist left by an earlier LOAD or EXPAND; without one the
			// job fails with ERROR_EXPANDING.
			final Playlist abbreviatedPlaylist = currentPlaylist;
			if (abbreviatedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistId = abbreviatedPlaylist.id;
			final int filesResId = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, so with the flag set savePlaylist is still called
			// and reports ERROR_SAVING. An empty filename turns saving off.
			final boolean savePlaylistAfterExpanding = 
				((!"".equals(filename)) && (intent.getBooleanExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
			
			Playlist expandedPlaylist = null;
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, abbreviatedPlaylist.id);
				return;
			}
			else
			{
				Resources resources = getResources();
				if (resources != null)
				{
					// The builder keeps the id, name, source, shuffle and repeat modes and owner
					// of the short playlist. Its tracks come from four parallel string arrays
					// named by the resource-id extras.
					expander = new Playlist.PlaylistBuilder(abbreviatedPlaylist.id, abbreviatedPlaylist.name);
					if (expander != null)
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						final Playlist.PlaylistBuilder builder = expander;
						builder.source = abbreviatedPlaylist.source;
						builder.shuffleMode = abbreviatedPlaylist.shuffleMode;
						builder.repeatMode = abbreviatedPlaylist.repeatMode;
						builder.ownerClassName = abbreviatedPlaylist.ownerClassName;
						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel that arrives while the builder runs wins over any playlist it built, so
			// nothing is broadcast as expanded.
			if ((expander != null) && (expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (expandedPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService receives the expanded playlist before it becomes currentPlaylist
				// and is broadcast.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null)
				{
					final Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				
				// Saving happens after the EXPANDED broadcast, so the status moves on to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (savePlaylistAfterExpanding)
				{
					savePlaylist(expandedPlaylist, filename);
				}
				
				return;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
			return;
		}
		else if ((getPrefix() + "action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// SAVE always writes currentPlaylist; the intent supplies only the filename.
			final Playlist playlistToSave = currentPlaylist;
			final String filename = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlistToSave, filename);
		}
		else if ((getPrefix() + "action.CANCEL").equals(action))
		{
			// The cancel work was already done in onStartCommand, so the queued copy has nothing
			// left to do.
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, not after the jobs queued
			// before it. This lets it flag the job now running on the worker thread. The intent is
			// still passed to super and queued.
			if ((getPrefix() + "action.CANCEL").equals(action))
			{
				this.cancelled = true;
				if (storage != null) storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		return (super.onStartCommand(intent, flags, startId));
	}
}
