/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * through a PlaylistLoader. EXPAND builds a larger playlist from the loaded one plus string-array
 * resources. SAVE writes the loaded playlist to a file. Results go out as local broadcasts
 * carrying a filename, playlist id or status name, and successful loads and expansions become the
 * static loadedPlaylist that later EXPAND and SAVE jobs read. Each step records a PlaylistStatus
 * in a field and in private preferences, and a CANCEL intent is acted on in onStartCommand.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio519152_PlaylistManager extends IntentService 
{
	/**
	 * Action strings select the branch taken in onHandleIntent; CANCEL is also checked in
	 * onStartCommand before the intent is queued.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.action.CANCEL";
	static final String ACTION_EXPAND = "com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.action.EXPAND";

	// parameters
	static final String EXTRA_FILENAME = "com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = "com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.ERROR";

	// status
	static final String EXTRA_STATUS = "com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Name of the private preferences file that holds the status under KEY_STATUS; setStatus
	 * writes it and the static getStoredStatus readers use it.
	 */
	private static final String PREFS = "com.mivorio.dev546104.app957956.Audio519152.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	// current playlist
	private static Playlist loadedPlaylist;
	
	/**
	 * Set in onCreate and used by every broadcast method, so results are delivered only to
	 * receivers registered in this app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// loader
	private volatile Playlist.PlaylistLoader loader;

	// expander
	private volatile Playlist.PlaylistExpander expander;
	
	// status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// cancelled
	private volatile boolean cancelled;
	
	/**
	 * Creates an intent that starts this service to perform action LOAD with the
	 * given parameters. If the service is already performing a task this action
	 * will be queued.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio519152_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAgeMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * IntentService needs a worker thread name; every onHandleIntent call runs in order on that
	 * single thread.
	 */
	public Audio519152_PlaylistManager() {
		super("Audio519152_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// call super method
		super.onCreate();
        
        // send intents through the local broadcaster
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// set status
				setStatus(PlaylistStatus.LOADING);

				// parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 86400000 ms, one day; createLoadIntent
				// always passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// check filename is valid
				if (filename == null || "".equals(filename)) {
					// broadcast error
					setStatus(PlaylistStatus.ERROR_LOADING);
					// The filename is null or empty here, so the error broadcast may carry no
					// filename extra, only the ERROR_LOADING status name.
					broadcastError(filename, null);
				}
				else {
					// load or parse playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can arrive while loadPlaylist blocks, because onStartCommand sets
					// the flag and the loader state from the main thread. Any of the three signals
					// reports CANCELLED_LOADING, even if a playlist was produced.
					if (cancelled || loader != null && loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
						// set status
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// broadcast error
						broadcastError(filename, null);
					}
					else {
						// A null playlist means loadPlaylist already set STALE, NOT_FOUND or
						// ERROR_LOADING, and that name travels in the not-loaded broadcast.
						if (playlist != null) {
							// broadcast success
							broadcastPlaylistLoaded(filename, playlist);
						}
						else {
							// broadcast error
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// set status
				setStatus(PlaylistStatus.EXPANDING);

				// parameters
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename keeps the extra's value, but
				// savePlaylist then ends in ERROR_SAVING.
				boolean shouldSaveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// expand playlist
				Playlist playlist = loadedPlaylist;
				// Expansion works on the static loadedPlaylist, so a successful LOAD or
				// setLoadedPlaylist must come first; otherwise the error broadcast carries neither
				// filename nor id.
				if (playlist == null) {
					// set status
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// broadcast error
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				if (this.cancelled) {
					// set status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					// broadcast error
					broadcastError(null, playlist.id);
				}
				else {
					// resources
					Resources resources = getResources();
					if (resources != null) {
						// expander
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if (this.expander != null) {
							// get arrays from resource ids
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// copy playlist settings
							this.expander.fileBase = playlist.fileBase;
							this.expander.descriptionBase = playlist.descriptionBase;
							this.expander.titleBase = playlist.titleBase;
							this.expander.trackTypeBase = playlist.trackTypeBase;
							
							// expand raw playlist
							expandedPlaylist = this.expander.addEntries(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after expansion so that a cancel arriving during addEntries or build
				// overrides the result. If no expander was created, expandedPlaylist stays null
				// and ERROR_EXPANDING follows.
				if (this.expander != null && this.expander.isCancelled()) {
					// set status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					// broadcast error
					broadcastError(null, playlist.id);
				}
				else {
					if (expandedPlaylist != null) {
						// set status
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast, and the optional save runs
						// last. It sets SAVING, then SAVED or ERROR_SAVING, and sends its own
						// broadcast.
						AudioService.onPlaylistExpanded(playlist);
						
						// broadcast success
						broadcastPlaylistExpanded(expandedPlaylist);
						
						// save playlist
						if (shouldSaveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						// set status
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// broadcast error
						broadcastError(null, playlist.id);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// set status
				setStatus(PlaylistStatus.SAVING);
				
				// parameters
				Playlist playlist = loadedPlaylist;
				// SAVE writes whatever loadedPlaylist holds at this moment; a null playlist, or a
				// null or empty filename, ends in ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// save playlist
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService calls onStartCommand on the main thread, so a CANCEL takes effect while
		// the worker is still inside an earlier job instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf without a start id stops the service, so onDestroy runs and cancels a
			// loader or expander still pending or running.
			this.stopSelf();
		}
		
		// The CANCEL intent is still passed to super and queued; onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// cancel loader
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		// cancel expander
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}

		// call super method
		super.onDestroy();
	}
	
	/**
	 * Loads a playlist file into a Playlist.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		// result
		Playlist result = null;
		PlaylistStatus errorStatus;
				
		// loader
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// loader
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is startTime minus the loader's timestamp. With maxAgeMillis 86400000
					// and a timestamp 90000000 ms before startTime, the age is 90000000, so status
					// becomes STALE and null is returned; a timestamp after startTime gives a
					// negative age, also STALE.
					long elapsedTime = startTime - loader.timestamp;
					if (maxAgeMillis > 0 && (elapsedTime < 0 || elapsedTime > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					result = loader.createPlaylist(this);

					// set status
					setStatus(PlaylistStatus.FRESH);

					// AudioService sees the fresh playlist now; it becomes loadedPlaylist only
					// when the caller runs broadcastPlaylistLoaded.
					AudioService.onPlaylistLoaded(result);
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled loader returns null here without changing the status, which the
				// caller then sets. A failed loader sets ERROR_LOADING.
				return result;
			}
			catch (FileNotFoundException e) {
				// Caught before its superclass IOException so that a missing file is reported as
				// NOT_FOUND rather than ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// set status
			setStatus(errorStatus);
		}
		
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// set status
			setStatus(PlaylistStatus.SAVING);
			
			// loader
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			try {
				// Runs on the worker thread; the SAVING status set above keeps onDestroy from
				// marking this loader cancelled.
				loader.save(this, filename);
				
				// set status
				setStatus(PlaylistStatus.SAVED);
				
				// broadcast
				broadcastPlaylistSaved(filename);
				
				// finished
				return;
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		// set status
		setStatus(PlaylistStatus.ERROR_SAVING);

		// broadcast error
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		// A successful load becomes the static loadedPlaylist, shared by all instances and read by
		// later EXPAND and SAVE jobs and by getLoadedPlaylist.
		if (playlist != null) {
			// intent
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// success
			loadedPlaylist = playlist;
			
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlist != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			}
			this.localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		// intent
		Intent intent = new Intent();
		// The status extra holds the name loadPlaylist set, such as STALE or NOT_FOUND, so
		// receivers can tell why nothing was loaded.
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// failure
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		// intent
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// filename
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		// broadcast
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		// The expanded playlist replaces loadedPlaylist, so a following SAVE writes the expanded
		// version.
		if (playlist != null) {
			// intent
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// success
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			this.localBroadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Each change updates both the volatile field and the preferences, so other components can
	 * read it through getStoredStatus without a reference to this service.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// set status
		status = newStatus;
		
		// store
		storeStatus(KEY_STATUS, newStatus);
	}
	
	/**
	 * The status extra reports whatever setStatus last recorded, so each caller sets the status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// intent
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// error
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the job continues.
				prefsEditor.commit();
			}
		}
	}
	
	static PlaylistStatus getStoredStatus(ContextWrapper c) {
		// default
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		// load status
		SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Until a status is first stored the result is UNKNOWN; valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		
		return result;
	}
	
	/**
	 * These checks read the persisted status, so they report the last step written even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStoredStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStoredStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = getStoredStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// static accessors
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Lets other code set the playlist that EXPAND and SAVE will use, without running a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.";
	}
}
