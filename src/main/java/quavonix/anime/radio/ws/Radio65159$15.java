/*
 * When the download fails with code -1 or -3, the bad HTML is kept on the radio, and all other
 * codes are ignored. When the download succeeds, the result goes to showTrackInfo together with
 * the audio item captured at construction.
 */
package quavonix.anime.radio.ws;

final class Radio65159$15 implements StreamInfoTask.DownloadListener {
    final Radio65159 radio;
    final AudioItem audioItem;

    Radio65159$15(Radio65159 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadError(String badHtml, int errorCode) {
        switch (errorCode) {
            case -1:
            case -3:
                this.radio.lastBadHtml = badHtml;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadResult) {
        this.radio.showTrackInfo(this.audioItem, downloadResult);
    }
}
