/*
 * When track info arrives, removes dialog 3 and clears the pending task and item. It then fills
 * the radio's track info fields from the captured item and the result, and shows dialog 2.
 */
package quavonix.anime.radio.ws;

final class Radio65159$16 implements TrackInfoListener {
    final Radio65159 radio;
    final AudioItem audioItem;

    Radio65159$16(Radio65159 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.gettingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        // The scroll position is reset so each new dialog opens at the top.
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
