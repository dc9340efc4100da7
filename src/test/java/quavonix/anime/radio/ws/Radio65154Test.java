package quavonix.anime.radio.ws;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The Radio65154 screen opened from the launcher, with a loopback station of the test's own on
 * 127.0.0.1:18000, the address the screen's arrays name; the jobs all radio screens share come
 * from RadioScreenTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65154Test extends RadioScreenTestSupport<Radio65154> {
    public Radio65154Test() {
        super(Radio65154.class, Radio65154_PlaylistManager.class, R.string.Radio65154_activity_title,
                "metadataTask", "showingTrackInfo", new String[]{"Anime Hits", "Anime Classics", "Anime Mix"},
                new String[]{"anime54a", "anime54b", "anime54c"}, "Openings and endings, day and night.");
    }

    /** A playlist naming a third stream. */
    @Before
    public void setUp() {
        serve("/radio65154.pls", "[playlist]\nFile1=http://127.0.0.1:18000/anime54c\nTitle1=Anime Mix\nNumberOfEntries=1\n");
    }

    /** The failed fetch also toasts. */
    @Override
    @Test
    public void aStationWhoseInfoFailedIsNotAskedAgain() {
        super.aStationWhoseInfoFailedIsNotAskedAgain();
        assertEquals(screen.getString(R.string.error_unable_to_load_metadata), ShadowToast.getTextOfLatestToast());
    }
}
