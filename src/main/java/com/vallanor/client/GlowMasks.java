package com.vallanor.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Whether a skin has a glow mask beside it: the skin's file name with {@code _glowmask} before
 * ".png", as the auto-glowing layer reads it. Looked up once per skin; {@link #clear} drops the
 * answers on a resource reload.
 */
public final class GlowMasks {
    private static final Map<ResourceLocation, Boolean> PRESENT = new HashMap<>();

    private GlowMasks() {}

    /** Whether {@code texture} has a glow mask; without one the glow layer has nothing to draw. */
    public static boolean lit(ResourceLocation texture) {
        return PRESENT.computeIfAbsent(texture, t -> Minecraft.getInstance().getResourceManager()
                .getResource(t.withPath(p -> p.replace(".png", "_glowmask.png"))).isPresent());
    }

    public static void clear() { PRESENT.clear(); }
}
