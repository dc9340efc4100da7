/*
 * Download listener bound to one Radio65174 and one AudioItem. A completed download is passed with
 * the item to showTrackInfo. On failure, status codes -3 and -1 store the response body in
 * lastBadHtml, and any other code is ignored.
 */
package quavonix.anime.radio.ws;

final class Radio65174$15 implements StreamInfoTask.DownloadListener
{
	final Radio65174 radio;
	final AudioItem item;

	Radio65174$15(final Radio65174 radio1, final AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }
	/**
	 * @see StreamInfoTask.DownloadListener#onDownloadComplete(DownloadResult)
	 */
	@Override
	public final void onDownloadComplete(final DownloadResult result)
	{ radio.showTrackInfo(item, result); }
	/**
	 * Respond to a download failure.
	 */
	@Override
	public final void onDownloadError(final String responseData, final int statusCode)
	{
		switch(statusCode) {
			case -3: case -1:
				this.radio.lastBadHtml = responseData;
				break;
			
			default:
				break;
        }
	}
}
