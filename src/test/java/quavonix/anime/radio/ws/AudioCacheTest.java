/*
 * Robolectric tests of AudioCacheService and the IntentServices it starts: FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater. Downloads run against a real loopback
 * HttpServer. Started services are only queued, so started picks the next queued intent for a
 * class, and run builds that service and starts it. run then drains its worker looper and the main
 * looper, which delivers the local broadcasts. A receiver records every cache and downloader
 * broadcast in order for received to filter. Two latches let the slow path pause mid-body until
 * the test has cancelled.
 */
package quavonix.anime.radio.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes of the extras keys and of the two broadcast action families.
     */
    private static final String X = "quavonix.anime.radio.ws.extra.";
    private static final String CACHE = "quavonix.anime.radio.ws.AudioCache.broadcast.";
    private static final String FD = "quavonix.anime.radio.ws.FileDownloader.broadcast.";
    private static final int MIB = 1024 * 1024;

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counted down by a server thread once the first 3 MiB of the slow file are flushed.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Released by the test once its cancel is in, or by tearDown so that a paused handler does not
     * wait out its 10 s.
     */
    private final CountDownLatch sendRest = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> cacheController;
    private String base;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Four paths: 5 MiB and 60 MiB of audio, 6 MiB that pauses partway, and a 1000-byte HTML
        // page behind an .mp3 name.
        server.createContext("/song.mp3", ex -> send(ex, "audio/mpeg", 5 * MIB, false));
        server.createContext("/long.mp3", ex -> send(ex, "audio/mpeg", 60 * MIB, false));
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", 6 * MIB, true));
        server.createContext("/page.mp3", ex -> send(ex, "text/html; charset=utf-8", 1000, false));
        // A thread pool, so that a handler paused in the slow path does not hold up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "SAVED", "LOADED", "DELETED"})
            filter.addAction(CACHE + a);
        for (String a : new String[] {"PROGRESS", "CANCELLED", "DOWNLOADED"})
            filter.addAction(FD + a);
        // A filter must hold every category an intent carries, so broadcasts sent with the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        sendRest.countDown();
        server.stop(0);
    }

    // Sends size bytes; with pause, stops after 3 MiB until the test lets it go on.
    private void send(HttpExchange ex, String type, int size, boolean pause) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // The declared length is the full size, so the client knows the total before any body
        // arrives.
        ex.sendResponseHeaders(200, size);
        byte[] chunk = new byte[MIB];
        try (OutputStream out = ex.getResponseBody()) {
            // Writes in 1 MiB chunks, cutting the last one short: 1000 bytes is one write of 1000,
            // and 5 MiB is five full writes.
            for (int sent = 0; sent < size; sent += chunk.length) {
                // The pause can only fall on the 3 MiB boundary, just before the fourth chunk.
                if (pause && sent == 3 * MIB) {
                    out.flush();
                    firstPartSent.countDown();
                    sendRest.await(10, TimeUnit.SECONDS);
                }
                out.write(chunk, 0, Math.min(chunk.length, size - sent));
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away (cancelled download)
        }
    }

    // The next service the code started as this class (others started before it are skipped).
    private Intent started(Class<? extends Service> cls) {
        Intent intent;
        // Intents of other classes are discarded; the assert fails once the queue runs dry without
        // a match.
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("not started: " + cls.getSimpleName(), intent);
        } while (!cls.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static void idleWorker(Service service) {
        // An IntentService handles its intents on the looper in mServiceLooper; idling it runs the
        // queued work on the calling thread.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
    }

    // Runs the next started IntentService of this class to the end, then delivers its broadcasts.
    private <T extends Service> ServiceController<T> run(Class<T> cls) {
        ServiceController<T> controller = Robolectric.buildService(cls, started(cls)).create().startCommand(0, 1);
        idleWorker(controller.get());
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private List<Intent> received(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                list.add(intent);
        return list;
    }

    private AudioCacheService newCacheService(String cacheFile) {
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = cacheController.get();
        // Switching the file queues an AudioCacheLoader; on a fresh file it finds no index, which
        // yields one ERROR broadcast.
        service.switchFile(cacheFile);
        run(AudioCacheLoader.class);
        return service;
    }

    private String downloadSong(AudioCacheService service) {
        String url = base + "/song.mp3";
        // A new download is accepted and puts the service in the foreground with a notification.
        assertTrue(service.download(url));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        run(FileDownloader.class);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        // The whole 5 MiB body must land in the file the service names for the URL.
        assertEquals(5 * MIB, new File(service.getPath(url)).length());
        return url;
    }

    @Test
    public void downloadIntoCacheAndIndexSavedAndLoadedBack() {
        AudioCacheService service = newCacheService("dl_cache.dat");
        String url = downloadSong(service);
        String path = service.getPath(url);

        assertEquals(1, received(CACHE + "DOWNLOADING").size());
        // 5 MiB in 2 MiB steps gives two progress broadcasts, at 2 and at 4 MiB.
        assertEquals(2, received(FD + "PROGRESS").size());
        Intent done = received(CACHE + "DOWNLOADED").get(0);
        assertEquals(url, done.getStringExtra(X + "FROM_URI"));
        assertEquals(path, done.getStringExtra(X + "TO_PATH"));

        // the finished download saves the index
        run(AudioCacheSaver.class);
        assertEquals("dl_cache.dat", received(CACHE + "SAVED").get(0).getStringExtra(X + "FILENAME"));

        // a new service instance with no map in memory reads the index back from the file
        cacheController.destroy();
        // Drops the in-memory map, so the next loader has to read the index from the file.
        AudioCacheService.registerMap("dl_cache.dat", null);
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.switchFile("dl_cache.dat");
        // The main looper is not idled yet, so the map is checked straight from the worker, before
        // LOADED is delivered.
        ServiceController<AudioCacheLoader> loader =
                Robolectric.buildService(AudioCacheLoader.class, started(AudioCacheLoader.class)).create().startCommand(0, 1);
        idleWorker(loader.get());
        AudioCacheMap loaded = AudioCacheService.getCacheMap("dl_cache.dat");
        assertTrue(loaded.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(url));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received(CACHE + "LOADED").size());
        assertTrue(again.isInCache(url));
        assertEquals(path, again.getPath(url));

        // asked again, the file is there at once and the service leaves the foreground
        assertTrue(again.download(url));
        // Because the file is already cached, the service leaves the foreground instead of
        // downloading.
        assertTrue(shadowOf(again).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeIsAnErrorWithTheDownloaderText() {
        AudioCacheService service = newCacheService("mime_cache.dat");
        String url = base + "/page.mp3";
        service.download(url);
        run(FileDownloader.class);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        List<Intent> errors = received(CACHE + "ERROR");
        String message = errors.get(errors.size() - 1).getStringExtra(X + "ERROR_MESSAGE");
        // The error text must name the refused MIME type, and no file or DOWNLOADED broadcast may
        // be left.
        assertTrue(message, message.contains("text/html"));
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(received(CACHE + "DOWNLOADED").isEmpty());
    }

    @Test
    public void cancelledDownloadStopsAndLeavesNoFile() throws Exception {
        AudioCacheService service = newCacheService("cancel_cache.dat");
        String url = base + "/slow.mp3";
        service.download(url);
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
        // The download blocks on the paused server, so its worker runs on another thread while
        // this one waits on firstPartSent.
        Thread worker = new Thread(() -> idleWorker(downloader.get()));
        worker.start();
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));

        service.cancelDownload(url);
        // The cancel intent reaches the same downloader through onStartCommand on this thread
        // while the worker is still inside the paused transfer.
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        // Lets the server send the rest, so the worker's reads return and it can act on the
        // cancel.
        sendRest.countDown();
        worker.join(10000);
        // Drains whatever is left on the worker looper, then delivers the broadcasts on the main
        // looper.
        idleWorker(downloader.get());
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(received(FD + "CANCELLED").isEmpty());
        assertTrue(received(FD + "DOWNLOADED").isEmpty());
        assertEquals(1, received(CACHE + "ERROR").size()); // only the missing index file at the start
        assertFalse(new File(service.getPath(url)).exists());

        // a cancel with no extras cancels whatever runs, and is answered as well
        int cancels = received(FD + "CANCELLED").size();
        // An intent holding only ACTION_CANCEL, with start id 3.
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 3);
        ShadowLooper.idleMainLooper();
        assertEquals(cancels + 1, received(FD + "CANCELLED").size());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = newCacheService("del_cache.dat");
        String url = downloadSong(service);
        String path = service.getPath(url);

        assertTrue(service.deleteCachedFile(url));
        // The deletion finishes off this thread, so the test polls for up to 500 × 10 ms, idling
        // the main looper each time to deliver the broadcast.
        for (int i = 0; i < 500 && received(CACHE + "DELETED").isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(path, received(CACHE + "DELETED").get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
        // After deletion the item is no longer in the cache and its state goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void progressStepIsFivePercentButAtLeastTwoMib() {
        File dir = app.getCacheDir();
        for (String name : new String[] {"song.mp3", "long.mp3"}) {
            Intent intent = new Intent(app, FileDownloader.class);
            intent.putExtra(X + "FROM_URI", base + "/" + name);
            intent.putExtra(X + "TO_PATH", new File(dir, name).getPath());
            // Clears the queue so that started finds this intent and not one left from the
            // previous file.
            shadowOf(app).clearStartedServices();
            app.startService(intent);
            run(FileDownloader.class);
        }

        List<Intent> progress = received(FD + "PROGRESS");
        // 5 MiB in 2 MiB steps, then 60 MiB in 3 MiB (5 %) steps
        assertEquals(2 + 20, progress.size());
        long[] steps = {2 * MIB, 4 * MIB, 3 * MIB};
        for (int i = 0; i < 3; i++) {
            long bytes = progress.get(i).getLongExtra(X + "PROGRESS_BYTES", 0);
            // A broadcast may come up to 8192 bytes past its step; the third is the first step of
            // the 60 MiB file.
            assertTrue(bytes >= steps[i] && bytes < steps[i] + 8192);
        }
        // The last of the 22 broadcasts carries the 60 MiB total.
        assertEquals(60L * MIB, progress.get(21).getLongExtra(X + "TOTAL_BYTES", 0));
    }

    @Test
    public void downloadForAnotherStationIsMarkedInItsFile() {
        AudioCacheService service = newCacheService("a_cache.dat");
        String url = base + "/song.mp3";
        service.download(url);
        // The download intent is taken before the switch, so it still names a_cache.dat's target
        // when it runs.
        Intent download = started(FileDownloader.class);
        service.switchFile("b_cache.dat"); // the station changes while the download runs

        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        idleWorker(downloader.get());
        ShadowLooper.idleMainLooper();
        // AudioCacheUpdater is expected to record the finished download in a_cache.dat, the file
        // the download was started for.
        run(AudioCacheUpdater.class);

        assertEquals(url, received(CACHE + "DOWNLOADED").get(0).getStringExtra(X + "FROM_URI"));
        // The current file, b_cache.dat, does not hold the URL.
        assertFalse(service.isLoaded(url));
        // read a_cache.dat from disk
        AudioCacheService.registerMap("a_cache.dat", null);
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "a_cache.dat");
        ServiceController<AudioCacheLoader> loader = Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1);
        idleWorker(loader.get());
        AudioCacheMap other = AudioCacheService.getCacheMap("a_cache.dat");
        assertTrue(other.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(url));
        // Both paths go through File so that differences in how the path is written do not matter.
        assertEquals(new File(download.getStringExtra(X + "TO_PATH")).getPath(), other.getPath(url));
    }
}
