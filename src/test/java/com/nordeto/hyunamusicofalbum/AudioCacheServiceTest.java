package com.nordeto.hyunamusicofalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * AudioCacheService with its downloader, saver, loader and updater; the test does the host's part
 * (runs the services started, idles the main looper) and serves tracks from a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These prefixes must match the service's action and extra names character for character.
     */
    private static final String X = "com.nordeto.hyunamusicofalbum.extra.";
    private static final String CACHE = "com.nordeto.hyunamusicofalbum.AudioCache.";
    private static final String PROGRESS = "com.nordeto.hyunamusicofalbum.FileDownloader.broadcast.PROGRESS";
    /**
     * Every cache file a test touches. Their in-memory maps are static, so they are cleared before
     * and after each test.
     */
    private static final String[] CACHE_FILES = {"a.cache", "b.cache", "c.cache", "missing.cache"};
    /**
     * Fifteen bytes repeated 200 times makes 3000 bytes. The slow reply sends the body twice, 6000
     * in all.
     */
    private static final byte[] TRACK = "ID3 stub audio ".repeat(200).getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<String> createdFiles = new ArrayList<>();
    /**
     * tearDown also counts this down, so a blocked slow reply never waits out its 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (String name : CACHE_FILES)
            AudioCacheService.putCacheMap(name, null);
        // DeleteFileTask runs on the calling thread; its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", TRACK));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // sends half of the track, then waits for the test before sending the rest
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces twice the track's length, so the download stays unfinished while the
            // handler waits.
            exchange.sendResponseHeaders(200, 2L * TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
                out.flush();
                // Waits at most 10 seconds, then sends the second half regardless.
                release.await(10, TimeUnit.SECONDS);
                out.write(TRACK);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter(PROGRESS);
        // Only these actions are recorded. A broadcast under any other action goes unseen.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"})
            filter.addAction(CACHE + "broadcast." + name);
        // An intent's categories must all be in the filter, so broadcasts carrying the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        host = new Host();
        service = host.cacheService();
    }

    @After
    public void tearDown() {
        // Lets a blocked slow reply finish before the server stops.
        release.countDown();
        // Host never destroys services, so the test does it here.
        service.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        for (String name : CACHE_FILES)
            AudioCacheService.putCacheMap(name, null);
        for (String path : createdFiles)
            new File(path).delete();
    }

    private static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String name) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        // Records where a download of url would land, so tearDown deletes the file.
        createdFiles.add(AudioCacheMap.EMPTY.createPath(url));
        return url;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> sent(String action) {
        return received.stream().filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    private Intent only(String name) {
        List<Intent> intents = sent(CACHE + "broadcast." + name);
        // The broadcast's name is the failure message, so a failure says which broadcast was
        // miscounted.
        assertEquals(name, 1, intents.size());
        return intents.get(0);
    }

    /**
     * Makes cacheFile current, runs its (failing) load and forgets the broadcasts so far.
     */
    private void startOn(String cacheFile) throws Exception {
        // Switching files starts a load that fails for a file never written. Clearing afterwards
        // drops that error, so only the test's own broadcasts are counted.
        service.setCurrentFile(cacheFile);
        host.settle();
        received.clear();
    }

    /**
     * A map holding url as downloaded at path, whose file is written here.
     */
    private AudioCacheMap mapWithFile(String url, String path) throws IOException {
        // The cache folder may not exist yet in a fresh run.
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), TRACK);
        createdFiles.add(path);
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(url, path);
        map.setDownloaded(url, true);
        return map;
    }

    /**
     * Makes cacheFile current with url cached in it; returns the cached file's path.
     */
    private String currentWithCached(String cacheFile, String url) throws IOException {
        String path = AudioCacheMap.EMPTY.createPath(url);
        // The map is put in memory before the switch, so the service uses it instead of reading
        // from disk.
        AudioCacheService.putCacheMap(cacheFile, mapWithFile(url, path));
        service.setCurrentFile(cacheFile);
        return path;
    }

    @Test
    public void downloadFetchesTrackIntoCacheFolder() throws Exception {
        startOn("a.cache");
        String url = url("track.mp3");
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", url), 0, 1);
        host.settle();
        Intent downloaded = only("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra(X + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(X + "TO_PATH"));
        // The download lands directly in the cache folder.
        assertEquals(new File(AudioCacheMap.EMPTY.getDirectory()), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(url, only("DOWNLOADING").getStringExtra(X + "FROM_URI"));
        Intent progress = sent(PROGRESS).get(0);
        // The total comes from the reply's length: 3000 bytes.
        assertEquals(TRACK.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        assertTrue(service.isCached(url));
        assertEquals(file.getPath(), service.getPath(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        // the last download's end saves the current cache file
        assertEquals("a.cache", only("SAVED").getStringExtra(X + "FILENAME"));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        String url = url("track.mp3");
        String path = currentWithCached("a.cache", url);
        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(X + "FROM_URI", url), 0, 1);
        // Only idling is needed: the delete ran at once under the executor override, and its
        // result waits on the main looper.
        idle();
        assertEquals(path, only("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // A deleted url stays in the map, back at READY.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void switchingFilesSavesTheOldOneAndLoadCacheReadsItBack() throws Exception {
        startOn("a.cache");
        String url = url("track.mp3");
        service.setDownloaded(url, true);
        // Switching away saves a.cache before the new file becomes current.
        service.setCurrentFile("b.cache");
        host.settle();
        assertEquals("a.cache", only("SAVED").getStringExtra(X + "FILENAME"));
        assertFalse(service.isCached(url));
        // forget the map held in memory, so only the saved file can bring the entry back
        AudioCacheService.putCacheMap("a.cache", null);
        service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(X + "FILENAME", "a.cache"), 0, 1);
        host.settle();
        assertTrue(AudioCacheService.getCacheMap("a.cache").isCached(url));
        service.setCurrentFile("a.cache");
        assertTrue(service.isCached(url));
    }

    @Test
    public void htmlReplyIsRejectedAsError() throws Exception {
        startOn("a.cache");
        String url = url("page.html");
        assertTrue(service.download(url));
        host.settle();
        assertTrue(only("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertFalse(service.isCached(url));
        // The path is still known after the error, but the partial file has been removed.
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(sent(CACHE + "broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void cachedUrlIsNotFetchedAgain() throws Exception {
        String url = url("track.mp3");
        String path = currentWithCached("a.cache", url);
        assertTrue(service.download(url));
        idle();
        assertEquals(path, only("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // No FileDownloader was started for a url already cached.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void overwriteFetchesCachedUrlAgain() throws Exception {
        String url = url("track.mp3");
        currentWithCached("a.cache", url);
        // The load's broadcasts are dropped so only the overwrite's are counted.
        host.settle();
        received.clear();
        service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD").putExtra(X + "FROM_URI", url)
                .putExtra(X + "OVERWRITE", true), 0, 1);
        host.settle();
        assertEquals(url, only("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(sent(CACHE + "broadcast.ERROR").isEmpty());
    }

    @Test
    public void cancelStopsRunningDownloadAndDeletesPartialFile() throws Exception {
        startOn("a.cache");
        String url = url("slow.mp3");
        service.download(url);
        Intent download = shadowOf(app).getNextStartedService();
        // A separate downloader is used so its work runs on the worker thread while this thread
        // sends the cancel.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        File file = new File(service.getPath(url));
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to 10 seconds for the first half to reach the file.
        while (file.length() == 0 && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        assertTrue(file.length() > 0);
        service.cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        // The cancel is delivered here while the worker is blocked mid-stream.
        downloader.get().onStartCommand(cancel, 0, 2);
        // Releasing after the cancel makes the downloader meet the cancel before the body ends.
        release.countDown();
        worker.join(10000);
        downloader.destroy();
        host.settle();
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(service.isCached(url));
        assertTrue(sent(CACHE + "broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        startOn("a.cache");
        String url = url("track.mp3");
        service.download(url);
        Intent download = shadowOf(app).getNextStartedService();
        // The switch happens before the download runs, so the result belongs to a file that is no
        // longer current.
        service.setCurrentFile("b.cache");
        host.settle();
        received.clear();
        host.run(download);
        host.settle();
        String path = only("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertTrue(new File(path).exists());
        assertFalse(service.isCached(url));
        assertTrue(AudioCacheService.getCacheMap("a.cache").isCached(url));
        // The updater wrote a.cache to disk, not only to memory.
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("a.cache"))) {
            AudioCacheMap saved = (AudioCacheMap) in.readObject();
            assertTrue(saved.isCached(url));
            assertEquals(path, saved.getPath(url));
        }
    }

    @Test
    public void loadAndMergeTakesInOtherFileAndDeletesIt() throws Exception {
        String url = url("track.mp3");
        String kept = currentWithCached("a.cache", url);
        // c.cache has the same url at another file, and one more url
        String duplicate = kept + ".old";
        AudioCacheMap other = mapWithFile(url, duplicate);
        String otherUrl = url("other.mp3");
        other.setDownloaded(otherUrl, true);
        // Written as a serialized map, the same form the service reads.
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("c.cache", Context.MODE_PRIVATE))) {
            out.writeObject(other);
        }
        service.loadAndMerge("c.cache");
        host.settle();
        assertEquals("c.cache", only("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isCached(otherUrl));
        // The current file's entry wins. The other file's copy of the same url is deleted.
        assertEquals(kept, service.getPath(url));
        assertTrue(new File(kept).exists());
        assertEquals(duplicate, only("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(duplicate).exists());
        assertFalse(app.getFileStreamPath("c.cache").exists());
        // c.cache is gone after the merge, so a second merge starts no service.
        service.loadAndMerge("c.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void missingCacheFileIsReportedAsError() throws Exception {
        service.setCurrentFile("missing.cache");
        host.settle();
        assertEquals("", only("ERROR").getStringExtra(X + "FILE"));
    }
}
