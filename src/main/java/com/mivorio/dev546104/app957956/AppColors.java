package com.mivorio.dev546104.app957956;

import android.content.Context;

/**
 * The app's own identity as the screens show it: its icon, its name, and whether it shows ads.
 */
public final class AppColors {
    private AppColors() {
    }

    /** The app's icon resource (0 when it has none); screens fetch it once, keeping -1 until then. */
    public static int getAppIconRes(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * The app's name, as put in "listening to" texts when no track can be named. iconRes is the
     * value getAppIconRes gave the caller; the app is the same one, so the name is its label.
     */
    public static String getAppName(Context context, int iconRes) {
        // loadLabel falls back to the package name when the app has no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The ad network this app's ads come from (AdResultCodes.ADMOB), or AdResultCodes.NONE when ads are off. */
    public static int getAdStatus(Context context) {
        // load reads the settings the first time for this application, so this works before any
        // screen has asked for ads.
        return AdNetworkRegistry.load(context).isNetworkEnabled("admob") ? AdResultCodes.ADMOB : AdResultCodes.NONE;
    }
}
