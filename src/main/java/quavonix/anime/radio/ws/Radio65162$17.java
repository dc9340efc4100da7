/*
 * Fills the radio's track info from the AudioItem alone, blanking artist, album, year and
 * shoutcast. It then removes dialog 3 and shows dialog 2.
 */
package quavonix.anime.radio.ws;

final class Radio65162$17
	implements Runnable
{
	final AudioItem item;
	final Radio65162 radio;
	
	// Constructor
	
	Radio65162$17(final Radio65162 passedTC, final AudioItem passedItem)
	{
		this.radio = passedTC;
		this.item = passedItem;
	}
	
	// Runnable interface
		
	@Override
	public void run()
	{
		radio.removeDialog(3);
		Radio65162.access$5300(radio);
		// Unlike the TrackInfoListener path, access$5500 runs here before the fields are set and
		// before showingTrackInfo.
		Radio65162.access$5500(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio65162.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
