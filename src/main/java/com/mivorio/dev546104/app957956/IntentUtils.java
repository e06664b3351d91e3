package com.mivorio.dev546104.app957956;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Starts the apps that take the links of the app's web pages.
 */
public final class IntentUtils {

    /** Extra read by Custompage852820: the page path after file:///android_asset/Custompage852820. */
    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev546104.app957956.NAVIGATION_PAGE";

    private IntentUtils() {
    }

    /**
     * Opens url in the app that takes links (a browser, or the app of the url's scheme), as a
     * link followed from a web page: only activities that allow that (BROWSABLE) are started.
     *
     * @throws android.content.ActivityNotFoundException when no app takes it
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The platform requires a new task when an activity is started from a context that is not
        // an activity.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The intent for a link of the given scheme: sms/smsto compose a message, others view. */
    public static Intent createIntent(Uri uri, String scheme) {
        // Scheme compared case-sensitively: "SMS" gets VIEW.
        if ("sms".equals(scheme) || "smsto".equals(scheme))
            return new Intent(Intent.ACTION_SENDTO, uri);
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * Opens the app's own screen that a mivorio: link names: the host is the screen's class
     * (mivorio://Audio518983), a path is the page a Custompage852820 screen loads
     * (mivorio://Custompage852820/index.html). Returns false when no such screen exists.
     */
    public static boolean handleInternalUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if ((screen == null) || screen.isEmpty())
            return false;
        Intent intent = new Intent();
        // The host becomes a class in this app's package: "Audio518983" gives
        // com.mivorio.dev546104.app957956.Audio518983.
        intent.setClassName(activity, IntentUtils.class.getPackage().getName() + "." + screen);
        // Only a screen the manifest declares resolves; any other host is refused before
        // startActivity could throw.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null)
            return false;
        String page = uri.getPath();
        // A bare "/" path names no page: only "/index.html" and longer are passed on.
        if ((page != null) && (page.length() > 1))
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        activity.startActivity(intent);
        return true;
    }
}
