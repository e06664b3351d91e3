package com.mivorio.dev546104.app957956;

import android.text.Html;

import java.io.IOException;
import java.util.Locale;

/**
 * Figures of a live stream's server, as its status page gives them. {@link #empty()} is the one
 * "no figures" instance; the screens compare it by identity.
 */
public class TrackInfo2 {

    /**
     * Shared by every caller and compared by identity. Its public fields must not be written.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    /** Non-zero when the server reports the stream as up. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song now playing on the stream, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a SHOUTCAST-style status page (/7.html): inside {@code <body>} one line
     * "currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
     * where the song title may itself hold commas.
     * For example "12,1,30,100,9,128,Artist - Song" gives 12 listeners (9 unique), online, peak 30,
     * max 100, 128 kbit/s.
     */
    @SuppressWarnings("deprecation")
    static TrackInfo2 parse(String page) throws IOException {
        String text = page;
        // Tags are found case-insensitively in the lower-cased copy, but the text is cut from page
        // so the title keeps its case.
        String lower = page.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        if (start >= 0) {
            int end = lower.indexOf("</body>", start);
            // Without "</body>" the text runs to the end of the page. Without "<body>" the whole
            // page is parsed.
            text = page.substring(start + "<body>".length(), end >= 0 ? end : page.length());
        }
        // The limit of 7 keeps commas of the title in the last field: "...,128,A, B" gives the
        // title "A, B".
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a stream status page: " + text.trim());
        }
        TrackInfo2 info = new TrackInfo2();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a stream status page: " + text.trim(), e);
        }
        // fromHtml decodes entities, so "&amp;" becomes "&".
        info.songTitle = Html.fromHtml(fields[6]).toString().trim();
        return info;
    }
}
