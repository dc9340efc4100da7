/*
 * Receives the result of a stream-info download for one audio item on behalf of Radio65155, and
 * passes a completed result to showTrackInfo together with that item.
 */
package quavonix.anime.radio.ws;

final class Radio65155$15 implements StreamInfoTask.DownloadListener {
    final Radio65155 radio;
    final AudioItem item;

    Radio65155$15(Radio65155 outer, AudioItem audioItem) {
        radio = outer;
        item = audioItem;
    }

    @Override
    public final void onDownloadError(String html, int status) {
        // Only statuses -3 and -1 keep the returned html; any other status is ignored.
        switch (status) {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        radio.showTrackInfo(item, result);
    }
}
