package quavonix.anime.radio.ws;

/**
 * A live station's statistics, read by StreamInfoTask from the server's SHOUTcast v1 status page
 * (/7.html: "current,status,peak,max,unique,bitrate,song title"). A status of 0 means offline.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /**
     * The shared "no statistics" result, handed over when the page could not be read; callers
     * compare it by identity.
     */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** The title the station is playing, "" when it sends none. */
    public String getSongTitle() {
        return songTitle;
    }
}
