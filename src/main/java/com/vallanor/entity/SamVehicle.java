/*
 * Runs a five-stage launcher cycle on every tick, driven by whether the site is active, and turns
 * a radar whose angle the renderer interpolates. tick first lets the superclass run. It then
 * advances the stage using the raise and fold durations each subclass supplies, and last updates
 * the radar yaw. Launching and laying are allowed only in UP. Folding waits on readyToFold, so the
 * stage cycle depends on the radar coming back to zero.
 */
package com.vallanor.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/// Shared deploy cycle and radar spin for the vehicle SAMs: the launcher raises while the site is manned or
/// switched on, launches only when fully up, and folds once the radar has come back to rest.
public abstract class SamVehicle extends Strela10Entity {
    public enum Stage {DOWN, RAISING, UP, RETURNING, FOLDING}

    private Stage stage = Stage.DOWN;
    private int stageTicks;
    private boolean started;
    /**
     * Set when raising starts and cleared once fully down, so it stays false for a site that
     * started deployed on its first tick.
     */
    private boolean raisedByAnimation;

    public float radarYawO;
    public float radarYaw;
    private float radarSpin;

    protected SamVehicle(EntityType<? extends SamVehicle> type, Level level, TrackedVehicle.Chassis chassis) {
        super(type, level, chassis);
    }

    protected abstract int raiseTicks();

    protected abstract int foldTicks();

    protected abstract float radarRate();

    public boolean active() {
        return !isWreck() && (operator() != null || mode() != Mode.OFF);
    }

    public Stage stage() {
        return stage;
    }

    public boolean raisedByAnimation() {
        return raisedByAnimation;
    }

    public float radarShown(float partialTick) {
        return Mth.lerp(partialTick, radarYawO, radarYaw);
    }

    protected boolean readyToFold() {
        return radarYaw == 0;
    }

    @Override
    public void tick() {
        super.tick();
        boolean on = active();
        // A site that is already active when first ticked starts deployed.
        if (!started) {
            started = true;
            if (on) stage = Stage.UP;
        }
        // to() resets this to zero and the next tick counts 1, so RAISING lasts exactly raiseTicks
        // ticks.
        stageTicks++;
        switch (stage) {
            case DOWN -> {
                if (on) to(Stage.RAISING);
            }
            case RAISING -> {
                if (stageTicks >= raiseTicks()) to(Stage.UP);
            }
            case UP -> {
                if (!on) to(Stage.RETURNING);
            }
            case RETURNING -> {
                // Switching back on while returning goes straight to UP without raising again.
                if (on) to(Stage.UP);
                else if (readyToFold()) to(Stage.FOLDING);
            }
            case FOLDING -> {
                if (stageTicks >= foldTicks()) to(Stage.DOWN);
            }
        }
        radarYawO = radarYaw;
        if (stage == Stage.UP) {
            // Spin grows by a twentieth of radarRate per tick, so with a rate of 6 it reaches full
            // speed after 20 ticks.
            radarSpin = Math.min(radarRate(), radarSpin + radarRate() / 20);
            radarYaw += radarSpin;
        } else if (radarYaw != 0) {
            // Off UP, the radar keeps turning forward to 360 instead of reversing, at 12% of the
            // remaining angle, held between 0.4 and the current spin; at yaw 300 with spin 6,
            // clamp(7.2, 0.4, 6) gives 6.
            radarSpin = Mth.clamp((360 - radarYaw) * 0.12f, 0.4f, Math.max(radarSpin, 0.4f));
            // Capping at 360 lets the wrap below land exactly on 0, which readyToFold checks for.
            radarYaw = Math.min(360, radarYaw + radarSpin);
        } else {
            radarSpin = 0;
        }
        if (radarYaw >= 360) {
            radarYaw -= 360;
            // Shifting the previous value as well keeps radarShown from sweeping back across the
            // whole circle.
            radarYawO -= 360;
        }
    }

    private void to(Stage next) {
        stage = next;
        stageTicks = 0;
        if (next == Stage.RAISING) raisedByAnimation = true;
        else if (next == Stage.DOWN) raisedByAnimation = false;
    }

    @Override
    protected boolean laying() {
        return stage == Stage.UP;
    }

    @Override
    protected void launchSound(Vec3 exit) {
    }

    @Override
    protected boolean canLaunch() {
        return stage == Stage.UP;
    }

    protected Vec3 onTurret(double pivotUp, double pivotForward, double right, double up, double forward) {
        // Offsets start from the pivot in the hull frame and are turned only by the combined hull
        // and turret heading; up is added unturned.
        float bearing = (getYRot() + turretYaw()) * Mth.DEG_TO_RAD;
        Vec3 r = new Vec3(-Mth.cos(bearing), 0, -Mth.sin(bearing));
        Vec3 f = new Vec3(-Mth.sin(bearing), 0, Mth.cos(bearing));
        return local(0, pivotUp, pivotForward).add(r.scale(right)).add(f.scale(forward)).add(0, up, 0);
    }
}
