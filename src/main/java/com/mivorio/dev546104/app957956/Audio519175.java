/*
 * Runs an audio player screen: a RecyclerView playlist, a control bar and a seek bar that mirror
 * the state of a bound AudioService. The playlist is either built directly from resource arrays or
 * loaded, expanded and saved by Audio519175_PlaylistManager, and the result comes back as local
 * broadcasts to PlaylistManagerReceiver. Playback commands go to the service as start intents, and
 * its state, position and now-playing text come back through AudioServiceReceiver. A per-track
 * context menu can play, cache, share, show track info or set a track as ringtone, notification or
 * alarm sound. Setting a sound may first pass through a write-settings screen and a storage
 * permission request, with the pending choice kept in two fields.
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
import android.graphics.drawable.Drawable;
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

/* AUDIO PLAYER ACTIVITY */
public class Audio519175 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the "material"
     * parent can be reached from this activity.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Only replaced when the swatch callback reports a colour other than -1, so the control bar
     * keeps its last background otherwise.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppColors, and the share paths use it
     * to look up the app name for fallback text.
     */
    int appIconRes = -1;

    // Services, state, status
    private String statusText;
    /**
     * Menu code of a ringtone request (1 ringtone, 2 notification, 3 alarm) and the track index it
     * targets, held while a dialog, the system settings screen or a permission prompt is open. -1
     * in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Set true when a non-configuration instance is retained and reset false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Overwritten from PodcastPreferences in every onStart, so this initial value holds only until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeView, currentTimeView, trackTitleView;
    private View trackInfoView;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;

    // UI colors for light or dark theme (set during init)
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    // Track info
    int trackInfoScrollY;
    /**
     * Content of the track info dialog (id 2). These fields are written before the dialog is
     * shown, read in onPrepareDialog and round-tripped through the saved-state Bundle so a
     * recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is in progress; non-null while the progress dialog (id 3) is up. It
     * is saved as a Parcelable so the lookup restarts after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, kept so cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask currentTrackTask;
    /**
     * URI of the last live stream whose metadata lookup ended in an error; it is written from a
     * task callback and survives recreation through the Bundle.
     */
    volatile String lastBadHtml;

    /**
     * Set only when the options menu is created with a refresh action; while it is null, a spinner
     * request is remembered in startProgressWhenReady and applied when the menu appears.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    // Service related
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bind request in
     * flight, and onStart binds only when both are false so it never issues a second bind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    // Recycler view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Playlist
    private Playlist playlist;
    private AudioCacheController cacheState;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Decides whether the playlist comes from the playlist manager (load, expand, save) or is
     * built straight from resource arrays in onCreate.
     */
    private boolean playlistExpandable;

    // Options menu and menu settings
    private boolean shareOptionVisible = true;

    // Context menu settings
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Auto play on start
    private int autoPlayTrack = -1;
    private boolean resumeFromStart;

    /**
     * Rotation of the default display, recorded once in onCreate; -1 if no display was returned.
     */
    private int displayRotation = -1;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    protected boolean isParentReachable() {
	// The "material" key is passed to the shared ParentChecker.
	return themeHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
	return getString(R.string.Audio519175_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
	return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
	return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
	return true;
    }

    @Override
    protected boolean isDetailActivity() {
	return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
	// -1 means the swatch gave no toolbar colour; applyToolbarColors is still called, and an
	// accent of -1 there makes it fall back to the theme colour.
	if (toolbarColor != -1) {
	    this.toolbarColor = toolbarColor;
	    LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
	    if (controlLayout != null) {
		controlLayout.setBackgroundColor(this.toolbarColor);
	    }
	}
	applyToolbarColors(accentColor);
    }

    @Override
    protected void setContentView() {
	setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the controls, wires click listeners, restores saved state, then either starts a
     * playlist load or builds the playlist at once; service binding waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	localBroadcastManager = LocalBroadcastManager.getInstance(this);
	setToolbarTitle(R.string.Audio519175_activity_title);
	// With the inflated id set to NO_ID, the inflated root keeps the id from its own layout
	// instead of the stub's; if inflation yields no view, the stub is hidden.
	ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
	if (controlsStub != null) {
	    controlsStub.setLayoutResource(R.layout.music_controls);
	    controlsStub.setInflatedId(View.NO_ID);
	    View inflatedView = controlsStub.inflate();
	    if (inflatedView == null) {
		controlsStub.setVisibility(View.GONE);
	    }
	}
	// Fields may already hold views, so the lookup runs only for null ones; every found button
	// routes clicks to onClick.
	if (playButton == null) {
	    playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null) {
	    playButton.setOnClickListener(this);
	}
	if (pauseButton == null) {
	    pauseButton = (ImageButton)findViewById(R.id.pause);
	}
	if (pauseButton != null) {
	    pauseButton.setOnClickListener(this);
	}
	ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
	if (prevButton != null) {
	    prevButton.setOnClickListener(this);
	}
	ImageButton nextButton = (ImageButton)findViewById(R.id.next);
	if (nextButton != null) {
	    nextButton.setOnClickListener(this);
	}
	ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
	if (shuffleButton != null) {
	    shuffleButton.setOnClickListener(this);
	}
	ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
	if (repeatButton != null) {
	    repeatButton.setOnClickListener(this);
	}
	// playlist
	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);
	if (appIconRes == -1) {
	    appIconRes = AppColors.getAppIconRes(this);
	}
	boolean gettingTrackInfo = false;
	// Restores the track info dialog state, the pending lookup and the refresh flags;
	// gettingTrackInfo records whether a lookup was in progress so the playlist load below can be
	// forced fresh.
	if (savedInstanceState != null) {
	    showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
	    gettingTrackInfo = pendingTrack != null;
	    trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    statusText = savedInstanceState.getString("StatusText");
	    // Re-shows the last status text at once instead of waiting for the service to report it.
	    if (statusText != null) {
		setTrackTitle(statusText);
	    }
	    startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}
	Intent intent = getIntent();
	if (intent != null) {
	    // The auto-play index is consumed later by refreshPlaylistView or onServiceConnected,
	    // whichever finds both a playlist and a service first.
	    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    intent.getBooleanExtra("fromNotification", false);
	}
	resumeFromStart = false;
	// When the manager is idle, an expandable playlist is requested by load and arrives by
	// broadcast, while a plain one is built synchronously. When the manager is already busy, no
	// new request is sent and the playlist arrives from the operation in progress.
	if (!Audio519175_PlaylistManager.isLoadingOrExpanding(this)) {
	    playlistExpandable = Playlist.isExpandable(this, R.array.Audio519175_track_types, R.array.Audio519175_track_files);
	    if (playlistExpandable) {
		needRefreshAction = true;
		// 86,400,000 ms equals 24 hours; this value is sent as the maximum age extra of the LOAD
		// request.
		long maxAgeMs = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0; // Always update if track info is open
		loadPlaylist(maxAgeMs);
	    } else {
		// Builds the playlist from the four resource arrays with the saved shuffle and repeat
		// modes, under the same name expandPlaylist uses.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio519175/playlist_8";
		Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio519175_track_files, R.array.Audio519175_track_titles, R.array.Audio519175_track_descriptions, R.array.Audio519175_track_types);
		trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		trackBuilder.shuffleMode = getShuffleMode();
		trackBuilder.repeatMode = getRepeatMode();
		trackBuilder.ownerClassName = getClass().getName();
		playlist = trackBuilder.build();
		refreshPlaylistView();
	    }
	} else {
	    // On a fresh start the flags are computed here; after recreation the values restored from
	    // the Bundle are kept.
	    if (savedInstanceState == null) {
		playlistExpandable = Playlist.isExpandable(this, R.array.Audio519175_track_types, R.array.Audio519175_track_files);
		needRefreshAction = playlistExpandable;
	    }
	    // Only an expansion shows the refresh spinner; a plain load in progress does not.
	    if (Audio519175_PlaylistManager.isExpanding(this)) {
		showRefreshAction();
	    }
	}
	// Routes the hardware volume keys to the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);
	AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
	Display display  = wm.getDefaultDisplay();
	if (null != display) {
	    displayRotation = display.getRotation();
	}
	// -1 makes applyToolbarColors take the colour from the toolbar theme until a swatch arrives.
	applyToolbarColors(-1);
    }

    @Override
    public void onBackPressed() {
	super.onBackPressed();
    }

    private SharedPreferences getPrefs() {
	// Named preferences file that holds the shuffle and repeat modes, separate from the activity's
	// own getPreferences file that stores the list position.
	return getSharedPreferences("com.mivorio.dev546104.app957956.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatPref() {
	// Returns null only when no preferences object is obtained; a missing key yields OFF. Enum
	// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
	// name.
	Playlist.RepeatMode repeatMode = null;
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
	    repeatMode = Playlist.RepeatMode.valueOf(modeName);
	}
	return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
	// Same pattern as loadRepeatPref, with SEQUENTIAL as the default when the key is absent.
	Playlist.ShuffleMode shuffleMode = null;
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
	    shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
	}
	return shuffleMode;
    }

    private static boolean isExternalStorageMounted() {
	return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // APP-SPECIFIC ////////////////////////////////////////////////////////////////////////////////

    private void restoreListIndex() {
	// Scrolls to the first fully visible row stored by saveListState, or to the top when nothing
	// was stored.
	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	if (prefs != null) {
	    int firstVisibleIndex = prefs.getInt("listIndex", 0);
	    if (layoutManager != null) {
		layoutManager.scrollToPosition(firstVisibleIndex);
	    }
	}
    }

    private void saveListState() {
	// Save list position
	if (layoutManager != null) {
	    // NO_POSITION, for example an empty list, is stored as 0 so the restore scrolls to the
	    // top. The player state and current track are stored as well, and commit writes
	    // synchronously before onPause returns.
	    int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	    if (firstVisibleIndex == RecyclerView.NO_POSITION) {
		firstVisibleIndex = 0;
	    }
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
		    editor.putInt("listIndex", firstVisibleIndex);
		    if (playlist != null) {
			editor.putString("playerState", playlist.playerState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		    }
		    editor.commit();
		}
	    }
	}
    }

    private boolean isPlayingCurrentPlaylist() {
	// True whenever the bound service holds a playlist matching this one, whether it is playing,
	// paused or stopped.
	return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean isPhoneAvailable() {
	boolean phoneAvailable;
	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, such as a Wi-Fi-only
	// tablet, reports no phone.
	if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
	    phoneAvailable = true;
	} else {
	    phoneAvailable = false;
	}
	return phoneAvailable;
    }

    private boolean canWriteSettings() {
	boolean canWriteSettings;
	// Writing system settings needs a runtime grant only from Android M on; earlier versions
	// always report true.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	    canWriteSettings = Settings.System.canWrite(this);
	} else {
	    canWriteSettings = true;
	}
	return canWriteSettings;
    }

    /**
     * Remembers the choice, then asks the user to open the system write-settings screen for this
     * package. On OK the screen opens with request code 50 and onActivityResult continues the
     * flow; on Cancel or back both pending fields are cleared.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
	pendingRequestCode = ringtoneType;
	pendingRequestArg = trackIndex;
	showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int whichButton) {
			switch (whichButton) {
			    case DialogInterface.BUTTON_POSITIVE: {
				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:com.mivorio.dev546104.app957956"));
				startActivityForResult(intent, 50);
				break;
			    }
			    case DialogInterface.BUTTON_NEGATIVE:
			    default: {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
				break;
			    }
			}
		    }
		},
		new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		    }
		});
    }

    /**
     * Second step of setting a sound. Without the storage permission it asks for it, possibly
     * after an explanation dialog, using the menu code 1, 2 or 3 as request code so
     * onRequestPermissionsResult can map it back. With the permission it sets the sound at once
     * and clears the pending fields.
     */
    private void handleStoragePermission(int ringtoneType, int trackIndex) {
	pendingRequestCode = ringtoneType;
	pendingRequestArg = trackIndex;
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		showConfirmDialog(getString(R.string.file_save_permission_request),
			new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
				    case DialogInterface.BUTTON_POSITIVE: {
					// pendingRequestCode still equals the ringtoneType passed in, so the prompt
					// carries the same code as the direct request below.
					ActivityCompat.requestPermissions(Audio519175.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
					break;
				    }
				    case DialogInterface.BUTTON_NEGATIVE:
				    default: {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				    }
				}
			    }
			},
			new DialogInterface.OnCancelListener() {
			    @Override
			    public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			    }
			});
	    } else {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
	    }
	} else {
	    // Maps menu codes to RingtoneManager types: for example code 3 becomes TYPE_ALARM; any
	    // other code sets nothing.
	    switch (ringtoneType) {
		case 1:
		    setAsAudio(trackIndex, RingtoneManager.TYPE_RINGTONE);
		    break;
		case 2:
		    setAsAudio(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
		    break;
		case 3:
		    setAsAudio(trackIndex, RingtoneManager.TYPE_ALARM);
		    break;
	    }
	    pendingRequestCode = -1;
	    pendingRequestArg = -1;
	}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	// Codes 1 to 3 are the ringtone requests; the sound is set only when the first result is a
	// grant, so a denial does nothing visible. Both pending fields are cleared afterwards in every
	// case, including codes handed to super.
	switch (requestCode) {
	    case 1: {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsAudio(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
		}
		break;
	    }
	    case 2: {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsAudio(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
		}
		break;
	    }
	    case 3: {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		    setAsAudio(pendingRequestArg, RingtoneManager.TYPE_ALARM);
		}
		break;
	    }
	    default: {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		break;
	    }
	}
	pendingRequestCode = -1;
	pendingRequestArg = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// Request 50 returns from the write-settings screen. If the grant is now present and a choice
	// is pending, the flow continues to the storage step, which may prompt again; otherwise the
	// pending choice is dropped.
	if (requestCode == 50) {
	    if (canWriteSettings()) {
		if (pendingRequestCode != -1 && pendingRequestArg != -1) {
		    handleStoragePermission(pendingRequestCode, pendingRequestArg);
		}
	    } else {
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	    }
	}
	super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String msg) {
	// Null or empty messages are ignored.
	if (msg != null && msg.length() > 0) {
	    if (toast == null) {
		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    }
	    if (toast != null) {
		toast.setText(msg);
		toast.show();
	    }
	}
    }

    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
	// One listener serves both buttons and tells them apart by the button constant; back or an
	// outside touch goes to the cancel listener.
	android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
	builder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private static String getEventName() {
	// Lower-casing "Audio" gives the event name "audio_event".
	return "Audio".toLowerCase() + "_event";
    }

    private String describeTrack(AudioItem track) {
	// Builds "title (album, artist, year)" from the parts that are non-empty, appends the URI for
	// remote tracks, and uses the bare URI when there is no title. For example, title "Intro" with
	// only artist "Band" gives "Intro (Band)". The result is always wrapped in the listening_to
	// string, even when the name is empty.
	String trackName = "";
	if (track == null) {
	} else if (track.title != null && track.title.length() > 0) {
	    String album = track.album;
	    String artist = track.artist;
	    String year = track.year;
	    boolean hasAlbum = album != null && album.length() > 0;
	    boolean hasArtist = artist != null && artist.length() > 0;
	    boolean hasYear = year != null && year.length() > 0;
	    if (hasAlbum || hasArtist || hasYear) {
		trackName = track.title;
		trackName += " (";
		if (hasAlbum) {
		    trackName += album;
		    if (hasArtist) {
			trackName += ", " + artist;
		    }
		    if (hasYear) {
			trackName += ", " + year;
		    }
		} else {
		    if (hasArtist) {
			trackName += artist;
			if (hasYear) {
			    trackName += ", " + year;
			}
		    } else if (hasYear) {
			trackName += year;
		    }
		}
		trackName += ")";
	    } else {
		trackName = track.title;
	    }
	    if (track.isRemote()) {
		if (trackName.length() > 0) {
		    trackName += " ";
		}
		trackName += track.uri;
	    }
	} else {
	    if (track.uri != null && track.uri.length() > 0) {
		trackName = track.uri;
	    }
	}
	return getString(R.string.listening_to, trackName);
    }

    /**
     * Moves the local cursor, then hands the playlist to the service and starts the track only
     * when both the adapter row and the service exist. Clearing trackTitleView makes the next
     * updateSeekBar re-read the title from the service. If the service is not bound yet, binding
     * starts and onServiceConnected updates the seek bar.
     */
    private void playTrack(int trackIndex) {
	if (playlist != null) {
	    playlist.setCurrentIndex(trackIndex);
	}
	PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
	AudioItem audio = audioAdapter != null ? (AudioItem)audioAdapter.getItem(trackIndex) : null;
	if (audio != null && audioService != null) {
	    audioService.setPlaylist(playlist);
	    audioService.errorCount = 0;
	    audioService.setAutoStart(false);
	    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    audioIntent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", trackIndex);
	    startService(audioIntent);
	    trackTitleView = null;
	    if (!serviceBound) {
		serviceBinding = true;
		bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
	    } else {
		updateSeekBar();
	    }
	}
    }

    private boolean isDifferentFromLastBad(String html) {
	// A null URI counts as not different, so no lookup starts for it.
	return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName) {
	// True only when the cache service is connected and a file exists at the path it gives for
	// this name.
	return audioCacheService != null && fileName != null && fileName.length() > 0
		   && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
	// Stream metadata is compared by identity with TrackInfo2.empty(); for real data the title
	// becomes the item title, a blank line and the song title, and the status text lists online
	// state, listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
	// cleared because this path has none.
	String newLine = System.getProperty("line.separator");
	String statusMessage;
	if (info != null && info != TrackInfo2.empty()) {
	    trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
	    statusMessage = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
	    statusMessage += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
	    statusMessage += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
	    statusMessage += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
	    statusMessage += newLine + getString(R.string.metadata_bitrate, info.bitrate);
	} else {
	    trackInfoTitle = item.title;
	    statusMessage = "";
	}
	trackInfoShoutcast = statusMessage;
	trackInfoArtist = "";
	trackInfoAlbum = "";
	trackInfoYear = "";
	trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
	// Clears the task and pending track at once, then posts the dialog swap to the handler so the
	// progress dialog (3) is removed before the info dialog (2) is shown.
	currentTrackTask = null;
	pendingTrack = null;
	if (handler != null) {
	    handler.post(new Runnable() {
		@Override
		public void run() {
		    removeDialog(3);
		    setTrackInfo(item, info);
		    trackInfoScrollY = 0;
		    showingTrackInfo = true;
		    showDialog(2);
		}
	    });
	}
    }

    private void applyToolbarColors(int accentColor) {
	// -1 selects the toolbar theme colour; if the theme resolves to 0, primaryColor keeps its
	// previous value. secondaryColor is a tint derived from primaryColor and marks the inactive
	// shuffle and repeat indicators.
	if (accentColor == -1) {
	    // use default
	    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	    if (themeId != 0) {
		primaryColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeId));
	    }
	} else {
	    primaryColor = accentColor;
	}
	secondaryColor = primaryColor;
	int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
	if (toolbarThemeId != 0) {
	    secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
	}
	ImageView playImage = (ImageView)findViewById(R.id.play);
	if (playImage != null) {
	    playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView pauseImage = (ImageView)findViewById(R.id.pause);
	if (pauseImage != null) {
	    pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	TextView titleText = (TextView)findViewById(R.id.track_title);
	if (titleText != null) {
	    titleText.setTextColor(primaryColor);
	}
	TextView currentTimeText = (TextView)findViewById(R.id.time_current);
	if (currentTimeText != null) {
	    currentTimeText.setTextColor(primaryColor);
	}
	ImageView prevImage = (ImageView)findViewById(R.id.prev);
	if (prevImage != null) {
	    prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView nextImage = (ImageView)findViewById(R.id.next);
	if (nextImage != null) {
	    nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
	if (shuffleImage != null) {
	    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
	if (repeatImage != null) {
	    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
	}
	TextView totalTimeText = (TextView)findViewById(R.id.time_total);
	if (totalTimeText != null) {
	    totalTimeText.setTextColor(primaryColor);
	}
    }

    private void expandPlaylist() {
	// Stores an empty playlist carrying the name, modes and owner on the manager before sending
	// EXPAND with the resource array ids. The manager is asked to save after expanding, and the
	// result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio519175_PlaylistManager.class);
	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	builder.name = "Audio519175/playlist_8";
	builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	builder.shuffleMode = getShuffleMode();
	builder.repeatMode = getRepeatMode();
	builder.ownerClassName = getClass().getName();
	Audio519175_PlaylistManager.setCurrentPlaylist(builder.build());
	intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519175_track_files);
	intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519175_track_titles);
	intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519175_track_descriptions);
	intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519175_track_types);
	intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519175_playlist.json");
	intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(intent);
	showRefreshAction();
    }

    private void setAsAudio(int trackIndex, int ringtoneType) {
	// Checks, in order, mounted storage, a playlist, a valid index, that the track is not a live
	// stream, and for ringtones that the device has a phone. Only then does SetRingtoneService
	// receive the item, the playlist folder and the RingtoneManager type; each failed check shows
	// a toast instead.
	boolean storageOkay = isExternalStorageMounted();
	if (storageOkay) {
	    AudioItem track = null;
	    if (playlist != null) {
		if (playlist.isValidIndex(trackIndex)) {
		    track = playlist.getItem(trackIndex);
		}
		if (track != null) {
		    if (track.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
		    } else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_ITEM", track);
			intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		    }
		} else {
		    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	    } else {
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    }
	} else {
	    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
    }

    private void refreshPlaylistView() {
	// The adapter is created once and only given the new playlist afterwards; the saved scroll
	// position is then reapplied. Auto-play fires only when the service is stopped, or paused on
	// another playlist; for example, paused on this same playlist leaves it paused.
	if (recyclerView == null) {
	} else {
	    if (recyclerView.getAdapter() == null) {
		PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio519175);
		recyclerView.setAdapter(adapter);
	    } else {
		PlaylistAdapter audioAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (audioAdapter != null) {
		    audioAdapter.setPlaylist(playlist);
		}
	    }
	    restoreListIndex();
	    if (playlist != null && audioService != null) {
		if (autoPlayTrack >= 0) {
		    Playlist currentPlaylist = audioService.getPlaylist();
		    boolean samePlaylist = playlist.matches(currentPlaylist);
		    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
			playTrack(autoPlayTrack);
		    }
		    // The index is consumed whether or not playback started, so a later refresh will not
		    // replay it.
		    autoPlayTrack = -1;
		} else if (resumeFromStart) {
		    Playlist currentPlaylist = audioService.getPlaylist();
		    boolean samePlaylist = playlist.matches(currentPlaylist);
		    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
			playTrack(0);
		    }
		} else {
		    // With nothing to auto-play, it returns before resumeFromStart is cleared.
		    return;
		}
		resumeFromStart = false;
	    }
	}
    }

    private void stopBlink() {
	// Blinking may have left the time hidden, so stopping also forces it visible.
	if (blinkHelper != null && currentTimeView != null) {
	    blinkHelper.stop();
	    currentTimeView.setVisibility(View.VISIBLE);
	}
    }

    private void setCurrentTime(String timeFormatted) {
	// The view is looked up lazily and cached; onStop does not clear this cache.
	if (currentTimeView == null) {
	    currentTimeView = (TextView)findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
	    currentTimeView.setText(timeFormatted);
	}
    }

    private void setTotalTime(String timeFormatted) {
	if (totalTimeView == null) {
	    totalTimeView = (TextView)findViewById(R.id.time_total);
	}
	if (totalTimeView != null) {
	    totalTimeView.setText(timeFormatted);
	}
    }

    private void savePlaylist() {
	// Hands the current playlist to the manager, then sends SAVE with the same file name the LOAD
	// and EXPAND requests use.
	Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.action.SAVE", null, this, Audio519175_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519175_playlist.json");
	Audio519175_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
    }

    private void updateSeekBar() {
	// Looked up on every call because onStop clears the field.
	seekBar = (SeekBar)findViewById(R.id.seekbar);
	if (seekBar != null) {
	    // Enabled only when the service plays this playlist. The bar's maximum is the track
	    // duration and a position of -1 shows 0:00; for example, position 65000 shows "1:05" if
	    // TimeFormatter formats milliseconds as minutes and seconds.
	    if (audioService != null && isPlayingCurrentPlaylist()) {
		seekBar.setEnabled(true);
		int position, duration;
		String totalTime, currentTime;
		if (audioService.hasTrack()) {
		    seekBar.setMax(audioService.getDuration());
		    // The title is refreshed from the service when the view cache was cleared, no text is
		    // stored, or the stored text is the no-track placeholder.
		    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
			setTrackTitle(audioService.getNowPlayingText());
		    }
		    position = audioService.getPosition();
		    if (position != -1) {
			seekBar.setProgress(position);
			currentTime = TimeFormatter.format(position);
		    } else {
			seekBar.setProgress(0);
			currentTime = "0:00";
		    }
		    setCurrentTime(currentTime);
		    duration = audioService.getDuration();
		    totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
		    setTotalTime(totalTime);

		    if (audioService.isPlaying()) {
			// Starts the progressUpdater loop one second later; it keeps rescheduling itself only
			// while the service is playing.
			seekBar.postDelayed(progressUpdater, 1000);
		    }
		} else {
		    seekBar.setProgress(0);
		}
		seekBar.setOnSeekBarChangeListener(
		    new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar,
				int progressValue, boolean fromUser) {
			    // Only user drags seek, and only when the service plays this playlist; otherwise
			    // the time label follows the thumb without moving playback.
			    if (fromUser && audioService != null) {
				if (isPlayingCurrentPlaylist()) {
				    audioService.seekTo(progressValue);
				}
				setCurrentTime(TimeFormatter.format(progressValue));
			    }
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		    }
		);
		updatePlayPauseButtons(audioService.isPlaying());
	    } else {
		// Another playlist or no service: controls are reset to idle, blinking stops and the list
		// is refreshed so no row shows as playing.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);

		setCurrentTime("0:00");
		setTotalTime("0:00");
		setTrackTitle(getString(R.string.no_track));

		stopBlink();
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }
	}
    }

    private void setTrackTitle(String trackTitle) {
	// statusText keeps the last shown text for saved state and for comparisons with the no-track
	// placeholder.
	statusText = trackTitle;
	if (trackTitleView == null) {
	    trackTitleView = (TextView)findViewById(R.id.track_title);
	}
	if (trackTitleView != null) {
	    trackTitleView.setText(trackTitle);
	}
    }

    private void showRefreshAction() {
	// If the menu is not created yet, the request is kept in startProgressWhenReady and
	// onCreateOptionsMenu applies it.
	if (refreshMenuItem != null) {
	    android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
	    startProgressWhenReady = false;
	} else {
	    startProgressWhenReady = true;
	}
    }

    private void hideRefreshAction() {
	if (refreshMenuItem != null) {
	    android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
	}
	startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAgeMillis) {
	// Asks the manager to load the saved playlist file; a PLAYLIST_NOT_LOADED reply makes the
	// receiver fall back to expandPlaylist.
	Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.action.LOAD", null, this, Audio519175_PlaylistManager.class);
	intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519175_playlist.json");
	intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	startService(intent);
    }

    private Playlist.RepeatMode getRepeatMode() {
	// The stored preference wins. The playlist, then the service, then OFF are used only when
	// loadRepeatPref returns null.
	Playlist.RepeatMode repeatMode = loadRepeatPref();
	if (repeatMode == null) {
	    if (playlist != null) {
		repeatMode = playlist.repeatMode;
	    } else if (audioService != null) {
		repeatMode = audioService.getRepeatMode();
	    } else {
		repeatMode = Playlist.RepeatMode.OFF;
	    }
	}
	return repeatMode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
	// Pushes the mode to the service, the local playlist, the indicator and preferences, in that
	// order; the toast appears only for a non-empty message.
	if (audioService != null) {
	    audioService.setRepeatMode(repeatMode);
	}
	if (playlist != null) {
	    playlist.repeatMode = repeatMode;
	}
	updateRepeatIndicator(repeatMode);
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("REPEAT_MODE", repeatMode.name());
		editor.commit();
	    }
	}
	if (message != null && message.length() > 0) {
	    showToast(message);
	}
    }

    private Playlist.ShuffleMode getShuffleMode() {
	Playlist.ShuffleMode shuffleMode = loadShufflePref();
	if (shuffleMode == null) {
	    if (playlist != null) {
		shuffleMode = playlist.shuffleMode;
	    } else if (audioService != null) {
		shuffleMode = audioService.getShuffleMode();
	    } else {
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    }
	}
	return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
	// The local playlist is reshuffled whenever SHUFFLE is chosen, but the service playlist only
	// when its order differs from the local one, so one already in the local order is not shuffled
	// again.
	if (playlist != null) {
	    playlist.shuffleMode = shuffleMode;
	    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
		playlist.shuffle();
	    }
	}
	Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
	if (servicePlaylist != null) {
	    servicePlaylist.shuffleMode = shuffleMode;
	    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
		boolean sameOrder = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;
		if (!sameOrder) {
		    servicePlaylist.shuffle();
		}
	    }
	}
	updateShuffleIndicator(shuffleMode);
	SharedPreferences prefs = getPrefs();
	if (prefs != null) {
	    SharedPreferences.Editor editor = prefs.edit();
	    if (editor != null) {
		editor.putString("PLAYLIST_MODE", shuffleMode.name());
		editor.commit();
	    }
	}
	if (message != null && message.length() > 0) {
	    showToast(message);
	}
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
	// SHUFFLE only changes the tint to primaryColor and keeps whatever icon is set; the other
	// modes reset the icon and tint it with secondaryColor.
	ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
	if (shuffleImage != null) {
	    switch (shuffleMode) {
		case SEQUENTIAL:
		    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
		    shuffleImage.setImageDrawable(drawable);
		    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		    break;
		case SHUFFLE:
		    shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		    break;
		default:
		    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
		    shuffleImage.setImageDrawable(drawable);
		    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		    break;
	    }
	}
    }

    private String getRingtoneTypeName(int ringtoneType) {
	// Accepts only the three RingtoneManager types; any other value throws
	// IllegalArgumentException.
	String ringtoneTypeName;
	switch (ringtoneType) {
	    case RingtoneManager.TYPE_RINGTONE:
		ringtoneTypeName = getString(R.string.ringtone);
		break;
	    case RingtoneManager.TYPE_NOTIFICATION:
		ringtoneTypeName = getString(R.string.notification_sound);
		break;
	    case RingtoneManager.TYPE_ALARM:
		ringtoneTypeName = getString(R.string.alarm_sound);
		break;
	    default:
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	return ringtoneTypeName;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
	// ONE_TRACK gets its own icon; OFF and ALL_TRACKS share the plain repeat icon and differ by
	// tint, secondaryColor for OFF and primaryColor for ALL_TRACKS.
	ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
	if (repeatImage != null) {
	    switch (repeatMode) {
		case OFF:
		    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
		    repeatImage.setImageDrawable(drawable);
		    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		    break;
		case ONE_TRACK:
		    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
		    repeatImage.setImageDrawable(drawable);
		    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		    break;
		case ALL_TRACKS:
		    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
		    repeatImage.setImageDrawable(drawable);
		    int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		    repeatImage.setColorFilter(accentColor);
		    repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		    break;
		default:
		    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
		    repeatImage.setImageDrawable(drawable);
		    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		    break;
	    }
	}
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
	// Exactly one of the two buttons is visible; pause shows only while playing and while the
	// service plays this playlist.
	boolean isPausedOrStopped;
	if (isPlaying) {
	    isPausedOrStopped = !isPlayingCurrentPlaylist();
	} else {
	    isPausedOrStopped = true;
	}
	if (playButton == null) {
	    playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null) {
	    playButton.setVisibility(isPausedOrStopped ? View.VISIBLE : View.GONE);
	}
	if (pauseButton == null) {
	    pauseButton = (ImageButton)findViewById(R.id.pause);
	}
	if (pauseButton != null) {
	    pauseButton.setVisibility(isPausedOrStopped ? View.GONE : View.VISIBLE);
	}
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
	// Callers assign the new playlist to the playlist field first, so newPlaylist and playlist are
	// the same object here. If the service holds a different playlist that matches the new one,
	// its current item is located in the new list, by item and then by URI, and becomes the new
	// list's current index. A non-matching old playlist makes the method return without touching
	// the service.
	if (audioService != null && newPlaylist != null) {
	    Playlist oldPlaylist = audioService.getPlaylist();
	    if (oldPlaylist != null) {
		Playlist.prepare();
		if (!oldPlaylist.isEqualTo(playlist)) {
		    boolean isSamePlaylist = oldPlaylist.matches(newPlaylist);
		    if (!isSamePlaylist) {
			return;
		    }
		    int itemIndex = oldPlaylist.getCurrentIndex();
		    if (itemIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
			    itemIndex = newPlaylist.indexOf(item);
			    if (itemIndex == -1) {
				itemIndex = newPlaylist.indexOfUri(item.uri);
			    }
			} else {
			    itemIndex = -1;
			}
		    }
		    if (newPlaylist.isValidIndex(itemIndex)) {
			newPlaylist.setCurrentIndex(itemIndex);
		    }
		}
		// The service's state is copied onto the new playlist so rows keep showing playing or
		// paused correctly.
		newPlaylist.playerState = audioService.getState();
	    }
	    audioService.setPlaylist(newPlaylist);
	    audioService.errorCount = 0;
	}
    }

    private void updateModeIndicators() {
	updateShuffleIndicator(getShuffleMode());
	updateRepeatIndicator(getRepeatMode());
    }

    // PlaylistAdapter.ItemClickListener INTERFACE /////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position) {
	// Negative positions are ignored.
	if (position < 0) {
	} else {
	    playTrack(position);
	    getEventName();
	    getActivityTitleForAnalytics();
	}
    }

    // PlaylistAdapter.ContextMenuListener INTERFACE ///////////////////////////////////////////////

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
	// Each entry uses the track position as item id and the action as group id, which
	// onContextItemSelected decodes. The ringtone entry is offered only on devices with a phone.
	AudioItem track = null;
	if (playlist != null && playlist.isValidIndex(position)) {
	    track = playlist.getItem(position);
	    if (track != null) {
		menu.setHeaderTitle(track.title);
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	    } else {
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	    }
	    if (ringtoneEnabled && isPhoneAvailable()) {
		menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	    }
	    if (notificationEnabled) {
		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	    }
	    if (alarmEnabled) {
		menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    }
	    if (shareEnabled) {
		menu.add(4, position, 0, R.string.audio_context_menu_share);
	    }
	}
    }

    // CONTEXT MENU ////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {
	// The item id carries the track index and the group id the action; -1 and unknown groups fall
	// through to super. For the sound groups, an alarm on track 4 on Android M without the grant
	// goes through requestWriteSettingsPermission(3, 4), then request 50, then
	// handleStoragePermission(3, 4), and finally setAsAudio(4, TYPE_ALARM).
	boolean finished = false;
	int trackIndex = item.getItemId();
	if (trackIndex == -1) {
	    return super.onContextItemSelected(item);
	} else {
	    int groupId = item.getGroupId();
	    switch (groupId) {
		case 1:
		    if (ringtoneEnabled) {
			if (canWriteSettings()) {
			    handleStoragePermission(1, trackIndex);
			} else {
			    requestWriteSettingsPermission(1, trackIndex);
			}
		    }
		    break;
		case 2:
		    if (notificationEnabled) {
			if (canWriteSettings()) {
			    handleStoragePermission(2, trackIndex);
			} else {
			    requestWriteSettingsPermission(2, trackIndex);
			}
		    }
		    break;
		case 3:
		    if (alarmEnabled) {
			if (canWriteSettings()) {
			    handleStoragePermission(3, trackIndex);
			} else {
			    requestWriteSettingsPermission(3, trackIndex);
			}
		    }
		    break;
		case 4: // Share
		    if (shareEnabled) {
			Intent shareIntent = null;
			int emptyTextId = R.string.listening_to;
			if (playlist != null) {
			    AudioItem audio = playlist.getItem(trackIndex);
			    if (audio != null) {
				// describeTrack wraps even an empty name in listening_to, so the text sent is that
				// formatted string.
				String trackName = describeTrack(audio);
				if (trackName.length() == 0) {
				    trackName = getString(emptyTextId, AppColors.getAppName(this, appIconRes));
				}
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
			    } else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    }
			} else {
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			if (shareIntent != null) {
			    startActivity(shareIntent);
			}
		    }
		    break;
		case 6: // Track info
		    if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
			    // onPrepareDialog for dialog 3 reads pendingTrack and starts the lookup.
			    pendingTrack = track;
			    // Will be set to null when the task completes
			    showDialog(3);
			}
		    }
		    break;
		case 11: { // Play
		    if (playlist != null) {
			AudioItem audio = playlist.getItem(trackIndex);
			// Only downloadable, non-live tracks are downloaded; the play PendingIntent is passed
			// to the cache so playback can start after the download, either through the connected
			// cache service or a DOWNLOAD start intent with AUTOPLAY set.
			if (audio != null && (audio.isDownloadable() && !audio.type.isLiveStream())) {
			    // Each PendingIntent gets its own request code from IdGenerator, so the play
			    // intent and the playlist load intent are not merged with earlier ones that have
			    // the same request code.
			    int requestCode = IdGenerator.next();
			    Playlist currentPlaylist = playlist;
			    String title = audio.title;
			    Intent playIntent = new Intent("com.mivorio.dev546104.app957956.audio.action.PLAY", null, this, AudioService.class);
			    playIntent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", trackIndex);
			    playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
			    if (currentPlaylist != null) {
				playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_ID", currentPlaylist.id);
			    }
			    playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_MANAGER_PREFIX", Audio519175_PlaylistManager.getActionPrefix());
			    if (title != null && !title.isEmpty()) {
				playIntent.putExtra("com.mivorio.dev546104.app957956.extra.TITLE", title);
			    }
			    Intent playlistIntent = Audio519175_PlaylistManager.createLoadIntent(this, "Audio519175_playlist.json");
			    playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_LOAD_INTENT",
				    PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
			    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
				playIntent, 0);
			    if (pendingIntent != null) {
				if (audioCacheService != null) {
				    audioCacheService.download(audio.uri, false, true, pendingIntent);
				} else {
				    Intent cacheIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    cacheIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", audio.uri);
				    cacheIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", true);
				    cacheIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY_INTENT", pendingIntent);
				    startService(cacheIntent);
				}
				getEventName();
				getActivityTitleForAnalytics();
			    } else {
				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    }
			}
		    }
		    break;
		}
		case 12: { // Cache
		    if (playlist != null) {
			AudioItem audio = playlist.getItem(trackIndex);
			// Same eligibility rule as Play, but the download carries no autoplay.
			if (audio != null && (audio.isDownloadable() && !audio.type.isLiveStream())) {
			    Intent cacheIntent;
			    if (audioCacheService != null) {
				audioCacheService.downloadDefault(audio.uri);
			    } else {
				cacheIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", audio.uri);
				cacheIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", false);
				startService(cacheIntent);
			    }
			}
		    }
		    break;
		}
		case 13: { // Cancel download
		    if (playlist != null && audioCacheService != null) {
			AudioItem audio = playlist.getItem(trackIndex);
			if (audio != null) {
			    audioCacheService.cancelDownload(audio.uri);
			}
		    }
		    break;
		}
		case 14:
		case 15: {
		    playTrack(trackIndex);
		    getEventName();
		    getActivityTitleForAnalytics();
		    break;
		}
		case 16: { // Pause
		    // Pause and Stop act only when the row is the current track of the playlist the
		    // service is playing.
		    boolean isCurrentTrack = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
		    if (isCurrentTrack) {
			audioService.errorCount = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		    }
		    break;
		}
		case 17: { // Stop
		    boolean isCurrentTrack = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
		    if (isCurrentTrack) {
			audioService.errorCount = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		    }
		    break;
		}
		case 18: { // Clear progress
		    boolean refresh = false;
		    // The current track is also sought back to 0; for any track the stored cache progress
		    // is reset when the cache service is connected, and the list is refreshed only if
		    // something changed.
		    if (audioService != null && playlist != null) {
			boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
			if (isCurrentTrack) {
			    audioService.errorCount = 0;
			    audioService.setAutoStart(false);
			    audioService.seekTo(0);
			    if (audioCacheService != null) {
				audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
			    }
			    refresh = true;
			} else {
			    if (audioCacheService != null) {
				audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
				refresh = true;
			    }
			}
		    }
		    if (refresh) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.notifyDataSetChanged();
			}
		    }
		    break;
		}
		case 19: { // Delete cached file
		    if (playlist != null) {
			AudioItem audio = playlist.getItem(trackIndex);
			if (audio != null) {
			    Intent cacheIntent;
			    // Uses the connected cache service directly, otherwise sends a DELETE start
			    // intent.
			    if (audioCacheService != null) {
				audioCacheService.deleteItem(audio.uri);
			    } else {
				cacheIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", audio.uri);
				startService(cacheIntent);
			    }
			}
		    }
		    break;
		}
		default:
		    return super.onContextItemSelected(item);
	    }

	    // Every handled group reports consumed, even when its conditions skipped the action.
	    finished = true;
	}
	return finished;
    }

    // DIALOGS /////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
	// Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog
	// and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog; cancelling it cancels
	// any running lookup and removes the dialog so the next showDialog(3) builds it again and
	// restarts the lookup.
	Dialog dialog;
	switch (id) {
	    case 2:
		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialogInterface, int which) {
			showingTrackInfo = false;
		    }
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialogInterface) {
			showingTrackInfo = false;
		    }
		}).create();
		break;
	    case 3: {
		ProgressDialog progressDialog = new ProgressDialog(this);
		dialog = progressDialog;
		progressDialog.setMessage(getString(R.string.getting_track_info));
		progressDialog.setIndeterminate(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialogInterface) {
			if (currentTrackTask != null) {
			    currentTrackTask.cancel(true);
			    currentTrackTask = null;
			    pendingTrack = null;
			    removeDialog(3);
			}
		    }
		});
		break;
	    }
	    default:
		dialog = super.onCreateDialog(id);
		break;
	}
	return dialog;
    }

    private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
	// Empty or null text hides the heading, rule line and text together, so the dialog shows only
	// the sections that have content.
	View heading = trackInfoView.findViewById(headingId);
	View line = trackInfoView.findViewById(lineId);
	TextView textView = (TextView)trackInfoView.findViewById(textId);
	if (text != null && text.length() > 0) {
	    if (heading != null) {
		heading.setVisibility(View.VISIBLE);
	    }
	    if (line != null) {
		line.setVisibility(View.VISIBLE);
	    }
	    if (textView != null) {
		textView.setText(text);
		textView.setVisibility(View.VISIBLE);
	    }
	} else {
	    if (heading != null) {
		heading.setVisibility(View.GONE);
	    }
	    if (line != null) {
		line.setVisibility(View.GONE);
	    }
	    if (textView != null) {
		textView.setVisibility(View.GONE);
	    }
	}
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
	// Runs each time a dialog is shown, including when a recreated activity restores a managed
	// dialog. Dialog 2 is filled from the trackInfo fields; dialog 3 starts the lookup for
	// pendingTrack.
	super.onPrepareDialog(id, dialog);
	if (id == 2) {
	    if (showingTrackInfo && trackInfoView != null) {
		TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (titleView != null) {
		    // An empty title falls back to the track_has_no_title string.
		    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
			    : getString(R.string.track_has_no_title));
		}
		showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
		TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
		if (trackInfoDescription != null && trackInfoDescription.length() > 0 && descriptionView != null) {
		    // Restore the saved scroll position once the text is laid out
		    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    if (scrollView != null) {
			// Posted so the scroll runs after the text has been laid out.
			scrollView.post(new Runnable() {
			    @Override
			    public void run() {
				scrollView.scrollTo(0, trackInfoScrollY);
			    }
			});
		    }
		}
	    }
	} else if (id == 3) {
	    final AudioItem track = pendingTrack;
	    if (track != null) {
		// Live streams use MetadataFetchTask unless the URI equals the last one that failed, in
		// which case empty info is shown at once without a request.
		if (track.type.isLiveStream()) {
		    if (isDifferentFromLastBad(track.uri)) {
			pendingTrack = track;
			MetadataFetchTask streamTask = new MetadataFetchTask(new MetadataFetchTask.Listener() {
			    @Override
			    public void onMetadataFetched(TrackInfo2 info, Exception error) {
				if (error != null) {
				    // A failed lookup marks this URI as bad, so reopening the dialog for the same
				    // stream does not query it again until another stream is tried.
				    lastBadHtml = track.uri;
				}
				showTrackInfo(track, info);
			    }
			});
			currentTrackTask = streamTask;
			streamTask.execute(new String[]{track.uri});
			return;
		    }
		    showTrackInfo(track, TrackInfo2.empty());
		    return;
		}
		pendingTrack = track;
		FileMetadataTask.Listener tagListener = new FileMetadataTask.Listener() {
		    @Override
		    public void onTagsRead(final TrackTags tags, Exception error) {
			currentTrackTask = null;
			pendingTrack = null;
			if (handler != null) {
			    handler.post(new Runnable() {
				@Override
				public void run() {
				    removeDialog(3);
				    // Tag values win when present; the title falls back to the playlist title, and
				    // null tags clear artist, album and year.
				    trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0 ? tags.title : track.title;
				    trackInfoAlbum = tags != null ? tags.album : "";
				    trackInfoArtist = tags != null ? tags.artist : "";
				    trackInfoYear = tags != null ? tags.year : "";
				    trackInfoShoutcast = "";
				    trackInfoDescription = track.description;
				    trackInfoScrollY = 0;
				    showingTrackInfo = true;
				    showDialog(2);
				}
			    });
			}
		    }
		};
		if (track.isAsset()) {
		    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
		    currentTrackTask = assetTask;
		    try {
			String fileName = track.uri;
			String folder = playlist != null ? playlist.folder : null;
			// For example folder "music" and uri "a.mp3" give the asset path "music/a.mp3"; a null
			// or empty folder leaves "a.mp3".
			String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
			assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
			return;
		    } catch (IOException e) {
			// If the asset cannot be opened, the dialog still appears, filled from the playlist
			// item alone.
			e.printStackTrace();
			currentTrackTask = null;
			pendingTrack = null;
			if (handler != null) {
			    handler.post(new Runnable() {
				@Override
				public void run() {
				    removeDialog(3);
				    setTrackInfo(track, null);
				    trackInfoScrollY = 0;
				    showingTrackInfo = true;
				    showDialog(2);
				}
			    });
			}
			return;
		    }
		}
		// Tracks that are neither live streams nor assets have their tags read from the URI.
		FileMetadataTask uriTask = new FileMetadataTask(tagListener);
		currentTrackTask = uriTask;
		uriTask.execute(new String[]{track.uri});
		return;
	    }
	    // With no pending track, for example when the dialog is restored after the lookup
	    // finished, the progress dialog is simply removed.
	    if (handler != null) {
		handler.post(new Runnable() {
		    @Override
		    public void run() {
			removeDialog(3);
		    }
		});
	    }
	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.audio_list_options_menu, menu);
	// The share action is forced into the toolbar with its icon when visible, and removed from the
	// menu otherwise.
	if (shareOptionVisible) {
	    MenuItem item = menu.findItem(R.id.share);
	    if (item != null) {
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		if (item != null) {
		    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    item.setIcon(R.drawable.ic_share_black_24dp);
		}
	    }
	} else {
	    menu.removeItem(R.id.share);
	}
	// The refresh item exists only for expandable playlists; a spinner requested before the menu
	// existed is applied now.
	if (needRefreshAction) {
	    refreshMenuItem = menu.findItem(R.id.refresh);
	    if (startProgressWhenReady) {
		showRefreshAction();
	    }
	} else {
	    refreshMenuItem = null;
	    menu.removeItem(R.id.refresh);
	}
	return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// The submenu checks are set from the current modes each time the menu opens, so they match
	// changes made with the indicator buttons.
	MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
	if (shuffleModeItem != null) {
	    SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
	    if (shuffleModeMenu != null) {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		int shuffleModeOption = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
		MenuItem item = shuffleModeMenu.findItem(shuffleModeOption);
		if (item != null) {
		    item.setChecked(true);
		}
	    }
	}
	MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
	if (repeatModeItem != null) {
	    SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
	    if (repeatModeMenu != null) {
		Playlist.RepeatMode repeatMode = getRepeatMode();
		int repeatModeOption = R.id.repeat_mode_off;
		switch (repeatMode) {
		    case ONE_TRACK:
			repeatModeOption = R.id.repeat_mode_single;
			break;
		    case ALL_TRACKS:
			repeatModeOption = R.id.repeat_mode_all;
			break;
		    case OFF:
			repeatModeOption = R.id.repeat_mode_off;
			break;
		}
		MenuItem item = repeatModeMenu.findItem(repeatModeOption);
		if (item != null) {
		    item.setChecked(true);
		}
	    }
	}
	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	Playlist.ShuffleMode shuffleMode;
	Playlist.RepeatMode repeatMode;
	boolean finished = false;
	// Repeat items act only with a playlist. Shuffle items leave finished false, so
	// super.onOptionsItemSelected is consulted for them as well.
	switch (item.getItemId()) {
	    case R.id.repeat_mode_off:
		if (playlist != null) {
		    repeatMode = Playlist.RepeatMode.OFF;
		    setRepeatMode(repeatMode, null);
		    finished = true;
		}
		break;
	    case R.id.repeat_mode_all:
		if (playlist != null) {
		    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		    setRepeatMode(repeatMode, null);
		    finished = true;
		}
		break;
	    case R.id.repeat_mode_single:
		if (playlist != null) {
		    repeatMode = Playlist.RepeatMode.ONE_TRACK;
		    setRepeatMode(repeatMode, null);
		    finished = true;
		}
		break;
	    case R.id.shuffle_mode_off:
		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		setShuffleMode(shuffleMode, null);
		break;
	    case R.id.shuffle_mode_on:
		shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		setShuffleMode(shuffleMode, null);
		break;
	    case R.id.goto_current_track: {
		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		finished = true;
		break;
	    }
	    case R.id.refresh:
		// The list position is saved first so it can be restored after the re-expanded playlist
		// arrives.
		saveListState();
		expandPlaylist();
		getEventName();
		getActivityTitleForAnalytics();
		finished = true;
		break;
	    case R.id.share: {
		String trackName = "";
		// Prefers the service's now-playing text, adding the URI for remote items; otherwise it
		// describes the local current track, and with nothing at all it shares the app name.
		if (audioService != null && audioService.hasTrack()) {
		    String nowPlaying = audioService.getNowPlayingText();
		    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
			trackName = getString(R.string.listening_to, nowPlaying);
		    }
		    AudioItem nowPlayingItem = audioService.getCurrentItem();
		    if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
			if (trackName.length() > 0) {
			    trackName += " ";
			}
			trackName += nowPlayingItem.uri;
		    }
		} else if (playlist != null) {
		    if (playlist.getCurrentIndex() != -1) {
			trackName = describeTrack(playlist.getCurrentItem());
		    }
		}
		if (trackName.length() == 0) {
		    trackName = getString(R.string.listening_to, AppColors.getAppName(this, appIconRes));
		}
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
		startActivity(shareIntent);
		finished = true;
		break;
	    }
	    case R.id.stop:
		if (audioService != null) {
		    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    startService(intent);
		}
		finished = true;
		break;
	}
	if (!finished) {
	    finished = super.onOptionsItemSelected(item);
	}
	return finished;
    }

    @Override
    public void onClick(View view) {
	if (view != null) {
	    int id = view.getId();
	    // Play hands this playlist to the service and starts the current index, or 0 without a
	    // playlist.
	    if (id == R.id.play) {
		if (audioService != null) {
		    audioService.setPlaylist(playlist);
		    audioService.errorCount = 0;
		    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
		    audioIntent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", trackIndex);
		    audioIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
		    startService(audioIntent);
		    getEventName();
		    getActivityTitleForAnalytics();
		}
	    } else if (id == R.id.pause) {
		if (audioService != null) {
		    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    startService(intent);
		}
	    } else if (id == R.id.stop) {
		if (audioService != null) {
		    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    startService(intent);
		}
	    } else if (id == R.id.prev) {
		// When the service plays another playlist, previous and next only move the local cursor
		// and redraw the list, without starting playback.
		if (isPlayingCurrentPlaylist()) {
		    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
	    } else if (id == R.id.next) {
		if (isPlayingCurrentPlaylist()) {
		    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
	    } else if (id == R.id.indicator_shuffle) {
		if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
		    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
		} else {
		    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
	    } else if (id == R.id.indicator_repeat) {
		// Each tap advances the cycle OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with
		// a toast for each step.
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
    }

    @Override
    public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
	super.onStart();
	// Binds with a START action unless already bound or binding, and registers the three receivers
	// with LocalBroadcastManager, so only in-process broadcasts reach them. updateSeekBar runs
	// before the bind completes and shows idle controls until onServiceConnected updates them.
	playerType = PodcastPreferences.getPlayerType(this);
	if (!serviceBound && !serviceBinding) {
	    serviceBinding = true;
	    Intent serviceIntent = new Intent("com.mivorio.dev546104.app957956.audio.action.START", null, this, AudioService.class);
	    serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
	    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
	}
	if (audioServiceReceiver == null) {
	    IntentFilter audioServiceReceiverFilter = new IntentFilter("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED");
	    audioServiceReceiverFilter.addAction("com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    audioServiceReceiverFilter.addAction("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED");
	    audioServiceReceiverFilter.addAction("com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED");
	    audioServiceReceiverFilter.addAction("com.mivorio.dev546104.app957956.broadcast.ERROR");
	    audioServiceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    audioServiceReceiver = new AudioServiceReceiver();
	    if (audioServiceReceiver != null) {
		localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceReceiverFilter);
	    }
	}
	if (setRingtoneReceiver == null) {
	    IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET");
	    setRingtoneReceiverFilter.addAction("com.mivorio.dev546104.app957956.SetRingtoneService.ERROR");
	    setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    setRingtoneReceiver = new SetRingtoneReceiver();
	    if (setRingtoneReceiver != null) {
		localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
	    }
	}
	if (playlistManagerReceiver == null) {
	    IntentFilter playlistManagerReceiverFilter = new IntentFilter("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    playlistManagerReceiverFilter.addAction("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    playlistManagerReceiverFilter.addAction("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    playlistManagerReceiverFilter.addAction("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    playlistManagerReceiverFilter.addAction("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.broadcast.ERROR");
	    playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
	    playlistManagerReceiver = new PlaylistManagerReceiver();
	    if (playlistManagerReceiver != null) {
		localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
	    }
	}
	updateSeekBar();
    }

    @Override
    public void onStop() {
	super.onStop();
	// An expandable playlist is saved only while the manager is neither saving nor expanding.
	if (playlistExpandable && !Audio519175_PlaylistManager.isSavingOrExpanding(this)) {
	    savePlaylist();
	}
	if (cacheSyncTask != null) {
	    cacheSyncTask.cancel(true);
	    cacheSyncTask = null;
	}
	if (serviceBound) {
	    unbindService(playerConnection);
	    serviceBound = false;
	    serviceBinding = false;
	}
	if (audioServiceReceiver != null) {
	    localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    audioServiceReceiver = null;
	}
	if (setRingtoneReceiver != null) {
	    localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	    setRingtoneReceiver = null;
	}
	if (playlistManagerReceiver != null) {
	    localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	    playlistManagerReceiver = null;
	}
	// Cached view references are dropped so the next lookup runs afresh; this also ends the
	// progressUpdater loop, which stops once seekBar is null. Hiding the refresh spinner clears
	// any deferred spinner request as well.
	trackTitleView = null;
	seekBar = null;
	hideRefreshAction();
    }

    @Override
    protected void onRestart() {
	super.onRestart();
	// Returning from the background re-expands when the manager reports EXPANDED and reloads a
	// saved playlist up to 86,400,000 ms (24 hours) old when it reports SAVED.
	if (playlistExpandable) {
	    AdLoader.resume();
	    PlaylistStatus playlistStatus = Audio519175_PlaylistManager.getStatus(this);
	    if (playlistStatus == PlaylistStatus.EXPANDED) {
		expandPlaylist();
	    } else if (playlistStatus == PlaylistStatus.SAVED) {
		loadPlaylist(86400000L);
	    }
	}
    }

    @Override
    public void onDestroy() {
	// Cancels a running lookup so its callback cannot show a dialog on a destroyed activity, and
	// stops the blinking time label.
	if (currentTrackTask != null) {
	    currentTrackTask.cancel(true);
	    currentTrackTask = null;
	}
	pendingTrack = null;
	blinkHelper.stop();
	audioService = null;
	super.onDestroy();
    }

    @Override
    public void onPause() {
	super.onPause();
	// Saves the scroll position, player state and current track each time the screen leaves the
	// foreground.
	saveListState();
	retainingConfig = false;
    }

    @Override
    public void onResume() {
	super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
	retainingConfig = true;
	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);
	// The pending track is written only when a lookup is in progress; the scroll position is
	// captured only while the info dialog is showing, so an older value is not stored otherwise.
	if (pendingTrack != null) {
	    outState.putParcelable("GettingTrackInfo", pendingTrack);
	}
	outState.putString("LastBad7Html", lastBadHtml);
	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo) {
	    View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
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
	outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	outState.putBoolean("NeedRefreshAction", needRefreshAction);
	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	outState.putString("StatusText", statusText);
    }

    // SERVICE HELPERS /////////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Every broadcast is ignored unless the service plays this playlist. STATE_CHANGED updates
	 * controls and redraws the list after any state; POSITION_CHANGED moves the bar;
	 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the title text.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    // Accept state change broadcasts for current playlist only
	    if (!isPlayingCurrentPlaylist()) {
		return;
	    }
	    if ("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED".equals(action)) {
		String stateString = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.STATE");
		intent.getIntExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
		// Enum valueOf throws if the state extra is missing or not a PlaybackState constant name.
		AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
		switch (state) {
		    case Stopped:
			if (seekBar == null) {
			    seekBar = (SeekBar)findViewById(R.id.seekbar);
			}
			if (seekBar != null) {
			    seekBar.setProgress(0);
			}
			setCurrentTime("0:00");
			updatePlayPauseButtons(false);
			stopBlink();
			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			    setTrackTitle("");
			}
			break;
		    case Preparing: {
			if (audioService != null) {
			    setTrackTitle(audioService.getNowPlayingText());
			}
			updatePlayPauseButtons(true);
			stopBlink();
			if (seekBar != null) {
			    seekBar.setProgress(0);
			}
			setCurrentTime("0:00");
			break;
		    }
		    case Playing:
			updateSeekBar();
			updatePlayPauseButtons(true);
			stopBlink();
			break;
		    // Paused starts blinking the current time; Preparing, Playing and Stopped stop it.
		    case Paused:
			updatePlayPauseButtons(false);
			if (blinkHelper != null) {
			    blinkHelper.start();
			}
			break;
		    default:
			break;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    } else if ("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED".equals(action)) {
		if (seekBar != null) {
		    int position = intent.getIntExtra("com.mivorio.dev546104.app957956.extra.SEEK_POSITION", 0);
		    seekBar.setProgress(position);
		    setCurrentTime(TimeFormatter.format(position));
		}
	    } else if ("com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		String trackTitle = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.NOW_PLAYING_TEXT");
		// Empty text shows the no-track placeholder; while the service is stopped, a
		// non-placeholder title is cleared instead of replaced.
		if (trackTitle == null || trackTitle.length() == 0) {
		    trackTitle = getString(R.string.no_track);
		} else {
		    // While stopped, clear a leftover track title
		    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
				(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
			trackTitle = "";
		    }
		}
		setTrackTitle(trackTitle);
	    } else if ("com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED".equals(action)) {
	    } else if ("com.mivorio.dev546104.app957956.broadcast.ERROR".equals(action)) {
		String errorString = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.ERROR_MESSAGE");
		if (errorString != null) {
		    setTrackTitle(errorString);
		}
	    }
	}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    // Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
	    if ("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET".equals(action)) {
	    } else if ("com.mivorio.dev546104.app957956.SetRingtoneService.ERROR".equals(action)) {
	    }
	}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	    // LOADED and EXPANDED both adopt the manager's playlist and reapply the stored modes.
	    // updateService is computed before the replacement, so it compares the service's playlist
	    // with the old local one. LOADED also saves the playlist back and updates the seek bar;
	    // EXPANDED hides the spinner, since the expand request already asked the manager to save.
	    String action = intent.getAction();
	    if ("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
		Playlist.RepeatMode mode = getRepeatMode();
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		Playlist loadedPlaylist = Audio519175_PlaylistManager.getCurrentPlaylist();
		if (loadedPlaylist != null) {
		    playlist = loadedPlaylist;
		    // Reapply the saved modes to the loaded playlist
		    playlist.repeatMode = mode;
		    playlist.shuffleMode = shuffleMode;
		    syncServicePlaylist(playlist);
		    refreshPlaylistView();
		    updateModeIndicators();
		    savePlaylist();
		    if (updateService) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		    }
		    updateSeekBar();

		    if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
			if (blinkHelper != null) {
			    blinkHelper.start();
			}
		    }
		}
	    } else if ("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		// A failed load falls back to expanding from the resource arrays.
		expandPlaylist();
	    } else if ("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
		boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
		Playlist.RepeatMode mode = getRepeatMode();
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		Playlist loadedPlaylist = Audio519175_PlaylistManager.getCurrentPlaylist();
		if (loadedPlaylist != null) {
		    playlist = loadedPlaylist;
		    // Reapply the saved modes to the loaded playlist
		    playlist.repeatMode = mode;
		    playlist.shuffleMode = shuffleMode;
		    syncServicePlaylist(playlist);
		    refreshPlaylistView();
		    updateModeIndicators();
		    if (updateService) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
		    }
		}
		hideRefreshAction();
	    } else if ("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	    } else if ("com.mivorio.dev546104.app957956.Audio519175.PlaylistManager.broadcast.ERROR".equals(action)) {
		String statusString = intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS");
		if (statusString != null) {
		    // Enum valueOf throws if the status is not a PlaylistStatus constant name; only
		    // ERROR_EXPANDING has an effect here.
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

    private ServiceConnection playerConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	    // The binder's serviceRef can yield null, which the later null checks allow. The service
	    // then either receives this playlist when it has none or an empty one, or its matching
	    // playlist is adopted as the local one, so both refer to one object. Pending auto-play or
	    // resume runs once, with each flag cleared after use.
	    audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
	    serviceBound = true;
	    updateSeekBar();
	    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
		if (blinkHelper != null) {
		    blinkHelper.start();
		}
	    }
	    if (playlist != null && audioService != null) {
		Playlist serviceplaylist = audioService.getPlaylist();
		if (serviceplaylist == null || serviceplaylist.size() == 0) {
		    audioService.setPlaylist(playlist);
		    audioService.errorCount = 0;
		    audioService.setAutoStart(false);
		} else {
		    boolean isSamePlaylist = serviceplaylist != null && playlist.matches(serviceplaylist);
		    if (isSamePlaylist) {
			playlist = serviceplaylist;
			audioService.errorCount = 0;
			audioService.setAutoStart(false);
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
			    adapter.setPlaylist(serviceplaylist);
			}
		    }
		}
		if (autoPlayTrack >= 0) {
		    playTrack(autoPlayTrack);
		    autoPlayTrack = -1;
		    resumeFromStart = false;
		} else if (resumeFromStart) {
		    playTrack(0);
		    resumeFromStart = false;
		}
	    }
	    updateModeIndicators();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	    serviceBound = false;
	}
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
	    // The cache service's current data file is set first, then the activity-specific file is
	    // merged into it.
	    audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
	    cacheBound = true;
	    audioCacheService.setCurrentFile("audio_cache.dat");
	    audioCacheService.mergeAndDelete("Audio519175_cache.dat");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	    cacheBound = false;
	    cacheState = null;
	}
    };


    // PROGRESS UPDATER ////////////////////////////////////////////////////////////////////////////

    private BlinkController blinkHelper = new BlinkController(new Runnable() {
	// Each run flips the current-time label between visible and invisible, so repeated runs make
	// it blink.
	@Override
	public void run() {
	    if (currentTimeView != null) {
		currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
		blinkVisible = !blinkVisible;
	    }
	}
    });
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    private Runnable progressUpdater = new Runnable() {
	@Override
	public void run() {
	    int position, delay;
	    // Reschedules itself every 1000 ms only while the service is playing. A position of -1 is
	    // passed to setProgress, which clamps it to 0, and the label shows 0:00.
	    if (audioService != null) {
		if (seekBar != null) {
		    delay = 1000;
		    position = audioService.getPosition();
		    if (position != -1) {
			seekBar.setProgress(position);
			setCurrentTime(TimeFormatter.format(position));
		    } else {
			seekBar.setProgress(position);
			setCurrentTime("0:00");
		    }
		    if (audioService.isPlaying()) {
			seekBar.postDelayed(progressUpdater, delay);
		    }
		}
	    }
	}
    };

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
	/**
	 * Must be set before execute, because doInBackground reads the playlist and both services
	 * through it.
	 */
	Audio519175 activity;

	/**
	 * Reconciles cache item states with the files and the player. A persistent item loses its flag
	 * when caching is off or its file is missing; a DOWNLOADED item gains the flag if its file
	 * exists, else drops to NONE. QUEUED items are downloaded when auto-download is on, and
	 * PLAYING or STREAMING items that are not the service's current track become STOPPED. The
	 * current track then gets STREAMING, PLAYING or PAUSED.
	 */
	@Override
	protected final Object doInBackground(Object[] params) {
	    Playlist currentPlaylist = activity.playlist;
	    boolean changed = false;
	    if (currentPlaylist != null && activity.audioCacheService != null) {
		boolean cachingEnabled = CacheSettings.isCacheEnabled();
		boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
		if (activity.audioService != null) {
		    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
		    // For another playlist no item is taken as current, and the STOPPED rule below then
		    // applies to every playing or streaming item.
		    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		    int count = activity.playlist.size();
		    changed = false;
		    for (int i = 0; i < count && !isCancelled(); i++) {
			AudioItem track = activity.playlist.getItem(i);
			if (track != null) {
			    String uri = track.uri;
			    boolean isCurrent = track.matches(currentItem);
			    if (activity.audioCacheService.isDownloaded(uri)) {
				CacheItem cacheItem = activity.audioCacheService.getItem(uri);
				if (cacheItem.persistent) {
				    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
					activity.audioCacheService.setItemFlag(uri, false);
					changed = true;
				    }
				} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
				    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
					activity.audioCacheService.setItemFlag(uri, true);
				    } else {
					activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
				    }
				    changed = true;
				}
				CacheItem.CacheState state = cacheItem.state;
				if (autoDownload && state == CacheItem.CacheState.QUEUED) {
				    if (track.isDownloadable() && !track.type.isLiveStream()) {
					activity.audioCacheService.downloadDefault(track.uri);
				    }
				} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
				    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
				    changed = true;
				}
			    }
			    if (samePlaylist && isCurrent) {
				AudioCacheService service;
				CacheItem.CacheState newState;
				if (activity.audioService.isPlaying()) {
				    if (activity.audioService.isStreaming()) {
					service = activity.audioCacheService;
					newState = CacheItem.CacheState.STREAMING;
				    } else {
					service = activity.audioCacheService;
					newState = CacheItem.CacheState.PLAYING;
				    }
				} else {
				    if (!activity.audioService.isPaused()) {
					// A current track that is neither playing nor paused keeps its cache state.
					continue;
				    }
				    service = activity.audioCacheService;
				    newState = CacheItem.CacheState.PAUSED;
				}
				service.setItemStatus(uri, newState);
				changed = true;
			    }
			}
		    }
		} else {
		    // Without a service only the file and flag checks run; no playback states are changed.
		    int count = activity.playlist.size();
		    changed = false;
		    for (int i = 0; i < count && !isCancelled(); i++) {
			AudioItem track = activity.playlist.getItem(i);
			if (track != null) {
			    String uri = track.uri;
			    if (activity.audioCacheService.isDownloaded(uri)) {
				CacheItem cacheItem = activity.audioCacheService.getItem(uri);
				if (cacheItem.persistent) {
				    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
					continue;
				    }
				    activity.audioCacheService.setItemFlag(uri, false);
				} else {
				    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
					continue;
				    }
				    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
					activity.audioCacheService.setItemFlag(uri, true);
				    } else {
					activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
				    }
				}
				changed = true;
			    }
			}
		    }
		}
	    }
	    return changed;
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
	    // The list is redrawn only when the task was not cancelled and some state changed.
	    Boolean changed = (Boolean)result;
	    if (!isCancelled() && changed && activity.recyclerView != null) {
		RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
		if (adapter != null) {
		    adapter.notifyDataSetChanged();
		}
	    }
	}
    }
}
