/*
 * Tests of Playlist, its PlaylistExpander builder, PlaylistAdapter and AudioItem. They cover the
 * rows shown and marked for a screen's tracks, "playlist" entries expanded into tracks fetched
 * from a local HTTP server, cancelling an expansion that is blocked on the network, next and
 * previous under each repeat mode, shuffling, the comparison methods and parceling an item. tracks
 * builds in-memory playlists of remote files, and serve starts a JDK HttpServer whose replies a
 * test can hold back with a latch.
 */
package com.mivorio.dev546104.app957956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The application context is used to read the resource arrays and the current-row colour.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A playlist of count remote files under the given id. */
    private static Playlist tracks(String id, int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost/track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "file";
        }
        // The titles array is passed twice, so each track's description equals its title.
        return new Playlist.PlaylistExpander(id, "Test").addEntries(files, titles, titles, types).build();
    }

    /** Serves the body at the path once release is open, counting requested down on each request. */
    private static HttpServer serve(String path, final String body, final CountDownLatch requested,
                                    final CountDownLatch release) throws Exception {
        // Port 0 lets the system choose a free port, which tests read back through
        // getAddress().getPort(); a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(path, exchange -> {
            // Counting down before waiting lets a test learn that the request has arrived while
            // the reply is still held back.
            requested.countDown();
            try {
                // The wait is capped at 10 seconds, so a test that never opens release can't block
                // the handler forever; after a timeout the body is still sent.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the interruption isn't lost.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            // The content length is the number of UTF-8 bytes, not the number of characters in the
            // string.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private boolean isMarked(View row) {
        // A row counts as marked only when its background is a ColorDrawable of exactly
        // playlist_current_row; any other background counts as unmarked.
        return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor()
                == context.getResources().getColor(R.color.playlist_current_row);
    }

    @Test
    public void listShowsOneRowPerTrackOfAScreenMarksTheCurrentOneAndReportsTaps() {
        Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio518983_track_files, R.array.Audio518983_track_titles,
                R.array.Audio518983_track_descriptions, R.array.Audio518983_track_types).build();
        final List<String> events = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(context, position -> events.add("click " + position),
                (menu, position) -> events.add("menu " + position), playlist, R.layout.audio_list_row_audio518983);
        RecyclerView list = new RecyclerView(context);
        list.setAdapter(adapter);

        ViewGroup rows = (ViewGroup) list.getChildAt(0);
        String[] titles = context.getResources().getStringArray(R.array.Audio518983_track_titles);
        // The test expects one row per title from the screen's track arrays, each showing its
        // title in order.
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.track_row_title);
            assertEquals(titles[i], title.getText().toString());
        }

        playlist.setCurrentIndex(1);
        // setCurrentIndex alone doesn't refresh the rows, so notifyDataSetChanged rebinds them and
        // moves the mark to index 1.
        adapter.notifyDataSetChanged();
        assertFalse(isMarked(rows.getChildAt(0)));
        assertTrue(isMarked(rows.getChildAt(1)));

        rows.getChildAt(2).performClick();
        rows.getChildAt(1).createContextMenu(new ContextMenuBuilder(context));
        // The click listener receives the position of the tapped row, and the menu listener the
        // position of the row whose context menu was built, in the order the two happened.
        assertEquals(Arrays.asList("click 2", "menu 1"), events);
    }

    @Test
    public void aListEntryIsExpandedIntoItsTracksOverTheNetwork() throws Exception {
        // Audio519144's entries are expected to include one that can be expanded, and
        // Audio518983's none.
        assertTrue(Playlist.isExpandable(context, R.array.Audio519144_track_types, R.array.Audio519144_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio518983_track_types, R.array.Audio518983_track_files));

        // The body holds three entries: a relative ep1.mp3 with a title, an absolute URL with
        // duration -1, and a bare line with no #EXTINF. A release latch of 0 means the server
        // answers at once.
        HttpServer server = serve("/lists/", "#EXTM3U\n#EXTINF:12,First Episode\nep1.mp3\n"
                + "#EXTINF:-1,Radio\nhttp://localhost:9/live\nplain.mp3\n", new CountDownLatch(1),
                new CountDownLatch(0));
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.PlaylistExpander("Test/playlist_0", "Test").addEntries(
                    new String[]{"audio/tone_a.wav", base + "/lists/feed.m3u"},
                    new String[]{"Tone", "Feed"}, new String[]{"A tone", "Feed episodes"},
                    new String[]{"asset", "playlist"}).build();

            // The asset entry stays one track and the feed becomes three, so 1 + 3 = 4.
            assertEquals(4, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            AudioItem episode = playlist.getItem(1);
            // The relative name is resolved against the feed URL's folder: base/lists/feed.m3u
            // gives base/lists/ep1.mp3.
            assertEquals(base + "/lists/ep1.mp3", episode.uri);
            assertEquals("First Episode", episode.title);
            // The description comes from the entry that named the feed, not from the file.
            assertEquals("Feed episodes", episode.description);
            assertTrue(episode.isDownloadable());
            AudioItem radio = playlist.getItem(2);
            // The -1 duration entry is expected to become a live stream that is remote but can't
            // be downloaded.
            assertTrue(radio.type.isLiveStream());
            assertTrue(radio.isRemote());
            assertFalse(radio.isDownloadable());
            // A line without #EXTINF takes its file name as the title.
            assertEquals("plain.mp3", playlist.getItem(3).title);

            // No context serves /missing.m3u, so the JDK server answers 404, and build is expected
            // to return null instead of a partial playlist.
            assertNull(new Playlist.PlaylistExpander("Test/playlist_1", "Test").addEntries(
                    new String[]{base + "/missing.m3u"}, new String[]{"Gone"}, new String[]{""},
                    new String[]{"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelStopsAnExpansionWaitingForTheNetwork() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = serve("/slow.m3u", "a.mp3\n", requested, release);
        try {
            final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Test/playlist_0", "Test");
            // The expander reports pending before any build has started.
            assertTrue(expander.isPending());
            // The result starts out non-null, so the null check passes only if build really
            // returned null.
            final Playlist[] result = {tracks("Test/other", 1)};
            // build runs on its own thread because it blocks until the server answers, which
            // release prevents.
            Thread worker = new Thread(() -> result[0] = expander.addEntries(
                    new String[]{"http://localhost:" + server.getAddress().getPort() + "/slow.m3u"},
                    new String[]{"Slow"}, new String[]{""}, new String[]{"playlist"}).build());
            worker.start();
            // Once the server has the request, the expander is running and waiting on a reply that
            // is being held back.
            assertTrue(requested.await(5, TimeUnit.SECONDS));
            assertTrue(expander.isRunning());

            expander.cancel();
            // The worker has to finish within five seconds even though the server still hasn't
            // replied.
            worker.join(5000);

            assertFalse(worker.isAlive());
            assertTrue(expander.isCancelled());
            assertNull(result[0]);
        } finally {
            // Opening release lets the handler thread stop waiting before the server is stopped.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            Playlist playlist = tracks("Test/playlist_0", 3);
            playlist.repeatMode = mode;
            // Every mode other than OFF is expected to wrap at both ends, including on a manual
            // advance.
            boolean wraps = mode != Playlist.RepeatMode.OFF;

            playlist.setCurrentIndex(1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), 2, playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
            // From the last index 2, OFF stays at 2 while the other modes wrap to 0.
            assertEquals(mode.name(), wraps ? 0 : 2, playlist.getCurrentIndex());

            playlist.setCurrentIndex(0);
            playlist.previous();
            // previous from 0 stays at 0 under OFF and wraps to 2 otherwise.
            assertEquals(mode.name(), wraps ? 2 : 0, playlist.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsTheListAndPlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = tracks("Test/playlist_0", 20);
        Playlist copy = tracks("Test/playlist_0", 20);
        // Two playlists built from the same entries start out in the same play order.
        assertTrue(playlist.hasSameOrder(copy));

        playlist.setCurrentIndex(7);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();

        assertFalse(playlist.hasSameOrder(copy));
        for (int i = 0; i < 20; i++) {
            // Shuffling changes the play order, but getItemKey at each index still matches the
            // copy, so the item list itself is untouched.
            assertEquals(copy.getItemKey(i), playlist.getItemKey(i));
        }
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // Nineteen advances after the current track visit all 20 indices exactly once.
        for (int i = 0; i < 19; i++) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(20, played.size());
        int last = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // A further advance at the end of the shuffled order stays on the last track under the
        // playlist's default repeat mode.
        assertEquals(last, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(7);
        // Back in SEQUENTIAL mode, next follows index order again: 7 goes to 8.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(8, playlist.getCurrentIndex());
    }

    @Test
    public void comparisonsTellSamePlaylistSameInstanceAndSameTrackApart() {
        Playlist playlist = tracks("Test/playlist_0", 3);
        Playlist copy = tracks("Test/playlist_0", 3);
        Playlist other = tracks("Test/playlist_1", 3);

        // matches holds for playlists built with the same id and entries, fails for a different id
        // and is false for null, while isEqualTo holds only for the same instance.
        assertTrue(playlist.matches(copy));
        assertFalse(playlist.matches(other));
        assertFalse(playlist.matches(null));
        assertTrue(playlist.isEqualTo(playlist));
        assertFalse(playlist.isEqualTo(copy));

        assertEquals(2, playlist.indexOf(copy.getItem(2)));
        AudioItem retitled = new AudioItem(copy.getItemKey(2), "Renamed", null, PlayerType.FILE);
        // indexOf compares whole items, so a changed title gives -1, while indexOfUri finds the
        // track by its URI alone.
        assertEquals(-1, playlist.indexOf(retitled));
        assertEquals(2, playlist.indexOfUri(retitled.uri));
        assertFalse(playlist.getItem(0).matches(AudioItem.empty()));
        // Two nulls count as the same item.
        assertTrue(AudioItem.areSame(null, null));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://localhost/a.mp3", "A", "About A", PlayerType.FILE);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinding to position 0 is needed because reading starts from the current position,
        // which is at the end after the write.
        parcel.setDataPosition(0);

        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertTrue(back.matches(item));
        // The description and the extra metadata fields are checked one by one after the round
        // trip.
        assertEquals(Arrays.asList("About A", "Artist", "Album", "2001"),
                Arrays.asList(back.description, back.artist, back.album, back.year));
    }
}
