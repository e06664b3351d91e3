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
import com.mivorio.dev546104.app957956.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

public class Audio519169 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean initialized = true;
    /**
     * Colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the music
     * controls background; it keeps its old value when no swatch arrives.
     */
    private int toolbarColor;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing so it can be
     * saved in onSaveInstanceState and compared with the no_track string to decide whether the
     * title may be replaced.
     */
    private String statusText;

    /**
     * Set when playerConnection connects and cleared in onDestroy; it stays null before binding,
     * so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver reference is non-null exactly while that receiver is registered with
     * broadcastManager: onStart creates and registers it only when null, and onStop unregisters it
     * and sets it back to null, so repeated onStart calls never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection when the cache service connects; CacheSyncTask and the cache
     * context actions fall back to starting AudioCacheService with intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference so a
     * finished or cancelled task is not reused.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of track info dialog 2, replaced each time onCreateDialog builds that dialog;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved across recreation and reapplied by a
     * posted scroll in onPrepareDialog; each new track info display resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2. They are written just before
     * showDialog(2) and saved and restored with the instance state, so a rotated screen shows the
     * same text without refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(3) and saved as a parcelable,
     * so when the managed progress dialog is prepared again after recreation, onPrepareDialog can
     * start the fetch again for the same track.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed; the listeners clear it when they deliver a result.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * URI of the last live stream whose metadata fetch failed. isNewHtml compares against it, so
     * asking again for the same stream skips the network and shows only the title. It is volatile
     * because the failure listener can write it off the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it gates saving in onStop, reloading in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready; whichever of
     * setupRecyclerAdapter or onServiceConnected runs that play also resets it.
     */
    private boolean autoPlayPending;
    /**
     * Raised in onRetainCustomNonConfigurationInstance, which runs when the activity is being
     * recreated for a configuration change, and lowered again in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item of the options menu. It is null before the menu exists or when the
     * refresh item was removed, and startRefreshProgress then only records refreshPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh spinner made while refreshMenuItem was null;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be shown; OK or cancel on the dialog clears it,
     * and onPrepareDialog fills the dialog only when it is set.
     */
    boolean trackInfoShowing;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppColors, and the share actions use it to
     * look up the app name for their fallback text.
     */
    int appIconRes = -1;
    /**
     * Pending ringtone request carried across the write-settings screen and the permission dialog.
     * A type of 1, 2 or 3 means ringtone, notification or alarm and also serves as the permission
     * request code; -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the text of the visible
     * toast instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Default accent and tint until applyThemeColors resolves them. The accent colours the
     * transport controls and the active shuffle or repeat indicator, and the tint colours inactive
     * indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound is true while bound to AudioService. serviceBinding is true from the
     * bindService call onward, so onStart does not issue a second bind while one is in flight;
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that decide which context and options menu entries exist and whether the
     * matching actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Current phase of the paused-time blink: the blinker shows currentTimeText when it is true,
     * hides it when it is false, then flips the flag.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so background listeners
     * use it to post dialog changes back onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once, by setupRecyclerAdapter or onServiceConnected, whichever finds both the
     * playlist and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Blinks the elapsed time while playback is paused. Each run alternates visibility, for
     * example INVISIBLE, then VISIBLE, then INVISIBLE, starting from timeBlinkOn false. It is
     * started on Paused and stopped by stopTimeBlink and onDestroy.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {

        public void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }

    });

    /**
     * Builds the share text for a track. With a title, it appends any of artist, album and year in
     * brackets, separated by commas, and a remote track then gets its URI after a space. For
     * example title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Without a
     * title only the URI is used. A null track still yields the listening_to string with an empty
     * argument.
     */
    private String describeTrack(AudioItem track)
    {
        String desc = "";
        if (track == null)
        {
            return getString(R.string.listening_to, desc);
        }
        final String title = track.title;
        if ((title == null) || (title.length() <= 0))
        {
            final String filename = track.uri;
            if ((filename != null) && (filename.length() > 0))
            {
                desc = track.uri;
            }
            return getString(R.string.listening_to, desc);
        }
        final String artist = track.artist;
        final String album = track.album;
        final String year = track.year;
        final boolean hasArtist = (artist != null) && (artist.length() > 0);
        final boolean hasAlbum = (album != null) && (album.length() > 0);
        final boolean hasYear = (year != null) && (year.length() > 0);
        desc = title;
        if (hasArtist || hasAlbum || hasYear)
        {
            desc = desc + " (";
            if (hasArtist)
            {
                desc = desc + artist;
                if (hasAlbum)
                {
                    desc = desc + ", " + album;
                }
                if (hasYear)
                {
                    desc = desc + ", " + year;
                }
            }
            else if (hasAlbum)
            {
                desc = desc + album;
                if (hasYear)
                {
                    desc = desc + ", " + year;
                }
            }
            else if (hasYear)
            {
                desc = desc + year;
            }
            desc = desc + ")";
        }
        if (track.isRemote())
        {
            if (desc.length() > 0)
            {
                desc = desc + " ";
            }
            desc = desc + track.uri;
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Label for the three RingtoneManager sound types, used in error toasts; any other value
     * throws IllegalArgumentException, so callers must pass one of those three.
     */
    private String ringtoneTypeName(int type)
    {
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * A menuColor of -1 asks for the accent to come from the toolbar theme attribute; if that
     * attribute resolves to 0 the accent keeps its previous value. The tint is then derived from
     * the same theme and the accent, and each control that exists in the layout is recoloured,
     * with shuffle and repeat taking the tint.
     */
    private void applyThemeColors(int menuColor)
    {
        if (menuColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(Audio519169.this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getToolbarColor(ThemeUtils.getThemedContext(Audio519169.this, themeId));
            }
        }
        else
        {
            accentColor = menuColor;
        }
        tintColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(Audio519169.this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(Audio519169.this, themeId), accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared ParentChecker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A swatchColor of -1 means no swatch, so the controls background is left alone, but the theme
     * colours are still reapplied with customColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int customColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(customColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio519169_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; the list position uses the
     * separate activity-level getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev546104.app957956.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The three text setters look their view up lazily and cache it; a missing view is skipped.
     * onStop and playTrack null some caches so the next call finds the current view again.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeText == null)
        {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null)
        {
            totalTimeText.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeText == null)
        {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null)
        {
            currentTimeText.setText(timeText);
        }
    }

    private void setTrackTitleText(String title)
    {
        // Stored before the view lookup, so the text is remembered even when no title view exists.
        statusText = title;
        if (titleText == null)
        {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null)
        {
            titleText.setText(title);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(Audio519169.this);
        setToolbarTitle(R.string.Audio519169_activity_title);
        // Inflates the controls layout into the stub once. NO_ID as the inflated id keeps whatever
        // id the inflated layout's root already has; the layout is hidden if inflation returns
        // null.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause buttons are cached in fields because updatePlayPauseButtons toggles their
        // visibility; the other controls only need this activity as click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // No null check here: the layout must contain the recycler view, and later methods call
        // recyclerView.getAdapter() directly.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio519169.this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once per instance.
        if (appIconRes == -1)
        {
            appIconRes = AppColors.getAppIconRes(this);
        }
        // Becomes true when a track info dialog was showing or a fetch was pending before
        // recreation; in that case the playlist load below asks for any saved copy regardless of
        // age.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            // Keys read here match the ones written in onSaveInstanceState; a missing key gives
            // null, false, or 0 for the scroll offset.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is pushed back into the view straight away, so the previous track
            // text appears before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                // -1 when the extra is absent, meaning no automatic play.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
        }
        // Reset on every creation, so a pending automatic play does not survive recreation.
        autoPlayPending = false;
        // Only starts a load or build when the playlist manager is idle. Otherwise the manager's
        // broadcast will deliver the playlist, and this activity just shows the spinner if an
        // expansion is running.
        if (!Audio519169_PlaylistManager.isLoadingOrExpanding(Audio519169.this))
        {
            playlistExpandable = Playlist.isExpandable(Audio519169.this, R.array.Audio519169_track_types, R.array.Audio519169_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Maximum age in milliseconds for the saved playlist: 0 while track info is on
                // screen or being restored, otherwise 86400000, which is 24 hours. The manager
                // either loads the saved copy or reports PLAYLIST_NOT_LOADED, which leads to
                // expandPlaylist.
                long freshness = trackInfoShowing || restoringTrackInfo ? 0L : 86400000L;
                loadPlaylist(freshness);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with shuffle and repeat modes from preferences, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio519169.this);
                builder.name = "Audio519169/playlist_7";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(Audio519169.this, R.array.Audio519169_track_files, R.array.Audio519169_track_titles, R.array.Audio519169_track_descriptions, R.array.Audio519169_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupRecyclerAdapter();
            }
        }
        else
        {
            // On a first launch while the manager is busy, expandability is worked out here; after
            // recreation the saved value from the bundle is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(Audio519169.this, R.array.Audio519169_track_types, R.array.Audio519169_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio519169_PlaylistManager.isExpanding(Audio519169.this))
            {
                // The manager is already expanding, so the spinner is started now (or deferred
                // until the menu exists) and PLAYLIST_EXPANDED or an ERROR broadcast stops it.
                startRefreshProgress();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadBanner(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // Initial colouring from the toolbar theme; onToolbarSwatchReady may recolour later.
        applyThemeColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Re-read on each start so a preference change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(Audio519169.this);
        // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service if
        // needed, and playerConnection.onServiceConnected finishes the setup.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev546104.app957956.audio.action.START", null, Audio519169.this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service; receivers go through LocalBroadcastManager, so only broadcasts from within this
        // app's process arrive.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app957956.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for the results of SetRingtoneService started by setRingtoneForTrack.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app957956.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for load, save, expand and error results from the playlist manager.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects, so it usually shows the stopped state until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Expandable playlists are saved on every stop unless the manager is already saving or
        // expanding, so that the saved copy does not replace or race with its own work.
        if (playlistExpandable && !Audio519169_PlaylistManager.isSavingOrExpanding(Audio519169.this))
        {
            savePlaylist();
        }
        // Cancelled with interruption and dropped, so onPostExecute will not refresh the list
        // after the activity has stopped.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only when a connection has completed; both flags are reset so the next onStart
        // binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next update look them up again. Nulling seekBar also
        // ends the progressUpdater loop, which stops once it finds no seek bar.
        titleText = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position and the playlist state every time the activity leaves the
        // foreground.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // This hook runs only when the activity is about to be recreated for a configuration
        // change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDestroy()
    {
        // The running fetch is cancelled before the activity goes, and the blinker is stopped so
        // its runnable no longer toggles a view of a destroyed activity.
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a pending fetch is saved; onCreate treats its presence as a reason to reload the
        // playlist without an age limit.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read only while the dialog is up; otherwise the key is left out and
        // onCreate restores 0.
        if (trackInfoShowing && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * PLAYLIST_MODE defaults to SEQUENTIAL when absent. valueOf throws IllegalArgumentException
     * for a stored string that names no enum constant. The result is null only when there are no
     * preferences.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String prefsMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(prefsMode);
        }
        return shuffleMode;
    }

    /**
     * REPEAT_MODE defaults to OFF when absent; otherwise the same rules as for the shuffle mode
     * apply.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String prefsMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefsMode);
        }
        return repeatMode;
    }

    /**
     * A saved preference wins. Only when none could be read does it fall back to the playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order of fallbacks as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when none was saved; called after every
     * adapter setup.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Uses the first completely visible row; when no row is fully visible the result is
            // NO_POSITION and row 0 is stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", index);
                    // The playlist's player state and current index are stored beside the scroll
                    // position when a playlist exists.
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously and returns whether the write succeeded; the
                    // result is ignored.
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches this activity's, whether or not audio is actually
     * playing. It gates the transport, seek and broadcast handling so that another screen's
     * playlist is not shown here.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file exists at
     * the path the cache service gives for it.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Puts the seek bar and the elapsed time back to the start without touching the total time.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Called by the metadata listeners, possibly off the main thread. It clears the pending fetch
     * first so a late cancel does nothing, then posts to the handler to dismiss progress dialog 3,
     * fill the dialog fields and show dialog 2.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 info)
    {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {

                public void run()
                {
                    removeDialog(3);
                    String desc = "";
                    // This is a reference comparison with TrackInfo2.empty(). The empty result
                    // from a failed or skipped fetch therefore shows only the title.
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        // The platform line separator is used for line breaks; a doubled separator
                        // leaves a blank line between the station title and the song title.
                        String CRLF = System.getProperty("line.separator");
                        trackInfoTitle = track.title;
                        if (info.getSongTitle().length() > 0)
                        {
                            // For example, title "Radio X" and song title "Some Song" give "Radio
                            // X", a blank line, then "Some Song".
                            trackInfoTitle = trackInfoTitle + CRLF + CRLF + info.getSongTitle();
                        }
                        // Any online value other than 0 counts as online.
                        desc = getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Each statistic goes on its own line under the online or offline status,
                        // filled from the fetched listener counts and bitrate.
                        desc = desc + CRLF + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        desc = desc + CRLF + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        desc = desc + CRLF + getString(R.string.metadata_max_listeners, info.maxListeners);
                        desc = desc + CRLF + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for a stream, and the stream statistics go into the shoutcast section.
                    trackInfoShoutcast = desc;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new track starts at the top of its text.
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }

            });
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, a non-live
     * track and, for the ringtone type only, telephony. Any failing check gives a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports back by broadcast.
     */
    private void setRingtoneForTrack(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem selected = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    selected = playlist.getItem(trackIndex);
                }
                if (selected != null)
                {
                    if (!selected.type.isLiveStream())
                    {
                        // Devices without telephony may still set notification and alarm sounds;
                        // only the ringtone type is refused.
                        boolean onTelephony = hasTelephony();
                        boolean couldSetRingtone = true;
                        if (!onTelephony && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            couldSetRingtone = false;
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        if (couldSetRingtone)
                        {
                            Intent intent = new Intent(Audio519169.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_ITEM", selected);
                            intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every entry carries the track index as its item id and the action as its group: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. The info entry appears only when the item
     * exists, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
            {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null)
                {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony())
                {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled)
                {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist. The service's list is
     * reshuffled only when its order differs from this one; when both fields hold the same object,
     * the first shuffle already gives the same order, so that one list is not shuffled twice. The
     * choice is then persisted and optionally announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean regenerate;
                if (playlist != null)
                {
                    regenerate = !serviceList.hasSameOrder(playlist);
                }
                else
                {
                    regenerate = true;
                }
                if (regenerate)
                {
                    serviceList.shuffle();
                }
            }
        }
        // The indicator is updated before the preference is written, so the UI changes even if the
        // commit fails.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the mode on the service, then on the local playlist, then updates the indicator,
     * persists the mode and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if ((toastMsg != null) && (toastMsg.length() > 0))
        {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE recolours the current drawable with the accent; SEQUENTIAL and any other value
     * restore the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and unknown modes use the plain icon with the
     * tint, and ALL_TRACKS uses the plain icon whose accent filter, set last, is the one in
     * effect.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Shows a spinner in place of the refresh action. Before the options menu exists there is no
     * item, so refreshPending records the request and onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Clears the spinner if there is an item, and always drops any deferred request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshPending = false;
    }

    private void showToast(String m)
    {
        // Null or empty messages are ignored.
        if ((m != null) && (m.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(m);
                toast.show();
            }
        }
    }

    /**
     * False for a null URL or for the URL whose fetch last failed, so a failing stream is fetched
     * at most once in a row.
     */
    private boolean isNewHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent starts, because
     * the intent carries only the file name; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.action.SAVE", null, Audio519169.this, Audio519169_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519169_playlist.json");
        Audio519169_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager loads the named file if its copy is no older than maxAge milliseconds and
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.action.LOAD", null, Audio519169.this, Audio519169_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519169_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sends the manager an empty playlist carrying only the name, modes and owner, plus the
     * resource array ids to fill it from. The manager saves after expanding and answers with
     * PLAYLIST_EXPANDED or an ERROR, which stop the spinner started here. The intent uses the
     * application context.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio519169_PlaylistManager.class);
        Playlist.PlaylistExpander tempPlaylistBuilder = new Playlist.PlaylistExpander(Audio519169.this);
        tempPlaylistBuilder.name = "Audio519169/playlist_7";
        tempPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tempPlaylistBuilder.shuffleMode = getShuffleMode();
        tempPlaylistBuilder.repeatMode = getRepeatMode();
        tempPlaylistBuilder.ownerClassName = getClass().getName();
        Playlist tempPlaylist = tempPlaylistBuilder.build();
        Audio519169_PlaylistManager.setLoadedPlaylist(tempPlaylist);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILES_RES_ID", R.array.Audio519169_track_files);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio519169_track_titles);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio519169_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio519169_track_types);
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.FILENAME", "Audio519169_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the scroll
     * position. If both playlist and service are present it consumes any automatic play request;
     * otherwise onServiceConnected consumes it later.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(Audio519169.this, Audio519169.this, Audio519169.this, playlist, R.layout.audio_list_row_audio519169);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null))
        {
            // A requested track starts when the service is stopped, or when it is paused on a
            // different playlist. Paused on this playlist or already playing, it is left alone;
            // either way the request is consumed.
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused())
                {
                    if (sameList)
                    {
                        // Do nothing
                    }
                    else
                    {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else
            {
                if (autoPlayPending)
                {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped())
                    {
                        playTrack(0);
                    }
                    else if (audioService.isPaused())
                    {
                        if (sameList)
                        {
                            // Do nothing
                        }
                        else
                        {
                            playTrack(0);
                        }
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Hands a newly loaded or expanded list to the service without losing its position. If the
     * service list differs from the current playlist but matches the new one, the service's
     * current item is looked up in the new list by item and then by URI. For example, an item
     * current at index 2 in the old order and found at index 5 gives current index 5. A
     * non-matching service list returns early and leaves the service unchanged.
     */
    private void syncServicePlaylist(Playlist list)
    {
        if ((audioService != null) && (list != null))
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.matches(list))
                    {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The stored index is trusted only when it still points at the item the
                    // service is actually playing; -1 or a different item forces the lookup.
                    if ((currentIndex == -1) || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            currentIndex = list.indexOf(serviceItem);
                            if (currentIndex == -1)
                            {
                                currentIndex = list.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    if (list.isValidIndex(currentIndex))
                    {
                        list.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's player state, so the list rows show the
                // right state after the swap.
                list.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, in which case the new list is handed
            // over directly; the error count restarts at 0.
            audioService.setPlaylist(list);
            audioService.errorCount = 0;
        }
    }

    @Override
    public void onItemClick(int selectedItem)
    {
        // Negative positions, such as NO_POSITION from a row being removed, are ignored.
        if (selectedItem < 0)
        {
            return;
        }
        playTrack(selectedItem);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Context menu items carry the track index as their item id and the action as their group
        // id. The group ids are the ones used in onCreateContextMenu.
        int trackIndex = menuItem.getItemId();
        // Entries with no track index are not ours and go to the base class.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId())
        {
            // Shares the selected track's description, falling back to the app name when the
            // description is empty.
            case 4:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            String desc = describeTrack(audioItem);
                            if (desc.length() == 0)
                            {
                                desc = getString(R.string.listening_to, AppColors.getAppName(Audio519169.this, appIconRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, desc);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only records the track and opens progress dialog 3; onPrepareDialog starts the
            // actual fetch.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm share one flow, with the group id doing double duty
            // as the sound type. Write-settings permission comes first, and the storage permission
            // step then calls setRingtoneForTrack.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(1, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(2, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionThenSet(3, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            }
            // Both groups play the chosen track.
            case 14:
            case 15:
            {
                playTrack(trackIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when this track is the current one in the service's playlist; autostart
            // is switched off so the service does not resume by itself.
            case 16:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrent = false;
                    if (playlist.matches(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(trackIndex))
                        {
                            isCurrent = true;
                        }
                    }
                    if (isCurrent)
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio519169.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Stops the service under the same condition as the pause entry.
            case 17:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrent = false;
                    if (playlist.matches(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(trackIndex))
                        {
                            isCurrent = true;
                        }
                    }
                    if (isCurrent)
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio519169.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // Rewinds the current track by seeking the service to 0 and resetting its saved cache
            // progress. For any other track only the cache progress is reset, which needs the
            // cache service. The list is redrawn when something changed.
            case 18:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean isCurrent = false;
                    if (playlist.matches(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(trackIndex))
                        {
                            isCurrent = true;
                        }
                    }
                    boolean refresh = false;
                    if (isCurrent)
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        }
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getItemKey(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Downloads without playing, either directly through the connected cache service or by
            // starting it with a DOWNLOAD intent whose autoplay flag is false. Live streams and
            // non-downloadable items are skipped.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadDefault(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheDownLoadIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheDownLoadIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", audioItem.uri);
                                cacheDownLoadIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", false);
                                startService(cacheDownLoadIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the connected cache service; without it nothing happens.
            case 13:
            {
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Downloads and then plays. The PLAY intent for the service is wrapped in a
            // PendingIntent that the cache service fires when the download ends, and it carries a
            // second PendingIntent that reloads this playlist from its file.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Fresh request codes from IdGenerator keep the two PendingIntents,
                            // and those from earlier downloads, from being treated as the same
                            // PendingIntent and replaced.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String name = audioItem.title;
                            Intent serviceIntent = new Intent("com.mivorio.dev546104.app957956.audio.action.PLAY", null, Audio519169.this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_MANAGER_PREFIX", Audio519169_PlaylistManager.getPrefix());
                            if ((name != null) && !name.isEmpty())
                            {
                                serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.TITLE", name);
                            }
                            Intent loadIntent = Audio519169_PlaylistManager.createLoadIntent(Audio519169.this, "Audio519169_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Audio519169.this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(Audio519169.this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent cacheDownLoadIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheDownLoadIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", audioItem.uri);
                                    cacheDownLoadIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", true);
                                    cacheDownLoadIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheDownLoadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(Audio519169.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy directly, or through a DELETE intent when the cache service
            // is not connected.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheDeleteIntent = new Intent("com.mivorio.dev546104.app957956.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheDeleteIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", audioItem.uri);
                            startService(cacheDeleteIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    private boolean canWriteSettings()
    {
        // Before Android M there is no runtime write-settings check, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings page
     * for this package with request code 50, and onActivityResult continues from there. Cancel,
     * negative or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialogInterface, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app957956"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {

            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Counts a missing TelephonyManager as telephony present; only phone type NONE returns
        // false.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar; the inner null check repeats the outer
        // one.
        if (shareMenuShown)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item is known.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and false to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entries matching the modes getShuffleMode and getRepeatMode return, so
        // the menu reflects saved preferences rather than only the playlist.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem = shuffleSubmenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null)
            {
                MenuItem repeatItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatItem = repeatSubmenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatItem = repeatSubmenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        repeatItem = repeatSubmenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The shuffle entries leave handled false, so the base class is also offered those items
        // after the mode changes.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio519169.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes from the menu need a playlist; without one they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
            {
                String desc = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // then adds a remote track's URI. Without a track in the service, the playlist's
                // current item is described. Empty text falls back to the app name.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        desc = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if ((nowPlayingItem != null) && nowPlayingItem.isRemote())
                    {
                        if (desc.length() > 0)
                        {
                            desc = desc + " ";
                        }
                        desc = desc + nowPlayingItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            desc = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }
                if (desc.length() == 0)
                {
                    desc = getString(R.string.listening_to, AppColors.getAppName(Audio519169.this, appIconRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The position is saved first so the list returns to the same row after expansion
                // replaces the adapter's playlist.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
            {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * For expandable playlists, a manager status of EXPANDED leads to a new expansion and SAVED to
     * a reload of a copy at most 24 hours old; other statuses do nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus status = Audio519169_PlaylistManager.getStatus(Audio519169.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    long maxAge = 86400000L;
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // Dialog 2 shows track info. Its view is inflated anew on each creation and kept
                // in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it; OK and
                // cancel both mark it no longer showing.
                trackInfoView = LayoutInflater.from(Audio519169.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        trackInfoShowing = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    public void onCancel(DialogInterface dialogInterface)
                    {
                        trackInfoShowing = false;
                    }

                }).create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running
                // fetch and removes the dialog, so the next showDialog(3) builds a fresh one;
                // without a running fetch cancel does nothing extra.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTrackTask != null)
                        {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Fills dialog 2 only while trackInfoShowing is set. Each section (artist, album,
                // year, shoutcast, description) shows its heading, divider and text when the value
                // is non-empty and hides all three otherwise; an empty title shows the
                // track_has_no_title text.
                if (trackInfoShowing && (trackInfoView != null))
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text; a direct scrollTo before layout would have no content
                                // height to scroll into.
                                scrollView.post(new Runnable()
                                {

                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
            {
                // Preparing dialog 3 is what starts the fetch, which also happens for a progress
                // dialog restored after recreation when pendingTrackItem was restored too.
                final AudioItem track = pendingTrackItem;
                if (track != null)
                {
                    // Live streams get server metadata unless this URI failed last time; files and
                    // assets get their tags read instead.
                    if (track.type.isLiveStream())
                    {
                        if (isNewHtml(track.uri))
                        {
                            pendingTrackItem = track;
                            MetadataFetchTask.Listener listener = new MetadataFetchTask.Listener()
                            {

                                // A failure records the URI so that asking again for this stream
                                // skips the fetch, and the dialog still opens with the title
                                // alone.
                                public void onMetadataFetched(TrackInfo2 trackInfo, Exception error)
                                {
                                    if (error == null)
                                    {
                                        showTrackInfo(track, trackInfo);
                                        return;
                                    }
                                    lastBadHtml = track.uri;
                                    showTrackInfo(track, TrackInfo2.empty());
                                }

                            };
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTrackTask = task;
                            task.execute(track.uri);
                        }
                        else
                        {
                            showTrackInfo(track, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = track;
                        FileMetadataTask.Listener listener = new FileMetadataTask.Listener()
                        {

                            public void onTagsRead(final TrackTags tags, Exception error)
                            {
                                // An asset or file without tags shows its title and description.
                                if (error == null && tags == null)
                                {
                                    showTrackInfo(track, TrackInfo2.empty());
                                    return;
                                }
                                // Reached on a read error or with tags; after an error tags may be
                                // null, so artist, album and year become empty strings.
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {

                                        public void run()
                                        {
                                            removeDialog(3);
                                            trackInfoTitle = track.title;
                                            trackInfoAlbum = tags != null ? tags.album : "";
                                            trackInfoArtist = tags != null ? tags.artist : "";
                                            trackInfoYear = tags != null ? tags.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(2);
                                        }

                                    });
                                }
                            }

                        };
                        if (track.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTrackTask = task;
                            try
                            {
                                String asset = track.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, for example folder
                                // "music" and URI "a.mp3" give the asset path "music/a.mp3".
                                if ((folder != null) && !"".equals(folder))
                                {
                                    asset = folder + "/" + asset;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch below then shows the title and
                                // description without tags.
                                AssetFileDescriptor afd = getAssets().openFd(asset);
                                task.execute(afd);
                            }
                            catch (IOException exc)
                            {
                                exc.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {

                                        public void run()
                                        {
                                            removeDialog(3);
                                            trackInfoTitle = track.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(2);
                                        }

                                    });
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask task = new FileMetadataTask(listener);
                            pendingTrackTask = task;
                            task.execute(track.uri);
                        }
                    }
                }
                else
                {
                    // With no track to describe, the progress dialog is removed on the next
                    // main-thread turn rather than left spinning.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {

                            public void run()
                            {
                                removeDialog(3);
                            }

                        });
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // The write-settings page is re-checked rather than trusting resultCode. Permission
            // still missing clears the request; when it is granted, a pending request continues to
            // the storage permission step.
            if (!canWriteSettings())
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
            else
            {
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                {
                    requestStoragePermissionThenSet(pendingPermissionType, pendingTrackIndex);
                }
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request, then branches on the storage permission. Missing permission shows an
     * explanation first when the system advises it, then requests it with the sound type as
     * request code. Granted permission sets the sound at once and clears the request.
     */
    private void requestStoragePermissionThenSet(final int type, final int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialogInterface, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the argument, so the request code is
                                // whatever type is pending when the button is pressed.
                                ActivityCompat.requestPermissions(Audio519169.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {

                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }

                });
            }
            else
            {
                ActivityCompat.requestPermissions(Audio519169.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Types map 1 to ringtone, 2 to notification and 3 to alarm; any other value does
            // nothing but still clears the pending request.
            switch (type)
            {
                case 1:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons, and whichButton tells them apart.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types passed to requestPermissions; a grant sets the
        // pending track for that type. An empty result array, which can happen when the request is
        // interrupted, counts as denied.
        switch (requestCode)
        {
            case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtoneForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including ones handed to the base class.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                // Hands the service this playlist and asks it to play the playlist's current
                // index, or index 0 when there is no playlist, with player type 0.
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio519169.this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null)
                        {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio519169.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio519169.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // When the service holds this playlist, it moves to the previous track itself.
                // Otherwise only this playlist's cursor moves, and the list is redrawn so the new
                // current row shows.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent serviceIntent = new Intent(audioService.getPrevAction(), null, Audio519169.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Same split as previous: the service advances when it holds this playlist,
                // otherwise the local cursor advances as a manual step.
                case R.id.next:
                    if (isCurrentPlaylistPlaying())
                    {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio519169.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode)
                    {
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
                default:
                    break;
            }
        }
    }

    /**
     * Sets the current index, then checks through the adapter that the row exists. The service
     * gets this playlist with its error count reset and autostart off, and receives a PLAY intent
     * for the index. Nothing is sent without a row or a service, although the index has already
     * moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null)
        {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (trackItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoStart(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio519169.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev546104.app957956.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Forces setTrackTitleText's view to be looked up again, and makes
                // updatePlaybackUi take the new now-playing text.
                titleText = null;
                // When not bound, the same intent is used to bind, and onServiceConnected
                // refreshes the UI; when bound, the UI is refreshed here.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void updatePlaybackUi()
    {
        // Looked up on each call because onStop nulls the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The seek bar range is the track duration as reported by the service, so
                    // progress and seeks use the same units as getPosition and seekTo.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's now-playing text replaces the title only when no title view is
                    // cached or the current text is missing or the no_track placeholder, so an
                    // error message set by a broadcast is not overwritten.
                    if ((titleText == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String timeString = "0:00";
                    // A position of -1 means unknown and shows as 0:00; a duration of -1 is
                    // handled the same way below.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                    duration = audioService.getDuration();
                    timeString = "0:00";
                    if (duration != -1)
                    {
                        timeString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeString);
                    // Starts the one-second position poll only while audio is playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {

                    // Only user drags seek, and only when the service holds this playlist; the
                    // time label follows the thumb either way.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && (audioService != null))
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Not attached to this playlist: the seek bar is disabled and cleared, the title
                // shows no_track, the blink stops and the list is redrawn to drop any playing-row
                // marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is requested and the
     * service holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service every 1000 ms while it plays, moving the seek bar and elapsed time. The
     * loop ends when audio stops or when the service or seek bar is gone, since it re-posts itself
     * only from inside those checks.
     */
    private Runnable progressUpdater = new Runnable()
    {

        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        // -1 is passed to the seek bar unchanged, which clamps it to its minimum,
                        // and the label shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Stops blinking and leaves the elapsed time visible, whatever phase the blink had reached.
     */
    private void stopTimeBlink()
    {
        if ((blinker != null) && (currentTimeText != null))
        {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {

        // Takes the service from the binder's serviceRef, refreshes the UI and starts the blink if
        // the service is paused on this playlist.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null)
            {
                if (isCurrentPlaylistPlaying())
                {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            // An empty service is given this playlist. A service holding a matching playlist has
            // its object adopted here and in the adapter, so both sides share one instance and
            // later index changes are seen by both.
            if ((playlist != null) && (audioService != null))
            {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList == null) || (serviceList.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    if (playlist.matches(serviceList))
                    {
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Consumes any pending automatic play now that both the service and the playlist
                // exist.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Indicators are refreshed last so they reflect the modes after any playlist swap.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag changes; audioService keeps pointing at the old service object.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        // On connection the cache service is pointed at the shared cache file and merges this
        // screen's own cache file into it.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio519169_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingCacheTask = null;
        }

    };

    /**
     * Reconciles the cache service's records with this playlist and the files on disk, on a
     * background thread. owner must be set before execute. doInBackground returns a Boolean
     * telling whether any record changed, and onPostExecute redraws the list for a true result
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio519169 owner;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] dummy)
        {
            Playlist ownerPlaylist = owner.playlist;
            boolean modified = false;
            if ((ownerPlaylist != null) && (owner.audioCacheService != null))
            {
                // Read once per run, so a settings change during the loop applies on the next run.
                boolean cacheMediaFiles = CacheSettings.isCacheEnabled();
                boolean backgroundDownloads = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    boolean playingThisList = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service is not on this playlist, no item counts as current, and the
                    // PLAYING or STREAMING records of all items are set to STOPPED below.
                    AudioItem currentItem = (playingThisList) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numFiles = owner.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; (i < numFiles) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileId = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (owner.audioCacheService.isDownloaded(fileId))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(fileId);
                                // A persistent record loses its flag when caching is off or its
                                // file is gone.
                                if (cacheItem.persistent)
                                {
                                    if (!(cacheMediaFiles && owner.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setItemFlag(fileId, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheState.DOWNLOADED)
                                {
                                    if (cacheMediaFiles && owner.isCacheFilePresent(cacheItem.fileName))
                                    {
                                        owner.audioCacheService.setItemFlag(fileId, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(fileId, CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // The state read here comes from the record fetched before the
                                // updates above, so a record just reset to NONE still acts on its
                                // earlier state in this step.
                                CacheState fileStatus = cacheItem.state;
                                // Queued items start downloading when background downloads are on,
                                // skipping live streams and non-downloadable items.
                                if (backgroundDownloads && (fileStatus == CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        owner.audioCacheService.downloadDefault(audioItem.uri);
                                    }
                                }
                                else
                                {
                                    if ((fileStatus == CacheState.PLAYING) || (fileStatus == CacheState.STREAMING))
                                    {
                                        if (!playingThisList || !isCurrentItem)
                                        {
                                            owner.audioCacheService.setItemStatus(fileId, CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (playingThisList && isCurrentItem)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        owner.audioCacheService.setItemStatus(fileId, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemStatus(fileId, CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    owner.audioCacheService.setItemStatus(fileId, CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the persistence checks run, since play states cannot
                    // be known.
                    int numItems = owner.playlist.size();
                    for (int i = 0; (i < numItems) && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String itemPath = audioItem.uri;
                            if (owner.audioCacheService.isDownloaded(itemPath))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);
                                if (cacheItem.persistent)
                                {
                                    if (!(cacheMediaFiles && owner.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setItemFlag(itemPath, false);
                                        modified = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheState.DOWNLOADED)
                                    {
                                        if (cacheMediaFiles && owner.isCacheFilePresent(cacheItem.fileName))
                                        {
                                            owner.audioCacheService.setItemFlag(itemPath, true);
                                        }
                                        else
                                        {
                                            owner.audioCacheService.setItemStatus(itemPath, CacheState.NONE);
                                        }
                                        modified = true;
                                    }
                                }
                            }
                        }

                    }
                }
            }
            else
            {
                if (owner.playlist != null)
                {
                    AudioCacheService service = owner.audioCacheService;
                }
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Object modifiedObj)
        {
            // The background result is a Boolean; it is read only when the task was not cancelled.
            Boolean modified = (Boolean) modifiedObj;
            if (!isCancelled())
            {
                if (modified && (owner.recyclerView != null))
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist matches this one, so events
            // from another screen's playback do not touch this UI.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }
            if ("com.mivorio.dev546104.app957956.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name a PlaybackState constant, since valueOf is used
                // without a fallback.
                String state = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app957956.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Playing refreshes the whole playback UI, which also starts the position
                    // poll, and stops any blink.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    // Stopped resets the progress and clears the title, unless it already shows
                    // the no_track placeholder.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    // Preparing shows the new track's text and the pause button at 0:00 before the
                    // audio starts.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so the row marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                if ("com.mivorio.dev546104.app957956.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // A missing position extra moves the bar to 0.
                        int currentPosition = intent.getIntExtra("com.mivorio.dev546104.app957956.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                }
                else
                {
                    if ("com.mivorio.dev546104.app957956.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                    {
                        // Empty text becomes the no_track placeholder. While the service is
                        // stopped, new text blanks the title unless it already shows the
                        // placeholder.
                        String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.NOW_PLAYING_TEXT");
                        if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                        {
                            nowPlayingText = getString(R.string.no_track);
                        }
                        else
                        {
                            if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                            {
                                if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                {
                                    nowPlayingText = "";
                                }
                            }
                        }
                        setTrackTitleText(nowPlayingText);
                    }
                    else
                    {
                        if ("com.mivorio.dev546104.app957956.broadcast.TRACK_CHANGED".equals(action))
                        {
                        }
                        else
                        {
                            if ("com.mivorio.dev546104.app957956.broadcast.ERROR".equals(action))
                            {
                                // Errors are shown in the title line; a broadcast without a
                                // message changes nothing.
                                final String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.ERROR_MESSAGE");
                                if (errorMessage != null)
                                {
                                    setTrackTitleText(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the swap. It is true when the service holds no playlist or one
                // matching the old playlist, and only then is the service handed the new one
                // below.
                boolean serviceIsPlayingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio519169_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    // The loaded list adopts the current shuffle and repeat choices, is
                    // synchronised with the service and shown, and is then saved again with those
                    // modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    shuffleMode = getShuffleMode();
                    updateShuffleIndicator(shuffleMode);
                    repeatMode = getRepeatMode();
                    updateRepeatIndicator(repeatMode);
                    savePlaylist();
                    if (serviceIsPlayingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // After the swap the playback UI and the pause blink are brought back in line
                    // with the service.
                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isCurrentPlaylistPlaying())
                        {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if ("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // No usable saved copy, so the playlist is rebuilt from resources.
                    expandPlaylist();
                }
                else
                {
                    if ("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        // Handled like a load, except that nothing is saved here because
                        // expandPlaylist asks the manager to save after expanding; the spinner
                        // stops whether or not a playlist came back.
                        boolean serviceIsPlayingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist loadedPlaylist = Audio519169_PlaylistManager.getLoadedPlaylist();
                        if (loadedPlaylist != null)
                        {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            setupRecyclerAdapter();
                            shuffleMode = getShuffleMode();
                            updateShuffleIndicator(shuffleMode);
                            repeatMode = getRepeatMode();
                            updateRepeatIndicator(repeatMode);
                            if (serviceIsPlayingThisList)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.errorCount = 0;
                            }
                        }
                        stopRefreshProgress();
                    }
                    else
                    {
                        if ("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                        }
                        else
                        {
                            if ("com.mivorio.dev546104.app957956.Audio519169.PlaylistManager.broadcast.ERROR".equals(action))
                            {
                                // Only an expansion error changes the UI, by stopping the spinner;
                                // the status extra must name a PlaylistStatus constant.
                                String status = intent.getStringExtra("com.mivorio.dev546104.app957956.PlaylistManager.extra.STATUS");
                                if (status != null)
                                {
                                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                                    switch (playlistStatus)
                                    {
                                        case ERROR_EXPANDING:
                                            stopRefreshProgress();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app957956.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            {
                "com.mivorio.dev546104.app957956.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

}
