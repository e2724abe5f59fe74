package com.mivorio.dev603083.app689680;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

// Glide module that makes images decode as ARGB_8888
public class GlideConfiguration
        implements GlideModule {

    @Override
    public final void applyOptions(GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
