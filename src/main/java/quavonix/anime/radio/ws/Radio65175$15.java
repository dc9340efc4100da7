/*
 * Handles a page download for one item: error codes -3 and -1 store the uri in the owner's
 * lastBadHtml, and a finished download goes with the item to fetchTrackInfo.
 */
package quavonix.anime.radio.ws;

final class Radio65175$15 implements StreamInfoTask.DownloadListener {
	
	final Radio65175 owner;
	final AudioItem item;
	
	Radio65175$15(Radio65175 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String uri, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1))
			this.owner.lastBadHtml = uri;
	}

	@Override
	public final void onDownloadComplete(DownloadResult pageResult) {
		owner.fetchTrackInfo(item, pageResult);
	}

}
