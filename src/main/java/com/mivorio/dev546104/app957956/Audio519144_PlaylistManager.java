/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports results through local broadcasts. Each stage is recorded as a PlaylistStatus, both
 * in a volatile field and in private shared preferences. LOAD reads a file through a
 * PlaylistLoader and may reject it as stale. EXPAND builds a new playlist from the current one
 * plus four string-array resources and can then save it, and SAVE writes the current playlist. The
 * static current playlist is shared through getCurrentPlaylist and is replaced before each loaded
 * or expanded broadcast. A CANCEL intent is handled in onStartCommand on the main thread, which
 * flags the loader and expander while work is still in progress.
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

public class Audio519144_PlaylistManager extends IntentService
{
	static final String ACTION_PREFIX = "com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any file that reads successfully
	 * is accepted; without this extra the handler would default to one day.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio519144_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	

	// must create a default constructor
	public Audio519144_PlaylistManager() 
	{
		super("Audio519144_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the read succeeded and passed the age check. Otherwise it
	 * returns null, with the status field already set to STALE, NOT_FOUND or ERROR_LOADING, or
	 * left as LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		PlaylistStatus status = null;

		// Stored in the volatile field before loading so that onStartCommand and onDestroy can
		// cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before the read, so the age is measured from the start of the
				// request.
				long loadTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = loadTime - loader.timestamp;
					// A maxAge of zero or less accepts any timestamp; otherwise the file must be
					// no newer than the load time and no older than maxAge. With the one-day
					// default, a timestamp 3,600,000 ms old is accepted, while a future timestamp
					// gives a negative age and becomes STALE.
					if (maxAge <= 0 || age >=0 && age <= maxAge)
					{
						playlist = loader.createPlaylist(this);
						
						updateStatus(PlaylistStatus.FRESH);
						
						// Only fresh playlists are passed on, and this happens before the caller
						// sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						updateStatus(PlaylistStatus.STALE);
					}
				}
				else if (!loader.isCancelled())
					status = PlaylistStatus.ERROR_LOADING;
			}
			catch (FileNotFoundException e)
			{
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			// Only load errors are recorded here; other outcomes are recorded above
			if (status != null)
				updateStatus(status);
		}

		return playlist;
	}
	
	/**
	 * A null or empty argument, or an IOException from the writer, ends in ERROR_SAVING and an
	 * error broadcast; success sets SAVED and broadcasts the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		if (playlist != null && filename != null && !("".equals(filename)))
		{
			updateStatus(PlaylistStatus.SAVING);
			
			// A loader wrapping the playlist does the writing and replaces the field, so a cancel
			// can reach it, although onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
				
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					success = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		if (!success)
		{
			// The status must be set before broadcastError, because that method copies the current
			// status field into the intent.
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Written only through updateStatus, so the field and the stored preference stay in step; it
	 * is volatile because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}	
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}	
	
	private void storeStatus(String key, PlaylistStatus status)
	{
		// The preference file is named ACTION_PREFIX without its trailing dot, and readStatus must
		// use the same name to see these values; commit writes synchronously before returning.
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX.replaceFirst("[.]$", ""), Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Either identifier may be null, in which case it is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Stays UNKNOWN until a status has been stored, so other components can check progress
		// through a context at any time.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX.replaceFirst("[.]$", ""), Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			String strStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
		
		return status;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, because an expand request may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Created here because every broadcast helper relies on it, and onHandleIntent only runs
		// after onCreate.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
	}	
	
	@Override
	public void onDestroy()
	{
		// Cancel an active loader, but never while saving
		if (status != PlaylistStatus.SAVING)
		{
			// Setting the state directly marks the loader as cancelled; only a pending or running
			// loader is changed.
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// Always cancel an active expander
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (("" + ACTION_PREFIX + "action.LOAD").equals(action))
			{
				// Set first so that isLoading reports true for the whole request, including the
				// filename check.
				updateStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86,400,000 ms) when the extra is absent; buildLoadIntent
				// always sets it to 0.
				final long maxAge = intent.getLongExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(24*60*60 * 1000));

				if (fileName == null || "".equals(fileName))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAge);
					
					// Cancellation seen after loading takes priority over a loaded playlist, so
					// such a request is reported as CANCELLED_LOADING even if data came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							localIntent.addCategory("android.intent.category.DEFAULT");
							// Replaced before the broadcast so that receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							localIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", fileName);
							localIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					}
					else
					{
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory("android.intent.category.DEFAULT");
						// Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						localIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS", status.name());
						localIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(localIntent);
					}
				}
			}
			else if (("" + ACTION_PREFIX + "action.EXPAND").equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				// Expansion works on whatever playlist the last load or expand left in the static
				// field; with none, the request fails with ERROR_EXPANDING.
				Playlist unexpandedPlaylist = currentPlaylist;
				String playlistId = null;
				Resources resources = null;

				if (unexpandedPlaylist != null)
				{
					playlistId = unexpandedPlaylist.id;
					
					// Each resource ID defaults to 0 when absent, so callers must supply all four
					// for getStringArray to resolve them.
					int filesResId = intent.getIntExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// An empty filename turns off saving after expansion; savePlaylist separately
					// rejects a null or empty name.
					if (!"".equals(fileName))
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else if (unexpandedPlaylist != null)
						resources = getResources();
					
					if (resources != null)
					{
						// Assigned to the field so that a cancel arriving on the main thread can
						// reach it while entries are being added.
						expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
						if (expander != null)
						{
							String[] mFileNames = resources.getStringArray(filesResId);
							String[] mFileTitles = resources.getStringArray(titlesResId);
							String[] mFileDescriptions = resources.getStringArray(descriptionsResId);
							String[] mFileTypes = resources.getStringArray(trackTypesResId);
							// Copy properties from unexpanded to expanded playlist
							expander.description = unexpandedPlaylist.description;
							expander.imageUrl = unexpandedPlaylist.imageUrl;
							expander.author = unexpandedPlaylist.author;
							expander.copyright = unexpandedPlaylist.copyright;
							// The four arrays are passed side by side to addEntries, and build
							// produces the expanded playlist.
							playlist = expander.addEntries(mFileNames,
								mFileTitles,
								mFileDescriptions,
								mFileTypes).build();
						}
					}
					
					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist == null)
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else 
					{
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						
						if (playlist != null)
						{
							Intent localIntent = new Intent();
							localIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							localIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}

						if (saveAfterExpanding)
						{
							// Saving moves the status on to SAVING and then to SAVED or
							// ERROR_SAVING, so EXPANDED is not the last stored status in this
							// case.
							savePlaylist(playlist, fileName);
						}
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (("" + ACTION_PREFIX + "action.SAVE").equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing - cancellation is dealt with by onStartCommand()
			}			
		}
	}
	
	@Override
     public int onStartCommand(Intent intent, int flags, int startId) 
    {
		// This runs on the main thread as soon as the intent arrives, while onHandleIntent waits
		// behind earlier work, so cancellation has to be applied here to reach a request already
		// in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			// Stopping leads to onDestroy, which cancels any loader or expander that is still
			// active.
			stopSelf();
        }
        
		// The cancel intent is still handed to the superclass, which queues it; onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
     }
	
}
