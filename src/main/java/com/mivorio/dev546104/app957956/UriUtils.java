package com.mivorio.dev546104.app957956;

import android.net.Uri;

/**
 * Tells the kinds of links in the app's web pages apart and gives their texts for messages.
 */
public final class UriUtils {

    /** The scheme of the app's own links, e.g. mivorio://Activity000. */
    static final String INTERNAL_SCHEME = "mivorio";

    private UriUtils() {
    }

    /**
     * The scheme match is case-sensitive, unlike isWebUri, and a relative uri with no scheme gives
     * false.
     */
    public static boolean isInternalUri(Uri uri) {
        return INTERNAL_SCHEME.equals(uri.getScheme());
    }

    /** http and https links: the WebView loads these itself. */
    public static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        // equalsIgnoreCase takes a null scheme, so a relative uri is not a web uri.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** The uri as a reader sees it, with its %-escapes decoded. */
    public static String getDisplayName(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * The number of a tel: link as the dialer takes it: pages also write tel://number, which would
     * show the slashes in the dialer.
     */
    public static Uri getDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//"))
            number = number.substring(2);
        return Uri.fromParts("tel", number, null);
    }

    /** A web address shortened for a message: no http(s)://, no www., no trailing slash. */
    public static String formatDisplayUrl(String url) {
        String text = url;
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        if (lower.startsWith("http://"))
            text = text.substring(7);
        else if (lower.startsWith("https://"))
            text = text.substring(8);
        if (text.toLowerCase(java.util.Locale.ROOT).startsWith("www."))
            text = text.substring(4);
        // Only one trailing slash is removed.
        if (text.endsWith("/"))
            text = text.substring(0, text.length() - 1);
        return text;
    }
}
