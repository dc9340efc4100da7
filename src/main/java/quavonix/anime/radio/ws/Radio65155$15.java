package quavonix.anime.radio.ws;

final class Radio65155$15 implements Downloader.DownloadListener {
    final Radio65155 radio;
    final AudioItem item;

    Radio65155$15(Radio65155 outer, AudioItem audioItem) {
        radio = outer;
        item = audioItem;
    }

    /**
     * Keeps the html for statuses -3 and -1 only; every other status is ignored.
     */
    @Override
    public final void onStatus(String html, int status) {
        switch (status) {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        }
    }

    @Override
    public final void onComplete(DownloadResult result) {
        // Completion goes back to the outer activity together with the item it was for.
        Radio65155.access$3100(radio, item, result);
    }
}
