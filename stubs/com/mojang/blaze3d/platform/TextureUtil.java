// Stand-in for Mojang's TextureUtil.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    /** A fresh texture name (the stand-in has no GL). */
    public static int generateTextureId() {
        return NEXT_ID.getAndIncrement();
    }

    /** Allocates the texture's storage on the GPU in the real game. */
    public static void prepareImage(int id, int mipLevel, int width, int height) {
    }
}
