package com.mivorio.dev546104.app957956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private String requestedPath;
    private TrackInfo2 info;
    private TrackTags tags;
    private Exception error;
    private final AtomicInteger calls = new AtomicInteger();

    private final MetadataFetchTask.Listener streamListener = new MetadataFetchTask.Listener() {
        @Override
        public void onMetadataFetched(TrackInfo2 i, Exception e) {
            info = i;
            error = e;
            calls.incrementAndGet();
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves one page at every path; returns the base uri of a stream on that server. */
    private String serve(final int code, final String page, final CountDownLatch hold) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            requestedPath = exchange.getRequestURI().getPath();
            if (hold != null) {
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static void runToEnd(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void streamFiguresAreReadFromTheServersStatusPage() throws Exception {
        String stream = serve(200, "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,Artist - Song, Part 2 &amp; more</body></html>", null);
        MetadataFetchTask task = new MetadataFetchTask(streamListener);
        task.execute(stream);
        runToEnd(task);

        assertEquals("/7.html", requestedPath);
        assertEquals(1, calls.get());
        assertNull(error);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2 & more", info.getSongTitle());
    }

    @Test
    public void pageThatIsNotAStatusLineGivesAnError() throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(streamListener);
        task.execute(serve(200, "<html><body>Server is down, try later</body></html>", null));
        runToEnd(task);

        assertNotNull(error);
        assertSame(TrackInfo2.empty(), info);
    }

    @Test
    public void missingStatusPageGivesAnError() throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(streamListener);
        task.execute(serve(404, "<html><body>1,1,1,1,1,1,not the page</body></html>", null));
        runToEnd(task);

        assertNotNull(error);
        assertSame(TrackInfo2.empty(), info);
    }

    @Test
    public void unreachableServerGivesAnError() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        MetadataFetchTask task = new MetadataFetchTask(streamListener);
        task.execute("http://localhost:" + port + "/stream");
        runToEnd(task);

        assertEquals(1, calls.get());
        assertNotNull(error);
        assertSame(TrackInfo2.empty(), info);
    }

    @Test
    public void cancelledFetchDoesNotReport() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        MetadataFetchTask task = new MetadataFetchTask(streamListener);
        task.execute(serve(200, "<html><body>1,1,1,1,1,1,Song</body></html>", hold));
        task.cancel(true);
        hold.countDown();
        runToEnd(task);

        assertEquals(0, calls.get());
    }

    private final FileMetadataTask.Listener tagsListener = new FileMetadataTask.Listener() {
        @Override
        public void onTagsRead(TrackTags t, Exception e) {
            tags = t;
            error = e;
            calls.incrementAndGet();
        }
    };

    @Test
    public void fileTagsAreRead() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata("/music/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        FileMetadataTask task = new FileMetadataTask(tagsListener);
        task.execute("/music/a.mp3");
        runToEnd(task);

        assertNull(error);
        assertEquals("Song", tags.title);
        assertEquals("Artist", tags.artist);
        assertEquals("Album", tags.album);
        assertEquals("1999", tags.year);
    }

    @Test
    public void fileWithoutTagsGivesNoTags() throws Exception {
        FileMetadataTask task = new FileMetadataTask(tagsListener);
        task.execute("/music/untagged.mp3");
        runToEnd(task);

        assertEquals(1, calls.get());
        assertNull(error);
        assertNull(tags);
    }

    @Test
    public void unreadableFileGivesAnError() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"),
                new IllegalArgumentException("not audio"));
        FileMetadataTask task = new FileMetadataTask(tagsListener);
        task.execute("/music/bad.mp3");
        runToEnd(task);

        assertNotNull(error);
        assertNull(tags);
    }
}
