// Stand-in for com.bumptech.glide.d.a, the obfuscated name of Glide's module interface (GlideModule) as
// GlideConfiguration implements it: its one hook, a(GlideBuilder), lets the module set options on the builder.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

    void a(GlideBuilder builder);
}
