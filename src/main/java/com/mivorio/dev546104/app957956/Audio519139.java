/*
 * Runs a playlist screen for audio playback. It binds to a playback service and keeps a seek bar,
 * time labels, play and pause buttons, shuffle and repeat indicators and a RecyclerView list in
 * step with it through local broadcasts about state, position, now-playing text and errors.
 * Playlists are either built straight from resource arrays or loaded, expanded and saved as a JSON
 * file by a playlist manager service, which reports back through its own broadcasts and a static
 * current playlist. Shuffle and repeat choices are kept in shared preferences and pushed to both
 * the local playlist and the service's copy. Context menu actions cover ringtone setting behind
 * write-settings and storage permission steps, sharing, a track info dialog, and cache download,
 * cancel and delete. onStart binds the service and registers the receivers, and onStop undoes
 * both, so broadcasts reach the screen only between those two calls.
 */
package com.mivorio.dev546104.app957956;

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

public class Audio519139 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Re-checks the cache state of every playlist item against the files on disk and the player state.
    final class MetadataLoadTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list this task reads; doInBackground dereferences
         * it on the first line, so it has to be assigned before execute.
         */
        Audio519139 owner;

        /**
         * Returns a Boolean that is true when any cache flag or status was written, so
         * onPostExecute knows to repaint the list. With the playback service bound it also mirrors
         * the current track's playing, streaming or paused state into the cache. Without it only
         * the persistent flags are checked against the files on disk. With no playlist or no cache
         * service nothing is touched and false comes back.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // playingThis decides whether the service's current item belongs to this
                    // playlist; otherwise AudioItem.empty() is compared against instead.
                    boolean playingThis = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changed = false;
                    // isCancelled is tested on each pass so that the cancel(true) issued in onStop
                    // ends the scan between items rather than after the whole list.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        AudioItem audioItem = owner.playlist.getItem(j);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (owner.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A persistent item keeps its flag only while caching is on and
                                // its file still exists. Example: caching switched off leads to
                                // setItemFlag(url, false) even though the file is present.
                                if (cacheItem.persistent) {
                                    if (!(cacheEnabled && owner.isCachedFileOnDisk(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, non-persistent item is made persistent when
                                    // its file is found and caching is on, and reset to NONE
                                    // otherwise; either outcome counts as a change.
                                    if (cacheEnabled && owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // startState is read from the CacheItem fetched before the
                                // updates above. The queue and stop checks therefore see the state
                                // as it was at the start of this item.
                                CacheItem.CacheState startState = cacheItem.state;
                                // Queued items are only downloaded when auto-download is on, and
                                // never for live streams or items that report themselves as not
                                // downloadable.
                                if (autoDownload && startState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                } else if ((startState == CacheItem.CacheState.PLAYING || startState == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's cache status follows the service. Example:
                            // playing and streaming gives STREAMING, playing from a local source
                            // gives PLAYING, and paused gives PAUSED. Any other service state
                            // skips the write through continue.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (owner.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same flag checks as the first branch, without the play-state part.
                    // Non-persistent items that are not DOWNLOADED and persistent items whose file
                    // is present leave changed untouched.
                    int k = owner.playlist.size();
                    changed = false;
                    for (int l = 0; l < k && !isCancelled(); l++) {
                        AudioItem audioItem = owner.playlist.getItem(l);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (owner.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.persistent) {
                                    if (cacheEnabled && owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audiocacheservice1 = owner.audioCacheService;
            }
            // Autoboxed to Boolean; onPostExecute unboxes it again.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The adapter is repainted only for a finished, uncancelled pass that changed
            // something, and only when the list view exists.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        MetadataLoadTask() {
            super();
        }
    }

    /**
     * Handles the playback service's broadcasts: state changes drive buttons, seek bar and
     * blinking, position updates move the seek bar, and text and error broadcasts set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service is playing a different playlist (or
            // none), so another screen's playback never changes these controls.
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
                // A missing state extra or a name with no matching constant makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets progress and time to zero, shows the pause button and takes
                    // the title from the service.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // seekBar is looked up again here because onStop sets it to null. The title is
                    // blanked unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar re-reads duration and position and starts the one-second
                    // progress updates again.
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // updatePlayButtons(false) brings back the play button while the track is
                    // paused.
                    case Paused:
                        updatePlayButtons(false);
                        // Paused restarts the blink timer, so the elapsed time flashes. Every
                        // other state calls stopBlinking, which stops the blink and leaves the
                        // time visible.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // The list is repainted after any state broadcast so each row's play marker
                // follows the service. recyclerView is assumed set, which onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent and is used both as seek bar
                // progress and, formatted, as the elapsed time label.
                if (seekBar != null) {
                    int i = intent.getIntExtra("com.mivorio.dev546104.app957956.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(i);
                    setCurrentTime(TimeFormatter.format(i));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.NOW_PLAYING_TEXT");
                // Empty or absent text falls back to the no-track string. Non-empty text is
                // blanked while the service is stopped and the title does not already show
                // no-track, which keeps a stopped player from showing a stale title.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app957956.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here; TRACK_CHANGED is filtered out by the negated check. An
                // absent message leaves the title unchanged.
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null)
                    setTrackTitle(message);
            }
        }

        AudioServiceReceiver() {
            super();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

        AudioCacheServiceReceiver() {
            super();
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's static current
     * playlist and keep the screen's shuffle and repeat modes; NOT_LOADED falls back to expanding
     * from resources; ERROR with ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Evaluated before playlist is replaced. updateService is true only when the
                // service is bound and either has no playlist or is playing the one this screen
                // had, so a different playlist in the service is left alone.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                // Modes are read before the swap, so any fallback to playlist fields reads the old
                // list, and are then copied onto the new one.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                // Nothing changes when the manager holds no playlist.
                Playlist managerPlaylist = Audio519139_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // LOADED saves here, while the EXPANDED branch below does not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the elapsed-time blink is started
                    // again for the new list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null)
                        blinkTimer.start();
                }
            } else if ("com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that found nothing usable rebuilds the list from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                // Same rule as in the LOADED branch: only hand the new list to a service that has
                // none or is playing the old one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                    updateService = false;
                else
                    updateService = true;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist managerPlaylist = Audio519139_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Hidden whether or not a playlist was found, so the refresh spinner started by
                // expandPlaylist stops.
                hideRefreshItem();
            } else if (!"com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status name with no matching PlaylistStatus constant makes valueOf throw; a
                // missing extra is ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        PlaylistManagerReceiver() {
            super();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone service actions are recognised here and neither changes the screen.
            String s = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(s)) {
            } else if (ERROR_ACTION.equals(s)) {
            }
        }

        SetRingtoneReceiver() {
            super();
        }
    }

    /**
     * Local broadcast action for now-playing text, registered in onStart and handled in
     * AudioServiceReceiver.
     */
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /**
     * Actions of the ringtone service, registered for SetRingtoneReceiver in onStart.
     */
    private static final String RINGTONE_SET_ACTION = "com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR_ACTION = "com.mivorio.dev546104.app957956.SetRingtoneService.ERROR";
    /**
     * Extra holding the text that an ERROR broadcast shows as the track title.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev546104.app957956.extra.ERROR_MESSAGE";
    /**
     * Compared with Environment.getExternalStorageState(); the platform reports "mounted" when
     * external storage is usable.
     */
    private static final String MEDIA_MOUNTED = "mounted";
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    /**
     * Cancelled with interrupt and cleared in onStop.
     */
    private MetadataLoadTask metadataTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet set; onCreate fills it from AppColors.getAppIconRes, and share fallbacks
     * pass it to AppColors.getAppName.
     */
    int brandIndex = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private AudioCacheService audioCacheService;

    private TextView titleView;
    /**
     * Mirrors the last text given to setTrackTitle. Several places compare it with the no-track
     * string to decide whether a title may be overwritten, and it survives recreation through the
     * saved state.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colours are replaced by applyThemeColors from onCreate: normalColor tints the transport
     * buttons and labels, activeColor the shuffle and repeat indicators.
     */
    private int normalColor = -536870913;
    private int activeColor = -536870913;
    private int toolbarColor;

    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; playTrack and
     * onStart read it before binding.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind again while the connection is
     * still pending; onStop clears it.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * Toggled on each blink tick; the tick shows the time view when it is true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private MenuItem refreshItem;
    /**
     * Records a refresh spinner that was requested before the menu existed; onCreateOptionsMenu
     * shows it once the refresh item is available. It also survives recreation.
     */
    private boolean progressActive;
    private Playlist playlist;
    /**
     * True when the playlist comes from the manager's load and expand path rather than straight
     * from the resource arrays; decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; without it onCreateOptionsMenu removes the item.
     */
    private boolean needRefresh;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * either in onServiceConnected or in refreshList, and reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Ringtone request (1, 2 or 3) and track index kept across the write-settings screen, the
     * rationale dialog and the system prompt; -1 means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingResultCode = -1;
    private int rotation = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Task currently fetching track info for the progress dialog; cancelling that dialog or
     * onDestroy cancels it.
     */
    TrackInfoTask loadTask;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved in the instance state so a recreated screen
     * can restart the fetch when dialog 3 is prepared again.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll of the info dialog's text, captured in onSaveInstanceState and applied again
     * when the description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose metadata fetch failed; isNewHtml returns false for it, so
     * the next info request shows basic info without fetching again.
     */
    volatile String lastHtml;
    private AudioCacheController cacheHandle;

    /**
     * Set when the activity is retained across a configuration change, cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Asks for the first track to be played once both service and list are ready; onCreate starts
     * it as false.
     */
    private boolean autoPlayPending;

    /**
     * Connection to the playback service. On connect it takes the service, refreshes the controls,
     * reconciles the two playlists and runs any pending auto-play; on disconnect only serviceBound
     * is cleared.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder keeps the service behind serviceRef; get() may return null, and the code
            // after this allows for a null service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // Reconciliation: when the service already plays a non-empty list that matches this
            // one, the screen adopts the service's instance so both share current index and state.
            // When the service has no list, or an empty one, it gets this screen's list. A
            // different list in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                }
                // A track index from the launching intent takes priority over the generic
                // auto-play, and each is consumed only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn after connecting because the mode fallbacks can read the
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService itself is kept; only onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, which MetadataLoadTask and the cache menu actions use when
     * it is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current file is set before mergeAndDelete is called with the per-activity cache
            // file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio519139_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheHandle is dropped together with the connection.
            cacheHandle = null;
        }
    };

    /**
     * Blink tick for the elapsed-time label while paused. Starting with blinkVisible false, the
     * first tick hides the label and sets the flag, the next shows it and clears it, and so on.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Without a time view the tick changes nothing, not even the flag.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates progress and elapsed time from the service once a second. It posts itself again only
     * while the service is playing, so pausing or stopping ends the loop after one more tick.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    // A position of -1 shows 0:00 as the time label while the raw -1 is passed to
                    // the seek bar.
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTime(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; a remote item then adds a space and its uri. An item with no title
     * uses its uri alone, and a null item gives empty text. The result is always wrapped in the
     * listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String label = item.title;
            // Artist, album and year are only added in parentheses when the title is non-empty.
            if (label != null && label.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Fields are joined with ", " in artist, album, year order, skipping empty ones;
                // with none of them present the parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder stringbuilder = new StringBuilder();
                    stringbuilder.append(label);
                    stringbuilder.append(" (");
                    if (hasArtist) {
                        stringbuilder.append(artist);
                        if (hasAlbum) {
                            stringbuilder.append(", ");
                            stringbuilder.append(album);
                        }
                        if (hasYear) {
                            stringbuilder.append(", ");
                            stringbuilder.append(year);
                        }
                    } else if (hasAlbum) {
                        stringbuilder.append(album);
                        if (hasYear) {
                            stringbuilder.append(", ");
                            stringbuilder.append(year);
                        }
                    } else if (hasYear) {
                        stringbuilder.append(year);
                    }
                    stringbuilder.append(')');
                    label = stringbuilder.toString();
                }
                if (item.isRemote()) {
                    // A non-empty label always gets a separating space. It is never empty in this
                    // branch because the title check above is required.
                    text = (label.length() > 0 ? label + " " : label) + item.uri;
                } else {
                    text = label;
                }
            } else {
                // With no title, an empty or absent uri leaves the text empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Yields "audio_event": the lowercased "Audio" followed by "_event".
     */
    private static String getAnalyticsEvent() {
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }

    /**
     * Maps a ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value, including 3, throws IllegalArgumentException, so callers pass the type and not
     * the menu request code.
     */
    private String getRingtoneLabel(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            default:
                if (type == 2) {
                    resId = R.string.notification_sound;
                } else if (type != 4) {
                    throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(type).toString());
                } else {
                    resId = R.string.alarm_sound;
                }
                break;
        }
        return getString(resId);
    }

    /**
     * Below API 23 there is no write-settings grant to check, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Reports false only when a telephony service exists and says PHONE_TYPE_NONE; with no
     * telephony service it reports true.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonymanager != null) {
            int type = telephonymanager.getPhoneType();
            if (TelephonyManager.PHONE_TYPE_NONE == type) {
                return false;
            }
        }
        return true;
    }

    private static boolean isStorageMounted() {
        return MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks whether
     * the file at the service's path for that name exists.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Stores the pending codes first so the dialog callbacks and onRequestPermissionsResult can
     * read them. With the storage permission already granted it sets the tone at once and clears
     * the codes. Otherwise it shows a rationale dialog or asks the system directly, and the work
     * continues in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int request, int result) {
        pendingRequestCode = request;
        pendingResultCode = result;
        // Anything other than PERMISSION_GRANTED routes through the rationale
        // dialog or the system prompt.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any button other than the positive one, or
                            // a cancel, clears the pending request so that a stale index is never
                            // used later.
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request code doubles as the permission request code,
                                // which onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio519139.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, Audio519139.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio519139.this.pendingRequestCode = -1;
                                Audio519139.this.pendingResultCode = -1;
                                return;
                        }
                    }
                };
                // Dismissing with back or an outside touch clears the pending codes just as the
                // negative button does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio519139.this.pendingRequestCode = -1;
                        Audio519139.this.pendingResultCode = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }

            // No rationale needed: the system prompt is shown with the request code 1, 2 or 3.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }

        // Request codes map to ringtone types: 1 to 1, 2 to 2 and 3 to 4, matching
        // getRingtoneLabel.
        switch (request) {
            case 1:
                setRingtone(result, 1);
                break;
            case 2:
                setRingtone(result, 2);
                break;
            case 3:
                setRingtone(result, 4);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Asks the playlist manager to load the JSON playlist file, passing age as the maximum age in
     * milliseconds; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.action.LOAD", null, this, Audio519139_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519139_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Preferences for shuffle and repeat modes; separate from the getPreferences store used for
     * the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app957956.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, SEQUENTIAL when nothing is stored, and null only when the
     * preferences object itself is null. A stored name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Fallback order when no preference could be read: local playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = loadShufflePref();
        if (shufflemode == null)
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Applies a shuffle mode to the local playlist and the service's copy, redraws the indicator,
     * stores the mode and optionally shows a toast. Choosing SHUFFLE reorders the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else {
                    // The service copy is reshuffled only when its order differs from the local
                    // list, so a service holding the same instance or order is not shuffled a
                    // second time.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast appears.
                editor.commit();
            }
        }
        // Menu choices pass null and show no toast; indicator clicks pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same rules as loadShufflePref: OFF by default, null only without a preferences object, and
     * an unknown stored name throws.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(mode);
        }
        return result;
    }

    /**
     * Fallback order matches getShuffleMode: local playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = loadRepeatPref();
        if (repeatmode == null)
            if (playlist != null)
                repeatmode = playlist.repeatMode;
            else if (audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * The service gets the mode through its setter and the local playlist through its field; the
     * indicator and the stored preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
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

    /**
     * True only when service and playlist both exist and the playlist matches the one the service
     * holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * SEQUENTIAL and any unlisted mode set the shuffle drawable with the active tint. SHUFFLE only
     * changes the tint to normalColor and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imagebutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imagebutton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imagebutton.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imagebutton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * OFF uses the plain repeat drawable with the active tint, ONE_TRACK the repeat-one drawable,
     * and ALL_TRACKS the plain drawable ending with a normalColor tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageview = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageview != null) {
            switch (repeatMode) {
                case OFF:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageview.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageview.setColorFilter(this.normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageview.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Stops any blink and forces the current-time view visible.
     */
    private void stopBlinking() {
        // Only acts when both the timer and the time view exist; otherwise the view keeps whatever
        // visibility the last tick left.
        if (blinkTimer != null)
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
    }

    private void updatePlayButtons(boolean playing) {
        boolean showPause;
        // The pause button is shown only when playback is active and belongs to this playlist.
        // Otherwise play is shown.
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // Buttons are looked up lazily because this can run before onCreate has cached them or
        // after the layout changed.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * Fills the fields that onPrepareDialog shows in dialog 2. Live-stream info adds a status
     * block; any other input only keeps the item's title.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        String s;
        // TrackInfo2.empty() is compared by identity, so only that exact object counts as no info.
        if (info != null && info != TrackInfo2.empty()) {
            String property = System.getProperty("line.separator");
            // Example: title "Radio" with song "Tune" gives "Radio", two line separators, then
            // "Tune". An empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + property + property + info.getSongTitle() : item.title;
            // The status block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate.
            s = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        // Artist, album and year are blanked here; only a file's tags fill them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item and not from fetched data.
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callbacks. It clears the task and pending item at once, then posts the
     * dialog work to the handler so removing dialog 3 and showing dialog 2 run on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        loadTask = null;
        pendingItem = null;
        // The handler is created with the activity, so its Looper is the main thread's.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next request
                    // builds it again through onCreateDialog.
                    Audio519139.this.removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null url or the uri of the last failed stream fetch; true otherwise.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of stacking up;
     * null or empty text shows nothing.
     */
    private void showToast(String s) {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Scrolls to the saved first fully visible row, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * Attaches or updates the adapter, restores the scroll position, then handles auto-play. A
     * pending track plays only when the service is stopped, or paused on another playlist; the
     * pending value is cleared either way. Nothing plays without both playlist and service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as item click and context menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio519139));
        } else {
            PlaylistAdapter adapter1 = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter1 != null) {
                adapter1.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track index and no pending auto-play the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
            }
            // Reached only when playlist and service exist; otherwise autoPlayPending stays set
            // for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Hands a new playlist to the service while keeping its place. When the service's list differs
     * from this screen's but matches the new one, the service's current track index is carried
     * over. Example: the service is on track 4 and the same item sits at index 6 of the new list,
     * so the new list's index becomes 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no list, the index and state copying is skipped and only the
            // hand-over below runs.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list that matches neither the old nor the new list leaves
                    // everything as it is and returns before the hand-over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only when its item there is the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Index -1 or one outside the new list leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows render the right play
                // marker.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list is always handed to the service once both are non-null, including when
            // the service had no playlist yet. errorCount is reset to 0 so that errors counted on
            // the old list do not carry over.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * The intent carries only the file name; the list itself reaches the manager through
     * setCurrentPlaylist, which has to be called before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.action.SAVE", null, this, Audio519139_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519139_playlist.json");
        Audio519139_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context, so the request does not depend on this activity's
        // lifetime.
        Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio519139_PlaylistManager.class);
        // The expander builds a placeholder list with the fixed name, current modes and owner
        // class, which the manager then fills from the four resource arrays in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio519139/playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio519139_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519139_track_files);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519139_track_titles);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519139_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519139_track_types);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519139_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner, or marks it pending until the menu exists; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status hides it.
        showRefreshItem();
    }

    /**
     * When the refresh item exists the spinner is applied now and nothing stays pending. Otherwise
     * progressActive is set so onCreateOptionsMenu applies it later.
     */
    private void showRefreshItem() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        progressActive = pending;
    }

    /**
     * Clears the spinner and the pending flag together, so a later menu rebuild does not bring it
     * back.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressActive = false;
    }

    /**
     * Plays track i: sets the local index, hands the list to the service and starts its play
     * action with the index. Nothing is sent when the adapter has no item at i or the service is
     * not connected.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        // recyclerView has to be set already; onCreate does this.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", i);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            titleView = null;
            // When not yet bound, the same intent is used to bind; onServiceConnected then
            // refreshes the seek bar, so updateSeekBar runs here only for an existing binding.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    /**
     * type is the ringtone type (1, 2 or 4). The checks run in order:
     * storage, playlist, item, live stream, and then whether the phone can take a ringtone.
     */
    private void setRingtone(int trackIndex, int type) {
        // Storage comes first because the tone service writes the file there; the toast names the
        // kind of tone using the type label.
        if (isStorageMounted() == false) {
            String label = getRingtoneLabel(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, new Object[] {
                label
            });
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioitem = null;
        // An index outside the playlist is reported as an unreadable item rather than thrown.
        if (playlist.isValidIndex(trackIndex)) {
            audioitem = playlist.getItem(trackIndex);
        }
        if (audioitem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioitem.type.isLiveStream()) {
            String label = getRingtoneLabel(type);
            String msg = getString(R.string.unable_to_set_live_stream, new Object[] {
                label
            });
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones (type 1) need a phone; notification and alarm sounds are set on devices
        // without telephony as well.
        if (isPhoneCapable() || type != 1) {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_ITEM", audioitem);
            intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
            return;
        } else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * statusText is updated even when the title view is missing, so a later lookup and the saved
     * state still carry the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looked up lazily; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Reads the seek bar again on each call, since onStop clears it. With this playlist playing it
     * copies duration, position and title from the service and wires user seeking. Otherwise it
     * disables the bar, shows zeros and the no-track title, stops blinking and repaints the list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the service's duration, so progress and seekTo use the
                    // same units as getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current one only when none is shown yet or it
                    // reads no-track, which keeps error text on screen.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int j = audioService.getPosition();
                    String s1;
                    // -1 from the service means unknown, shown as 0:00; the same rule holds for
                    // the duration below.
                    if (j != -1) {
                        seekBar.setProgress(j);
                        s1 = TimeFormatter.format(j);
                    } else {
                        seekBar.setProgress(0);
                        s1 = "0:00";
                    }
                    setCurrentTime(s1);
                    int k = audioService.getDuration();
                    if (k != -1) {
                        s1 = TimeFormatter.format(k);
                    } else {
                        s1 = "0:00";
                    }
                    setTotalTime(s1);
                    // Starts the one-second updates only while playing; paused or stopped tracks
                    // keep a static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags act. The service seeks only when it still plays this playlist,
                // while the time label follows the drag either way.
                SeekBar.OnSeekBarChangeListener seekbarchangelistener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(seekbarchangelistener);

                // The buttons follow the service's actual playing state here and not the broadcast
                // that triggered the call.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is assumed set; this repaint clears every row's play marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Row clicks with a negative position are ignored; anything else plays that row.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id carries the track index and the group id carries the action, which
     * onContextItemSelected decodes. Group 6 is info, 1 ringtone, 2 notification, 3 alarm and 4
     * share. An invalid index adds nothing at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that report a phone type.
            if (showRingtoneOption && isPhoneCapable()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio519139_activity_title);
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

    /**
     * Passes this activity and "material" to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 for standard means no toolbar colour: the control bar background stays as it is. vibrant
     * is handed on and resolved from the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int standard, int vibrant) {
        if (standard != -1) {
            toolbarColor = standard;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrant);
    }

    /**
     * Share is forced into the action bar with its icon, or removed. The refresh item is kept only
     * when needRefresh, and a spinner requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The item id is the track index, -1 being left to super. Groups 1 to 4 and 6 come from
     * onCreateContextMenu; groups 11 to 19 play, download, cancel, pause, stop, restart or delete
     * a track. Unknown groups also go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneOption) {
                    // Ringtone setting needs two grants. Without write-settings (API 23+), the
                    // user is sent to the settings screen and onActivityResult with code 50
                    // continues to the storage permission step; with it, the storage step starts
                    // now.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String nowPlaying = buildNowPlayingText(item1);
                            // A zero length would need the listening_to string to produce empty
                            // text; the fallback shares the app name instead.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, brandIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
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
            // Stores the item and shows progress dialog 3; onPrepareDialog starts the metadata
            // fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play: a play intent for the service carrying index, playlist id,
            // manager action prefix, title and a pending intent that reloads the playlist file is
            // wrapped in a PendingIntent and handed to the download.
            case 11:
                if (playlist != null) {
                    AudioItem target = playlist.getItem(index);
                    if (target != null && target.isDownloadable() && !target.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, so a later one
                        // does not replace an earlier one.
                        int requestId = IdGenerator.next();

                        Playlist targetPlaylist = playlist;
                        String title = target.title;

                        // Intent that plays this item once the download has started
                        Intent playIntent = new Intent("com.mivorio.dev546104.app957956.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_MANAGER_PREFIX", Audio519139_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app957956.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio519139_PlaylistManager.createLoadIntent(this, "Audio519139_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay set and the pending play intent starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(target.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", target.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without auto-play: direct call when the cache service is bound,
            // otherwise a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadDefault(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (group 17) only act when the chosen row is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart: the current playing track seeks to 0 and its stored progress is reset. Any
            // other track only has its stored progress reset, which needs the cache service. The
            // list is repainted only when something was reset.
            case 18:
                boolean progressReset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        }
                        progressReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemKey(index), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(item1.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Shows a dialog explaining the write-settings request. OK opens the system screen for this
     * package with request code 50. Cancel or dismissal clears the pending codes, ending the
     * ringtone flow.
     */
    private void requestWriteSettingsPermission(int request, int result) {
        pendingRequestCode = request;
        pendingResultCode = result;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev546104.app957956"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingResultCode = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingResultCode = -1;
                }
            }
        );
    }

    /**
     * The banner is loaded into the content ad layout after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Derives colours and tints the controls. vibrantColor -1 means none was supplied: the toolbar
     * theme's colour is used when the theme attribute resolves, otherwise normalColor keeps its
     * previous value. activeColor is the theme's tint of normalColor, or normalColor itself
     * without a theme.
     */
    private void applyThemeColors(int vibrantColor) {
        if (vibrantColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                vibrantColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeId));
                normalColor = vibrantColor;
            }
        } else {
            normalColor = vibrantColor;
        }
        activeColor = normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            activeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }

        TextView currTimeView = (TextView) findViewById(R.id.time_current);
        if (currTimeView != null) {
            currTimeView.setTextColor(normalColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        // Only the shuffle and repeat indicators get activeColor; everything else uses
        // normalColor.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = ((TextView) findViewById(R.id.time_total));
        if (totalView != null) {
            totalView.setTextColor(normalColor);
        }
    }

    /**
     * Code 50 is the return from the write-settings screen. With the grant in place and a request
     * pending, the storage permission step follows; without the grant the pending codes are
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingResultCode != -1) {
                    requestStoragePermission(pendingRequestCode, pendingResultCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingResultCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 map to ringtone types 1, 2 and 4 and use the stored track index; other codes go
     * to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A denied or empty result is dropped silently, and the
                // pending codes are always cleared below.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingResultCode, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingResultCode, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingResultCode, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those handed to super.
        pendingRequestCode = -1;
        pendingResultCode = -1;
    }

    /**
     * Saves the list position and, through it, the playlist's state and current index each time
     * the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Dialog 2 shows title and the artist, album, year, stream and description sections. Dialog 3
     * is the progress dialog, and preparing it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        // Dialog 2 is the track info view and is refilled from the trackInfo* fields on every
        // show. Each section is hidden when its text is empty.
        if (i == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTv != null) {
                    String title = null;
                    // An empty title falls back to the track-has-no-title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTv.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is posted so it applies after the text has been
                        // laid out; it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (i == 3) {
            // With no pending item, as after a cancel, dialog 3 is removed through the handler
            // further down.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata; local files and assets read tags instead.
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch failed skips the network and shows basic info at
                    // once.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Listener() {
                            @Override
                            public void onMetadataFetched(TrackInfo2 info, Exception error) {
                                // Only a failure records the uri; the info dialog is shown either
                                // way, with whatever info arrived.
                                if (error != null) lastHtml = item.uri;
                                showTrackInfo(item, info);
                            }
                        });
                        loadTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        // Basic info: title and description only.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                    return;
                }
                pendingItem = item;
                FileMetadataTask.Listener callback = new FileMetadataTask.Listener() {
                    @Override
                    public void onTagsRead(final TrackTags tags, Exception error) {
                        // Null tags fall back to basic info through showTrackInfo.
                        if (tags == null) {
                            showTrackInfo(item, TrackInfo2.empty());
                            return;
                        }
                        // The file's tags fill artist, album and year, which fillTrackInfo blanks.
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio519139.this.removeDialog(3);
                                    fillTrackInfo(item, TrackInfo2.empty());
                                    trackInfoArtist = tags.artist;
                                    trackInfoAlbum = tags.album;
                                    trackInfoYear = tags.year;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened through AssetManager and read by AssetInfoTask; other items go
                // to FileMetadataTask by uri.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    loadTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio519139.this.removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                FileMetadataTask task = new FileMetadataTask(callback);
                loadTask = task;
                task.execute(new String[] { item.uri });
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes: any shuffle mode other than
     * SEQUENTIAL checks "on", and repeat maps OFF, ONE_TRACK and ALL_TRACKS to off, single and
     * all.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        if (menuitem != null) {
            SubMenu submenu2 = menuitem.getSubMenu();
            if (submenu2 != null) {
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                int group = shufflemode != Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem item = submenu2.findItem(group);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatmenu = menu.findItem(R.id.repeat_mode);
        if (repeatmenu != null) {
            SubMenu submenu1 = repeatmenu.getSubMenu();
            if (submenu1 != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                if (repeatmode == Playlist.RepeatMode.ONE_TRACK) {
                    id = R.id.repeat_mode_single;
                } else if (repeatmode == Playlist.RepeatMode.ALL_TRACKS) {
                    id = R.id.repeat_mode_all;
                }

                MenuItem item = submenu1.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled decides whether super also sees the item. The shuffle cases leave it false, and
     * repeat cases count only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The position is saved before expanding, so the rebuilt list scrolls back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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

            case R.id.share:
                String text = "";
                // With a track in the service, the share text is the service's now-playing text
                // (skipped when it reads no-track), followed by a space and the uri for remote
                // items.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[] {
                            nowPlaying
                        });
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text = (new StringBuilder()).append(text).append(" ").toString();
                        }
                        text = (new StringBuilder()).append(text).append(item.uri).toString();
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item supplies the text
                    // through buildNowPlayingText.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the listening_to string with the app name.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppColors.getAppName(this, brandIndex)) : text;
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is reported as handled even without a service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Transport and indicator clicks. Play hands the list to the service and plays the current
     * index. Prev and next go through the service when it plays this list, otherwise they only
     * move the local index and repaint.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist index 0 is sent.
                    int trackIdx = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", trackIdx);
                    intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Without a service playing this list the buttons only move the highlighted
                    // track; nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                if (mode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } else if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * For manager-backed lists, the manager's stored status decides: EXPANDED expands again and
     * SAVED reloads the saved file with that maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio519139_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(0x5265c00L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState) {
        super.onRestoreInstanceState(instanceState);
    }

    /**
     * Flags that this instance is being retained for a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the refresh flags and the title so onCreate can restore them.
     * The scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key has to match the one read in onCreate.
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the service once with a START intent, and registers the three
     * receivers on the local broadcast manager. updateSeekBar shows the stopped look until the
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so a bind already issued by playTrack or an earlier onStart is
        // not repeated.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app957956.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter stateFilter;
        // Each receiver is created and registered only when onStop has cleared it, so no receiver
        // is registered twice.
        if (audioReceiver == null) {
            stateFilter = new IntentFilter("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED");
            stateFilter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            stateFilter.addAction("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev546104.app957956.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
        }
        if (ringtoneReceiver == null) {
            stateFilter = new IntentFilter(RINGTONE_SET_ACTION);
            stateFilter.addAction(ERROR_ACTION);
            stateFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistfilter = new IntentFilter("com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistfilter.addAction("com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistfilter.addAction("com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistfilter.addAction("com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistfilter.addAction("com.mivorio.dev546104.app957956.Audio519139.PlaylistManager.broadcast.ERROR");
            playlistfilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistfilter);
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A manager-backed list is saved on stop unless the manager is still saving or expanding.
        if (playlistExpandable && !Audio519139_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) interrupts the cache scan, and the loop stops at its next isCancelled
        // check.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // Unbinding keeps audioService set; serviceBound and serviceBinding are cleared so onStart
        // binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // View references are dropped so the next update looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the broadcast manager, control bar, list and restored dialog state, then starts the
     * playlist load, using the manager for expandable playlists and the resource arrays otherwise.
     * Theme colours are applied last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio519139_activity_title);
        // The control layout is inflated into the stub, and the stub is hidden when inflation
        // yields no view.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id. If inflation yields nothing, the stub is
            // hidden.
            viewstub.setInflatedId(View.NO_ID);
            View view = viewstub.inflate();
            if (view == null) {
                viewstub.setVisibility(View.GONE);
            }
        }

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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton mShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (mShuffleButton != null) {
            mShuffleButton.setOnClickListener(this);
        }
        ImageButton mRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (mRepeatButton != null) {
            mRepeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only once per instance.
        if (brandIndex == -1) {
            brandIndex = AppColors.getAppIconRes(this);
        }
        // True when the info dialog was showing or a fetch was pending; the playlist load then
        // uses age 0 instead of the longer age.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item also counts as restoring track info, so its fetch can resume when
            // dialog 3 is prepared.
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play is read from the intent each time the activity is created.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading, no second load starts. A fresh start only
        // recomputes the flags, and a running expansion shows the spinner.
        if (!Audio519139_PlaylistManager.isLoading(this)) {
            // Expandable lists go through the manager, which answers through
            // PlaylistManagerReceiver. Others are built here from the resource arrays and shown at
            // once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio519139_track_types, R.array.Audio519139_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long age;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    age = 0x5265c00L;
                } else {
                    age = 0L;
                }

                loadPlaylist(age);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio519139/playlist_3";
                Playlist.PlaylistExpander expander1 = expander.fromResources(this, R.array.Audio519139_track_files, R.array.Audio519139_track_titles, R.array.Audio519139_track_descriptions, R.array.Audio519139_track_types);
                expander1.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander1.shuffleMode = getShuffleMode();
                expander1.repeatMode = getRepeatMode();
                expander1.ownerClassName = getClass().getName();
                playlist = expander1.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio519139_track_types, R.array.Audio519139_track_files);
            }
            if (Audio519139_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the window service name, cast to WindowManager to read the current rotation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the fetch and removes it.
     * Dialog 2 inflates the info layout into trackInfoView and clears showingTrackInfo on OK or
     * cancel. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        Dialog dialog = null;
        if (i != 2) {
            if (i == 3) {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } else {
                dialog = super.onCreateDialog(i);
            }
            return dialog;
        }

        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
            }

        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
            }

        }).create();

        return dialog;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any info fetch, stops blinking and drops the service reference before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
