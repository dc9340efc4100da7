package quavonix.anime.radio.ws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Radio65156 screen, opened from the launcher as a user opens it, with the player service bound
 * and a loopback station of the test's own on the address the screen's arrays name (127.0.0.1:18000);
 * the jobs all radio screens share come from RadioScreenTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65156Test extends RadioScreenTestSupport<Radio65156> {
    public Radio65156Test() {
        super(Radio65156.class, Radio65156_PlaylistManager.class, R.string.Radio65156_activity_title,
                "trackInfoTask", "showingTrackInfo", new String[]{"Anime Beats", "Anime Ballads", "Anime Jazz"},
                new String[]{"anime56a", "anime56b", "anime56c"}, "Upbeat openings all day.");
    }

    /** A playlist naming a third stream. */
    @Before
    public void setUp() {
        serve("/radio65156.pls", "[playlist]\nFile1=" + STATION + "anime56c\nTitle1=Anime Jazz\nNumberOfEntries=1\n");
    }

    /** The screen plays its first station by itself, so Share names it. */
    @Override
    protected String shareWhenOpened() {
        return screen.getString(R.string.listening_to, "Anime Beats") + " " + STATION + "anime56a";
    }

    @Test
    public void freshLaunchPlaysTheFirstStation() {
        openFromLauncher();
        assertPlaysByItself("Anime Beats");
    }

    @Test
    public void trackInfoFailuresShowTheirToasts() throws IOException {
        openOnAMissingAsset("Radio65156/radio_playlist_367304_271569_65156", "missing.mp3", "Jingle", "");

        String review = "\n\n" + screen.getString(R.string.activity_review_url);
        contextMenuItem(0, R.string.audio_context_menu_track_info);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.track_info_no_file, "Radio65156/radio_playlist_367304_271569_65156/missing.mp3") + review,
                ShadowToast.getTextOfLatestToast());
        // the progress dialog is removed (Robolectric's removeDialog forgets it without closing it)
        assertNull(shadowOf(screen).getDialogById(3));

        // dialog 3 prepared with no track pending
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals(screen.getString(R.string.error_getting_track_info) + review, ShadowToast.getTextOfLatestToast());
    }
}
