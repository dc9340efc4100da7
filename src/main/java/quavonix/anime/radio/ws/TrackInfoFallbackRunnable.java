package quavonix.anime.radio.ws;

/**
 * Shows the info dialog with only the item's title and description, as a null result does in
 * TrackInfoListenerImpl.
 */
final class TrackInfoFallbackRunnable implements Runnable {
		final Radio65156 radio;
		final AudioItem item;
		
		TrackInfoFallbackRunnable(final Radio65156 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}
		
        @Override
        public final void run() {
        	radio.removeDialog(3);
        	radio.trackInfoTask = null;
        	radio.gettingTrackInfo = null;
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
