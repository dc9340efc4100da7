package quavonix.anime.radio.ws;

import static org.junit.Assert.*;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Radio65155 screen, opened from the launcher as a user opens it, with a loopback station
 * server of its own on the port the screen's arrays name (127.0.0.1:18000); the jobs all radio
 * screens share come from RadioScreenTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65155Test extends RadioScreenTestSupport<Radio65155> {
    public Radio65155Test() {
        super(Radio65155.class, Radio65155_PlaylistManager.class, R.string.Radio65155_activity_title,
                "trackInfoTaskRef", "trackInfoShowing", new String[]{"Station One", "Station Two", "Station Three"},
                new String[]{"station1", "station2", "station3"}, "Anime music around the clock.");
    }

    /** A playlist naming a third stream. */
    @Before
    public void setUp() {
        serve("/radio65155.pls", "[playlist]\nFile1=http://127.0.0.1:18000/station3\nTitle1=Station Three\nNumberOfEntries=1\n");
    }

    @Test
    public void trackInfoFailuresShowTheirAlerts() throws IOException {
        openOnAMissingAsset("Radio65155/radio_playlist_367304_271569_65155", "missing.mp3", "Jingle", "");

        contextMenuItem(0, R.string.audio_context_menu_track_info);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.track_info_asset_file_error, "missing.mp3"),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));

        // dialog 3 prepared with no track pending (as when it comes back after its fetch ended)
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.track_info_context_error),
                text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }
}
