/*
 * Does the same as the track info listener given null info. It clears the pending task, shows the
 * item's title and description with empty artist, album, year and shoutcast fields, and opens
 * dialog 2.
 */
package quavonix.anime.radio.ws;

final class Radio65159$17 implements Runnable {
    final Radio65159 radio;
    final AudioItem audioItem;

    Radio65159$17(Radio65159 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.gettingTrackInfoItem = null;
        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
