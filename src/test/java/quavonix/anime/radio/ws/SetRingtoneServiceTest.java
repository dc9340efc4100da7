/*
 * Drives SetRingtoneService the way a screen starts it and judges the outcome by the local
 * broadcasts it sends. setUp records the action of each broadcast under the service's prefix, in
 * arrival order. setSound builds the start intent with an asset track, its folder and a ringtone
 * type, then drains the service's own looper and the main looper, so both the work and the
 * delivery are done before any assertion runs. One test checks that a present asset is copied byte
 * for byte into a media-store row that becomes the default ringtone; the other checks that a
 * missing asset gives an error and leaves the default alarm unset.
 */
package quavonix.anime.radio.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and broadcast action is this prefix plus a name; if it does not match the
     * service's own, nothing is recorded and the broadcasts.get(0) calls throw.
     */
    private static final String PREFIX = "quavonix.anime.radio.ws.SetRingtoneService.";
    /**
     * The asset folder the track lives in; the first test also opens tone_a.wav from it to get the
     * bytes the copy must match.
     */
    private static final String FOLDER = "Audio535591/playlist_367304_271569_535591";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Only the two outcome actions are listened for, so broadcasts.get(0) is the service's
        // verdict on the one start.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Registered on the LocalBroadcastManager instance, so only broadcasts sent through that
        // same manager are recorded.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as a screen does and runs it to its broadcast. */
    private void setSound(String file, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Tone A", "", AudioItem.TrackType.ASSET));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1).get();
        // The service's work is queued on the looper held in its mServiceLooper field, so that
        // looper must be idled before the main looper. Idling the main looper afterwards delivers
        // the broadcast queued on the main thread.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setsAnAssetAsTheRingtone() throws Exception {
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // The shadow resolver's next insert then gets the row URI ending in /1 that is built on
        // the next line.
        resolver.setNextDatabaseIdForInserts(0);
        Uri expected = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Writes the service opens on that row URI land in copy, which is later compared with the
        // asset's bytes.
        resolver.registerOutputStream(expected, copy);

        setSound("tone_a.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0));
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        // The service's first insert must carry IS_RINGTONE set to true.
        assertTrue(resolver.getInsertStatements().get(0).getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        InputStream asset = context.getAssets().open(FOLDER + "/tone_a.wav");
        ByteArrayOutputStream original = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Reads the whole asset in 8 KB chunks until read reports no more bytes.
        while ((count = asset.read(buffer)) > 0)
            original.write(buffer, 0, count);
        assertArrayEquals(original.toByteArray(), copy.toByteArray());
    }

    @Test
    public void missingTrackBroadcastsError() {
        setSound("missing.wav", RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "ERROR", broadcasts.get(0));
        // With no file to copy, no default alarm URI is ever set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
