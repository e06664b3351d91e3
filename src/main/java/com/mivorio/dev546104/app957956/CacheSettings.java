package com.mivorio.dev546104.app957956;

/**
 * The audio cache's switches. The app has no settings screen for them, so all are on.
 */
public final class CacheSettings {

    /**
     * The class only holds static switches and is never instantiated.
     */
    private CacheSettings() {
    }

    /** Whether AudioCacheService may download and delete local copies at all. */
    public static boolean isAllowed() {
        return true;
    }

    /** Whether downloaded copies are kept and used. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Whether items left QUEUED are downloaded when a screen syncs its list with the cache. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
