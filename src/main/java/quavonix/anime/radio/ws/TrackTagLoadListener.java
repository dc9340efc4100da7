/*
 * Fills the Radio65167 track-info fields for one AudioItem from a TrackInfo result, clears the
 * pending request and shows dialog 2; the title and description always come from the item.
 */
package quavonix.anime.radio.ws;

final class TrackTagLoadListener implements TrackInfoListener {
	private final Radio65167 radio;
	private final AudioItem item;

	TrackTagLoadListener(Radio65167 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingInfoItem = null;
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
