/*
 * Wraps a Google Mobile Ads InterstitialAd for one ad unit behind the InterstitialHelperBase
 * contract. loadInterstitial builds a request with test devices and an optional
 * non-personalized-ads extra, creates a fresh InterstitialAd on the application context and starts
 * loading it. The listener sets the shared interstitial field back to null when the ad closes or
 * fails, so the next load starts from scratch. show displays the ad only when it reports loaded,
 * calling markShown first. isEnabled asks AdNetworkRegistry about the "admob" key.
 */
package com.mivorio.dev546104.app957956;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Passed to setAdUnitId on every InterstitialAd this class creates.
     */
    String adUnitId;
    /**
     * Stays null until the first load, and is set back to null on close, on load failure and in
     * destroy; isLoaded and show treat null as not ready.
     */
    InterstitialAd interstitial;

    public AdMobInterstitial(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public final String getNetworkName() {
        return "admob";
    }

    @Override
    protected final void destroy() {
        if (this.interstitial != null) {
            this.interstitial = null;
        }
    }

    @Override
    protected final boolean isEnabled() {
        return AdNetworkRegistry.getInstance().isNetworkEnabled("admob");
    }

    @Override
    protected final boolean isLoaded(Context context) {
        return this.interstitial != null && this.interstitial.isLoaded();
    }

    @Override
    protected final boolean loadInterstitial(Activity activity) {
        // Returns true without starting a request when there is no activity, when the network is
        // disabled, or when a load is already in flight, so repeated calls do not stack requests.
        if (activity == null) {
            return true;
        }
        if (!isEnabled() || (this.interstitial != null && this.interstitial.isLoading())) {
            return true;
        }
        AdRequest.Builder requestBuilder;
        AdRequest.Builder builder = addTestDevices(new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB"), Arrays.asList(new String[]{"C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841", "EE6ADD045A3DB3B101625D6445959A80", "62D023E4E59CB4BA182D1FE9D285D0E5", "227AC149C3E11155016989EEA03C7765", "40D0E80D3564CD8BAB1502DD480FCC84", "E478379C828DDE4B9ED70FA2DF3EA108", "C51A0605F37ACDBBE2B50644DF698F1B"}));
        if (!"".isEmpty()) {
            builder = addTestDevices(builder, !"".isEmpty() ? Arrays.asList("".split("\\s*,\\s*")) : new ArrayList<String>());
        }
        // The "npa" extra is attached when isNpaRequired returns true and left off when it
        // returns false; the branches follow the call as written.
        if (AdLoader.isNpaRequired()) {
            Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            requestBuilder = builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        } else {
            requestBuilder = builder;
        }
        AdRequest request = requestBuilder.build();
        // Each call that gets this far replaces the previous object, so an ad that loaded but was
        // never shown is dropped.
        this.interstitial = new InterstitialAd(activity.getApplicationContext());
        this.interstitial.setAdUnitId(this.adUnitId);
        this.interstitial.setAdListener(new AdListener() {
            @Override
            public final void onAdClosed() {
                // The field is cleared before listeners are notified, so any code they run sees
                // isLoaded return false and can start a new load.
                AdMobInterstitial.this.interstitial = null;
                InterstitialHelperBase.markInterstitialClosed();
                AdMobInterstitial.this.notifyAdClosed();
            }

            @Override
            public final void onAdFailedToLoad(int errorCode) {
                "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId);
                // Clearing on failure lets the next loadInterstitial call pass the isLoading guard
                // and build a new ad.
                AdMobInterstitial.this.interstitial = null;
                AdMobInterstitial.this.notifyAdFailedToLoad();
            }

            @Override
            public final void onAdLoaded() {
                "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId);
            }

            @Override
            public final void onAdOpened() {
                "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(AdMobInterstitial.this.adUnitId);
            }
        });
        this.interstitial.loadAd(request);
        return true;
    }

    @Override
    protected final int getType() {
        return AdResultCodes.ADMOB;
    }

    @Override
    protected final void onPause(Activity activity) {
    }

    @Override
    protected final boolean show(Activity activity) {
        if (!isEnabled()) {
            return false;
        }
        new StringBuilder("showInterstitial - AdMob unitID").append(this.adUnitId);
        if (this.interstitial == null || !this.interstitial.isLoaded()) {
            return false;
        }
        // markShown runs before show(), so the base class records the display even though the ad
        // opens afterwards.
        markShown(activity);
        this.interstitial.show();
        return true;
    }

    /**
     * A null builder is returned unchanged, and an empty list adds nothing; otherwise each id is
     * added in list order.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> list) {
        if (builder != null) {
            if (!list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    builder.addTestDevice(list.get(i));
                }
            }
        }
        return builder;
    }
}
