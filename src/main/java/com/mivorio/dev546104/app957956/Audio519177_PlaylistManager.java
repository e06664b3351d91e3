/*
 * Runs playlist loading, expansion from string-array resources and saving as an IntentService, so
 * requests are handled one at a time on a worker thread, while cancel requests act at once in
 * onStartCommand on the main thread. Each step records its PlaylistStatus both in a volatile field
 * and in a private preferences file, which lets other components poll progress through the static
 * readStatus helpers. Results leave as local broadcasts carrying the filename, playlist id or
 * status name. A loaded or expanded playlist is kept in a static field that later EXPAND and SAVE
 * requests read, and an expand may end by saving its result in the same request.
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

public class Audio519177_PlaylistManager extends IntentService {
	public Audio519177_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio519177_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 switches the staleness check in loadPlaylist off, because that check only
	 * runs when maxAge > 0; an intent built without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio519177_PlaylistManager.ACTION_LOAD, null, context, Audio519177_PlaylistManager.class);			
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
		
	/**
	 * Returns the playlist only when loading succeeded and the data is fresh; otherwise it returns
	 * null after storing STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING in place if the
	 * loader was cancelled.
	 */
	private Playlist loadPlaylist(String sourceFile, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before load, so the time spent loading does not add to the computed age.
				long now = System.currentTimeMillis();
				loader.load(this, sourceFile);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
					// maxAge and the result is STALE with null returned; a timestamp later than
					// now gives a negative age and is also treated as stale.
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}	
					else {
						Playlist loadedPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						result = loadedPlaylist;
						// AudioService is told here, before onHandleIntent stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					}					
				} else if(!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Reads the stored status rather than a service field, so it works from any component; UNKNOWN
	 * is returned when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_KEY)) {
			// storeStatus writes name(), so valueOf round-trips; a stored string that matches no
			// constant would throw IllegalArgumentException.
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * This is the common start of every ACTION_ and BROADCAST_ string below.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts in both this check and isSavingOrExpanding, so both return true during an
	 * expand.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Holds either the loader of a LOAD or the one built for a save; onDestroy uses status to tell
	 * them apart.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
	 * the rest of this instance's life.
	 */
	private volatile boolean cancelled;
		
	/**
	 * Created in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	 
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND write it, while EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		Audio519177_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlistToSave, String savePath) {
		if(playlistToSave == null || savePath == null || "".equals(savePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Status is set first because broadcastError reads it; a null savePath is simply left
			// out of the broadcast.
			broadcastError(savePath, null); 
		}
		else {
			// SAVING is also stored for the save that follows an expand, which keeps onDestroy
			// from cancelling this loader.
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if(loader != null) {
				try {
					loader.save(this, savePath);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(savePath);
				} catch (IOException e) {					
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(savePath, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a readStatus on another thread sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(STATUS_KEY, status);
	}

	private void storeStatus(String key, PlaylistStatus newStatusValue) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, newStatusValue.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction(Audio519177_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		responseIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(responseIntent);
	}

	/**
	 * Sends the current status field as EXTRA_STATUS, so every caller sets the status before
	 * calling this; null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio519177_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (Audio519177_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so even a bad request briefly
				// shows as loading.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
	
					// Cancellation wins over any result: a playlist loaded just before a cancel is
					// dropped and reported as CANCELLED_LOADING.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if(loadedPlaylist != null) {
							if(loadedPlaylist != null) {
								Intent responseIntent = new Intent();
								responseIntent.setAction(Audio519177_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								responseIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist changes only on a successful load.
								Audio519177_PlaylistManager.currentPlaylist = loadedPlaylist;
								responseIntent.putExtra(EXTRA_FILENAME, filename);
								responseIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(responseIntent);
							}
						}
						else {
							// The status sent here is whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent errorIntent = new Intent();
							errorIntent.setAction(Audio519177_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(errorIntent);
						}
					}
				}
			} 
			else if(Audio519177_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always works on the playlist stored by an earlier LOAD or EXPAND,
				// never on one passed in the intent.
				Playlist playlistToExpand= Audio519177_PlaylistManager.currentPlaylist;
				if(playlistToExpand != null) {
					Playlist expandedPlaylist = null;
					
					String playlistId = playlistToExpand.id;
					// Each resource id falls back to 0 when its extra is missing.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(Audio519177_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name turns saving off; a null name still passes this test and then
					// ends in ERROR_SAVING inside savePlaylist.
					boolean savePlaylist = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before this request ran ends it here, before any
					// resources are read.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}			
					else if(playlistToExpand != null) {
						Resources res = getResources(); 
						if(res != null) {
							// The expander carries over the playlist's id, title, description,
							// artist, album and artwork, so only the entries come from resources.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								expander.description = playlistToExpand.description;
								expander.artist = playlistToExpand.artist;
								expander.album = playlistToExpand.album;
								expander.artwork = playlistToExpand.artwork;
			
								// The four arrays are handed to addEntries together, each read
								// from the resource id its extra named.
								expandedPlaylist = expander.addEntries(files, titles, descriptions, trackTypes).build();									
							}
						}
					}						
					
					// The expander can be cancelled from the main thread while addEntries is
					// running. That check comes before the result check, so a cancelled run is
					// never reported as EXPANDED.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null) {
						// When saving follows, the stored status moves on to SAVING and then SAVED
						// or ERROR_SAVING, and both the EXPANDED and the save broadcasts are sent.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						if(expandedPlaylist != null) {
							Intent responseIntent = new Intent();
							responseIntent.setAction(Audio519177_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							responseIntent.addCategory(Intent.CATEGORY_DEFAULT);		
							Audio519177_PlaylistManager.currentPlaylist = expandedPlaylist;
							responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(responseIntent);
						}
						
						if(savePlaylist) {
							savePlaylist(expandedPlaylist, saveFilename);	
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// With no current playlist the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(Audio519177_PlaylistManager.ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and handles a null current playlist or filename
				// by storing ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlistToSave = Audio519177_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);				
			}
			else if(Audio519177_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, so it can reach a loader
			// or expander that the worker thread is still using.
			if(Audio519177_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}

				if(expander != null) {
					expander.cancel();
				}					

				// stopSelf asks the service to stop.
				stopSelf();
			}
		}
		
		// super still queues the intent for onHandleIntent, which does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still pending or running is cancelled unless status is SAVING, which
		// marks it as the saving loader.
		if (status != PlaylistStatus.SAVING &&
			loader!= null && (loader.isPending() || loader.isRunning())) {
			
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * This is the preferences file that storeStatus and readStatus share. Its value differs from
	 * the one getActionPrefix returns.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev546104.app957956.Audio519177.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.action.SAVE";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
