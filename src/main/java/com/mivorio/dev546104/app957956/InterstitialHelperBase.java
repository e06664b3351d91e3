package com.mivorio.dev546104.app957956;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * One interstitial source. AdLoader asks it to load when a screen is created and to show a loaded
 * ad when a screen is returned to; the subclass reports a close or a failed load through
 * notifyAdClosed / notifyAdFailedToLoad, which pass it on to the listener AdLoader set.
 */
public abstract class InterstitialHelperBase {
    /** Told when an interstitial of this helper is closed or fails to load. */
    interface Listener {
        void onInterstitialClosed(InterstitialHelperBase helper, Activity shownFrom);

        void onInterstitialFailedToLoad(InterstitialHelperBase helper);
    }

    /** True from markShown until markInterstitialClosed: an interstitial covers the app. */
    private static boolean interstitialShowing;

    /**
     * Null until AdLoader sets it; the notify methods then do nothing.
     */
    Listener listener;
    /**
     * Weak, so a screen closed while the ad is up is not kept in memory; the close then reports a
     * null screen.
     */
    private WeakReference<Activity> shownFrom;

    protected abstract void destroy();

    protected abstract int getType();

    protected abstract boolean isEnabled();

    protected abstract boolean isLoaded(Context context);

    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract boolean show(Activity activity);

    /** The ad network's name as AdNetworkRegistry knows it; "none" for a helper with no network. */
    public String getNetworkName() {
        return "none";
    }

    /** The screen that shows the interstitial is pausing; nothing to do by default. */
    protected void onPause(Activity activity) {
    }

    static boolean isInterstitialShowing() {
        return interstitialShowing;
    }

    static void markInterstitialClosed() {
        interstitialShowing = false;
    }

    /** Records that this helper is showing an interstitial over the given screen. */
    void markShown(Activity activity) {
        // One flag for all helpers: it tells whether any interstitial covers the app.
        interstitialShowing = true;
        shownFrom = new WeakReference<Activity>(activity);
    }

    /**
     * Leaves the showing flag set; only markInterstitialClosed clears it.
     */
    void notifyAdClosed() {
        Activity activity = shownFrom != null ? shownFrom.get() : null;
        // Cleared before the listener is told, so a second close report carries a null screen.
        shownFrom = null;
        if (listener != null) {
            listener.onInterstitialClosed(this, activity);
        }
    }

    void notifyAdFailedToLoad() {
        if (listener != null) {
            listener.onInterstitialFailedToLoad(this);
        }
    }
}
