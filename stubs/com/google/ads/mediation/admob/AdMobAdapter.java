// Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads SDK, not served by any registry
// here). The app uses only its class literal, as the key of the network extras bundle of an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
