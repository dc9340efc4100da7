package quavonix.anime.radio.ws;

import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index of one cache file: CacheItems keyed by the item's address (URI). An item is
 * "loaded" when the map lists it and "in cache" when its file is flagged as present. The files
 * themselves live in one directory, set by AudioCacheService.onCreate.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String file, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    static String directory = "";

    // Read and written by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);

        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    // The other map's items replace same-keyed ones here.
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    public boolean isLoaded(String key) {
        return items.containsKey(key);
    }

    public void setLoaded(String key, boolean loaded) {
        obtain(key).flagged = loaded;
    }

    public boolean isInCache(String key) {
        return getItem(key).flagged;
    }

    // "" when the item has no file name yet.
    public String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    // Hash of the whole address plus the name it ends in, so two addresses ending in the same
    // name get different files.
    public String createFileName(String uri) {
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    public void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        obtain(key).state = status;

        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }
}
