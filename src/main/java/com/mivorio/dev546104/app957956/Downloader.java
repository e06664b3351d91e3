package com.mivorio.dev546104.app957956;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a uri into a file, reporting progress to a listener that can stop it.
 */
public final class Downloader {

    public interface ProgressListener {
        /** Bytes read between two onProgress calls; asked once the total is known. */
        int getBufferSize();

        /** The length the server announced, or -1 when it announced none. */
        void setTotalBytes(long totalBytes);

        /** Called after each buffer with the bytes read so far; returns true to stop. */
        boolean onProgress(long bytes);
    }

    private Downloader() {
    }

    /**
     * Fetches fromUri with the given Accept header (none when null) and writes the body to the
     * file. Fails on an HTTP error status and on a Content-Type listed in unacceptableMimeTypes
     * (e.g. an error page served as text/html), before the file is touched. A download that fails
     * or is stopped by the listener leaves no file behind.
     */
    public static void download(String fromUri, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        // No request is sent yet; getResponseCode connects.
        URLConnection connection = new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                // Only 2xx counts as success. The file is not created before this check and the
                // type check pass.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + fromUri);
                }
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // E.g. "Audio/MPEG; charset=x" becomes "audio/mpeg", so the set's entries must be
                // lowercase.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            String length = connection.getHeaderField("Content-Length");
            listener.setTotalBytes(length != null ? Long.parseLong(length.trim()) : -1);
            // The buffer is sized once, after setTotalBytes.
            byte[] buffer = new byte[listener.getBufferSize()];

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                long total = 0;
                boolean stopped = false;
                int filled;
                do {
                    // Fill the whole buffer (or reach the end) before reporting.
                    filled = 0;
                    int n = 0;
                    // read may return fewer bytes than asked, so it loops until the buffer is full
                    // or the stream ends.
                    while (filled < buffer.length && (n = in.read(buffer, filled, buffer.length - filled)) != -1) {
                        filled += n;
                    }
                    out.write(buffer, 0, filled);
                    total += filled;
                    stopped = listener.onProgress(total);
                } while (filled == buffer.length && !stopped);
                complete = !stopped;
            } finally {
                in.close();
                out.close();
                // The file is deleted on an exception and when the listener stops the download.
                if (!complete) {
                    to.delete();
                }
            }
        } finally {
            // disconnect releases the HTTP connection even when the download failed.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
