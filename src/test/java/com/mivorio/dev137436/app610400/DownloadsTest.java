/*
 * Exercises FileDownloader, AudioCacheService and the cache loader and saver against a local HTTP
 * server that returns a 50000-byte body. Services are built with Robolectric, but their work is
 * run by calling onHandleIntent on the test thread, and the intents they start are taken from the
 * shadow application. One endpoint pauses mid-transfer on a pair of latches, so a cancel can
 * arrive while a download is running.
 */
package com.mivorio.dev137436.app610400;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String P = "com.mivorio.dev137436.app610400.";
    private static final String X = P + "extra.";
    /**
     * Filled with the byte 7 before each test; every endpoint sends all of it, so a finished file
     * must equal it exactly.
     */
    private static final byte[] BODY = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The slow handler counts down arrived after its first 1000 bytes, then waits on release for
     * up to five seconds, which lets the test cancel a download part way through.
     */
    private final CountDownLatch arrived = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        // Port 0 takes any free port, which url() reads back from the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool keeps a blocked slow handler from stalling other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/ep.mp3", ex -> send(ex, "audio/mpeg", false));
        server.createContext("/page", ex -> send(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", ex -> send(ex, "audio/mpeg", true));
        server.start();
    }

    private void send(HttpExchange ex, String type, boolean slow) {
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", type);
            // The full length is announced up front, so the client knows the total before the rest
            // arrives.
            ex.sendResponseHeaders(200, BODY.length);
            out.write(BODY, 0, 1000);
            // Flushing the first 1000 bytes lets the client start reading and reporting progress
            // before the slow handler blocks.
            out.flush();
            if (slow) {
                arrived.countDown();
                release.await(5, TimeUnit.SECONDS);
            }
            out.write(BODY, 1000, BODY.length - 1000);
        } catch (Exception ignored) {
            // The client may have hung up on a cancelled download.
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<Intent> sent(String action) {
        final List<Intent> list = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) list.add(intent);
        }
        return list;
    }

    private Intent last(String action) {
        final List<Intent> list = sent(action);
        return list.get(list.size() - 1);
    }

    private Intent next(Class<?> service) {
        final Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test unless the next started service is the expected class.
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs FileDownloader synchronously on the test thread; when no types are passed, the
     * unacceptable list is empty.
     */
    private void download(String path, String toPath, String... unacceptable) {
        final Intent intent = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url(path)).putExtra(X + "TO_PATH", toPath);
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList(unacceptable)));
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(intent);
    }

    @Test
    public void fileDownloaderSavesToPathWithProgress() throws Exception {
        final File to = new File(app.getCacheDir(), "ep.mp3");
        download("/ep.mp3", to.getPath(), "text/html");
        assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
        assertEquals(to.getPath(), last(P + "FileDownloader.broadcast.DOWNLOADING").getStringExtra(X + "TO_PATH"));
        final Intent progress = last(P + "FileDownloader.broadcast.PROGRESS");
        // The last progress broadcast reports all 50000 bytes read out of 50000.
        assertEquals(BODY.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(BODY.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(to.getPath(), last(P + "FileDownloader.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void fileDownloaderBroadcastsErrors() {
        // A cancel while nothing downloads is no download and no error.
        final Intent cancel = new Intent(P + "FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", url("/ep.mp3"));
        // A cancel goes through startCommand onto the service's own worker looper, which has to be
        // idled separately from the main one.
        final FileDownloader idle = Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).get();
        shadowOf(ReflectionHelpers.<Looper>getField(idle, "mServiceLooper")).idle();
        final File to = new File(app.getCacheDir(), "page");
        // The page is served as text/html with a charset parameter, and it is still refused as
        // text/html, giving the first error.
        download("/page", to.getPath(), "text/html");
        // The server has no handler for this path, so it answers 404, and the error names the URL
        // that failed.
        download("/missing", to.getPath());
        // A missing destination path fails the parameter check and produces the invalid-parameters
        // message.
        download("/ep.mp3", null);
        final List<Intent> errors = sent(P + "FileDownloader.broadcast.ERROR");
        assertEquals(3, errors.size());
        assertEquals("Unacceptable content-type.", errors.get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(url("/missing"), errors.get(1).getStringExtra(X + "FROM_URI"));
        assertEquals(app.getString(R.string.error_invalid_parameters), errors.get(2).getStringExtra(X + "ERROR_MESSAGE"));
        // No refused or failed download leaves a file at the destination path, and none reports
        // success.
        assertFalse(to.exists());
        assertTrue(sent(P + "FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }

    private List<String> statuses() {
        final List<String> list = new ArrayList<>();
        for (Intent intent : sent(P + "AudioCache.broadcast.STATUS_CHANGE")) list.add(intent.getStringExtra(X + "STATUS"));
        return list;
    }

    @Test
    public void cacheServiceDownloadsAnswersAlreadyInCacheAndDeletes() throws Exception {
        // Runs the cache service's AsyncTasks inline, so their results are ready once each call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        final String url = url("/ep.mp3");
        // The cache service queues the URL and starts FileDownloader; the shadow captures that
        // start, and the test then runs the download itself.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", true), 0, 1);
        final Intent request = next(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(request);
        idle();
        // The cache broadcasts each status change in order: queued, then downloading, then
        // downloaded.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        final String path = service.getFilePath(url);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        final Intent done = last(P + "AudioCache.broadcast.DOWNLOADED");
        assertEquals(path, done.getStringExtra(X + "TO_PATH"));
        // The autoplay flag from the request is carried through to the final DOWNLOADED broadcast.
        assertTrue(done.getBooleanExtra(X + "AUTOPLAY", false));

        // A second request for a downloaded URL returns true and reports the file already in the
        // cache.
        assertTrue(service.download(url, false, false));
        assertEquals(path, last(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // Deleting the local file needs no network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // Deleting removes both the file and the entry, so isCached turns false.
        assertTrue(service.deleteCachedFile(url));
        idle();
        assertEquals(url, last(P + "AudioCache.broadcast.DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void cancelDownloadEndsTheFileDownloaderWithCancelled() throws Exception {
        final AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        final String url = url("/slow.mp3");
        // The slow endpoint will block after 1000 bytes until released.
        service.download(url, false, false);
        // startCommand queues the request onto the downloader's worker thread, which runs the
        // transfer while the test continues.
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, next(FileDownloader.class)).create().startCommand(0, 1);
        // Waits until the transfer is under way, so the cancel lands mid-download.
        assertTrue(arrived.await(5, TimeUnit.SECONDS));
        idle();
        // The cancel reaches FileDownloader as a second started intent, delivered with start id 2.
        service.cancelDownload(url);
        downloader.get().onStartCommand(next(FileDownloader.class), 0, 2);
        // The system destroys the service that stopped itself.
        downloader.destroy();
        // Letting the server finish unblocks the worker's read; joining its thread waits for the
        // cancelled download to end before any assertion runs.
        release.countDown();
        ReflectionHelpers.<Looper>getField(downloader.get(), "mServiceLooper").getThread().join(5000);
        idle();
        // The download ends as CANCELLED, with no partial file and no DOWNLOADED broadcast.
        assertEquals(url, last(P + "FileDownloader.broadcast.CANCELLED").getStringExtra(X + "FROM_URI"));
        assertEquals(CacheItem.CacheEntryStatus.CANCELLED, service.getStatus(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(sent(P + "FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }

    private void load(AudioCacheService service) {
        // loadCache starts AudioCacheLoader, which is then run on the test thread; idling delivers
        // its LOADED broadcast to the cache service.
        service.loadCache("test_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(next(AudioCacheLoader.class));
        idle();
    }

    @Test
    public void cacheIndexIsSavedAndLoadedBack() {
        // The first service loads the index, gains one downloaded entry, and on destroy starts
        // AudioCacheSaver with the map.
        final ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        load(first.get());
        first.get().setStatusWithPriority("http://h/a.mp3", 42000, CacheItem.CacheEntryStatus.DOWNLOADED);
        first.get().setFilePath("http://h/a.mp3", "/a.mp3");
        first.get().setComplete("http://h/a.mp3", true);
        first.destroy();
        // The map crosses to the saver as a parcel, as between processes.
        final Parcel parcel = Parcel.obtain();
        next(AudioCacheSaver.class).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Intent save = Intent.CREATOR.createFromParcel(parcel);
        save.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        assertEquals("test_cache.dat", last(P + "AudioCacheSaver.broadcast.SAVED").getStringExtra(X + "FILENAME"));

        final AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // A new service starts empty; the entry appears only after it loads the saved file.
        assertFalse(second.contains("http://h/a.mp3"));
        load(second);
        // Two LOADED broadcasts, one from each service's load.
        assertEquals(2, sent(P + "AudioCache.broadcast.LOADED").size());
        assertEquals(42000, second.getPriority("http://h/a.mp3"));
        assertEquals(CacheItem.CacheEntryStatus.DOWNLOADED, second.getStatus("http://h/a.mp3"));
        assertEquals("/a.mp3", second.getFilePath("http://h/a.mp3"));
        assertTrue(second.isCached("http://h/a.mp3"));
    }
}
