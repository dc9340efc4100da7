package quavonix.anime.radio.ws;

/**
 * One entry of an AudioCacheMap: the cached file's name inside the cache directory, whether that
 * file is present (flagged), the item's state and its last stored progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean flagged;
    public CacheState state = CacheState.NONE;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
