/*
 * Fills the activity's shared description fields from the item alone and opens the track info
 * dialog (dialog 2), after removing dialog 3.
 */
package quavonix.anime.radio.ws;

// ----------------------------------------------------------------------------
// Class
// ----------------------------------------------------------------------------

/** Shows the track info dialog with only the item's own title and description
 */
final class Audio535591$18 implements Runnable
{
    Audio535591$18(Audio535591 a, AudioItem i)
    {
        audio = a;
        item = i;
    }

    final Audio535591   audio;
    final AudioItem     item;

    @Override
    final public void run()
    {
        audio.removeDialog(3);
        audio.stopTitleBlink();
        audio.showRefreshAction();

        // Artist, album, year and shoutcast are cleared so dialog 2 shows no values left over from
        // an earlier track.
        audio.descriptionTitle       = item.title;
        audio.descriptionArtist      = "";
        audio.descriptionAlbum       = "";
        audio.descriptionYear        = "";
        audio.descriptionShoutcast   = "";
        audio.descriptionText = item.description;

        audio.refreshPlaylistAdapter();

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
// EOF
