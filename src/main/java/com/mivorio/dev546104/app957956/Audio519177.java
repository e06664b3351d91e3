/*
 * Shows a playlist of audio tracks, drives a bound playback service from it, and keeps the seek
 * bar, time labels, track title and play/pause buttons in step with that service. onCreate either
 * builds the playlist directly from resource arrays or asks the playlist manager service to load
 * or expand it, and the results come back through PlaylistManagerReceiver. onStart binds the
 * player service and registers three local broadcast receivers, and onStop undoes both. When the
 * service connects, playerConnection reconciles the activity's playlist with the service's and may
 * start a pending autoplay track. Shuffle and repeat modes are kept in a shared preferences file
 * and pushed to both playlists. Context-menu actions send intents to the player, cache and
 * ringtone services, with a permission round trip for ringtones through pendingSoundType and
 * pendingPosition.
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

public class Audio519177 extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    private static boolean defaultFlag = true;
    /**
     * Last text passed to setTrackTitle. refreshPlaybackUi and the broadcast receiver compare it
     * with the no_track string to decide whether the title may be replaced, and it is saved and
     * restored across recreation.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop; playTrack checks it to choose between binding and refreshing.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bindService call has been made, so that onStart does not issue a second bind
     * before the first connects; it is cleared only in onStop, and only when the service was
     * bound.
     */
    private boolean bindPending = false;
    /**
     * True when the track resources need expanding by the playlist manager service; it decides
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts playback from track 0; both
     * places clear it once acted on, and onCreate resets it to false.
     */
    private boolean reloadPending;
    /**
     * Refresh menu item, null until onCreateOptionsMenu runs or when the menu drops the refresh
     * entry; the spinner helpers fall back to startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * start the spinner once the item is available; it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) should be shown with the track* fields; the dialog's
     * OK and cancel handlers clear it, and onCreate uses it to force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private AudioCacheController trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private boolean retainingConfig;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    /**
     * Toggled by blinker on every tick; it drives the visibility of the current-time label, not
     * the title.
     */
    private boolean titleBlinkOn = false;
    private final Handler handler = new Handler();
    private Toast toast = null;
    /**
     * Tint for the play and pause buttons, the title and the time labels, and for active shuffle
     * or repeat indicators; applyToolbarColors at the end of onCreate replaces this starting
     * value.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for inactive indicators; applyToolbarColors derives it from primaryColor through the
     * toolbar theme.
     */
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * These feature switches decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; shareActionEnabled instead controls the share item in
     * the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Icon resource used to look up the app name for fallback share text; -1 means it has not been
     * resolved yet, and onCreate resolves it once.
     */
    int appIconRes = -1;
    private int lastRotation = -1;
    /**
     * Sound type 1 to 3 (ringtone, notification, alarm) kept while a permission request is
     * outstanding; -1 means none is pending.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist position paired with pendingSoundType; it is reset to -1 together with it on every
     * exit path of the permission flow.
     */
    private int pendingPosition = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * consumed once, either by refreshList or on service connection.
     */
    private int autoPlayTrack = -1;
    private View infoView;
    /**
     * Vertical scroll of the track info dialog, saved in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; a new info fetch resets it to 0.
     */
    int infoScrollY;
    /**
     * The six track* strings fill the sections of the track info dialog; empty or null values hide
     * the matching heading, divider and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched, non-null only while a fetch is pending; it is saved as a
     * parcelable so that showDialog(3) after recreation restarts the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * Running metadata task, cancelled by the progress dialog's cancel handler and in onDestroy,
     * and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata fetch reported an error; isNewTrackInfo uses it to
     * skip refetching that stream. It is volatile because the fetch listener writes it.
     */
    volatile String lastBadHtml;

    /**
     * Gets the service instance through the binder's serviceRef and brings the activity and
     * service playlists into agreement before any pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may give null, so every later step checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refresh runs before the blink check below, because refreshPlaybackUi may call
            // stopBlinking when the service is not on this playlist.
            refreshPlaybackUi();

            // A service already paused on this playlist gets the current-time label blinking
            // straight away, because no STATE_CHANGED broadcast will arrive to start it.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Ensure service playlist is set, reloaded on autoPlay
                Playlist svcPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced with this activity's. A
                // matching one is adopted instead, so both sides share one Playlist instance and
                // the adapter shows the service's current index. A service playing some other
                // playlist is left alone.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // No playlist, playlist is new
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(svcPlaylist)) {
                    // Service playlist still matches, so use it
                    playlist = svcPlaylist;

                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);

                    // recyclerView is set in onCreate before binding can happen, so it is not
                    // null-checked here.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // An explicit autoplay index takes precedence over reloadPending; both are
                // consumed so that a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    // Play track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    // Start playback from beginning
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // Indicators are refreshed after the reconciliation because getShuffleMode and
            // getRepeatMode fall back to the playlist or the service when no stored mode is
            // available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so the null checks
            // elsewhere do not detect a lost connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // On connection the cache service is pointed at its working file, and the entries in
            // the activity-specific file are merged into it.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio519177_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The track info loader is dropped along with the connection.
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the current-time label; titleBlinkOn starts false, so the first tick hides
     * it and the second shows it again. stopBlinking restores visibility.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ?
                        View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * While the service is playing, moves the seek bar and current-time label to the service
     * position and reposts itself every 1000 ms; once the service is no longer playing the chain
     * ends until refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The service reports -1 when it has no position; the label then shows 0:00
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Background pass that brings the cache service's per-item flags and states into line with the
     * files on disk and with what the service is playing. owner must be set before execute. A true
     * result makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio519177 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // Both settings are read once per pass so every item is judged against the same
                // values.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // ours tells whether the service is on this playlist; when it is not, currItem
                    // is a placeholder, and curr does not matter because both uses of curr also
                    // test ours.
                    boolean ours = owner.playlist.matches(owner.audioService.getPlaylist());
                    AudioItem currItem = ours ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = owner.playlist.size();
                    // The loop also checks isCancelled so that onStop's cancel(true) ends a long
                    // playlist scan early.
                    for (int ii = 0; ii < count && !isCancelled(); ii++) {
                        AudioItem item = owner.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;

                            boolean curr = item.matches(currItem);
                            if (owner.cacheService.isDownloaded(uri)) {
                                // Already cached, let's see if there have been
                                // any changes
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Pinned items keep their cache state; only the flag is cleared,
                                // when caching is off or the file has vanished, and they are left
                                // unchanged otherwise.
                                if (cacheItem.persistent) {
                                    // Pinned item
                                    boolean flag = cacheEnabled && Audio519177.isCachedFile(owner, cacheItem.fileName);
                                    if (!flag) {
                                        // Clear flag only
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded item
                                    boolean flag = cacheEnabled && Audio519177.isCachedFile(owner, cacheItem.fileName);
                                    if (!flag) {
                                        // Clear flag and status
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        // Set flag only
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download is resumed only when auto-download is enabled
                                // and the item can be downloaded and is not a live stream.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Resume download!
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.downloadDefault(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!ours || !curr)) {
                                    // Stop playing even though it says it is
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player state; a stopped player leaves its status untouched.
                            if (ours && curr) {
                                // Current playlist
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        // Streaming item
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        // Playing item
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    // Paused from playing
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    final int count = owner.playlist.size();
                    for (int ii = 0; ii < count && !isCancelled(); ii++) {
                        AudioItem item = owner.playlist.getItem(ii);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isDownloaded(uri)) {
                                // Already cached, let's see if there have been
                                // any changes
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                if (cacheItem.persistent) {
                                    // Pinned item
                                    boolean flag = cacheEnabled && Audio519177.isCachedFile(owner, cacheItem.fileName);
                                    if (!flag) {
                                        // Clear flag only
                                        owner.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded item
                                    boolean flag = cacheEnabled && Audio519177.isCachedFile(owner, cacheItem.fileName);
                                    if (!flag) {
                                        // Clear flag and status
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        // Set flag only
                                        owner.cacheService.setItemFlag(uri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService svc = owner.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The adapter is redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && (owner.recyclerView != null)) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playing flag is forced to false when the service is on another playlist, so this screen
     * offers play for its own list. When both buttons exist, exactly one is visible. Views are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the first fully visible row in the activity's own preferences; NO_POSITION (an empty
     * list, or no row fully visible) is stored as 0. The player state name and current track are
     * stored with it, and commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Save index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Builds share text from title, album, artist and year, wrapped in the listening_to string.
     * For example, title "Song", album "A", year "1999" and no artist give "Song (A, 1999)", and a
     * remote item then gets " " plus its URI. With no title the URI alone is used, and with
     * neither the inner text is empty.
     */
    private String formatTrackText(AudioItem item) {
        String text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            text = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            text = item.uri;
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE disables the
     * ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; it is separate from the
     * getPreferences store used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app957956.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to OFF when the key is absent; null comes back only when no preferences object is
     * available. The stored name must match a RepeatMode constant, or valueOf throws.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * A stored mode wins; the playlist, the service and OFF are consulted in that order only when
     * loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, persists
     * the name, and shows a toast only for a non-empty message; the options menu passes null to
     * stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Same lookup as loadRepeatMode, with SEQUENTIAL as the default for an absent key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Sets the mode on both playlists. The local playlist is reshuffled on SHUFFLE. The service's
     * copy is reshuffled only when hasSameOrder says the two orders differ, so a shared instance
     * or one already in the same order keeps the order just produced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Explicitly ask for shuffle
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE)) {
                if ((playlist == null) || !svcPlaylist.hasSameOrder(playlist)) {
                    // Explicitly ask for shuffle
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary tint. ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS keeps the plain icon; both use the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; the other modes reset the
     * drawable and use the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so rapid shuffle or repeat taps replace the message instead of
     * queuing one toast per tap.
     */
    private void showToast(String msg) {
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

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position. Pending autoplay or reload starts playback only when the service is
     * stopped, or paused on a different playlist, so active playback is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio519177));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Ensure service playlist is set, reloaded on autoPlay
            if ((autoPlayTrack >= 0)) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    // Song loaded or paused playing another playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending reload this returns before reloadPending is cleared; with one,
                // the flag is cleared even if playback was not started.
                if (!reloadPending) {
                    return;
                }
                boolean same = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    // Start playback of new playlist from beginning
                    playTrack(0);
                }
            }
            reloadPending = false;
        }
    }

    /**
     * Compares the playlist through matches(), which playerConnection and updateServicePlaylist
     * also use to pair lists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Write-settings access is a runtime grant only from API 23 (M); older versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Maps the RingtoneManager type constants to labels used in error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and telephony for the ringtone type. Only then does it hand the item, playlist
     * folder and type to SetRingtoneService; each failed check shows its own toast.
     */
    private void setRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * pendingSoundType holds the sound type (1 to 3) and pendingPosition holds the track
     * position until the settings screen returns with request code 50. Declining or cancelling
     * resets both to -1.
     */
    private void requestWriteSettings(int type, int position) {
        pendingSoundType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app, and
                                // request code 50 is the value onActivityResult waits for.
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app957956"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                pendingSoundType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * The sound type 1 to 3 doubles as the permission request code so that
     * onRequestPermissionsResult can map the answer back to a RingtoneManager type. The pending
     * fields are filled first because the dialog and permission callbacks read them.
     */
    private void requestSetSound(int type, int position) {
        pendingSoundType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingSoundType is used as the request code here
                                        // because the listener runs later and only has the fields.
                                        ActivityCompat.requestPermissions(Audio519177.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                        break;
                                    default:
                                        pendingSoundType = -1;
                                        pendingPosition = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingSoundType = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // The permission is already held, so the type code is mapped to a RingtoneManager
            // constant right away: 1 is ringtone, 2 notification and 3 alarm. Any other code does
            // nothing.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Codes 1 to 3 match the request codes from requestSetSound; a grant runs setRingtone with the
     * saved position, and a denial does nothing. The pending fields are cleared after every
     * result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingPosition = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. If access was granted, the saved
     * request is retried through requestSetSound, which may still ask for storage permission; for
     * example, type 2 at position 5 resumes as requestSetSound(2, 5). Otherwise the pending state
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingPosition != -1) {
                    requestSetSound(pendingSoundType, pendingPosition);
                }
            } else {
                pendingSoundType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Selects the index on the local playlist, reads the item from the adapter, hands the playlist
     * to the service and sends a play intent carrying the index. startService keeps playback alive
     * beyond the binding. recyclerView must already be set.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Select track
            playlist.setCurrentIndex(index);
        }
        // Get current track
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // Check for service instance
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", index);

            // Get service started
            startService(playIntent);
            // Clearing titleView makes refreshPlaybackUi take the service's now-playing text,
            // because its title check treats a null view as stale.
            titleView = null;
            // Binding happens here only when no connection exists yet; otherwise the bound service
            // just needs the UI refreshed.
            if (!serviceBound) {
                // Start service binding if not already
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Refresh bound service UI
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Gives the service a freshly loaded or expanded playlist while keeping its place. When the
     * service's list is not the activity's current one but matches dstPlaylist, the current track
     * is carried across, and the player state is always copied to the new list.
     */
    private void updateServicePlaylist(Playlist dstPlaylist) {
        if ((audioService != null) && (dstPlaylist != null)) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    // A service playing some unrelated playlist keeps it; this return skips both
                    // the index transfer and setPlaylist.
                    if (!svcPlaylist.matches(dstPlaylist)) {
                        return;
                    }
                    // Was this current track?
                    int originalIndex = svcPlaylist.getCurrentIndex();
                    // Make sure index is valid
                    if ((originalIndex == -1) || !AudioItem.areSame(svcPlaylist.getItem(originalIndex),
                            audioService.getCurrentItem())) {
                        // No, we need to find old track in new playlist
                        AudioItem cur = audioService.getCurrentItem();
                        if (cur != null) {
                            originalIndex = dstPlaylist.indexOf(cur);
                            // Falls back to matching by URI when object lookup fails, for example
                            // when the reloaded list holds new item instances.
                            if (originalIndex == -1) {
                                // Lookup by key instead
                                originalIndex = dstPlaylist.indexOfUri(cur.uri);
                            }
                        } else {
                            originalIndex = -1;
                        }
                    }
                    // An item not found leaves -1, which fails isValidIndex, so dstPlaylist keeps
                    // its own current index.
                    if (dstPlaylist.isValidIndex(originalIndex)) {
                        dstPlaylist.setCurrentIndex(originalIndex);
                    }
                }
                dstPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(dstPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Rebinds the seek bar and time labels to the service. When the service is missing or on
     * another playlist, everything is reset to 0:00 and "no track" and the clock stops blinking.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                // No service, or not our playlist, disable seekBar and reset
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // Refresh from bound service
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                // Service started
                seekBar.setMax(audioService.getDuration());
                // The title is replaced from the service only when the view was dropped, no status
                // is recorded, or the status is no_track, so an error or cleared message set by a
                // broadcast stays visible.
                if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int rawCurPos = audioService.getPosition();
                String curPos = "0:00";
                if (rawCurPos != -1) {
                    seekBar.setProgress(rawCurPos);
                    curPos = TimeFormatter.format(rawCurPos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(curPos);
                int rawTotalTime = audioService.getDuration();
                String duration = "0:00";
                if (rawTotalTime != -1) {
                    duration = TimeFormatter.format(rawTotalTime);
                }
                setTotalTimeText(duration);
                // Restarts the once-per-second updater, which stops by itself after playback ends.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Not started yet, initialize
                seekBar.setProgress(0);
            }

            // The listener is reinstalled on every refresh. Only user drags act: they seek the
            // service when it plays this playlist, but the time label follows the thumb either
            // way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && (audioService != null)) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * A cached file counts only when the cache service is connected, the name is non-empty and the
     * resolved file exists on disk.
     */
    private static boolean isCachedFile(Audio519177 owner, String path) {
        // Downloaded, existing file
        return (owner.cacheService != null) && (path != null) && (path.length() > 0)
                && new File(owner.cacheService.getItemPath(path)).exists();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row position, which onContextItemSelected reads back. The ringtone
     * entry needs telephony as well as its feature switch.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play resumes at the playlist's current index, or at 0 without a playlist, after
            // giving the service this playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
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
                // When the service is on this playlist, prev and next go to the service. Otherwise
                // they only move the local selection and redraw the list.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, taking the current
                // mode from preferences first.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast at each step.
                switch (getRepeatMode()) {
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

    /**
     * The item id is the playlist position and the group id picks the action. Groups 1 to 4 and 6
     * match the entries added in onCreateContextMenu, and groups 11 to 19 cover playback and cache
     * actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();

        // An id of -1 carries no position, so such items go to the base class.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // Groups 1 to 3 go through the write-settings check first, since changing a system sound
        // needs it on API 23 and above, and then through the storage permission check.
        switch (menuItem.getGroupId()) {
            case 1:
                // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    // Called from context menu
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String msgBody = formatTrackText(item);
                            // Falls back to the app name when the formatted text is empty.
                            if (msgBody.length() == 0) {
                                msgBody = getString(R.string.listening_to, AppColors.getAppName(this, appIconRes));
                            }
                            // Build and show share dialog
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads the item and asks the cache service to fire a play intent when
            // done. That intent carries the track index, the playlist id and a pending load intent
            // so that the service can reload this playlist file itself.
            case 11:
                // Play
                if ((playlist != null)) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents with the same code and an equal intent are reused and
                        // their extras are not compared.
                        int pendingIntentRequest = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent =
                                new Intent("com.mivorio.dev546104.app957956.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio519177_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app957956.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio519177_PlaylistManager.createLoadIntent(this, "Audio519177_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, pendingIntentRequest, playIntent, 0);

                        // Uses the bound cache service directly when present and otherwise starts
                        // it with a DOWNLOAD intent carrying the same autoplay pending intent.
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 queues a plain download with no autoplay, but only for downloadable,
            // non-live items.
            case 12:
                // Download
                if ((playlist != null)) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        Intent cacheIntent;
                        if (cacheService != null) {
                            cacheService.downloadDefault(item.uri);
                        } else {
                            cacheIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Group 13 cancelling needs the bound cache service; without it nothing happens.
            case 13:
                // Cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Groups 14 and 15 fall through to the same playTrack call.
            case 14:
                // Play for real
            case 15:
                // Play from beginning
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop apply only when the row is the service's current track on this
            // playlist; other rows are ignored.
            case 16:
                // Pause
                if (((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);

                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop
                if (((audioService != null) && (playlist != null) &&
                        playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);

                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Group 18 clears the stored progress for the item's key. If the row is the service's
            // current track, it also seeks the player to 0. The list is redrawn only when
            // something changed.
            case 18:
                // Play from beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemKey(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // default sits before case 6, and case 6 is last, so it needs no break and ends at
            // return true.
            default:
                return super.onContextItemSelected(menuItem);
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // this field to start the fetch.
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
        }

        return true;
    }

    /**
     * Stops the blinking of the paused state, only when the time view exists, and leaves the view
     * visible.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so later no_track comparisons
     * still see the intended text.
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
     * Turns player service broadcasts into UI updates; any broadcast arriving while the service
     * plays a different playlist is dropped before the action is checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Not the same playlist, just ignore
                return;
            }

            if ("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and resets the position, since a new track
                    // is starting.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and clock and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        // Ensure reset
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the progress updater, then
                    // forces the pause button visible and stops any blinking.
                    case Playing:
                        refreshPlaybackUi();
                        // Ensure playing
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the clock blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so that rows reflect the playing or
                // paused track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev546104.app957956.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. A non-empty one arriving while the
                // player is stopped blanks the title instead, unless the title already shows
                // no_track.
                if ((msg == null) || (msg.length() == 0)) {
                    msg = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    // Stopped, so just clear the string
                    msg = "";
                }
                setTrackTitle(msg);
            } else if (!"com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app957956.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app957956.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager service: it adopts a loaded or expanded playlist, starts
     * expansion when no saved playlist could be loaded, and stops the refresh spinner when
     * expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since the match must be against the list
                // the service was given earlier.
                boolean ourServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                // Just loaded, so preserve original repeat and shuffle
                // settings
                Playlist.RepeatMode srcRepeatMode = Audio519177.this.getRepeatMode();
                Playlist.ShuffleMode srcShuffleMode = Audio519177.this.getShuffleMode();
                Playlist newPlaylist = Audio519177_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Preserve original repeat and shuffle settings
                    playlist.repeatMode = srcRepeatMode;
                    playlist.shuffleMode = srcShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(Audio519177.this.getShuffleMode());
                    updateRepeatIndicator(Audio519177.this.getRepeatMode());
                    // The freshly loaded list is written back through the manager after the
                    // service has been updated.
                    savePlaylist();
                    if (ourServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    // As on service connection, a paused service needs blinking restarted, because
                    // the refresh stops it.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expansion
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded path mirrors the loaded one but does not save here; the expand
                // request asked the manager to save after expanding.
                boolean ourServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                // Just expanded, so preserve original repeat and shuffle
                // settings
                Playlist.RepeatMode srcRepeatMode = Audio519177.this.getRepeatMode();
                Playlist.ShuffleMode srcShuffleMode = Audio519177.this.getShuffleMode();
                Playlist newPlaylist = Audio519177_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Preserve original repeat and shuffle settings
                    playlist.repeatMode = srcRepeatMode;
                    playlist.shuffleMode = srcShuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(Audio519177.this.getShuffleMode());
                    updateRepeatIndicator(Audio519177.this.getRepeatMode());
                    if (ourServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Done, so stop refresh
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error stops the spinner; other statuses are ignored.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // We were trying to expand
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio519177_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Keeps the pending fetch item, the failed-stream URI, the dialog state, every track info
     * field and the menu flags. The info dialog's scroll offset is read from the live view only
     * when it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
     * other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries count as handled only when a playlist exists; otherwise they fall through to
     * the base class. Shuffle entries never set handled, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                handled = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                handled = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                handled = true;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text comes from the service's now-playing text plus the remote URI, or
            // else from the playlist's current item, and finally from the app name when both are
            // empty.
            case R.id.share: {
                // Called from options menu
                String msgBody = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        msgBody = getString(R.string.listening_to, title);
                    }
                    AudioItem curr = audioService.getCurrentItem();
                    if ((curr != null) && (curr.isRemote())) {
                        if (msgBody.length() > 0) {
                            msgBody += " ";
                        }
                        msgBody += curr.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msgBody = formatTrackText(playlist.getCurrentItem());
                }
                if (msgBody.length() == 0) {
                    msgBody = getString(R.string.listening_to, AppColors.getAppName(this, appIconRes));
                }
                // Build and show share dialog
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msgBody);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Cancels any running fetch and stops the blinker so that no callbacks touch views after
     * destruction.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        blinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the music controls, wires the buttons and list, restores saved state, reads the
     * autoplay index, then obtains the playlist. It is loaded or expanded through the manager when
     * the tracks are expandable, built directly from resources otherwise, or left to an already
     * running manager job.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio519177_activity_title);

        // The stub's inflated id is cleared, so the inflated layout keeps its own root id;
        // onToolbarSwatchReady looks it up as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; -1 means unset.
        if (appIconRes == -1) {
            appIconRes = AppColors.getAppIconRes(this);
        }

        // Restore state
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;

        // When the manager is idle, the playlist is loaded now. When it is already loading or
        // expanding, the result will come through PlaylistManagerReceiver, and only the refresh
        // spinner needs restoring.
        if (!Audio519177_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist loader not loading, load now
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio519177_track_types,
                    R.array.Audio519177_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 × 60 × 60 × 1000, one day, the same age onRestart uses. It
                // drops to 0 when track info was showing or being fetched.
                long maxAge = 86400000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the stored modes and shown at once, so no manager broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio519177/playlist_9";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this,
                        R.array.Audio519177_track_files,
                        R.array.Audio519177_track_titles,
                        R.array.Audio519177_track_descriptions,
                        R.array.Audio519177_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // After recreation the saved flags are kept; only a first launch recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio519177_track_types,
                        R.array.Audio519177_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio519177_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the theme's toolbar colour until onToolbarSwatchReady supplies a real one.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, layout);
    }

    /**
     * Dialog 2 shows the collected track info, and both of its exits clear showingTrackInfo.
     * Dialog 3 is the indeterminate fetch progress; cancelling it cancels the task and removes the
     * dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Show track info
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

    /**
     * For dialog 2, each optional section's heading, divider and text are shown only when the
     * field is non-empty. For dialog 3, each prepare starts a fresh fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (infoView != null)) {
                    TextView tv;
                    View header;
                    View divider;
                    tv = (TextView) infoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing title shows a placeholder string rather than hiding the row.
                        if ((trackTitle == null) || (trackTitle.length() == 0)) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackTitle);
                        }
                    }
                    header = infoView.findViewById(R.id.artist_heading);
                    divider = infoView.findViewById(R.id.artist_line);
                    tv = (TextView) infoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = infoView.findViewById(R.id.album_heading);
                    divider = infoView.findViewById(R.id.album_line);
                    tv = (TextView) infoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = infoView.findViewById(R.id.year_heading);
                    divider = infoView.findViewById(R.id.year_line);
                    tv = (TextView) infoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = infoView.findViewById(R.id.shoutcast_heading);
                    divider = infoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = infoView.findViewById(R.id.description_heading);
                    divider = infoView.findViewById(R.id.description_line);
                    tv = (TextView) infoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a posted runnable, after the
                            // description has been laid out, so the offset can be reached.
                            final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Metadata fetch
                final AudioItem trackInfoItem = Audio519177.this.trackInfoItem;
                if (trackInfoItem != null) {
                    // Live streams fetch stream metadata unless this URI failed last time; in that
                    // case empty info is shown at once.
                    if (trackInfoItem.type.isLiveStream()) {
                        // Fetch metadata from stream
                        if (isNewTrackInfo(trackInfoItem.uri)) {
                            Audio519177.this.trackInfoItem = trackInfoItem;
                            MetadataFetchTask.Listener listener =
                                    new MetadataFetchTask.Listener() {
                                        @Override
                                        public final void onMetadataFetched(TrackInfo2 trackInfo, Exception error) {
                                            // The URI is recorded on error so the next request for
                                            // this stream skips the network fetch.
                                            if (error != null) lastBadHtml = trackInfoItem.uri;
                                            showTrackInfo(trackInfoItem, trackInfo);
                                        }
                                    };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackInfoItem.uri});
                        } else {
                            showTrackInfo(trackInfoItem, TrackInfo2.empty());
                        }
                    } else {
                        Audio519177.this.trackInfoItem = trackInfoItem;
                        FileMetadataTask.Listener listener =
                                new FileMetadataTask.Listener() {
                                    @Override
                                    public final void onTagsRead(TrackTags trackInfo, Exception error) {
                                        showFileTrackInfo(trackInfoItem, trackInfo);
                                    }
                                };
                        // Asset items open a file descriptor from the app's assets, with the path
                        // prefixed by the playlist folder when one is set. For example, folder
                        // "music" and URI "a.mp3" give "music/a.mp3".
                        if (trackInfoItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                // Resolve asset path relative to any assigned folder path.
                                String path = trackInfoItem.uri;
                                String folderPath = playlist != null ? playlist.folder : null;
                                if ((folderPath != null) && !"".equals(folderPath)) {
                                    // Concatenate path to folderPath
                                    path = folderPath + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                Audio519177.this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showFileTrackInfo(trackInfoItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            final FileMetadataTask task = new FileMetadataTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.action.LOAD", null, this, Audio519177_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519177_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The manager saves whatever playlist it holds as current, so that is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.action.SAVE", null, this, Audio519177_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519177_playlist.json");
        Audio519177_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the current modes and owner class, then
     * sends the four resource array ids it expands from. The result is saved to the playlist file
     * after expanding, and the spinner starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio519177_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio519177/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio519177_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio519177_track_files);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio519177_track_titles);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio519177_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio519177_track_types);

        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519177_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with BIND_AUTO_CREATE without starting the service, so it stays alive only while
        // bound unless playback started it.
        if (!serviceBound && !bindPending) {
            // Start and bind
            bindPending = true;
            final Intent intent = new Intent("com.mivorio.dev546104.app957956.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only if onStop cleared them, so one start never
        // registers twice.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev546104.app957956.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.Audio519177.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes with whatever service reference survived onStop; the real refresh follows in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, in
        // which case it will save itself.
        if (playlistExpandable && !Audio519177_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only when connected; a bind still pending keeps bindPending set, so
        // onStart will not bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        // Cached views are dropped so the next refresh looks them up again and re-evaluates the
        // title.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save current list position
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the manager's stored status decides the reload: EXPANDED
        // re-expands from resources, SAVED reloads the file if it is under a day old, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio519177_PlaylistManager.readStatus(Audio519177.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 1 day
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Rejects null and the URI of the last failed stream fetch.
     */
    private boolean isNewTrackInfo(String url) {
        // Make sure we haven't already attempted to get this
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Clears the task and item at once so a later recreation does not restart the fetch, then
     * swaps the progress dialog for the info dialog on the handler.
     */
    private void showTrackInfo(final AudioItem trackInfoItem, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        Audio519177.this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // TrackInfo2.empty() is compared by reference, so only real results add the
                    // song title and stream statistics. For example, title "Station" with song
                    // "Tune" becomes "Station", two line separators, then "Tune".
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String line = System.getProperty("line.separator");
                        trackTitle = trackInfoItem.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackTitle += line + line + trackInfo.getSongTitle();
                        }
                        trackShoutcast = getString(trackInfo.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + line
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + line
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + line
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + line
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = trackInfoItem.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year stay blank for streams; the description comes from
                    // the playlist item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = trackInfoItem.description;

                    infoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewTrackInfo(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Tag values win over the playlist's title; a missing year shows blank.
     */
    private void showFileTrackInfo(final AudioItem trackInfoItem, final TrackTags trackInfo) {
        trackInfoTask = null;
        Audio519177.this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Null tags mean reading failed, so only the playlist's title and description
                    // are shown.
                    if (trackInfo != null) {
                        if ((trackInfo.title != null) && (trackInfo.title.length() > 0)) {
                            trackTitle = trackInfo.title;
                        } else {
                            trackTitle = trackInfoItem.title;
                        }

                        trackAlbum = trackInfo.album;
                        trackArtist = trackInfo.artist;
                        trackYear = trackInfo.year != null ? trackInfo.year : "";
                        trackShoutcast = "";
                    } else {
                        trackTitle = trackInfoItem.title;
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackShoutcast = "";
                    }
                    trackDescription = trackInfoItem.description;

                    infoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewTrackInfo(trackInfoItem.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned to the action bar with its icon when enabled and removed
        // otherwise.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Set icon to share
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove share
            menu.removeItem(R.id.share);
        }

        // Keeps the refresh entry only when needed, and starts a spinner requested before the menu
        // existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shows the progress action view when the refresh item exists, otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Start it when we can
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request, so a spinner asked for earlier will not appear later.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no toolbar colour is available; the controls keep their background, and the
        // text colour is still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * -1 takes the primary colour from the toolbar theme, keeping the current value if no theme
     * attribute resolves. The secondary colour is derived as a theme tint of the primary and tints
     * the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        ImageView playIv = (ImageView) findViewById(R.id.play);
        if (playIv != null) {
            playIv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIv = (ImageView) findViewById(R.id.pause);
        if (pauseIv != null) {
            pauseIv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleTv = (TextView) findViewById(R.id.track_title);
        if (titleTv != null) {
            titleTv.setTextColor(primaryColor);
        }
        TextView curTimeTv = (TextView) findViewById(R.id.time_current);
        if (curTimeTv != null) {
            curTimeTv.setTextColor(primaryColor);
        }
        final ImageView prevIv = (ImageView) findViewById(R.id.prev);
        if (prevIv != null) {
            prevIv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIv = (ImageView) findViewById(R.id.next);
        if (nextIv != null) {
            nextIv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIv != null) {
            shuffleIv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIv = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIv != null) {
            repeatIv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTv = (TextView) findViewById(R.id.time_total);
        if (timeTotalTv != null) {
            timeTotalTv.setTextColor(primaryColor);
        }
    }
}
