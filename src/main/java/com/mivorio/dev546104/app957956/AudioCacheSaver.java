package com.mivorio.dev546104.app957956;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService.registerCache under FILENAME to the app's
 * private file of that name and broadcasts SAVED; ERROR (no such cache, or the write failed) or
 * CANCELLED otherwise, each with FILENAME. Started with startForegroundService, so it shows a
 * notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly or the
        // system stops it, so this runs on every start, before the intent is queued.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        // With no cache registered under the name, nothing is written and the existing file is
        // left as it is.
        if (cache == null) {
            broadcast("ERROR", filename);
            return;
        }
        // Checked only before writing; once begun, a write runs to the end.
        if (cancelled) {
            broadcast("CANCELLED", filename);
            return;
        }
        try {
            cache.writeFile(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", filename);
            return;
        }
        broadcast("SAVED", filename);
    }

    /** The notification the cache's file services show while they run in the foreground. */
    static Notification buildNotification(Context context) {
        // On Android 8 and later the "audio_cache" channel must exist for the notification to be
        // shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    private void broadcast(String what, String filename) {
        Intent intent = new Intent("com.mivorio.dev546104.app957956.AudioCacheSaver.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is sent back, not the other extras of the request.
        intent.putExtra("com.mivorio.dev546104.app957956.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
