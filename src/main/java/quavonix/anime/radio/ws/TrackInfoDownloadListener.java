package quavonix.anime.radio.ws;

final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
    final AudioItem audioItem;
    final Radio65157 radio;

    TrackInfoDownloadListener(Radio65157 radio, AudioItem audioitem) {
        this.radio = radio;
        audioItem = audioitem;
    }

    @Override
    public final void onDownloadError(String s, int errorId) {
        // Only these two error ids store the message on the activity. Any other error leaves
        // lastBadHtml unchanged.
        if (errorId == -3 || errorId == -1) {
            radio.lastBadHtml = s;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult) {
        radio.showTrackInfo(audioItem, downloadresult);
    }
}
