package quavonix.anime.radio.ws;

// ----------------------------------------------------------------------------
// Class
// ----------------------------------------------------------------------------

/** StreamInfoTask.DownloadListener listener for download of track-info
 */
final class Audio535591$16 implements StreamInfoTask.DownloadListener
{
    // ------------------------------------------------------------------------
    // Implementation
    // ------------------------------------------------------------------------

    /** StreamInfoTask.DownloadListener method, keeps the text (the stream URL) when the result code is -1 or -3
     *  @param httpdata Downloaded text
     *  @param result   Result code of the download
     */
    @Override final public void onDownloadError(final String httpdata, final int result)
    {
        // Result 0 leaves lastBadDescriptionHtml unchanged, and -1 and -3 overwrite it with the downloaded
        // text. Any other code is ignored.
        switch (result)
        {
            case 0 :
                break;

            case -3 :
            case -1 :
                audio.lastBadDescriptionHtml = httpdata;
                break;
        }
    }
    
    final Audio535591   audio;
    final AudioItem     item;
    
    Audio535591$16(Audio535591 a, AudioItem i)
    {
        audio = a;
        item = i;
    }

    @Override
    final public void onDownloadComplete(DownloadResult result)
    {
        // The download result is handed on together with the item this listener was built for.
        audio.showTrackInfo(item, result);
    }
}
// EOF
