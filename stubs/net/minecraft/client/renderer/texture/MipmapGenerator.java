// Stand-in for Minecraft's MipmapGenerator.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class MipmapGenerator {
    /** The given levels followed by each next level halved in size, every texel the average of four. */
    public static NativeImage[] generateMipLevels(NativeImage[] images, int mipmapLevel) {
        if (mipmapLevel + 1 <= images.length) return images;
        NativeImage[] out = new NativeImage[mipmapLevel + 1];
        out[0] = images[0];
        for (int level = 1; level <= mipmapLevel; level++) {
            if (level < images.length) {
                out[level] = images[level];
                continue;
            }
            NativeImage from = out[level - 1];
            NativeImage to = new NativeImage(Math.max(1, from.getWidth() >> 1), Math.max(1, from.getHeight() >> 1), false);
            for (int y = 0; y < to.getHeight(); y++) {
                for (int x = 0; x < to.getWidth(); x++) {
                    int x0 = Math.min(x * 2, from.getWidth() - 1), x1 = Math.min(x * 2 + 1, from.getWidth() - 1);
                    int y0 = Math.min(y * 2, from.getHeight() - 1), y1 = Math.min(y * 2 + 1, from.getHeight() - 1);
                    to.setPixelRGBA(x, y, average(from.getPixelRGBA(x0, y0), from.getPixelRGBA(x1, y0),
                            from.getPixelRGBA(x0, y1), from.getPixelRGBA(x1, y1)));
                }
            }
            out[level] = to;
        }
        return out;
    }

    private static int average(int a, int b, int c, int d) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int sum = (a >>> shift & 0xFF) + (b >>> shift & 0xFF) + (c >>> shift & 0xFF) + (d >>> shift & 0xFF);
            // Each channel is rounded to the nearest value, e.g. 10,11,11,11 sums to 43, giving
            // 45/4 = 11; Minecraft's generator blends the colours in gamma space instead.
            out |= (sum + 2) / 4 << shift;
        }
        return out;
    }
}
