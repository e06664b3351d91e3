package com.mivorio.dev546104.app957956;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache (implemented by AudioCacheService). Keys are
 * track uris.
 */
public interface AudioCacheController {

    /** Told of every change of an item's state. */
    interface StatusListener {
        /**
         * key is the track uri whose item changed; status is the new state.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.CacheState status);

    CacheItem getItem(String key);

    boolean deleteItem(String key);

    boolean downloadDefault(String key);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean isDownloaded(String key);

    boolean isCached(String key);

    String getCacheDirectory();

    String getItemPath(String key);

    String getItemUri(String key);

    /**
     * filename names a cache file among the app's private files, the name caches are registered
     * under.
     */
    void setCurrentFile(String filename);

    void mergeAndDelete(String filename);
}
