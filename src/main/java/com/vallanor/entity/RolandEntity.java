/*
 * Defines a tracked anti-air launcher vehicle by supplying numbers and geometry to the SamVehicle
 * base class: ranges, rates, magazine sizes, turret and tube positions, seats and chassis. The
 * base class runs targeting and the launcher stage cycle, and calls back into hooks here such as
 * nextTube, tubeExit, readyToFold, launchSound and launched. Tube index parity ties these hooks
 * together: even tubes sit on the left arm (negative side offset) and play fire_l, and odd tubes
 * sit on the right arm and play fire_r. Animation controllers read the wreck state, wreck age and
 * stage on each animation update, with no state of their own.
 */
package com.vallanor.entity;

import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import java.util.Arrays;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.keyframe.event.builtin.AutoPlayingSoundKeyframeHandler;

public class RolandEntity extends SamVehicle {
    public static final int MAX_AMMO = 2;

    public static final double SEARCH_RANGE = 1800;
    public static final double ENGAGE_RANGE = 1400;

    /**
     * Wheel positions along the hull; the chassis builder negates each one and divides it by 16,
     * so -34.9 becomes 2.18125 and 29.3 becomes -1.83125.
     */
    public static final double[] WHEEL_Z = {-34.9, -22.3, -9.7, 3.4, 16.2, 29.3};

    // Turret pivot relative to the hull.
    private static final double TURRET_UP = 2.1;
    private static final double TURRET_FORWARD = -1.0625;
    private static final double ARM_SIDE = 0.9375;

    // Tube mouth offset from the launcher arm pivot, rotated by launcher pitch.
    private static final double ARM_UP = 0.875;
    /**
     * Tube mouth sits MOUTH_ALONG out along the tube and MOUTH_UNDER below its axis at zero pitch;
     * tubeExit rotates this pair by the launcher pitch.
     */
    private static final double MOUTH_ALONG = 1.75625;
    private static final double MOUTH_UNDER = 0.26875;

    private static final double SIGHT_UP = 3.125;
    private static final double RIDER_EYE = 1.02;

    private static final double DRIVER_RIGHT = -0.625;
    private static final double DRIVER_UP = 1.27;
    private static final double DRIVER_FORWARD = 0.90625;
    private static final Vec3[] HEADLAMPS = {
            new Vec3(-1.25, 1.25, 3.375), new Vec3(1.25, 1.25, 3.375)};

    /**
     * Fixed boxes, each paired with an integer, returned unchanged by seatSpots for the
     * GroundVehicle base to use.
     */
    private static final GroundVehicle.SeatSpot[] SEAT_SPOTS = {
            new GroundVehicle.SeatSpot(1, new AABB(-1.075, 1.40, 0.45625, -0.175, 2.30, 1.35625)),
            new GroundVehicle.SeatSpot(0, new AABB(-1.1, 2.0, -2.0, 1.1, 3.2, 0.0))
    };
    /**
     * Built once and shared by every instance; the wheel list is derived from WHEEL_Z and is not
     * stored separately.
     */
    private static final TrackedVehicle.Chassis CHASSIS = new TrackedVehicle.Chassis(
            3.5625, 3.5625, 1.625, 1.9f,
            4,
            1.2875,
            Arrays.stream(WHEEL_Z).map(z -> -z / 16.0).toArray(),
            new Suspension.Contact[]{
                    new Suspension.Contact(-1.2875, 2.8875, 0.228125, false),
                    new Suspension.Contact(1.2875, 2.8875, 0.228125, false),
                    new Suspension.Contact(-1.2875, -2.7, 0.25625, false),
                    new Suspension.Contact(1.2875, -2.7, 0.25625, false),
                    new Suspension.Contact(0, -2.0, 0.375, false),
                    new Suspension.Contact(0, 0, 0.375, false),
                    new Suspension.Contact(0, 2.0, 0.375, false)},
            3.4, 0.48, 0.17, 0.011, 0.045, 3.2f, 31);
    /**
     * Returned through raiseTicks and foldTicks, so the base class times the raise and fold stages
     * with these counts.
     */
    private static final int RAISE_TICKS = 56;
    private static final int FOLD_TICKS = 55;
    private static final float ARMS_REST = 20.0f;

