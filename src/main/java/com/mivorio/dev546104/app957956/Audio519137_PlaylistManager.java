/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist from a file,
 * EXPAND builds a larger playlist from four string-array resources on top of the cached one, and
 * SAVE writes the cached playlist to a file. The result is kept in a static field that the static
 * getters share with other components, and each outcome is announced by a local broadcast.
 * Progress is written as a PlaylistStatus to private shared preferences, so callers can poll it
 * through getStatus and the is... helpers. A CANCEL intent is acted on in onStartCommand, on the
 * main thread, by flagging the loader and expander that the worker is using.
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

public class Audio519137_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name below is built from this prefix; the extra keys are separate
	 * literals that do not share it.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX
			+ "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_BROADCAST_PREFIX
			+ "ERROR";

	/**
	 * Maximum age of a saved playlist in milliseconds; when a LOAD intent lacks it, onHandleIntent
	 * uses 86400000, which is 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME";
	/**
	 * Resource ids of the string arrays read by EXPAND; all four are needed, since a missing one
	 * defaults to 0 and Resources.getStringArray throws NotFoundException for an id that does not
	 * exist.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app957956.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Carries the PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS";

	/** We cache the currently loaded playlist in a static field. */
	private static Playlist currentPlaylist;

	/** The current status of this service, also stored in the shared
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Kept so that a running load or save can be cancelled. */
	private volatile Playlist.PlaylistLoader loader;

	/** Kept so that a running expansion can be cancelled. */
	private volatile Playlist.PlaylistExpander expander;

	/** Set to true if/when Cancel Action has been invoked. */
	private volatile boolean cancelled;

	/**
	 * Created in onCreate; every broadcast goes through it, so only receivers registered with the
	 * same LocalBroadcastManager in this process hear them.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio519137_PlaylistManager() {
		super("Audio519137_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent whose max age is 0, so the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
					Audio519137_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Load the playlist from the given file, unless it is older than maxAge
	 * milliseconds (a maxAge of 0 or less accepts any age).
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		// Stored in the field before loading so that a CANCEL handled on the main thread can flag
		// this loader while it runs.
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.loader != null) {
			PlaylistStatus errorStatus;
			try {
				// Now is sampled before the read, so the age is measured against the moment the
				// load started.
				final long currentTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					final long age = currentTime - this.loader.timestamp;
					// With maxAge 86400000 and a file stamped 90000000 ms before now, age exceeds
					// the limit and null is returned with STALE; a timestamp in the future gives a
					// negative age and counts as stale too.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = this.loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only when the load succeeded and the file was young
					// enough.
					AudioService.onPlaylistLoaded(playlist);
				} else if (!this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (final FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// This is reached only after an exception; a cancelled load returns null without
			// changing the status.
			setStatus(errorStatus);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the STATUS key must match those used in putStatus, or the
		// status reads as UNKNOWN; valueOf would throw on text that is not a constant name, but
		// putStatus only ever writes name().
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** The prefix for all intent action names recognised by this service, etc. */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/** Replace the currently cached playlist. */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Save the given playlist and set the status during the save. */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving; onDestroy leaves it alone while the status is
			// SAVING, but a CANCEL intent still flags it.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver that calls getStatus sees
				// it.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// broadcastError reads the status field, so the status has to be set before it is called.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Update the current status and store it in the shared preferences so
	 * the calling activity can find out what's going on.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The volatile field is what broadcastError and onDestroy read; the preferences copy is
		// what other components read.
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure happened, for example CANCELLED_LOADING or
		// ERROR_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * @return the currently cached playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Shared by every instance of the service and any caller in the process; it is replaced
		// after a successful load or expansion and by setCurrentPlaylist, and left as is on
		// failure.
		return Audio519137_PlaylistManager.currentPlaylist;
	}

	/**
	 * @return true if we're currently expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		// Reads the stored status rather than an instance field, so it works from any component
		// without a reference to the running service.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if we're currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if we're currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is flagged cancelled only when the status is not SAVING, so a save in progress is
	 * not dropped when the service is destroyed; a pending or running expander is always
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel any task that we may have left running...
		if (status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, while createLoadIntent passes 0 to accept
				// any age.
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel can arrive on the main thread during the load; any of the three
					// flags turns the outcome into CANCELLED_LOADING, and a loaded playlist is
					// then discarded without being cached.
					if (cancelled
							|| (this.loader != null && this.loader
									.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						// Broadcast the loaded playlist.
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The static cache is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist get this playlist.
							Audio519137_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// We get here when either there was a problem or the
						// data stored on the local file system was too old.
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist set, such as STALE, NOT_FOUND
						// or ERROR_LOADING, letting the receiver tell an old file from a missing
						// or unreadable one.
						broadcastIntent.putExtra(EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);

					}
				} else {
					// A null or empty filename fails at once without reading anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final String filename;
				String playlistId = null;
				boolean saveAfterExpanding = false;

				final Playlist playlist;

				// EXPAND needs a playlist already cached by an earlier load or expansion; without
				// one it ends in ERROR_EXPANDING with no playlist id.
				final Playlist currentPlaylist = Audio519137_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before this point stops the expansion before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						playlist = null;
					} else if (currentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building so onStartCommand and onDestroy
							// can cancel it while entries are added.
							this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist keeps the media, cover and thumbnail types and
								// the sort order of the cached one.
								this.expander.mediaType = currentPlaylist.mediaType;
								this.expander.coverType = currentPlaylist.coverType;
								this.expander.thumbnailType = currentPlaylist.thumbnailType;
								this.expander.sortOrder = currentPlaylist.sortOrder;
								playlist = this.expander.addEntries(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Checked after building, so a cancel during the expansion discards the result
					// even when a playlist was built.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// The playlist has been expanded; cache it and let
						// the listeners know.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist that was cached before expansion; the
						// static field is replaced with the expanded one just below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							Audio519137_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving comes after the EXPANDED broadcast, so receivers see the
						// expansion first and a SAVED or error broadcast afterwards.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set again inside savePlaylist; the cached playlist is what gets
				// written, so a SAVE with nothing cached ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio519137_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// IntentService runs queued intents one at a time on its worker thread, so a CANCEL left
		// in the queue would only run after the current job; handling it here, on the main thread,
		// lets it reach the loader and expander the worker is using.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The flag stays set for the life of this service instance, so a LOAD or EXPAND later
			// handled by the same instance also ends as cancelled.
			cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued for the worker, where onHandleIntent takes no action
		// on it.
		return super.onStartCommand(intent, flags, startId);
	}
}
