/*
 * Robolectric tests of the ad flow. Starting Audio519144 and taking it through a leave-and-return
 * lifecycle shows the AdMob interstitial that AdLoader's first helper has loaded, and once that ad
 * is closed a new one is loading. Removing "admob" from the loaded registry means a banner request
 * leaves the slot hidden and creates no interstitial. The AdMob helper refuses to show an ad that
 * has not loaded, and it keeps a single load in flight. A failed load clears the ad, reaches the
 * helper's listener and still lets a fresh load start.
 */
package com.mivorio.dev546104.app957956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * A bare Activity and a LinearLayout slot give the helpers a context and a banner container
     * without starting any app screen.
     */
    private Activity activity;
    private LinearLayout slot;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so the helpers get a
        // resumed activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        slot = new LinearLayout(activity);
    }

    @Test
    public void screenLoadsAnInterstitialAndShowsItWhenReturnedTo() {
        ScreenPlaybackTest.bindAudioService();
        // Only a screen with an expandable playlist asks for the interstitial when it is returned to.
        ActivityController<Audio519144> controller = Robolectric.buildActivity(Audio519144.class).setup();
        Audio519144 screen = controller.get();
        // After setup the screen's content ad layout is GONE, while the interstitial already
        // counts as loaded for this screen.
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
        // The cast relies on slot 0 of AdLoader.interstitialHelpers holding the AdMob helper; any
        // other type fails here with ClassCastException.
        AdMobInterstitial admob = (AdMobInterstitial) AdLoader.interstitialHelpers[0];
        assertTrue(admob.isLoaded(screen));

        // Pause, stop, restart, start and resume is the path of leaving the screen and coming back
        // to it, and the return is what makes the screen show the interstitial.
        controller.pause().stop().restart().start().resume();
        // Kept so the test can later show that a different InterstitialAd has replaced the one
        // that was shown.
        InterstitialAd shown = admob.interstitial;
        assertTrue(InterstitialHelperBase.isInterstitialShowing());
        // Idling the main looper runs the tasks posted while the ad was showing. After it, the
        // base class no longer reports an interstitial as showing.
        shadowOf(Looper.getMainLooper()).idle();
        // Closed: reported through the base, AdLoader has the next one loading.
        assertFalse(InterstitialHelperBase.isInterstitialShowing());
        assertNotNull(admob.interstitial);
        assertNotSame(shown, admob.interstitial);
    }

    @Test
    public void nothingIsRequestedWithAdmobOff() {
        // enabledNetworks is edited on the registry just loaded, so for this test the AdLoader
        // calls that follow see admob as off.
        AdNetworkRegistry.load(activity).enabledNetworks.remove("admob");
        AdLoader.loadBanner(activity, slot);
        // With admob off, loadBanner neither gives the AdMob helper an InterstitialAd nor makes
        // the slot visible.
        assertNull(((AdMobInterstitial) AdLoader.interstitialHelpers[0]).interstitial);
        assertEquals(View.GONE, slot.getVisibility());
    }

    @Test
    public void admobHelperShowsOnlyALoadedAdAndKeepsALoadInFlight() {
        AdNetworkRegistry.load(activity);
        AdMobInterstitial admob = new AdMobInterstitial("unit");
        // A helper that was never asked to load has no ad, so show returns false.
        assertFalse(admob.show(activity));

        admob.loadInterstitial(activity);
        InterstitialAd loading = admob.interstitial;
        // A second load while the first is still pending keeps the same InterstitialAd, so only
        // one request is ever in flight.
        admob.loadInterstitial(activity);
        assertSame(loading, admob.interstitial);
        // The ad is still loading, so it cannot be shown yet.
        assertFalse(admob.show(activity));
    }

    @Test
    public void failedLoadClearsTheAdAndIsReported() throws Exception {
        AdNetworkRegistry.load(activity);
        AdMobInterstitial admob = new AdMobInterstitial("unit");
        // A one-element array, because the anonymous listener can only write to an effectively
        // final variable.
        final boolean[] failed = {false};
        admob.listener = new InterstitialHelperBase.Listener() {
            @Override
            public void onInterstitialClosed(InterstitialHelperBase helper, Activity shownFrom) {
            }

            @Override
            public void onInterstitialFailedToLoad(InterstitialHelperBase helper) {
                failed[0] = true;
            }
        };
        admob.loadInterstitial(activity);
        // Reflection reads InterstitialAd's private adListener field, so the test can call the
        // listener the helper registered in the same way the SDK would on a failed load.
        Field listenerField = InterstitialAd.class.getDeclaredField("adListener");
        listenerField.setAccessible(true);
        ((AdListener) listenerField.get(admob.interstitial)).onAdFailedToLoad(3);

        // After the failure the helper drops its ad, reports that it has nothing loaded, and tells
        // its listener. The load that follows then creates a new ad, so one failure does not block
        // a retry.
        assertNull(admob.interstitial);
        assertFalse(admob.isLoaded(activity));
        assertTrue(failed[0]);
        admob.loadInterstitial(activity);
        assertNotNull(admob.interstitial);
    }
}
