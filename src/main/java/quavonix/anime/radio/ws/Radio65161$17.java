package quavonix.anime.radio.ws;

/**
 * Shows the dialog with only the item's own title and description. Here the dialog is prepared
 * before the fields are set, unlike in Radio65161$16.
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
        Radio65161.clearTrackInfo(radio);
        Radio65161.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio65161.resetTrackFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
