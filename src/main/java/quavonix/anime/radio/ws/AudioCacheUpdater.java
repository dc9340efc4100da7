package quavonix.anime.radio.ws;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks extra.KEY as downloaded to extra.PATH in the cache file
 * extra.AUDIO_CACHE_FILENAME (a station that is not the active one), then answers with a SAVED or
 * ERROR broadcast carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as
 * a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"quavonix.anime.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra("quavonix.anime.radio.ws.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("quavonix.anime.radio.ws.extra.KEY");
        String path = intent.getStringExtra("quavonix.anime.radio.ws.extra.PATH");
        String result = "SAVED";

        try {
            // A map still registered for that file is updated too, so a later save keeps the mark.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }

            // The downloaded files of all stations share one directory, so the name is enough.
            map.setFileName(key, new File(path).getName());
            map.setLoaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        Intent reply = new Intent("quavonix.anime.radio.ws.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
