package quavonix.anime.radio.ws;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Radio65157 screen, opened from the launcher as a user opens it, with a loopback station of
 * the test's own on the port the screen's arrays name (127.0.0.1:18000); the jobs all radio
 * screens share come from RadioScreenTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65157Test extends RadioScreenTestSupport<Radio65157> {
    public Radio65157Test() {
        super(Radio65157.class, Radio65157_PlaylistManager.class, R.string.Radio65157_activity_title,
                "trackInfoTask", "showingTrackInfo", new String[]{"Anime FM", "Anime Nights", "Anime Three"},
                new String[]{"station1", "station2", "station3"}, "Openings, endings and insert songs.");
    }

    /** A playlist naming a third stream. */
    @Before
    public void setUp() {
        serve("/radio65157.pls", "[playlist]\nFile1=http://127.0.0.1:18000/station3\nTitle1=Anime Three\nNumberOfEntries=1\n");
    }
}
