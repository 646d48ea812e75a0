package com.mivorio.dev614087.app992430;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Asks for full 32-bit colour with alpha when decoding images.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
