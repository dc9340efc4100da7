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
        // Every trackInfo field is set before showDialog(2) at the end, so the dialog opens with
        // this track's values.
        audio.removeDialog(3);
        audio.stopTitleBlink();
        
        // Title and description always come from the item, never from trackinfo.
        audio.trackInfoTitle       = item.title;
        
        // A null trackinfo blanks artist, album and year, so no values from an earlier track
        // remain.
        if (trackinfo != null)
        {
            audio.trackInfoArtist      = trackinfo.artist;
            audio.trackInfoAlbum       = trackinfo.album;
            audio.trackInfoYear        = trackinfo.year;
        }
        else
        {
            audio.trackInfoArtist      = "";
            audio.trackInfoAlbum       = "";
            audio.trackInfoYear        = "";
        }
        
        // The shoutcast field is cleared on both paths.
        audio.trackInfoShoutcast   = "";
        audio.trackInfoDescription = item.description;
        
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
