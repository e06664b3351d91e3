// Stand-in for com.bumptech.glide.load.DecodeFormat (Glide, not served by any registry here): the bitmap
// formats Glide may decode images to.
package com.bumptech.glide.load;

public enum DecodeFormat {
    /** Decode to ARGB_8888: full colour with alpha. */
    PREFER_ARGB_8888,
    /** Decode to RGB_565 where the image has no alpha: half the memory. */
    PREFER_RGB_565;

    public static final DecodeFormat DEFAULT = PREFER_RGB_565;
}
