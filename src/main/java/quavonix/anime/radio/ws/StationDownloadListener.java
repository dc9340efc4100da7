/*
 * Receives StreamInfoTask download results for one AudioItem: a finished download goes to
 * Radio65167.showTrackInfo, and error types -3 and -1 record the track source in lastBadHtml.
 */
package quavonix.anime.radio.ws;

final class StationDownloadListener implements StreamInfoTask.DownloadListener {
	private final Radio65167 radio;
	private final AudioItem item;

	StationDownloadListener(Radio65167 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String trackSource, int type) {
		// Other error types are ignored.
		switch(type) {
			case -3:
				// Fall through
			case -1:
				radio.lastBadHtml = trackSource;
				break;
		}
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		radio.showTrackInfo(item, result);
	}
}
