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
		// fields. This one builds the dialog before filling the fields.
		radio.removeDialog(3);
		radio.finishTrackInfoLoading();
		radio.createTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
