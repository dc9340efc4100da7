/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles cancel requests on the main thread in onStartCommand. Each step records a
 * PlaylistStatus through setStatus, which also persists it to shared preferences so other
 * components can poll it with readStatus and the is... helpers without a service instance. Results
 * go out as local broadcasts whose actions start with the action prefix. The static
 * currentPlaylist links the steps: a successful load or expand replaces it, expand builds on it,
 * and save writes it out, so an expand only works after some playlist has been loaded or set.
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

public class Radio65155_PlaylistManager extends IntentService {
	/**
	 * Status is stored under PREF_STATUS as the enum constant's name, so readStatus can turn it
	 * back with valueOf.
	 */
	private static final String PREFS_NAME = "quavonix.anime.radio.ws.Radio65155.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_PREFIX = "quavonix.anime.radio.ws.Radio65155.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These suffixes are appended to getActionPrefix(), so receivers must match the prefix plus,
	 * for example, "broadcast.ERROR".
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_ERROR = "broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

	private static final String EXTRA_PREFIX = "quavonix.anime.radio.ws.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and can be read through getCurrentPlaylist
	 * between requests.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcaster;

	public Radio65155_PlaylistManager() {
		super("Radio65155_PlaylistManager");
	}

	/**
	 * The zero maximum age turns off the staleness check; a load intent that lacks this extra gets
	 * the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context,
						Radio65155_PlaylistManager.class);

		intent.putExtra(
				EXTRA_FILENAME, filename);

		// A maximum age of zero disables the staleness check.
		//
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
						0L);

		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Loads a playlist.
	 * 
	 * @return
	 *         The loaded playlist or <code>null</code> if the playlist could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stale, missing and unreadable playlists return null with status STALE, NOT_FOUND or
		// ERROR_LOADING. A cancelled store returns null and leaves the status unchanged; a failed
		// one sets ERROR_LOADING.
		Playlist playlist = null;
		// A fresh loader replaces any earlier one, and this is the object that onStartCommand and
		// onDestroy mark as cancelled.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			// Read saved info, if any, about the playlist store.
			//
			try {
				final long currentTime = System.currentTimeMillis();

				playlistStore.readInfo(this,
						filename);

				if (playlistStore.isCancelled() || playlistStore.isFailed()) {
					if (playlistStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// Example: a timestamp 1,000 ms before now with maxAgeMillis 86,400,000 gives age
				// 1,000, which is in range and so is loaded as FRESH.
				final long ageInMillis = currentTime
						- playlistStore.timestamp;

				// A negative age means the stored timestamp is later than now, which counts as
				// stale whenever a limit is set.
				if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					
					return null;
				}

				playlist = playlistStore.load(this);

				setStatus(PlaylistStatus.FRESH);
				
				// AudioService receives the playlist before onHandleIntent stores it in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(
						PREFS_NAME,
								MODE_PRIVATE);

		if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * The current status field goes into EXTRA_STATUS so receivers can tell which kind of failure
	 * happened; filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_ERROR);
		broadcastIntent
				.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME,
							filename);
		}

		if (playlistId != null) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID,
							playlistId);
		}

		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the instance field, so they reflect the last
	 * setStatus from any instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		 broadcaster = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so an in-progress save is not marked cancelled
		// when the service stops.
		if (!(status == PlaylistStatus.SAVING) && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistBuilder != null
				&& (playlistBuilder.isPending() || playlistBuilder
						.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
								EXTRA_FILENAME);

				// Default to a one-day cache when no maximum age is given.
				//
				final long maxAgeMillis = intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
										86400000L);
				final Playlist loadedPlaylist;

// A missing or empty filename fails at once and loadPlaylist is never called.
if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
} else {
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

				// The cancel flag, the loader's state, or a cancelled builder left by an earlier
				// expand on this instance each turn the result into CANCELLED_LOADING, checked
				// before a null result is treated as a plain failure.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist == null) {
					// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so the receiver learns why nothing was loaded.
					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_NOT_LOADED);

					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());

					broadcastIntent
							.putExtra(EXTRA_FILENAME,
									filename);

					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					// Loading succeeded; broadcast loaded playlist's ID.
					//
					if (loadedPlaylist != null) {
						final Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_LOADED);

						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast so that a receiver calling getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = loadedPlaylist;

						broadcastIntent
								.putExtra(EXTRA_FILENAME,
										filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);

						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion builds on currentPlaylist, so a playlist must already be loaded or
				// set; otherwise the final else reports ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					final String basePlaylistId = basePlaylist.id;
					Playlist expandedPlaylist = null;

					// A resource id that is absent from the intent defaults to 0.
					final int filesResId = intent
							.getIntExtra(
									EXTRA_FILES_RES_ID,
											0);
					final int titlesResId = intent
							.getIntExtra(
									EXTRA_TITLES_RES_ID,
											0);
					final int descriptionsResId = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
											0);
					final int trackTypesResId = intent
							.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
											0);
					String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// Saving happens only when the flag is set and the filename is not empty; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
											false);

					// The early return skips the status checks below, so a request that is already
					// cancelled does no resource work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the base playlist's id and name, copies its
								// source, shuffle, repeat and owner settings, and appends tracks
								// from the four parallel resource arrays.
								playlistBuilder = new Playlist.PlaylistBuilder(
										basePlaylist.id,
												basePlaylist.name);
								if (playlistBuilder != null) {
									final String[] files = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									playlistBuilder.source = basePlaylist.source;
									playlistBuilder.shuffleMode = basePlaylist.shuffleMode;
									playlistBuilder.repeatMode = basePlaylist.repeatMode;
									playlistBuilder.ownerClassName = basePlaylist.ownerClassName;

									expandedPlaylist = playlistBuilder.addTracks(files,
													titles, descriptions,
													trackTypes)
											.build();
								}
							}
						}
					}

					// The builder may have been cancelled during build by onStartCommand or
					// onDestroy, so this is checked before its output is used.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This call receives the expanded playlist; currentPlaylist is replaced
						// only after it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Expanding succeeded; broadcast expanded playlist's ID.
						//
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_EXPANDED);

							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast so receivers reading
							// getCurrentPlaylist see the expanded list.
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra(
											EXTRA_PLAYLIST_ID,
													expandedPlaylist.id);

							broadcaster
									.sendBroadcast(broadcastIntent);
						}

						// The save runs on the same worker thread after the EXPANDED broadcast, so
						// SAVING and SAVED follow EXPANDED.
						if (saveAfterExpanding) {
							this.savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; it saves whatever currentPlaylist holds
				// when this request is reached in the queue.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * This runs on the main thread as each start request arrives, so a cancel can reach work that
	 * onHandleIntent is already doing. The cancelled flag is never reset, so any request this
	 * instance handles afterward takes the cancelled branches. The cancel intent still goes to
	 * super and is queued, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are acted on here, before they reach the work queue.
		//
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}

				// Stopping leads to onDestroy, which cancels any loader or builder that is still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null || filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// The new loader replaces playlistStore, and onDestroy will not cancel it while the
			// status is SAVING.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore != null) {
				try {
					playlistStore.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(getActionPrefix() + BROADCAST_ACTION_PLAYLIST_SAVED);

					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);

					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException ioe) {
					ioe.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field feeds EXTRA_STATUS in broadcasts, and the preference copy serves readStatus;
	 * commit writes synchronously, so the stored value is current when this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(PREF_STATUS,
						status.name());
				editor.commit();
			}
		}
	}
}
