// Stand-in for com.bumptech.glide.GlideBuilder (Glide, not served in this obfuscated form by any registry here):
// only the option GlideConfiguration sets, the decode format under its obfuscated field name g.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public final class GlideBuilder {

    /** Bitmap format images are decoded to; Glide's default until a module changes it. */
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
