/*
 * Defines the Buk-M3 as a concrete BukEntity, supplying its ammunition, ranges, chassis, missile
 * type and item, and the launcher timing and rest elevation. Model-pixel geometry is converted to
 * blocks and fed through the inherited onTurret and onHull helpers to place the trunnion, tube
 * exits and seats. Missile tube exits are rotated by the live launcher pitch, and the gunner's
 * seat by the turret yaw. Several GeckoLib controllers drive the animations from wreck state,
 * launcher stage and driver presence. The fire controller only plays animations started through
 * launched.
 */
package com.vallanor.entity;

import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.keyframe.event.builtin.AutoPlayingSoundKeyframeHandler;

/**
 * The Buk-M3 air-defence launcher: a tracked chassis carrying a six-tube launcher on a trainable turret.
 * The launcher rises from its rest elevation before firing and folds back afterwards.
 */
public class BukM3Entity extends BukEntity {

    /** Six missiles, one per tube. */
    public static final int MAX_AMMO = 6;

    /** Radar search range in blocks. */
    public static final double SEARCH_RANGE = 8500;
    /** Engagement range in blocks. */
    public static final double ENGAGE_RANGE = 7000;

    /** Road-wheel z-offsets in model pixels. */
    public static final double[] WHEEL_Z = {-40.8, -27.2, -13.6, 0.0, 13.6, 27.2, 40.8};

    // --- geometry, in blocks (model pixels / 16) ---

    /** Turret yaw pivot above the hull. */
    private static final double TURRET_UP = 2.10625;
    private static final double TURRET_FORWARD = 0.0;
    /** Launcher hinge relative to the turret pivot. */
    private static final double HINGE_UP = 0.4874999999999998;
    private static final double HINGE_FORWARD = -2.68125;
    /** Tube exit offsets along and across the launcher rail; tube x-offsets in model pixels. */
    private static final double MISSILE_ALONG = 2.534375;
    /**
     * Indexed by tube / 3, so tubes 0–2 share the first offset and tubes 3–5 the second.
     */
    private static final double[] MISSILE_OVER = {0.52875, 1.089375};
    /**
     * Indexed by tube % 3 and divided by 16 in tubeExit, so each row holds three tubes spaced 0.6
     * blocks apart.
     */
    private static final double[] MISSILE_X = {-9.6, 0.0, 9.6};

    /** Gunner's sight on the turret; the rider's eye sits below it. */
    private static final double SIGHT_RIGHT = 0.0;
    private static final double SIGHT_FORWARD = 3.95;
    private static final double SIGHT_UP = 4.13125;
    private static final double RIDER_EYE = 1.02;

    /** Driver's seat on the hull. */
    private static final double DRIVER_RIGHT = -1.34375;
    private static final double DRIVER_UP = 1.53;
    private static final double DRIVER_FORWARD = 3.20625;

    private static final Vec3[] HEADLAMPS = {new Vec3(-1.190625, 1.8125, 3.5875),
            new Vec3(0.859375, 1.8125, 3.5375)};
    /**
     * The index-1 box is one block wide and centred on the driver position (x -1.34375, z
     * 3.20625). The index-0 box covers the turret area.
     */
    private static final GroundVehicle.SeatSpot[] SEAT_SPOTS = {
            new GroundVehicle.SeatSpot(1, new AABB(-1.84375, 1.7, 2.70625, -0.84375, 2.6, 3.70625)),
            new GroundVehicle.SeatSpot(0, new AABB(-1.3, 2.2, -2.4, 1.3, 3.6, 5.0))};
    /**
     * Wheel offsets are negated and converted to blocks, so -40.8 pixels becomes 2.55 blocks.
     */
    private static final TrackedVehicle.Chassis CHASSIS = new TrackedVehicle.Chassis(
            4.0, 4.875, 1.625, 2.10F, 5, 1.3625, Arrays.stream(WHEEL_Z).map(z -> -z / 16.0).toArray(),
            new Suspension.Contact[]{
                new Suspension.Contact(-1.3625, 3.30625, 0.44375, false),
                new Suspension.Contact(1.3625, 3.30625, 0.44375, false),
                new Suspension.Contact(-1.3625, -3.14375, 0.29375, false),
                new Suspension.Contact(1.3625, -3.14375, 0.29375, false),
                new Suspension.Contact(0, -2, 0.4375, false),
                new Suspension.Contact(0, 0, 0.4375, false),
                new Suspension.Contact(0, 2, 0.4375, false)},
            4.0, 0.5, 0.17, 0.011, 0.045, 3.0F, 32.0);
    /** Launcher raise and fold animation lengths in ticks. */
    private static final int RAISE_TICKS = 76;
    private static final int FOLD_TICKS = 66;
    private static final float LAUNCHER_REST = 62F;

