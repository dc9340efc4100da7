/*
 * Listens to a download for one AudioItem on behalf of a Radio65162: a finished result goes to
 * showTrackInfo, and for response status -3 or -1 the HTML is kept in lastBadHtml.
 */
package quavonix.anime.radio.ws;

final class Radio65162$15
	implements Downloader.DownloadListener
{
	final AudioItem item;
	final Radio65162 radio;
	
	// Constructor
	
	Radio65162$15(final Radio65162 passedTC, final AudioItem passedItem)
	{
		this.radio = passedTC;
		this.item = passedItem;
	}
	
	// DownloadListener interface
	
	@Override
	public void onDownloaded(final DownloadResult result) { radio.showTrackInfo(item, result); }
	
	@Override
	public void onResponse(final String html, final int status)
	{
		switch (status)
		{
			case (-3):
			case (-1):
			{
				radio.lastBadHtml = html; 
				
				break;
			}
			
			default: break;
		}
	}
}
