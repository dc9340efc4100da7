/*
 * Shows the track-info dialog for one AudioItem without any fetched details. It clears the pending
 * task and item, blanks the artist, album, year and shoutcast fields, keeps the item's title and
 * description, and shows dialog 2.
 */
package quavonix.anime.radio.ws;

final class Radio65174$17 implements Runnable
{
	final Radio65174 radio;
	final AudioItem item;

	Radio65174$17(final Radio65174 radio1, final AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
