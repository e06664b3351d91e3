package com.mivorio.dev546104.app957956;

/**
 * The ad network a helper serves, as its getType() reports it.
 */
public final class AdResultCodes {
    /** No network: the helper never loads or shows anything. */
    public static final int NONE = 0;
    /** Google AdMob. */
    public static final int ADMOB = 1;

    /**
     * Holds constants only and cannot be instantiated.
     */
    private AdResultCodes() {
    }
}
