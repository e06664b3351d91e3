/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls,
 * drives a bound playback service through start intents, and mirrors the service's state in the
 * seek bar, time labels, title and list rows. onStart binds to the service and registers three
 * local broadcast receivers; onStop unbinds and unregisters them, so service callbacks and
 * broadcasts only reach the screen between those two calls. A playlist is either built directly
 * from resource arrays or loaded and expanded by a separate playlist manager service that answers
 * by broadcast, after which the new list is passed to the playback service with its current track
 * carried over. Shuffle and repeat modes are kept in shared preferences and read back whenever
 * they are needed. A long press on a row offers a track info dialog filled by background tasks,
 * setting the track as a ringtone, notification or alarm sound after permission steps, sharing,
 * and cache download actions.
 */
package com.mivorio.dev546104.app957956;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio519137 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean debugLogging = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity named by the
	 * "material" key can be reached from here.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 *
	 *
	 * Class variables
	 *
	 *
	 */
	int appIconRes = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several
	 * handlers compare it with the no_track string so the placeholder is never cleared, and it is
	 * saved in the instance state and shown again on recreation.
	 */
	private String statusText;
	/**
	 * Kind of set-as-sound action waiting for a permission or the write settings screen: 1
	 * ringtone, 2 notification, 3 alarm, -1 none. It is reset to -1 together with
	 * pendingRequestArg whenever the flow ends, is refused or is cancelled.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist position the waiting set-as-sound action applies to, or -1 when none is waiting.
	 */
	private int pendingRequestArg = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the text of the same toast instead of
	 * queueing another one.
	 */
	private Toast toast = null;

	/**
	 * Overwritten by applyToolbarColors, which onCreate calls, before the controls are tinted.
	 * Used for play, pause, prev, next, the time and title texts, and for the shuffle and repeat
	 * indicators while their mode is active.
	 */
	private int themeColorPrimary = -536870913;
	/**
	 * Tint for indicators whose mode is off; derived from the primary color through the toolbar
	 * theme, or equal to it when no toolbar theme resolves.
	 */
	private int themeColorSecondary = -536870913;


	/**
	 * True from onServiceConnected until onStop unbinds or the system reports a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called so onStart does not issue a second bind while the first is
	 * still pending; onStop clears it only when the binding had completed.
	 */
	private boolean bindRequested = false;
	/**
	 * Null until the playback service connects and again after onDestroy; every caller checks it
	 * before use.
	 */
	private AudioService audioService;
	/**
	 * Filled when cacheConnection connects. Context menu cache actions fall back to starting the
	 * cache service with an intent while this is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * These flags decide which set-as-sound and share entries the row context menu offers, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;

	/**
	 * Texts for the track info dialog (id 2), written by showTrackInfo or AssetInfoResultListener
	 * just before the dialog is shown and saved in the instance state so the dialog can be rebuilt
	 * after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
	 * parcelable, so after recreation onPrepareDialog finds it again and restarts the fetch.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose metadata fetch failed or came back empty. A second request
	 * for the same uri skips the fetch and shows empty info at once; a successful fetch clears it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is meant to be visible; the OK button and cancelling clear it,
	 * and onPrepareDialog only fills the dialog while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
	 * onPrepareDialog; reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Content of the info dialog, inflated once in onCreateDialog and filled again on each
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The list on screen. When the service already holds a matching list, this field is pointed at
	 * the service's instance, so both see the same index and state.
	 */
	private Playlist playlist;

	/**
	 * When set, the first track is played once both the playlist and the service are available;
	 * cleared after that attempt.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; consumed once
	 * by onServiceConnected or refreshList.
	 */
	private int pendingAutoPlayTrack = -1;
	/**
	 * Whether the track list must be expanded by the playlist manager; it decides whether onCreate
	 * loads, onStop saves and onRestart reloads or re-expands.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Refresh menu item whose action view becomes a progress spinner during expansion; null when
	 * the menu is not built or the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed so onCreateOptionsMenu can apply
	 * it; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the following onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Display rotation recorded at the end of onCreate, -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 *
	 *
	 * Controls
	 *
	 *
	 */
	private SeekBar seekBar;
	/**
	 * Text views are looked up lazily by the set... helpers and cached. titleView and seekBar are
	 * nulled in onStop, and titleView in playTrackAt, so the next lookup finds the current views.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Bound to the looper of the thread that constructs the activity; task callbacks post dialog
	 * work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Visibility the blink runnable applies on its next tick.
	 */
	private boolean blinkVisible = false;
	// Toggles the current time view while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// The blinker can tick before setCurrentTime has looked up the time view, and the view
			// is then skipped.
			if (currentTimeView == null) {
				return;
			}
			// Each tick applies the stored visibility and then flips it, so the time label
			// alternates between shown and hidden on successive ticks.
			currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCacheController cacheItemHolder;
	/**
	 *
	 *
	 * Broadcast receivers and local broadcast management
	 *
	 *
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Non-null only while registered: onStart registers each receiver when its field is null and
	 * onStop unregisters it and nulls the field.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 *
	 *
	 * Service connections
	 *
	 *
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		/**
		 * Called when we have been bound to the media playback service.
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Grab a reference to the service
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			// With the service reference in place the controls can now show the real playback
			// state.
			serviceBound = true;
			refreshPlaybackUi();
			// A paused state reached before this binding produces no new broadcast here, so the
			// blinking of the time label is restarted from the service's current state.
			if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			/*
			 * If the service has no playlist yet, assign the current one
			 */
			if (playlist != null && audioService != null) {
				// An empty service gets this list without starting playback, and its error count
				// starts from zero.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					// Adopting the service's instance makes later index and state changes made
					// through either reference visible to both the service and the list adapter.
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setAutoStart(false);

					// Update the list adapter to use the service's playlist
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A track index from the launching intent takes precedence over a plain autoplay
				// request; each is consumed once so a rebind does not restart playback.
				if (pendingAutoPlayTrack >= 0) {
					playTrackAt(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Indicators are redrawn after the playlist has been settled so they match the modes
			// now in effect.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		/**
		 * Called when we have been bound to the cache service.
		 */
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Grab a reference to the service
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Points the cache service at the shared cache file first, then hands it the file
			// named after this activity to merge and delete.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio519137_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// The flag and the holder are dropped on disconnect, while the cacheService reference
			// itself is kept.
			cacheBound = false;
			cacheItemHolder = null;
		}
	};
	/**
	 * Swatch color from onToolbarSwatchReady, also used as the music controls background.
	 */
	private int toolbarColor;


	/**
	 * Reconciles the cache service's record for each playlist item with the cache settings and the
	 * playback state on a background thread, and returns whether any record changed so
	 * onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean isAnythingChanged = false;
			// Without both a playlist and the cache service there is nothing to reconcile, and the
			// result is false.
			if (playlist == null || cacheService == null) {
				return isAnythingChanged;
			}

			// Settings are read once per run so every item is judged against the same values.
			boolean keepCacheEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

			if (audioService != null) {
				// True only when the service is playing this same list; otherwise no item may keep
				// a playing mark.
				boolean isPlayingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				// When another playlist is playing, AudioItem.empty() is used as the current item,
				// so no item of this list counts as the current one.
				AudioItem currentItem = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
				int count = playlist.size();
				// The loop also stops as soon as the task is cancelled, which onStop does.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String uri = item.uri;
					boolean isCurrent = item.matches(currentItem);
					if (cacheService.isDownloaded(uri)) {
						CacheItem cacheItem = cacheService.getItem(uri);
						// A persistent item stays persistent only while caching is enabled and its
						// named file still exists; otherwise its flag is cleared.
						if (cacheItem.persistent) {
							if (!(keepCacheEnabled
									&& cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
								cacheService.setItemFlag(uri, false);
								isAnythingChanged = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (keepCacheEnabled
									&& cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
								cacheService.setItemFlag(uri, true);
							}
							else {
								cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							isAnythingChanged = true;
						}
						CacheItem.CacheState status = cacheItem.state;
						// Queued items are downloaded only when auto download is on, and never
						// when the item is not downloadable or is a live stream.
						if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								cacheService.downloadDefault(item.uri);
							}
						}
						else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isCurrent)) {
							cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
							isAnythingChanged = true;
						}
					}

					// Mark playing or paused state as appropriate
					if (isPlayingCurrentPlaylist && isCurrent) {
						if (audioService.isPlaying()) {
							cacheService.setItemStatus(uri, audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							isAnythingChanged = true;
						}
						else if (audioService.isPaused()) {
							cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							isAnythingChanged = true;
						}
					}
				}
			}
			else {
				// If the service isn't available, just update cache flags
				int count = playlist.size();
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					if (item == null) {
						continue;
					}

					String uri = item.uri;
					if (cacheService.isDownloaded(uri)) {
						CacheItem cacheItem = cacheService.getItem(uri);
						if (cacheItem.persistent) {
							if (!(keepCacheEnabled
									&& cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(cacheService.getItemPath(cacheItem.fileName)).exists())) {
								cacheService.setItemFlag(uri, false);
								isAnythingChanged = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (keepCacheEnabled
									&& cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0
									&& new File(cacheService.getItemPath(cacheItem.fileName)).exists()) {
								cacheService.setItemFlag(uri, true);
							}
							else {
								cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							isAnythingChanged = true;
						}
					}
				}
			}

			return isAnythingChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background result is the Boolean built in doInBackground; a cancelled run or a
			// run with no changes leaves the list alone.
			boolean isAnythingChanged = (Boolean) result;
			if (isCancelled() || !isAnythingChanged) {
				return;
			}

			if (recyclerView == null) {
				return;
			}

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				// The whole list is redrawn because any number of rows may have changed.
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives the broadcasts published by the playback service and updates
	 * the UI accordingly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this activity's list, so
			// another list's playback never changes these controls.
			if (!isPlayingCurrent()) {
				return;
			}

			if ("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the state extra is missing or names no known state.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// A track being prepared shows the pause button and resets the position
					// display to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						// The seek bar may have been nulled by onStop, so it is looked up again
						// before resetting.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is cleared only when it shows real text, so the no_track
						// placeholder stays in place.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// A full refresh also reloads the duration and restarts the one-second
						// progress updates.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				// Rows are redrawn after every state change so they can show the new state of the
				// current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is used unchanged for both the seek bar and the formatted
					// current time label.
					int position = intent.getIntExtra("com.mivorio.dev546104.app957956.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows the no_track placeholder; otherwise, when the
				// service is stopped and the title is not the placeholder, the title is cleared
				// instead.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev546104.app957956.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.ERROR_MESSAGE");
				// An error message replaces the title, while a broadcast without one leaves the
				// title as it is.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to playlist manager broadcasts, such as loading, expanding and
	 * saving.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced: true when the service has no list or has
				// one that matches the list shown until now.
				boolean isPlayingCurrentPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// Preserve the current playlist settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list is handed over through the manager's static field; when it is
				// null the broadcast is ignored.
				Playlist playlist = Audio519137_PlaylistManager.getCurrentPlaylist();

				if (playlist == null) {
					return;
				}

				Audio519137.this.playlist = playlist;
				// The modes in effect before loading are copied onto the loaded list so loading
				// never changes them.
				Audio519137.this.playlist.repeatMode = repeatMode;
				Audio519137.this.playlist.shuffleMode = shuffleMode;

				// Carries the service's current track and state over to the new list and gives it
				// to the service before the list is redrawn.
				syncServicePlaylist(Audio519137.this.playlist);
				refreshList();

				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());

				savePlaylist();

				// When the old version of this list was the one playing, the service is given the
				// new instance and its error count restarts from zero.
				if (isPlayingCurrentPlaylist) {
					audioService.setPlaylist(Audio519137.this.playlist);
					audioService.errorCount = 0;
				}
				refreshPlaybackUi();
				// The paused blink is restarted here, since the refresh above stops it.
				if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the tracks are expanded from the
				// resource arrays instead.
				expandPlaylist();
			}
			else if ("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a loaded playlist, except that no save is requested here and
				// the spinner is hidden even when no playlist arrived.
				boolean isPlayingCurrentPlaylist = (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

				// Preserve the current playlist settings
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio519137_PlaylistManager.getCurrentPlaylist();

				if (playlist != null) {
					Audio519137.this.playlist = playlist;
					Audio519137.this.playlist.repeatMode = repeatMode;
					Audio519137.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio519137.this.playlist);
					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(Audio519137.this.playlist);
						audioService.errorCount = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expansion error needs handling here: it ends the spinner, and other
				// statuses are ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev546104.app957956.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 *
	 *
	 * Overrides
	 *
	 *
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio519137_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		// Checks against the "material" key whether a parent activity can be reached.
		return parentChecker.isReachable(Audio519137.this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent activities come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 *
	 *
	 * User interface
	 *
	 *
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio519137_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// NO_ID leaves the inflated root with the id from its own layout instead of replacing
			// it.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View stubView = viewStub.inflate();
			if (stubView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPauseButtons switches their
		// visibility later; the other buttons only need the click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler view must be in the layout, since it is used here and later without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The icon resource is resolved once and later gives the app name used in share text.
		if (appIconRes == -1) {
			appIconRes = AppColors.getAppIconRes(this);
		}

		/*
		 * Restore any existing state
		 */
		boolean hasTrackInfo = false;
		// Restores the track info state; a saved pending item means a fetch was running, which
		// also shortens the playlist age accepted below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title is shown at once, before the service connects.
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested for autoplay.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager is already loading or expanding, no new request is made; the
		// expandable flags are computed only on a fresh start, since saved ones were restored
		// above.
		if (Audio519137_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio519137_track_types, R.array.Audio519137_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio519137_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			// An expandable list is loaded from the saved file; a list that is not expandable is
			// built directly below.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio519137_track_types, R.array.Audio519137_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Accept a saved playlist up to a day old unless track info is being shown
				long maxAgeMillis = 0;
				if (!showingTrackInfo && !hasTrackInfo) {
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. With track info being shown or
					// fetched the maximum age stays 0.
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}
				schedulePlaylistLoad(maxAgeMillis);
			}
			else {
				// Built under the same name and with the same modes as in expandPlaylist, so the
				// two ways of creating the list agree.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio519137/playlist_1";
				Playlist.PlaylistExpander expander = builder.fromResources(this,
						R.array.Audio519137_track_files, R.array.Audio519137_track_titles,
						R.array.Audio519137_track_descriptions, R.array.Audio519137_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}

		/*
		 * Set the volume control stream type so that the volume keys will
		 * control the correct stream.
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads the banner into the content ad layout; onDelayedAdLoad repeats this.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Stays -1 when no default display is available.
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int bodyColor) {
		// -1 means no swatch was found, and the controls background is left as it is.
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(bodyColor);
	}

	/**
	 * Shows the play or the pause button depending on the playback state.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// The pause button appears only when playing and the service is playing this list; in
		// every other case the play button shows.
		boolean showPause = playing && isPlayingCurrent();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Primary color comes from bodyColor, or from the toolbar theme when bodyColor is -1 and a
	 * theme resolves (otherwise the previous value stays). Secondary is the theme's tint of the
	 * primary color or equals it. Buttons and texts take the primary color, indicators the
	 * secondary one until the indicator updates recolor active modes.
	 */
	private void applyToolbarColors(final int bodyColor) {
		if (bodyColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
				themeColorPrimary = ThemeUtils.getToolbarColor(themedContext);
			}
		}
		else {
			themeColorPrimary = bodyColor;
		}
		themeColorSecondary = themeColorPrimary;

		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeRes);
			themeColorSecondary = ThemeUtils.getTintColor(themedContext, themeColorPrimary);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColorPrimary);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColorPrimary);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(themeColorPrimary, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(themeColorSecondary, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(themeColorSecondary, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColorPrimary);
		}
	}

	/**
	 * Called after a mode change, on service connection and after playlist broadcasts; picks the
	 * drawable and tint for the mode, with OFF in the secondary tint and the repeating modes in
	 * the primary one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView == null) {
			return;
		}

		// Modes that are off use the secondary tint and active ones use the primary.
		int tint;
		switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tint = themeColorSecondary;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tint = themeColorPrimary;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tint = themeColorPrimary;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(themeColorSecondary, PorterDuff.Mode.SRC_IN);
				return;
		}
		// This filter is applied last, so it decides the final tint for the three named modes.
		imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the primary tint; SEQUENTIAL resets
	 * the drawable with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton == null) {
			return;
		}

		int tint;
		switch (shuffleMode) {
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				tint = themeColorSecondary;
				break;
			case SHUFFLE:
				tint = themeColorPrimary;
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(themeColorSecondary, PorterDuff.Mode.SRC_IN);
				return;
		}
		imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * With the menu built, the refresh item shows a spinner at once; otherwise the request is
	 * stored and applied when the menu is created.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Clears both the spinner and any stored request, so a later menu build does not show it
	 * again.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		progressWhenReady = false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait cancels the fetch and removes the managed dialog, so the
				// next showDialog(3) creates and prepares a fresh one that starts a new fetch.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs each time the info dialog is shown; each optional section (artist, album, year,
		// stream status, description) shows its heading and separator only when its text is
		// non-empty.
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// An empty title shows the track_has_no_title text.
				textView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Restore the saved scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll is applied after the dialog has laid out the
						// description text.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			// Showing the progress dialog starts the fetch for the pending item: stream metadata
			// for live streams, asset tags for packaged files and file metadata for anything else.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose last fetch failed is not fetched again; the dialog shows the
					// item with empty info right away.
					if (isNotLastBadUri(item.uri)) {
						pendingItem = item;
						MetadataResultListener listener = new MetadataResultListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
					else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else {
					pendingItem = item;
					AssetInfoResultListener listener = new AssetInfoResultListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						pendingTask = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A playlist folder is put in front of the asset name; for example
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						}
						catch (IOException e) {
							// When the asset cannot be opened, the pending state is cleared and
							// the progress dialog is removed through a posted runnable.
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new AssetFailureRunnable(this, item));
							}
						}
					}
					else {
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						pendingTask = fileTask;
						fileTask.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null) {
				// With no pending item, for example after recreation without one, a posted
				// runnable removes the progress dialog after this call returns.
				handler.post(new ClearPendingRunnable(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its own icon; otherwise it is removed.
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needed, and a spinner request made before the menu
		// existed is applied now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entries that match the current modes; any repeat mode other
				// than one or all tracks checks the off entry.
				int checkId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				subMenuItem = subMenu.findItem(checkId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int checkId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				subMenuItem = subMenu.findItem(checkId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
		    case R.id.stop:
		    	if (audioService != null) {
		    		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		    	}
		    	handled = true;
		    	break;
		    case R.id.share:
		    	// Share text is the now playing text (unless it is the placeholder) followed by
		    	// the uri for remote items; without a service track it describes the playlist's
		    	// current item; with nothing to say it falls back to the app name.
		    	String message = "";
		    	if (audioService != null && audioService.hasTrack()) {
		    		String title = audioService.getNowPlayingText();
		    		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
		    			message = getString(R.string.listening_to, title);
		    		}

		    		AudioItem currentItem = audioService.getCurrentItem();
		    		if (currentItem != null && currentItem.isRemote()) {
		    			if (message.length() > 0) {
		    				message += " ";
		    			}
		    			message += currentItem.uri;
		    		}
		    	}
		    	else if (playlist != null && playlist.getCurrentIndex() != -1) {
		    		message = describeItem(playlist.getCurrentItem());
		    	}

	    		if (message.length() == 0) {
					message = getString(R.string.listening_to, AppColors.getAppName(this, appIconRes));
				}

		    	intent = new Intent(Intent.ACTION_SEND);
		    	intent.setType("text/plain");
		    	intent.putExtra(Intent.EXTRA_TEXT, message);

		    	startActivity(intent);

				handled = true;
		    	break;
		    case R.id.refresh:
		    	// The scroll position is saved first so refreshList can restore it after the
		    	// expanded list arrives.
		    	saveScroll();
		    	expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();

				handled = true;
		    	break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// These cases leave handled false, so the superclass also sees the selection.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.goto_current_track:
				handled = true;
				// This entry always reports that there is no current track.
				Toast.makeText(this,  R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				break;
		}

		// Unhandled selections, including both shuffle entries, go on to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	private SharedPreferences getPrefs() {
		// Mode preferences live in a private file shared by every instance of this activity.
		return getSharedPreferences("com.mivorio.dev546104.app957956.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to SEQUENTIAL, and valueOf throws if the stored text names no mode.
	 * Null is returned only when no preferences object is available, which is the only case where
	 * getShuffleMode falls back further.
	 */
	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(value);
		}
		return null;
	}

	/**
	 * Same scheme as loadShufflePref, with OFF as the default repeat mode.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(value);
		}
		return null;
	}

	/**
	 * True only when the service holds a list matching the one shown; most UI updates depend on
	 * this.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean hasPhoneRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone radio, so the ringtone entry stays
		// available.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		// Below Android M no special permission is needed, so this is always true there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		/* If we are not already bound to the AudioService, then we bind to it. */
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev546104.app957956.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running; the binding ends in
			// onStop.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, so repeated starts do not
		// register it twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app957956.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app957956.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Resets or fills the controls right away; they are filled again once the service
		// connects.
		refreshPlaybackUi();
	}

	/**
	 * When the service is not playing this list, every control is reset to its placeholder.
	 * Otherwise the seek bar range follows the track duration, position and duration come from the
	 * service (-1 meaning unknown and shown as 0:00), the title is set only when it shows the
	 * placeholder or its view is not cached, and updates are scheduled every 1000 ms while
	 * playing.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		if (audioService == null || !isPlayingCurrent()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only while the service plays this list; the time
					// label follows the drag either way.
					if (fromUser && audioService != null) {
						if (isPlayingCurrent()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Stops the paused blink and makes the time label visible again, because the blink may have
	 * left it hidden.
	 */
	private void stopBlinking() {
		if (blinker == null || currentTimeView == null) {
			return;
		}

		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * The progress updater that is used to move the seek bar while the current
	 * track is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null || seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				// ProgressBar clamps the -1 "unknown" position to its minimum, so the bar shows
				// the start.
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Turning shuffle on shuffles this list, and the service's list too unless it already has the
	 * same order as this one, so a matching list is not shuffled a second time. The mode is then
	 * persisted, which makes it the value getShuffleMode returns from then on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String messageForToast) {
		boolean shuffleOnChange = (mode == Playlist.ShuffleMode.SHUFFLE);
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (shuffleOnChange) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (shuffleOnChange && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before anything reads it
				// back.
				editor.commit();
			}
		}

		if (messageForToast != null && messageForToast.length() > 0) {
			showToast(messageForToast);
		}
	}

	/**
	 * Updates the service, this list and the indicator, then persists the mode so getRepeatMode
	 * returns it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String messageForToast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (messageForToast != null && messageForToast.length() > 0) {
			showToast(messageForToast);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is saved whenever the activity leaves the foreground.
		saveScroll();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the playlist if needed, unbinds from the playback service and
	 * unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio519137_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding only when bound; clearing bindRequested lets the next onStart bind again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again after the next start.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		// Stopping the blinker keeps it from touching views after the activity is destroyed.
		blinker.stop();
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Places an empty playlist with the current modes in the manager's static field, then asks the
	 * manager to fill it from the resource arrays, save it to the JSON file afterwards and
	 * broadcast the outcome; the spinner shows until the reply arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio519137_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio519137/playlist_1";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio519137_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519137_track_files);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519137_track_titles);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519137_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519137_track_types);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519137_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved JSON playlist no older than maxAgeMillis; the answer
	 * arrives as a loaded or not-loaded broadcast.
	 */
	private void schedulePlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.action.LOAD", null,
				this, Audio519137_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519137_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519137.PlaylistManager.action.SAVE", null,
				this, Audio519137_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519137_playlist.json");
		// The manager saves the list held in its static field, so the field is set before the
		// intent is sent.
		Audio519137_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Carries the service's current track and playback state over to a newly
	 * loaded playlist and hands that playlist to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns early when the service holds a different list that does not match the new one.
		// Otherwise the current index is taken from the service list when it still points at the
		// service's current item, or else by finding that item in the new list, first by item and
		// then by uri; for example an item at index 3 in the service list that moved to index 5 in
		// the new list gives index 5. Callers have already set the playlist field to newPlaylist.
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (!servicePlaylist.isEqualTo(playlist)) {
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						index = -1;
					}
				}
				// An index of -1 or one out of range leaves the new list's own index unchanged.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The playback state travels with the list so the rows can show it.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.errorCount = 0;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// The granted permission finishes the waiting action on the stored position; in
				// every case the waiting action is cleared afterwards.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsAudio(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsAudio(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsAudio(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code of the system write settings screen; when it was granted, the
		// flow goes on to the storage permission step, otherwise the waiting action is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestStoragePermissionAndSet(pendingRequestCode, pendingRequestArg);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Records the waiting action, then either asks for storage permission (after a rationale
	 * dialog when Android wants one), with the answer arriving in onRequestPermissionsResult, or
	 * sets the sound at once when the permission is already held.
	 */
	private void requestStoragePermissionAndSet(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestArg = position;

		if (ContextCompat.checkSelfPermission(Audio519137.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code, which is the value recorded at the
								// start of this method.
								ActivityCompat.requestPermissions(Audio519137.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(Audio519137.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setAsAudio(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsAudio(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsAudio(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * Explains the need and, on OK, opens the system write settings screen for this package; the
	 * result comes back in onActivityResult with code 50.
	 */
	private void requestWriteSettingsFor(final int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingRequestArg = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
		    @Override
		    public final void onClick(DialogInterface dialog, int which) {
		        switch (which) {
			        case DialogInterface.BUTTON_POSITIVE:
			        	Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev546104.app957956"));
			        	startActivityForResult(settingsIntent, 50);
			        	break;
			        case DialogInterface.BUTTON_NEGATIVE:
			        default:
			        	pendingRequestCode = -1;
			        	pendingRequestArg = -1;
			        	break;
		        }
		    }
		},
		new DialogInterface.OnCancelListener() {
	        @Override
	        public final void onCancel(DialogInterface dialog) {
	        	pendingRequestCode = -1;
	        	pendingRequestArg = -1;
		    }
		});
	}

	/**
	 * One listener serves both buttons and tells them apart by the button value it receives.
	 */
	private void showConfirmDialog(final String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String message) {
		// Null or empty messages show nothing.
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private boolean isNotLastBadUri(String uri) {
		// A null uri also counts as the failing one, so no fetch is attempted for it.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Clears the pending fetch at once, then posts the dialog update. With real stream info the
	 * title gets the stream's song title after a blank line and the status block lists online
	 * state, current and unique listeners, peak, maximum and bitrate; with no info only the item
	 * title and description are shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);

					String text = "";
					// The result is compared by reference with TrackInfo2.empty().
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");

						trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + lineSeparator
								+ lineSeparator + info.getSongTitle() : item.title);
						text += getString((info.online != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline))
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = text;

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadUri(item.uri);
				}
			});
		}
	}

	/**
	 * Removes the progress dialog and drops the pending item unless a new fetch has started in the
	 * meantime.
	 */
	static final class ClearPendingRunnable implements Runnable {
		private final Audio519137 activity;

		ClearPendingRunnable(Audio519137 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
			if (activity.pendingTask == null) {
				activity.pendingItem = null;
			}
		}
	}

	/**
	 * Receives the result of a stream metadata fetch: a real result clears the failing uri, and an
	 * exception or the empty result records this item's uri so the next request skips the fetch. A
	 * null result without an exception leaves the record unchanged.
	 */
	static class MetadataResultListener implements MetadataFetchTask.Listener {
		private final Audio519137 activity;
		private final AudioItem pendingItem;

		MetadataResultListener(Audio519137 activity, AudioItem item) {
			this.activity = activity;
			this.pendingItem = item;
		}

		@Override
		public void onMetadataFetched(TrackInfo2 result, Exception e) {
			if (result != null && result != TrackInfo2.empty()) {
				activity.lastBadHtml = null;
			}
			else if (e != null || result == TrackInfo2.empty()) {
				activity.lastBadHtml = pendingItem.uri;
			}
			activity.showTrackInfo(pendingItem, result);
		}
	}

	/**
	 * On success the dialog shows the item's title and description with the tags that were read.
	 */
	static class AssetInfoResultListener implements FileMetadataTask.Listener {
		private final Audio519137 activity;
		private final AudioItem item;

		AssetInfoResultListener(Audio519137 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTagsRead(final TrackTags tags, Exception e) {
			// The task is finished either way; a failure only removes the progress dialog.
			activity.pendingTask = null;
			if (e == null && activity.handler != null) {
				activity.handler.post(new Runnable() {
					@Override
					public void run() {
						activity.removeDialog(3);

						activity.trackInfoTitle = item.title;
						activity.trackInfoDescription = item.description;
						activity.trackInfoShoutcast = "";
						// Missing tags leave the artist, album and year sections empty, so the
						// dialog hides them.
						activity.trackInfoArtist = tags != null ? tags.artist : "";
						activity.trackInfoAlbum = tags != null ? tags.album : "";
						activity.trackInfoYear = tags != null ? tags.year : "";

						activity.trackInfoScrollY = 0;
						activity.showingTrackInfo = true;
						activity.showDialog(2);
					}
				});
			}
			else if (activity.handler != null) {
				activity.handler.post(new ClearPendingRunnable(activity));
			}
		}
	}

	/**
	 * Only removes the progress dialog; the caller has already cleared the pending fields.
	 */
	static class AssetFailureRunnable implements Runnable {
		private final Audio519137 activity;
		private final AudioItem item;

		AssetFailureRunnable(Audio519137 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.removeDialog(3);
		}
	}

	/**
	 * Builds the share text. For example title "Song", artist "A", year "1999" and no album give
	 * "Song (A, 1999)", and a remote item adds a space and its uri. Without a title the uri alone
	 * is used. The text is then wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				message = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					message += " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					}
					else if (hasAlbum) {
						message += album;
						if (hasYear) {
							message += ", " + year;
						}
					}
					else if (hasYear) {
						message += year;
					}
					message += ")";
				}

				if (item.isRemote()) {
					message = (message.length() > 0 ? message + " " : message) + item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					message = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and that a ringtone needs a phone radio; then starts
	 * SetRingtoneService with the item, the playlist folder and the sound type, whose answer comes
	 * back as a broadcast.
	 */
	private void setAsAudio(int index, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeLabel(type)),
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Label used in the error toasts; any type other than alarm, notification or ringtone throws.
	 */
	private String getSoundTypeLabel(int type) {
		int labelRes;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				labelRes = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				labelRes = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(labelRes);
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the title view cannot be found, so later checks and the
		// saved state still see it.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves this list's index to the position, then, when the adapter has an item there and the
	 * service is known, hands the list to the service and sends a play intent for that index. When
	 * not bound the same intent is also used to bind; otherwise the controls are refreshed at
	 * once.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", position);
			startService(intent);

			// Forces the title view to be looked up again on the next title change.
			titleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	private void restoreScroll() {
		// Scrolls to the row saved by saveScroll, or to the first row when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int currentPosition = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentPosition);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, together with the
	 * list's player state and current track.
	 */
	private void saveScroll() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences storedPrefs = getPreferences(MODE_PRIVATE);
			if (storedPrefs != null) {
				SharedPreferences.Editor editor = storedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. A pending autoplay runs only when the service is stopped, or paused on
     * a different list; a pending track index is consumed even when it is not played.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(Audio519137.this, Audio519137.this, Audio519137.this,
                    playlist, R.layout.audio_list_row_audio519137);
			recyclerView.setAdapter(adapter);
		}
        else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

        restoreScroll();

		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean isDifferentPlaylist = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isDifferentPlaylist)) {
					playTrackAt(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean isDifferentPlaylist = !playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && isDifferentPlaylist)) {
					playTrackAt(0);
				}
			}
			else {
				// Nothing was pending, so the autoplay flag is left as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart an expanded list is expanded again and a saved list is reloaded if at
		// most one day old (86,400,000 ms).
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio519137_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Writes the keys onCreate reads back; the scroll offset is taken from the live dialog while
	 * the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the banner again once the delayed ad load fires.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Play hands this list to the service and starts its current index (0 without a list). Prev
	 * and next go to the service while it plays this list; otherwise they only move this list's
	 * selection and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingCurrent()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes with a toast; repeat cycles OFF, ONE_TRACK,
			// ALL_TRACKS, OFF.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The stored preference wins; without preferences the mode comes from this list, then the
	 * service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Same order as getRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	private static String getEventPrefix() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the row position, which onContextItemSelected reads back. The
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneAllowed && hasPhoneRadio()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the row position from the item id and the action from the group id. Groups 11 to 19
	 * cover cache downloads, cancelling, playing, pausing or stopping, restarting and deleting;
	 * unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position != -1) {
			boolean trackEvent = false;
			Intent intent;
			int groupId = menuItem.getGroupId();
			switch (groupId) {
				case 6:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);

						if (item != null) {
							pendingItem = item;
							// With the pending item set, preparing the progress dialog starts the
							// info fetch.
							showDialog(3);
						}
					}
					break;
				case 1:
					if (ringtoneAllowed) {
						// When settings cannot be written yet, the write settings step runs first
						// and the storage step follows from onActivityResult.
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(1, position);
						}
						else {
							requestWriteSettingsFor(1, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(2, position);
						}
						else {
							requestWriteSettingsFor(2, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionAndSet(3, position);
						}
						else {
							requestWriteSettingsFor(3, position);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						intent = null;
						String errorMessage = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(position);
							if (item != null) {
								String message = describeItem(item);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppColors.getAppName(this, appIconRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								errorMessage = getString(R.string.error_could_not_get_selected_item);
							}
						}
						else {
							errorMessage = getString(R.string.error_no_playlist);
						}

						if (intent != null) {
							startActivity(intent);
						}
						else if (errorMessage != null) {
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Separate request codes from IdGenerator keep the play and load
							// pending intents from replacing each other or earlier ones.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = item.title;

							// Play intent carried out after the download; it names the track, list
							// id, manager prefix and title, and includes a pending load intent for
							// the saved list.
							intent = new Intent("com.mivorio.dev546104.app957956.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", position);
							intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_MANAGER_PREFIX", Audio519137_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev546104.app957956.extra.TITLE", title);
							}

							Intent loadIntent = Audio519137_PlaylistManager.createLoadIntent(this, "Audio519137_playlist.json");
							intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null) {
								// Uses the bound cache service when available; otherwise starts
								// the cache service with a download intent that asks for autoplay.
								if (cacheService != null) {
									cacheService.download(item.uri, false, true, pendingIntent);
								}
								else {
									intent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								trackEvent = true;
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// Plain download without autoplay, by the same bound-or-intent choice.
							if (cacheService != null) {
								cacheService.downloadDefault(item.uri);
							}
							else {
								intent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				case 14:
				case 15:
					// Both groups simply play the row.
					playTrackAt(position);
					trackEvent = true;
					break;
				case 16:
				case 17:
					// Pause (16) or stop (17) acts only when the row is the current track of this
					// list in the service.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						intent = new Intent((groupId == 16 ? audioService.getPauseAction() : audioService.getStopAction()),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// For the current track of this list the service seeks to 0 and the stored
						// progress is reset; for any other row only the stored progress is reset,
						// which needs the cache service.
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemKey(position), 0);
							}
							changed = true;
						}
						else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemKey(position), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							// Deletes the cached copy through the bound service or with a delete
							// intent.
							if (cacheService != null) {
								cacheService.deleteItem(item.uri);
							}
							else {
								intent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", item.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}

			if (trackEvent) {
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
			// Every handled group reports the selection as consumed.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}
}
