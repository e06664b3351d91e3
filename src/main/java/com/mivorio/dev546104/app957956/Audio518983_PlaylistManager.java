/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through LocalBroadcastManager broadcasts. Every request moves a PlaylistStatus that is
 * held in a field and also written under the key STATUS to a private SharedPreferences file, so
 * the static helpers can read progress from any ContextWrapper. A successful load or expansion
 * stores the playlist in the static currentPlaylist, which EXPAND and SAVE requests read, so a
 * load or setCurrentPlaylist has to come first. CANCEL is handled in onStartCommand on the main
 * thread, and onHandleIntent checks the cancel flags after each piece of work.
 */
package com.mivorio.dev546104.app957956;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio518983_PlaylistManager extends IntentService {
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Static, so it outlives a single service instance. A successful load or expansion writes it,
     * as does setCurrentPlaylist, and the expand and save requests read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, which is why it
     * is volatile. Nothing in this class resets it, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    /**
     * The status starts as UNKNOWN only in memory. The preferences file keeps its old value until
     * the first setStatus call.
     */
    public Audio518983_PlaylistManager() {
        super("Audio518983_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra gets the 86400000 ms (24 hour) default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.action.LOAD", null, context, Audio518983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // The current time is taken before loading, and the loader's timestamp is measured
            // against it.
            final long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // A cancelled load returns null without changing the status. onHandleIntent then sees
            // the cancellation and sets CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // For example, a file saved 2 hours ago with a 1 hour limit gives an age of 7200000
            // ms, which is over 3600000, so the result is STALE. A timestamp later than now gives
            // a negative age, which also counts as stale.
            final long age = currentTimeMillis - this.loader.timestamp;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is set and AudioService is told about the playlist before it is returned, so
            // the status is already final when the LOADED broadcast goes out.
            playlist = this.loader.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own NOT_FOUND status.
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The same preferences file and key are written by saveStatus. Because that method stores
        // name(), the valueOf call below gets a valid enum name.
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev546104.app957956.Audio518983.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * The prefix shared by the action and broadcast strings and by the preferences file name.
     */
    public static String getPrefix() {
        return "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio518983_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A missing playlist or an empty file name gives ERROR_SAVING and an error broadcast that
        // carries whatever file name was passed.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            // Saving goes through a loader built from the playlist. On success, PLAYLIST_SAVED is
            // broadcast with the file name.
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * Every status change updates both the field and the persisted copy, so the static helpers see
     * the same value the service holds.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.saveStatus("STATUS", status);
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev546104.app957956.Audio518983.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit() writes synchronously, so the value is stored before any broadcast that
                // follows is sent.
                edit.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name so receivers can tell which failure happened.
     * File name and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio518983_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they answer without a
     * service instance and show the last status written, even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager has to exist before any handler runs. onCreate runs before
        // onHandleIntent, so every broadcast below can use it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is left alone. Only a pending or running load is marked
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio518983_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is persisted right away so isLoadingOrExpanding reports true while the
                // file is read.
                this.setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Audio518983_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, a saved playlist older than 24 hours counts as stale.
                // createLoadIntent passes 0 to turn that check off.
                final long maxAgeMillis = intent.getLongExtra(Audio518983_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
                // Cancellation comes from onStartCommand on another thread, so it is checked after
                // the load and wins even when a playlist was returned. A cancelled expander left
                // over from an earlier expand in this instance also counts.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio518983_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before the broadcast so receivers can read
                        // the new playlist through getCurrentPlaylist.
                        Audio518983_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra(Audio518983_PlaylistManager.EXTRA_FILENAME, fileName);
                        loadedIntent.putExtra(Audio518983_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // When the load yields no playlist, this broadcast carries the status that
                // loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(Audio518983_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra(Audio518983_PlaylistManager.EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(Audio518983_PlaylistManager.EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else if (Audio518983_PlaylistManager.ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio518983_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each of the four array resource ids has to name a string array, because all
                    // four are read through Resources.getStringArray below.
                    final int filesResId = intent.getIntExtra(Audio518983_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio518983_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio518983_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio518983_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFileName = intent.getStringExtra(Audio518983_PlaylistManager.EXTRA_FILENAME);
                    // Saving after expansion needs the flag set and a file name other than "". A
                    // missing file name passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(Audio518983_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander copies id, title, description, artwork, author and
                            // genre from the current playlist and builds entries from the four
                            // resource arrays.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                this.expander.description = currentPlaylist.description;
                                this.expander.artworkUrl = currentPlaylist.artworkUrl;
                                this.expander.author = currentPlaylist.author;
                                this.expander.genre = currentPlaylist.genre;
                                expandedPlaylist = this.expander.addEntries(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                    // A cancellation during expansion wins over a built playlist, so nothing is
                    // stored and only an error is broadcast.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, because
                        // currentPlaylist is swapped only in the next block.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Audio518983_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio518983_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(Audio518983_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status goes from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, saveFileName);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (Audio518983_PlaylistManager.ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds at this point. A null playlist or an
                // empty file name ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio518983_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio518983_PlaylistManager.EXTRA_FILENAME));
            }
            else if (Audio518983_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while another request is still running. The CANCEL intent is still passed to
        // super, and later reaches onHandleIntent, where it does nothing.
        if (intent != null && Audio518983_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
