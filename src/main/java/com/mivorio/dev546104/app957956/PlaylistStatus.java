package com.mivorio.dev546104.app957956;

/**
 * What a playlist manager is doing or last did; stored by name in the manager's preferences and
 * sent with its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming a constant makes an already saved status unreadable.
     */
    UNKNOWN,
    LOADING,
    /** Loaded from a file no older than the maximum age. */
    FRESH,
    /** The saved file is older than the maximum age (or dated in the future). */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
