package com.mivorio.dev546104.app957956;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of the playlist a screen hands over (setPlaylist) on a MediaPlayer: asset files
 * (playlist.folder + "/" + uri), local files and remote or live-stream uris. The screens drive it
 * with the actions below through startService and follow it through the local broadcasts below;
 * bound clients get the service itself from the ServiceBinder.
 *
 * When a track ends the next one is chosen by the playlist's repeat mode (its shuffle mode is
 * already in the playlist's order). A track that fails to play counts in errorCount and is
 * skipped; once as many tracks in a row as the playlist holds have failed, playback stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev546104.app957956.audio.action.";
    /** Sent with bindService only; it starts nothing. */
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREV = ACTION_PREFIX + "PREV";

    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app957956.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    public static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev546104.app957956.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** What the playlist managers put their broadcasts' playlist id under. */
    private static final String PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The playlists the playlist managers have loaded, by playlist id (onPlaylistLoaded). A PLAY
     * for a playlist the service does not hold has the manager load it and takes it from here
     * when the manager broadcasts that it is loaded.
     */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<String, Playlist>();

    /** The running instance, for the static hooks; set and read on the main thread only. */
    private static AudioService runningService;

    /** Tracks that failed to play in a row; a track that starts playing sets it back to 0. */
    public int errorCount;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;

    /** Whether the playlist being waited for starts playing when it arrives. */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    private BroadcastReceiver playlistManagerReceiver;

    /**
     * It re-posts itself only while Playing with a prepared player, so a pause, stop or release
     * ends the chain. setState and releasePlayer also remove it, so only one chain runs at a time.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing && prepared) {
                broadcastPosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Called by a playlist manager (on its worker thread) once it has loaded a playlist: it is
     * kept for a PLAY that waits for it, and a running service that holds a playlist with the
     * same id takes the new one, keeping its current track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        // The map is filled on the managers' worker threads and read on the main thread, so every
        // access locks on it.
        synchronized (loadedPlaylists) {
            loadedPlaylists.put(loaded.id, loaded);
        }
        // runningService and the held playlist are only touched on the main thread, so the swap is
        // posted there and not done on the caller's thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (runningService != null) {
                    runningService.adoptLoadedPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by a playlist manager with the playlist it has just expanded (the one from before
     * the expansion): that one is no longer kept, so a later PLAY for its id loads the expanded
     * playlist the manager saves. A screen hands the expanded playlist to the service itself.
     */
    public static void onPlaylistExpanded(Playlist unexpanded) {
        if (unexpanded == null) {
            return;
        }
        synchronized (loadedPlaylists) {
            // This compares identity, not the id. A playlist loaded again under the same id since
            // then stays kept.
            if (loadedPlaylists.get(unexpanded.id) == unexpanded) {
                loadedPlaylists.remove(unexpanded.id);
            }
        }
    }

    private static Playlist getLoadedPlaylist(String id) {
        synchronized (loadedPlaylists) {
            return loadedPlaylists.get(id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. IMPORTANCE_LOW keeps the ongoing playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        cancelPlaylistWait();
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        stopForeground(true);
        // This is cleared only while it still points here, so an instance that has set itself
        // since keeps the static hooks working.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Without the extra the last type is kept. It goes out with every state broadcast.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                next();
            } else if (ACTION_PREV.equals(action)) {
                previous();
            }
        }
        // The system does not recreate the service after killing its process.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The service plays from this playlist from now on; a track already playing goes on. */
    public void setPlaylist(Playlist playlist) {
        // This does not touch currentItem or errorCount.
        this.playlist = playlist;
    }

    /** The track loaded in the player, or null when none is. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // The same fallback shows in the notification title.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
            return getString(R.string.no_track);
        }
        return nowPlayingText;
    }

    /** Milliseconds, or -1 while no track is prepared. */
    public int getDuration() {
        // The player is read only once prepared, since asking a MediaPlayer for its duration
        // before that is an illegal state.
        return prepared ? player.getDuration() : -1;
    }

    /** Milliseconds, or -1 while no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins. The field applies only with no playlist, or one without a
        // mode.
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Written to both, so the mode also holds for a later playlist that has none of its own.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null && playlist.shuffleMode != null) {
            return playlist.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** A track is prepared in the player (playing or paused). */
    public boolean hasTrack() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The current track comes from the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /**
     * Whether a playlist that a PLAY waits for (one the service did not hold) starts playing when
     * its playlist manager has loaded it. A screen that hands over its own playlist clears it.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void seekTo(int ms) {
        // Live streams cannot seek. The position goes out at once instead of waiting up to a
        // second for the ticker.
        if (prepared && !isLiveStream(currentItem)) {
            player.seekTo(ms);
            broadcastPosition(ms);
        }
    }

    /**
     * PLAY with a PLAYLIST_ID the service does not hold (the "play locally" intent that the cache
     * service fires after a download, possibly with no screen left) has the playlist manager load
     * that playlist and plays the track once it is loaded. Otherwise the track of the held
     * playlist is played.
     */
    private void handlePlay(Intent intent) {
        // -1 without the extra. play() then uses the current track, or track 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // The service waits only when another playlist is named and both the load intent and the
        // manager prefix came with it. In every other case it plays from the held playlist, which
        // reports an error when there is none.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (loadIntent != null && managerPrefix != null) {
                awaitPlaylist(playlistId, managerPrefix, index, intent.getStringExtra(EXTRA_TITLE), loadIntent);
                return;
            }
        }
        play(index);
    }

    private void awaitPlaylist(String playlistId, String managerPrefix, int index, String title, PendingIntent loadIntent) {
        // Only one wait at a time: a newer PLAY drops the earlier receiver and pending track.
        cancelPlaylistWait();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingTitle = title;
        // A screen can clear this with setAutoStart(false) before the load arrives. The playlist
        // is then only kept, not played.
        autoStart = true;
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        // Every local broadcast here carries CATEGORY_DEFAULT, and an intent matches only a filter
        // that lists all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistManagerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onPlaylistManagerBroadcast(intent);
            }
        };
        // The receiver is registered before the load is requested, so a load that finishes at once
        // is not missed.
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPlaylistWait();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void onPlaylistManagerBroadcast(Intent intent) {
        String action = intent.getAction();
        // Actions carry the manager's prefix, hence endsWith. Anything else (PLAYLIST_NOT_LOADED)
        // ends the wait with an error.
        if (action != null && action.endsWith("broadcast.PLAYLIST_LOADED")) {
            String id = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_PLAYLIST_ID);
            // A load of some other playlist leaves the wait in place.
            if (pendingPlaylistId == null || !pendingPlaylistId.equals(id)) {
                return;
            }
            // These are copied first because cancelPlaylistWait clears the pending fields and
            // autoStart.
            boolean start = autoStart;
            int index = pendingTrackIndex;
            String title = pendingTitle;
            cancelPlaylistWait();
            // It is taken from the map onPlaylistLoaded fills. It is null when the manager
            // broadcast without calling that, or when onPlaylistExpanded dropped it.
            Playlist loaded = getLoadedPlaylist(id);
            if (loaded == null) {
                broadcastError(getString(R.string.error_no_playlist));
            } else if (start) {
                setPlaylist(loaded);
                // Failures counted on the previous playlist must not stop the new one early.
                errorCount = 0;
                play(findTrack(loaded, index, title));
            }
        } else {
            cancelPlaylistWait();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * The track index of a PLAY intent can be out of date when the playlist file has changed
     * since, so the title sent with it finds the track when the index no longer points at it.
     */
    private static int findTrack(Playlist list, int index, String title) {
        if (title != null) {
            AudioItem item = list.getItem(index);
            if (item == null || !title.equals(item.title)) {
                // With duplicate titles the first match wins. With no match the stale index is
                // returned and play() falls back.
                for (int i = 0; i < list.size(); i++) {
                    if (title.equals(list.getItem(i).title)) {
                        return i;
                    }
                }
            }
        }
        return index;
    }

    private void cancelPlaylistWait() {
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // pendingTrackIndex is left as is; it is only read while pendingPlaylistId matches.
        pendingPlaylistId = null;
        pendingTitle = null;
        autoStart = false;
    }

    private void adoptLoadedPlaylist(Playlist loaded) {
        // Only another object with the held playlist's id is taken. A null id never matches.
        if (playlist == null || playlist == loaded || loaded.id == null || !loaded.id.equals(playlist.id)) {
            return;
        }
        // Indexes can shift in the reloaded list, so the current track is looked up by uri. If the
        // uri is missing the old index is used, and it is set only if it is valid in the new list.
        int index = currentItem != null ? loaded.indexOfUri(currentItem.uri) : -1;
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
        }
        setPlaylist(loaded);
    }

    /**
     * Plays the track at index (the playlist's current track when index is not valid). The track
     * already loaded is not started again: when paused it resumes.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // E.g. index -1 with current track 3 plays track 3. With no valid current track it
            // plays track 0.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // The position is set before the same-track check, so the playlist follows even when
        // nothing restarts.
        playlist.setCurrentIndex(index);
        // For the same track, Playing and Preparing are left alone. Paused before preparation ends
        // goes back to Preparing, so onPrepared starts it.
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // The old player is released first, and prepared is cleared. Its late callbacks fail the
        // mp != player checks below.
        releasePlayer();
        currentItem = item;
        setNowPlayingText(describe(item));
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // This is set before prepareAsync, so onPrepared starts the track unless a pause comes
        // first. It also enters the foreground.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        // This keeps the CPU awake during playback and needs the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // The asset path joins the playlist's folder; it is null when no playlist is held.
                AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist != null ? playlist.folder : null));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor may be closed once setDataSource has returned.
                    afd.close();
                }
            } else {
                // A local path, a file: uri or a network uri.
                player.setDataSource(item.uri);
            }
            // This runs asynchronously so network sources do not block the main thread. onPrepared
            // or onError follows.
            player.prepareAsync();
        } catch (IOException e) {
            // A synchronous failure is skipped like one the player reports.
            trackFailed();
        } catch (RuntimeException e) {
            // IllegalArgumentException, IllegalStateException, SecurityException from the player.
            trackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a released earlier player are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        errorCount = 0;
        // A pause while preparing leaves the track prepared but not started.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            // A new player starts the same track again from its beginning.
            startTrack(currentItem);
        } else {
            advance();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            trackFailed();
        }
        // Handled: no onCompletion follows.
        return true;
    }

    /**
     * The failed track is skipped like an ended one, except that repeating one track moves on to
     * the next one too; once as many tracks in a row as the playlist holds have failed, playback
     * stops.
     */
    private void trackFailed() {
        AudioItem failed = currentItem;
        // E.g. with 3 tracks, three failures in a row stop playback. A track that prepares in
        // between resets the count.
        errorCount++;
        releasePlayer();
        broadcastError(getString(R.string.error_unable_to_play_track, describe(failed)));
        // With no playlist there is nothing to advance to.
        if (playlist == null || errorCount >= playlist.size()) {
            stop();
        } else {
            advance();
        }
    }

    /**
     * Moves on to the next track in the playlist's play order (shuffled or not) and plays it.
     * The playlist goes round from the last track to the first unless repeat is off; then it
     * stays at the last track and playback stops.
     */
    private void advance() {
        int index = playlist.getCurrentIndex();
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // With one track and repeat on, the index stays the same but the track starts again.
        if (playlist.getCurrentIndex() == index && getRepeatMode() == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            startTrack(playlist.getCurrentItem());
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Only Playing has a started player to pause. From Preparing only the state changes,
            // so onPrepared leaves the track unstarted. Stopped and Paused are left as they are.
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        cancelPlaylistWait();
        releasePlayer();
        currentItem = null;
        // This avoids a second Stopped broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        setNowPlayingText(null);
        // This ends the started service; bound clients still keep it alive.
        stopSelf();
    }

    private void next() {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        playlist.next(Playlist.AdvanceReason.MANUAL);
        // play() restarts only a different track. With one track it resumes a paused player and
        // otherwise does nothing.
        play(playlist.getCurrentIndex());
    }

    /**
     * Goes to the track before the current one in play order. At the first track with repeat off
     * the playlist stays there, and that track starts again from its beginning.
     */
    private void previous() {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        int index = playlist.getCurrentIndex();
        playlist.previous();
        if (playlist.getCurrentIndex() == index) {
            // play() then resumes the same track if paused, and otherwise leaves it playing from
            // 0.
            seekTo(0);
        }
        play(playlist.getCurrentIndex());
    }

    private void releasePlayer() {
        // The ticker goes first so it never reads a released player.
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        // getDuration and getPosition return -1 from now on.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            // The first tick comes one second after Playing.
            handler.postDelayed(positionTicker, POSITION_INTERVAL_MILLIS);
        }
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            // startForeground with the same id also refreshes the notification text. true removes
            // the notification when leaving the foreground.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Sent by name, so receivers depend on the constant names.
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // This is null after stop.
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocalBroadcast(intent);
    }

    private void broadcastPosition(int ms) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        sendLocalBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // Builders without a channel are for releases before API 26.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                : new Notification.Builder(this);
        return builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.listening_to, getNowPlayingText()))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /** The title, or the uri for a track without one. */
    private static String describe(AudioItem item) {
        if (item == null) {
            // currentItem can be null when trackFailed runs.
            return "";
        }
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    private static boolean isLiveStream(AudioItem item) {
        return item != null && item.type != null && item.type.isLiveStream();
    }
}
