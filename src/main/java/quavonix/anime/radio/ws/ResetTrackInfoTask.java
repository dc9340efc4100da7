package quavonix.anime.radio.ws;

final class ResetTrackInfoTask implements Runnable {
	private final Radio65167 radio;
	private final AudioItem item;

	ResetTrackInfoTask(Radio65167 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override public final void run() {
		// Like a load with no track info: always blanks the artist, album, year and shoutcast
		// fields.
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
