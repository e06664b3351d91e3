package com.mivorio.dev546104.app957956;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Drives the app's ad helpers. A screen calls loadBanner / loadAd when it is created (and again
 * from onDelayedAdLoad): the banner helpers are asked in turn to fill the screen's ad slot, which
 * stays hidden unless one of them shows a banner, and every interstitial helper that is on and
 * has nothing loaded starts a load. resume() (a screen is returned to) shows the first loaded
 * interstitial. After an interstitial closes, its helper loads the next one.
 */
public final class AdLoader {
    private static Context appContext;
    static BannerHelperBase[] bannerHelpers;
    static InterstitialHelperBase[] interstitialHelpers;
    /** The screen that asked for ads last. */
    private static WeakReference<Activity> currentActivity;

    private static final InterstitialHelperBase.Listener interstitialListener = new InterstitialHelperBase.Listener() {
        @Override
        public void onInterstitialClosed(InterstitialHelperBase helper, Activity shownFrom) {
            // An interstitial that was shown from no screen, or whose helper has since been turned
            // off, is not reloaded.
            if (shownFrom != null && helper.isEnabled()) {
                helper.loadInterstitial(shownFrom);
            }
        }

        @Override
        public void onInterstitialFailedToLoad(InterstitialHelperBase helper) {
            // The helper has dropped the failed ad; the next screen created loads again.
        }
    };

    private AdLoader() {
    }

    /** The banner slot and interstitials of a screen's content placement. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        loadAd(activity, adLayout, AdSettings.AdPlacement.CONTENT);
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.AdPlacement placement) {
        setUp(activity);
        // Held weakly so a finished screen can be collected; resume then finds null and does
        // nothing.
        currentActivity = new WeakReference<Activity>(activity);
        boolean bannerShown = false;
        for (BannerHelperBase helper : bannerHelpers) {
            // showBanner is only asked after loadBanner succeeds; the first helper that shows a
            // banner wins and later helpers are not asked.
            if (helper.isEnabled() && helper.loadBanner(activity, adLayout, placement.ordinal())
                    && helper.showBanner(activity, adLayout)) {
                bannerShown = true;
                break;
            }
        }
        // GONE rather than INVISIBLE, so an empty slot takes no room.
        adLayout.setVisibility(bannerShown ? View.VISIBLE : View.GONE);
        for (InterstitialHelperBase helper : interstitialHelpers) {
            // Only helpers with nothing loaded start a load, so repeated calls keep an ad that is
            // already waiting.
            if (helper.isEnabled() && !helper.isLoaded(activity)) {
                helper.loadInterstitial(activity);
            }
        }
    }

    /** A screen is shown again: the first loaded interstitial is shown over it. */
    public static void resume() {
        Activity activity = currentActivity != null ? currentActivity.get() : null;
        // Never shows an interstitial over one already showing.
        if (activity == null || InterstitialHelperBase.isInterstitialShowing()) {
            return;
        }
        for (InterstitialHelperBase helper : interstitialHelpers) {
            // A helper whose show fails falls through to the next one in array order.
            if (helper.isEnabled() && helper.isLoaded(activity) && helper.show(activity)) {
                return;
            }
        }
    }

    /** The app's setting (R.bool.ads_npa_required): only non-personalised ads may be requested. */
    public static boolean isNpaRequired() {
        return AdNetworkRegistry.getInstance().npaRequired;
    }

    /** Creates the helpers and reads the ad settings, once per application. */
    private static void setUp(Activity activity) {
        Context app = activity.getApplicationContext();
        // Compared by identity: in the same application the helpers and their loaded ads are kept.
        if (appContext == app) {
            return;
        }
        // Helpers from an earlier application are destroyed before being replaced.
        if (interstitialHelpers != null) {
            for (InterstitialHelperBase helper : interstitialHelpers) {
                helper.destroy();
            }
        }
        appContext = app;
        AdNetworkRegistry.load(app);
        bannerHelpers = new BannerHelperBase[] {
                new NoOpBannerA(), new NoOpBannerB(), new NoOpBannerC(), new NoOpBannerD()
        };
        // Array order is the order resume tries them in.
        interstitialHelpers = new InterstitialHelperBase[] {
                new AdMobInterstitial(app.getString(R.string.admob_interstitial_unit_id)),
                new NoOpInterstitialA(), new NoOpInterstitialB(), new NoOpInterstitialC()
        };
        for (InterstitialHelperBase helper : interstitialHelpers) {
            helper.listener = interstitialListener;
        }
        // The remembered screen belongs to the old application; loadAd sets it again right after.
        currentActivity = null;
    }
}
