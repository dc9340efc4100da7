package quavonix.anime.radio.ws;

/** Told of every state change of an item in an AudioCacheMap. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
