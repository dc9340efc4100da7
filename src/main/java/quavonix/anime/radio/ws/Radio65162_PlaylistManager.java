/*
 * A background IntentService that loads, expands and saves playlists one request at a time on its
 * worker thread. It keeps the current playlist in the static sharedPlaylist and its progress as a
 * PlaylistStatus in private SharedPreferences, so other components can query it through the static
 * status methods. LOAD reads a file through Playlist.PlaylistLoader, EXPAND builds a larger
 * playlist from sharedPlaylist plus string-array resources through Playlist.PlaylistBuilder, and
 * SAVE writes sharedPlaylist to a file. Each outcome is announced with a local broadcast whose
 * action starts with BROADCAST_PREFIX. CANCEL is handled in onStartCommand as soon as it arrives:
 * it sets flags and cancels the loader or builder, and the worker checks these between steps.
 */
package quavonix.anime.radio.ws;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio65162_PlaylistManager extends IntentService {

	/**
	 * Prefix for the action strings; with its trailing dot removed it is also the name of the
	 * SharedPreferences file that holds STATUS.
	 */
	private static final String ACTION_PREFIX = "quavonix.anime.radio.ws.Radio65162.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
	 * set it stays set for the life of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Held in fields so that onStartCommand and onDestroy can cancel whichever operation the
	 * worker is running.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;

	private LocalBroadcastManager broadcaster;

	@SuppressWarnings("unused")
	public Radio65162_PlaylistManager() {
		super("Radio65162_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent whose max age of 0 makes loadPlaylist skip the staleness check, whereas
	 * a LOAD intent without that extra gets one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio65162_PlaylistManager.class);
		intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the file's info first to get its timestamp, then loads the full playlist only if it is
	 * not stale. Returns null when the file is stale, failed or missing, leaving STALE,
	 * ERROR_LOADING or NOT_FOUND in status; on cancellation it returns null and leaves the status
	 * unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist playlist = null;
			PlaylistStatus status;
			try {
				// Taken before readInfo so that the time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				loader.readInfo(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// With maxAge of one day (86,400,000 ms), a file loaded 90,000,000 ms ago is
					// stale. A negative age, where timestamp is later than now, is also treated as
					// stale.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.load(this);
					setStatus(PlaylistStatus.FRESH);
					// Runs before onHandleIntent publishes the playlist through sharedPlaylist and
					// the broadcast.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			catch (FileNotFoundException ignored) {
				// Only the local status is set here; the field and the preferences are updated
				// once by setStatus below.
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(status);
			return playlist;
		}
		return null;
	}

	/**
	 * Reads the persisted status, so callers outside the service see the last state even when no
	 * instance is running; returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// valueOf needs the stored text to be a PlaylistStatus name, which is what setStatus
			// writes.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Reports the status field, so callers must call setStatus first; the filename and playlist id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from save each end in
	 * ERROR_SAVING and an error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED with
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader in the field; onDestroy's check for SAVING is what keeps this
			// write from being cancelled.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@SuppressLint("ApplySharedPref")
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before the next
				// broadcast goes out and any getStatus call sees it.
				editor.commit();
			}
		}
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only a pending or running load is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; a value of 0 or less disables the
				// age check in loadPlaylist.
				long maxAge = intent.getLongExtra("quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Allow background loading to cancel further processing
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						// Checked after loadPlaylist returns, so a cancel that arrives mid-load
						// discards even a successfully loaded playlist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver that calls getSharedPlaylist gets
							// the new playlist.
							sharedPlaylist = playlist;
							broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status names the reason the load ended, for example STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Taken once, so the builder works from the playlist that was current at the start
				// of the request.
				Playlist baseListing = sharedPlaylist;
				if (baseListing != null) {
					// The four ids name string arrays in resources, and their contents are passed
					// together to addTracks; each extra defaults to 0 when absent.
					int filesResId = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filenameAfterSaving = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty test here, and savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filenameAfterSaving) && intent.getBooleanExtra("quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;

					// Allow background expanding to cancel further processing
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseListing.id);
						return;
					} else if (baseListing != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(baseListing.id, baseListing.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The builder's constructor takes only the id and name, so these
								// playback settings are copied over explicitly.
								expander.shuffleMode = baseListing.shuffleMode;
								expander.repeatMode = baseListing.repeatMode;
								expander.source = baseListing.source;
								expander.ownerClassName = baseListing.ownerClassName;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Allow background expanding to cancel further processing
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseListing.id);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Saving comes after the expansion is published, so SAVING and then SAVED
						// or ERROR_SAVING replace EXPANDED as the stored status.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filenameAfterSaving);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseListing.id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME");
				// Saves whatever sharedPlaylist holds; a null playlist yields ERROR_SAVING.
				Playlist playlist = sharedPlaylist;
				savePlaylist(playlist, filename);
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// onStartCommand always handles cancels prior to placing requests in the queue
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still queued by super.onStartCommand below, and
				// onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
