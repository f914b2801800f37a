package com.vallanor.client;

import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-only ambient wind: a slow random walk in direction and strength,
 * advanced once per client tick.
 */
public final class Wind {
    /** Drift of the direction, radians per tick. */
    private static final double EDDY = 0.006;
    /** Largest horizontal push. */
    private static final double PUSH = 0.003;

    private static double angle = Math.random() * Math.PI * 2.0;
    /** Wind strength, kept between 0.35 and 1.0. */
    private static double strength = 0.7;

    /** Current wind push along X and Z. */
    public static double x, z;

    private Wind() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
    }

    private static void tick() {
        angle += (Math.random() - 0.5) * EDDY;
        strength = Mth.clamp(strength + (Math.random() - 0.5) * 0.01, 0.35, 1.0);
        x = Math.cos(angle) * strength * PUSH;
        z = Math.sin(angle) * strength * PUSH;
    }
}
