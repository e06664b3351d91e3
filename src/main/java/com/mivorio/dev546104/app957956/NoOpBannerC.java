/*
 * Banner helper that does nothing: it reports itself disabled, refuses every load and show by
 * returning false, and identifies as AdResultCodes.NONE, ignoring the activity, container and
 * placement arguments.
 */
package com.mivorio.dev546104.app957956;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerC extends BannerHelperBase {
    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean showBanner(Activity activity, View view) {
        return false;
    }

    @Override
    public final boolean loadBanner(Activity activity, ViewGroup viewGroup, int placement) {
        return false;
    }

    @Override
    protected final int getType() {
        return AdResultCodes.NONE;
    }
}