    public BukM3Entity(EntityType<? extends BukM3Entity> type, Level level) {
        super(type, level, CHASSIS);
    }

    @Override public int maxAmmo() { return MAX_AMMO; }
    @Override public double searchRange() { return SEARCH_RANGE; }
    @Override public double engageRange() { return ENGAGE_RANGE; }
    @Override public byte siteKind() { return BUK_M3; }
    @Override public int tubes() { return MAX_AMMO; }
    @Override protected Item vehicleItem() { return ModItems.BUK_M3.get(); }
    /**
     * EntityType.create may return null, so callers must check the result before spawning.
     */
    @Override @Nullable protected StrelaMissileEntity newMissile() { return ModEntities.BUK_M3_MISSILE.get().create(level()); }
    /**
     * Flight time comes from the shared missile formula, using the BUK_M3 kind's flight profile.
     */
    @Override protected double flightTicks(double distance) { return StrelaMissileEntity.flightTicks(
            ManpadsMissileEntity.Kind.BUK_M3.flight, distance); }
    @Override protected Item missileItem() { return ModItems.BUK_M3_MISSILE.get(); }
    @Override protected String nameKey() { return "entity.vallanor.buk_m3"; }

    @Override
    public Vec3 trunnion() {
        // The hinge point with no sideways offset, which is the pivot the tube exits in tubeExit
        // rotate around.
        return onTurret(TURRET_UP, TURRET_FORWARD, 0, HINGE_UP, HINGE_FORWARD);
    }

    @Override
    public Vec3 tubeExit(int tube) {
        // floorMod keeps any tube number within 0..5, so 7 maps to 1 and -1 maps to 5.
        int k = Math.floorMod(tube, MAX_AMMO);
        // Launcher pitch is in degrees and is converted here because Math.sin and Math.cos take
        // radians.
        double over = MISSILE_OVER[k / 3], elevation = launcherPitch() * Mth.DEG_TO_RAD;
        // Rotates the rail-frame point (along, over) by the elevation. At 0° the point sits
        // 2.534375 forward and `over` up. At 90° it sits `over` behind the hinge and 2.534375
        // above it.
        double along = MISSILE_ALONG * Math.cos(elevation) - over * Math.sin(elevation);
        double up = MISSILE_ALONG * Math.sin(elevation) + over * Math.cos(elevation);
        // For example, tube 4 uses row 1 (over 1.089375) and column 1 (x 0), so its exit is
        // centred across the launcher.
        return onTurret(TURRET_UP, TURRET_FORWARD, MISSILE_X[k % 3] / 16, HINGE_UP + up, HINGE_FORWARD + along);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // The driver sits at a fixed hull position that does not turn with the turret.
        if (passenger == driver()) return onHull(DRIVER_RIGHT, DRIVER_UP, DRIVER_FORWARD);
        // Any other passenger rides at the gunner's sight, which swings with the turret. At yaw
        // 90° the sight moves to 3.95 right and about 0 forward.
        double yaw = turretYaw() * Mth.DEG_TO_RAD;
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        double right = SIGHT_RIGHT * cos + SIGHT_FORWARD * sin;
        double forward = -SIGHT_RIGHT * sin + SIGHT_FORWARD * cos;
        // The rider is lowered by RIDER_EYE so that their eye, not their feet, lands at sight
        // height: 4.13125 - 1.02 = 3.11125.
        return onHull(right, SIGHT_UP - RIDER_EYE, forward);
    }

