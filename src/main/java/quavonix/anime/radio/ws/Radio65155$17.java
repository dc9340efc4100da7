/*
 * Opens the same track-info dialog as the TrackInfo listener but without lookup data: dialog 3 is
 * removed, artist, album, year and shoutcast are blank, and only the item's own title and
 * description show in dialog 2.
 */
package quavonix.anime.radio.ws;

final class Radio65155$17 implements Runnable {
    final Radio65155 radio;
    final AudioItem item;

    Radio65155$17(Radio65155 outer, AudioItem audioItem) {
        radio = outer;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTaskRef = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
