/*
 * Tests a playlist manager service by calling its onStartCommand directly with intents named
 * PREFIX + "action." + name, and reading the local broadcasts it answers with. A receiver
 * registered in setUp collects those broadcasts, and nextBroadcast drains them in arrival order.
 * The static current playlist is cleared before and after each test, so a saved, loaded or
 * expanded playlist never leaks into the next test. The last test drives a second manager through
 * its screen instead: runManager forwards the services the screen starts to that manager, and a
 * local HttpServer serves the list it expands.
 */
package com.mivorio.dev546104.app957956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Audio519137_PlaylistManager, driven by the intents its screen sends; Audio519144 expanding its list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions sent to the manager are PREFIX + "action." + name, and its broadcasts are PREFIX +
     * "broadcast." + name.
     */
    private static final String PREFIX = Audio519137_PlaylistManager.ACTION_PREFIX;
    /**
     * One private app file is shared by LOAD, EXPAND and SAVE within a test, so a later load in
     * the same test reads what an earlier save wrote.
     */
    private static final String FILENAME = "Audio519137_playlist.dat";
    /**
     * 86400000 ms is 24 hours, so a file saved moments earlier in the test is well inside the age
     * limit.
     */
    private static final long ONE_DAY = 86400000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and consumed front first by nextBroadcast, so
     * assertions see broadcasts in the order they were sent.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private ServiceController<Audio519137_PlaylistManager> controller;
    /**
     * Incremented on every start, here and in runManager, so each onStartCommand gets a new id
     * starting at 1.
     */
    private int startId;

    @Before
    public void setUp() {
        Audio519137_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are received; any other action never reaches the list,
        // and nextBroadcast would time out.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent matches a filter only if each of its categories is in the filter, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // Only created, never started through the controller; each test sends its intents through
        // start.
        controller = Robolectric.buildService(Audio519137_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        controller.destroy();
        Audio519137_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action) {
        // Explicit component plus the prefixed action, which is how the manager tells requests
        // apart.
        return new Intent(PREFIX + "action." + action, null, context, Audio519137_PlaylistManager.class);
    }

    private Intent load(long maxAgeMillis) {
        Intent intent = intent("LOAD");
        intent.putExtra(Audio519137_PlaylistManager.EXTRA_FILENAME, FILENAME);
        // The maximum age is a long in milliseconds; a saved file older than this is reported
        // STALE.
        intent.putExtra(Audio519137_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }

    private void start(Intent intent) {
        // Flags are 0; calling the service object directly skips the controller, so nothing else
        // is started.
        controller.get().onStartCommand(intent, 0, ++startId);
    }

    /** The next broadcast of the manager (it works on its own thread). */
    private Intent nextBroadcast() throws InterruptedException {
        // Polls every 10 ms for up to 10 s, then fails the test.
        long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper delivers broadcasts that the worker thread posted; without it
            // the receiver would never run.
            shadowOf(Looper.getMainLooper()).idle();
            if (!received.isEmpty()) {
                return received.remove(0);
            }
            Thread.sleep(10);
        }
        fail("no broadcast from the playlist manager");
        // Unreachable after fail, but Java requires the method to return a value.
        return null;
    }

    private void assertBroadcast(String name, String status, Intent broadcast) {
        assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
        // A null status skips the EXTRA_STATUS check, for broadcasts that the test does not
        // inspect beyond their action.
        if (status != null) {
            assertEquals(status, broadcast.getStringExtra(Audio519137_PlaylistManager.EXTRA_STATUS));
        }
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsTheSavedFile() throws Exception {
        // No file exists yet, so the first load reports NOT_FOUND.
        start(load(ONE_DAY));
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", nextBroadcast());

        // A playlist holding only its name; EXPAND fills it from the four resource arrays below.
        Playlist.PlaylistExpander unexpanded = new Playlist.PlaylistExpander(context);
        unexpanded.name = "Audio519137/playlist_0";
        Audio519137_PlaylistManager.setCurrentPlaylist(unexpanded.build());
        Intent expand = intent("EXPAND");
        expand.putExtra(Audio519137_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio519137_track_files);
        expand.putExtra(Audio519137_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio519137_track_titles);
        expand.putExtra(Audio519137_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio519137_track_descriptions);
        expand.putExtra(Audio519137_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio519137_track_types);
        expand.putExtra(Audio519137_PlaylistManager.EXTRA_FILENAME, FILENAME);
        // With this flag the manager sends PLAYLIST_SAVED right after PLAYLIST_EXPANDED, which the
        // next two asserts expect in that order.
        expand.putExtra(Audio519137_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        start(expand);
        assertBroadcast("PLAYLIST_EXPANDED", null, nextBroadcast());
        assertBroadcast("PLAYLIST_SAVED", null, nextBroadcast());

        // Cleared so that the next load can only succeed by reading the saved file.
        Audio519137_PlaylistManager.setCurrentPlaylist(null);
        start(load(ONE_DAY));
        Intent loaded = nextBroadcast();
        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals("Audio519137/playlist_0", loaded.getStringExtra(Audio519137_PlaylistManager.EXTRA_PLAYLIST_ID));
        // FRESH because the file was saved seconds ago, far below the one-day limit.
        assertEquals(PlaylistStatus.FRESH, Audio519137_PlaylistManager.getStatus(controller.get()));
        Playlist playlist = Audio519137_PlaylistManager.getCurrentPlaylist();
        String[] files = context.getResources().getStringArray(R.array.Audio519137_track_files);
        // The loaded playlist has one item per entry of the files array, and item 1 is keyed by
        // the second file name.
        assertEquals(files.length, playlist.size());
        assertEquals(files[1], playlist.getItemKey(1));
    }

    @Test
    public void aSavedPlaylistOlderThanTheMaximumAgeIsStale() throws Exception {
        // fromResources builds the full playlist directly, so no EXPAND is needed before saving.
        Audio519137_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio519137_track_files, R.array.Audio519137_track_titles,
                R.array.Audio519137_track_descriptions, R.array.Audio519137_track_types).build());
        Intent save = intent("SAVE");
        save.putExtra(Audio519137_PlaylistManager.EXTRA_FILENAME, FILENAME);
        start(save);
        assertBroadcast("PLAYLIST_SAVED", null, nextBroadcast());
        // Waits 50 ms so that the file is older than the 10 ms limit of the next load: an age of
        // at least 50 ms is greater than 10, giving STALE.
        Thread.sleep(50);

        start(load(10L));
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", nextBroadcast());
        // The same file, loaded through createLoadIntent without a limit set here, is accepted
        // although it is now at least 50 ms old.
        start(Audio519137_PlaylistManager.createLoadIntent(context, FILENAME));
        assertBroadcast("PLAYLIST_LOADED", null, nextBroadcast());
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsALoadError() throws Exception {
        // A current timestamp followed by a String in place of a playlist; the expected status is
        // ERROR_LOADING, not NOT_FOUND or STALE.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILENAME, Context.MODE_PRIVATE))) {
            out.writeLong(System.currentTimeMillis());
            out.writeObject("not a playlist");
        }
        start(load(ONE_DAY));
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", nextBroadcast());
    }

    @Test
    public void aLoadAfterCancelIsReportedCancelled() throws Exception {
        // The CANCEL comes first, so the following load is answered with an ERROR broadcast whose
        // status is CANCELLED_LOADING.
        start(intent("CANCEL"));
        start(load(ONE_DAY));
        assertBroadcast("ERROR", "CANCELLED_LOADING", nextBroadcast());
    }

    /** Hands the screen's started intents to its manager until done holds (then lets the screen take the last broadcasts). */
    private void runManager(ServiceController<Audio519144_PlaylistManager> manager, BooleanSupplier done)
            throws InterruptedException {
        // Gives up after 10 s, checked once per pass; each pass sleeps 10 ms in the loop update.
        long end = System.currentTimeMillis() + 10000L;
        for (boolean finished = false; !finished; Thread.sleep(10)) {
            assertTrue("the playlist manager did not finish", System.currentTimeMillis() < end);
            // done is read before idling and forwarding, so one more pass runs after it turns
            // true.
            finished = done.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every service start the shadow application recorded; starts of other services
            // are dropped without being run.
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (started.getComponent().getClassName().equals(Audio519144_PlaylistManager.class.getName())) {
                    // Goes through the controller so the manager's startCommand runs with the
                    // screen's own intent.
                    manager.withIntent(started).startCommand(0, ++startId);
                }
            }
        }
    }

    @Test
    public void audio519144ExpandsItsRemoteListOnFirstStartAndAgainOnRefresh() throws Exception {
        // Counts fetches of the list, so the refresh can be told apart from the first load.
        final AtomicInteger requests = new AtomicInteger();
        final byte[] m3u;
        // The app's own asset is served as the remote list.
        try (InputStream in = context.getAssets().open("audio/episodes.m3u")) {
            m3u = in.readAllBytes();
        }
        // Bound to localhost:8000, where the screen is expected to fetch the list; the port must
        // be free, and the finally block frees it again.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8000), 0);
        server.createContext("/audio/episodes.m3u", exchange -> {
            requests.incrementAndGet();
            // The length is known in advance, so the response is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, m3u.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(m3u);
            }
        });
        server.start();
        // Created before the screen so that runManager has a service to forward the screen's first
        // start to.
        ServiceController<Audio519144_PlaylistManager> manager = Robolectric.buildService(Audio519144_PlaylistManager.class).create();
        try {
            ScreenPlaybackTest.bindAudioService();
            ActivityController<Audio519144> controller = Robolectric.buildActivity(Audio519144.class).setup();
            Audio519144 screen = controller.get();
            RecyclerView list = screen.findViewById(R.id.recycler);

            // The first start ends once the screen reads status SAVED, after exactly one fetch.
            runManager(manager, () -> Audio519144_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
            assertEquals(1, requests.get());
            // The recycler's first child is a group holding one row view per track.
            ViewGroup rows = (ViewGroup) list.getChildAt(0);
            String[] titles = {"Episode 1: Low Tone", "Episode 2: High Tone", "Local Radio", "Low Tone"};
            assertEquals(titles.length, rows.getChildCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
            }

            assertTrue(screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
            // SAVED alone could still be left over from the first run, so the wait also requires
            // the second fetch.
            runManager(manager, () -> requests.get() == 2
                    && Audio519144_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
            Playlist refreshed = Audio519144_PlaylistManager.getCurrentPlaylist();
            assertEquals(titles.length, list.getAdapter().getItemCount());
            // The adapter holds the very item object of the current playlist, so the screen shows
            // the refreshed playlist.
            assertSame(refreshed.getItem(0), ((PlaylistAdapter) list.getAdapter()).getItem(0));

            // Turned while an asset's info is read: the restored screen reads it again before its list is back.
            TrackInfoTest.tagSources("asset");
            // Row 3 is the "Low Tone" asset, tagged with artist "Artist" just above.
            TrackInfoTest.pickTrackInfo(screen, 3);
            controller.recreate();
            // A device shows the saved progress dialog again at once (Robolectric restores no managed dialog).
            controller.get().showDialog(3);
            // Runs until the restored screen's dialog shows a title, after its info has been read
            // again.
            runManager(manager, () -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            assertEquals("Low Tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
            assertEquals("Artist", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        } finally {
            // Destroying the manager and stopping the server frees port 8000, which TrackInfoTest
            // also binds.
            manager.destroy();
            server.stop(0);
        }
    }
}
