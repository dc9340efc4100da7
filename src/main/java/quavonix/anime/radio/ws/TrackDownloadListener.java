package quavonix.anime.radio.ws;

final class TrackDownloadListener implements TrackDownloader.Listener {
	final Radio65156 radio;
	final AudioItem item;
	
	TrackDownloadListener(Radio65156 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStatus(String puboffer, int puberror) {
		 // Only codes -3 and -1 keep the message on the radio; other status codes are ignored.
		 if (puberror == -3 || puberror == -1) {
			 radio.downloadErrorMessage = puboffer;
         }
    }

	@Override
	public final void onDownloaded(DownloadResult result) {
		Radio65156.access$3100(radio, item, result);
	}
}
