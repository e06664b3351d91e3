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

/**
 * Buttons in the controls bar report to onClick, while the list adapter reports a chosen row
 * through onItemClick and asks for a row's menu through onCreateContextMenu(ContextMenu, int),
 * both with the row's playlist index.
 */
public class Audio518983 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group ids: onContextItemSelected switches on the group id to choose the action
     * and reads the item id as the row index, so these values must stay distinct from one another.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_GROUP_PLAY_LOCALLY = 11;

    private static final int CONTEXT_MENU_GROUP_TOGGLE_LOCK = 13;
    private static final int CONTEXT_MENU_GROUP_DELETE_LOCAL_COPY = 19;
    private static final int CONTEXT_MENU_GROUP_STREAM = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;

    /**
     * Request codes shared by requestPermissions and the switches in setAudioWithPermission and
     * onRequestPermissionsResult; REQUEST_WRITE_SETTINGS is kept apart because it comes back
     * through onActivityResult from the system settings screen, not from a permission prompt.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open track info
     * dialog, a pending metadata fetch and the title text survive recreation such as rotation; the
     * strings only need to agree between those two methods.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog each time
     * showDialog runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Extras read from the launching intent in onCreate; a non-negative AutoPlayTrack index starts
     * that track once both the playlist and the service are ready.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Keys in two preference stores: the repeat and shuffle modes go as enum names into the named
     * file from getAudioPreferences, while the list index, player state and current track go into
     * this activity's own getPreferences file.
     */
    private static final String PREFS_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_KEY_CURRENT_TRACK_INDEX = "currentTrack";
    private static final String PREFS_KEY_PLAYER_STATE = "playerState";
    private static final String PREFS_KEY_LIST_INDEX = "listIndex";

    /**
     * Extra names read by AudioService and AudioCacheService when this activity starts them with
     * play, download or delete intents.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev546104.app957956.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev546104.app957956.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev546104.app957956.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev546104.app957956.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.mivorio.dev546104.app957956.AudioCache.action.DELETE";

    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME";
    /**
     * File the playlist manager loads from and saves to; the load, expand and save intents here
     * all carry it so they work on the same file.
     */
    private static final String PLAYLIST_FILENAME = "Audio518983_playlist.json";

    /**
     * Actions sent by the audio service through LocalBroadcastManager and matched by
     * AudioServiceReceiver; they reach this activity only while it is started, since the receiver
     * lives between onStart and onStop.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app957956.broadcast.ERROR";

    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev546104.app957956.SetRingtoneService.ERROR";

    /**
     * Results from the playlist manager; the LOADED and EXPANDED handlers take the playlist itself
     * from the manager's static holder, as the broadcast carries none.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so a single checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Uri of the last live stream whose metadata fetch reported an error; isNewBadHtml compares
     * against it so the same failing stream is not fetched again, and it is kept across recreation
     * in the saved state. Being volatile, a write from the fetch listener on one thread is seen by
     * reads on others.
     */
    volatile String lastBadHtml;

    /**
     * Text for the track info dialog, set by fillTrackInfo or by the tag listener in
     * onPrepareDialog and read when DIALOG_TRACK_INFO is prepared; a null or empty field hides its
     * whole section. trackInfoScrollY is the description scroll offset restored after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched; non-null means a fetch is under way. It is parcelled
     * into the bundle so onCreate can tell a fetch was pending and onPrepareDialog knows which
     * item to fetch for.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; cleared when a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel both clear
     * it, and onPrepareDialog fills the dialog's views only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * -1 marks a colour not yet resolved; onCreate replaces it from AppColors.getAppIconRes, and
     * it styles the app name used as fallback share text.
     */
    int accentColor = -1;

    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing, saved in the
     * bundle, and compared with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Colours for the control icons until applyToolbarTheme recomputes them: iconColor goes to
     * play, pause, previous, next and the time and title texts, iconTint to the shuffle and repeat
     * indicators when those modes are off.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; it stays null until that
     * dialog is first created, which onPrepareDialog and onSaveInstanceState check for.
     */
    private View trackInfoView;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * turns the refresh item into a spinner. Saved in the bundle so a running refresh still shows
     * after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it becomes true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager service must expand; it
     * selects the load and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Looked up lazily and cached; updatePlayPauseVisibility keeps exactly one of the two visible.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the shown one instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Remember which sound type and row wait for a permission answer, because the system callbacks
     * return only a request code; -1 means nothing pending, and each path that completes or
     * abandons the request resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    /**
     * Refresh item of the options menu; null before the menu is built or after the item was
     * removed, in which case showRefreshAction only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Playlist shown in the list; after onServiceConnected it can be the very object the service
     * plays, so changes made to it then reach the service too.
     */
    private Playlist currentPlaylist;

    /**
     * Refreshed from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private SeekBar seekBar;
    /**
     * Feature switches consulted both when building the context menu and again when handling its
     * entries.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Which visibility the next blink tick applies to the elapsed time.
     */
    private boolean blinkOn = false;

    /**
     * Cache service reached through cacheConnection; while it is null, the context menu paths send
     * intents to the service instead of calling it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheRefreshTask cacheTask;
    private AudioCacheController pendingDownloadQueue;
    private AudioService audioService;
    /**
     * bindPending stops onStart and playTrackAt from binding twice before onServiceConnected runs;
     * serviceBound is set there and cleared after unbinding in onStop or when the connection
     * drops.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;

    /**
     * Created with the activity, so it posts to the thread that constructed it; metadata results
     * are posted through it before any dialog is touched.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are available, after
     * which it is cleared; onCreate resets it to false.
     */
    private boolean awaitingPlaylist;
    /**
     * Track index from the launching intent, -1 for none; it is consumed once, by whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean retaining;
    private int lastRotation = -1;

    /**
     * Connection to AudioService; binding starts in onStart or playTrackAt and ends in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service; the null checks on audioService below
            // cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The buttons and seek bar can show real state only once the service is known.
            refreshPlaybackUi();
            // Reconnecting to a paused track of this playlist restarts the blinking elapsed time,
            // which otherwise only the Paused broadcast would start.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // Reconciles the two playlists. When the service already holds a non-empty list that
            // matches ours, the activity adopts the service's object so both share one current
            // index and order; when the service has none or an empty one, it receives ours. A
            // non-empty service list that does not match is left in place.
            if (currentPlaylist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (currentPlaylist.matches(audioPlaylist)) {
                        currentPlaylist = audioPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                }
                // A track requested by the launching intent takes precedence over
                // awaitingPlaylist; either way the request is cleared so it runs only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    awaitingPlaylist = false;
                } else if (awaitingPlaylist) {
                    playTrackAt(0);
                    awaitingPlaylist = false;
                }
            }
            // Redone here because resolveShuffleMode and resolveRepeatMode can fall back to the
            // service's values.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the cache service the same way as the audio connection; cacheBound mirrors
            // whether it is attached.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio518983_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingDownloadQueue = null;
        }

    };

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed-time view between visible and invisible; resetTimeBlink
            // stops the ticks and forces it visible so it is not left hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time once a second. It reposts itself only while the service
     * reports playing, so a pause or stop ends the chain, and a null seekBar, as after onStop,
     * makes a queued run do nothing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 is the service's value for no position, shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item's tags and wraps it in the listening_to string. Non-empty
     * artist, album and year follow the title in brackets, comma separated in that order: title
     * "Blue", no artist, album "Live" and year "2001" give "Blue (Live, 2001)". Remote items get
     * their uri appended after a space, and an item without a title falls back to its uri alone.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean needArtist = (artist != null && artist.length() > 0);
                boolean needAlbum = (album != null && album.length() > 0);
                boolean needYear = (year != null && year.length() > 0);
                if (needArtist || needAlbum || needYear) {
                    text = title + " (";
                    if (needArtist) {
                        text = text + artist;
                        if (needAlbum) {
                            text = text + ", " + album;
                        }
                        if (needYear) {
                            text = text + ", " + year;
                        }
                    } else if (needAlbum) {
                        text = text + album;
                        if (needYear) {
                            text = text + ", " + year;
                        }
                    } else if (needYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for setting a sound: storage write access. The code and row are
     * stored first so both the rationale dialog and onRequestPermissionsResult can find them.
     * Without the permission it explains and asks on OK, or asks straight away; with it, setItemAs
     * runs at once and the pending state is cleared.
     */
    private void setAudioWithPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(Audio518983.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String rationale;
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(Audio518983.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldExplain) {
                rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is passed as request code so
                                // onRequestPermissionsResult routes the answer back to the same
                                // sound type.
                                ActivityCompat.requestPermissions(Audio518983.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                };
                showConfirmDialog(rationale, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio518983.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to a RingtoneManager type; any other code sets nothing but
            // still clears the pending state below.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setItemAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setItemAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setItemAs(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the greatest age
     * the saved copy may have. The outcome arrives later as a LOADED or NOT_LOADED broadcast, and
     * NOT_LOADED leads to expandPlaylist. onCreate passes 0 instead of a day while track info is
     * showing or being fetched.
     */
    private void loadPlaylistIfStale(long maxStalenessMillisecs) {
        Intent loadIntent = new Intent("com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.action.LOAD", null, this, Audio518983_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStalenessMillisecs);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields for a live stream. With real metadata the title becomes the item
     * title, a blank line and the current song, and the stream block lists online status, current
     * and unique listeners, peak, maximum and bitrate on five lines. TrackInfo2.empty() is
     * compared by identity as the no-data marker and yields only the title. Artist, album and year
     * are cleared so values from an earlier file track do not show.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");
            // An empty song title leaves the plain item title, without trailing blank lines.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + sep + sep + trackInfo.getSongTitle() : item.title;
            shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + sep +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Pending state is cleared at once, so a later cancel finds no task; the dialog work is posted
     * to the handler so it runs on the handler's thread whatever thread the listener called from.
     * The scroll offset resets so a new description opens at the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle indicator: sequential shows the shuffle icon in iconTint, shuffle keeps the
     * current drawable and switches to iconColor, and any other mode gets the sequential look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = iconTint;
                    break;
                case SHUFFLE:
                    tint = iconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both playlists, persists it and optionally shows a toast. The
     * activity's list is shuffled first; the service's list is shuffled only when its order
     * differs from that freshly shuffled one, which is the case to skip when both fields hold the
     * same object after onServiceConnected and a second shuffle would scramble it again.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean alreadyShuffled = currentPlaylist != null ? p.hasSameOrder(currentPlaylist) : false;
                if (!alreadyShuffled) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Stored as the enum name so loadSavedShuffleMode can read it back with valueOf; commit
        // writes synchronously before returning.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }
        // Menu paths pass null and get no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat indicator: off shows the plain repeat icon in iconTint, one-track the
     * repeat-one icon in iconColor, all-tracks the plain icon in iconColor; an unknown mode gets
     * the off look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int tint;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = iconTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = iconColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = iconColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to the activity's playlist
     * directly, then updates the icon and persists the name in the same way as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_REPEAT_MODE, mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissing by back or an outside touch goes to the cancel listener instead, so callers reset
     * their state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only while playback runs and the service is on this playlist; otherwise play
     * is shown, so exactly one of the two ends up visible.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound and a non-empty file name resolves, through the
     * service, to a file present on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null uri is never new; any other uri is new unless it equals the last one whose fetch
     * failed.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * First permission step for setting a sound where write-settings access is missing. On OK it
     * opens the system screen for this app's write-settings access; the answer returns to
     * onActivityResult with REQUEST_WRITE_SETTINGS, which continues into setAudioWithPermission
     * with the stored code and row. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        permissionItemIndex = itemIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app957956"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        };
        showConfirmDialog(rationale, onClickListener, onCancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service, first pointing it at the track
     * the service is playing. If the service's list differs from ours and does not match the new
     * one, nothing is handed over. Otherwise the index is taken from the service's list when its
     * item there is the service's current item, else found by searching the new list for that item
     * and then its uri; an index outside the new list leaves its own index as it was.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // For example, if the service list's index is -1, or its item at that index is
                    // not the service's current item, indexOf searches the new list and, finding
                    // the current item at 4, the new list's index becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copied so saveListPosition records the service's real state for this list.
                playlist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist yet, in which case it simply takes the
            // new one.
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Creates the shared toast on first use; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Caches the total-time view on first use; a layout without it leaves the text unset.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Recomputes icon colours. pipColor -1 means iconColor comes from the toolbar theme, otherwise
     * it is used as given; when no toolbar theme attribute resolves, the previous iconColor stays.
     * iconTint starts as iconColor and, with a theme, becomes the theme's tint for it. Transport
     * buttons and texts take iconColor, the shuffle and repeat indicators iconTint.
     */
    private void applyToolbarTheme(int pipColor) {
        if (pipColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = pipColor;
        }
        iconTint = iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        // "previous" and "next" icons
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        // "shuffle" and "repeat" indicators
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Starts SetRingtoneService for one row after a chain of checks, each failure giving its own
     * long toast: mounted external storage, a playlist, a valid row, not a live stream, and for
     * the ringtone type a device with a phone radio. The service receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setItemAs(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem selectedItem = null;
                if (currentPlaylist.isValidIndex(itemIndex)) {
                    selectedItem = currentPlaylist.getItem(itemIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast
                                .makeText(Audio518983.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent setIntent = new Intent(Audio518983.this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setIntent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        setIntent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setIntent);
                    } else {
                        Toast
                                .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast
                            .makeText(Audio518983.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast
                        .makeText(Audio518983.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast
                    .makeText(Audio518983.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Starts playback of a row. The index goes into the playlist first so the service receives it
     * along with the list; the adapter lookup confirms the row exists, and without a service only
     * the index changes. trackTitleView is cleared so the next title update finds the view again.
     * If not yet bound it binds now and onServiceConnected refreshes the controls; otherwise they
     * refresh here.
     */
    private void playTrackAt(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio518983.this, audioService.getClass());
            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than ringtone,
     * notification or alarm throws, so callers pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Records the text even when no title view exists, so it is saved and restored with the state.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. An empty playlist carrying the
     * name, owner and current modes is placed in the manager's static holder before the service
     * starts, and the intent names the four resource arrays and the file to save once expanded.
     * The spinner shown here is hidden on the EXPANDED or ERROR_EXPANDING broadcast, or in onStop.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio518983_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio518983.this);
        expander.name = "Audio518983/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio518983_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID", R.array.Audio518983_track_files);
        playlistIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio518983_track_titles);
        playlistIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio518983_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio518983_track_types);
        playlistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        showRefreshAction();
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row, with the row index as every entry's item id. An
     * invalid index gives an empty menu, and a null item still gets the generic header and the
     * sound entries but no track info entry. The ringtone entry appears only on devices with a
     * phone radio.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(itemIndex)) {
            AudioItem item = currentPlaylist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(CONTEXT_MENU_GROUP_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXT_MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio518983_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen: if access is now granted and a request is
     * pending, it continues with the storage permission step; otherwise the pending request is
     * dropped. super still sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSystemSettings()) {
                    if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                        setAudioWithPermission(permissionRequestCode, permissionItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go to the service only when it is on this
     * playlist; otherwise they move just this list's selection and redraw the rows, without
     * starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio518983.this, audioService.getClass());
                        intent.putExtra(EXTRA_TRACK_INDEX, (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio518983.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio518983.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, Audio518983.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast
                                    .makeText(Audio518983.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio518983.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast
                                    .makeText(Audio518983.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                    break;
                // Shuffle toggles between sequential and shuffle; repeat cycles off, one track,
                // all tracks and back to off.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = resolveRepeatMode();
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
            }
        }
    }

    /**
     * Rows use non-negative indexes as item ids, so -1 is not one of this menu's entries and goes
     * to super. Each handled group returns true even when its checks stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem selectedItem;
        boolean logPlayEvent = false;
        switch (groupId) {
            // The progress dialog's onPrepareDialog starts the fetch for pendingItem, so the item
            // must be set before showDialog.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (currentPlaylist != null) {
                    selectedItem = currentPlaylist.getItem(itemIndex);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Setting a sound needs two grants: write-settings access first, then storage access
            // inside setAudioWithPermission.
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        setAudioWithPermission(REQUEST_SET_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        setAudioWithPermission(REQUEST_SET_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemIndex);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        setAudioWithPermission(REQUEST_SET_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, itemIndex);
                    }
                }
                break;
            // Shares the row's description as plain text through ACTION_SEND; without a playlist
            // or item it shows an error toast instead.
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        selectedItem = currentPlaylist.getItem(itemIndex);
                        if (selectedItem != null) {
                            String text = describeItem(selectedItem);
                            if (text.length() == 0) {
                                String styledAppTitle = AppColors.getAppName(this, accentColor);
                                text = getString(R.string.listening_to, styledAppTitle);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast
                                    .makeText(Audio518983.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast
                                .makeText(Audio518983.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the track into the cache and plays it from there. A play intent for this
            // row and playlist, carrying a PendingIntent that reloads the playlist file, is
            // wrapped in a PendingIntent and given to the cache service, directly when bound or as
            // an extra of a download intent otherwise. Live streams and items that are not
            // downloadable are skipped.
            case CONTEXT_MENU_GROUP_PLAY_LOCALLY:
                if (currentPlaylist != null) {
                    selectedItem = currentPlaylist.getItem(itemIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // because the system treats intents that differ only in their extras as
                        // one PendingIntent when the request code also matches.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app957956.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_MANAGER_PREFIX", Audio518983_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app957956.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio518983_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pendingPlay);
                            } else {
                                Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(cacheIntent);
                            }
                            logPlayEvent = true;
                        } else {
                            Toast
                                    .makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            // Queues a plain download without autoplay; a bound service is called directly,
            // otherwise an intent carries the uri.
            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (currentPlaylist != null) {
                    selectedItem = currentPlaylist.getItem(itemIndex);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(cacheIntent);
                        } else {
                            cacheService.downloadDefault(selectedItem.uri);
                        }
                    }
                }
                break;
            // Flips the cached item's persistent flag; it needs a bound cache service because it
            // reads the current flag first.
            case CONTEXT_MENU_GROUP_TOGGLE_LOCK:
                if (currentPlaylist != null && cacheService != null) {
                    selectedItem = currentPlaylist.getItem(itemIndex);
                    if (selectedItem != null) {
                        cacheService.setItemFlag(selectedItem.uri, !cacheService.getItem(selectedItem.uri).persistent);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_STREAM:
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
                playTrackAt(itemIndex);
                logPlayEvent = true;
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is on, so another row's menu cannot halt playback.
            case CONTEXT_MENU_GROUP_PAUSE:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio518983.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_GROUP_STOP:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio518983.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Restart: on the current track of the playing list it seeks to 0 and resets the
            // stored progress; on any other row it only resets the stored progress, which needs
            // the cache service. Rows are redrawn when anything changed.
            case CONTEXT_MENU_GROUP_RESTART:
                if (audioService != null && currentPlaylist != null) {
                    boolean updated = false;
                    boolean onCurrent = currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(itemIndex);
                    if (onCurrent) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getItemKey(itemIndex), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getItemKey(itemIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached copy, through the bound service or through an intent when
            // unbound.
            case CONTEXT_MENU_GROUP_DELETE_LOCAL_COPY:
                if (currentPlaylist != null) {
                    selectedItem = currentPlaylist.getItem(itemIndex);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, selectedItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteItem(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logPlayEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the screen in order: inflates the controls stub, wires the buttons, sets up the list,
     * restores dialog and title state, reads the launch extras, then obtains the playlist. While
     * the manager is idle, an expandable list is requested through loadPlaylistIfStale and arrives
     * by broadcast, and a plain list is built from resources at once. While it is busy, the flags
     * are set for a first launch, the spinner shows if it is expanding, and the list arrives by
     * broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio518983_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of replacing it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = musicControlsStub.inflate();
            if (inflatedControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not change with its contents, which lets RecyclerView skip
        // relayout of itself on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppColors.getAppIconRes(this);
        }

        boolean pendingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A parcelled pendingItem means a metadata fetch was running; pendingInfo then makes
            // the playlist load pass 0 instead of the one-day age.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            pendingInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Restores the title from before recreation, ahead of the service reconnecting.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Starts false; onServiceConnected and refreshPlaylistView start track 0 only once it
        // becomes true.
        awaitingPlaylist = false;
        if (!Audio518983_PlaylistManager.isLoadingOrExpanding(Audio518983.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio518983_track_types, R.array.Audio518983_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxStalenessMsecs = 86400000; //24 hours
                loadPlaylistIfStale(!showingTrackInfo && !pendingInfo ? maxStalenessMsecs : 0);
            } else {
                // A non-expandable list is built straight from the four resource arrays with the
                // persisted shuffle and repeat modes and shown right away.
                Playlist.PlaylistExpander playlistParts = new Playlist.PlaylistExpander(Audio518983.this);
                playlistParts.name = "Audio518983/playlist_0";
                Playlist.PlaylistExpander loadedParts = playlistParts
                        .fromResources(Audio518983.this, R.array.Audio518983_track_files, R.array.Audio518983_track_titles, R.array.Audio518983_track_descriptions, R.array.Audio518983_track_types);
                loadedParts.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedParts.shuffleMode = resolveShuffleMode();
                loadedParts.repeatMode = resolveRepeatMode();
                loadedParts.ownerClassName = getClass().getName();
                currentPlaylist = loadedParts.build();
                refreshPlaylistView();
            }
        } else {
            // Only a first launch recomputes these; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio518983_track_types, R.array.Audio518983_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio518983_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current rotation for delayed ad load.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for theme-derived colours until onToolbarSwatchReady supplies a palette colour.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs; removeDialog discards one so the next showDialog builds it
     * afresh. The track info dialog clears showingTrackInfo on OK or cancel. The indeterminate
     * progress dialog, when cancelled with a task running, cancels it, clears the pending item and
     * discards itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater factory;
        switch (id) {
            case DIALOG_TRACK_INFO:
                factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Inflates the options menu: share is pinned to the action bar when enabled, the refresh item
     * stays only when needRefreshAction is set, and a spinner requested before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch with interruption, stops the blink ticks and drops the
     * service reference; the binding itself was released in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        timeBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh stores the scroll position first so the rebuilt list can scroll back to it. The
     * repeat items act only with a playlist and otherwise pass to super. The shuffle items leave
     * handled false, so super also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            // Share text prefers what the service is playing, unless that is the no_track text,
            // adding the uri for remote tracks; without a service track it describes the
            // playlist's current item, and with nothing at all it names the app.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = describeItem(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String styledAppTitle = AppColors.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, styledAppTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio518983.this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and, with a playlist, its player state and current index whenever
     * the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * Runs before each showing of a managed dialog: for the progress dialog it starts the fetch
     * for pendingItem, for the info dialog it copies the stored fields into the views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are fetched over the network unless this uri failed last time,
                    // in which case the dialog opens at once with no stream data. A failed fetch
                    // records the uri so the next request skips the network.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener() {
                                @Override
                                public void onMetadataFetched(TrackInfo2 trackInfo, Exception error) {
                                    if (error != null) lastBadHtml = item.uri;
                                    showTrackInfo(item, trackInfo);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                        return;
                    }
                    pendingItem = item;
                    // For file tracks the tag listener clears the pending state, then on the
                    // handler's thread removes the progress dialog and fills the fields, using the
                    // item title when the tags have none and empty strings when no tags were read.
                    FileMetadataTask.Listener listener = new FileMetadataTask.Listener() {
                        @Override
                        public void onTagsRead(final TrackTags tags, Exception error) {
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = (tags != null && tags.title != null && tags.title.length() > 0) ? tags.title : item.title;
                                        trackInfoAlbum = tags != null ? tags.album : "";
                                        trackInfoArtist = tags != null ? tags.artist : "";
                                        trackInfoYear = tags != null ? tags.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened through the asset manager at the playlist folder and
                    // uri joined by a slash: folder "audio" and uri "a.mp3" give "audio/a.mp3",
                    // and a null or empty folder leaves the uri as the path.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still opens with the item
                            // title and description.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        fillTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Any other item is read by its uri in a background task.
                    FileMetadataTask fileTask = new FileMetadataTask(listener);
                    pendingTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                } else if (handler != null) {
                    // Nothing to fetch, so the progress dialog is removed at once.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            // The artist, album, year, stream and description sections each have a heading, a
            // separator line and a text; all three show when the field is non-empty and are gone
            // otherwise. The title falls back to track_has_no_title.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (separator != null)
                            separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it takes effect
                            // after layout with the new text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (separator != null)
                            separator.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    /**
     * Checks the radio item matching the resolved modes; any repeat mode other than one-track and
     * all-tracks checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                int checkItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = shuffleMenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int checkItemId;
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = repeatMenu.findItem(checkItemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The system returns only the request code, so the row comes from permissionItemIndex; a
     * denial does nothing, and the pending request is cleared afterwards in each case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Coming back to a stopped screen refreshes an expandable list from the manager: it expands
     * again when the manager reports EXPANDED and reloads with a one-day age when it reports
     * SAVED; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio518983_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxStalenessMsecs = 86400000; //24 hours
                loadPlaylistIfStale(maxStalenessMsecs);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog and title state read back in onCreate. The scroll offset is read from the
     * live view only while the info dialog is showing; otherwise none is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service with the START action unless already bound or binding, registers
     * each of the three local receivers once, and refreshes the controls. onStop removes the
     * receivers, so broadcasts reach this activity only between start and stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent playIntent = new Intent("com.mivorio.dev546104.app957956.audio.action.START", null, Audio518983.this, AudioService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Mirror of onStart. An expandable list is saved unless the manager is already saving or
     * expanding. Unbinding resets bindPending so the next onStart binds again, and clearing the
     * cached title view and seek bar makes later updates look them up afresh. The spinner is
     * hidden because the broadcast that would hide it can no longer arrive.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio518983_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A palette colour of -1 leaves the controls background as it was; pipColor is passed on,
     * where -1 again means theme-derived icon colours.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int pipColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(pipColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist travels through the manager's static holder rather than the intent, so it is
     * set before the service starts.
     */
    private void savePlaylistToFile() {
        Intent playlistIntent = new Intent("com.mivorio.dev546104.app957956.Audio518983.PlaylistManager.action.SAVE", null, this, Audio518983_PlaylistManager.class);
        playlistIntent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
        Audio518983_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(playlistIntent);
    }

    /**
     * Stops the blinking and leaves the elapsed time visible.
     */
    private void resetTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows currentPlaylist: the adapter is created once and afterwards only given the new
     * playlist, then the saved scroll position is applied. With a service available it runs a
     * pending auto-play, or track 0 when awaitingPlaylist is set.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio518983));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playerIsPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist; a paused track of this playlist or running playback
                // is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playerIsPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // Consumed even when nothing started, so it cannot fire later.
                autoPlayTrack = -1;
            } else {
                if (!awaitingPlaylist) {
                    return;
                }
                boolean playerIsPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playerIsPlaylist) {
                    playTrackAt(0);
                }
            }
            awaitingPlaylist = false;
        }
    }

    /**
     * Turns service broadcasts into UI updates, ignoring each of them while the service is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title and pause button and rewinds the time display;
                    // Stopped rewinds and blanks the title unless it already shows the no_track
                    // text; Playing refreshes everything; Paused starts the blinking time. The
                    // rows are redrawn afterwards.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        resetTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        resetTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Ignored while no seek bar is cached, as after onStop.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev546104.app957956.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track text; a text arriving while the service is
                // stopped is blanked unless the title already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitleText(text);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                // nothing to update
            } else if (BROADCAST_ERROR.equals(action)) {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errMsg = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitleText(errMsg);
                }
            }
        }
    }

    /**
     * A named preferences file reachable across the app under this name, unlike getPreferences,
     * which is tied to this activity class; the modes stored here are read back by
     * resolveShuffleMode and resolveRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev546104.app957956.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the repeat mode from the stored value, else the playlist, else the service, else off.
     * loadSavedRepeatMode answers OFF when nothing is stored, so the later fallbacks are reached
     * only when it returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as resolveRepeatMode, ending in sequential.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the stored name with OFF as default; a stored name that is not a RepeatMode constant
     * makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString(PREFS_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }

    /**
     * As loadSavedRepeatMode, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String name = prefs.getString(PREFS_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        }
        return null;
    }

    /**
     * Scrolls to the first row saved by saveListPosition, or row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, when no row is fully visible, is stored as 0. With a
     * playlist, its player state and current index are stored too.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(PREFS_KEY_LIST_INDEX, listIndex);
                    if (currentPlaylist != null) {
                        edit.putString(PREFS_KEY_PLAYER_STATE, currentPlaylist.playerState.name());
                        edit.putInt(PREFS_KEY_CURRENT_TRACK_INDEX, currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Uses matches rather than ==, so the service's list need not be the same object as
     * currentPlaylist to count.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before currentPlaylist is replaced, so it asks whether the service has
                // no list or is on the old one; if so the new list is handed to it below.
                boolean playerIsPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                // Stored modes override those saved with the loaded list.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist p = Audio518983_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    savePlaylistToFile();
                    if (playerIsPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same handling as LOADED without writing the file, since the expand request asked
                // the manager to save after expanding; the spinner is hidden whether or not a
                // playlist arrived.
                boolean playerIsPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist p = Audio518983_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    if (playerIsPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                hideRefreshAction();
            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // nothing to update
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // Only an expansion error needs action, hiding the spinner; valueOf throws on a
                // status name outside PlaylistStatus.
                String statusName = intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }

    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions count as allowed here.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only or removed storage does not.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout; before the menu exists it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service; the seek bar is looked up each time and nothing
     * happens without it. When the service is on this list: enable the bar, set its range and
     * position, set the title only when needed, start the once-a-second updater while playing, and
     * send user drags to seekTo. Otherwise everything resets to 0:00 and the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // An error or other message already in the title is kept; a missing view, a
                    // missing status or the no_track text is replaced.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Drags update the time text even if the service has since moved to
                        // another list, but seek only while it is on this one.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk for each track of the playlist off the UI
     * thread, returning a Boolean that tells onPostExecute whether to redraw rows. The loop checks
     * isCancelled for each track, so cancelling in onStop ends it part way.
     */
    final class CacheRefreshTask extends AsyncTask<Object, Integer, Object> {

        Audio518983 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean needAdapterNotify = false;
            Playlist playlist = activity.currentPlaylist;
            if (playlist != null && activity.cacheService != null) {
                // Read once per run so all tracks see the same settings.
                boolean filesEnabled = CacheSettings.isCacheEnabled();
                boolean autoStartEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean forThisPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list, forThisPlaylist is false and the status
                    // block at the end of the loop body is skipped for every track.
                    AudioItem curItem = forThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int allTracks = activity.currentPlaylist.size();
                    for (int track = 0; track < allTracks && !isCancelled(); track++) {
                        AudioItem item = activity.currentPlaylist.getItem(track);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean forCurItem = item.matches(curItem);
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem ci = activity.cacheService.getItem(uri);
                            // A persistent record whose file is gone, or whose caching is
                            // disabled, loses its flag; a non-persistent DOWNLOADED record becomes
                            // persistent if its file exists and otherwise drops to NONE.
                            if (ci.persistent) {
                                if (!(filesEnabled && activity.cachedFileExists(ci.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    needAdapterNotify = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (filesEnabled && activity.cachedFileExists(ci.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needAdapterNotify = true;
                            }
                            CacheItem.CacheState cs = ci.state;

                            // Queued items start downloading when auto-download is on; a PLAYING
                            // or STREAMING record for anything but the service's current track of
                            // this list is set to STOPPED.
                            if (autoStartEnabled && cs == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadDefault(item.uri);
                                }
                            } else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                    && (!forThisPlaylist || !forCurItem)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                needAdapterNotify = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service changes nothing.
                        if (forThisPlaylist && forCurItem) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                needAdapterNotify = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                needAdapterNotify = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, and continue skips
                    // records that need no change.
                    int allTracks = activity.currentPlaylist.size();
                    for (int track = 0; track < allTracks && !isCancelled(); track++) {
                        AudioItem item = activity.currentPlaylist.getItem(track);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem ci = activity.cacheService.getItem(uri);
                            if (ci.persistent) {
                                if (filesEnabled && activity.cachedFileExists(ci.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (filesEnabled && activity.cachedFileExists(ci.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needAdapterNotify = true;
                        }
                    }
                }
            }
            return needAdapterNotify;
        }

        /**
         * Redraws rows only when the background pass changed something and the list still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean needAdapterNotify = (Boolean) result;
            if (!isCancelled() && needAdapterNotify && activity.recyclerView != null) {
                RecyclerView.Adapter audioAdapter = activity.recyclerView.getAdapter();
                if (audioAdapter != null) {
                    audioAdapter.notifyDataSetChanged();
                }
            }
        }

    }

}
