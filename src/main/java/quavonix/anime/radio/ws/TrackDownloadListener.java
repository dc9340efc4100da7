/*
 * Hands a finished download to the radio so it shows the item's track info dialog; on error codes
 * -3 or -1 it keeps the error text in lastBadHtml.
 */
package quavonix.anime.radio.ws;

final class TrackDownloadListener implements StreamInfoTask.DownloadListener {
	final Radio65156 radio;
	final AudioItem item;
	
	TrackDownloadListener(Radio65156 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onDownloadError(String puboffer, int puberror) {
		 if (puberror == -3 || puberror == -1) {
			 radio.lastBadHtml = puboffer;
         }
    }

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		radio.showTrackInfoDialog(item, result);
	}
}
