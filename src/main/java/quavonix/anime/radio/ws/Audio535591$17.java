package quavonix.anime.radio.ws;

// ----------------------------------------------------------------------------
// Class
// ----------------------------------------------------------------------------

/** Track info listener, shows the received track info in a dialog
 */
final class Audio535591$17 implements TrackInfoListener
{
    // ------------------------------------------------------------------------
    // Implementation
    // ------------------------------------------------------------------------

    /** Track info listener method, called when TrackInfo data is available and to update GUI and show data
     */
    @Override final public void onTrackInfo(final TrackInfo trackinfo)
    {
        // Every description field is set before showDialog(2) at the end, so the dialog opens with
        // this track's values.
        audio.removeDialog(3);
        audio.stopTitleBlink();
        
        // Title and description always come from the item, never from trackinfo.
        audio.descriptionTitle       = item.title;
        
        // A null trackinfo blanks artist, album and year, so no values from an earlier track
        // remain.
        if (trackinfo != null)
        {
            audio.descriptionArtist      = trackinfo.artist;
            audio.descriptionAlbum       = trackinfo.album;
            audio.descriptionYear        = trackinfo.year;
        }
        else
        {
            audio.descriptionArtist      = "";
            audio.descriptionAlbum       = "";
            audio.descriptionYear        = "";
        }
        
        // The shoutcast field is cleared on both paths.
        audio.descriptionShoutcast   = "";
        audio.descriptionText = item.description;
        
        audio.refreshPlaylistAdapter();
        
        audio.showingTrackInfo = true;
        
        audio.showRefreshAction();

        audio.showDialog(2);
    }
    
    final Audio535591   audio;
    final AudioItem     item;
    
    Audio535591$17(Audio535591 a, AudioItem i)
    {
        audio = a;
        item = i;
    }
}
// EOF
