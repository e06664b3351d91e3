package com.mivorio.dev546104.app957956;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One banner source for a screen's ad slot. AdLoader asks each enabled helper in turn to load a
 * banner into the slot and then to show it; the slot is shown only when one of them does.
 */
public abstract class BannerHelperBase {
    /**
     * AdLoader skips a helper that returns false here; it is neither asked to load nor to show.
     */
    protected abstract boolean isEnabled();

    /** Shows the banner loaded into the given slot; false when there is none to show. */
    protected abstract boolean showBanner(Activity activity, View view);

    /**
     * Starts loading a banner into the slot for the placement with the given ordinal
     * (AdSettings.AdPlacement); false when this helper puts nothing there.
     */
    public abstract boolean loadBanner(Activity activity, ViewGroup viewGroup, int placement);

    /** The network served, as an AdResultCodes value. */
    protected abstract int getType();
}
