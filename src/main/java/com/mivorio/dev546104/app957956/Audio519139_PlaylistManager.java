/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change is kept in a field and in
 * private SharedPreferences, so the static readers can check progress from any context. The loaded
 * or expanded playlist is published in a static field that other components read through
 * getCurrentPlaylist. Cancel requests are handled in onStartCommand on the main thread, which sets
 * volatile flags that the worker thread checks after its work. onCreate must run before any
 * broadcast, since it sets localBroadcastManager.
 */
package com.mivorio.dev546104.app957956;

import static com.mivorio.dev546104.app957956.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio519139_PlaylistManager extends IntentService {

	/**
	 * NAME is both the SharedPreferences file name holding the status and the base of the action
	 * strings, so changing it makes earlier saved status unreadable.
	 */
	private static final String NAME = "com.mivorio.dev546104.app957956.Audio519139.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app957956.PlaylistManager.extra.";
    static final String PLAYLIST_NAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    private static final String PLAYLIST_REFRESH_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String LOAD_PLAYLIST_ACTION = NAME + ".action.LOAD";
	private static final String CANCEL_PLAYLIST_ACTION = NAME + ".action.CANCEL";

	
	/**
	 * Builds the intent that queues a LOAD request for the named playlist file.
	 */
	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio519139_PlaylistManager.class);
		intent.putExtra(PLAYLIST_NAME_EXTRA, playlistName);
		// A maximum age of 0 means the saved playlist is never treated as stale.
        intent.putExtra(PLAYLIST_REFRESH_MILLISECS_EXTRA, 0L);  
		return intent;
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * broadcastError and the not-loaded broadcast read this field, so it must be set before either
	 * is sent.
	 */
	private volatile PlaylistStatus status = UNKNOWN;
	
    public Audio519139_PlaylistManager() {
        super("Audio519139_PlaylistManager");
    }
    
    private static final String STATUS = "STATUS";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    
    /**
     * commit writes synchronously, so readStatus sees the new value as soon as setStatus returns.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * After construction, the status field is only assigned here, which keeps the field and the
     * stored preference in step.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatusPref(STATUS, status);	// Stored in the preferences so that other components can read it.
    }
    
    /**
     * These readers use the stored preference rather than the field, so they work without a
     * reference to the service.
     */
    static boolean isSavingOrExpanding(ContextWrapper owner) {
    	PlaylistStatus status = readStatus(owner);
    	return status == SAVING || status == EXPANDING;  
    }
    
    static boolean isExpanding(ContextWrapper owner) {
    	PlaylistStatus status = readStatus(owner);
    	return status == EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name must match a PlaylistStatus
     * constant, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper owner) {
    	PlaylistStatus status = UNKNOWN;
    	SharedPreferences prefs = owner.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STATUS)) {
    		String statusName = prefs.getString(STATUS, UNKNOWN.name());
    		status = PlaylistStatus.valueOf(statusName);
    	}
    	return status;
    }
    
    // Is being loaded or expanded.
    static boolean isLoading(ContextWrapper owner) {
    	// EXPANDING counts as loading here and also as saving-or-expanding in isSavingOrExpanding.
    	PlaylistStatus status = readStatus(owner);
    	return status == LOADING || status == EXPANDING;
    }
    
    // The current playlist, shared with the other components.
    private static Playlist currentPlaylist;
    /**
     * The playlist is static and unsynchronized, so it outlives the service instance and is
     * visible to every component in the process.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    // Loads the playlist from the given file; returns null if it could not be loaded or is older than refreshPlaylistTime.
    private Playlist loadPlaylist(String filename, long refreshPlaylistTime) {
    	Playlist newPl = null;
    	// Assigning the field before load lets onStartCommand and onDestroy cancel this loader
    	// while it runs.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			long t1 = System.currentTimeMillis();

    			playlistLoader.load(this, filename);

        		// A cancelled load leaves newPl null without setting a status, so the status stays
        		// LOADING unless a later step changes it; a failed load sets ERROR_LOADING.
        		if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
        			// Example: with refreshPlaylistTime 86400000 and a loader timestamp 1000 ms
        			// before t1, the difference is 1000, which is inside 0..86400000, so the
        			// result is FRESH. A timestamp after t1 gives a negative value and the result
        			// is STALE.
        			long fileModifiedSinceLastLoad = t1 - playlistLoader.timestamp;
        			// && binds tighter than ||, so a non-positive refresh time accepts the load
        			// whatever the timestamp.
        			if (refreshPlaylistTime <= 0 || fileModifiedSinceLastLoad >= 0 && fileModifiedSinceLastLoad <= refreshPlaylistTime) {
        				newPl = playlistLoader.createPlaylist(this);
        				// It was fresh.
        				setStatus(FRESH);
        				// AudioService is told about the playlist only on a fresh load, not on a
        				// stale one.
        				AudioService.onPlaylistLoaded(newPl);
        			} else {
        				// It was stale.
        				setStatus(STALE);
        			}
        		} else if (playlistLoader.hasFailed()) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return newPl;
    }
    
    private static final String ACTION_PREFIX = NAME + ".";
    public static String getActionPrefix() { return ACTION_PREFIX; }

    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String SAVE_ACTION 	= ACTION_PREFIX + "action.SAVE";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    private static final String EXPAND_ACTION	= ACTION_PREFIX + "action.EXPAND";
    
    private static final String FILES_RES_ID_EXTRA 			   = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA 		   = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA 	   = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA 	   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    

    /**
     * All broadcasts carry CATEGORY_DEFAULT and go through LocalBroadcastManager, so only
     * receivers in this app's process get them.
     */
    private static final String ERROR_BROADCAST   		  = ACTION_PREFIX + "broadcast.ERROR";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_LOADED_BROADCAST 	  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    private void broadcastPlaylistSaved(String playlistName) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_NAME_EXTRA, playlistName);
		localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The current status field travels as STATUS_EXTRA so receivers can tell which failure
     * happened. The name and the id are added only when they are non-null.
     */
    private void broadcastError(String playlistName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (playlistName != null) {
			intent.putExtra(PLAYLIST_NAME_EXTRA, playlistName);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Broadcasts from onHandleIntent use this manager, so it is obtained here, before any
    	// intent is handled.
    	localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancel any load or expansion that is still in progress.
    	if (status != SAVING
    			&& playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		// A save in progress also uses playlistLoader, so the loader is left alone while the
    		// status is SAVING.
    		playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (LOAD_PLAYLIST_ACTION.equals(action)) {
			setStatus(LOADING);
			String filename = intent.getStringExtra(PLAYLIST_NAME_EXTRA);
			// The 24-hour default applies only when the extra is missing; createLoadIntent always
			// supplies 0.
			long refreshPlaylistTime = intent.getLongExtra(PLAYLIST_REFRESH_MILLISECS_EXTRA, 86400000L);	// 24 hours * 60 minutes * 60 seconds * 1000 milliseconds 
			// A missing or empty name fails before any file access, with ERROR_LOADING and an
			// error broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist newTracksPl = loadPlaylist(filename, refreshPlaylistTime);
			// Cancellation wins over a successful load: the playlist is not published and
			// CANCELLED_LOADING is broadcast instead.
			if (cancelled || playlistLoader != null && playlistLoader.isCancelled() 
						  || playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (newTracksPl != null) {
				if (newTracksPl != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is published before the broadcast is sent, so receivers calling
					// getCurrentPlaylist see the new one.
					setCurrentPlaylist(newTracksPl);
					loadedIntent.putExtra(PLAYLIST_NAME_EXTRA, filename);
					loadedIntent.putExtra(PLAYLIST_ID_EXTRA, newTracksPl.id);
					localBroadcastManager.sendBroadcast(loadedIntent);
				}
		    } else {
		    	Intent notLoadedIntent = new Intent();
		    	notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
		    	notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, which tells receivers why nothing was loaded.
				notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
		    	notLoadedIntent.putExtra(PLAYLIST_NAME_EXTRA, filename);
		    	localBroadcastManager.sendBroadcast(notLoadedIntent);
		    }
			return;
		} 
		if (EXPAND_ACTION.equals(action)) {
			setStatus(EXPANDING);
			// Expands the current playlist with the tracks from the given resource arrays.
			Playlist newTracksPl = null;
			Playlist p = currentPlaylist;
			String playlistId = null;
			if (p != null) {
				playlistId = p.id;
				// The four resource ids default to 0, and getStringArray throws
				// Resources.NotFoundException for an unknown id, so callers must supply all of
				// them.
				int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				String filename = intent.getStringExtra(PLAYLIST_NAME_EXTRA);
				boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				// An empty name turns saving off, while a null name is passed through and
				// savePlaylist rejects it with ERROR_SAVING.
				if ("".equals(filename)) {
					saveAfterExpanding = false;
				}
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, p.id);
				} else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander starts from the current playlist's id and title, and the
						// lines below copy artist, artwork, album and url so the expanded playlist
						// keeps that metadata.
						playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							playlistExpander.artist = p.artist;
							playlistExpander.artworkUrl = p.artworkUrl;
							playlistExpander.album = p.album;
							playlistExpander.url = p.url;
							
							newTracksPl = playlistExpander.addEntries(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newTracksPl != null) {
					setStatus(EXPANDED);
					// AudioService receives the playlist from before the expansion, since
					// currentPlaylist is replaced only after this call.
					AudioService.onPlaylistExpanded(p);
					if (newTracksPl != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newTracksPl);
						expandedIntent.putExtra(PLAYLIST_ID_EXTRA, newTracksPl.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
					}
					// The save runs within the same request, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newTracksPl, filename);
					}
			    } else {
			    	setStatus(ERROR_EXPANDING);
			    	broadcastError(null, playlistId);
			    }
			} else {
				// Without a current playlist there is nothing to expand, so the error broadcast
				// carries neither name nor id.
				setStatus(ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return;
		}
		if (SAVE_ACTION.equals(action)) {
			setStatus(SAVING);
			String filename = intent.getStringExtra(PLAYLIST_NAME_EXTRA);
			// Saves whatever playlist is current when this request reaches the worker thread,
			// which may differ from the one current when it was queued.
			savePlaylist(currentPlaylist, filename);
			return;
		}
		if (CANCEL_PLAYLIST_ACTION.equals(action)) {	// Cancelling is handled in onStartCommand().
			return;
		}
	}
	
	/**
	 * A null playlist or a null or empty name falls through to ERROR_SAVING. A new loader wraps
	 * the playlist and replaces the playlistLoader field, so a cancel sent during the save reaches
	 * this loader.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
    		setStatus(SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
        	if (playlistLoader == null) {
        		return;
        	}
			try {
				playlistLoader.save(this, filename);
				setStatus(SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		broadcastError(filename, null);
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL_PLAYLIST_ACTION.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                	playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
