/*
 * Shows the track-info dialog using only the audio item's own title and description. It closes
 * dialog 3, clears the pending lookup fields on the activity and blanks the artist, album, year
 * and shoutcast fields before showing dialog 2.
 */
package quavonix.anime.radio.ws;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem audioItem;
    final Radio65157 radio;

    ShowTrackInfoRunnable(Radio65157 radio, AudioItem audioitem) {
        this.radio = radio;
        audioItem = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = audioItem.title;
        // Blank strings replace any values left from an earlier lookup, because this path has no
        // metadata.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
