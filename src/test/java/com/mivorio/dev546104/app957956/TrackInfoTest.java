/*
 * Tests the stream and file metadata tasks and the track info entry of several screens' context
 * menus. MetadataFetchTask is pointed at a local HttpServer that serves one page at every path and
 * records the path it was asked for; FileMetadataTask reads tags that Robolectric's
 * MediaMetadataRetriever shadow was given. Both listeners store the last result and error in
 * shared fields and count their calls, so a test can tell one report from none. runToEnd idles the
 * main looper until a task has finished, because the listener is reached from there. The screen
 * tests long-press a row, pick "track info" and wait for the info dialog; PlaylistManagerTest
 * reuses pickTrackInfo and tagSources.
 */
package com.mivorio.dev546104.app957956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * Last path the server was asked for; set back to null by a test that needs to see whether any
     * request follows.
     */
    private String requestedPath;
    private TrackInfo2 info;
    private TrackTags tags;
    /**
     * Shared by both listeners; null after a successful report.
     */
    private Exception error;
    /**
     * Counts listener calls, so a test can tell a report with empty values from no report at all.
     */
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
        // Only tests that call serve start a server.
        if (server != null) {
            server.stop(0);
        }
    }

    private String serve(final int code, final String page, final CountDownLatch hold) throws Exception {
        // Port 0 lets the system pick any free port.
        return serve(0, code, page, hold);
    }

    /** Serves one page at every path on the port (0: any free one); returns the base uri of a stream on that server. */
    private String serve(int port, final int code, final String page, final CountDownLatch hold) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            // Recorded before any hold, so the path is known even while the answer is held back.
            requestedPath = exchange.getRequestURI().getPath();
            // With a latch, the answer is held until the test counts it down, which lets a test
            // cancel the task mid-request.
            if (hold != null) {
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            // Closing the exchange ends the response.
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Any path gets the page, since the context is "/"; the tests expect the task to ask for
        // "/7.html" on this host and port.
        return "http://localhost:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private static void runToEnd(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Waits up to 10 s, idling the main looper so the task's finish step can run, then asserts
        // that it finished.
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void streamFiguresAreReadFromTheServersStatusPage() throws Exception {
        // The six numbers fill the figures in order (current 12, online 1, peak 30, max 100,
        // unique 9, bitrate 128); the rest, commas included, is the song title with "&amp;"
        // decoded to "&".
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
        // On any failure the listener gets the one shared empty instance.
        assertSame(TrackInfo2.empty(), info);
    }

    @Test
    public void missingStatusPageGivesAnError() throws Exception {
        MetadataFetchTask task = new MetadataFetchTask(streamListener);
        // The body looks like a status line, but the 404 code alone makes the fetch fail.
        task.execute(serve(404, "<html><body>1,1,1,1,1,1,not the page</body></html>", null));
        runToEnd(task);

        assertNotNull(error);
        assertSame(TrackInfo2.empty(), info);
    }

    @Test
    public void unreachableServerGivesAnError() throws Exception {
        int port;
        // Closing the socket leaves the free port with no listener, so the connection is refused.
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
        // Cancelled while the server holds its answer; the hold is then released so the request
        // can end, and the listener is never called.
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
        // Tags are keyed by the path string that the task is given.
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

        // No tags and no error: the listener is still called once, with null tags.
        assertEquals(1, calls.get());
        assertNull(error);
        assertNull(tags);
    }

    @Test
    public void unreadableFileGivesAnError() throws Exception {
        // The shadow retriever throws for this source, which the task reports as an error with
        // null tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/music/bad.mp3"),
                new IllegalArgumentException("not audio"));
        FileMetadataTask task = new FileMetadataTask(tagsListener);
        task.execute("/music/bad.mp3");
        runToEnd(task);

        assertNotNull(error);
        assertNull(tags);
    }

    /** Long-presses the row of a screen's list and picks "track info" from its context menu. */
    static void pickTrackInfo(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ((ViewGroup) list.getChildAt(0)).getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = 0;
        // The entry is found by its label rather than its position, since menus differ between
        // screens.
        while (!menu.getAdapter().getItem(item).toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
            item++;
        }
        shadowOf(menu).performItemClick(item);
    }

    /** Picks "track info" for the row and waits for the info dialog. */
    private static Dialog openTrackInfo(Activity screen, int row) throws InterruptedException {
        pickTrackInfo(screen, row);
        // A progress dialog shows while the info is read; the loop below waits until the info
        // dialog replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        long end = System.currentTimeMillis() + 10000;
        Dialog dialog;
        while ((dialog = ShadowDialog.getLatestDialog()).findViewById(R.id.title_text) == null) {
            assertTrue("no track info shown", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Robolectric prepares a managed dialog only when it creates it (a device does on every show).
        screen.removeDialog(2);
        screen.removeDialog(3);
        return dialog;
    }

    private static <T extends Activity> T openScreen(Class<T> type) {
        ScreenPlaybackTest.bindAudioService();
        T screen = Robolectric.buildActivity(type).setup().get();
        // Idling runs what the screen posted during setup before the test touches it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoMenuShowsAnAssetsTitleAndALiveStreamsFigures() throws Exception {
        // Port 8000, so the screen's stream row reaches this server.
        serve(8000, 200, "<html><body>12,1,30,100,9,128,Artist - Song</body></html>", null);
        Application app = RuntimeEnvironment.getApplication();
        Audio518983 screen = openScreen(Audio518983.class);

        Dialog info = openTrackInfo(screen, 0);
        assertEquals("Low Tone", text(info, R.id.title_text));
        info.cancel();

        info = openTrackInfo(screen, 2);
        assertEquals("/7.html", requestedPath);
        String sep = System.lineSeparator();
        // Title, a blank line, then the song from the status page.
        assertEquals("Local Radio" + sep + sep + "Artist - Song", text(info, R.id.title_text));
        // One line per figure; the current-listeners line takes both the current (12) and unique
        // (9) counts.
        assertEquals(app.getString(R.string.metadata_status_online) + sep
                + app.getString(R.string.metadata_current_listeners, 12, 9) + sep
                + app.getString(R.string.metadata_peak_listeners, 30) + sep
                + app.getString(R.string.metadata_max_listeners, 100) + sep
                + app.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotFetchedAgain() throws Exception {
        // An error code with an empty body makes the first fetch fail.
        serve(8000, 500, "", null);
        Audio518983 screen = openScreen(Audio518983.class);
        openTrackInfo(screen, 2).cancel();
        assertEquals("/7.html", requestedPath);

        // Reset so the second open shows whether any request was made.
        requestedPath = null;
        Dialog info = openTrackInfo(screen, 2);
        // No request the second time: the failed stream is not fetched again, and the dialog shows
        // only the station name.
        assertNull(requestedPath);
        assertEquals("Local Radio", text(info, R.id.title_text));
    }

    /** Gives the sources (an asset opened by the app is "asset") the artist "Artist" and the year "1999". */
    static void tagSources(String... sources) {
        // Every data source opened from a file descriptor is named "asset", so tags on "asset"
        // apply to any asset the app opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : sources) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
    }

    @Test
    public void trackInfoMenuShowsTheTagsOfAnAssetOrAFile() throws Exception {
        // Rows read from an asset or from this URL get the same artist and year.
        tagSources("asset", "http://localhost:8000/audio/tone_a.wav");
        // Each pair is a screen class and the row whose info is opened.
        Object[][] rows = {{Audio518983.class, 0}, {Audio519137.class, 0}, {Audio519139.class, 1},
                {Audio519151.class, 0}, {Audio519152.class, 0}, {Audio519169.class, 0}, {Audio519175.class, 0}, {Audio519177.class, 1}};
        for (Object[] row : rows) {
            Activity screen = openScreen((Class<? extends Activity>) row[0]);
            Dialog info = openTrackInfo(screen, (Integer) row[1]);
            // The screen's name is the failure message, so a failing screen is easy to spot.
            assertEquals(screen.getLocalClassName(), "Artist", text(info, R.id.artist_text));
            assertEquals("1999", text(info, R.id.year_text));
            info.cancel();
        }
    }
}
