/*
 * Hooks into Glide's setup: applyOptions adjusts the builder before Glide is built, while
 * registerComponents adds nothing.
 */
package com.mivorio.dev603083.app689680;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

// Glide module that makes images decode as ARGB_8888
public class GlideConfiguration
        implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // PREFER is only a preference; Glide may still decode in another format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
