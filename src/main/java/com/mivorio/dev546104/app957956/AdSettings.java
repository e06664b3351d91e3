package com.mivorio.dev546104.app957956;

/**
 * Where on a screen an ad goes.
 */
public final class AdSettings {
    /**
     * loadBanner gets the ordinal, so reordering constants changes the numbers helpers receive.
     */
    public enum AdPlacement {
        /** The banner slot below a screen's content (the layout's contentAdLayout). */
        CONTENT
    }

    private AdSettings() {
    }
}
