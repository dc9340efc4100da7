package quavonix.anime.radio.ws;

/**
 * Listener bound to one audio item. It forwards a finished download together with that item.
 */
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
	 * @see StreamInfoTask.DownloadListener#onDownloadFinished(DownloadResult)
	 */
	@Override
	public final void onDownloadFinished(final DownloadResult result)
	{ Radio65174.access$3100(this.radio, item, result); }
	/**
	 * Respond to a download failure.
	 */
	@Override
	public final void onDownloadFailed(final String responseData, final int statusCode)
	{
		// Only codes -3 and -1 keep the response body in lastBadHtml. Every other code is ignored.
		switch(statusCode) {
			case -3: case -1:
				this.radio.lastBadHtml = responseData;
				break;
			
			default:
				break;
        }
	}
}
