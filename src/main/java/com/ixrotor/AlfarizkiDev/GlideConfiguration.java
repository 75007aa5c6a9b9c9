package com.ixrotor.AlfarizkiDev;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Applies a decode-format setting to the GlideBuilder passed in.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Stores the PREFER_ARGB_8888 decode format on the builder.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
