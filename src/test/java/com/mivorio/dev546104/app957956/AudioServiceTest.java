/*
 * Drives AudioService with start intents, idles Robolectric's main looper so that posted work and
 * playback time advance, and checks the results through the service's getters and through
 * broadcasts recorded via LocalBroadcastManager. The MediaPlayer shadow gives every source a fixed
 * length with no preparation delay, so playFor can move a track to its completion. The tests cover
 * the three repeat modes, error counting across failed tracks, the names of state broadcasts,
 * seeking, previous at the first track, and a playlist loaded on demand through a PendingIntent.
 */
package com.mivorio.dev546104.app957956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven by its intents, on Robolectric's MediaPlayer (every track lasts 5 s). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Every source lasts this long, so advancing TRACK_MILLIS + 10 ms takes one track past its
     * end.
     */
    private static final int TRACK_MILLIS = 5000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Local broadcasts are delivered on the main looper, which runs on the test thread, so a plain
     * list is enough here.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo gives a duration of 5000 ms and a preparation delay of 0, so prepare completes
        // as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only create is run here; each command is delivered later by send().
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /**
     * Builds a playlist from parallel arrays of the same length. The titles are "Track 0", "Track
     * 1" and so on, each description is empty, and each type is "file".
     */
    private static Playlist playlist(String id, String... uris) {
        String[] titles = new String[uris.length];
        String[] descriptions = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "";
            types[i] = "file";
        }
        return new Playlist.PlaylistExpander(id, "Test").addEntries(uris, titles, descriptions, types).build();
    }

    private Playlist handOver(Playlist.RepeatMode mode, String... uris) {
        Playlist list = playlist("test/playlist", uris);
        service.setPlaylist(list);
        // errorCount is reset after the playlist is handed over, so each test counts failed tracks
        // from zero.
        service.errorCount = 0;
        service.setRepeatMode(mode);
        return list;
    }

    /**
     * A negative trackIndex sends no EXTRA_TRACK_INDEX extra. After the command, the looper is
     * idled so that preparation and broadcasts run.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(int millis) {
        // idleFor advances the looper's clock by millis, and the simulated player's position moves
        // with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                // String.valueOf turns a missing value into "null". The test of state names relies
                // on this.
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    @Test
    public void repeatOffPlaysOnToTheLastTrackThenStops() {
        Playlist list = handOver(Playlist.RepeatMode.OFF, "http://localhost/a.mp3", "http://localhost/b.mp3");
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());

        // Track a ends after 5010 ms, and with repeat off the next track b plays at index 1.
        playFor(TRACK_MILLIS + 10);
        assertTrue(service.isPlaying());
        assertEquals(1, list.getCurrentIndex());
        assertEquals("http://localhost/b.mp3", service.getCurrentItem().uri);

        // Once b, the last track, ends, the service stops, releases the track, and shows the
        // no_track text.
        playFor(TRACK_MILLIS + 10);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    @Test
    public void repeatOneTrackPlaysTheSameTrackAgain() {
        Playlist list = handOver(Playlist.RepeatMode.ONE_TRACK, "http://localhost/a.mp3", "http://localhost/b.mp3");
        send(service.getPlayAction(), 0);
        // With repeat one, the end of track 0 restarts it, so the index stays 0 and the position
        // is back below 5000.
        playFor(TRACK_MILLIS + 10);
        assertTrue(service.isPlaying());
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.getPosition() < TRACK_MILLIS);
    }

    @Test
    public void repeatAllTracksGoesFromTheLastTrackToTheFirst() {
        Playlist list = handOver(Playlist.RepeatMode.ALL_TRACKS, "http://localhost/a.mp3", "http://localhost/b.mp3");
        // Starting at index 1, the last track, shows that the end of the list wraps to 0.
        send(service.getPlayAction(), 1);
        playFor(TRACK_MILLIS + 10);
        assertTrue(service.isPlaying());
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void failedTracksAreCountedAndAdvancingStopsOnceAllHaveFailed() {
        // With repeat all, skipping failed tracks would go round for ever without the count.
        for (int i = 1; i <= 3; i++) {
            // Each bad source throws IOException when it is set on the player.
            ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/bad" + i + ".mp3"),
                    new IOException("refused"));
        }
        handOver(Playlist.RepeatMode.ALL_TRACKS, "http://localhost/bad1.mp3", "http://localhost/bad2.mp3",
                "http://localhost/bad3.mp3");
        // Trace: bad2 at index 1 fails, then bad3, then bad1 after the wrap. That makes three
        // errors for three tracks, so the service stops instead of going round again. The first
        // error names Track 1, the track that was asked for.
        send(service.getPlayAction(), 1);
        assertEquals(3, service.errorCount);
        assertTrue(service.isStopped());
        assertEquals(3, received(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE).size());
        assertEquals(app.getString(R.string.error_unable_to_play_track, "Track 1"),
                received(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE).get(0));
    }

    @Test
    public void stateChangesAreBroadcastByName() {
        handOver(Playlist.RepeatMode.OFF, "http://localhost/a.mp3");
        send(service.getPlayAction(), 0);
        playFor(2000);
        // Pausing after 2000 ms of play, then sending play for the same index.
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 0);
        // Play on the paused track resumes it where it was.
        assertTrue(service.getPosition() >= 2000);
        send(service.getStopAction(), -1);

        // Preparing appears once, because the resume does not prepare the track again.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"),
                received(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
        List<String> texts = received(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT);
        // The text is set to "Track 0" when play starts and cleared on stop, and received()
        // records the cleared value as "null".
        assertEquals(List.of("Track 0", "null"), texts);
    }

    @Test
    public void seekMovesThePlayerAndIsBroadcast() {
        handOver(Playlist.RepeatMode.OFF, "http://localhost/a.mp3");
        send(service.getPlayAction(), 0);
        service.seekTo(3000);
        // Idling delivers the position broadcast, and the last POSITION_CHANGED value is the seek
        // target, 3000.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, service.getPosition());
        List<String> positions = received(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION);
        assertEquals("3000", positions.get(positions.size() - 1));
    }

    @Test
    public void previousAtTheFirstTrackWithRepeatOffStartsItAgain() {
        Playlist list = handOver(Playlist.RepeatMode.OFF, "http://localhost/a.mp3", "http://localhost/b.mp3");
        send(service.getPlayAction(), 0);
        playFor(3000);
        // After 3000 ms on the first track with repeat off, previous restarts track 0 from the
        // beginning instead of moving the index.
        send(service.getPrevAction(), -1);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 1000);
    }

    @Test
    public void playForAPlaylistNotHeldLoadsItAndThenPlays() {
        // The action prefix of the test playlist manager. The load intent names
        // TestPlaylistManager by its class name.
        String prefix = "com.mivorio.dev546104.app957956.Test.PlaylistManager.";
        Intent load = new Intent(prefix + "action.LOAD").setClassName(app, "com.mivorio.dev546104.app957956.TestPlaylistManager");
        // The play intent names a playlist the service does not hold, together with the manager
        // prefix, the title of the wanted track, and a PendingIntent that loads the playlist.
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "test/other")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, prefix)
                .putExtra(AudioService.EXTRA_TITLE, "Track 1")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The service sends the load PendingIntent, which Robolectric records as a started
        // service, and it stays stopped until the playlist is loaded.
        assertEquals(prefix + "action.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // What the playlist manager does once it has loaded the file.
        Playlist loaded = playlist("test/other", "http://localhost/a.mp3", "http://localhost/b.mp3");
        // The loaded playlist is handed to the service, and the PLAYLIST_LOADED broadcast under
        // the manager prefix tells it that the playlist id is ready.
        AudioService.onPlaylistLoaded(loaded);
        Intent done = new Intent(prefix + "broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID", "test/other");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        shadowOf(Looper.getMainLooper()).idle();

        // The service now holds the loaded playlist and has started playing it.
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        // The title finds the track when the index no longer points at it.
        assertEquals("http://localhost/b.mp3", service.getCurrentItem().uri);
    }
}
