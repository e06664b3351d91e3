package com.mivorio.dev546104.app957956;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file: title, artist, album and year (each null when the file has none). */
public class TrackTags {

    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is set; null when the file has none of them.
     */
    static TrackTags read(MediaMetadataRetriever retriever) {
        TrackTags tags = new TrackTags();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null only when all four tags are missing. If any one tag is present, an object is
        // returned with the others null.
        if (tags.title == null && tags.artist == null && tags.album == null && tags.year == null) {
            return null;
        }
        return tags;
    }

    /**
     * The IOException is caught here so callers can release the retriever in a finally block
     * without handling it.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (java.io.IOException e) {
            // nothing was being read any more
        }
    }
}
