package com.mivorio.dev546104.app957956;

/**
 * One entry of an AudioCacheMap: what is known about the local copy of one track, whose uri is
 * the entry's key.
 */
public class CacheItem {

    /**
     * The download state of the local copy, and the playback state of the track while it plays.
     * Broadcast by name (name()) in AudioCache.broadcast.STATUS_CHANGE.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * This is the single instance returned by empty() for every missing key.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Stays NONE until the cache records a state.
     */
    public CacheState state = CacheState.NONE;
    /** Download progress, or the saved playback position, as the caller sets it. */
    public int progress;
    /** The keep flag: the local copy is there and is kept when the cache is full. */
    public boolean persistent;
    /** Name of the local copy inside the cache directory; empty when there is none. */
    public String fileName = "";

    /**
     * The item returned for keys the cache does not hold. Shared, so it must not be changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Each field is copied. fileName is an immutable String, so changes to the copy never reach
     * the original.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.progress = progress;
        item.persistent = persistent;
        item.fileName = fileName;
        return item;
    }
}
