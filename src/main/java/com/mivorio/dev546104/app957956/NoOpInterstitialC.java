/*
 * Interstitial helper with no network behind it. Every boolean override returns false without
 * reading its Activity or Context argument, destroy is empty, and getType returns
 * AdResultCodes.NONE, so nothing is ever displayed.
 */
package com.mivorio.dev546104.app957956;

import android.app.Activity;
import android.content.Context;

public final class NoOpInterstitialC extends InterstitialHelperBase {
    @Override
    protected final void destroy() {
    }

    @Override
    protected final int getType() {
        return AdResultCodes.NONE;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean isLoaded(Context context) {
        return false;
    }

    @Override
    protected final boolean loadInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }
}
