/*
 * Takes the track info for one AudioItem and fills the radio's trackInfo fields with it. It uses
 * empty strings for artist, album and year when the info is null, then removes dialog 3 and shows
 * dialog 2.
 */
package quavonix.anime.radio.ws;

final class Radio65162$16
	implements TrackInfoListener
{
	final AudioItem item;
	final Radio65162 radio;
	
	// Constructor
	
	Radio65162$16(final Radio65162 passedTC, final AudioItem passedItem)
	{
		this.radio = passedTC;
		this.item = passedItem;
	}
	
	// TrackInfoListener interface
	
	@Override
	public void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio65162.access$5300(radio);
		// The title and description always come from the item, never from trackInfo.
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio65162.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio65162.access$5500(radio);
		radio.showDialog(2);
	}
}
