/*
 * Shows dialog 2 for val$item with only its title and description, clearing artist, album, year
 * and shoutcast after removing dialog 3.
 */
package quavonix.anime.radio.ws;

final class Radio65176$17
    implements
        Runnable
{
    final AudioItem val$item;

    final Radio65176 this$0;

    Radio65176$17(Radio65176 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.stopTrackInfoAnimation();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The views refresh only after every field is assigned.
        this$0.refreshTrackInfoViews();
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }
}
