package com.mivorio.dev546104.app957956;

import android.net.Uri;

/**
 * Prepares the uri of a link before it is handed to another app.
 */
public final class IntentFactory {

    /**
     * Option bit of applyOptions: the #fragment is an anchor of the page and means nothing to the
     * app that receives the uri, so it is left out.
     */
    static final int DROP_FRAGMENT = 0x0400;

    private IntentFactory() {
    }

    /** Applies the option bits set in flags; bits other than those above are not read. */
    public static Uri applyOptions(Uri uri, int flags) {
        if (((flags & DROP_FRAGMENT) != 0) && (uri.getFragment() != null))
            return uri.buildUpon().fragment(null).build();
        return uri;
    }

    /**
     * The uri to hand to another app for a link the WebView does not load itself.
     *
     * @throws IllegalArgumentException for a relative uri, and for a file: uri (the app's assets
     *         and files, which other apps cannot read)
     */
    public static Uri toExternalUri(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null)
            throw new IllegalArgumentException("No scheme: " + uri);
        // Compared ignoring case, so "FILE:" uris are refused as well.
        if ("file".equalsIgnoreCase(scheme))
            throw new IllegalArgumentException("App file: " + uri);
        return uri;
    }
}
