package quavonix.anime.radio.ws;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Radio65167 screen, opened from the launcher as a user opens it, with the player service bound
 * and a loopback station of the test's own on the address the screen's arrays name (127.0.0.1:18000);
 * the jobs all radio screens share come from RadioScreenTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65167Test extends RadioScreenTestSupport<Radio65167> {
    public Radio65167Test() {
        super(Radio65167.class, Radio65167_PlaylistManager.class, R.string.Radio65167_activity_title,
                "infoTask", "showingTrackInfo", new String[]{"Anime Openings", "Anime Soundtracks", "Anime Classics"},
                new String[]{"anime67a", "anime67b", "anime67c"}, "Opening themes around the clock.");
    }

    /** A playlist naming a third stream. */
    @Before
    public void setUp() {
        serve("/radio65167.pls", "[playlist]\nFile1=" + STATION + "anime67c\nTitle1=Anime Classics\nNumberOfEntries=1\n");
    }

    @Override
    @Test
    public void opensUnderTheToolbarWithItsTitleAndShowsItsStations() {
        super.opensUnderTheToolbarWithItsTitleAndShowsItsStations();
        // unlike Radio65156, nothing plays by itself
        assertFalse(audio.isPlaying());
    }

    @Test
    public void trackInfoWithoutAReadableStatusShowsTheTitleAlone() {
        statusPage = "<html><body>no statistics here</body></html>";
        openFromLauncher();
        contextMenuItem(1, R.string.audio_context_menu_track_info);

        Dialog info = waitForDialog(R.id.title_text);
        assertEquals("Anime Soundtracks", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals("Scores and insert songs.", text(info, R.id.description_text));
    }
}
