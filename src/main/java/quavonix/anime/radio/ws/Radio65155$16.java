/*
 * Shows the track-info dialog once a TrackInfo lookup for one item answers: it removes dialog 3,
 * clears the pending task and item, fills Radio65155's trackInfo fields from the item and the
 * result, resets scrolling and shows dialog 2.
 */
package quavonix.anime.radio.ws;

final class Radio65155$16 implements TrackInfoListener {
    final Radio65155 radio;
    final AudioItem item;

    Radio65155$16(Radio65155 outer, AudioItem audioItem) {
        radio = outer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.trackInfoTaskRef = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings so the dialog still opens.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.trackInfoShowing = true;
        radio.showDialog(2);
    }
}
