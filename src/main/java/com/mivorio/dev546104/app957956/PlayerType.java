package com.mivorio.dev546104.app957956;

/**
 * How a track is played: the kind of an AudioItem. In a screen's track types array an entry names
 * its kind in lower case ("asset", "file", "stream").
 */
public enum PlayerType {
    /** A file in the app's assets, opened relative to the playlist's folder. */
    ASSET,
    /** A remote audio file of fixed length: it can be downloaded and cached. */
    FILE,
    /** A live stream (internet radio): no fixed length, never cached or set as a sound. */
    STREAM;

    public boolean isLiveStream() {
        // Only STREAM counts as live; ASSET and FILE have a fixed length.
        return this == STREAM;
    }
}
