/*
 * An IntentService that loads, saves and expands one shared playlist on its worker thread and
 * reports each outcome through local broadcasts. Every step writes its status both to a volatile
 * field and to SharedPreferences, so the static query methods can read it from any ContextWrapper
 * without a running instance. CANCEL intents are handled in onStartCommand on the main thread.
 * There they set a flag and cancel the current loader and expander, and onHandleIntent checks both
 * after its work and sends an error instead of a result. onDestroy cancels unfinished loader and
 * expander work, but it leaves the loader alone while a save is in progress.
 */
package com.mivorio.dev546104.app957956;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519175_PlaylistManager extends IntentService {

    /**
     * The same field holds the loader for both loading and saving, because savePlaylist replaces
     * it with a loader wrapping the playlist being saved. It is volatile because the worker thread
     * assigns it while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * This is static, so the playlist outlives any one service instance. EXPAND uses it as the
     * base to extend, SAVE writes it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Only a CANCEL intent sets this, on the main thread. LOAD reads it after loading, and EXPAND
     * reads it before building.
     */
    private volatile boolean cancelled;

    /**
     * This is the in-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so setStatus must run before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PK_STATUS = "STATUS";

    private static final String PREFS_NAME = "com.mivorio.dev546104.app957956.Audio519175.PlaylistManager";

    private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app957956.PlaylistManager.extra.";


    public Audio519175_PlaylistManager() {
        super("Audio519175_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.";
    }

    /**
     * Reads the persisted status, so the result reflects the last setStatus call by any instance.
     * A missing key yields UNKNOWN, and a stored string that names no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(PK_STATUS)) {
            result = PlaylistStatus.valueOf(settings.getString(PK_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio519175_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so the file is accepted however old
     * it is. Without this extra, onHandleIntent would fall back to 86400000 ms, which is 24 h.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(context, Audio519175_PlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFilename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result and error leaves through this broadcaster, so it must exist before
        // onHandleIntent runs.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't interrupt the loader while it is saving a playlist.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
        // effect at once, even while an earlier intent is still in onHandleIntent. The CANCEL
        // intent still goes to super and later reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Setting LOADING first makes isLoadingOrExpanding true during the load.
                // loadPlaylist then overwrites it with FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                // but a loader cancelled without failing leaves LOADING in place.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                if (filename != null && !"".equals(filename)) {
                    // If the intent has no max-age extra, files older than one day are treated as
                    // stale.
                    Playlist playlist = loadPlaylist(filename, intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L));

                    // After the load returns, any of three signals sends the request to
                    // CANCELLED_LOADING: the cancel flag, a cancelled loader or a cancelled
                    // expander.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast goes out, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                setCurrentPlaylist(playlist);
                                intentBroadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                                intentBroadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                                broadcaster.sendBroadcast(intentBroadcast);
                            }
                        } else {
                            // Notify that the playlist wasn't loaded
                            Intent intentBroadcast = new Intent();
                            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and
                            // the STATUS extra tells receivers which.
                            intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            intentBroadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            intentBroadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcaster.sendBroadcast(intentBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // This branch is reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE always writes the static currentPlaylist. A null playlist or a null or
                // empty filename ends in ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist existingPlaylist = currentPlaylist;

                if (existingPlaylist != null) {
                    // Expand the existing playlist with the tracks from the resource arrays
                    final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes the first test, because "".equals(null) is false, so
                    // with the flag set savePlaylist still runs and then fails with ERROR_SAVING.
                    final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    if (!cancelled) {
                        if (existingPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is kept in a field so that onStartCommand and
                                // onDestroy can cancel it while entries are being added.
                                playlistExpander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
                                if (playlistExpander != null) {
                                    // Create expanded playlist
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Shuffle, repeat mode, current index and position are carried
                                    // over from the existing playlist to the expanded one.
                                    playlistExpander.shuffle = existingPlaylist.shuffle;
                                    playlistExpander.repeatMode = existingPlaylist.repeatMode;
                                    playlistExpander.currentIndex = existingPlaylist.currentIndex;
                                    playlistExpander.currentPosition = existingPlaylist.currentPosition;

                                    playlist = playlistExpander.addEntries(files, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, existingPlaylist.id);
                    }

                    // A cancel that arrives from the main thread while addEntries or build is
                    // running shows up here as a cancelled expander.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the existing playlist, while currentPlaylist
                            // and the broadcast get the newly built one.
                            AudioService.onPlaylistExpanded(existingPlaylist);
                            if (playlist != null) {
                                Intent intentBroadcast = new Intent();
                                intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio519175_PlaylistManager.setCurrentPlaylist(playlist);
                                intentBroadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                                this.broadcaster.sendBroadcast(intentBroadcast);
                            }
                            // Saving runs after the EXPANDED broadcast and sets SAVING, then SAVED
                            // or ERROR_SAVING, so the persisted status ends as the result of the
                            // save.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, existingPlaylist.id);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, existingPlaylist.id);
                    }

                } else {
                    // With no current playlist there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The current time is taken before loading, so the time the load takes does not
                // count toward the age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    long playlistAgeMillis = now - playlistLoader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // the age 90000000 exceeds the limit, so the result is STALE and null. A
                    // timestamp in the future gives a negative age, which is also stale unless
                    // maxAgeMillis is at most 0.
                    if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This callback runs on the worker thread before onHandleIntent's cancel
                        // checks.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistLoader while status is SAVING makes onDestroy skip cancelling this
            // loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Every failure path, whether null input or IOException, ends here with ERROR_SAVING and
        // an error broadcast, which may carry no filename.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * The field serves this instance's broadcasts, and the preference serves the static readers,
     * so both must be updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PK_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcaster.sendBroadcast(intentBroadcast);
    }

    /**
     * Receivers can tell the cause from the STATUS extra, because each caller sets the status just
     * before calling here. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            intentBroadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            intentBroadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intentBroadcast);
    }

}
