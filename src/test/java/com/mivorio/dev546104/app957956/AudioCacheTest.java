/*
 * Tests AudioCacheService, FileDownloader, AudioCacheLoader and AudioCacheMap against a local
 * HttpServer that serves a small audio body, an HTML page and a slow stream. Services are started
 * through intents, with one ServiceController per class, so repeated starts reach the same
 * instance. runUntil idles the main looper and starts any services the app has asked for, until
 * the broadcasts recorded by a LocalBroadcastManager receiver show the outcome being waited for.
 * Two latches hold the /slow response part-way through, so a download can be cancelled while it is
 * still running.
 */
package com.mivorio.dev546104.app957956;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService, FileDownloader and the cache classes, run as the app runs them, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The prefix of every action and extra name. Actions are built as P plus the action, and
     * extras as P plus "extra." plus the extra name.
     */
    private static final String P = "com.mivorio.dev546104.app957956.";
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one controller per service class. start() reuses it, and tearDown destroys each one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Synchronized because service work runs on other threads, and broadcast() holds the list's
     * lock while it iterates.
     */
    private final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<Intent>());
    /**
     * slowRequest opens once /slow has sent its first 1000 bytes. slowRelease holds back the rest
     * of the body until the test or tearDown lets it go.
     */
    private final CountDownLatch slowRequest = new CountDownLatch(1), slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    /**
     * base is the server's URL on the port it was given. acceptHeader keeps the Accept header of
     * the latest /song.mp3 request.
     */
    private String base, acceptHeader;
    /**
     * Raised on every startCommand, so each start gets a distinct start id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/song.mp3", ex -> {
            acceptHeader = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/mpeg", AUDIO);
        });
        server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is 3 << 20, which is 3,145,728 bytes. Only 1000 are sent before
            // the handler waits, so the client sees a download in progress.
            ex.sendResponseHeaders(200, 3 << 20);
            OutputStream out = ex.getResponseBody();
            try {
                out.write(new byte[1000]);
                out.flush();
                slowRequest.countDown();
                // After the release, or after 10 s, the remaining 3,144,728 bytes are written. If
                // the client has hung up, the write throws and the handler just closes the
                // exchange.
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(new byte[(3 << 20) - 1000]);
            } catch (IOException | InterruptedException stopped) {
                // the downloader hung up
            }
            ex.close();
        });
        // A cached pool lets /song.mp3 and /page be served while a /slow handler is blocked on its
        // latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR", "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR"}) {
            filter.addAction(P + a);
        }
        // A broadcast matches only if each of its categories is in the filter, so adding DEFAULT
        // lets through broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Releasing the latch first keeps a waiting /slow handler from holding its thread for 10
        // s. stop(0) then shuts the server without a grace period.
        slowRelease.countDown();
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Starts (or restarts) the service an intent names, the one instance per class as Android keeps it. */
    private Service start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            // The first start of a class runs onCreate through buildService, and every start runs
            // onStartCommand with flags 0. An unknown class name becomes an AssertionError so that
            // the test fails.
            return controller.withIntent(intent).startCommand(0, ++startId).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private Service start(Class<?> type, String action, String... extras) {
        // A null action gives an intent with no action, which is how plain FileDownloader
        // downloads and AudioCacheLoader loads are started.
        Intent intent = new Intent(action == null ? null : P + action, null, app, type);
        // Extras come as name and value pairs, so ("FROM_URI", uri) becomes the extra P +
        // "extra.FROM_URI". An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
        }
        return start(intent);
    }

    /** Runs the main looper and the services the app starts until the condition holds. */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 s, then fails with the broadcasts seen so far.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Robolectric only records the services the app starts, so each recorded intent is
            // taken from the queue and started here.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                start(started);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out; broadcasts: " + broadcasts);
    }

    /**
     * Returns the first recorded broadcast with action P + action whose string extra equals value,
     * or null if there is none. value must not be null.
     */
    private Intent broadcast(String action, String extra, String value) {
        synchronized (broadcasts) {
            for (Intent intent : broadcasts) {
                if ((P + action).equals(intent.getAction()) && value.equals(intent.getStringExtra(P + "extra." + extra))) {
                    return intent;
                }
            }
        }
        return null;
    }

    /**
     * Counts the "test.PLAY" broadcasts recorded on the application, which are sent each time the
     * autoplay PendingIntent fires.
     */
    private int played() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += "test.PLAY".equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void downloadThenDeleteThroughIntents() throws Exception {
        AudioCacheService cache = (AudioCacheService) start(AudioCacheService.class, "AudioCache.action.START");
        cache.setCurrentFile("audio_cache.dat"); // as a bound screen names its cache file
        String uri = base + "/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play);
        start(download);
        // The SAVED broadcast for audio_cache.dat comes after the download, so waiting for it
        // covers both the download and the cache write.
        runUntil(() -> broadcast("AudioCache.broadcast.SAVED", "FILENAME", "audio_cache.dat") != null);

        File local = new File(cache.getItemPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(cache.isCached(uri) && cache.getItem(uri).persistent);
        assertEquals(cache.getCacheDirectory(), local.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(local.toPath()));
        assertEquals("audio/*", acceptHeader);
        assertTrue(app.getFileStreamPath("audio_cache.dat").length() > 0);
        assertEquals(1, played());
        // Once the download is finished, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again: the copy is there, so playback starts at once and no download is counted.
        start(download);
        // A second request for a cached uri is answered with ALREADY_IN_CACHE, and the autoplay
        // intent still fires, which raises played() to 2.
        runUntil(() -> broadcast("AudioCache.broadcast.ALREADY_IN_CACHE", "FROM_URI", uri) != null);
        assertEquals(2, played());
        assertTrue(shadowOf(cache).isForegroundStopped());

        start(AudioCacheService.class, "AudioCache.action.DELETE", "FROM_URI", uri);
        runUntil(() -> broadcast("AudioCache.broadcast.DELETED", "FROM_URI", uri) != null);
        assertFalse(local.exists());
        assertFalse(cache.isCached(uri));
        // Deleting removes the file and the cached flag, but the item stays in the map in state
        // READY.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        AudioCacheService cache = (AudioCacheService) start(AudioCacheService.class, "AudioCache.action.START");
        int closedPort;
        // A port is bound and then released, so nothing is listening on it when the download tries
        // to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://localhost:" + closedPort + "/gone.mp3";
        String html = base + "/page";
        start(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", unreachable);
        start(AudioCacheService.class, "AudioCache.action.DOWNLOAD", "FROM_URI", html);
        runUntil(() -> broadcast("AudioCache.broadcast.ERROR", "FILE", unreachable) != null
                && broadcast("AudioCache.broadcast.ERROR", "FILE", html) != null);

        assertNotNull(broadcast("AudioCache.broadcast.ERROR", "FILE", unreachable).getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The error for /page names the text/html type that the server sent.
        assertTrue(broadcast("AudioCache.broadcast.ERROR", "FILE", html).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(unreachable).state);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(html).state);
        // The file for the page that was refused is removed.
        assertFalse(new File(cache.getItemPath(html)).exists()); // the refused page is not kept
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        File dir = app.getCacheDir();
        String slow = base + "/slow", song = base + "/song.mp3";
        start(FileDownloader.class, null, "FROM_URI", slow, "TO_PATH", new File(dir, "slow.mp3").getPath());
        // Waiting until the first bytes have arrived makes sure the cancel reaches a download that
        // is already running.
        assertTrue(slowRequest.await(10, TimeUnit.SECONDS));
        start(FileDownloader.class, "FileDownloader.action.CANCEL", "FROM_URI", slow);
        slowRelease.countDown();
        // A new download started after the cancel must still complete, which shows that the cancel
        // applied only to the slow uri.
        start(FileDownloader.class, null, "FROM_URI", song, "TO_PATH", new File(dir, "song.mp3").getPath());
        runUntil(() -> broadcast("FileDownloader.broadcast.DOWNLOADED", "FROM_URI", song) != null);

        assertNotNull(broadcast("FileDownloader.broadcast.CANCELLED", "FROM_URI", slow));
        assertNull(broadcast("FileDownloader.broadcast.DOWNLOADED", "FROM_URI", slow));
        assertFalse(new File(dir, "slow.mp3").exists());
        assertTrue(new File(dir, "song.mp3").exists());
        // A cancel is reported only as CANCELLED; none of the recorded broadcasts is an ERROR.
        for (Intent intent : broadcasts) {
            assertFalse(intent.toString(), intent.getAction().endsWith(".ERROR"));
        }
    }

    @Test
    public void cacheFileRoundTripAndMerge() throws Exception {
        AudioCacheService first = (AudioCacheService) start(AudioCacheService.class, "AudioCache.action.START");
        first.setCurrentFile("round.dat");
        first.setItemFlag("http://a/1.mp3", true);
        first.setItemProgressStatus("http://a/1.mp3", 42, CacheItem.CacheState.PAUSED);
        start(AudioCacheService.class, "AudioCache.action.SAVE_CACHE");
        runUntil(() -> broadcast("AudioCache.broadcast.SAVED", "FILENAME", "round.dat") != null);
        // The controller is removed and destroyed, so the next START builds a new service
        // instance.
        services.remove(AudioCacheService.class).destroy();

        // A new process: nothing in memory, the cache comes back from the file.
        AudioCacheService.registerCache("round.dat", null);
        try (OutputStream out = app.openFileOutput("other.dat", Context.MODE_PRIVATE)) {
            // The first argument is the item limit, 8 here, and the second is the delete callback.
            // The map is written in the cache file format to other.dat.
            AudioCacheMap other = new AudioCacheMap(8, null);
            other.setStatus("http://b/2.mp3", CacheItem.CacheState.QUEUED);
            other.writeTo(out);
        }
        // Cleared so that the LOADED wait below can only be satisfied by the second instance's
        // load.
        broadcasts.clear();
        AudioCacheService second = (AudioCacheService) start(AudioCacheService.class, "AudioCache.action.START");
        second.setCurrentFile("round.dat");
        // The persistent flag, the progress of 42 and the PAUSED state all come back from the
        // file.
        runUntil(() -> broadcast("AudioCache.broadcast.LOADED", "FILENAME", "round.dat") != null);
        CacheItem item = second.getItem("http://a/1.mp3");
        assertTrue(item.persistent);
        assertEquals(42, item.progress);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);

        // Loads other.dat, merges its items into the current cache, and deletes the file. The wait
        // covers both the load and the deletion.
        second.mergeAndDelete("other.dat");
        runUntil(() -> broadcast("AudioCache.broadcast.LOADED", "FILENAME", "other.dat") != null
                && !app.getFileStreamPath("other.dat").exists());
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem("http://b/2.mp3").state);
        assertTrue(second.isCached("http://a/1.mp3"));
        assertNull(AudioCacheService.getCache("other.dat"));
        second.mergeAndDelete("other.dat"); // merged once: never asked for again
        // A second merge request for a file that was already merged starts no loader service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loaderReportsMissingAndBrokenFiles() throws Exception {
        try (FileOutputStream out = app.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            // The file's bytes are not a cache the loader can read, so loading it ends in ERROR
            // instead of FILE_NOT_FOUND.
            out.write(new byte[] {0, 0, 0, 1, 0});
        }
        start(AudioCacheLoader.class, null, "FILENAME", "missing.dat");
        start(AudioCacheLoader.class, null, "FILENAME", "broken.dat");
        runUntil(() -> broadcast("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FILENAME", "missing.dat") != null
                && broadcast("AudioCacheLoader.broadcast.ERROR", "FILENAME", "broken.dat") != null);
        // Neither a missing file nor a file that cannot be read registers a cache.
        assertNull(AudioCacheService.getCache("missing.dat"));
        assertNull(AudioCacheService.getCache("broken.dat"));
    }

    @Test
    public void mapPurgesOldestUnkeptItemsAndReportsStatusChanges() throws Exception {
        List<String> changes = new ArrayList<>(), deleted = new ArrayList<>();
        // A limit of 2 items, with a delete callback that records the key and the success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        // The cache directory is created so the copy of b can be written into it.
        new File(map.getDirectory()).mkdirs();
        File copy = new File(map.makePath("http://h/b.mp3"));
        Files.write(copy.toPath(), AUDIO);

        map.setFlag("http://h/a.mp3", true);
        map.setItemPath("http://h/b.mp3", copy.getPath());
        map.setStatus("http://h/b.mp3", CacheItem.CacheState.QUEUED);
        map.setStatus("http://h/b.mp3", CacheItem.CacheState.QUEUED);
        // Trace: a is flagged and b holds a file, so c is the third item and goes over the limit
        // of 2. The oldest unflagged item, b, is purged and its file deleted, while the flagged a
        // stays.
        map.setStatus("http://h/c.mp3", CacheItem.CacheState.READY); // third item: b goes, kept a stays
        // Waits for the delete callback to be called.
        runUntil(() -> !deleted.isEmpty());

        // Setting QUEUED twice is reported once, and setting the flag on a reports no status
        // change.
        assertEquals(List.of("http://h/b.mp3 QUEUED", "http://h/c.mp3 READY"), changes);
        assertEquals(List.of("http://h/b.mp3 true"), deleted);
        assertFalse(copy.exists());
        assertTrue(map.isDownloaded("http://h/a.mp3") && map.isCached("http://h/a.mp3"));
        assertFalse(map.isDownloaded("http://h/b.mp3"));

        AudioCacheMap loaded = new AudioCacheMap(2, null);
        loaded.setProgressStatus("http://h/c.mp3", 7, CacheItem.CacheState.DOWNLOADED);
        // The merged item for c brings its progress of 7 and its DOWNLOADED state into the map,
        // replacing the READY that c held before.
        map.mergeFrom(loaded);
        assertEquals(7, map.getItem("http://h/c.mp3").progress);
        assertTrue(map.isCached("http://h/c.mp3"));
    }
}
