package com.vallanor.entity;

import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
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
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.keyframe.event.builtin.AutoPlayingSoundKeyframeHandler;

/**
 * <b>Avenger</b> — a wheeled, Stinger-armed SAM built on the {@link Strela10Entity} logic, with eight tubes on a
 * turntable launcher and front-axle steering instead of tracks.
 *
 * The missile is the {@link com.vallanor.registry.ModEntities#AVENGER_MISSILE} {@link StrelaMissileEntity},
 * flown with the {@link ManpadsMissileEntity.Kind#AVENGER} flight profile.
 */
public class AvengerEntity extends Strela10Entity {

    // ---- the rig -------------------------------------------------------------------------------------------------
    /** Eight Stinger tubes (two columns of four on each side of the launcher). */
    public static final int      MAX_AMMO       = 8;
    /** Acquisition range (blocks). */
    public static final double   SEARCH_RANGE   = 1100;
    /** Engagement range (blocks). */
    public static final double   ENGAGE_RANGE   = 900;
    private static final double   FRONT = 2.46875, REAR = 2.925;
    private static final double   HALF_WIDTH   = 1.174375;
    private static final double   ROOF = 2.725;
    private static final double[] WHEELS       = {1.68125, -1.68125};
    public static final double    HALF_TRACK   = 0.9125;
    public static final double    WHEEL_RADIUS = 0.475;
    /**
     * 1.68125 − (−1.68125) = 3.3625 blocks between the axles.
     */
    private static final double   WHEELBASE    = WHEELS[0] - WHEELS[1];
    /** Full steering lock of the front wheels (degrees). */
    public static final float    LOCK           = 32f;
    private static final float   STEER_RATE     = 0.07f;
    private static final float   STEER_SLOWING  = 2.5f;

    // Two axles, four wheels.
    private static final TrackedVehicle.Chassis CHASSIS = new TrackedVehicle.Chassis(FRONT, REAR, HALF_WIDTH, 1.95f,
            5, 0.9125, WHEELS,
            new Suspension.Contact[0], ROOF, 1.0, 0.28, 0.016, 0.05, 4f, 38);
    /**
     * The literals 1.95f, 5 and the tuning values are repeated from CHASSIS, so change both
     * together.
     */
    private static final GroundVehicle.Body BODY = new GroundVehicle.Body(FRONT, REAR, HALF_WIDTH, 1.95f, 5, ROOF,
            1.0, 0.28, 0.016, 0.05, 0.985, 0.002, 38);

    /** Turntable centre, behind the body centre. */
    private static final double TURRET_FORWARD = -1.10;
    /** Launcher pivot height. */
    private static final double TRUNNION_UP    = 2.2125;
    private static final double TRUNNION_BACK  = 0.64375;
    private static final double MOUTH_AHEAD    = 1.6375;
    private static final double OUTER  = 0.95625, INNER = 0.71875;   // tube column offsets across the launcher
    private static final double UPPER  = 0.30625, LOWER = 0.06875;   // tube row heights
    /**
     * Firing order that alternates between the left tubes (0–3) and the right tubes (4–7), moving
     * down one slot on each side per pair.
     */
    public static final int[]   ORDER = {0, 4, 1, 5, 2, 6, 3, 7};

    private static final Vec3 DRIVER = new Vec3(-0.496875, 0.71125, 0.1925);
    private static final double GUNNER_HIP = 1.36875, GUNNER_BACK = 0.13125, SIGHT_UP = 2.8125;
    private static final double RIDER_EYE = 1.02;
    private static final float  RIDER_SCALE = 0.75f;

    /** The two headlamps, hull-local. */
    private static final net.minecraft.world.phys.Vec3[] HEADLAMPS = {
            new net.minecraft.world.phys.Vec3(-0.5375, 0.74, 2.329375),
            new net.minecraft.world.phys.Vec3(0.5375, 0.74, 2.329375),
    };

    /** Hull-local boxes a player clicks to board each seat. */
    private static final GroundVehicle.SeatSpot[] SEAT_SPOTS = {
            new GroundVehicle.SeatSpot(1, new AABB(-1.3, 0.5, -0.2, -0.3, 1.9, 0.95)),
            new GroundVehicle.SeatSpot(0, new AABB(-0.9, 1.0, -2.6, 0.9, 2.8, -0.3)),
    };
    @Override
    protected GroundVehicle.SeatSpot[] seatSpots() { return SEAT_SPOTS; }

    private float steer;                          // steer deflection, -1..1 of full lock
    /** Rendered steer, eased toward {@link #steer()}. */
    public float steerShown, steerShownO;

    public AvengerEntity(EntityType<? extends AvengerEntity> type, Level level) {
        // wheels() must be static because it runs inside the super constructor call, before this
        // object is initialised.
        super(type, level, CHASSIS, BODY, wheels());
    }

