package quavonix.anime.radio.ws;

/**
 * Shows the info dialog with only the item's title and URL, as a null result does in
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
        	Radio65156.access$5300(radio);
        	Radio65156.access$5500(radio);
        	radio.infoTitle = item.title;
        	radio.infoArtist = "";
        	radio.infoAlbum = "";
        	radio.infoYear = "";
        	radio.infoComment = "";
        	radio.infoUrl = item.url;
        	Radio65156.access$5000(radio);
        	radio.trackInfoDialogShown = true;
        	radio.showDialog(2);
        }
}
