package com.mivorio.dev546104.app957956;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download finished for a cache that is not AudioCacheService's current one
 * (SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH): the cache registered under that file name,
 * or else the one stored in that file (a new one if there is none), gets the item marked
 * DOWNLOADED and kept, and is written back to the file. Broadcasts SAVED, ERROR or CANCELLED with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with
 * startForegroundService, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses a different notification id from AudioCacheSaver, so both services can run in the
        // foreground at once.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored, with no broadcast.
        if (!"com.mivorio.dev546104.app957956.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.PATH");
        try {
            // The registered cache is preferred so the change reaches the copy in memory as well
            // as the file.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                // Without a file the cache starts empty; writeFile then creates the file.
                if (getFileStreamPath(filename).exists()) {
                    cache.readFile(this, filename);
                }
            }
            // Checked once, before any change, so a cancelled request leaves both cache and file
            // untouched.
            if (cancelled) {
                broadcast("CANCELLED", intent);
                return;
            }
            // The path and keep flag are set before the state, so a status listener told of
            // DOWNLOADED already finds them.
            cache.setItemPath(key, path);
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Written back even when the cache is a registered one that is also held in memory.
            cache.writeFile(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
            return;
        }
        broadcast("SAVED", intent);
    }

    private void broadcast(String what, Intent request) {
        Intent intent = new Intent("com.mivorio.dev546104.app957956.AudioCacheUpdater.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras so receivers get KEY, PATH and the autoplay extras back.
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