    /** The four wheel contacts, one per corner. */
    private static Suspension.Contact[] wheels() {
        // With WHEEL_RADIUS 0.475, the reach comes out as 1.0.
        double reach = Math.max(1.0, WHEEL_RADIUS);
        return new Suspension.Contact[] {
                new Suspension.Contact(-HALF_TRACK, WHEELS[0], 0, true, reach, false),
                new Suspension.Contact(-HALF_TRACK, WHEELS[1], 0, true, reach, false),
                new Suspension.Contact( HALF_TRACK, WHEELS[0], 0, true, reach, false),
                new Suspension.Contact( HALF_TRACK, WHEELS[1], 0, true, reach, false),
        };
    }
    /** The synced steer deflection, shown on clients that don't control the vehicle. */
    private static final EntityDataAccessor<Float> DATA_STEER =
            SynchedEntityData.defineId(AvengerEntity.class, EntityDataSerializers.FLOAT);

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STEER, 0f);
    }

    @Override public byte   siteKind()        { return AVENGER; }
    @Override public int    maxAmmo()         { return MAX_AMMO; }
    /**
     * The reserve holds exactly one more full rack.
     */
    @Override public int    maxReserve()      { return MAX_AMMO; }
    @Override public double searchRange()     { return SEARCH_RANGE; }
    @Override public double engageRange()     { return ENGAGE_RANGE; }
    @Override protected float turretRate()     { return 5.0f; }
    @Override protected float launcherRate()   { return 4.0f; }
    @Override protected float maxElevation()   { return 70f; }
    @Override protected int   launchGap()      { return 40; }
    @Override protected int   autoReloadTicks(){ return 240; }                             // 12 s
    @Override protected float maxHealth()      { return 70f; }
    @Override protected float armour()         { return 0.8f; }
    @Override public    int   tubes()          { return MAX_AMMO; }
    /**
     * Each shot advances one step through ORDER, so a full rack fires tube 0 and the next shot
     * fires tube 4. The clamp keeps the index within 0..7 when ammo is zero or above the rack
     * size.
     */
    @Override protected int   nextTube()       { return ORDER[Mth.clamp(MAX_AMMO - ammo(), 0, MAX_AMMO - 1)]; }

    @Nullable @Override protected StrelaMissileEntity newMissile() {
        return ModEntities.AVENGER_MISSILE.get().create(level());
    }

    @Override protected double flightTicks(double range) {
        return StrelaMissileEntity.flightTicks(ManpadsMissileEntity.Kind.AVENGER.flight, range);
    }

    @Override protected Item vehicleItem() { return ModItems.AVENGER.get(); }
    @Override protected Item missileItem() { return ModItems.AVENGER_MISSILE.get(); }
    @Override protected String nameKey()   { return "entity.vallanor.avenger"; }

    /** The Stinger launch sound, sent to players within 400 blocks. */
    @Override protected void launchSound(Vec3 at) {
        // This must only run on the server, because the cast throws on a client level.
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, at.x, at.y, at.z, 400,
                DistantSoundPayload.stingerLaunch(at.x, at.y, at.z));
    }

    /** A point in the turret frame (turret yaw on top of body yaw), in world space. */
    private Vec3 onTurret(double right, double up, double forward) {
        // At yaw 0 the forward vector is +z and the right vector is -x. Both turn with body yaw
        // plus turret yaw.
        float rad = (getYRot() + turretYaw()) * Mth.DEG_TO_RAD;
        Vec3 r = new Vec3(-Mth.cos(rad), 0, -Mth.sin(rad));
        Vec3 f = new Vec3(-Mth.sin(rad), 0,  Mth.cos(rad));
        return local(0, 0, TURRET_FORWARD).add(r.scale(right)).add(f.scale(forward)).add(0, up, 0);
    }

    @Override public Vec3 trunnion() { return onTurret(0, TRUNNION_UP, -TRUNNION_BACK); }

    @Override public Vec3 tubeExit(int slot) {
        // floorMod wraps any slot into 0..7, so -1 maps to 7.
        int t = Math.floorMod(slot, MAX_AMMO);
        // Tubes 0–3 sit on the left and 4–7 on the right. Even tubes are in the outer column and
        // odd tubes in the inner one. Tubes with t % 4 below 2 are in the upper row, so t = 5 is
        // right, inner and upper.
        double rx = (t < 4 ? -1 : 1) * (t % 2 == 0 ? OUTER : INNER);
        double ry = (t % 4 < 2 ? UPPER : LOWER);
        double elevRad = launcherPitch() * Mth.DEG_TO_RAD;
        // The offset (MOUTH_AHEAD forward, ry up) is rotated about the trunnion by the launcher
        // pitch. At 0° this gives out = 1.6375 and up = ry. At 90° it gives out = -ry and up =
        // 1.6375.
        double out = MOUTH_AHEAD * Math.cos(elevRad) - ry * Math.sin(elevRad);
        double up  = MOUTH_AHEAD * Math.sin(elevRad) + ry * Math.cos(elevRad);
        return onTurret(rx, TRUNNION_UP + up, -TRUNNION_BACK + out);
    }

    @Override protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        if (passenger == driver())
            return onHull(DRIVER.x, DRIVER.y - 0.15 - 0.1875, DRIVER.z);
        return onHull(0, 1.7925, TURRET_FORWARD);
    }

    /** Where the renderer draws the rider. */
    @Override public GroundVehicle.SeenSeat seenSeat(Entity rider) {
        if (rider == driver()) return new GroundVehicle.SeenSeat(DRIVER, 0f, RIDER_SCALE);
        float t = turretYaw();
        return new GroundVehicle.SeenSeat(
                new Vec3(-GUNNER_BACK * Mth.sin(t * Mth.DEG_TO_RAD),
                         GUNNER_HIP, TURRET_FORWARD + -GUNNER_BACK * Mth.cos(t * Mth.DEG_TO_RAD)), t, RIDER_SCALE);
    }

    @Override public Vec3[] headlamps() { return HEADLAMPS; }

    @Override protected boolean onTracks() { return false; }   // wheeled

    @Override protected float   turn(float steerIn, double forwardSpeed, boolean grounded) {
        // Steering further out slows as speed builds; any move toward straight acts at the full rate.
        boolean rampingIn = Math.abs(steerIn) > Math.abs(steer)
                && (steerIn == 0f || Math.signum(steerIn) == Math.signum(steer) || steer == 0f);
        // Example: at forwardSpeed 0.4, turning outward is limited to 0.07 / (1 + 2.5·0.4) = 0.035
        // per tick. At rest, full lock takes about 15 ticks.
        float maxRate = rampingIn ? STEER_RATE / (1f + STEER_SLOWING * (float) Math.abs(forwardSpeed))
                                  : STEER_RATE;
        steer += Mth.clamp(steerIn - steer, -maxRate, maxRate);
        // Snap tiny leftover deflection to exactly zero.
        if (Math.abs(steer) < 0.001) steer = 0f;
        // The steer still moves while airborne, but the vehicle produces no yaw until it is
        // grounded again.
        if (!grounded) return 0f;
        // Bicycle model: yaw rate from speed, front-wheel angle and wheelbase.
        double steerRad  = steer * LOCK * Mth.DEG_TO_RAD;
        // Example: with speed 0.5 and full lock (32°), 0.5·tan 32° / 3.3625 ≈ 0.093 rad, which
        // gives about 5.3° of yaw per tick.
        return (float) Math.toDegrees(forwardSpeed * Math.tan(steerRad) / WHEELBASE);
    }

    @Override protected boolean atRest()       { return true; }

    /** The live deflection on the controlling client, the synced one everywhere else. */
    public float steer() {
        // The controlling client uses its live value, so its own wheels respond with no sync
        // delay.
        return isControlledByLocalInstance() ? steer : entityData.get(DATA_STEER);
    }

    /**
     * Derives the steer deflection from the actual motion and posts it to the synced datum when it has changed
     * by more than 0.03.
     */
    @Override protected void report(double forwardSpeed, float yawRate) {
        super.report(forwardSpeed, yawRate);
        // Below this speed the division by forwardSpeed would blow up, so the last synced value is
        // kept.
        if (Math.abs(forwardSpeed) > 0.01) {
            double turnRateR  = yawRate * Mth.DEG_TO_RAD;
            // This inverts the bicycle relation from turn() to recover the wheel angle from the
            // measured yaw rate. The clamp bounds the result to full lock either way.
            double reading    = Math.atan(-turnRateR * WHEELBASE / forwardSpeed);
            float steerFrac   = Mth.clamp((float) (reading / (LOCK * Mth.DEG_TO_RAD)), -1f, 1f);
            // The 0.03 deadband stops tiny changes in the reading from re-sending the synced value
            // every tick.
            if (Math.abs(steerFrac - entityData.get(DATA_STEER)) > 0.03) {
                entityData.set(DATA_STEER, steerFrac);
            }
        }
    }

    /** Eases the rendered steer toward the current one. */
    @Override protected void runningGear() {
        super.runningGear();
        steerShownO = steerShown;
        // This closes half the remaining gap each tick. steerShownO keeps the previous value for
        // interpolation between ticks.
        steerShown += (steer() - steerShown) * 0.5f;
    }

    // ---- animation ------------------------------------------------------------------------------------------------
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.avenger.idle");
    private static final RawAnimation DRIVE = RawAnimation.begin().thenLoop("animation.avenger.drive");
    private static final RawAnimation DRIVE_BACK = RawAnimation.begin().thenLoop("animation.avenger.drive_back");
    private static final RawAnimation DESTROY = RawAnimation.begin().thenPlay("animation.avenger.destroy").thenLoop("animation.avenger.wreck");
    private static final RawAnimation BURNING = RawAnimation.begin().thenLoop("animation.avenger.wreck");

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(CamoNet.controller(this, "avenger"));
        controllers.add(new AnimationController<>(this, "main", 4, state ->
                isWreck() ? state.setAndContinue(wreckAge() < 60 ? DESTROY : BURNING)
                          : state.setAndContinue(!rolling() ? IDLE : speed() < 0 ? DRIVE_BACK : DRIVE)
        ).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>()));
    }
}
