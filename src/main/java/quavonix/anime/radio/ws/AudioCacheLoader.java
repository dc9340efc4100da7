/*
 * Loads one cache index file and publishes it to the rest of the app. onHandleIntent runs on the
 * IntentService worker thread and calls the static load. Only if load returns does it register the
 * map with AudioCacheService, so a failed read registers nothing. A reply broadcast follows in
 * every case. load is also called directly by AudioCacheUpdater, which reads a station's file
 * without going through this service. MERGE_AND_DELETE is never acted on here; it is only copied
 * back for the receiver.
 */
package quavonix.anime.radio.ws;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache file named by extra.FILENAME (app's private files dir) into an AudioCacheMap,
 * registers it with AudioCacheService and answers with a LOADED, FILE_NOT_FOUND or ERROR
 * broadcast echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "quavonix.anime.radio.ws.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "quavonix.anime.radio.ws.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        // The name is given to the worker thread IntentService creates; requests queue up and are
        // handled one at a time on it.
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";

        try {
            AudioCacheService.registerMap(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        // The result word ends the action, e.g.
        // "quavonix.anime.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND", so receivers
        // register one filter per outcome.
        Intent reply = new Intent("quavonix.anime.radio.ws.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // An absent flag is echoed as false.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    // The file is the JSON object AudioCacheSaver.save writes.
    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;

            // The whole file is gathered in memory before parsing; the loop ends when read reports
            // end of stream (-1).
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        }

        // Decoded as UTF-8 to match the bytes AudioCacheSaver.save writes; text that is not a JSON
        // object throws JSONException and the request answers ERROR.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);

        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value must be an object holding all four fields; a missing or mistyped one
            // throws JSONException and fails the whole load, not just that entry.
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = entry.getString("fileName");
            item.flagged = entry.getBoolean("flagged");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
            map.items.put(key, item);
        }

        return map;
    }
}
