/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService by sending it
 * start-service intents for play, pause, stop, previous and next, while keeping the shuffle and
 * repeat modes in shared preferences. onCreate either builds the playlist from resource arrays or
 * asks Audio519144_PlaylistManager to load or expand a saved JSON list, and
 * PlaylistManagerReceiver swaps in the result when the manager broadcasts it. onStart binds the
 * player service and registers local broadcast receivers, and onStop undoes both;
 * AudioServiceReceiver updates the title, seek bar and buttons only while the service plays this
 * activity's playlist. Row context menus fetch track info into a dialog, share, set a track as a
 * system sound after permission checks, and run cache download actions.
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

/**
 * The activity listens for its own control button clicks and for the adapter's row clicks and
 * context menus, so PlaylistAdapter reports row positions straight back to onItemClick and
 * onCreateContextMenu.
 */
public class Audio519144 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means the icon resource has not been looked up yet; onCreate resolves it once, and the
     * share actions use it to name the app when there is no track text.
     */
    int appIconRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own list. It is replaced by loaded or expanded lists from the playlist
     * manager, and by the service's instance in onServiceConnected when the two match, so that
     * both sides then share one object.
     */
    private Playlist playlist;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves the list to JSON and whether onRestart reloads or re-expands it, and it
     * survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * The last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and the receivers compare it with the "no track" string to decide whether to
     * overwrite it.
     */
    private String statusText;
    /**
     * The running track-info task. The progress dialog's cancel listener and onDestroy cancel it;
     * the result listeners set it back to null when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. It must be set before the progress dialog is shown,
     * because onPrepareDialog reads it to choose and start the fetch. It is saved as a parcelable,
     * so a fetch that is under way when the activity is recreated is remembered.
     */
    AudioItem pendingItem;
    /**
     * The scroll offset of the info dialog's scroll view. onSaveInstanceState captures it from the
     * live view, and onPrepareDialog reapplies it. Each new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The track* strings hold what the info dialog shows. applyTrackInfo and the tag listener fill
     * them, and onPrepareDialog reads them. A null or empty field hides its heading, divider line
     * and text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The uri of the most recent stream whose metadata fetch failed. It is volatile, so a write
     * made by the fetch callback is seen by isNewUrl whichever thread runs each of them. It is
     * saved in instance state.
     */
    volatile String lastFailedUrl;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once it has captured the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only when it is
     * set, and both the dialog's OK and its cancel clear it.
     */
    boolean showingTrackInfo;
    private AudioCacheController cacheController;
    /**
     * When true, refreshAdapter or onServiceConnected starts track 0 if the player is idle or busy
     * with another list. Each of those paths clears it once it has acted.
     */
    private boolean resumePlayback;
    /**
     * onRetainCustomNonConfigurationInstance sets it to true and onPause sets it back to false.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshItem;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private SyncCacheTask syncTask;
    /**
     * -1 means no pending "set as sound" request. The code and row index are held here while
     * permission dialogs or the write-settings screen are open, so onActivityResult and
     * onRequestPermissionsResult can finish the request. They are reset to -1 afterwards.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * onStart refreshes this value from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * The show* flags decide which context menu and action bar entries appear.
     * onContextItemSelected checks them again before acting on a selection.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * serviceBinding marks a bind request in flight, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Flipped on each tick of the blink runnable, so the current-time view alternates between
     * shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Context menu group ids select the action. The item id of each entry is the row position, so
     * onContextItemSelected decodes the action from the group and the track from the id.
     */
    private static final int CONTEXT_MENU_RINGTONE_GROUP = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND_GROUP = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND_GROUP = 3;
    private static final int CONTEXT_MENU_SHARE_GROUP = 4;
    private static final int CONTEXT_MENU_TRACKINFO_GROUP = 6;
    /**
     * The three request codes have the same values as the PERMISSIONS_* codes below (1, 2, 3). A
     * storage permission request made with RINGTONE_REQUEST_CODE therefore lands in the
     * PERMISSIONS_RINGTONE_REQUEST_CODE case of onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;
    /**
     * Dialog ids are passed to showDialog and handled by onCreateDialog and onPrepareDialog. Id 2
     * is the info dialog and id 3 is the waiting dialog.
     */
    private static final int TRACKINFO_DIALOG_CODE = 2;
    private static final int TRACKINFO_PROGRESS_DIALOG_CODE = 3;
    private static final int PERMISSIONS_RINGTONE_REQUEST_CODE = 1;
    private static final int PERMISSIONS_NOTIFICATION_REQUEST_CODE = 2;
    private static final int PERMISSIONS_ALARM_REQUEST_CODE = 3;

    /**
     * The request code for the system write-settings screen. onActivityResult matches it to resume
     * a pending sound request.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;
    /**
     * The handler is created with the activity on the main thread, so runnables posted from the
     * fetch callbacks run on the UI thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    private static boolean enabled = true;

    /**
     * A single checker shared by all instances. isParentReachable uses it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The display rotation, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The track index taken from the "AutoPlayTrack" intent extra, where -1 means none. It is
     * consumed once, by refreshAdapter or by onServiceConnected, whichever finds both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Routes each control button by view id. Playback commands go to the service as
     * started-service intents; the bound service is needed only to read its action strings and
     * class.
     */
    @Override
    public void onClick(View v) {
        if(v == null) {
            return;
        }
        int id = v.getId();
        if(id == R.id.play) {
            if (audioService != null) {
                // The activity's playlist is handed to the service first, so the TRACK_INDEX sent
                // below refers to this list. The error count is also reset for a fresh attempt.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                // With no playlist, index 0 is sent.
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                Intent service = new Intent(audioService.getPlayAction(), null, Audio519144.this, audioService.getClass());
                service.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", trackIndex);
                service.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
                startService(service);

                getAudioEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, Audio519144.this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if(id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, Audio519144.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if(id == R.id.prev) {
            // When the service plays this playlist, the service itself moves to the previous
            // track. Otherwise only the local current index moves and the rows redraw, so a later
            // Play starts from there.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(),
                        null, Audio519144.this, audioService.getClass());
                startService(prevIntent);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        Audio519144.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            // The same split as for Previous: the service advances when it plays this list;
            // otherwise the local playlist advances with reason MANUAL.
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, Audio519144.this, audioService.getClass());
                startService(nextIntent);
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        Audio519144.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Toggles between the two modes. Any mode other than SEQUENTIAL turns into SEQUENTIAL.
            Playlist.ShuffleMode sm = getShuffleMode();
            String message;
            if(sm == Playlist.ShuffleMode.SEQUENTIAL) {
                sm = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(sm, message);
        } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode rm = getRepeatMode();

            // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a toast names
            // each new mode.
            switch(rm) {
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
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored, so a click on a row
     * that is being removed plays nothing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry is added with its action group and the row position as its item id. Nothing is
     * added for a position the playlist rejects.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // The track info entry appears only when the row has an item. Without one, the menu keeps
        // only a generic title and the sound and share entries.
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(
                CONTEXT_MENU_TRACKINFO_GROUP,
                position,
                Menu.NONE,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony: on a device reporting PHONE_TYPE_NONE it is left out
        // even when enabled.
        if(showRingtoneMenu && hasPhoneHardware()) {
            menu.add(
                    CONTEXT_MENU_RINGTONE_GROUP,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if(showNotificationMenu) {
            menu.add(
                    CONTEXT_MENU_NOTIFICATION_SOUND_GROUP,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if(showAlarmMenu) {
            menu.add(
                    CONTEXT_MENU_ALARM_SOUND_GROUP,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (showShareMenu) {
            menu.add(
                    CONTEXT_MENU_SHARE_GROUP,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Resolves the cache file name through the cache service and checks the disk. It returns false
     * when the service is not bound or the name is null or empty.
     */
    private boolean isCachedFileExisting(String fileName) {
        boolean fileExists = false;
        if((cacheService != null) && (fileName != null) && (fileName.length() > 0)) {
            String fullName = cacheService.getItemPath(fileName);
            File file = new File(fullName);
            fileExists = file.exists();
        }
        return fileExists;
    }

    /**
     * Without metadata, or with TrackInfo2.empty(), only the item title is shown. With metadata,
     * the song title goes under the item title after a blank line, and the stream stats fill the
     * shoutcast field. Artist, album and year are cleared; only a file's tags fill them.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 info)
    {
        if((info == null) || (info == TrackInfo2.empty()))
        {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        else
        {
            // Set the track title
            String lineSep = System.getProperty("line.separator");
            // For example, item title "Radio" and song title "Song" give "Radio", a blank line,
            // then "Song".
            if(info.getSongTitle().length() > 0)
            {
                trackTitle =
                    item.title +
                    lineSep +
                    lineSep +
                    info.getSongTitle();
            }
            else
            {
                trackTitle = item.title;
            }

            // An online value of 0 reads as offline, and any other value reads as online.
            int resId = (info.online != 0) ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline;
            // Five lines are built: status, current and unique listeners, peak, maximum, and
            // bitrate, each separated by the platform line separator.
            trackShoutcast =
                getString(resId) +
                lineSep +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                lineSep +
                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                lineSep +
                getString(R.string.metadata_max_listeners, info.maxListeners) +
                lineSep +
                getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Set all the other items to blank
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // The description always comes from the playlist item, whichever branch ran above.
        trackDescription = item.description;
    }

    /**
     * Clears the pending state at once on the callback's thread, then posts the dialog work to the
     * UI handler, because the waiting dialog must be removed and the info dialog shown on the main
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Clear pending state
        infoTask = null;
        pendingItem = null;

        // Post to the UI thread
        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Close the waiting dialog
                    removeDialog(TRACKINFO_PROGRESS_DIALOG_CODE);

                    // applyTrackInfo runs before showDialog, so onPrepareDialog finds the new
                    // strings when it fills the views.
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACKINFO_DIALOG_CODE);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Stream metadata result. A failed fetch records the uri in lastFailedUrl, so isNewUrl skips
     * that stream next time and the dialog shows the item's own fields at once.
     */
    static class MetadataResultListener implements MetadataFetchTask.Listener {
        private final Audio519144 activity;
        private final AudioItem item;

        MetadataResultListener(Audio519144 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onMetadataFetched(TrackInfo2 info, Exception error) {
            // Even on error the dialog is still shown, with whatever info the task passed back.
            // Recording the uri only makes the next request for this stream skip the fetch.
            if(error != null) {
                activity.lastFailedUrl = item.uri;
            }
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * Asset or file tag result. The tags are not shown: as for TrackInfo2.empty(), the dialog
     * shows the item's title and description.
     */
    static class TrackInfoResultListener implements FileMetadataTask.Listener {
        private final Audio519144 activity;
        private final AudioItem item;

        TrackInfoResultListener(Audio519144 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTagsRead(final TrackTags tags, Exception error) {
            // Null tags take the same path as a stream with no metadata: the title and description
            // of the item.
            if (tags == null) {
                activity.showTrackInfo(item, TrackInfo2.empty());
                return;
            }
            // The file's tags fill artist, album and year, which applyTrackInfo clears.
            activity.infoTask = null;
            activity.pendingItem = null;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(TRACKINFO_PROGRESS_DIALOG_CODE);
                        // applyTrackInfo blanks artist, album and year, so it has to run before
                        // the tag values are copied in, or they would be wiped.
                        activity.applyTrackInfo(item, TrackInfo2.empty());
                        activity.trackArtist = tags.artist;
                        activity.trackAlbum = tags.album;
                        activity.trackYear = tags.year;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(TRACKINFO_DIALOG_CODE);
                    }
                });
            }
        }
    }

    /**
     * Closes the waiting dialog when onPrepareDialog finds no pending item. It is posted rather
     * than run inline, so the removal happens after the current prepare-and-show pass.
     */
    static final class NoItemRunnable implements Runnable {
        private final Audio519144 activity;

        NoItemRunnable(Audio519144 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(TRACKINFO_PROGRESS_DIALOG_CODE);
        }
    }

    /**
     * The asset could not be opened: the waiting dialog is closed and the info dialog shows the
     * item's title and description.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        private final Audio519144 activity;
        private final AudioItem item;

        TrackInfoErrorRunnable(Audio519144 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(TRACKINFO_PROGRESS_DIALOG_CODE);
            activity.applyTrackInfo(item, TrackInfo2.empty());
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(TRACKINFO_DIALOG_CODE);
        }
    }

    /**
     * SHUFFLE only tints the current drawable with primaryColor. SEQUENTIAL and any other mode
     * reset the drawable and tint it with secondaryColor, so the active state stands out.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode sm) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(ib != null) {
            switch(sm) {
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, which may be different
     * objects, then updates the icon, stores the mode and shows the message.
     */
    private void setShuffleMode(Playlist.ShuffleMode sm, String message) {
        if(playlist != null) {
            playlist.shuffleMode = sm;
            if(sm == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if(serviceList != null) {
            serviceList.shuffleMode = sm;
            if(sm == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                // If this is the same list as the Activity is using then it has already
                // been shuffled.
                if(playlist != null) {
                    // When the service holds a list already in the same order as this one, it is
                    // not shuffled again; a second shuffle would leave the service playing an
                    // order different from the one on screen.
                    needShuffle = !serviceList.hasSameOrder(playlist);
                }
                if(needShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        // Update the mode icon
        updateShuffleIcon(sm);

        // Save the mode to the preferences
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null){
                // Stored by enum name; savedShuffleMode reads it back with valueOf.
                ed.putString("PLAYLIST_MODE", sm.name());
                ed.commit();
            }
        }

        // Display the message.
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, and both ONE_TRACK and ALL_TRACKS are tinted
     * with primaryColor to show they are active. OFF and any other mode use the plain drawable
     * with secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode rm) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv != null) {
            switch(rm) {
                case OFF:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, then the local list, then the icon and the stored REPEAT_MODE
     * preference. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(rm);
        }
        if(playlist != null) {
            playlist.repeatMode = rm;
        }
        updateRepeatIcon(rm);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null){
                ed.putString("REPEAT_MODE", rm.name());
                ed.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A two-button dialog in which OK and Cancel share one listener that branches on the button
     * id. A dismissal by back or an outside tap goes to cancelListener instead.
     */
    private void showMessageDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to its display name. Any value other than TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(stringId);
    }

    private void startBlinking() {
        if(blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; every other state counts as
     * unavailable.
     */
    private static boolean isStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Runs its checks in order: storage mounted, a playlist exists, the row has an item, the item
     * is not a live stream, and a ringtone needs a phone. The first check that fails shows a toast
     * and returns without starting the service.
     */
    private void setAsSound(int trackNumber, int soundType) {
        if (!isStorageMounted()) {
            Toast.makeText(
                    Audio519144.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;

        if (playlist != null) {
            // Get the selected item from the audio list.
            if(playlist.isValidIndex(trackNumber)) {
                item = playlist.getItem(trackNumber);
            }
        } else {
            // The playlist is null
            Toast.makeText(
                    Audio519144.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item == null) {
            // Could not get the selected item
            Toast.makeText(
                    Audio519144.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Do not allow setting a live stream as a sound
        if (item.type.isLiveStream()) {
            Toast.makeText(
                    Audio519144.this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Do not allow setting to the Phone Ringtone if there is no phone hardware
        if (!hasPhoneHardware() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(
                    Audio519144.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService receives the item, the playlist folder and the sound type. It reports
        // back through the RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver listens for.
        Intent service = new Intent(Audio519144.this, SetRingtoneService.class);
        service.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_ITEM", item);
        service.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        service.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(service);
    }

    /**
     * Looks the view up lazily and caches it, and does nothing if the layout has no total-time
     * view.
     */
    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
        {
            totalTimeView=(TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }


    /**
     * The item id carries the row position. An id of -1 is not a row entry and goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackNumber = item.getItemId();
        if(trackNumber == -1) {
            return super.onContextItemSelected(item);
        }
        switch(item.getGroupId()) {
            case CONTEXT_MENU_RINGTONE_GROUP:
                if(showRingtoneMenu) {
                    // When the app may not write system settings, the user is first sent to the
                    // write-settings screen. After that, the storage permission step in
                    // setAsWithPermission still has to pass.
                    if(canWriteSettings()) {
                        setAsWithPermission(RINGTONE_REQUEST_CODE, trackNumber);
                    } else {
                        setAsWithWriteSettingsPermission(RINGTONE_REQUEST_CODE, trackNumber);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND_GROUP:
                if (showNotificationMenu) {
                    if(canWriteSettings()) {
                        setAsWithPermission(NOTIFICATION_REQUEST_CODE, trackNumber);
                    } else {
                        setAsWithWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, trackNumber);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND_GROUP:
                if (showAlarmMenu) {
                    if(canWriteSettings()) {
                        setAsWithPermission(ALARM_REQUEST_CODE, trackNumber);
                    } else {
                        setAsWithWriteSettingsPermission(ALARM_REQUEST_CODE, trackNumber);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE_GROUP:
                if (showShareMenu) {
                    // Builds a plain-text ACTION_SEND share. A missing playlist or item shows a
                    // toast and sends nothing; an empty text falls back to "listening to" plus the
                    // app name.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackNumber);
                        if (ai != null) {
                            String nowPlaying = getNowPlayingText(ai);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, appIconRes));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(
                                    Audio519144.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(
                                Audio519144.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only the waiting dialog is shown here. pendingItem must be set first, because
            // onPrepareDialog for that dialog reads it to start the matching fetch task.
            case CONTEXT_MENU_TRACKINFO_GROUP:
                if(playlist != null) {
                    AudioItem ai = playlist.getItem(trackNumber);
                    if(ai != null) {
                        // Set up to handle request
                        pendingItem = ai;

                        // Show the waiting dialog
                        showDialog(TRACKINFO_PROGRESS_DIALOG_CODE);
                    }
                }
                break;

            default:
                // Groups 11 to 19 are cache and playback actions on the row's track. Any other
                // group goes to super.
                switch(item.getGroupId()) {
                    case 11:
                    {
                        // Download the item and start playing when the download completes
                        if(playlist == null) {
                            break;
                        }
                        AudioItem selectedItem = playlist.getItem(trackNumber);
                        if(selectedItem == null) {
                            break;
                        }
                        // Live streams and items that cannot be downloaded are skipped silently.
                        if(!selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
                            break;
                        }
                        // The play intent is wrapped in a PendingIntent that the cache service
                        // fires when the download finishes. A fresh request code from IdGenerator
                        // keeps each download's PendingIntent separate; with flag 0 and an equal
                        // intent, the system would otherwise hand back an existing PendingIntent
                        // carrying older extras.
                        int requestCode = IdGenerator.next();
                        Playlist plistCopy = playlist;
                        String itemTitle = selectedItem.title;
                        Intent serviceIntent = new Intent(
                            "com.mivorio.dev546104.app957956.audio.action.PLAY",
                            null,
                            Audio519144.this,
                            AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", trackNumber);
                        serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
                        if (plistCopy != null) {
                            serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_ID", plistCopy.id);
                        }
                        serviceIntent.putExtra(
                            "com.mivorio.dev546104.app957956.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio519144_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.TITLE", itemTitle);
                        }
                        // The service also receives a PendingIntent that loads
                        // Audio519144_playlist.json, along with the playlist id, the manager's
                        // action prefix and the title.
                        Intent loadIntent = Audio519144_PlaylistManager.buildLoadIntent(
                            Audio519144.this, "Audio519144_playlist.json");
                        serviceIntent.putExtra(
                            "com.mivorio.dev546104.app957956.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                Audio519144.this,
                                IdGenerator.next(),
                                loadIntent,
                                0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(Audio519144.this, requestCode, serviceIntent, 0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the service is started with a DOWNLOAD intent carrying the
                            // uri and the autoplay PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, autoPlayIntent);
                            } else {
                                // The cache service is not available.
                                // Start the service and trigger download and start playing
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.mivorio.dev546104.app957956.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra(
                                    "com.mivorio.dev546104.app957956.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                    "com.mivorio.dev546104.app957956.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(
                                Audio519144.this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                        break;
                    }

                    // Case 12 downloads without autoplay, skipping the same items as case 11.
                    case 12:
                    {
                        // Download the item
                        if(playlist == null) {
                            break;
                        }
                        AudioItem selectedItem = playlist.getItem(trackNumber);
                        if((selectedItem == null) || (!selectedItem.isDownloadable())) {
                            break;
                        }
                        if(selectedItem.type.isLiveStream()) {
                            break;
                        }
                        if(cacheService != null) {
                            cacheService.downloadDefault(selectedItem.uri);
                        } else {
                            // The cache service is not available.
                            // Start the service and trigger download
                            Intent downloadStartIntent = new Intent(
                                    "com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadStartIntent.putExtra(
                                    "com.mivorio.dev546104.app957956.extra.FROM_URI", selectedItem.uri);
                            downloadStartIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", false);
                            startService(downloadStartIntent);
                        }
                        break;
                    }

                    // Case 13 cancels a download and needs a bound cache service; without one,
                    // nothing happens.
                    case 13:
                    {
                        // Cancel the download
                        if (playlist == null || cacheService == null)
                            break;

                        AudioItem selectedItem = playlist.getItem(trackNumber);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.uri);
                        break;
                    }

                    // Cases 14 and 15 both play the row's track, like a row tap.
                    case 14:
                    case 15:
                    {
                        playTrack(trackNumber);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    // Case 16 pauses only when the row is the current track of the playlist the
                    // service is playing. Auto-start is turned off so the pause sticks.
                    case 16:
                    {
                        // Pause the currently playing item
                        if((audioService != null) &&
                            (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackNumber)) {
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(
                                    audioService.getPauseAction(), null, Audio519144.this, audioService.getClass()));
                        }
                        break;
                    }

                    // Case 17 stops playback under the same condition as the pause in case 16.
                    case 17:
                    {
                        // Stop the currently playing item
                        if((audioService != null) &&
                            (playlist != null) &&
                            playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackNumber)) {
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(
                                    audioService.getStopAction(), null, Audio519144.this, audioService.getClass()));
                        }
                        break;
                    }

                    // Case 18 resets progress. For the playing track the player also seeks to 0,
                    // and in both branches the stored cache progress becomes 0. Rows are redrawn
                    // only when something was reset.
                    case 18:
                    {
                        if((audioService == null) || (playlist == null)) {
                            break;
                        }
                        boolean updateAdapter = false;
                        if(playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackNumber)) {
                            // This is progress for the currently playing track.
                            audioService.errorCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                // Reset the audio cache state
                                cacheService.setItemProgress(playlist.getItemKey(trackNumber), 0);
                            }
                            updateAdapter = true;
                        } else if(cacheService != null) {
                            // This item is not playing. Reset the audio cache state
                            cacheService.setItemProgress(playlist.getItemKey(trackNumber), 0);
                            updateAdapter = true;
                        }
                        if(updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }

                    // Case 19 deletes the cached file, through the bound service or by starting it
                    // with a DELETE intent that carries the uri.
                    case 19:
                    {
                        // Delete the item from the cache
                        if(playlist == null) {
                            break;
                        }
                        AudioItem selectedItem = playlist.getItem(trackNumber);
                        if(selectedItem == null) {
                            break;
                        }
                        if(cacheService != null) {
                            cacheService.deleteItem(selectedItem.uri);
                        } else {
                            // The cache service is not available.
                            // Start the service and delete item.
                            Intent cacheDeleteIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheDeleteIntent.putExtra(
                                    "com.mivorio.dev546104.app957956.extra.FROM_URI", selectedItem.uri);
                            startService(cacheDeleteIntent);
                        }
                        break;
                    }

                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }
        // Every handled group returns true, including cases that broke out early without doing
        // anything.
        return true;
    }

    /**
     * Returns false for a null url or for the one uri that last failed. Only the most recent
     * failure is remembered, so a different failing stream replaces it.
     */
    private boolean isNewUrl(String url)
    {
        return ((url != null) && (!url.equals(lastFailedUrl)));
    }


    /**
     * Reconciles the cache service's records with the playlist and the files on disk in the
     * background. It returns a Boolean telling whether anything changed, and onPostExecute redraws
     * the rows in that case. owner is read in both methods, so it has to be assigned before
     * execute.
     */
    final class SyncCacheTask extends AsyncTask
    {
        Audio519144 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist ownerPlaylist = owner.playlist;
            boolean changes = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if((ownerPlaylist == null) || (owner.cacheService == null)) {
                if(owner.playlist != null) {
                    AudioCacheService acs = owner.cacheService;
                }

                return changes;
            }
            // Both cache settings are read once per run, so every row is judged against the same
            // values.
            boolean cacheIsEnabled = CacheSettings.isCacheEnabled();
            boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();

            // With the player bound, playback states are synchronised too; the else branch below
            // only checks the files.
            if(owner.audioService != null) {
                boolean isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                // When the service plays a different playlist, each row is compared against
                // AudioItem.empty() instead of the playing item.
                AudioItem currentItem = (isCurrentPlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = owner.playlist.size();
                // The loop stops early once the task is cancelled, for example by onStop.
                for(int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if(item == null) {
                        // No item for this index. Nothing to do.
                        continue;
                    }
                    String url = item.uri;
                    boolean isCurrentItem = item.matches(currentItem);
                    if(owner.cacheService.isDownloaded(url)) {
                        // The item exists in the service. Get the item.
                        CacheItem cacheItem = owner.cacheService.getItem(url);
                        // A persistent record whose file is missing, or any persistent record
                        // while caching is disabled, loses its flag.
                        if(cacheItem.persistent) {
                            if(!(cacheIsEnabled && owner.isCachedFileExisting(cacheItem.fileName))) {
                                // The local file is missing. Assume that the file has been deleted.
                                owner.cacheService.setItemFlag(url, false);
                                changes = true;
                            }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if(cacheIsEnabled && owner.isCachedFileExisting(cacheItem.fileName)) {
                                owner.cacheService.setItemFlag(url, true);
                            } else {
                                // The local file is missing. Reset the CacheItem to no download
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changes = true;
                        }
                        CacheItem.CacheState caiState = cacheItem.state;
                        // A QUEUED item starts downloading once auto-downloads are allowed, unless
                        // it is a live stream or cannot be downloaded.
                        if(allowDownloads &&
                            (caiState == CacheItem.CacheState.QUEUED)) {
                            // The item is queued and downloads are allowed now.
                            if(item.isDownloadable() && !item.type.isLiveStream()) {
                                owner.cacheService.downloadDefault(item.uri);
                            }
                        } else if(((caiState == CacheItem.CacheState.PLAYING) ||
                            (caiState == CacheItem.CacheState.STREAMING)) &&
                            (!isCurrentPlaylist || !isCurrentItem)) {
                            // The item is marked as playing but is no longer the playing item.
                            owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                            changes = true;
                        }
                    }
                    // The playing item's record takes the service state: STREAMING or PLAYING
                    // while playing, PAUSED while paused. A stopped player writes nothing.
                    if(isCurrentPlaylist && isCurrentItem) {
                        // Get the playback state from the audio service
                        if(owner.audioService.isPlaying()) {
                            if(owner.audioService.isStreaming()) {
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            changes = true;
                        } else if(owner.audioService.isPaused()) {
                            owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            changes = true;
                        }
                    }
                }
            } else {
                int itemCount = owner.playlist.size();
                for(int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = owner.playlist.getItem(i);
                    if(item == null) {
                        // No item for this index. Nothing to do.
                        continue;
                    }
                    String url = item.uri;
                    if(owner.cacheService.isDownloaded(url)) {
                        // The item exists in the service. Get the item.
                        CacheItem cacheItem = owner.cacheService.getItem(url);
                        if(cacheItem.persistent) {
                            if(!(cacheIsEnabled && owner.isCachedFileExisting(cacheItem.fileName))) {
                                // The local file is missing. Assume that the file has been deleted.
                                owner.cacheService.setItemFlag(url, false);
                                changes = true;
                            }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if(cacheIsEnabled && owner.isCachedFileExisting(cacheItem.fileName)) {
                                owner.cacheService.setItemFlag(url, true);
                            } else {
                                // The local file is missing. Reset the CacheItem to no download
                                owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changes = true;
                        }
                    }
                }
            }
            return changes;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The result is unboxed from the Boolean returned by doInBackground. A cancelled task
            // or a missing RecyclerView skips the redraw.
            if(!isCancelled() && changed && (owner.recyclerView != null)) {
                // The view needs to be updated.
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }


    /**
     * Each run flips the current-time view between visible and invisible; the controller decides
     * when runs happen. stopBlinking forces the view visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the player position once per run and reschedules itself every 1000 ms while the
     * service is playing, so the updates stop by themselves on pause or stop. A position of -1
     * shows "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

    private void stopBlinking() {
        if(blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses one Toast object, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no palette swatch: primaryColor then comes from the toolbar theme when that
     * attribute resolves, and otherwise keeps its value. secondaryColor is a tint derived from
     * primaryColor under the toolbar theme, or equals it when no theme resolves.
     */
    private void applyThemeColors(int swatchColor) {
        // Set defaults for header/footer images
        if(swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {

                primaryColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }

        // The transport buttons, title and times use primaryColor; the shuffle and repeat
        // indicators below use secondaryColor.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if(iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if(iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if(iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if(iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if(tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Creates the adapter the first time and afterwards swaps the playlist into the existing one.
     * It then restores the saved scroll position and handles one-shot auto-play.
     */
    private void refreshAdapter() {
        // Get the RecyclerView
        if(recyclerView == null) {
            return;
        }
        // Get the adapter
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter == null) {
            PlaylistAdapter pa = new PlaylistAdapter(
                Audio519144.this,
                Audio519144.this,
                Audio519144.this,
                playlist,
                R.layout.audio_list_row_audio519144);
            recyclerView.setAdapter(pa);
        } else {
            // Update the playlist
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if(pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if(playlist == null || audioService == null) {
            // There is nothing more to do
            return;
        }
        // For example, with autoPlayTrack 3 and the service stopped, track 3 plays. If the service
        // is paused on this same playlist, nothing plays. Either way autoPlayTrack is cleared, so
        // the request is used only once.
        if(autoPlayTrack >= 0) {
            // Play the requested track unless the player is busy with this playlist.
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if(!resumePlayback) {
                return;
            }
            // Start from the first track unless the player is busy with this playlist.
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }
        // Reached only by the auto-play path or when resumePlayback was true, so the flag is
        // consumed once it has been acted on.
        resumePlayback = false;
    }

    /**
     * On return from the write-settings screen: if writing is now allowed, the pending sound
     * request moves on to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data) {

        if(requestCode == REQUEST_CHANGE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 &&
                    pendingItemIndex != -1) {
                    setAsWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio519144_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A toolbar color of -1 leaves the controls bar background unchanged. The header color is
     * passed on to applyThemeColors, where -1 selects the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int headerBackgroundColor) {
        if(toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(headerBackgroundColor);
    }

    /**
     * Registers an empty playlist shell, with its name, modes and owner class, as the manager's
     * current playlist. It then starts the manager's EXPAND action with the resource array ids for
     * files, titles, descriptions and types. The result comes back as PLAYLIST_EXPANDED, and
     * SAVE_AFTER_EXPANDING asks for the JSON file to be written.
     */
    private void expandPlaylist() {
        Intent service = new Intent(
                "com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio519144_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio519144/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio519144_PlaylistManager.setCurrentPlaylist(expander.build());
        service.putExtra(
            "com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio519144_track_files);
        service.putExtra(
            "com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio519144_track_titles);
        service.putExtra(
            "com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio519144_track_descriptions);
        service.putExtra(
            "com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio519144_track_types);
        service.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519144_playlist.json");
        service.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);

        startRefreshAnimation();
    }

    private boolean isPlaylistActive() {
        // The player is active when the service uses this activity's playlist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The playlist is passed to the manager through the static setCurrentPlaylist before the
     * service starts, because the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent service = new Intent(
            "com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.action.SAVE",
            null,
            Audio519144.this,
            Audio519144_PlaylistManager.class);
        service.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519144_playlist.json");
        Audio519144_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    /**
     * Hands a newly loaded list to the player. If the service's list differs from the activity's
     * but matches the new one, the service's current track is carried over, so playback is not
     * moved to a different row.
     */
    private void applyPlaylistToService(Playlist playlist) {
        if((audioService == null) || (playlist == null)) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if(serviceList != null) {
            Playlist.prepare();
            if(!serviceList.isEqualTo(this.playlist)) {
                if(!serviceList.matches(playlist)) {
                    return;
                }
                // Find the position of the service's current track in the new playlist.
                int newPosition = serviceList.getCurrentIndex();
                if((newPosition == -1) || !AudioItem.areSame(serviceList.getItem(newPosition), audioService.getCurrentItem())) {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if(currentTrack != null) {
                        newPosition = playlist.indexOf(currentTrack);
                        if(newPosition == -1) {
                            newPosition = playlist.indexOfUri(currentTrack.uri);
                        }
                    } else {
                        newPosition = -1;
                    }
                }

                // If the new position is valid then seek to it.
                if(playlist.isValidIndex(newPosition)) {
                    playlist.setCurrentIndex(newPosition);
                }
            }
            // The new list records the service state, then always replaces the service's list.
            playlist.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
    }

    private void refreshModes() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Inflates the controls stub, wires the buttons and the RecyclerView, restores the track-info
     * and menu state, reads the auto-play extra, and then obtains a playlist, through the manager
     * or directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio519144_activity_title);
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if(vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            boolean viewStubSuccess =
                (vs.inflate() != null);
            if(!viewStubSuccess) {
                vs.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = (ImageButton)findViewById(R.id.prev);
        if(ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.next);
        if(ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton)findViewById(R.id.indicator_repeat);
        if(ib != null) {
            ib.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean savedGettingInfo = false;
        if (appIconRes == -1) {
            appIconRes = AppColors.getAppIconRes(this);
        }
        // Restore all pending metadata fetch data
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem!= null)
            {
                savedGettingInfo=true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePlayback = false;
        // If the manager is not already loading, an expandable list is loaded from the saved JSON;
        // a list that does not expand is built from the resource arrays here.
        if(!Audio519144_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio519144_track_types, R.array.Audio519144_track_files);
            if(playlistExpandable) {
                // Trigger the playlist manager to load the saved list or expand.
                needRefreshAction = true;
                // On a fresh start, a saved file up to 86400000 ms (24 hours) old is accepted.
                // When the info dialog or a pending fetch is being restored, 0 is passed instead.
                boolean expandOnLoadFailure =
                    (!showingTrackInfo && !savedGettingInfo);
                long maxFileAgeMillis = (expandOnLoadFailure) ?
                    86400000L :
                    0L;

                loadPlaylist(maxFileAgeMillis);
            } else {
                // This playlist does not expand.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio519144/playlist_4";
                expander = expander.fromResources(
                    this,
                    R.array.Audio519144_track_files,
                    R.array.Audio519144_track_titles,
                    R.array.Audio519144_track_descriptions,
                    R.array.Audio519144_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Update the adapter with the new playlist
                refreshAdapter();
            }
        } else { // The playlist loader is already loading.
            // The loader is already running, for example after a rotation. Only a fresh start
            // recomputes whether the list expands, and the refresh animation resumes if an
            // expansion is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio519144_track_types, R.array.Audio519144_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio519144_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show ads
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if(d != null) {
            displayRotation = d.getRotation();
        }
        // Default colors are applied until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The scroll position is read from the live dialog view, and only while the info dialog is
     * showing; otherwise no scroll offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save all pending item
        if(pendingItem!= null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if(sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
     * can reach its fields. The waiting dialog is an indeterminate ProgressDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case TRACKINFO_DIALOG_CODE:
            {
                LayoutInflater factory = LayoutInflater.from(Audio519144.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(Audio519144.this);
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                // Set up the button listener
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // The track info dialog is closed
                        showingTrackInfo = false;
                    }
                });
                // Set up the cancel listener
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                // Create the dialog
                dialog = builder.create();
                break;
            }

            case TRACKINFO_PROGRESS_DIALOG_CODE:
            {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the waiting dialog cancels the running fetch and forgets the pending
                // item. With no task running, the cancel does nothing more.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(TRACKINFO_PROGRESS_DIALOG_CODE);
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

    /**
     * Builds "title (year, artist, album)" from whichever tags are present. For example, "Song"
     * with year "1999" and album "Best" and no artist gives "Song (1999, Best)". A remote item
     * appends its uri after a space, and an item with no title uses its uri alone. The text is
     * then wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem ai) {
        String nowPlayingItem = "";
        if (ai != null) {
            String artistTitle = ai.title;
            if (!(artistTitle == null || artistTitle.length() <= 0)) {
                String year = ai.year;
                String artist = ai.artist;
                String album = ai.album;
                boolean hasYear = !(year == null || year.length() <= 0);
                boolean hasArtist = !(artist == null || artist.length() <= 0);
                boolean hasAlbum = !(album == null || album.length() <= 0);
                if (hasYear || hasArtist || hasAlbum) {
                    String id3tags = artistTitle + " (";
                    if (hasYear) {
                        id3tags += year;
                        if (hasArtist) {
                            id3tags += ", " + artist;
                        }
                        if (hasAlbum) {
                            id3tags +=", " + album;
                        }
                    } else {
                        if (hasArtist) {
                            id3tags += artist;
                            if (hasAlbum) {
                                id3tags += ", " + album;
                            }
                        } else if (hasAlbum) {
                            id3tags += album;
                        }
                    }
                    id3tags += ")";
                    artistTitle = id3tags;
                }
                nowPlayingItem = (ai.isRemote()) ? (((artistTitle.length() > 0) ? artistTitle + " " : artistTitle) + ai.uri) : artistTitle;
            } else if (!(ai.uri == null || ai.uri.length() <= 0)) {
                nowPlayingItem = ai.uri;
            }
        }
        return getString(R.string.listening_to, nowPlayingItem);
    }

    /**
     * handled is set to true only for the cases that act here; the others, including both shuffle
     * entries, also go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, Audio519144.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        Audio519144.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // With a loaded track, the share text uses the service's now-playing text unless
                // it is the "no track" string, and appends the uri for remote items. Otherwise it
                // uses the playlist's current item. An empty result falls back to the app name.
                String nowPlaying = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if(ai != null && ai.isRemote()) {
                        if(nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += ai.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(ai);
                }
                if(nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppColors.getAppName(this, appIconRes));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }
        if(handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhone = true;
        final TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            int pt = tm.getPhoneType();

            // Check the phone type
            if(pt == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * The pause button shows only while the player is playing and the service plays this
     * activity's playlist; in every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean active = playing && isPlaylistActive();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it is still
     * saved and restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if(trackTitleView == null) {
            trackTitleView=(TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /*--------------------------------------------------------
    startRefreshAnimation
        Starts the refresh animation, or marks it to start
        once the refresh action is available.
    --------------------------------------------------------*/
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        // Without a refresh item yet, the flag asks onCreateOptionsMenu to start the animation
        // later.
        startProgressWhenReady = startWhenReady;
    }

    /*--------------------------------------------------------
    stopRefreshAnimation
        Stops the refresh animation.
    --------------------------------------------------------*/
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // Also clears any pending start, so a later menu creation does not restart the animation.
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call, because onStop drops the reference. When the
     * service does not play this playlist, everything resets to "0:00" and the rows redraw;
     * otherwise the bar, times and title follow the service, and the periodic updater starts while
     * playing.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService == null || !isPlaylistActive()) {
                // No active player for this playlist.
                // Reset the buttons and seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the view is not cached, no
                    // status is set, or the status is "no track". After onStop clears the view
                    // reference, the next start refreshes the title.
                    if(trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time = "0:00";
                    if(position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    time = "0:00";
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        time = TimeFormatter.format(duration);
                    }
                    setTotalTime(time);
                    if(audioService.isPlaying()) {
                        final int SEEKBAR_UPDATE_FREQ_MILLISECS = 1000;
                        seekBar.postDelayed(seekUpdater, SEEKBAR_UPDATE_FREQ_MILLISECS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when the service plays this playlist.
                        // Programmatic setProgress calls from the updater therefore do not feed
                        // back into the player.
                        if(fromUser) {
                            // Only seek when the user moves the bar
                            if(audioService != null) {
                                if(isPlaylistActive()) {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormatter.format(progress);
                                setCurrentTime(time);
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Uses the activity's private preferences, a different file from getPrefs. Row 0 is the
     * default.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if(layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, along with the
            // player state and current track of the playlist.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if(ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The saved preference wins. savedShuffleMode returns null only when there are no preferences;
     * otherwise it defaults to SEQUENTIAL, so the playlist and service fallbacks apply only when
     * preferences are missing.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = savedShuffleMode();
        if(sm == null) {
            if(playlist != null) {
                sm = playlist.shuffleMode;
            } else if(audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }
    /**
     * Like getShuffleMode: the saved REPEAT_MODE, defaulting to OFF, wins over the playlist and
     * the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = savedRepeatMode();
        if(rm == null) {
            if(playlist != null) {
                rm = playlist.repeatMode;
            } else if(audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode sm;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName =
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
            // constant.
            sm = Playlist.ShuffleMode.valueOf(modeName);
        } else {
            sm = null;
        }
        return sm;
    }
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode rm;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String modeName =
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            rm = Playlist.RepeatMode.valueOf(modeName);
        } else {
            rm = null;
        }
        return rm;
    }
    /**
     * Modes are stored in a named preferences file, separate from the activity's own list-position
     * preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app957956.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Binds the player once and registers three local receivers, each guarded by a null check, so
     * a repeated onStart without an onStop does not register twice. It then refreshes the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio player service.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent =
                new Intent(
                    "com.mivorio.dev546104.app957956.audio.action.START",
                    null,
                    Audio519144.this,
                    AudioService.class);
            bindIntent.putExtra(
                "com.mivorio.dev546104.app957956.extra.PLAYER_TYPE",
                0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Create Audio Service receiver
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app957956.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register the RingtoneSet broadcast receiver
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app957956.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create Playlist Manager receiver
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }


    /**
     * Only for expandable lists: an EXPANDED status re-expands from resources, and a SAVED status
     * reloads the file if it is at most 86400000 ms old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Check the playlist state
        if(playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus plStatus = Audio519144_PlaylistManager.readStatus(this);
            if(plStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(plStatus == PlaylistStatus.SAVED) {
                // The saved playlist might be stale.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * For the info dialog, fills each section and hides any that are empty. For the waiting
     * dialog, starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case TRACKINFO_DIALOG_CODE:
            {
                // Skipped when the dialog is not meant to be showing or its view was never
                // created.
                if(!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                // Set track title
                TextView tv=(TextView)trackInfoView.findViewById(R.id.title_text);
                if(tv != null) {
                    tv.setText((trackTitle != null && trackTitle.length()>0)?
                        trackTitle:
                        getString(R.string.track_has_no_title));
                }

                // Set track artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv=(TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackArtist != null && trackArtist.length()>0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set track album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv=(TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackAlbum != null && trackAlbum.length()>0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set track year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv=(TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackYear != null && trackYear.length()>0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set track shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackShoutcast != null && trackShoutcast.length()>0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Set track description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv=(TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackDescription != null && trackDescription.length()>0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView sv=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(sv!=null)
                        {
                            // The scroll is posted so it runs after the scroll view has laid out
                            // its new text; scrolling earlier could be clamped to the old content
                            // height.
                            sv.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case TRACKINFO_PROGRESS_DIALOG_CODE:
            {
                AudioItem item = pendingItem;
                // With no pending item, for example after the state was cleared, the waiting
                // dialog is closed on the next loop.
                if(item == null) {
                    if(handler != null) {
                        handler.post(new NoItemRunnable(Audio519144.this));
                    }
                } else if(item.type.isLiveStream()) {
                    // Skip URLs that failed before
                    if(isNewUrl(item.uri)) {
                        pendingItem = item;

                        // Set up the fetch task
                        MetadataResultListener listener = new MetadataResultListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        infoTask = fetchTask;

                        // Fire up the task
                        fetchTask.execute(new String[]{ item.uri });
                    } else {
                        // This URL failed before. Show the empty info.
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
                    // Assets are read through an AssetFileDescriptor opened here; other items go
                    // to FileMetadataTask with their uri.
                    if(item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            // Get the asset location and file name
                            String fileName = item.uri;
                            String location = playlist != null ? playlist.folder : null;
                            // Assets live under playlist.folder when it is non-empty. For
                            // example, folder "a" and file "b.mp3" open "a/b.mp3".
                            String fullFileName = ((location != null) && (!"".equals(location))) ?
                                location + "/" + fileName :
                                fileName;
                            // Start up the file load from assets directory
                            assetTask.execute(new AssetFileDescriptor[]{
                                    Audio519144.this.getAssets().openFd(fullFileName) });
                        } catch(IOException ioe) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // info dialog is posted with the item's own title and description.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if(handler != null) {
                                handler.post(new TrackInfoErrorRunnable(Audio519144.this, item));
                            }
                        }
                    } else {
                        // Handle the file request
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        infoTask = fileTask;

                        // Fire up the task
                        fileTask.execute(new String[]{ item.uri });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll position is saved on every pause, so restoreListScroll can return to it.
        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is written to JSON unless the manager is already saving it.
        if (playlistExpandable && !Audio519144_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // Stop the update cache task
        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from the AudioService
        if(serviceBound) {
            // Only bound connections are unbound. A bind still in flight leaves serviceBinding
            // set, so the next onStart does not bind again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the AudioService receiver
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister the Playlist Manager receiver
        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a fetch that is still running and forgets the pending item, so a late result
        // does not refer to the finished activity.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask=null;
        }
        pendingItem = null;
        blinkController.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is forced onto the action bar as an icon when enabled, and removed
        // otherwise.
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Show the action as an icon
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured only when needed, so startRefreshAnimation can attach the
        // progress view. A start requested earlier runs now.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, so the menus
     * reflect the stored preferences each time they open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if(shuffleMenu != null) {
                Playlist.ShuffleMode sm = getShuffleMode();
                int mid = (sm == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem smItem = shuffleMenu.findItem(mid);
                if(smItem != null) {
                    smItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int mid = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        mid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mid = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatMenu.findItem(mid);
                if(repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Records the pending request first. Without the storage permission it either explains and
     * then asks or asks directly, using the request code, and returns; onRequestPermissionsResult
     * finishes the request. With the permission, the sound is set at once and the pending state is
     * cleared.
     */
    private void setAsWithPermission(int code, int itemIndex) {
        pendingRequestCode = code;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // requestPermissions uses pendingRequestCode, which
                                        // setAsWithPermission set to the same value as code.
                                        ActivityCompat.requestPermissions(
                                                Audio519144.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Audio519144.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
            return;
        }
        switch (code) {
            case RINGTONE_REQUEST_CODE:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_REQUEST_CODE:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_REQUEST_CODE:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with REQUEST_CHANGE_SETTINGS, and
     * onActivityResult picks the request up on return. Cancel or dismissal drops it.
     */
    private void setAsWithWriteSettingsPermission(int code, int itemIndex) {
        pendingRequestCode = code;
        pendingItemIndex = itemIndex;
        showMessageDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev546104.app957956"));
                                startActivityForResult(
                                        settingsIntent, REQUEST_CHANGE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        final boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A granted result maps its code to the sound type and sets the sound for pendingItemIndex. An
     * empty result array means the request was cancelled. The pending state is cleared in every
     * case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case PERMISSIONS_RINGTONE_REQUEST_CODE:
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_NOTIFICATION_REQUEST_CODE:
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_ALARM_REQUEST_CODE:
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager to load the saved JSON, passing the maximum file age. The outcome comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent service = new Intent(
            "com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.action.LOAD",
            null,
            Audio519144.this,
            Audio519144_PlaylistManager.class);
        service.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519144_playlist.json");
        service.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(service);
    }

    /**
     * Ignores every broadcast while the service plays a different playlist. The STATE_CHANGED
     * extra is parsed with valueOf, and each state sets the buttons, the blinking and the seek bar
     * before the rows redraw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlaylistActive()) {
                // The player does not use this playlist.
                return;
            }
            if("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // On Stopped, the title is cleared unless it already shows "no track".
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app957956.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setCurrentTime(time);
                }
            } else if("com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes "no track". When the service is stopped and the status is not
                // "no track", the incoming text is replaced by an empty title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
                    // The audio service is stopped and the status text
                    // is not the "no track" text.
                    // Clear whatever is coming from the service
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if("com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.mivorio.dev546104.app957956.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * On PLAYLIST_LOADED, playerHandle is computed against the old list before it is replaced: it
     * is true when the service has no list or its list matches the old one. The loaded list takes
     * the stored modes, is passed to the service, shown and saved at once. PLAYLIST_NOT_LOADED
     * falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playerHandle = false;
                if(audioService != null) {
                    playerHandle = true;
                    Playlist serviceList = audioService.getPlaylist();
                    if(serviceList != null) {
                        playerHandle = serviceList.matches(playlist);
                    }
                }
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist loadedList = Audio519144_PlaylistManager.getCurrentPlaylist();
                if(loadedList != null) {
                    playlist = loadedList;

                    // Set the modes from the saved preferences
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    refreshModes();
                    savePlaylistToFile();
                    if(playerHandle) {
                        // The service uses this playlist.
                        // Replace its instance with the loaded instance.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateNowPlaying();
                    if(audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerHandle = false;
                if(audioService != null) {
                    playerHandle = true;
                    Playlist serviceList = audioService.getPlaylist();
                    if(serviceList != null) {
                        playerHandle = serviceList.matches(playlist);
                    }
                }
                Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
                Playlist loadedList = Audio519144_PlaylistManager.getCurrentPlaylist();
                if(loadedList != null) {
                    playlist = loadedList;

                    // Set the modes from the saved preferences
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    applyPlaylistToService(playlist);
                    refreshAdapter();
                    refreshModes();
                    if(playerHandle) {
                        // The service uses this playlist.
                        // Replace its instance with the expanded instance.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if("com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.mivorio.dev546104.app957956.Audio519144.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName =
                    intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING has an effect, stopping the animation.
                    PlaylistStatus ps = PlaylistStatus.valueOf(statusName);
                    switch(ps) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
            if("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.mivorio.dev546104.app957956.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Finds the seek bar if its reference was dropped, then sets progress to 0 and the time to
     * "0:00".
     */
    private void resetSeekBar() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Sets the current index first, then needs both an item from the adapter at that index and a
     * bound service before it plays. If no service is bound yet, the play intent is also used to
     * bind, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            // Change position to specified track.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if(currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoStart(false);
            // Start playing the selected track.
            Intent service = new Intent(
                    audioService.getPlayAction(), null, Audio519144.this, audioService.getClass());
            service.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", index);
            startService(service);
            // Clear the cached text view
            trackTitleView = null;
            // Bind to the player if not already bound
            if(!serviceBound) {
                serviceBinding = true;
                bindService(service, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection playerConnection =
        new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service object, which is read here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if(audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Attach to the active playlist
            if(playlist != null && audioService !=null) {
                Playlist serviceList = audioService.getPlaylist();
                if(serviceList != null && serviceList.size() != 0) {
                    // Service has a playlist.
                    if(playlist.matches(serviceList)) {
                        // The current playlist is the same as the service list.
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Service does not have a playlist. Give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                }
                // A one-shot auto-play or resume runs only here, once a playlist exists, and is
                // then cleared.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePlayback = false;
                } else if(resumePlayback) {
                    playTrack(0);
                    resumePlayback = false;
                }
            }
            refreshModes();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection =
        new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // Points the cache service at its current data file and merges the activity's own
                // cache file into it.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio519144_cache.dat");
            }
            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                cacheController = null;
            }
        };
}
