/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action is getActionPrefix() plus a
 * "broadcast." suffix. Each status change goes through setStatus, which keeps it in a field and
 * also writes its name to shared preferences, so readStatus and the is... helpers can query it
 * from any Context. The static currentPlaylist links the actions: a successful load or expand
 * replaces it, save and expand read it, and setCurrentPlaylist lets other code seed it. A cancel
 * intent is handled on the calling thread in onStartCommand, which flags the loader and builder
 * that the worker may be using.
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

public class Radio65154_PlaylistManager extends IntentService {

	/**
	 * Load, expand and save are dispatched in onHandleIntent; cancel is caught earlier, in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "quavonix.anime.radio.ws.Radio65154.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "quavonix.anime.radio.ws.Radio65154.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "quavonix.anime.radio.ws.Radio65154.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "quavonix.anime.radio.ws.Radio65154.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys shared by request intents and result broadcasts; FILENAME, STATUS and PLAYLIST_ID
	 * also appear on outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "quavonix.anime.radio.ws.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "quavonix.anime.radio.ws.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "quavonix.anime.radio.ws.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "quavonix.anime.radio.ws.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "quavonix.anime.radio.ws.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "quavonix.anime.radio.ws.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "quavonix.anime.radio.ws.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "quavonix.anime.radio.ws.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "quavonix.anime.radio.ws.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError sends its name, so callers set it first.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist	currentPlaylist;

	/**
	 * Set by onStartCommand on the main thread and checked by the worker between steps, hence
	 * volatile.
	 */
	private volatile boolean					cancelled;
	private LocalBroadcastManager	broadcaster;
	/**
	 * Holds whichever loader the worker created last, for reading or for saving; onStartCommand
	 * and onDestroy mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader	playlistStore;
	private volatile Playlist.PlaylistBuilder	playlistExpander;

	public Radio65154_PlaylistManager() {
		super("Radio65154_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the staleness test in loadPlaylist, so this intent loads the file
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Radio65154_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Receivers must match broadcast actions built as this prefix plus a suffix such as
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "quavonix.anime.radio.ws.Radio65154.PlaylistManager.";
	}

	/**
	 * Returns the playlist only when the info reads cleanly and is fresh enough; otherwise it
	 * returns null with the reason in status (STALE, NOT_FOUND or ERROR_LOADING). A cancelled
	 * loader returns null without touching status, and onHandleIntent detects it through
	 * isCancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		try {
			if (playlistStore != null) {
				long now = System.currentTimeMillis();
				// readInfo runs first so the timestamp can be checked before the full load is
				// called.
				playlistStore.readInfo(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					// If we have set a cutoff time and the playlist returned is too old, then fail
					long ageMillis = now - playlistStore.timestamp;
					// Example: maxAgeMillis 86,400,000 and a timestamp two days old give ageMillis
					// 172,800,000, so STALE; a timestamp in the future makes ageMillis negative
					// and is STALE too; maxAgeMillis 0 skips both tests.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.load(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears about the playlist before onHandleIntent sends any
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses playlistStore for writing, which is why the SAVING status is tested
		// here.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			/*
			 * If the loader is still busy when the service stops, cancel it.
			 * But don't do anything if we are in the middle of saving a playlist.
			 */
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to 86,400,000 ms, so playlists older than 24 hours
				// count as stale; createLoadIntent passes 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked after loading, so a cancel that arrives during the read still ends
					// as CANCELLED_LOADING rather than a loaded broadcast.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// A loader or builder marked cancelled also counts as a cancellation, even
						// when the cancelled field is unset.
						if ((playlistStore == null || !playlistStore.isCancelled())
								&& (playlistExpander == null || !playlistExpander
										.isCancelled())) {
							if (playlist != null) {
								if (playlist != null) {
									Intent pi = new Intent();
									pi.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_LOADED");
									pi.addCategory(Intent.CATEGORY_DEFAULT);
									// Replaced only on success, so a failed load keeps the
									// previous playlist.
									currentPlaylist = playlist;
									pi.putExtra(
											EXTRA_FILENAME,
											filename);
									pi.putExtra(
											EXTRA_PLAYLIST_ID,
											playlist.id);
									broadcaster.sendBroadcast(pi);
								}
							} else {
								// The STATUS extra carries the status loadPlaylist left, such as
								// STALE or NOT_FOUND.
								Intent pi = new Intent();
								pi.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_NOT_LOADED");
								pi.addCategory(Intent.CATEGORY_DEFAULT);
								pi.putExtra(
										EXTRA_STATUS,
										status.name());
								pi.putExtra(
										EXTRA_FILENAME,
										filename);
								broadcaster.sendBroadcast(pi);
							}

						}
						else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
				} else {
					// A missing or empty filename is an error before any file is touched.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion rebuilds the current playlist; with none set it fails with
				// ERROR_EXPANDING and no id.
				Playlist oldPlaylist = Radio65154_PlaylistManager.currentPlaylist;
				Playlist newPlaylist = null;
				String oldPlaylistId = null;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
					// Missing resource ids default to 0, which getStringArray cannot resolve and
					// answers with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty test, so the save is attempted and
					// savePlaylist reports ERROR_SAVING; an empty filename skips saving.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The builder keeps the old id and name, and the lines below copy
								// source, shuffle, repeat and owner, so the expanded playlist
								// takes the old one's place under the same id.
								playlistExpander = new Playlist.PlaylistBuilder(
										oldPlaylist.id,
										oldPlaylist.name);
								if (playlistExpander != null) {
									// The four arrays go to addTracks together, so their entries
									// are matched by index.
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descResId);
									final String[] types = resources.getStringArray(typesResId);

									Playlist.PlaylistBuilder builder = playlistExpander;
									builder.source = oldPlaylist.source;
									builder.shuffleMode = oldPlaylist.shuffleMode;
									builder.repeatMode = oldPlaylist.repeatMode;
									builder.ownerClassName = oldPlaylist.ownerClassName;
									newPlaylist = builder.
											addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// Checked after building, so a cancel arriving from onStartCommand mid-build
					// wins over the result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(newPlaylist);

						if (newPlaylist != null) {
							Intent pi = new Intent();
							pi.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							pi.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							pi.putExtra(
									EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcaster.sendBroadcast(pi);
						}
						// Saving follows the EXPANDED broadcast, so receivers see the expansion
						// before PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static currentPlaylist; with none set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio65154_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Writes through a new loader built from the playlist, then sends PLAYLIST_SAVED; a null
	 * playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING with
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared field, so a cancel from onStartCommand also reaches this saving
			// loader.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent pi = new Intent();
				pi.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_SAVED");
				pi.addCategory(Intent.CATEGORY_DEFAULT);
				pi.putExtra(
						EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(pi);
				// Returning here keeps the success path away from the ERROR_SAVING code below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Filename and id are added only when non-null, so receivers may get either, both or neither;
	 * STATUS is always present.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent pi = new Intent();
		pi.setAction(getActionPrefix() + "broadcast.ERROR");
		pi.addCategory(Intent.CATEGORY_DEFAULT);
		pi.putExtra(
				EXTRA_STATUS, status.name());
		if (filename != null) {
			pi.putExtra(
					EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			pi.putExtra(
					EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(pi);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every branch of onHandleIntent may
		// broadcast.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore
					.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The cancel intent is still passed to super and queued, but onHandleIntent has no
				// branch for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(
				"quavonix.anime.radio.ws.Radio65154.PlaylistManager",
				0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				"quavonix.anime.radio.ws.Radio65154.PlaylistManager", 0);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the stored status rather than the field, so they work from any Context without a
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
}
