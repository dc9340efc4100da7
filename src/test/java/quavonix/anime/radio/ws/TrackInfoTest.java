/*
 * Tests three background tasks: StreamInfoTask, which fetches a station's /7.html status page and
 * reports through DownloadListener, and AssetInfoTask and MetadataTask, which read tags and report
 * through TrackInfoListener. A local HttpServer serves statusPage, or a 404 when it is null, and
 * both listeners append whatever they receive to delivered in arrival order. ShadowPausedAsyncTask
 * runs background work on a single-thread executor the test owns. finish shuts that executor down
 * and waits for it, then idles the main looper so the results reach the listeners before
 * assertions.
 */
package quavonix.anime.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private volatile String statusPage;
    private ExecutorService background;
    /**
     * Holds error strings of the form "url code", DownloadResult objects and TrackInfo objects (or
     * null), in the order they were delivered.
     */
    private final List<Object> delivered = new ArrayList<>();

    private final StreamInfoTask.DownloadListener downloadListener = new StreamInfoTask.DownloadListener() {
        @Override
        public void onDownloadError(String url, int code) {
            delivered.add(url + " " + code);
        }

        @Override
        public void onDownloadComplete(DownloadResult result) {
            delivered.add(result);
        }
    };

    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            delivered.add(trackInfo);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; streamUrl reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            if (statusPage == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing here ends the exchange in both branches.
            exchange.close();
        });
        server.start();
        background = Executors.newSingleThreadExecutor();
        // A single thread runs tasks one at a time in the order they were executed, so delivery
        // order matches execute order.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        server.stop(0);
        background.shutdownNow();
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/station1";
    }

    /** Runs the queued background work, then the main-thread delivery. */
    private void finish() throws InterruptedException {
        // shutdown lets the queued tasks finish but accepts no new ones, and awaitTermination
        // waits up to 20 seconds for them.
        background.shutdown();
        assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
    }

    private Object fetchStatus(String page) throws InterruptedException {
        statusPage = page;
        delivered.clear();
        // The previous finish shut the old executor down and it would reject new work, so each
        // fetch installs a fresh one.
        background = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(background);
        new StreamInfoTask(downloadListener).execute(streamUrl());
        finish();
        // The final delivery is the result. On a failure the error callback arrives first, so
        // delivered.get(0) then holds the "url code" string.
        return delivered.get(delivered.size() - 1);
    }

    @Test
    public void unreadableStatusPageGivesEmptyResult() throws Exception {
        // Three pages are rejected, each with code -3: one with only four fields, one whose third
        // field is not a number, and one with no html and body wrapper.
        String[] pages = {"<html><body>3,1,5,32</body></html>", "<html><body>3,1,x,32,4,128,Song</body></html>",
                "3,1,5,32,4,128,Song"};
        for (String page : pages) {
            // assertSame requires the one shared empty result instance, not just an equal one.
            assertSame(page, DownloadResult.empty(), fetchStatus(page));
            assertEquals(streamUrl() + " -3", delivered.get(0));
        }
        // A null page makes the server answer 404, which is reported with code -1.
        assertSame(DownloadResult.empty(), fetchStatus(null));
        assertEquals(streamUrl() + " -1", delivered.get(0));
    }

    @Test
    public void tagsAreReadFromAssetAndRemoteFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        new FileOutputStream(file).close();
        // An empty temporary file wrapped as an asset with offset 0 and length 0. Its tags are
        // registered below under a data source built from this same descriptor and range.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String remote = "http://127.0.0.1/music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Song");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");
        String broken = "http://127.0.0.1/music/broken.mp3";
        // Setting this URL as the data source throws, and the task then delivers null, as the
        // assertion at the end checks.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        new AssetInfoTask(tagListener).execute(asset);
        new MetadataTask(tagListener).execute(remote);
        new MetadataTask(tagListener).execute(broken);
        finish();

        // One delivery per task, in execute order: the asset, the remote file, then the broken
        // URL.
        assertEquals(3, delivered.size());
        TrackInfo fromAsset = (TrackInfo) delivered.get(0);
        assertEquals("Asset Artist", fromAsset.artist);
        assertEquals("1999", fromAsset.year);
        // No title was registered for the asset, so that field stays null.
        assertNull(fromAsset.title);
        TrackInfo fromRemote = (TrackInfo) delivered.get(1);
        assertEquals("Remote Song", fromRemote.title);
        assertEquals("Remote Album", fromRemote.album);
        assertNull(delivered.get(2));
        file.delete();
    }
}
