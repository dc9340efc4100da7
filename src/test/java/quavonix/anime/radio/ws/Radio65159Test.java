package quavonix.anime.radio.ws;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The Radio65159 screen, opened from the launcher as a user opens it, bound to the real
 * AudioService, with a loopback station of the test's own on the port the screen's arrays name
 * (127.0.0.1:18000); the jobs all radio screens share come from RadioScreenTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65159Test extends RadioScreenTestSupport<Radio65159> {
    public Radio65159Test() {
        super(Radio65159.class, Radio65159_PlaylistManager.class, R.string.Radio65159_activity_title,
                "trackInfoTask", "showingTrackInfo", new String[]{"Anime Beat", "Anime Chill", "Anime Three"},
                new String[]{"station1", "station2", "station3"}, "Upbeat openings all day.");
    }

    /** A playlist naming a third stream. */
    @Before
    public void setUp() {
        serve("/radio65159.pls", "[playlist]\nFile1=http://127.0.0.1:18000/station3\nTitle1=Anime Three\nNumberOfEntries=1\n");
    }

    @Test
    public void trackInfoWithoutASelectedItemToastsTheError() {
        assertTrackInfoWithoutAnItem(() -> assertEquals(screen.getString(R.string.error_could_not_get_selected_item),
                ShadowToast.getTextOfLatestToast()));
    }
}