    public RolandEntity(EntityType<? extends RolandEntity> type, Level level) {
        super(type, level, CHASSIS);
    }

    @Override
    public byte siteKind() {
        return ROLAND;
    }

    @Override
    public int maxAmmo() {
        return MAX_AMMO;
    }

    @Override
    public int maxReserve() {
        return 8;
    }

    @Override
    public double searchRange() {
        return SEARCH_RANGE;
    }

    @Override
    public double engageRange() {
        return ENGAGE_RANGE;
    }

    @Override
    protected double minRange() {
        return 30;
    }

    @Override
    protected float turretRate() {
        return 5;
    }

    @Override
    protected float launcherRate() {
        return 4;
    }

    @Override
    protected float maxElevation() {
        return 70;
    }

    @Override
    protected float aimTolerance() {
        return 8;
    }

    @Override
    protected int launchGap() {
        return 40;
    }

    @Override
    protected int autoReloadTicks() {
        return 200;
    }

    @Override
    protected float maxHealth() {
        return 110;
    }

    @Override
    protected float blastFactor() {
        return 1.5f;
    }

    @Override
    protected float armour() {
        return 0.4f;
    }

    @Override
    public int tubes() {
        return 2;
    }

    /**
     * Fires from the highest loaded tube downward: two rounds give tube 1 and one round gives tube
     * 0. With zero rounds the clamp still returns 0 instead of -1.
     */
    @Override
    protected int nextTube() {
        return Math.max(0, ammo() - 1);
    }

    @Override
    protected @Nullable StrelaMissileEntity newMissile() {
        return ModEntities.ROLAND_MISSILE.get().create(level());
    }

    @Override
    protected double flightTicks(double distance) {
        return StrelaMissileEntity.flightTicks(ManpadsMissileEntity.Kind.ROLAND.flight, distance);
    }

    @Override
    protected Item vehicleItem() {
        return ModItems.ROLAND.get();
    }

    @Override
    protected Item missileItem() {
        return ModItems.ROLAND_MISSILE.get();
    }

    @Override
    protected String nameKey() {
        return "entity.vallanor.roland";
    }

    @Override
    public Vec3 trunnion() {
        return onTurret(TURRET_UP, TURRET_FORWARD, 0, ARM_UP, 0);
    }

    @Override
    public Vec3 tubeExit(int tube) {
        // Standard 2D rotation of the point (MOUTH_ALONG, -MOUTH_UNDER) by pitch e. At 0 degrees
        // the result is along 1.75625 and up -0.26875, so the mouth is below the pivot. At 90
        // degrees it is along 0.26875 and up 1.75625.
        double e = launcherPitch() * Mth.DEG_TO_RAD;
        double along = MOUTH_ALONG * Math.cos(e) + MOUTH_UNDER * Math.sin(e);
        double up = MOUTH_ALONG * Math.sin(e) - MOUTH_UNDER * Math.cos(e);
        // floorMod keeps negative tube numbers on an arm: -1 maps to 1, the right side, the same
        // parity rule that launched uses.
        return onTurret(TURRET_UP, TURRET_FORWARD,
                Math.floorMod(tube, 2) == 0 ? -ARM_SIDE : ARM_SIDE, ARM_UP + up, along);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // The driver gets a fixed hull seat. Every other passenger is placed at one shared hull
        // point at height 2.105, at the turret's forward offset.
        if (passenger == driver()) return onHull(DRIVER_RIGHT, DRIVER_UP, DRIVER_FORWARD);
        return onHull(0, 2.105, TURRET_FORWARD);
    }

