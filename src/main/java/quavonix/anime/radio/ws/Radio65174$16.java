/*
 * Receives track info for one AudioItem and fills the Radio65174 track-info fields. It removes
 * dialog 3, clears the pending task and item, and uses the item's title and description. Artist,
 * album and year come from the result, or are blanked when it is null. It then resets the scroll
 * position and shows dialog 2.
 */
package quavonix.anime.radio.ws;

final class Radio65174$16 implements TrackInfoListener
{
	final Radio65174 radio;
	final AudioItem item;

	Radio65174$16(final Radio65174 radio1, final AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }
	/**
	 * @see TrackInfoListener#onTrackInfo(TrackInfo)
	 */
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.trackInfoTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
