/*
 * Keeps one in-memory AudioCacheMap as the current cache for a named file and drives helper
 * services (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater, FileDownloader) by starting them
 * with intents. It learns their results through four inner receivers that onCreate registers with
 * LocalBroadcastManager. Requests arrive as start commands in onStartCommand or as
 * AudioCacheController calls on the bound instance, and outcomes go back out as
 * AudioCache.broadcast.* local broadcasts. loadingFileName and savingFileName hold the load and
 * save in flight; lastChangeTime against lastSaveTime decides dirtiness. activeDownloads and
 * pendingDownloads track downloads started here, so the service can save and leave foreground when
 * the last one ends. A static map keeps caches by file name across switches.
 */
package com.mivorio.dev546104.app957956;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Name of the load in flight. loadFile refuses a second request for the same name, and the
     * loader receiver reports cancel or error only for this name. It is reset to "" when a load
     * finishes, fails or is cancelled, and in onCreate and onDestroy.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. startSaver refuses a second save of the same name, and the saver
     * receiver acts only on results carrying this name. It is reset to "" on every saver outcome
     * and in onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * File that currentCache belongs to. The empty string means no file has been chosen yet:
     * setCurrentFile then merges instead of saving, and saveIfDirty cannot save because startSaver
     * ignores empty names.
     */
    private String currentFileName = "";
    /**
     * When the saver receiver sees a save end, it starts a load of this name if one is set.
     * loadFile and the LOADED handler clear it once that file is being loaded or has loaded.
     */
    private String queuedFileName = ""; // load after saving complete
    /**
     * Stamped by statusListener on each status change and after each load, so any change after the
     * last save start makes isDirty true.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime, not from the finish time. Example: a change at 1000, a save starting
     * at 1200, another change at 1300, and the save finishing at 1500 leave lastSaveTime at 1200,
     * so 1300 > 1200 keeps the cache dirty.
     */
    private long lastSaveTime;
    /**
     * Taken in startSaver just before the saver starts, and copied into lastSaveTime when SAVED
     * arrives for the current file.
     */
    private long saveStartTime;
    /**
     * Built lazily and reused, so progress updates keep the title and flags set once and only
     * change text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Obtained in onCreate; used to create the channel and to update the download notification by
     * id.
     */
    private NotificationManager notificationManager;
    /**
     * Incremented in startDownloadForeground and decremented once per counted download that ends.
     * It is clamped at 0, and reaching 0 triggers saveIfDirty and stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads in progress. The set is nulled whenever its last key is removed, so
     * isPending and markPending both handle null.
     */
    private Set<String> pendingDownloads;

    /**
     * Receives FileDownloader broadcasts. Created and registered once in onCreate, and
     * unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Listener attached to caches created or adopted here. A successful purge becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast carrying a localized message with the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    }; // whenever cache items are purged

    /**
     * The cache that every controller method reads and writes, sized by getCacheSize.
     * switchCurrentFile and the merge path replace it, and onDestroy sets it to null, which is why
     * the controller methods check for null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteListener);

    /**
     * Attached to the current cache. Each status change stamps lastChangeTime, so the change
     * counts as unsaved, sends a STATUS_CHANGE broadcast, and is then forwarded to listener if one
     * is set.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Optional extra receiver of status changes; statusListener calls it only when non-null.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Static, so it outlives a single service instance within the process. registerCache creates
     * it lazily as a ConcurrentHashMap keyed by file name, and getCache tolerates it being null.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Handles AudioCacheLoader results. A LOADED result marked MERGE_AND_DELETE folds another
     * file's stored cache into the current one and removes that file. A plain LOADED result
     * installs the loaded cache for the current file. CANCELLED, FILE_NOT_FOUND and ERROR clear
     * the in-flight load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The loader reports the file name it loaded; empty or missing names are ignored.
            if ("com.mivorio.dev546104.app957956.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Merge mode, started by mergeAndDelete. mergeAndDelete stays false unless a
                    // registered cache for the file is found, and only then is LOADED broadcast.
                    if (intent.getBooleanExtra("com.mivorio.dev546104.app957956.extra.MERGE_AND_DELETE", false)) {
                        boolean mergeAndDelete = false;
                        if (file != null && file.length() > 0) {
                            if (false == file.equals(currentFileName)) { // ignore if this is current file
                                // The loaded cache is looked up by name in the static map; if it
                                // is absent, nothing is merged or deleted.
                                AudioCacheMap otherCache = getCache(file);
                                if (null != otherCache) {
                                    if (otherCache != null) {
                                        // Listeners are moved onto the adopted cache so its purges
                                        // and status changes reach this service, as with the cache
                                        // it replaces.
                                        otherCache.deleteListener = deleteListener;
                                        otherCache.statusListener = statusListener;
                                        if (otherCache != currentCache && null != currentCache) {
                                            // The identity check keeps a cache from merging into
                                            // itself when the map already returned the current
                                            // instance.
                                            otherCache.mergeFrom(currentCache);
                                        }
                                        currentCache = otherCache; // overwrite in-memory cache with cache from storage (plus changes)
                                        // The merged cache is registered under the current file's
                                        // name, not the merged file's name, so from here on it
                                        // belongs to the current file.
                                        registerCache(currentFileName, currentCache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The stored file is deleted asynchronously,
                                    // and the delete result is ignored.
                                    final File f = getFileStreamPath(file);
                                    final String path = f.getAbsolutePath();
                                    if (f.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onDelete(boolean success) {
                                            }
                                        }).execute(path);
                                    }
                                    // The persisted not-found flag makes later mergeAndDelete
                                    // calls for this name do nothing, and the map entry for the
                                    // name is dropped.
                                    markNotFound(AudioCacheService.this, file);
                                    if (file != null && file.length() > 0 && caches != null) {
                                        caches.remove(file);
                                    }
                                    mergeAndDelete = true;
                                }
                            }
                        }
                        if (mergeAndDelete) {
                            // Stamping the change time marks the merged cache dirty, so the next
                            // saveIfDirty writes it under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    }
                    else if (file.equals(currentFileName)) {
                        // With saveOld true, the registered cache for the file becomes current and
                        // receives whatever was in memory, so changes made while loading are kept.
                        switchCurrentFile(file, true);

                        if (file.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app957956.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FILENAME");
                if (file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev546104.app957956.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev546104.app957956.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else {
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app957956.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Loader errors in merge mode are ignored; only an error for the load in flight is
                // reported.
                if (!intent.getBooleanExtra("com.mivorio.dev546104.app957956.extra.MERGE_AND_DELETE", false)) {
                    final String file = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FILENAME");
                    if (file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles AudioCacheSaver results. SAVED, CANCELLED and ERROR each release the save slot and
     * then start any queued load. Only SAVED advances lastSaveTime, and only when the saved file
     * is still current.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app957956.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    // lastSaveTime is what isDirty compares against. After this, a change is dirty
                    // only if it happens later than the moment this save started.
                    if (file.equals(currentFileName)) {
                        lastSaveTime = saveStartTime;
                    }
                    // The SAVED broadcast goes out before savingFileName is cleared and the queued
                    // load starts.
                    broadcastSaved(file);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app957956.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the cache stays dirty and
                    // a later saveIfDirty retries.
                    broadcastCancelled(file);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app957956.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FILENAME");
                if (file != null && file.equals(savingFileName)) {
                    // A failed save sends a general error broadcast and, like a cancel, keeps the
                    // cache dirty.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles AudioCacheUpdater results. The updater is started by FileDownloaderReceiver when a
     * download finishes for a file other than the current one. SAVED fires autoplay and a
     * DOWNLOADED broadcast; all three outcomes settle pending bookkeeping for keys counted here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app957956.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", false)) {
                        // The autoplay intent travels as a parcelable extra. A cancelled
                        // PendingIntent is swallowed because there is no target left to start.
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (android.app.PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only keys in pendingDownloads were counted by startDownloadForeground, so
                    // only they may decrement activeDownloads. Example: with two counted
                    // downloads, the first end leaves 1 and the second leaves 0, which saves and
                    // removes the foreground notification.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            // Passing true removes the download notification together with the
                            // foreground state.
                            stopForeground(true);
                        }
                    }
                    else {
                        // A download not counted here still gets its DOWNLOADED broadcast but
                        // changes no counters.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev546104.app957956.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // A cancelled update decrements the count without any broadcast.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app957956.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // A failed update is handled like a cancel: bookkeeping only, no error
                        // broadcast.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfDirty();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME carries the file name that
     * download() stamped on the request, so currentFile tells whether the download belongs to the
     * current file. Events for other files still touch the current cache when
     * currentCache.isDownloaded(key) is true.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.AUDIO_CACHE_FILENAME");
            final boolean currentFile = filename != null && filename.equals(currentFileName);

            // The key is the source URI. A started download sets DOWNLOADING, adds the key to
            // pendingDownloads so later end events decrement the count, and broadcasts
            // DOWNLOADING.
            if ("com.mivorio.dev546104.app957956.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || currentCache.isDownloaded(key)) {
                        final String path = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.TO_PATH");
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        markPending(key);
                        broadcastDownloading(key, path);
                    }
                }
            }

            // This chain starts a new if, but DOWNLOADING matches none of its actions, so each
            // broadcast runs at most one branch.
            if ("com.mivorio.dev546104.app957956.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || currentCache.isDownloaded(key)) {
                        final String path = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.TO_PATH");
                        // The item's flag is set before its status moves to DOWNLOADED.
                        currentCache.setFlag(key, true);
                        currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // counted must be computed before the key leaves pendingDownloads, because
                        // the removal below would make isPending false.
                        final boolean counted = currentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Downloads for the current file are counted even when the key was never
                        // marked pending, since download() counted them when starting the
                        // downloader.
                        if (counted) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download that belongs to another file is forwarded to AudioCacheUpdater so
                    // that file's stored cache records it. This also runs when the block above
                    // already applied the event to the current cache.
                    if (false == currentFile) {
                        // send message to update the cache
                        final String path = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.TO_PATH");
                        // Without a file name, key and destination path the updater gets nothing
                        // to record, so the handler returns early.
                        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
                            return;
                        }
                        Intent updateIntent = new Intent("com.mivorio.dev546104.app957956.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (null != intent) {
                            // All downloader extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and the lines below set the file name, key and path
                            // under the names the updater request uses.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.mivorio.dev546104.app957956.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.mivorio.dev546104.app957956.extra.KEY", key);
                        updateIntent.putExtra("com.mivorio.dev546104.app957956.extra.PATH", path);
                        // Started as a foreground service so the update can run while the app is
                        // in the background on newer Android versions.
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.mivorio.dev546104.app957956.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || currentCache.isDownloaded(key)) {
                        final long progress = intent.getLongExtra("com.mivorio.dev546104.app957956.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.mivorio.dev546104.app957956.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.TO_PATH");
                        String fileName = "";
                        if (path != null) {
                            fileName = path;
                            int pos = fileName.lastIndexOf('/');
                            if (pos < 0) {
                                pos = fileName.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = fileName.substring(pos + 1);
                            }
                        }
                        // The byte counts are cast to int for setProgress. Progress is not
                        // determinate-unknown (false), so a total of 0 shows an empty bar.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // The same id as the foreground notification, so this replaces its content
                        // instead of adding a second entry.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev546104.app957956.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || currentCache.isDownloaded(key)) {
                        // The status moves to CANCELLED before the count is settled, and no
                        // broadcast of its own is sent.
                        currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                        if (currentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app957956.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (currentFile || currentCache.isDownloaded(key)) {
                        // The status moves to ERROR before the error broadcast, so listeners see
                        // the item's state already updated.
                        currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                        // A downloader error message travels in the ERROR_MESSAGE extra of the
                        // cache ERROR broadcast, with the key in FILE. Without a message,
                        // broadcastError sends FILE as an empty string.
                        String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev546104.app957956.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev546104.app957956.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.mivorio.dev546104.app957956.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // The count is settled as for a cancel, so a failed download still lets
                        // the service leave foreground.
                        if (currentFile || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfDirty();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every broadcast this service sends or receives goes through this in-process manager, which
     * onCreate sets up before registering the receivers.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. With START_NOT_STICKY the system does not
        // restart the service with a null intent.
        final String action = intent.getAction();
        // START only brings the service up; onCreate has already registered the receivers.
        if (action.equals("com.mivorio.dev546104.app957956.AudioCache.action.START")) {
            // nothing to do
        }
        else if (action.equals("com.mivorio.dev546104.app957956.AudioCache.action.LOAD_CACHE")) {
            // A missing FILENAME falls back to the current file; if both are empty, loadFile
            // ignores the request.
            String filename = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadFile(filename);
        }
        else if (action.equals("com.mivorio.dev546104.app957956.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED, the save is skipped unless isDirty. Without it, the cache is
            // saved regardless.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev546104.app957956.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev546104.app957956.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.mivorio.dev546104.app957956.AudioCache.action.DOWNLOAD")) {
            // Extras unpack into the same download() used by bound clients.
            final String fromUri = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app957956.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev546104.app957956.AudioCache.action.DELETE")) {
            // Deletes the cached copy for this source URI through the same path as bound clients.
            final String fromUri = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FROM_URI");
            deleteItem(fromUri);
        }
        // The service is not restarted after the process is killed; clients must send a command
        // again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Fixed capacity, 1024, passed to each AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads, which a receiver must later decrement, and promotes
     * the service with the download notification.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Registers or, when cache is null, unregisters a cache under its file name. Empty or null
     * names are ignored, and the map is created on first registration.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (null == caches) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name or before any cache has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Persists "notfound_" plus the file name as true in the service's private preferences.
     * apply() writes asynchronously, and the flag survives restarts; nothing here clears it.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes, defaulting to false for names never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notfound = false;
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notfound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notfound;
    }

    /**
     * Starts AudioCacheSaver for one file. Ignores empty names, null caches and a repeat of the
     * save in flight.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (false == filename.equals(savingFileName)) { // if already saving this file, don't start another save
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The cache is registered under its name before the saver starts, so it can be
                // found by that name while the save runs.
                registerCache(filename, cache);
                intent.putExtra("com.mivorio.dev546104.app957956.extra.FILENAME", filename);
                // A save of a different name replaces savingFileName, so the saver receiver then
                // acts only on the newer save's results.
                savingFileName = filename;
                // Stamped before the saver starts; changes arriving during the save are later than
                // this and stay dirty after SAVED.
                saveStartTime = System.currentTimeMillis();
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for a file unless that same file is already loading. The result
     * arrives in AudioCacheLoaderReceiver, which installs it only if the file is then current.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (false == filename.equals(loadingFileName)) { // if already loading this file, don't start another load
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev546104.app957956.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Makes filename the current file. With no registered cache, a fresh empty cache is registered
     * and a load is requested, and the previous in-memory cache is not merged. With a registered
     * cache, it is adopted and, when saveOld is true, receives the previous in-memory contents.
     */
    private void switchCurrentFile(String filename, boolean saveOld) {
        AudioCacheMap existingCache = getCache(filename);
        if (existingCache == null) {
            currentCache = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteListener);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache); // now in caches map
            // load replacement
            loadFile(filename);
        }
        else {
            existingCache.deleteListener = deleteListener;
            existingCache.statusListener = statusListener;
            if (saveOld) {
                if (null != currentCache && existingCache != currentCache) {
                    existingCache.mergeFrom(currentCache);
                }
            }
            currentCache = existingCache;
        }
        // The name changes last, after the cache, so the loader receiver's current-file check
        // matches the new file once its load arrives.
        currentFileName = filename;
    }

    /**
     * Registering first keeps the old file's cache reachable by name after the switch, and it also
     * hands the same instance to the saver.
     */
    private void saveCurrent() {
        registerCache(currentFileName, currentCache); // save in map using name of old file name
        saveCache(currentFileName);
    }

    /**
     * Always saves currentCache, whatever name is given, so callers must pass the name the current
     * cache should be stored under.
     */
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current cache under its own name. With no current file, startSaver ignores the
     * empty name and nothing is saved.
     */
    private void saveIfDirty() {
        if (isDirty()) {
            long now = System.currentTimeMillis();
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later; the notification
     * is ongoing and alerts once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Null-safe membership test; false for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The set is recreated on first use after markPending or a receiver has emptied it. Adding a
     * key already present changes nothing.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Sets up the broadcast manager and notification channel, makes sure a current cache exists
     * with its status listener, and registers the four receivers. The null guards register each
     * receiver once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from API 26. This one is low importance, secret on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A missing cache, or AudioCacheMap.EMPTY, is replaced with a real one so the controller
        // methods have a cache to write to.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(AudioCacheService.getCacheSize(), deleteListener);
        }
        // Attached here because the field initializer cannot pass statusListener to the
        // constructor.
        currentCache.statusListener = statusListener;

        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app957956.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev546104.app957956.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev546104.app957956.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app957956.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared on registration so a stale name cannot block the first save.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app957956.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev546104.app957956.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared for the same reason, so the first loadFile is not rejected as a
                // duplicate.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app957956.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app957956.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfDirty();

        // The cache may live on in the static map, so its listeners are cut to stop it calling
        // back into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a binder that hands clients this instance, so they call the AudioCacheController
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again.
        return true; // rebind
    }

    /**
     * The broadcast helpers below all send locally with CATEGORY_DEFAULT, which matches the
     * filters used for this app's receivers; the action names which event occurred.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app957956.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app957956.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app957956.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A general error without a message, with FILE set to the empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app957956.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An error tied to one key, with a human-readable message for display.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app957956.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, so receivers convert it back with
     * CacheState.valueOf.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app957956.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev546104.app957956.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a cache file finished loading; used after both a plain load and a merge.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app957956.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app957956.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app957956.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds a cached file on disk and skips the network.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app957956.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev546104.app957956.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The item setters below delegate to the current cache and do nothing after onDestroy. Status
     * changes reach statusListener, which marks the cache dirty.
     */
    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(key, progress, status);
        }
    }

    @Override
    public final CacheItem getItem(String key) {
        // CacheItem.empty() stands in when there is no cache, so callers need not check for null.
        return currentCache != null ? currentCache.getItem(key) : CacheItem.empty();
    }

    /**
     * Clears a cached item's file. It returns true whenever the key is cached and caching is
     * allowed, even if no path is recorded. It returns false for a null or empty key, a missing
     * cache or a disallowed setting.
     */
    @Override
    public final boolean deleteItem(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            if (CacheSettings.isAllowed()) {
                if (currentCache.isCached(key)) {
                    final String path = currentCache.getItemPath(key);
                    if (path != null && path.length() > 0) {
                        final File f = new File(path);
                        if (f.exists()) {
                            final AudioCacheMap cache = currentCache;
                            // The file is deleted off the calling thread. The flag and status are
                            // reset only on success, and failure sends an error broadcast with the
                            // path.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onDelete(boolean success) {
                                    if (success) {
                                        // This callback runs after the file delete completes. It
                                        // uses the cache that held the item when the delete started.
                                        cache.setFlag(key, false);
                                        cache.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // With no file on disk, the item is reset at once with no broadcast.
                            currentCache.setFlag(key, false);
                            currentCache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean downloadDefault(String key) {
        // Download with no overwrite, no autoplay and no autoplay intent.
        return download(key, false, false, null);
    }

    @Override
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already counted as pending returns true without starting a second downloader or
        // counting again.
        if (isPending(key)) {
            // already downloading
            return true;
        }

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The service enters foreground and counts one download only when the downloader is
        // started below, so every count has a matching decrement.

        if (currentCache != null && key != null && key.length() > 0) {
            // Unless overwrite is set, an item whose file exists is served from the cache. It is
            // set READY, ALREADY_IN_CACHE is broadcast, autoplay fires, and no download or count
            // happens.
            if (!overwrite && currentCache.isCached(key)) {
                String path = currentCache.getItemPath(key);
                File f = new File(path);
                if (f.exists()) {
                    currentCache.setStatus(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, path);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    return true;
                }
            }
            // When downloads are not allowed, or the key is empty, the method falls through and
            // returns false.
            if (CacheSettings.isAllowed()) {
                currentCache.setStatus(key, CacheItem.CacheState.QUEUED);
                // The cache directory is created, and a local path is assigned to the item, before
                // the downloader starts.
                new File(currentCache.getDirectory()).mkdirs();
                String localPath = currentCache.makePath(key);
                currentCache.setItemPath(key, localPath);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev546104.app957956.extra.TO_PATH", currentCache.getItemPath(key));
                intent.putExtra("com.mivorio.dev546104.app957956.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request so FileDownloaderReceiver can
                // tell whether the finished download still belongs to the current file.
                intent.putExtra("com.mivorio.dev546104.app957956.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev546104.app957956.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev546104.app957956.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite argument only
                // decides whether the cached-file shortcut above is taken.
                intent.putExtra("com.mivorio.dev546104.app957956.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                // text/html is listed as unacceptable, so the downloader can reject HTML
                // responses.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev546104.app957956.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // The service enters foreground and counts the download before the downloader
                // starts, and the key is marked pending right after.
                startDownloadForeground(notification);
                startService(intent);
                markPending(key);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String key) {
        // Cancellation is requested only for QUEUED or DOWNLOADING items. The outcome arrives as a
        // FileDownloader CANCELLED broadcast, which settles the count.
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = currentCache.getItemStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev546104.app957956.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev546104.app957956.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev546104.app957956.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean isDownloaded(String key) {
        // The query methods below answer from the current cache and return false or "" when it is
        // gone.
        return currentCache != null ? currentCache.isDownloaded(key) : false;
    }

    @Override
    public final boolean isCached(String key) {
        return currentCache != null ? currentCache.isCached(key) : false;
    }

    @Override
    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    @Override
    public final String getItemPath(String key) {
        return currentCache != null ? currentCache.getItemPath(key) : "";
    }

    @Override
    public final String getItemUri(String key) {
        return currentCache != null ? currentCache.getItemUri(key) : "";
    }

    @Override
    public final void setCurrentFile(String filename) {
        // filename must be non-null. Selecting the current file does nothing. With no current file, the
        // in-memory cache is merged into the selected one rather than saved.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCurrentFile(filename, true);
                    return;
                }

                // save cache in memory to disk so it can be restored later
                saveCurrent();
            }

            switchCurrentFile(filename, false);
        }
    }

    @Override
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            if (false == isNotFound(this, filename)) {
                if (false == filename.equals(currentFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev546104.app957956.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev546104.app957956.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

}
