/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding helpers can read progress from any context without a service instance. A successful
 * load or expansion replaces the static current playlist, which later EXPAND and SAVE requests
 * take as their input, so one must be loaded or set before those actions can succeed. CANCEL is
 * intercepted in onStartCommand, ahead of the queue: it sets the cancelled flag and marks the
 * current loader and expander as cancelled.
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

public class Audio519138_PlaylistManager extends IntentService {
	/**
	 * Filled with a component name and a verb; for example "Audio519138" and "LOAD" give the
	 * action ending in Audio519138.PlaylistManager.action.LOAD, which onHandleIntent compares
	 * against.
	 */
	private static final String ACTION_FORMAT = "com.mivorio.dev546104.app957956.%s.PlaylistManager.action.%s";
	/**
	 * Keys are formatted from the extra's name alone, so FILENAME becomes a key ending in
	 * PlaylistManager.extra.FILENAME; the same keys are used in requests and in outgoing
	 * broadcasts.
	 */
	private static final String EXTRA_FORMAT = "com.mivorio.dev546104.app957956.PlaylistManager.extra.%s";
	
	private static final String BROADCAST_LOAD = "com.mivorio.dev546104.app957956.Audio519138.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOAD = "com.mivorio.dev546104.app957956.Audio519138.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVE = "com.mivorio.dev546104.app957956.Audio519138.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_EXPAND = "com.mivorio.dev546104.app957956.Audio519138.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app957956.Audio519138.PlaylistManager.broadcast.ERROR";
	/**
	 * Also used as the name of the SharedPreferences file that holds the persisted status.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev546104.app957956.Audio519138.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Replaced on each load or save; volatile because onStartCommand and onDestroy read it on the
	 * main thread while the worker thread uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so it outlives a service instance for as long as the process lives; set by
	 * successful loads and expansions and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request; nothing in this class resets it, and the service stops itself
     * right after setting it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
    
    public Audio519138_PlaylistManager() {
        super("Audio519138_PlaylistManager");
    }

    /**
     * Creates a new intent to load a playlist from disk, regardless of its age.
     * 
     * @param c the context (e.g. an Activity)
     * @param filename the file from which the playlist is to be loaded.
     * If this is null or empty, an ERROR broadcast is sent.
     * 
     * @return the intent
     */
    static Intent createLoadIntent(Context c, String filename) {
    	// A max age of 0 makes loadPlaylist skip the freshness check, overriding the one-day
    	// default that onHandleIntent uses when the extra is absent.
    	Intent intent = new Intent(String.format(ACTION_FORMAT, "Audio519138", "LOAD"), 
    			null, c, Audio519138_PlaylistManager.class);
    	intent.putExtra(String.format(EXTRA_FORMAT, "FILENAME"), filename);
    	intent.putExtra(String.format(EXTRA_FORMAT, "MAX_AGE_MILLISECS"), 0L);
    	return intent;
    }
    
