/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * file into a Playlist, EXPAND builds a larger playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. Each step goes through setStatus,
 * which keeps the status in memory and also commits it to SharedPreferences, so the static
 * getStatus helpers can read it from other components without a service instance. The static
 * currentPlaylist passes a result from one intent to the next: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it. Results and failures go out as local broadcasts, and a CANCEL intent
 * handled on the main thread stops loader and expander work that is in progress.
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

/**
 * Manages all playlist processing tasks.
 * Loads, expands and saves playlists in the background and broadcasts the results.
 */
public class Audio519151_PlaylistManager extends IntentService {

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change the loader's
     * state while the worker thread may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Kept in memory so broadcastError and the not-loaded broadcast can report the latest status
     * without reading preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives the service instance; a later EXPAND or SAVE, possibly in a
     * new instance, reads what LOAD or EXPAND stored here.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate; each broadcast method relies on it being set before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio519151_PlaylistManager() {
        super("Audio519151_PlaylistManager");
    }

    /**
     * Creates an Intent to load a playlist
     *
     * @param context the context to use
     * @param filename   the file to load
     * @return an Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519151.PlaylistManager.action.LOAD", null, context, Audio519151_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
        // extra instead gets the one-day default read in onHandleIntent.
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file, unless it is older than the given maximum age
     *
     * @param filename       the file containing the playlist
     * @param maxAgeMillisec the maximum age of the playlist, or 0 for any age
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the time spent reading the file is not counted in the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    if (maxAgeMillisec > 0) {
                        // Example: maxAgeMillisec 86400000 and a timestamp 90000000 ms before now
                        // give age 90000000, which is stale. A timestamp in the future gives a
                        // negative age, which is also treated as stale.
                        long age = now - loader.timestamp;
                        if (age < 0 || age > maxAgeMillisec) {
                            setStatus(PlaylistStatus.STALE);
                            // playlist is still null here, so the caller sends the not-loaded
                            // broadcast carrying STALE.
                            return playlist;    // playlist is stale
                        }
                    }
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the status is broadcast to listeners by
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // A cancelled load and a failed load return null in the same way; only the
                    // status tells them apart.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException noFile) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the status of this classes task
     *
     * @param context the Context to use
     * @return the current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev546104.app957956.Audio519151.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is
                // not a constant name. The contains check means the default is used only when the
                // key is absent.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * @return the prefix shared by this service's preferences and intent names
     */
    public static String getActionPrefix() {
        // The action and broadcast strings begin with this prefix. The extra keys use a different
        // prefix and do not match it.
        return "com.mivorio.dev546104.app957956.Audio519151.PlaylistManager.";
    }

    /**
     * Sets the current playlist
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the current playlist to a file in private storage
     *
     * @param playlist the playlist to save
     * @param filename the name of the file to save
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any null playlist, null filename or empty filename skips the save and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The early return on success is what keeps the error path below for the failure
                // cases only.
                return;
            } catch (IOException error) {
                error.printStackTrace();
            }
        }
        // Reached when the arguments are invalid or save() threw. The filename is sent as given
        // and may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets this classes status
     *
     * @param newStatus the new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Written on every status change so that getStatus, isExpanding and the other static
        // checks match the in-memory value.
        saveStatusPreference("STATUS", newStatus);
    }

    /**
     * Broadcasts a playlist saved message
     *
     * @param filename the name of the file saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev546104.app957956.Audio519151.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Saves a preference
     *
     * @param key   the preference name
     * @param value the value of the preference
     */
    private void saveStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app957956.Audio519151.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit() writes synchronously. Because this runs on the worker thread, the
                // stored status is updated before the next step begins.
                ed.commit();
            }
        }
    }

    /**
     * Broadcasts an error message
     *
     * @param filename   the name of the file when the error occurred
     * @param playlistId the playlistId when the error occurred
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev546104.app957956.Audio519151.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status is current, so callers must call setStatus before broadcastError
        // for the broadcast to carry the right reason.
        broadcastIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if this object is currently expanding a playlist
     *
     * @return true if this object is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this object is currently loading a playlist or expanding a playlist
     *
     * @return true if this object is currently loading a playlist or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this object is currently saving a playlist or expanding a playlist
     *
     * @return true if this object is currently saving a playlist or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is left alone, so destroying the service does not
        // mark an unfinished save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect at once instead of waiting behind the running intent.
            if ("com.mivorio.dev546104.app957956.Audio519151.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, but onHandleIntent has no branch for it, so
        // it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app957956.Audio519151.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME");
                // The default one-day limit applies only when the extra is absent.
                // createLoadIntent always sets it to 0.
                long maxAgeMillisec = intent.getLongExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisec);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still dropped and never stored if a CANCEL arrived.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev546104.app957956.Audio519151.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver reacting to
                            // PLAYLIST_LOADED can already read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev546104.app957956.Audio519151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // status here holds the reason the load produced no playlist, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.mivorio.dev546104.app957956.Audio519151.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local so the whole expansion works from the same source even if
                // currentPlaylist is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String sourcePlaylistId = sourcePlaylist.id;
                final int filesResId = intent.getIntExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty-string test. If the flag is true, savePlaylist
                // then rejects the null and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (sourcePlaylist != null && ((resources = getResources()) != null)) {
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if (expander != null) {
                        // Each resource id extra defaults to 0 when absent. The four arrays are
                        // passed to addEntries together.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The source's playback settings are copied so the built playlist keeps
                        // its order, limit, repeat and duration.
                        expander.order = sourcePlaylist.order;
                        expander.limit = sourcePlaylist.limit;
                        expander.repeat = sourcePlaylist.repeat;
                        expander.duration = sourcePlaylist.duration;
                        playlist = expander.addEntries(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checked before the result, so an expansion cancelled while it was building is
                // reported as cancelled even if build() returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist, not the expanded one, and is
                    // notified before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev546104.app957956.Audio519151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving happens after the PLAYLIST_EXPANDED broadcast, so listeners hear of
                    // the expansion before any PLAYLIST_SAVED or save error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                }
            } else if ("com.mivorio.dev546104.app957956.Audio519151.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid; otherwise it
                // moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME"));
            }
        }
    }
}
