package com.vallanor.entity;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An aircraft that banks as it turns: its bank for the trails drawn after it, and what the seekers,
 * the watches and the HUD read of its flight.
 */
public interface Banked {

    /** Bank angle in degrees, interpolated over the partial tick. */
    float bank(float partialTick);

    /** Where its heat comes from, for heat seekers. */
    Vec3 heat();

    /** Whether a heat seeker can see it. */
    boolean heatTarget();

    /** Its movement this tick. */
    Vec3 motion();

    /** Blocks above the ground below it. */
    double heightOverGround();

    /** Who it belongs to, or null. */
    @Nullable
    UUID owner();

    /** Its speed, in blocks per tick. */
    double groundSpeed();

    /** Whether this is the server's copy. */
    boolean onServer();
}
