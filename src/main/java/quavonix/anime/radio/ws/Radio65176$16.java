/*
 * When a lookup finishes, fills this$0's track-info fields and shows dialog 2 after removing
 * dialog 3. Title and description come from val$item, while artist, album and year come from the
 * TrackInfo or become empty strings when it is null.
 */
package quavonix.anime.radio.ws;

final class Radio65176$16
    implements
        ITrackInfoListener
{
    final AudioItem val$item;

    final Radio65176 this$0;

    Radio65176$16(Radio65176 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Every field is assigned before the views refresh, so the dialog shows the new values.
        this$0.refreshTrackInfoViews();
        this$0.trackInfoShowing = true;
        this$0.stopTrackInfoAnimation();
        this$0.showDialog(2);
    }
}