    @Override
    protected GroundVehicle.SeatSpot[] seatSpots() {
        return SEAT_SPOTS;
    }

    @Override
    public Vec3[] headlamps() {
        return HEADLAMPS;
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.flarakpz.idle");
    private static final RawAnimation DESTROY = RawAnimation.begin().thenPlay("animation.flarakpz.destroy")
            .thenLoop("animation.flarakpz.wreck");
    private static final RawAnimation BURNING = RawAnimation.begin().thenLoop("animation.flarakpz.wreck");
    private static final RawAnimation DEPLOY = RawAnimation.begin().thenPlayAndHold("animation.flarakpz.deploy");
    private static final RawAnimation STOW = RawAnimation.begin().thenPlayAndHold("animation.flarakpz.stow");
    private static final RawAnimation STOWED = RawAnimation.begin().thenLoop("animation.flarakpz.stowed");

    @Override
    protected int raiseTicks() {
        return RAISE_TICKS;
    }

    @Override
    protected int foldTicks() {
        return FOLD_TICKS;
    }

    @Override
    protected float radarRate() {
        return 12;
    }

    // Launcher pitch held while not engaging; folding waits until it is reached.
    @Override
    protected float restElevation() {
        return ARMS_REST;
    }

    @Override
    protected boolean readyToFold() {
        // Adds a pitch check to the base rule. Folding waits until the launcher is within 0.5
        // degrees of ARMS_REST: 20.4 passes, but 20.6 keeps the arms up.
        return super.readyToFold() && Math.abs(launcherPitch() - ARMS_REST) < 0.5f;
    }

    /**
     * True only in the UP and RETURNING stages. It is false during RAISING and FOLDING, while the
     * arms are still moving.
     */
    public boolean armsUp() {
        return stage() == Stage.UP || stage() == Stage.RETURNING;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(CamoNet.controller(this, "flarakpz"));
        controllers.add(new AnimationController<>(this, "main", 0,
                state -> state.setAndContinue(isWreck() ? wreckAge() < 60 ? DESTROY : BURNING : IDLE)));
        controllers.add(new AnimationController<>(this, "launchers", 0, state -> {
            // A wreck stops the launcher controller at once, so a wreck never plays launcher stage
            // clips.
            if (isWreck()) return PlayState.STOP;
            return switch (stage()) {
                case DOWN -> state.setAndContinue(STOWED);
                case RAISING -> state.setAndContinue(DEPLOY);
                // In UP and RETURNING the deploy clip stays held only when raisedByAnimation is
                // true. Otherwise the controller stops.
                case UP, RETURNING -> raisedByAnimation() ? state.setAndContinue(DEPLOY) : PlayState.STOP;
                case FOLDING -> state.setAndContinue(STOW);
            };
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>()));
        // The default state always stops. This controller plays only fire_l or fire_r when
        // launched triggers one, and each clip holds its last frame.
        controllers.add(new AnimationController<>(this, "fire", 0,
                state -> PlayState.STOP)
                .triggerableAnim("fire_l", RawAnimation.begin().thenPlayAndHold("animation.flarakpz.fire_l"))
                .triggerableAnim("fire_r", RawAnimation.begin().thenPlayAndHold("animation.flarakpz.fire_r")));
    }

    @Override
    protected void launchSound(Vec3 exit) {
        // Passing null as the excluded player skips no one, so every player within 400 blocks of
        // the exit gets the payload. The cast assumes this runs on the server level.
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null,
                exit.x, exit.y, exit.z, 400, DistantSoundPayload.rolandLaunch(exit.x, exit.y, exit.z));
    }

    @Override
    protected void launched(int tube) {
        // The parity here must match tubeExit: tube 0 uses the left arm and fire_l, and tube 1
        // uses the right arm and fire_r.
        triggerAnim("fire", Math.floorMod(tube, 2) == 0 ? "fire_l" : "fire_r");
    }
}
