/*
 * Shows a list of audio tracks in a RecyclerView and drives a bound AudioService with
 * play/pause/prev/next buttons, shuffle and repeat indicators and a seek bar. When the track list
 * is expandable, Audio519152_PlaylistManager loads, expands or saves it through started-service
 * intents and reports back with local broadcasts that PlaylistManagerReceiver handles; otherwise
 * the playlist is built straight from resource arrays in onCreate. onStart binds the service and
 * registers three receivers, and onStop unbinds, unregisters them and saves the playlist, so any
 * code that uses audioService must allow for null. Context-menu actions can set a track as
 * ringtone, notification or alarm sound, share text about it, open a track-info dialog filled by
 * background metadata tasks, and start or cancel cache downloads. Shuffle and repeat modes are
 * kept in shared preferences and override the modes stored in a loaded playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio519152 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * True while the track-info dialog (id 2) is meant to be visible. The dialog's OK and cancel
	 * handlers clear it, onPrepareDialog fills the views only when it is set, and it is saved
	 * across recreation.
	 */
	boolean showingTrackInfo;
	private String statusText;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private Playlist playlist;
	private AudioCacheController cacheController;
	/**
	 * Sound-type code (1 ringtone, 2 notification, 3 alarm) kept while a permission dialog or the
	 * system settings screen is open. -1 means nothing is pending, and every decline, cancel or
	 * finished result sets it back to -1.
	 */
	private int pendingPermissionCode = -1;
	/**
	 * Track index that goes with pendingPermissionCode. onRequestPermissionsResult and
	 * onActivityResult read it to finish the action the user started.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	/**
	 * Tint for active controls and for indicators whose mode is on. applyToolbarColors replaces
	 * this starting value in onCreate and again when a toolbar swatch arrives.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for indicators whose mode is off. applyToolbarColors derives it from activeColor
	 * through the toolbar theme.
	 */
	private int inactiveColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private View trackInfoView;
	/**
	 * Phase flag for blinkIt. When it is true, the next run makes the current-time view visible
	 * again.
	 */
	private boolean blinkState = false;
	/**
	 * Created on the thread that builds the activity, which is the UI thread. Background metadata
	 * callbacks post to it so that dialogs and view fields are changed only on that thread.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner is requested before the options menu exists. onCreateOptionsMenu
	 * starts the spinner once the refresh item is available. The flag is saved in instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that the manager has to expand. It
	 * controls loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request to start track 0 when the playlist or the service becomes ready.
	 * refreshList and onServiceConnected consume it.
	 */
	private boolean startPending;
	/**
	 * Track index from the starting intent's "AutoPlayTrack" extra, or -1 for none. It is consumed
	 * once by refreshList or onServiceConnected, whichever can act first.
	 */
	private int autoPlayIndex = -1;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs before a configuration-change
	 * restart, and cleared in every onPause.
	 */
	private boolean configRetained;
	private int lastRotation = -1;
	private int toolbarColor;
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop unbinds, or until an unexpected disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Stops onStart and playTrack from calling bindService again while a bind is waiting for its
	 * connection. onStop resets it together with serviceBound.
	 */
	private boolean bindRequested = false;
	/**
	 * -1 until onCreate resolves the app icon resource. The share actions use it to get the app
	 * name for their fallback text.
	 */
	int appIconRes = -1;

	/**
	 * Only MEDIA_MOUNTED counts. A read-only mount reports a different state string, so it is
	 * treated as not mounted.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Before API 23 the write-settings permission is granted at install time, so only M and later
	 * query Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Can we set a ringtone? (Not on devices without a phone.)
	 */
	private boolean canSetRingtone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// With no TelephonyManager the device is treated as a phone, so the ringtone option stays
		// available.
		if (tm == null) {
			return true;
		}
		// PHONE_TYPE_NONE means the device has no voice radio. Ringtone setting is then refused,
		// while notification and alarm sounds stay allowed.
		return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Mirrors the shuffle mode on the indicator. SEQUENTIAL and unknown modes get the shuffle icon
	 * with the inactive tint. SHUFFLE keeps whatever drawable is set and only switches to the
	 * active tint. Does nothing if the layout has no indicator view.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Mirrors the repeat mode on the indicator. OFF shows the plain repeat icon with the inactive
	 * tint, ONE_TRACK the repeat-one icon with the active tint, and ALL_TRACKS the plain icon with
	 * the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void stopTitleBlink() {
		if ((blinker != null) && (currentTimeView != null)) {
			// Stopping the blinker alone could leave the time hidden if it stopped on the
			// invisible phase, so the view is made visible again.
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows a dialog that opens the system write-settings screen if the user accepts.
	 *
	 * @param requestCode The request code.
	 * @param trackIndex  The track from the current playlist.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// The request is recorded before the dialog appears because the system settings screen
		// returns only through onActivityResult with code 50, which then retries from these
		// fields.
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this app rather than
						// the general list.
						intent.setData(Uri.parse("package:com.mivorio.dev546104.app957956"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					// The negative button and any other button both abandon the request, so a
					// later onActivityResult has nothing to retry.
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		// Back or a touch outside the dialog also abandons the request, the same as Cancel.
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(msg, handler, cancelHandler);
	}

	private boolean isPlayingThisPlaylist() {
		// Playlist.matches decides whether the service's playlist is the same list as ours.
		// Seek-bar updates, broadcast handling and prev/next routing all depend on this check.
		return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing our playlist. If it is playing
		// another list, the play button shows so the user can switch to ours.
		boolean showPause = (isPlaying && isPlayingThisPlaylist());
		// Buttons are looked up lazily and then cached. They can be missing if the control stub
		// did not inflate.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Explains why storage permission is needed, then requests it if the user accepts.
	 *
	 * @param requestCode The request code.
	 * @param trackIndex  The track from the current playlist.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		pendingPermissionCode = requestCode;
		pendingTrackIndex = trackIndex;
		String msg = getString(R.string.file_save_permission_request);
		DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// pendingPermissionCode (1, 2 or 3) doubles as the request code, so
						// onRequestPermissionsResult can map it back to the sound type.
						ActivityCompat.requestPermissions(Audio519152.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingPermissionCode);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(msg, handler, cancelHandler);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Cancelling
	 * through back or an outside touch goes to cancelHandler instead.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener handler,
	                               DialogInterface.OnCancelListener cancelHandler) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok, handler);
		builder.setNegativeButton(android.R.string.cancel, handler);
		builder.setOnCancelListener(cancelHandler);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Set the file using setTrackAsSound() if permission is OK or set up a request for permission.
	 *
	 * @param which      The code for the type:
	 *                   1=ringtone, 2=notification, 3=alarm. Also used as the permission request code.
	 * @param trackIndex The track from the current playlist.
	 */
	private void setSoundWithPermission(int which, int trackIndex) {
		// The pending fields are set first so that either permission path can finish later. The
		// granted path clears them after acting.
		pendingPermissionCode = which;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The system says the user has refused before, so an explanation dialog is shown
				// before asking again.
				requestRingtonePermission(which, trackIndex);
			} else {
				// The sound-type code is passed as the request code so that the result handler
				// knows which sound to set.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						which);
			}
		} else {
			// Permission has already been granted
			switch (which) {
				case 1:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
	 * so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getSoundTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Sets the sound if we have permission.
	 */
	private void setTrackAsSound(int trackIndex, int type) {
		// First, check to see that we have external storage.
		if (!isStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Get the item.
		AudioItem item = null;
		// Each failure gets its own toast: no playlist, an index that is out of range or has no
		// item, a live stream, or a ringtone on a device without a phone.
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				// A live stream has no finite file to copy, so it cannot become a sound.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}
				if ((!canSetRingtone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The copy is done by SetRingtoneService.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the share line "title (artist, album, year)" and leaves out empty parts. For example,
	 * title "Song", no artist, album "LP" and year "1999" give "Song (LP, 1999)". Remote items
	 * also get their URI after a space. Without a title the URI alone is used. The result is
	 * always wrapped in the listening_to string, and a null item passes an empty string to it.
	 */
	private String formatItemText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	public void onItemClick(int index) {
		// A negative index, such as RecyclerView.NO_POSITION from a row that is being removed, is
		// ignored.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Called when the long-click context menu in the list is opened.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index) {
		// The group id carries the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
		// info) and the item id carries the track index, so onContextItemSelected can recover
		// both. Track info is offered only when the item exists, and the ringtone entry is also
		// hidden on devices without a phone.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(0x06, index, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (canSetRingtone()) {
						// Set ringtone menu option
						menu.add(0x01, index, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					// Set notification sound menu option
					menu.add(0x02, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					// Set alarm menu option
					menu.add(0x03, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(0x04, index, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio519152_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static ParentChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Code 50 comes back from the write-settings screen. Its result code is not used; the
	 * permission is checked again instead. If it was granted and a request is still pending,
	 * setSoundWithPermission continues and may then ask for storage permission. super is called
	 * for every request code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Retry if we need to.
					if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1)) {
						setSoundWithPermission(pendingPermissionCode, pendingTrackIndex);
					}
				} else {
					pendingPermissionCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		Intent intent;
		switch (v.getId()) {
			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Each
				// step shows its own toast.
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
				break;
			// Our playlist is handed to the service before the play intent so the service plays
			// this list. Playback resumes at the playlist's current index, or index 0 without a
			// playlist. Nothing happens while the service is unbound.
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// If the service is playing our list, the service steps back. Otherwise only the
				// playlist cursor moves and the list is redrawn, without starting playback.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				// Same routing as prev. The local step uses AdvanceReason.MANUAL.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The track index comes from the item id that onCreateContextMenu stored. An id of -1
		// means no track, and the selection goes to super.
		final int index = item.getItemId();
		// The item ID holds the track index, the group ID holds the action.
		if (index != -1) {
			Intent intent = null;
			AudioItem audioItem;
			boolean trackEvent = false;
			// Group ids 1 to 6 match the entries built in onCreateContextMenu. Groups 11 to 19 are
			// handled here as well, and unknown groups go to super.
			switch (item.getGroupId()) {
				case 0x01:
					// Ringtone
					if (ringtoneEnabled) {
						// Write-settings is checked first. Storage permission follows inside
						// setSoundWithPermission, and the code 1 travels through both steps.
						if (canWriteSettings()) {
							setSoundWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 0x02:
					// notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 0x03:
					// alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 0x04:
					// share
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String text = formatItemText(selectedItem);
								// Fallback share text that names the app instead of the track.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppColors.getAppName(this, appIconRes));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 0x06:
					// Track info
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							// retrieve metadata in a background thread
							pendingItem = selectedItem;
							showDialog(3);
						}
					}
					break;
				// Downloads the item and plays it when done. The play intent is wrapped in a
				// PendingIntent that the cache service fires after the download finishes. It
				// carries the playlist id, the manager prefix and a PendingIntent to reload this
				// playlist's JSON file, so playback can restore the list.
				case 11:
					// Cache item and play it when done
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
							// Android treats PendingIntents with equal intents and equal request
							// codes as the same one. The requestCode from IdGenerator.next()
							// therefore decides whether this PendingIntent replaces an earlier
							// one.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							intent = new Intent("com.mivorio.dev546104.app957956.audio.action.PLAY", null,
									this, AudioService.class);
							intent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", index);
							intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_MANAGER_PREFIX",
									Audio519152_PlaylistManager.getActionPrefix());
							if ((title != null) && (!title.isEmpty())) {
								intent.putExtra("com.mivorio.dev546104.app957956.extra.TITLE", title);
							}
							Intent loadIntent = Audio519152_PlaylistManager.createLoadIntent(this, "Audio519152_playlist.json");
							intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent userPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (userPendingIntent != null) {
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, userPendingIntent);
								} else {
									intent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY_INTENT", userPendingIntent);
									startService(intent);
								}
								trackEvent = true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Downloads without playing. Items that cannot be downloaded and live streams are
				// skipped without a message.
				case 12:
					// Cache item without playing it
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.downloadDefault(audioItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service. Unlike download and delete, there is no
				// intent fallback.
				case 13:
					// Cancel download
					if ((playlist != null) && (cacheService != null)) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Both groups simply play the track.
				case 14:
				case 15:
					playTrack(index);
					trackEvent = true;
					break;
				// Pauses only when the service holds our playlist and the index is its current
				// track. Autostart is switched off so the pause holds.
				case 16:
					// Pause if we are playing it
					if ((audioService != null) && (playlist != null)) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					// Stop if we are playing it
					if ((audioService != null) && (playlist != null)) {
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Resets the saved position. For the current track of our playlist the service
				// also seeks to 0. Other tracks need the cache service to clear their stored
				// progress. The list is redrawn only if something was reset.
				case 18:
					// Reset the position of the item
					if ((audioService != null) && (playlist != null)) {
						boolean updateAdapter = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getItemKey(index), 0);
							}
							updateAdapter = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemKey(index), 0);
							updateAdapter = true;
						}
						if (updateAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy, through the bound service when it is available and
				// otherwise through a DELETE intent.
				case 19:
					// Delete from cache
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteItem(audioItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			if (trackEvent) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			// Any recognised group reports the selection as handled, even if its checks skipped
			// the action.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The broadcast manager has to exist before onStart registers receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio519152_activity_title);

		// Inflate controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Set up the common music controls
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

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Set up the indicators. They don't keep a separate state. They just change
		// the state and update the icons.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}
		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		// Set up the playlist
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The RecyclerView's size does not depend on its adapter contents, so item changes do not
		// need a full relayout of the view.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appIconRes == -1) {
			appIconRes = AppColors.getAppIconRes(this);
		}

		boolean noPendingTrackInfo = true;
		// Restores the track-info dialog state and the menu flags. A saved pendingItem means a
		// metadata read was interrupted, and that changes the playlist load timeout below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				noPendingTrackInfo = false;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is put back into the title view. setTrackTitle also stores
			// it again in statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// AutoPlayTrack asks for one track to start once the playlist and service are ready.
			// -1 means none.
			autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
			startingIntent.getBooleanExtra("fromNotification", false);
		}

		startPending = false;

		// If the manager is not already busy, an expandable list is loaded from its saved JSON
		// file. A plain list is built from the resource arrays and shown at once.
		if (!Audio519152_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio519152_track_types, R.array.Audio519152_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long timeoutMillis;
				// The maximum age is 24 * 3600 * 1000 = 86,400,000 ms, one day. When a track-info
				// dialog or a pending read is being restored, the maximum age passed is 0.
				if (noPendingTrackInfo && (!showingTrackInfo)) {
					timeoutMillis = 24 * 3600 * 1000;
				} else {
					timeoutMillis = 0;
				}
				loadPlaylist(timeoutMillis);
			} else {
				// Use the resources as a playlist and show it immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audio519152/playlist_6";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Audio519152_track_files, R.array.Audio519152_track_titles,
						R.array.Audio519152_track_descriptions, R.array.Audio519152_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				// Using the class name as ownerClassName ties playlist matching with the service to
				// this activity class.
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// The manager is already working. On a fresh start the expandable flags are worked out
			// again. If it is expanding, the spinner is requested and appears once the menu
			// exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio519152_track_types, R.array.Audio519152_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio519152_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys then control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the tint from the toolbar theme, because no swatch
		// has arrived yet.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info from a view kept in trackInfoView, which onPrepareDialog and
	 * onSaveInstanceState need. Dialog 3 is an indeterminate progress dialog shown while metadata
	 * is read. Other ids go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing with OK clears the flag so the dialog is not restored after
						// recreation.
						showingTrackInfo = false;
					}
				});
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				};
				builder.setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running read and clears
						// pendingItem, so a later recreation does not start it again. It then
						// removes the managed dialog.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				};
				progressDialog.setOnCancelListener(cancelListener);
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, Share is forced onto the toolbar with its icon. Otherwise the item is
		// removed from the inflated menu.
		if (shareMenuEnabled) {
			//Share menu item
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Remove the menu item from the menu
			menu.removeItem(R.id.share);
		}
		// Set up the utility menu for refreshing/reloading the playlist
		if (needRefreshAction) {
			// The refresh item is kept so startRefreshProgress can swap in a spinner. A spinner
			// requested before the menu existed is started now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Runs the same banner load as onCreate when the deferred ad load fires.
		AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Any running metadata task is cancelled and the pending item and service reference are
		// dropped before the activity goes away.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Asks the manager to LOAD the playlist from its JSON file. The answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long timeoutMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.action.LOAD", null, this,
				Audio519152_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519152_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
		startService(intent);
	}

	/**
	 * Metadata task callbacks call this, so the pending fields are cleared at once while the
	 * dialog work is posted to the UI handler. The progress dialog is removed, the info fields are
	 * filled and the track-info dialog is shown.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Get the metadata
					String templatizedTitle;
					String templatizedShoutcast;

					// TrackInfo2.empty() is compared by reference as the "no metadata" value. It
					// then shows only the item's title and description.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String separator = System.getProperty("line.separator");
						// getSongTitle() is called without a null check, so trackInfo must never report
						// a null name.
						final boolean hasTitle = trackInfo.getSongTitle().length() > 0;
						if (hasTitle) {
							// The stream's song title goes under the item title after a blank
							// line. For example "Radio X", two line separators, then "Song".
							templatizedTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
						} else {
							templatizedTitle = audioItem.title;
						}

						StringBuilder metadataMessage = new StringBuilder();
						// A nonzero online value counts as online. The listener counts, peak,
						// maximum and bitrate each follow on their own line.
						if (trackInfo.online != 0) {
							metadataMessage.append(getString(R.string.metadata_status_online));
						} else {
							metadataMessage.append(getString(R.string.metadata_status_offline));
						}
						metadataMessage.append(separator);
						metadataMessage.append(getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners));
						metadataMessage.append(separator);
						metadataMessage.append(getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners));
						metadataMessage.append(separator);
						metadataMessage.append(getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners));
						metadataMessage.append(separator);
						metadataMessage.append(getString(R.string.metadata_bitrate,
								trackInfo.bitrate));

						templatizedShoutcast = metadataMessage.toString();
					} else {
						templatizedTitle = audioItem.title;
						templatizedShoutcast = "";
					}

					infoTitle = templatizedTitle;
					infoShoutcast = templatizedShoutcast;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isUnseenHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True when the URI is non-null and is not the last one whose metadata read failed. This keeps
	 * a failing stream from being fetched again.
	 */
	private boolean isUnseenHtml(String html) {
		return ((html != null) && (!html.equals(lastBadHtml)));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Shuffle items leave handled false, so they also reach super. Repeat items count as
		// handled only when a playlist exists.
		boolean handled = false;

		// Handle item selection
		switch (id) {
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.goto_current_track: {
				// The toast appears whatever is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first so the rebuilt list can scroll back to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				String text = "";
				// The service's now-playing text is preferred, except for the "no track" text. A
				// remote current item adds its URI. Without a service track the playlist's current
				// item is formatted, and the app name is the last fallback.
				if ((audioService != null) && (audioService.hasTrack())) {
					String currentTitle = audioService.getNowPlayingText();
					if ((currentTitle != null) && (currentTitle.length() > 0) && (!currentTitle.equals(getString(R.string.no_track)))) {
						text = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					text = formatItemText(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppColors.getAppName(this, appIconRes));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position, player state and current track are saved on every pause.
		saveListPosition();
		configRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// Fills the track-info dialog. Each of the artist, album, year, stream and description
			// sections hides its heading, divider and text when its value is empty. The title
			// falls back to a placeholder.
			case 2: {
				if (showingTrackInfo && (trackInfoView != null)) {
					// Title
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((infoTitle != null) && (infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
					}
					// Artist
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((infoArtist != null) && (infoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(infoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					// Album
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(infoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					// Year
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((infoYear != null) && (infoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(infoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					// ShoutCast
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(infoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					// Description
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((infoDescription != null) && (infoDescription.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(infoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the scroll
								// view knows its content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				// Without a pending item there is nothing to read, so the progress dialog is
				// removed through the handler. This can happen after a restore.
				if (pendingItem != null) {
					final AudioItem audioItem = pendingItem;
					// Live streams fetch stream metadata from the URI, unless that URI failed last
					// time; then the info shows at once without metadata.
					if (audioItem.type.isLiveStream()) {
						String html = audioItem.uri;
						if (isUnseenHtml(html)) {
							pendingItem = audioItem;
							MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
								@Override
								public void onMetadataFetched(TrackInfo2 trackInfo, Exception error) {
									// A failed URI is recorded before the info is shown, so the
									// next request for the same stream skips the fetch.
									if (error != null) lastBadHtml = audioItem.uri;
									showTrackInfo(audioItem, trackInfo);
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(listener);
							pendingTask = task;
							task.execute(html);
						} else {
							showTrackInfo(audioItem, TrackInfo2.empty());
						}
					} else {
						pendingItem = audioItem;
						FileMetadataTask.Listener listener = new FileMetadataTask.Listener() {
							@Override
							public void onTagsRead(final TrackTags tags, Exception error) {
								// A file without tags shows only the item title and description.
								if (tags == null) {
									showTrackInfo(audioItem, TrackInfo2.empty());
									return;
								}
								// Cleared before posting so that a cancel or save meanwhile does
								// not treat the read as still running.
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											infoTitle = audioItem.title;
											infoShoutcast = "";
											infoArtist = tags.artist;
											infoAlbum = tags.album;
											infoYear = tags.year;
											infoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						// Asset tracks are opened through the asset manager. Other URIs go to
						// FileMetadataTask directly.
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;
							try {
								String name = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths sit under the playlist folder when one is set. For
								// example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
								if ((folder != null) && (!"".equals(folder))) {
									name = folder + "/" + name;
								}
								AssetFileDescriptor fd = getAssets().openFd(name);
								task.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							FileMetadataTask task = new FileMetadataTask(listener);
							pendingTask = task;
							task.execute(audioItem.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the radio items that match the current shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode rmode = getRepeatMode();
				int id;
				switch (rmode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				menuItem = submenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Handle the results.
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to ringtone, notification and alarm, using the track saved
		// in pendingTrackIndex. An empty grantResults means the request was interrupted and counts
		// as a denial.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Clear the pending permission request because it is now moot.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed here. A stored EXPANDED status expands again,
		// and SAVED reloads from the file if it is up to one day old.
		if (playlistExpandable) {
			AdLoader.resume();
			PlaylistStatus status = Audio519152_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 3600 * 1000 /* 24 hours */);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the next destroy is a configuration change.
		this.configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys match those read in onCreate. pendingItem is saved only while a read is
		// running, so a restored activity knows whether to fetch again.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			// The scroll offset is read from the live dialog while it is showing. Otherwise the
			// last stored value is saved.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Bind to the audio service
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding happens once per start. The START action with BIND_AUTO_CREATE creates the
		// service if needed, and onServiceConnected finishes the setup.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent("com.mivorio.dev546104.app957956.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
		}

		// Register the audio service receiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app957956.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the set ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app957956.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register the playlist manager receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service is not connected yet, this shows the idle state. onServiceConnected calls
		// it again once the service arrives.
		updateSeekBar();
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The playlist's current index is moved first so the service starts from the chosen
			// track.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			// The item is read through the adapter. Without an adapter, or without an item at that
			// index, nothing is played.
			item = (AudioItem) adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", index);
				startService(intent);
				// titleView is set to null so updateSeekBar refreshes the title from the service's
				// now-playing text.
				titleView = null;
				// If the service is not bound yet, the play intent is also used to bind. Otherwise
				// the seek bar is refreshed now.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio519152_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding happens here, to match the bind in onStart. Both flags are reset so the next
		// onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped. updateSeekBar finds the seek bar again, and progressUpdater
		// stops once seekBar is null.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 means none was found, so the control bar keeps its current background.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	/**
	 * A textColor of -1 resolves the active tint from the toolbar theme; any other value is used
	 * as it is. A theme id of 0 leaves the previous active color. The inactive tint comes from the
	 * theme's tint of the active color. Play, pause, prev, next, the title and the times get the
	 * active tint, and both indicators get the inactive one until their update methods run.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			activeColor = textColor;
		}
		inactiveColor = activeColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), activeColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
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

	/**
	 * statusText is updated even if the view is missing, because it is saved in instance state and
	 * compared against "no track".
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * False when the cache service is unbound or the name is empty. Otherwise it checks for the
	 * file at the path the service gives.
	 */
	private boolean cachedFileExists(String fileName) {
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Carries the audio service's current track and state over to a newly loaded playlist
	 * and hands the playlist to the service.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service already uses a playlist equal to the current one, the index is
				// not carried over. If the service's list does not match the new one, the method
				// returns and the service keeps its own list.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is used only if that slot holds the item the service is
					// actually playing. Otherwise the playing item is searched for in the new
					// playlist, first as an item and then by URI.
					if ((index == -1) ||
							(!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// A search that found nothing leaves index at -1. isValidIndex then rejects it, so
					// the new playlist keeps whatever current index it was built with.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, and the service is handed
				// the new list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * The adapter is created on the first call; later calls only swap its playlist. Then the saved
	 * scroll position is restored.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio519152);
			recyclerView.setAdapter(playlistAdapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if ((playlist != null) && (audioService != null)) {
			// An auto-play or start request plays only when the service is stopped, or paused on
			// another playlist, so current playback is not interrupted. autoPlayIndex is consumed
			// even if nothing plays.
			if (autoPlayIndex >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (startPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no pending request, startPending is left as it is.
				return;
			}
			startPending = false;
		}
	}

	/**
	 * A named preferences file holds the shuffle and repeat modes. It is separate from the
	 * activity-private file that holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.dev546104.app957956.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference wins. The playlist, then the service, then SEQUENTIAL are consulted
		// only when no saved mode is returned.
		Playlist.ShuffleMode pmode = getSavedShuffleMode();
		if (pmode == null) {
			if (playlist != null) {
				pmode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					pmode = audioService.getShuffleMode();
				} else {
					pmode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return pmode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode rmode = getSavedRepeatMode();
		if (rmode == null) {
			if (playlist != null) {
				rmode = playlist.repeatMode;
			} else if (audioService != null) {
				rmode = audioService.getRepeatMode();
			} else {
				rmode = Playlist.RepeatMode.OFF;
			}
		}
		return rmode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode pmode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key gives SEQUENTIAL. valueOf throws IllegalArgumentException if the
			// stored string is not a constant name.
			pmode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return pmode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode rmode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key gives OFF. valueOf throws on a stored string that is not a constant
			// name.
			rmode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		return rmode;
	}

	private void restoreListPosition() {
		// getPreferences uses this activity's private file, the same one saveListPosition writes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row. NO_POSITION, when no row is fully visible, is
			// saved as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode pmode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = pmode;
			// Our playlist is reshuffled each time SHUFFLE is set.
			if (pmode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = pmode;
			if (pmode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when it does not already share our order,
				// so the two lists keep the same order after one shuffle.
				if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(pmode);

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				// The mode is persisted so getShuffleMode returns it for later playlists and later
				// launches.
				editor.putString("PLAYLIST_MODE", pmode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * The service, our playlist, the indicator and the preferences are all updated, so they agree.
	 * A null or empty msg shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode rmode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(rmode);
		}
		if (playlist != null) {
			playlist.repeatMode = rmode;
		}

		updateRepeatIndicator(rmode);

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", rmode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			// One Toast is reused so rapid toggles replace its text instead of queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up each time because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is active only while the service plays our playlist. Otherwise the controls
			// go to the idle state with "0:00", the "no track" title and no blinking.
			if ((audioService != null) && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				// Set the seek bar values based on audioService and update the seek bar text views
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is refreshed from the service when the view was reset, no status
					// is stored, or the status is "no track".
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 means the service has none, so it shows as 0 and "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int playerDuration = audioService.getDuration();
					String timeStr;
					if (playerDuration != -1) {
						timeStr = TimeFormatter.format(playerDuration);
					} else {
						timeStr = "0:00";
					}
					setTotalTime(timeStr);

					// If the track is playing, post the progress updater
					if (audioService.isPlaying()) {
						// The updater runs one second later and then reschedules itself while
						// playback continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek. Programmatic setProgress calls arrive with
						// fromUser false and are ignored.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							// Show the position even when we aren't playing
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String timeStr = "0:00";
				setCurrentTime(timeStr);
				setTotalTime(timeStr);
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// The seek bar updater
	private Runnable progressUpdater = new Runnable() {
		// Re-posts itself every 1000 ms while the service is playing. It stops when the service or
		// the seek bar is gone, for example after onStop.
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int currTime = audioService.getPosition();
			if (currTime != -1) {
				seekBar.setProgress(currTime);
				setCurrentTime(TimeFormatter.format(currTime));
			} else {
				// ProgressBar clamps -1 to its minimum, so an unknown position shows as 0.
				seekBar.setProgress(currTime);
				setCurrentTime("0:00");
			}

			// If the track is playing, post the progress updater
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * A playlist built from an expander with only the name, the modes and the owner set is handed
	 * to the manager. The resource array ids are passed so the manager can fill it.
	 * SAVE_AFTER_EXPANDING makes the manager write the JSON file itself. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio519152_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audio519152/playlist_6";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio519152_PlaylistManager.setLoadedPlaylist(expander.build());
		// The manager will access these resources
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519152_track_files);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519152_track_titles);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519152_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519152_track_types);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519152_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.action.SAVE", null, this,
				Audio519152_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519152_playlist.json");
		// The playlist is handed over through the manager's static slot, because the SAVE intent
		// carries only the file name.
		Audio519152_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the spinner now if the refresh item exists. Otherwise the request is remembered for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean startWhenReady = true;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startWhenReady = false;
		}
		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Clears both the spinner and any deferred start request.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	// The BroadcastReceiver gives us callbacks to notify us of audio status updates
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts unless the service is playing our playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// Handle the intent
			if ("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
				// The state string must name a PlaybackState constant. valueOf throws on a null or
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The title is cleared on stop, unless it already shows "no track".
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// The pause button appears already while preparing, so the user can stop a
						// slow start.
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						// A paused track blinks its current time until another state stops the
						// blinker.
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				// Every state change redraws the list so rows can show the playing state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev546104.app957956.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". When the service is stopped, non-empty text clears
				// the title instead, unless it already shows "no track".
				if ((title == null) || (title.length() == 0)) {
					title = getString(R.string.no_track);
				} else {
					// Clear the text when stopped, unless it already shows "no track".
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								title = "";
							}
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev546104.app957956.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.ERROR_MESSAGE");
				// Errors replace the title text. A missing message leaves the title unchanged.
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both registered actions reach this method, but neither branch changes any state.
			if ("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev546104.app957956.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Loaded: serviceUsesOurPlaylist is worked out before playlist is replaced, because it
			// compares the service's list with the old one. It is false when the service is
			// unbound, and true when the service has no list or a matching one. The saved modes
			// are applied to the loaded list, which is synced, shown, saved again with those modes
			// and, if flagged, handed to the service.
			if ("com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the audio service is using our playlist or none at all
				boolean serviceUsesOurPlaylist = !((audioService == null) || ((audioService.getPlaylist() != null)
						&& (!audioService.getPlaylist().matches(playlist))));

				// Keep the current modes in the loaded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over the result through its static slot. null means no
				// playlist is available, and nothing changes.
				Playlist loadedPlaylist = Audio519152_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (serviceUsesOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateSeekBar();
					// After a reload, a paused track of our list starts blinking again.
					if ((audioService != null) && (isPlayingThisPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded: the same handover as loaded, without saving, because expandPlaylist
				// asked the manager to save after expanding. The spinner stops either way.
				boolean serviceUsesOurPlaylist = !((audioService == null) || ((audioService.getPlaylist() != null)
						&& (!audioService.getPlaylist().matches(playlist))));

				// Keep the current modes in the expanded playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio519152_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceUsesOurPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshProgress();
			} else if (!"com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev546104.app957956.Audio519152.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Brings the cache records in line with the playlist on a background thread. Its activity
	 * field must be set before execute. It returns whether any record changed, and onPostExecute
	 * then redraws the list on the UI thread unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio519152 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				// Resync the cache states with the playlist
				boolean autoCacheUsed = CacheSettings.isCacheEnabled();
				boolean cacheQueueUsed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// True when the service holds this playlist, whether or not audio is
					// playing.
					boolean holdsThisPlaylist = (activity.playlist.matches(activity.audioService.getPlaylist()));
					// AudioItem.empty() stands in for "nothing playing", so matches never gets
					// a null argument.
					AudioItem playingItem = holdsThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked on each item so onStop's cancel(true) ends the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isPlayingThisItem = (item.matches(playingItem));
						if (activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.persistent) {
								if (!(autoCacheUsed && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (autoCacheUsed && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								// changed is set in both branches because either call alters the
								// record.
								changed = true;
							}
							// Queue the item if it was left queued.
							CacheItem.CacheState cacheItemState = cacheItem.state;
							// Items left QUEUED are queued again when auto-download is on.
							// Non-downloadable items and live streams are skipped.
							if (cacheQueueUsed && (cacheItemState == CacheItem.CacheState.QUEUED)) {
								if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
									activity.cacheService.downloadDefault(item.uri);
								}
							} else if (((cacheItemState == CacheItem.CacheState.PLAYING)
									|| (cacheItemState == CacheItem.CacheState.STREAMING))
									&& (!holdsThisPlaylist || !isPlayingThisItem)) {
								// A record still marked PLAYING or STREAMING for a track that is
								// not playing is set to STOPPED.
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// Do this last so it overrides the previous setter in case they were combined.
						if (holdsThisPlaylist && isPlayingThisItem) {
							// The playing item gets STREAMING or PLAYING according to the service.
							// A paused item gets PAUSED, and a stopped one keeps its status.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the flag and DOWNLOADED reconciliation runs.
					// No playback status is touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.persistent) {
								if (!(autoCacheUsed && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (autoCacheUsed && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(uri, true);
								} else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task, or one with no changes, leaves the list as it is.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				// Back in the UI thread
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	// These fields are only used to deliver track info to the dialog.
	AudioItem pendingItem;
	/**
	 * volatile so that a write from the thread running the metadata callback is seen by reads on
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Scroll offset of the track-info description. onSaveInstanceState saves it, and
	 * onPrepareDialog restores it with a posted scrollTo.
	 */
	int trackInfoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The running metadata task. The progress-dialog cancel, showTrackInfo and onDestroy clear it.
	 */
	TrackInfoTask pendingTask;


	/**
	 * Toggles the visibility of the current time.
	 */
	private final Runnable blinkIt = new Runnable() {
		public void run() {
			// Each run flips the current-time view between visible and invisible. blinkState
			// records which phase comes next.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	};
	/**
	 * Blinks the current time while playback is paused.
	 */
	BlinkController blinker = new BlinkController(blinkIt);


	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the audioService object
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update the seek bar and total time text view
			updateSeekBar();

			if (audioService != null) {
				// If our list was paused before this activity connected, its current time starts
				// blinking again.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// Now that the audioService is bound, we can inform it of the playlist.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes ours with autostart off.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
				} else {
					// The service already has a playlist; use it if it matches ours.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Pending auto-play or start requests play here without the stopped or paused
				// checks that refreshList makes.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startPending = false;
				} else if (startPending) {
					playTrack(0);
					startPending = false;
				}
			}

			// The indicators are refreshed because getShuffleMode and getRepeatMode can now fall
			// back to the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/**
		 * Called when the service disconnects unexpectedly. It is not called when the client unbinds.
		 */
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its reference.
			serviceBound = false;
		}
	};

	// The cache service we keep a reference to while it is connected.
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is pointed at the shared audio_cache.dat file first, then mergeAndDelete
			// is called with this activity's own cache file name.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio519152_cache.dat");
		}

		/**
		 * Called when the service disconnects unexpectedly. It is not called when the client unbinds.
		 */
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// cacheController is cleared together with the flag when the cache service
			// disconnects.
			cacheServiceBound = false;
			cacheController = null;
		}
	};
	private boolean cacheServiceBound;
}