    /**
     * Returns null if the playlist could not be loaded.
     * 
     * @param maxAgeMillis -- if this is 0 or negative the age is ignored.
     * If the age of the playlist exceeds this value, the STALE
     * status is set and nothing is loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	// Only a fresh, uncancelled, successful load can give a non-null result; on every other
    	// path the status set here tells the caller why.
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
        		// The time is taken before loading, so the age measures the playlist timestamp
        		// against the start of the request.
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!loader.isCancelled() && !loader.hasFailed()) {
            		long age = now - loader.timestamp;
            		// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
            		// now, the age exceeds the limit and the status becomes STALE; a timestamp in
            		// the future gives a negative age and is STALE as well, unless the limit is 0
            		// or less.
            		if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                		// load was successful
                		playlist = loader.createPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		// The audio service is told about the playlist here, before onHandleIntent
                		// stores it as current and broadcasts it.
                		AudioService.onPlaylistLoaded(playlist);
            		} else {
            			setStatus(PlaylistStatus.STALE);
            		}
        		} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
    		} catch (FileNotFoundException fnf) {
    			// Caught before IOException because FileNotFoundException is a subclass of it; a
    			// missing file becomes NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    /**
     * Reads the value written by setStatus; a missing key or missing preferences give UNKNOWN, and
     * valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = c.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		if (preferences.contains(STATUS_KEY)) {
    			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX + ".";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
    	// broadcast without touching the disk.
    	if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
        	setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
        		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here means the shared error path below runs only for invalid input
					// or an IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * Each change is also written to preferences with a synchronous commit, so the static readers
     * see it at once from other components.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(STATUS_KEY, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVE);
		intent.putExtra(String.format(EXTRA_FORMAT, "FILENAME"), filename);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Relies on broadcastManager from onCreate, which runs before any intent is handled.
		broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the current status so receivers can tell which failure it was, e.g. ERROR_SAVING
		// or CANCELLED_LOADING.
		intent.putExtra(String.format(EXTRA_FORMAT, "STATUS"), status.name());
		if (filename != null) {
			intent.putExtra(String.format(EXTRA_FORMAT, "FILENAME"), filename);
		}
		if (playlistId != null) {
			intent.putExtra(String.format(EXTRA_FORMAT, "PLAYLIST_ID"), playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper c) {
    	return (readStatus(c) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	// EXPANDING counts as loading here and as saving in isSaving, so both report true for the
    	// whole of an expansion.
    	return ((status == PlaylistStatus.LOADING) 
    			|| (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSaving(ContextWrapper c) {
    	PlaylistStatus status = readStatus(c);
    	return ((status == PlaylistStatus.SAVING) 
    			|| (status == PlaylistStatus.EXPANDING));
    }
    

    //---------------------------------------------------------------------
    //
    // These functions override the standard lifecycle callbacks of the service
    //
    //---------------------------------------------------------------------
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must exist before onHandleIntent runs, since every broadcast helper sends through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);    		
    }
    
    /**
     * Override onDestroy, to cancel loading/expanding if possible.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone so a save can finish; otherwise a
        // pending or running loader is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)
            	   && (loader.isPending() || loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
      }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Actions are rebuilt with the same format as createLoadIntent, so only intents built
            // with "Audio519138" match.
            if (String.format(ACTION_FORMAT, "Audio519138", "LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(String.format(EXTRA_FORMAT, "FILENAME"));
                // Without the extra, playlists older than one day (86,400,000 ms) are treated as
                // stale.
                final long maxAgeMillis = intent.getLongExtra(String.format(EXTRA_FORMAT, "MAX_AGE_MILLISECS"), 24 * 60 * 60 * 1000L);
            	if ((!"".equals(filename)) && (filename != null)) {
            		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            		// A cancel that arrived during the load wins over the result: even a loaded
            		// playlist is neither stored nor broadcast, and the status becomes
            		// CANCELLED_LOADING.
            		if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		} else if (playlist != null) {
            			if (playlist != null) {
            				Intent broadcast = new Intent();
            				broadcast.setAction(BROADCAST_LOAD);
            				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            				currentPlaylist = playlist;
            				broadcast.putExtra(String.format(EXTRA_FORMAT, "FILENAME"), filename);
    						broadcast.putExtra(String.format(EXTRA_FORMAT, "PLAYLIST_ID"), playlist.id);
            				broadcastManager.sendBroadcast(broadcast);
            			}
            		} else {
            			// Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra says
            			// which one.
            			Intent broadcast = new Intent();
            			broadcast.setAction(BROADCAST_NOT_LOAD);
            			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            			broadcast.putExtra(String.format(EXTRA_FORMAT, "STATUS"), status.name());
  						broadcast.putExtra(String.format(EXTRA_FORMAT, "FILENAME"), filename);
                 		broadcastManager.sendBroadcast(broadcast);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (String.format(ACTION_FORMAT, "Audio519138", "EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist left by an earlier load or expansion; with none,
                // the request ends as ERROR_EXPANDING.
                Playlist input = currentPlaylist;
				String inputPlaylistId = null;
            	Playlist result = null;
				if (input != null) {
            		inputPlaylistId = input.id;
                	int filesResId = intent.getIntExtra(
	                		String.format(EXTRA_FORMAT, "FILES_RES_ID"),
	                		0);
                	int titlesResId = intent.getIntExtra(
	                		String.format(EXTRA_FORMAT, "TITLES_RES_ID"),
	                		0);
                	int descriptionsResId = intent.getIntExtra(
	                		String.format(EXTRA_FORMAT, "DESCRIPTIONS_RES_ID"),
	                		0);
                	int trackTypesResId = intent.getIntExtra(
	                		String.format(EXTRA_FORMAT, "TRACK_TYPES_RES_ID"),
	                		0);
                	String outputFile = intent.getStringExtra(String.format(EXTRA_FORMAT, "FILENAME"));
                	// An empty output name turns saving off; a null name keeps the flag as sent,
                	// and savePlaylist then reports ERROR_SAVING.
                	boolean saveAfterExpansion = ("".equals(outputFile)) ? false :
	                	intent.getBooleanExtra(String.format(EXTRA_FORMAT, "SAVE_AFTER_EXPANDING"), false);
                	
                	if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, input.id);
					} else if (input != null) {
	                    Resources resources = getResources();
	                    if (resources != null) {
	                    	// Built from the input's id and type, given its title, description,
	                    	// author and image, then filled from the four string-array resources.
	                    	expander = new Playlist.PlaylistExpander(input.id, input.type);
	                    	if (expander != null) {
	                        	String[] filenames = resources.getStringArray(filesResId);
	                        	String[] titles = resources.getStringArray(titlesResId);
	                        	String[] descriptions = resources.getStringArray(descriptionsResId);
	                        	String[] trackTypes = resources.getStringArray(trackTypesResId);
	                        	// copy over the data of the original playlist
	                        	expander.title = input.title;
	                        	expander.description = input.description;
	                        	expander.author = input.author;
	                        	expander.image = input.image;
	                        	
	                        	result = expander.addEntries(filenames, titles, descriptions, trackTypes).build();
	                    	}
	                    }
					}
	                // This checks the expander's own cancel state rather than the cancelled flag,
	                // so a CANCEL that arrives during expansion yields CANCELLED_EXPANDING.
	                if ((expander == null) || !expander.isCancelled()) {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The audio service is notified with the input playlist, before
							// currentPlaylist is replaced by the result.
							AudioService.onPlaylistExpanded(input);
							
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_EXPAND);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								broadcast.putExtra(String.format(EXTRA_FORMAT, "PLAYLIST_ID"), result.id);
		                 		broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpansion) {
								// Saving comes after the EXPANDED broadcast, so listeners learn of
								// the expansion even if the save then fails.
								savePlaylist(result, outputFile);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, inputPlaylistId);
						}
	                } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, inputPlaylistId);
	                }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, inputPlaylistId);
            	}
            } else if (String.format(ACTION_FORMAT, "Audio519138", "SAVE").equals(action)) {
                // Writes the current static playlist; savePlaylist sets SAVING again and handles a
                // null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist input = currentPlaylist;
            	final String filename = intent.getStringExtra(String.format(EXTRA_FORMAT, "FILENAME"));
            	savePlaylist(input, filename);
            } else if (String.format(ACTION_FORMAT, "Audio519138", "CANCEL").equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if ((intent != null) 
    			&& String.format(ACTION_FORMAT, "Audio519138", "CANCEL").equals(intent.getAction())) {
    		// This should allow the current operation to stop gracefully.
    		// This has to be done in the onStartCommand method, so that
    		// it is executed immediately, as otherwise it will get queued up
    		// behind the actual (long running) operation its trying to stop.
            cancelled = true;
            if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
            	expander.cancel();
            }
            // Stopping the service leads to onDestroy, which also marks any pending or running
            // loader and expander as cancelled.
            stopSelf();
    	}
    	// The CANCEL intent is still passed on and queued by the superclass; onHandleIntent does
    	// nothing for it.
    	return super.onStartCommand(intent, flags, startId);
 	}
}
