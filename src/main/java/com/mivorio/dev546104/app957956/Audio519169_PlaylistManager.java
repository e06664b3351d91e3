/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Every status
 * change goes through setStatus, which writes both the volatile field and a Shared Preferences
 * entry, so the static status queries can read progress from any Context even when the service is
 * not running. The most recently loaded or expanded playlist is held in a static field that expand
 * and save read, so a load or a call to setLoadedPlaylist must come before either. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the running loader or expander and
 * sets the cancelled field that the worker checks.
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
 * An asynchronous Intent Service that can load, expand and save playlists. Intents sent to this class specify the
 * task to be performed as well as any required parameters. Current status is persisted in Shared Preferences so it is
 * accessible when the Service is not running.
 */
public class Audio519169_PlaylistManager extends IntentService {

	/**
	 * The name passed to super names the IntentService worker thread.
	 */
	public Audio519169_PlaylistManager() {
		super("Audio519169_PlaylistManager");
	}

	/**
	 * Static so the playlist outlives this service instance; it is set by a successful load or
	 * expand, or by setLoadedPlaylist, and read by expand and save.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Action and broadcast names share the getPrefix prefix, while extra keys use their own fixed
	 * prefix; senders and receivers must use these constants.
	 */
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String PARAM_FILENAME = "com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME";
	public static final String PARAM_FILES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long; zero or less turns the age check off, and when the extra is absent
	 * onHandleIntent uses one day.
	 */
	public static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	/**
	 * Ignored when the filename extra is an empty string; otherwise that filename is the save
	 * target.
	 */
	public static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PARAM_STATUS = "com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS";
	public static final String PARAM_PLAYLIST_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	/**
	 * Shared Preferences file and key holding the last status name, so other components can read
	 * progress without the service.
	 */
	private static final String prefsFile = "com.mivorio.dev546104.app957956.Audio519169.PlaylistManager";
	private static final String STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy; volatile makes each
	 * write visible across them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set only by a cancel intent in onStartCommand; once true it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * convenience method for creating a LOAD intent
	 * @param context required to create the intent
	 * @param file the filename of the playlist
	 * @return the new intent object
	 */
	static Intent createLoadIntent(Context context, String file) {
		// Max age 0 turns the staleness check off, so this intent loads the cached playlist
		// however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio519169_PlaylistManager.class);
		intent.putExtra(Audio519169_PlaylistManager.PARAM_FILENAME, file);
		intent.putExtra(Audio519169_PlaylistManager.PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * try to load the playlist config from the file, but only if we initialized the object properly
     * @param filename the playlist file name
     * @param maxAgeMillisecs if cached playlist is older than this, it won't be loaded (0 or less = no max)
     * @return a Playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the cache age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageOfCachedPlaylistMillisecs = now - playlistLoader.timestamp; // can be negative if the device time has changed
                    // Example: maxAge 86,400,000 (one day) with a timestamp 90,000,000 ms old
                    // gives an age above the limit, so the status becomes STALE and null is
                    // returned; with maxAge 0 the same file is accepted.
                    if (maxAgeMillisecs > 0 && (ageOfCachedPlaylistMillisecs < 0 || ageOfCachedPlaylistMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast, which happens only after this method returns.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException ioex) { ioex.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}
		// Null for stale, error, not-found and cancelled outcomes; the stored status tells them
		// apart.
		return result;
    }

	/**
	 * retrieve the status from Shared Preferences
	 * @param context required to access Shared Preferences
	 * @return the Playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN when nothing has been stored yet; valueOf throws if the stored name matches no
		// constant.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Called from the static field initialisers above, so it depends on no instance state.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that expand and save work on without running a load.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * save the specified playlist - must have the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or empty filename reports ERROR_SAVING and sends an error broadcast
		// carrying the filename, if any.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field; onDestroy leaves this loader running while the
			// status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ioex) { ioex.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null); }
			}
		}
	}

	/**
	 * Each call writes through to Shared Preferences, so the static status queries see the change
	 * at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
	}

	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, newStatus.name());
				// commit writes synchronously on the calling thread, which for status changes from
				// onHandleIntent is the worker thread.
				edit.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These queries read Shared Preferences, so they work without a running service and reflect
	 * the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Broadcast any errors
	 * @param fileName the playlist file name, or null
	 * @param id the playlist id, or null
	 */
	private void broadcastError(String fileName, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status so receivers can tell failures apart, for example
		// CANCELLED_EXPANDING from ERROR_EXPANDING.
		broadcast.putExtra(PARAM_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(PARAM_FILENAME, fileName);
		}
		if (id != null) {
			broadcast.putExtra(PARAM_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast below uses this manager, so it is set up before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish; pending or running loads and expansions are
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so the status queries report
				// it while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PARAM_FILENAME);
				// 1000 × 60 × 60 × 24 = 86,400,000 ms; createLoadIntent overrides this with 0.
				long maxAge = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L); // default to max age of 1 day
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns, so a cancel that arrived mid-load wins
                    // over any playlist obtained.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // see the new playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(PARAM_FILENAME, filename);
                            broadcast.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached on STALE, NOT_FOUND or ERROR_LOADING; the status extra says
                        // which.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(PARAM_STATUS, status.name());
                        broadcast.putExtra(PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
				}
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Resources resources = null;
                // Works on the static playlist from an earlier load; with none, the expand fails
                // with ERROR_EXPANDING and no playlist id.
                Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Each resource id must name a string array; the four arrays are passed
                    // together to addEntries.
                    int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename = intent.getStringExtra(PARAM_FILENAME);
                    boolean saveAfterExpanding = false;
                    if (!"".equals(playlistFilename)) saveAfterExpanding = intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The expander takes the id, title and metadata of the loaded
                            // playlist, so the expanded playlist keeps them.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);
                                playlistExpander.artist = playlist.artist;
                                playlistExpander.year = playlist.year;
                                playlistExpander.album = playlist.album;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = playlistExpander.addEntries(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // An expander cancelled from onStartCommand during addEntries or build is
                    // reported as cancelled, whatever build returned.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so later saves and expansions use it.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(PARAM_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the broadcast on the same worker thread and sends
                        // its own saved or error broadcast.
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, playlistFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; it saves the static loaded playlist and fails
                // with ERROR_SAVING if there is none.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(PARAM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one by one, so a cancel queued behind a long load would only be seen after the load
			// ended.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				// stopSelf leads to onDestroy, which cancels remaining work; the cancel intent
				// still goes to super, is queued, and is then ignored by onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
