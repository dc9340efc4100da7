package quavonix.anime.radio.ws;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Radio65175 screen, opened from the launcher as a user opens it, bound to the real
 * AudioService, with a loopback station of the test's own on the port the screen's arrays name
 * (127.0.0.1:18000); the jobs all radio screens share come from RadioScreenTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65175Test extends RadioScreenTestSupport<Radio65175> {
    public Radio65175Test() {
        super(Radio65175.class, Radio65175_PlaylistManager.class, R.string.Radio65175_activity_title,
                "trackInfoTask", "showingTrackInfo", new String[]{"Anime Openings", "Anime Endings", "Anime Three"},
                new String[]{"station1", "station2", "station3"}, "Opening themes around the clock.");
    }

    /** An m3u playlist naming a third stream. */
    @Before
    public void setUp() {
        serve("/radio65175.m3u", "#EXTM3U\n#EXTINF:-1,Anime Three\nhttp://127.0.0.1:18000/station3\n");
    }

    @Test
    public void trackInfoWithoutAPendingItemShowsTheErrorTitle() {
        assertTrackInfoWithoutAnItem(() -> {
            Dialog info = ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals(screen.getString(R.string.error_unable_to_get_track_info), text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(View.GONE, info.findViewById(R.id.description_text).getVisibility());
        });
    }
}
