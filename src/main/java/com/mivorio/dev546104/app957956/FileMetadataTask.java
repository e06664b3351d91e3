package com.mivorio.dev546104.app957956;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of an audio file given by its path or its web uri. */
public class FileMetadataTask extends TrackInfoTask<String> {

    /** The same contract as the asset task's, so one listener serves both. */
    public interface Listener extends AssetInfoTask.Listener {
    }

    private final Listener listener;

    public FileMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object read(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web uris take the overload with a header map; plain paths are opened directly.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackTags.read(retriever);
        } finally {
            TrackTags.release(retriever);
        }
    }

    @Override
    protected void deliver(Object result, Exception error) {
        listener.onTagsRead((TrackTags) result, error);
    }
}
