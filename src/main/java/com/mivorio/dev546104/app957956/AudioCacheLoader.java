package com.mivorio.dev546104.app957956;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's private files) into a new AudioCacheMap, registers
 * it with AudioCacheService.registerCache under the file's name and broadcasts LOADED;
 * FILE_NOT_FOUND, ERROR or CANCELLED otherwise. Every broadcast carries the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // A load still running on the worker thread is reported as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FILENAME");
        // Checked first so a missing file is told apart from one that fails to read.
        if (!getFileStreamPath(filename).exists()) {
            broadcast("FILE_NOT_FOUND", intent);
            return;
        }
        // No purge runs while reading, so a file with more items than the capacity leaves the map
        // over capacity until its next change.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        try {
            cache.readFile(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast("ERROR", intent);
            return;
        }
        // Checked only after the read: a finished read is dropped rather than registered once the
        // service is being destroyed.
        if (cancelled) {
            broadcast("CANCELLED", intent);
            return;
        }
        AudioCacheService.registerCache(filename, cache);
        broadcast("LOADED", intent);
    }

    private void broadcast(String what, Intent request) {
        Intent intent = new Intent("com.mivorio.dev546104.app957956.AudioCacheLoader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras so receivers can match the broadcast to their request.
        intent.putExtras(request.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
