package com.vallanor.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An air-defence vehicle that engages with a gun, crewed by a gunner and a driver.
 */
public interface CannonAirDefence extends AirDefence {
    /** Seat indices for {@link #board}. */
    int SEAT_GUNNER = 0;
    int SEAT_DRIVER = 1;

    /** Whether the radar is switched on. */
    boolean radarOn();

    /** Seconds until the guns are ready again (0 = ready). */
    int reloadSeconds();

    /** The current target, or null. */
    @Override
    @Nullable GuidedMunition currentTarget();

    /** Unit vector out of the gun muzzle. */
    Vec3 gunDirection();

    /** World-space gun trunnion (the point rounds leave from). */
    Vec3 trunnion();

    /** Radar antenna angle, interpolated for rendering. */
    float radarSweep(float partialTick);

    /** The driver, or null. */
    @Nullable Player driver();

    /** Whether the vehicle is destroyed. */
    boolean isWreck();

    /** Puts the player into the given seat; true on success. */
    boolean board(Player player, int seat);

    /** {@link #board} either seat, gunner first; false if neither could be taken. */
    default boolean boardAny(Player player) {
        return board(player, SEAT_GUNNER) || board(player, SEAT_DRIVER);
    }

    /** Whether the vehicle must be deployed before it can be used. */
    default boolean needsDeploying() {
        return false;
    }

    /** Whether the vehicle is currently deployed. */
    default boolean deployed() {
        return true;
    }

    /** Deploy (true) or stow (false) the vehicle. No-op by default. */
    default void deploy(boolean on) {
    }
}
