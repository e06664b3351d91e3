// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK, not served by any registry here):
// the ad-event callbacks the app overrides; each does nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public AdListener() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
