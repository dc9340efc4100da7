/*
 * An IntentService that handles each intent in turn on its worker thread. onHandleIntent reads the
 * item, asset folder and sound type, and store copies the audio into shared storage and adds a
 * MediaStore row. The returned content Uri becomes the default for that type, and one local
 * broadcast reports the outcome.
 */
package quavonix.anime.radio.ws;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RINGTONE_TYPE, a
 * RingtoneManager.TYPE_*): copies it (an asset from assets/<AUDIO_FOLDER>/<file>, any other track
 * from its URL) to the shared sound folder of that type, enters it in MediaStore and makes it the
 * default. Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name is PREFIX plus a short name, and senders and receivers must
     * build them the same way.
     */
    private static final String PREFIX = "quavonix.anime.radio.ws.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // An intent without a type is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            Uri uri = store(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(PREFIX + "ERROR");
        }
        // Only receivers registered with LocalBroadcastManager in this process get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // TYPE_NOTIFICATION maps to Notifications and TYPE_ALARM to Alarms. Every other value,
        // TYPE_RINGTONE included, maps to Ringtones.
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the uri's last path segment, e.g. "songs/theme.mp3" gives "theme.mp3".
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Exactly one flag is true for the three known types. A type outside them sets none,
        // though the file still lands in Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();
        // The source is opened before any MediaStore row exists, so an unreadable source fails
        // without inserting anything.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
        try {
            File file = null;
            // On Q and later, MediaStore places the file from RELATIVE_PATH. Before that, the
            // absolute path goes in DATA and the file is written directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            else {
                file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder if it is missing.
                file.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // Drops an earlier row for the same path, so storing the same track again leaves
                // one entry.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{file.getAbsolutePath()});
            }
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A refused insert is turned into an IOException, so onHandleIntent broadcasts ERROR.
            if (uri == null)
                throw new IOException("MediaStore refused " + name);
            // From Android 10 on, shared storage is written through MediaStore.
            OutputStream out = (file != null) ? new FileOutputStream(file) : resolver.openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at end of stream, which ends the loop.
                while ((count = in.read(buffer)) > 0)
                    out.write(buffer, 0, count);
            } finally {
                // The output is closed even when a write fails, and the outer finally then closes
                // the input.
                out.close();
            }
            return uri;
        } finally {
            in.close();
        }
    }
}
