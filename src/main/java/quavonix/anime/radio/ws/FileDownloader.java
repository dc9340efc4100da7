/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * to listeners in the app through LocalBroadcastManager. onHandleIntent reads the source URI,
 * target path and options from the intent extras. downloadFile holds a Wi-Fi lock while
 * FileUpDownloader streams the data, and a ProgressReporter turns its progress callbacks into
 * PROGRESS broadcasts. Cancel intents are handled in onStartCommand on the main thread. That sets
 * the shared cancelled flags, which the worker checks on the next progress callback and again
 * after the download returns.
 */
package quavonix.anime.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "quavonix.anime.radio.ws.FileDownloader.action.CANCEL";
	public static final String BROADCAST_PREFIX = "quavonix.anime.radio.ws.FileDownloader.broadcast.";
	public static final String ACTION_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
	public static final String ACTION_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
	public static final String ACTION_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String ACTION_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
	public static final String EXTRA_FROM_URI = "quavonix.anime.radio.ws.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "quavonix.anime.radio.ws.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "quavonix.anime.radio.ws.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "quavonix.anime.radio.ws.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "quavonix.anime.radio.ws.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "quavonix.anime.radio.ws.extra.ERROR_MESSAGE";
	public static final String EXTRA_TIMESTAMP = "quavonix.anime.radio.ws.extra.TIMESTAMP";
	public static final String EXTRA_PROGRESS_BYTES = "quavonix.anime.radio.ws.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "quavonix.anime.radio.ws.extra.TOTAL_BYTES";
	/**
	 * URI of the download in progress. It is written on the worker thread and read by
	 * onStartCommand on the main thread, so it is volatile.
	 */
	private volatile String fromUri;
	/**
	 * Timestamp of the current request, or 0 when the intent carried none; 0 turns off the
	 * stale-cancel check in onStartCommand.
	 */
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;
	ProgressReporter progressListener;
	/**
	 * Set by a matching cancel or by onDestroy. ProgressReporter ORs it into its own flag on each
	 * callback.
	 */
	private volatile boolean cancelled;

	/**
	 * Connects FileUpDownloader's progress callbacks for one download to PROGRESS broadcasts and
	 * reports back whether the download has been cancelled.
	 */
	private final class ProgressReporter implements FileUpDownloader.ProgressCallback {
		private String uri;
		private long totalBytes;
		volatile boolean cancelled;
		private Intent originalIntent;

		ProgressReporter(String uri, Intent originalIntent) {
			this.uri = uri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		/**
		 * For a 100 MiB file, 5% is 5 MiB; for a 10 MiB file, 5% is 0.5 MiB, so the 2 MiB floor
		 * applies. Before setTotalBytes is called, totalBytes is 0 and the step is 2 MiB.
		 */
		@Override
		public final int getProgressStep() {
			// 5% of the total size, but at least 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// The service flag is ORed in and never cleared here, so once this becomes true it
			// stays true. After that no more progress is broadcast and true is returned on each
			// call.
			cancelled |= FileDownloader.this.cancelled;
			if (!cancelled) {
				broadcastProgress(uri, progressBytes, totalBytes, originalIntent);
			}

			return cancelled;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null) {
			return null;
		}

		File file = new File(toPath);

		// If a directory was passed as toPath, append a name based on the URL.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);

			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			file = new File(file, filename);
		}

		// If the file already exists and we're not allowed to overwrite it, just exit.
		if (!overwrite && file.exists()) {
			return file;
		}

		// The Wi-Fi lock keeps the radio from sleeping during a long transfer.
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (lock != null) {
				// With reference counting off, the single release in the finally block frees the
				// lock.
				lock.setReferenceCounted(false);

				try {
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String toPathFinal;

			try {
				toPathFinal = file.getAbsolutePath();

				broadcastDownloading(fromUri, toPathFinal, originalIntent);

				// Kept in a field so that onStartCommand and onDestroy can mark it cancelled from
				// the main thread. It gets its own copy of the request intent, whose extras go
				// into each progress broadcast.
				progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
				FileUpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), originalIntent);
				return null;
			}
		} finally {
			// Runs on every exit from the try block, including the IOException return and any
			// thrown exception.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}

		return file;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			intent.putExtras(originalIntent);
		}

		intent.putExtra(EXTRA_FROM_URI, fromUri);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this manager, and onCreate runs before any intent is
		// delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags makes a running download stop at its next progress callback once the
		// service is being destroyed.
		cancelled = true;
		
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel request was handled in onStartCommand; it is queued here only to be counted.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}

		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an existing file is replaced unless the caller passes
		// false.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// cancelled is checked before file, so a cancelled run reports CANCELLED even if
		// downloadFile returned a file.
		if (cancelled) {
			// Download was interrupted
			broadcastCancelled(fromUri, intent);
			return;
		}

		// A null file here means downloadFile already broadcast ERROR.
		if (file != null) {
			broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handle cancel request.
		if (intent != null) {
			String action = intent.getAction();
			
			if (action != null && action.equals(ACTION_CANCEL)) {
				// A cancel request without a URI cancels whatever is being downloaded.
				String intentFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Ignore a cancel request that is older than the current download.
				// Otherwise a delayed cancel for a previous download could kill this current one.
				long t = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				boolean timesMatch = true;

				// A cancel stamped 100 against a download stamped 200 is stale and ignored. If
				// either stamp is 0, the check is skipped and the cancel counts.
				if (t != 0 && timestamp != 0 && t < timestamp) {
					timesMatch = false;
				}

				// A null URI cancels whatever is running and an empty URI never matches. Any other
				// URI must equal the current one, and its stamp must not be stale.
				if (intentFromUri == null || (intentFromUri.length() > 0 && intentFromUri.equals(fromUri) && timesMatch)) {
					// Cancel this download.
					cancelled = true;
					
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					
					broadcastCancelled(fromUri, intent);
					// Called with no start id, stopSelf asks the service to stop even if other
					// requests are still queued.
					stopSelf();
				}
			}
		}
		
		// Cancel intents are queued here too, which is why onHandleIntent returns at once for
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}

		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(intent);
	}
}
