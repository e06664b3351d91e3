package com.mivorio.dev546104.app957956;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of an audio asset; the descriptor is closed afterwards. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public interface Listener {
        /**
         * @param tags  the asset's tags, null when it has none or on failure
         * @param error why they could not be read, null on success
         */
        void onTagsRead(TrackTags tags, Exception error);
    }

    /**
     * Called once per task with the result of read, or the exception it threw.
     */
    private final Listener listener;

    public AssetInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object read(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the read to the asset's own bytes within the file the
            // descriptor opens.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return TrackTags.read(retriever);
        } finally {
            // Runs on success and on failure, so the retriever is released and the descriptor
            // closed either way; the descriptor cannot be used after read.
            TrackTags.release(retriever);
            asset.close();
        }
    }

    @Override
    protected void deliver(Object result, Exception error) {
        // result is what read returned, a TrackTags or null.
        listener.onTagsRead((TrackTags) result, error);
    }
}
