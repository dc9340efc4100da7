/*
 * Called with the track info found for one audio item. It removes dialog 3, clears the radio's
 * pending task and track, fills the track info fields from the item and the info, resets the
 * scroll offset to 0 and shows dialog 2.
 */
package quavonix.anime.radio.ws;

final class Radio65161$16 implements TrackInfoListener
{
    Radio65161$16(Radio65161 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.item = audioItem;
    }

    final Radio65161 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        // A null info leaves artist, album and year empty, while the title and description still
        // come from the item.
        if (info != null)
        {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
