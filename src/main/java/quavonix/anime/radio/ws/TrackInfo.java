package quavonix.anime.radio.ws;

/**
 * The tags of an audio file, as AssetInfoTask and MetadataTask read them. A tag the file lacks
 * is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
