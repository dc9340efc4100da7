/*
 * Checks Playlist's navigation and remote expansion without any service. advance and previous are
 * run at both ends of the list under each repeat mode and under shuffle, with getCurrentIndex and
 * shuffleOrder read after each step. The builder is pointed at a local HTTP server to expand an
 * M3U entry, or to fail on an error status. Helper builders create playlists from parallel arrays
 * of file names, titles, descriptions and track types.
 */
package quavonix.anime.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Test
    public void advanceAndPreviousAtTheEndsOfTheList() {
        Playlist playlist = playlist(3);
        // On a new playlist, a MANUAL advance lands on index 0, the first track.
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // At the last index with repeat OFF, an AUTOMATIC advance fails and the index stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on an AUTOMATIC advance, but a MANUAL advance at the end
        // still fails.
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceType.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        assertTrue(playlist.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, previous at index 0 fails and leaves the index unchanged.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStopsOrWraps() {
        Playlist playlist = playlist(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        // Each successful advance must land on an index not yet played; the loop ends when advance
        // returns false after all five.
        while (playlist.advance(Playlist.AdvanceType.AUTOMATIC))
            assertTrue(played.add(playlist.getCurrentIndex()));
        assertEquals(5, played.size());
        int last = playlist.getCurrentIndex();
        // The last index played is the final shuffleOrder entry, position 4 of five.
        assertEquals((Integer) last, playlist.shuffleOrder.get(4));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, advancing past the end wraps to the first shuffleOrder entry, and
        // previous returns to the last track played.
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(playlist.shuffleOrder.get(0), (Integer) playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void builderExpandsM3uAndFailsOnHttpError() throws Exception {
        // Port 0 picks a free port, so this server does not collide with the fixed 18000 station.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body holds an absolute stream URL with an EXTINF title, a blank line, and a
            // relative path with no title.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Station Two\nhttp://127.0.0.1:18000/station2\n\nmusic/b.mp3\n"
                    .getBytes(StandardCharsets.UTF_8);
            // Only /list.m3u answers 200; other paths get 404 with the same body, so the failure
            // comes from the status code alone.
            int code = exchange.getRequestURI().getPath().equals("/list.m3u") ? 200 : 404;
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist playlist = builder(base + "/list.m3u").build();
            // Two items, so the blank line adds none.
            assertEquals(2, playlist.size());
            assertEquals("http://127.0.0.1:18000/station2", playlist.getItem(0).uri);
            assertEquals("Station Two", playlist.getItem(0).title);
            assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(0).source);
            // The relative entry is resolved against the playlist URL's base, and with no EXTINF
            // title it takes the entry's own title, Remote list.
            assertEquals(base + "/music/b.mp3", playlist.getItem(1).uri);
            assertEquals("Remote list", playlist.getItem(1).title);
            assertEquals(AudioItem.TrackType.REMOTE, playlist.getItem(1).source);

            // A 404 response makes build return null instead of a playlist.
            assertNull(builder(base + "/gone.m3u").build());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server bound.
            server.stop(0);
        }
    }

    /**
     * One entry of type playlist, which build expands by fetching url.
     */
    private static Playlist.PlaylistBuilder builder(String url) {
        return new Playlist.PlaylistBuilder("Test/list", "Test")
                .addTracks(new String[] {url}, new String[] {"Remote list"}, new String[] {""}, new String[] {"playlist"});
    }

    private static Playlist playlist(int size) {
        String[] files = new String[size], titles = new String[size], descriptions = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            // Builds names t0.mp3, t1.mp3 and so on, with titles T0, T1 and so on, all of type
            // asset.
            files[i] = "t" + i + ".mp3";
            titles[i] = "T" + i;
            descriptions[i] = "";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Test/list", "Test").addTracks(files, titles, descriptions, types).build();
    }
}
