package com.mivorio.dev546104.app957956;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's figures from the status page of the server it plays from: the page
 * /7.html on the stream's host and port (e.g. stream "http://host:8000/;stream.mp3" gives
 * "http://host:8000/7.html").
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLISECS = 15000;

    public interface Listener {
        /**
         * @param info  the figures; {@link TrackInfo2#empty()} when there are none, never null
         * @param error why the page could not be read, null on success
         */
        void onMetadataFetched(TrackInfo2 info, Exception error);
    }

    private final Listener listener;

    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object read(String streamUri) throws IOException {
        // An absolute path resolved against the stream replaces its path and query, keeping
        // scheme, host and port.
        URL statusPage = new URL(new URL(streamUri), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            // Connecting and each read wait at most 15 s, so a silent server ends in a
            // SocketTimeoutException.
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            // SHOUTCAST servers answer a non-browser client with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The code is checked before reading, so an error page fails with its status instead
            // of being parsed.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + statusPage);
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    page.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return TrackInfo2.parse(page.toString("UTF-8"));
        } finally {
            // Disconnected in every case, also after a failed read or a non-200 answer.
            connection.disconnect();
        }
    }

    @Override
    protected void deliver(Object result, Exception error) {
        listener.onMetadataFetched(result != null ? (TrackInfo2) result : TrackInfo2.empty(), error);
    }
}
