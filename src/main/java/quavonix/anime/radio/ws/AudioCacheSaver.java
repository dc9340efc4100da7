/*
 * Writes a registered cache map back to disk. onCreate puts the service in the foreground with the
 * shared cache notification before any intent is handled. onHandleIntent then looks the map up by
 * file name in AudioCacheService, writes it with save and broadcasts the outcome. save and
 * notification are static and are also used by AudioCacheUpdater. save writes the same JSON shape
 * that AudioCacheLoader.load reads back.
 */
package quavonix.anime.radio.ws;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map AudioCacheService registered under extra.FILENAME to that file in the app's
 * private files dir and answers with a SAVED or ERROR broadcast carrying FILENAME. Started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheUpdater posts under the same id, so the two services show one notification
        // rather than two.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        String result = "SAVED";

        try {
            // With no map registered under that name, getCacheMap gives null, and save turns it
            // into an IOException, so the reply is ERROR.
            save(this, filename, AudioCacheService.getCacheMap(filename));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // Unlike the loader's reply, this one carries only FILENAME, with no MERGE_AND_DELETE.
        Intent reply = new Intent("quavonix.anime.radio.ws.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // The notification of the foreground cache services, on AudioCacheService's channel.
    static Notification notification(Context context) {
        // setOnlyAlertOnce keeps later posts under the same id from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .build();
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        if (map == null) {
            throw new IOException("No cache map for " + filename);
        }

        JSONObject json = new JSONObject();

        // items is a ConcurrentHashMap, so other threads may change it during this loop without an
        // exception; the file gets whatever state the iterator sees.
        for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
            CacheItem item = entry.getValue();
            // One object per key, e.g.
            // {"<uri>":{"fileName":"x.mp3","flagged":true,"state":"DOWNLOADED","progress":100}}.
            json.put(entry.getKey(), new JSONObject()
                    .put("fileName", item.fileName)
                    .put("flagged", item.flagged)
                    .put("state", item.state.name())
                    .put("progress", item.progress));
        }

        // The JSON is fully built before the file is opened, so a JSONException leaves the old
        // file as it was; MODE_PRIVATE replaces the file's contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
