/*
 * Does what the TrackInfoListener in Radio65161$16 does when it receives null info, but as a
 * Runnable. It removes dialog 3, clears the pending task and track, blanks the artist, album, year
 * and shoutcast fields, resets the scroll offset and shows dialog 2.
 */
package quavonix.anime.radio.ws;

/**
 * Shows the dialog with only the item's own title and description.
 */
final class Radio65161$17 implements Runnable
{
    Radio65161$17(Radio65161 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.item = audioItem;
    }

    final Radio65161 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.pendingTask = null;
        radio.pendingTrack = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
