package quavonix.anime.radio.ws;

/**
 * A null trackInfo blanks artist, album and year. The comment is always blank, and title and URL
 * come from the item.
 */
final class TrackInfoListenerImpl implements TrackInfoListener {
	final Radio65156 radio;
	final AudioItem item;
	
	TrackInfoListenerImpl(final Radio65156 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio65156.access$5300(radio);
		radio.infoTitle = item.title;
		
		if (trackInfo != null) {
			radio.infoArtist = trackInfo.artist;
			radio.infoAlbum = trackInfo.album;
			radio.infoYear = trackInfo.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		
		radio.infoComment = "";
		radio.infoUrl = item.url;
		Radio65156.access$5000(radio);
		radio.trackInfoDialogShown = true;
		Radio65156.access$5500(radio);
		radio.showDialog(2);
	}
}