    @Override
    protected GroundVehicle.SeatSpot[] seatSpots() { return SEAT_SPOTS; }

    @Override
    public Vec3[] headlamps() {
        return HEADLAMPS;
    }

    // --- animation ---------------------------------------------------------------------------------

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.buk_m3.idle");
    /**
     * Plays the destruction once, then loops the wreck pose.
     */
    private static final RawAnimation DESTROY = RawAnimation.begin().thenPlay("animation.buk_m3.destroy")
            .thenLoop("animation.buk_m3.wreck");
    /**
     * Loops only the wreck pose, with no destruction sequence.
     */
    private static final RawAnimation BURNING = RawAnimation.begin().thenLoop("animation.buk_m3.wreck");
    /**
     * Play-and-hold keeps the last frame, so the launcher stays raised after the animation ends.
     */
    private static final RawAnimation RAISE = RawAnimation.begin().thenPlayAndHold("animation.buk_m3.aim_up");
    private static final RawAnimation FOLD = RawAnimation.begin().thenPlayAndHold("animation.buk_m3.aim_down");
    private static final RawAnimation RAISED = RawAnimation.begin().thenLoop("animation.buk_m3.launcher_up");
    private static final RawAnimation HATCH_OPEN = RawAnimation.begin()
            .thenPlayAndHold("animation.buk_m3.hatch_open");
    private static final RawAnimation HATCH_CLOSE = RawAnimation.begin()
            .thenPlayAndHold("animation.buk_m3.hatch_close");

    /** Set once a driver has opened the hatch, so it plays the close animation after they leave. */
    private boolean hatchOpened;

    @Override protected int raiseTicks() { return RAISE_TICKS; }
    @Override protected int foldTicks() { return FOLD_TICKS; }
    @Override protected float restElevation() { return LAUNCHER_REST; }

    @Override
    protected void launched(int tube) {
        // Uses the same modulo as tubeExit, so the trigger name is always one of fire_0..fire_5
        // registered below.
        triggerAnim("fire", "fire_" + Math.floorMod(tube, MAX_AMMO));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(CamoNet.controller(this, "buk_m3"));
        // A wreck younger than 60 plays DESTROY. Once wreckAge reaches 60 it switches to BURNING,
        // so the destruction sequence is skipped from then on.
        controllers.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(isWreck()
                ? (wreckAge() < 60 ? DESTROY : BURNING) : IDLE)));
        controllers.add(new AnimationController<>(this, "launcher", 0, state -> {
            if (isWreck()) return PlayState.STOP;
            return switch (stage()) {
                case DOWN -> PlayState.STOP;
                case RAISING -> state.setAndContinue(RAISE);
                // If the raise came from the animation, its held final frame keeps being shown.
                // Otherwise the looping raised pose is used.
                case UP, RETURNING -> state.setAndContinue(raisedByAnimation() ? RAISE : RAISED);
                case FOLDING -> state.setAndContinue(FOLD);
            };
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>()));
        // hatchOpened starts false, so a vehicle that has never had a driver shows no hatch
        // animation. Once set it is never cleared, so every departure plays the close animation.
        controllers.add(new AnimationController<BukM3Entity>(this, "hatch", 0, state -> {
            if (isWreck()) return PlayState.STOP;
            var rider = driver();
            if (rider != null) {
                hatchOpened = true;
                return state.setAndContinue(HATCH_OPEN);
            }
            return hatchOpened ? state.setAndContinue(HATCH_CLOSE) : PlayState.STOP;
        }));
        // The predicate always stops, so this controller shows only animations started through
        // triggerAnim in launched.
        AnimationController<BukM3Entity> fire = new AnimationController<>(this, "fire", 0, state -> PlayState.STOP);
        // Registers one triggerable animation per tube, named to match the names built in
        // launched.
        for (int k = 0; k < MAX_AMMO; k++) {
            fire.triggerableAnim("fire_" + k,
                    RawAnimation.begin().thenPlayAndHold("animation.buk_m3.fire_" + k));
        }
        controllers.add(fire);
    }
}
