package quavonix.anime.radio.ws;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The Radio65174 screen, opened from the launcher as a user opens it, bound to the real
 * AudioService, with a loopback station of the test's own on the port the screen's arrays name
 * (127.0.0.1:18000); the jobs all radio screens share come from RadioScreenTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65174Test extends RadioScreenTestSupport<Radio65174> {
    public Radio65174Test() {
        super(Radio65174.class, Radio65174_PlaylistManager.class, R.string.Radio65174_activity_title,
                "trackInfoTask", "showingTrackInfo", new String[]{"Anime Hits", "Anime Lounge", "Anime Three"},
                new String[]{"station1", "station2", "station3"}, "Opening and ending themes.");
    }

    /** A playlist naming a third stream. */
    @Before
    public void setUp() {
        serve("/radio65174.pls", "[playlist]\nFile1=http://127.0.0.1:18000/station3\nTitle1=Anime Three\nNumberOfEntries=1\n");
    }

    @Test
    public void trackInfoWithoutASelectedItemToastsTheError() {
        assertTrackInfoWithoutAnItem(() -> assertEquals(screen.getString(R.string.track_info_not_currently_available),
                ShadowToast.getTextOfLatestToast()));
    }
}
