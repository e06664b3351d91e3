package com.mivorio.dev546104.app957956;

import java.util.Locale;

/** Formats a playback time in milliseconds as minutes and seconds, "m:ss" (e.g. 61000 gives "1:01"). */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Zero or negative times give "0:00". Minutes never roll into hours: 3600000 gives
        // "60:00".
        int seconds = ms > 0 ? ms / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
