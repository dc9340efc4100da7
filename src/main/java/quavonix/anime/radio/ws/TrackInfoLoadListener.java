/*
 * Receives the result of a track-info lookup and copies it onto the activity. The title and
 * description come from the audio item, and artist, album and year come from the TrackInfo. It
 * then closes dialog 3 and shows dialog 2, setting the same fields as ShowTrackInfoRunnable.
 */
package quavonix.anime.radio.ws;

final class TrackInfoLoadListener implements TrackInfoListener {
    final AudioItem audioItem;
    final Radio65157 radio;

    TrackInfoLoadListener(Radio65157 radio, AudioItem audioitem) {
        this.radio = radio;
        audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        // Clearing the task and the pending item marks the lookup as finished on the activity.
        radio.trackInfoTask = null;
        radio.pendingTrackInfoItem = null;
        radio.trackInfoTitle = audioItem.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            // A null result still opens the dialog, with blank metadata instead of values from an
            // earlier lookup.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.trackInfoScrollY = 0;
        // All fields are filled before dialog 2 is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
