package quavonix.anime.radio.ws;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Radio65161 as a user runs it: opened from the launcher, with a loopback server of its own in
 * the station stand-in's place on 127.0.0.1:18000 (the port the screen's arrays name); the jobs
 * all radio screens share come from RadioScreenTestSupport.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio65161Test extends RadioScreenTestSupport<Radio65161> {
    public Radio65161Test() {
        super(Radio65161.class, Radio65161_PlaylistManager.class, R.string.Radio65161_activity_title,
                "pendingTask", "showingTrackInfo", new String[]{"Anime Hits 61", "Anime Classics 61", "Station One", "Station Two"},
                new String[]{"anime61a", "anime61b", "station1", "station2"}, "Openings and endings, new and old.");
    }

    /** A playlist naming two more streams; no playlist kept from another test. */
    @Before
    public void setUp() {
        serve("/radio65161.pls", "[playlist]\nNumberOfEntries=2\n"
                + "File1=" + STATION + "station1\nTitle1=Station One\nFile2=" + STATION + "station2\nTitle2=Station Two\nVersion=2\n");
        Radio65161_PlaylistManager.setCurrentPlaylist(null);
    }

    @Override
    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        super.cancellingTheProgressDialogCancelsTheTask();
        assertNull(screen.pendingTask);
    }

    @Test
    public void trackInfoWithoutUsableStatisticsAsksOnceAndShowsTheStationAlone() throws Exception {
        statusPage = "<html><body>off air</body></html>";
        openFromLauncher();

        contextMenuItem(0, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertTrue(info instanceof android.support.v7.app.AlertDialog);
        assertEquals("Anime Hits 61", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
        assertEquals(STATION + "anime61a", screen.lastBadHtml);
        assertEquals(1, statusRequests.get());
    }
}
