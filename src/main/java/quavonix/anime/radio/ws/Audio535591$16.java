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

    /** StreamInfoTask.DownloadListener method, keeps the text when the result code is -1 or -3
     *  @param httpdata Downloaded text
     *  @param result   Result code of the download
     */
    @Override final public void onResponse(final String httpdata, final int result)
    {
        // Result 0 leaves lastBadHtml unchanged, and -1 and -3 overwrite it with the downloaded
        // text. Any other code is ignored.
        switch (result)
        {
            case 0 :
                break;

            case -3 :
            case -1 :
                audio.lastBadHtml = httpdata;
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
    final public void onDownloaded(DownloadResult result)
    {
        // The download result is handed on together with the item this listener was built for.
        audio.showTrackInfo(item, result);
    }
}
// EOF
