/*
 * Makes Glide prefer ARGB_8888 when decoding images, by setting the format on the builder it
 * receives.
 */
package com.mivorio.dev640835.app634405;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    @Override
    public final void a(GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
