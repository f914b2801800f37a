/*
 * Runs an armoured anti-air gun vehicle on both sides of the game. On the server, each tick
 * refills the drum from the reserve, then either follows the seated gunner's view and trigger or,
 * with no gunner, picks, leads and engages guided munitions by itself. After that it fires
 * ballistic shells whose hits and proximity bursts roll a speed-based kill chance. Server state
 * that the client needs (turret and gun angles, ammo, reserve, mode, target, reload seconds,
 * gunner id and health) goes through synced entity data. The client eases its own copies of the
 * angles toward those values for rendering and plays the shot, blast and animation effects. Driver
 * and gunner occupy separate seat slots keyed by entity id, and damage can turn the hull into a
 * timed wreck.
 */
package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModItems;
import com.vallanor.registry.ModParticles;
import com.vallanor.registry.ModSounds;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.animation.keyframe.event.builtin.AutoPlayingSoundKeyframeHandler;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Derivatsiya air-defence gun vehicle: a tracked hull with a twin-cannon
 * turret that engages guided munitions with dumb ballistic shells.
 * <p>
 * Shells fly up to {@code 1200} blocks, {@code 148} rounds to the drum,
 * {@code 600}-tick (30 s) drum change.
 */
public class DerivatsiyaEntity extends TrackedVehicle implements GeoEntity, CannonAirDefence {

    public static final double SEARCH_RANGE = 1200;
    /** Automatic engagement radius in blocks. */
    public static final double ENGAGE_RANGE = 1000;

    /** Shell range and optical sight range, blocks. */
    public static final double RANGE = 1200;
    /** Shell speed, blocks/tick. */
    public static final double ROUND_SPEED = 50;
    /** One 148-round drum. */
    public static final int MAX_AMMO = 148;
    /** 30 seconds swapping drums. */
    public static final int RELOAD_TICKS = 600;

    /**
     * Cooldown in ticks set after a gunner's shot; for automatic fire this figure is passed
     * through rules.economy().shot instead.
     */
    private static final int SHOT_TICKS = 10; // two shots a second
    /**
     * Traverse rate in degrees per tick; slew clamps each step to this, so a 180° turn takes 36
     * ticks.
     */
    private static final float TURRET_RATE = 5.0f;
    /** Elevation rate, deg/tick. */
    private static final float GUN_RATE = 4.5f;
    /**
     * Elevation limits, applied both to the gunner's pitch and to the automatic aim solution.
     */
    private static final float MIN_ELEVATION = -5.0f;
    private static final float MAX_ELEVATION = 75.0f;
    /** Per-shell scatter, deg. */
    private static final float SPREAD = 0.25f;
    /** Automatic fire aim tolerance, deg. */
    private static final float BOT_TOLERANCE = 1.5f;
    /**
     * Damage dealt by a direct shell hit on a living entity.
     */
    private static final float LIVING_DAMAGE = 24.0f;
    /** Damage to non-living targets. */
    private static final float VEHICLE_DAMAGE = 34.0f;
    /** Optical sight half-angle, deg. */
    private static final float SIGHT_CONE = 25.0f;
    /**
     * pickTarget does a full scan only on ticks divisible by this; on the other ticks it keeps the
     * current target while it stays valid.
     */
    private static final int SEARCH_TICKS = 4;
    /**
     * Starting and full hull health; integrity() reports health as a fraction of this.
     */
    private static final float MAX_HEALTH = 140.0f;
    /** Damage multipliers: explosions, and everything else. */
    private static final float BLAST_FACTOR = 2.0f;
    /**
     * Multiplier for non-explosive damage: 20 damage from a blade becomes 10, while 20 explosive
     * damage becomes 40 through BLAST_FACTOR.
     */
    private static final float ARMOUR = 0.5f;
    /**
     * A wreck is discarded once wreckAge() passes this many ticks, three minutes at 20 ticks per
     * second.
     */
    public static final int WRECK_TICKS = 3600;
    /** Per-shell kill probability against a slow munition. */
    public static final float BEST_KILL_CHANCE = 0.10f;
    /** Speed, blocks/tick, at or below which the full kill chance applies. */
    public static final double EASY_SPEED = 2.5;
    /** Proximity fuse radius, blocks. */
    public static final double PROXIMITY = 4;
    /** Kill chance factor for a proximity burst. */
    public static final float FRAGMENTS = 0.4f;

    // ---- hull-local geometry ----
    private static final double HULL_FRONT = 3.5;
    /**
     * Hull extents from the ring-centre frame, passed into CHASSIS.
     */
    private static final double HULL_REAR = 3.4375;
    private static final double HULL_HALF_WIDTH = 1.5625;

    /** Turret ring centre, hull-local. */
    public static final double RING_FORWARD = 0.25;
    /**
     * Turret ring height; also the height at which the drum-change sound plays.
     */
    public static final double RING_Y = 1.875;
    /**
     * Offset of the trunnion ahead of the ring centre; trunnion() swings it around the ring by the
     * turret's bearing.
     */
    public static final double TRUNNION_AHEAD = 0.25 - 0.1875;
    /**
     * Trunnion height, which is the pivot for elevation and the eye point for targeting and
     * line-of-sight checks.
     */
    public static final double TRUNNION_Y = RING_Y + 0.4375;
    /**
     * Barrel length from the trunnion to the muzzle along gunDirection().
     */
    public static final double MUZZLE = 4.96875;
    /**
     * Bore-line offset, perpendicular to the barrel and upward, added to the muzzle point.
     */
    public static final double BARREL_UP = 0.1875;

    /**
     * Gunner attachment height, also the top of the driver's clickable seat box.
     */
    private static final double SEAT_Y = 2.3;

    // ---- driver seated in the hull, ahead of the ring ----
    private static final double DRIVER_RIGHT = 0.0;
    /**
     * Driver attachment point in the hull, used when the passenger's id matches DATA_DRIVER.
     */
    private static final double DRIVER_UP = 1.26;
    private static final double DRIVER_FORWARD = 2.65625;

    /** Road-wheel stations, model pixels. */
    public static final double[] WHEEL_Z = {-30, -17, -1.5, 11.5, 23, 36};

    /**
     * Wheel stations are converted from model pixels to blocks with the sign flipped (-z/16), so
     * -30 becomes 1.875 and 36 becomes -2.25.
     */
    private static final TrackedVehicle.Chassis CHASSIS = new TrackedVehicle.Chassis(
            HULL_FRONT, HULL_REAR, HULL_HALF_WIDTH,
            2.0f,
            4, 1.35625,
            java.util.Arrays.stream(WHEEL_Z).map(z -> -z / 16).toArray(),
            new Suspension.Contact[] {
                    new Suspension.Contact(-1.35625, 2.8125,  14.0 / 64,  false),
                    new Suspension.Contact(1.35625,  2.8125,  14.0 / 64,  false),
                    new Suspension.Contact(-1.35625, -2.9375, 14.0 / 64,  false),
                    new Suspension.Contact(1.35625,  -2.9375, 14.0 / 64,  false),
                    new Suspension.Contact(0.0,  -2.0, 0.375,   false),
                    new Suspension.Contact(0.0,  0.0,  0.375,   false),
                    new Suspension.Contact(0.0,  2.0,  0.375,   false),
            },
            3.0,
            0.62, 0.20,
            0.011, 0.04,
            3.0f, 35.0);

    /**
     * Entity event ids sent to clients; shoot alternates EVENT_SHOT and EVENT_TRACER by the parity
     * of the rounds left.
     */
    public static final byte EVENT_SHOT = 80; // client shows the muzzle report
    /**
     * Shot event whose client effect is drawn as a tracer.
     */
    public static final byte EVENT_TRACER = 81;
    public static final byte EVENT_DESTROYED = 84; // client shows the blast

    /**
     * Turret yaw relative to the hull in degrees, kept wrapped to -180..180 by slew.
     */
    private static final EntityDataAccessor<Float> DATA_TURRET =
            SynchedEntityData.defineId(DerivatsiyaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Gun elevation in degrees, positive upward.
     */
    private static final EntityDataAccessor<Float> DATA_GUN =
            SynchedEntityData.defineId(DerivatsiyaEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Rounds in the current drum.
     */
    private static final EntityDataAccessor<Integer> DATA_AMMO =
            SynchedEntityData.defineId(DerivatsiyaEntity.class, EntityDataSerializers.INT);
    /**
     * Ordinal of the fire mode; mode() clamps it when reading.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE =
            SynchedEntityData.defineId(DerivatsiyaEntity.class, EntityDataSerializers.BYTE);
    /**
     * Entity id of the munition currently tracked, or -1 for none.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET =
            SynchedEntityData.defineId(DerivatsiyaEntity.class, EntityDataSerializers.INT);
    /**
     * Whole seconds left on the drum change; 30 at most, so it fits in a byte.
     */
    private static final EntityDataAccessor<Byte> DATA_RELOAD =
            SynchedEntityData.defineId(DerivatsiyaEntity.class, EntityDataSerializers.BYTE);
    /**
     * Client copy of the server-side reserve field, written only by tickReload.
     */
    private static final EntityDataAccessor<Integer> DATA_RESERVE =
            SynchedEntityData.defineId(DerivatsiyaEntity.class, EntityDataSerializers.INT);
    /**
     * Entity id of the player in the gunner seat, or -1.
     */
    private static final EntityDataAccessor<Integer> DATA_GUNNER =
            SynchedEntityData.defineId(DerivatsiyaEntity.class, EntityDataSerializers.INT);
    // Hull health, synced for the client's integrity readout.
    private static final EntityDataAccessor<Float> DATA_HEALTH =
            SynchedEntityData.defineId(DerivatsiyaEntity.class, EntityDataSerializers.FLOAT);

    /**
     * GeckoLib animation cache returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Owning player's UUID, saved and loaded with the entity.
     */
    @Nullable
    private UUID owner;
    /**
     * Server-side hull health. It may go below zero, and DATA_HEALTH carries the value floored at
     * 0.
     */
    private float health = MAX_HEALTH;
    /**
     * Ticks left on the drum change; 0 means no change is in progress.
     */
    private int reload;
    /**
     * Ticks until the next shot is allowed; counted down once per server tick.
     */
    private int shotCooldown;
    /**
     * Munition id designated from outside, or -1; designated() clears it once the munition is no
     * longer standing.
     */
    private int designated = -1;
    /**
     * Predicted intercept distance from the latest automatic aim, used to set the fuse of
     * automatic shots.
     */
    private double fuseAt;
    // Gunner's trigger state, server-side.
    private boolean trigger;

    /**
     * Client render state: each *O field holds the previous tick's value for partial-tick
     * interpolation, and recoil decays after each shot.
     */
    public float turretO, turret, gunO, gun, sensorO, sensor, recoil;

    /**
     * Every instance shares the same static CHASSIS description.
     */
    public DerivatsiyaEntity(EntityType<? extends DerivatsiyaEntity> type, Level level) {
        super(type, level, CHASSIS);
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults are a full drum, a reserve of two drums (296 rounds), HOSTILE mode, no target
        // and no gunner.
        super.defineSynchedData(builder);
        builder.define(DATA_TURRET, 0.0f);
        builder.define(DATA_GUN, 0.0f);
        builder.define(DATA_AMMO, MAX_AMMO);
        builder.define(DATA_MODE, (byte) Strela10Entity.Mode.HOSTILE.ordinal());
        builder.define(DATA_TARGET, -1);
        builder.define(DATA_RELOAD, (byte) 0);
        builder.define(DATA_RESERVE, MAX_AMMO * 2);
        builder.define(DATA_GUNNER, -1);
        builder.define(DATA_HEALTH, MAX_HEALTH);
    }

    @Override
    public float integrity() {
        // Reads the synced health so it works on the client; 70 health gives 0.5.
        return net.minecraft.util.Mth.clamp(entityData.get(DATA_HEALTH) / MAX_HEALTH, 0, 1);
    }

    /** Client turret yaw, partial-tick smoothed. */
    @Override
    public float turretShown(float partialTick) {
        // rotLerp interpolates the short way across the ±180° wrap.
        return net.minecraft.util.Mth.rotLerp(partialTick, turretO, turret);
    }

    // ---- state, server truth synced to the client ----

    @Override
    public byte siteKind() {
        return DERIVATSIYA;
    }

    @Override
    public Strela10Entity.Mode mode() {
        // Clamping the stored byte keeps a bad value, such as one loaded raw from a save, from
        // indexing outside values().
        return Strela10Entity.Mode.values()[
                net.minecraft.util.Mth.clamp(entityData.get(DATA_MODE), 0, 2)];
    }

    @Override
    public void setMode(Strela10Entity.Mode mode) {
        // Stored as an ordinal byte, so setting a mode syncs it to clients.
        entityData.set(DATA_MODE, (byte) mode.ordinal());
    }

    @Override
    public int ammo() {
        return entityData.get(DATA_AMMO);
    }

    @Override
    public int maxAmmo() {
        return MAX_AMMO;
    }

    /** Seconds left on the drum swap, synced to the client. */
    @Override
    public int reloadSeconds() {
        // Returns the synced seconds figure that tickReload writes, so the client reads it too.
        return entityData.get(DATA_RELOAD);
    }

    public float turretYaw() {
        return entityData.get(DATA_TURRET);
    }

    public float gunPitch() {
        return entityData.get(DATA_GUN);
    }

    @Override
    public float bearing() {
        // World yaw of the gun: hull yaw plus turret yaw, left unwrapped.
        return getYRot() + turretYaw();
    }

    @Override
    @Nullable
    public UUID owner() {
        return owner;
    }

    @Override
    @Nullable
    public Player operator() {
        // The gunner is whoever seated() resolves from the DATA_GUNNER slot.
        return seated(DATA_GUNNER);
    }

    // ---- FX positions, hull-local ----
    // Headlights on the front (+Z) edge.
    private static final Vec3[] HEADLAMPS =
            {new Vec3(-1.51875, 1.6, 3.325), new Vec3(1.51875, 1.6, 3.325)};
    // Right-rear corner.
    private static final Vec3 EXHAUST = new Vec3(1.73125, 1.2875, -2.5625);

    @Override
    public Vec3[] headlamps() {
        return HEADLAMPS;
    }

    @Override
    public Vec3 exhaust() {
        return EXHAUST;
    }

    @Override
    public Vec3 exhaustDirection() {
        // A new vector on each call, sideways along hull-local +X and tilted slightly upward.
        return new Vec3(1, 0.1, 0);
    }

    // ---- riding: driver in the hull, gunner in the turret ring ----

    /** Clickable seat boxes: driver (1) in the hull, gunner (0) in the ring. */
    private static final GroundVehicle.SeatSpot[] SEAT_SPOTS = {
            new GroundVehicle.SeatSpot(1, new AABB(-0.4, 1.4, 2.25625, 0.4, SEAT_Y, 3.05625)),
            new GroundVehicle.SeatSpot(0, new AABB(-1.1, 1.95, -0.95, 1.1, 3.1, 1.45)),
    };

    /**
     * Seat boxes used for click hit-testing, and their count also caps the passenger total in
     * canAddPassenger.
     */
    @Override
    protected GroundVehicle.SeatSpot[] seatSpots() {
        return SEAT_SPOTS;
    }

    @Override
    protected boolean seatFree(int seat) {
        // Any seat index other than SEAT_DRIVER is checked against the gunner slot.
        return seated(seat == SEAT_DRIVER ? DATA_DRIVER : DATA_GUNNER) == null;
    }

    @Override
    @Nullable
    protected Player standInDriver() {
        return operator();
    }

    // Driver and gunner are separate seat slots.
    @Override
    public boolean board(Player player, int seat) {
        // Boarding fails on a wreck or when the chosen slot already holds a player.
        EntityDataAccessor<Integer> slot = seat == SEAT_DRIVER ? DATA_DRIVER : DATA_GUNNER;
        if (isWreck() || seated(slot) != null)
            return false;
        // Clearing the other slot first keeps one player id from sitting in both slots; no
        // startRiding call is needed because the player is already a passenger.
        if (player.getVehicle() == this) { // in the other seat: slide over
            entityData.set(seat == SEAT_DRIVER ? DATA_GUNNER : DATA_DRIVER, -1);
            entityData.set(slot, player.getId());
            return true;
        }
        // The slot is claimed before startRiding so addPassenger sees the player already assigned
        // and does not auto-assign a seat; if riding fails, the claim is rolled back to -1.
        entityData.set(slot, player.getId());
        if (!player.startRiding(this)) {
            entityData.set(slot, -1);
            return false;
        }
        return true;
    }

    @Override
    @Nullable
    public GuidedMunition currentTarget() {
        // Resolves the synced id on either side; -1, a removed entity or a non-munition all give
        // null.
        return level().getEntity(entityData.get(DATA_TARGET)) instanceof GuidedMunition m ? m : null;
    }

    @Override
    public boolean radarOn() {
        // The radar runs when the mode is not OFF or when a gunner is seated, and never on a
        // wreck.
        return !isWreck() && (mode() != Strela10Entity.Mode.OFF || operator() != null);
    }

    /** Lerped sensor sweep angle. */
    @Override
    public float radarSweep(float partialTick) {
        return net.minecraft.util.Mth.lerp(partialTick, sensorO, sensor);
    }

    /** Trunnion world point, offset around the ring by the turret's
     *  bearing as laid on the hull. */
    @Override
    public Vec3 trunnion() {
        // Takes element 0 of laidOnHull's result as an angle in degrees, converted to radians. sin
        // and cos then place the trunnion TRUNNION_AHEAD (0.0625) from the ring centre; at 0 the
        // point is (0, TRUNNION_Y, 0.3125) hull-local.
        float t = laidOnHull(bearing(), gunPitch())[0] * (float) (Math.PI / 180);
        return onHullPoint(
                net.minecraft.util.Mth.sin(t) * TRUNNION_AHEAD,
                TRUNNION_Y,
                RING_FORWARD + net.minecraft.util.Mth.cos(t) * TRUNNION_AHEAD);
    }

    @Override
    public Vec3 gunDirection() {
        // The pitch is negated because a Minecraft rotation treats positive pitch as looking down,
        // while gun pitch is positive upward.
        return Vec3.directionFromRotation(-gunPitch(), bearing());
    }

    /** Muzzle world point: along the barrel from the trunnion, lifted
     *  to the bore line. */
    public Vec3 muzzle() {
        // Subtracting 90° from the pitch gives the unit vector perpendicular to the barrel and
        // above it. For a level gun that is straight up, so the muzzle sits 4.96875 along the
        // barrel and 0.1875 above the trunnion.
        Vec3 dir = gunDirection();
        Vec3 up = Vec3.directionFromRotation(-gunPitch() - 90f, bearing());
        return trunnion().add(dir.scale(MUZZLE)).add(up.scale(BARREL_UP));
    }

    @Override
    public void tick() {
        // The client branch eases each angle by half the remaining gap per tick (a 10° gap becomes
        // 5°, then 2.5°). The sensor turns 3° per tick while the radar is on, and recoil falls by
        // 0.7 per tick, from 1 to about 0.34 in three ticks.
        super.tick();
        if (level().isClientSide) {
            turretO = turret;
            gunO = gun;
            sensorO = sensor;
            turret += net.minecraft.util.Mth.wrapDegrees(turretYaw() - turret) * 0.5f;
            gun += (gunPitch() - gun) * 0.5f;
            if (radarOn())
                sensor += 3.0f;
            recoil *= 0.7f;
            return;
        }
        // A wreck does nothing on the server but wait to be discarded.
        if (isWreck()) {
            if (wreckAge() > WRECK_TICKS)
                discard();
            return;
        }

        // The reload runs before the fire check, so a drum finishing this tick can be fired from
        // at once.
        tickReload();
        if (shotCooldown > 0)
            shotCooldown--;

        // op is also passed to shoot, where null marks an automatic shot with its own cooldown and
        // fuse.
        Player op = operator();
        GuidedMunition target;
        boolean fire;
        // With a gunner, the turret follows the gunner's yaw relative to the hull and the gun
        // follows the negated, clamped pitch. The target is whatever the optical sight finds, and
        // fire follows the trigger. With no gunner, and no target, the gun parks at 15° in an
        // active mode, at 20° with mode OFF and a driver, and otherwise at 0°.
        if (op != null) {
            slew(net.minecraft.util.Mth.wrapDegrees(op.getYRot() - getYRot()),
                    net.minecraft.util.Mth.clamp(-op.getXRot(), MIN_ELEVATION, MAX_ELEVATION));
            target = inSight(op.getLookAngle());
            fire = trigger;
        } else {
            // With no gunner the trigger is dropped, so a held trigger cannot carry over into
            // later automatic ticks.
            trigger = false;
            // Mode OFF: no automatic targeting.
            target = mode() == Strela10Entity.Mode.OFF ? null : pickTarget();
            // Aiming uses the lead point when Ballistics.lead returns one, and the target's centre
            // otherwise.
            if (target != null) {
                Vec3 c = target.getBoundingBox().getCenter();
                // Lead the target for the shell's flight time.
                Vec3 aim = Ballistics.lead(trunnion(), c,
                        target.getDeltaMovement(), ROUND_SPEED);
                // Fuse at the predicted intercept range.
                fuseAt = (aim == null ? c : aim).distanceTo(trunnion());
                // atan2(-x, z) matches Minecraft yaw: a point due -X gives atan2(1, 0) = 90°, and
                // due +Z gives 0°.
                Vec3 to = (aim == null ? c : aim).subtract(trunnion());
                float bearing = (float)
                        (net.minecraft.util.Mth.atan2(-to.x, to.z) * (180 / Math.PI));
                // Elevation is the angle above the horizontal distance; a point 100 blocks out and
                // 100 up gives 45°.
                float elevation = (float)
                        (net.minecraft.util.Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))
                                * (180 / Math.PI));
                // The desired turret yaw is hull-relative, because slew works on DATA_TURRET
                // rather than on world bearing.
                float wantTurret = net.minecraft.util.Mth.wrapDegrees(bearing - getYRot());
                float wantGun = net.minecraft.util.Mth.clamp(elevation, MIN_ELEVATION, MAX_ELEVATION);
                slew(wantTurret, wantGun);
                // Automatic fire waits until both axes are within 1.5° of the solution and
                // holdFire allows it at the target's current distance rather than at the lead
                // distance.
                fire = Math.abs(net.minecraft.util.Mth.wrapDegrees(wantTurret - turretYaw())) < BOT_TOLERANCE
                        && Math.abs(wantGun - gunPitch()) < BOT_TOLERANCE
                        && !holdFire(c.distanceTo(trunnion()));
            } else {
                // No target: hold the turret and park the gun.
                slew(turretYaw(), mode() != Strela10Entity.Mode.OFF ? 15f
                        : driver() != null ? 20f : 0f);
                fire = false;
            }
        }
        // Synced every tick so clients see the current lock, or -1 when there is none.
        entityData.set(DATA_TARGET, target == null ? -1 : target.getId());
        // Fires only when the cooldown has run out and the drum is not empty.
        if (fire && shotCooldown == 0 && ammo() > 0)
            shoot(op);
    }

    // Reload bookkeeping is server-authoritative; the reserve is
    // mirrored into DATA_RESERVE for the client.
    private void tickReload() {
        // Mirrors the reserve for the client, writing only when it differs.
        if (!level().isClientSide && entityData.get(DATA_RESERVE) != reserve)
            entityData.set(DATA_RESERVE, reserve);
        // Queues a change only when none is running and spare rounds exist. An empty drum
        // qualifies at once; for example, a drum at 100/148 whose last shot was 201 ticks ago also
        // qualifies.
        if (!level().isClientSide && reload == 0 && reserve > 0
                // Empty drum always queues the swap; part-spent drums
                // only after a quiet spell.
                && (ammo() <= 0
                        || (ammo() < MAX_AMMO && tickCount - lastShot > TOP_UP_AFTER)))
            reload = RELOAD_TICKS;
        // Pre-decrement: the transfer happens on the tick the counter reaches 0. The drum keeps
        // its rounds and is filled up, so 20 left with 296 in reserve takes 128, and an empty drum
        // with 50 in reserve takes 50.
        if (reload > 0 && --reload == 0) {
            int take = Math.min(MAX_AMMO - ammo(), reserve);
            reserve -= take;
            entityData.set(DATA_AMMO, ammo() + take);
            level().playSound(null, getX(), getY() + RING_Y, getZ(),
                    SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.NEUTRAL, 1.0f, 0.6f);
        }
        // Rounds ticks up to whole seconds: 600 gives 30, 1 gives 1 and 0 gives 0.
        int seconds = (reload + 19) / 20;
        if (seconds != reloadSeconds())
            entityData.set(DATA_RELOAD, (byte) seconds);
    }

    /**
     * Each call moves each axis toward the wanted value by at most its rate. The turret goes the
     * short way, so from 170° toward -170° the wrapped gap is 20°, the step is 5° and the new yaw
     * is 175°. The gun is not clamped to its limits here; callers pass an already clamped target.
     */
    private void slew(float wantTurret, float wantGun) {
        float t = turretYaw(), g = gunPitch();
        entityData.set(DATA_TURRET,
                net.minecraft.util.Mth.wrapDegrees(t
                        + net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(wantTurret - t), -TURRET_RATE, TURRET_RATE)));
        entityData.set(DATA_GUN,
                g + net.minecraft.util.Mth.clamp(wantGun - g, -GUN_RATE, GUN_RATE));
    }

    @Nullable
    private GuidedMunition pickTarget() {
        // All range and visibility checks in target selection measure from the trunnion.
        Vec3 eye = trunnion();
        // A target chosen by AirDefence.ordered, with designated() and visibility as inputs,
        // overrides the vehicle's own choice.
        GuidedMunition ordered = AirDefence.ordered(this, designated(), eye, ENGAGE_RANGE, m -> sees(eye, m));
        if (ordered != null) return ordered;
        // Between scans keep the current target while it is still valid.
        if (tickCount % SEARCH_TICKS != 0)
            return level().getEntity(entityData.get(DATA_TARGET))
                    instanceof GuidedMunition current
                    && current.isFlying()
                    && current.getState() != GuidedMunition.State.FALLING
                    && current.getBoundingBox().getCenter().distanceTo(eye) <= ENGAGE_RANGE
                    && rules.engages(siteKind(), current)
                    ? current : null;
        // Slow munitions first, then the nearest, among those in view.
        Strela10Entity.Mode mode = mode();
        // Non-fast munitions sort before fast ones, then nearer before farther. Mode ALL also
        // admits the vehicle's own side. Because findFirst pulls lazily after the sort,
        // line-of-sight raycasts run in that order only until the first visible munition.
        return GuidedMunition.airborne(level()).stream()
                .filter(m -> m.getBoundingBox().getCenter().distanceTo(eye) <= ENGAGE_RANGE
                        && (mode == Strela10Entity.Mode.ALL || !AirDefence.ours(this, m))
                        && AirDefence.wanted(this, m))
                .sorted(java.util.Comparator
                        .<GuidedMunition>comparingInt(m -> AirDefence.fast(m) ? 1 : 0)
                        .thenComparingDouble(m -> m.distanceToSqr(eye)))
                .filter(m -> sees(eye, m)).findFirst().orElse(null);
    }

    private boolean sees(Vec3 eye, GuidedMunition m) {
        // Line of sight runs from the eye to the munition's bounding-box centre, with this vehicle
        // passed to the check.
        Vec3 at = m.getBoundingBox().getCenter();
        return Ballistics.clearLine(level(), eye, at, this);
    }

    @Override
    public double reach() {
        // Engagement reach for AirDefence callers is the automatic engagement radius.
        return ENGAGE_RANGE;
    }

    @Override
    public void designate(int id) {
        // Stored unchecked; designated() validates it on each read.
        designated = id;
    }

    @Override
    public int designated() {
        // Reading the designation also expires it once AirDefence.standing reports the munition
        // gone.
        if (designated >= 0 && !AirDefence.standing(level(), designated))
            designated = -1;
        return designated;
    }

    /** Optical sight: the munition closest to the boresight within the
     *  sight cone and range. */
    @Nullable
    private GuidedMunition inSight(Vec3 dir) {
        // best starts at cos 25° (about 0.906), so only munitions inside the cone can win, and the
        // largest cosine, the smallest angle off the boresight, is kept. Anything beyond RANGE
        // gets -1, and a munition exactly at the eye gives NaN, which never beats best.
        Vec3 eye = trunnion();
        double best = Math.cos(Math.toRadians(SIGHT_CONE));
        GuidedMunition seen = null;
        for (GuidedMunition m : GuidedMunition.airborne(level())) {
            Vec3 to = m.getBoundingBox().getCenter().subtract(eye);
            double range = to.length();
            double cos = range > RANGE ? -1 : to.dot(dir) / range;
            if (cos > best) {
                best = cos;
                seen = m;
            }
        }
        return seen;
    }

    private void shoot(@Nullable Player shooter) {
        // Automatic shots take their cooldown from rules.economy(); a gunner's shots use the plain
        // 10 ticks.
        shotCooldown = shooter == null
                ? rules.economy().shot(SHOT_TICKS) : SHOT_TICKS;
        // Spending the last round with rounds in reserve starts the change immediately, without
        // waiting for tickReload's quiet spell.
        int left = ammo() - 1;
        entityData.set(DATA_AMMO, left);
        lastShot = tickCount;
        if (left <= 0 && reserve > 0)
            reload = RELOAD_TICKS;

        // The scatter is converted to radians (about 0.00436 per degree-quarter) and applied as
        // Gaussian noise on each axis of the unit direction before normalising.
        float spread = SPREAD * (float) (Math.PI / 180.0);
        Vec3 dir = gunDirection().add(
                random.nextGaussian() * spread,
                random.nextGaussian() * spread,
                random.nextGaussian() * spread).normalize();

        // An automatic shot bursts about 2 blocks past the predicted intercept, with Gaussian
        // scatter of 2 blocks. A gunner's shot, or an intercept outside 0..RANGE, runs the shell
        // to full range.
        double fuse = shooter == null && fuseAt > 0 && fuseAt < RANGE
                ? fuseAt + 2 + random.nextGaussian() * 2 : RANGE;
        // The hit callback maps munition parts to their parent. Other entities take mob-projectile
        // damage credited to the shooter, and munitions roll killChance times hitOdds, being
        // intercepted on success and grazed otherwise.
        Ballistics.fire((ServerLevel) level(), this, muzzle(), dir,
                ROUND_SPEED, fuse, this::canHit, (e, at) -> {
                    GuidedMunition munition = e instanceof MunitionPart p ? p.getParent()
                            : e instanceof GuidedMunition m ? m : null;
                    if (munition == null) {
                        // Non-living targets take the heavier vehicle damage.
                        boolean vehicle = !(e instanceof LivingEntity);
                        e.hurt(level().damageSources().mobProjectile(this, shooter),
                                vehicle ? VEHICLE_DAMAGE : LIVING_DAMAGE);
                    } else if (random.nextFloat() < killChance(munition.getDeltaMovement().length()) * munition.hitOdds())
                        munition.intercept(this);
                    else
                        level().broadcastEntityEvent(munition, GuidedMunition.EVENT_GRAZE);
                }, fuse(this));
        // Even rounds-left counts send the tracer event, so every second round shows as a tracer
        // (146 tracer, 145 plain).
        level().broadcastEntityEvent(this, left % 2 == 0 ? EVENT_TRACER : EVENT_SHOT);
        // Shot report for distant players.
        DistantSoundPayload.shot(this, muzzle(), gunDirection(),
                left % 2 == 0, DistantSoundPayload.CANNON_57);
    }

    /** Proximity fuse: a near miss may still kill the munition, at a
     *  reduced chance. */
    public static Ballistics.Fuse fuse(Entity gun) {
        // A shell passing within 4 blocks rolls the kill chance scaled by FRAGMENTS, so at most 4%
        // against a slow munition with hitOdds of 1.
        return new Ballistics.Fuse(PROXIMITY, (munition, at) -> {
            if (gun.getRandom().nextFloat()
                    < killChance(munition.getDeltaMovement().length())
                            * munition.hitOdds() * FRAGMENTS)
                munition.intercept(gun);
        });
    }

    /** Per-shell kill chance against a munition moving at
     *  {@code speed}: the full {@link #BEST_KILL_CHANCE} at
     *  {@link #EASY_SPEED} and below, falling off linearly to a
     *  fifth of it. */
    public static float killChance(double speed) {
        // At speed 1 the factor clamps to 1 (10%); at 5.5 it is 0.5 (5%); from about 7.3 up it
        // stays at the 0.2 floor (2%).
        return BEST_KILL_CHANCE
                * (float) net.minecraft.util.Mth.clamp(
                1.0 - (speed - EASY_SPEED) / 6.0,
                0.2, 1.0);
    }

    private boolean canHit(Entity e) {
        // Shells pass through the vehicle itself, its passengers, its hull parts and anything not
        // pickable.
        if (e == this || hasPassenger(e) || HullPart.of(e, this) || !e.isPickable())
            return false;
        GuidedMunition munition = e instanceof MunitionPart p ? p.getParent()
                : e instanceof GuidedMunition m ? m : null;
        // Munitions are always valid hits.
        if (munition != null)
            return true;
        // Other projectiles, item entities and hanging entities are not hit; any other pickable
        // entity is.
        return !(e instanceof net.minecraft.world.entity.projectile.Projectile)
                && !(e instanceof net.minecraft.world.entity.item.ItemEntity)
                && !(e instanceof net.minecraft.world.entity.decoration.HangingEntity);
    }

    @Override
    public void trigger(Player player, boolean down) {
        // Trigger input counts only from the current gunner; others are ignored.
        if (player == operator())
            trigger = down;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // On the client, the destroyed event draws a blast 1.5 blocks up with size 6, and unknown
        // ids go to the superclass. Both shot events set full recoil, play the cannon effect and
        // kick the suspension along the turret yaw.
        if (id != EVENT_SHOT && id != EVENT_TRACER) {
            if (id == EVENT_DESTROYED)
                ClientHooks.blast(level(), position().add(0, 1.5, 0), 6f);
            else
                super.handleEntityEvent(id);
            return;
        }
        recoil = 1f;
        ClientHooks.cannonShot(this, muzzle(), gunDirection(), id == EVENT_TRACER);
        suspension.kick(turretYaw(), 0.0025);
    }

    // ---- riding: driver in the hull, gunner in the ring ----

    /** Hatch sound when a player boards or leaves. */
    private void hatch(Entity passenger) {
        // Server side only, for players, and not on a wreck, so the ejection in knockOut after
        // markWrecked plays no hatch sound.
        if (!level().isClientSide && passenger instanceof Player && !isWreck())
            level().playSound(null, getX(), getY() + 2.0, getZ(),
                    SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.NEUTRAL, 1.0f, 0.85f);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only players, and no more than the number of seat boxes (two).
        return !isWreck() && getPassengers().size() < SEAT_SPOTS.length
                && passenger instanceof Player;
    }

    @Override
    protected void removePassenger(Entity passenger) {
        // When the gunner leaves, the gunner slot and the trigger are cleared so the gun does not
        // keep firing.
        super.removePassenger(passenger);
        hatch(passenger);
        if (!level().isClientSide
                && entityData.get(DATA_GUNNER) == passenger.getId()) {
            entityData.set(DATA_GUNNER, -1);
            trigger = false;
        }
    }

    @Override
    protected void addPassenger(Entity passenger) {
        // board fills the slot before riding, so this fallback only acts for passengers that
        // arrive by other routes.
        super.addPassenger(passenger);
        hatch(passenger);
        // A passenger without a slot goes to the gunner's seat if free,
        // otherwise the driver's.
        if (!level().isClientSide
                && entityData.get(DATA_GUNNER) != passenger.getId()
                && entityData.get(DATA_DRIVER) != passenger.getId())
            entityData.set(seated(DATA_GUNNER) == null ? DATA_GUNNER : DATA_DRIVER,
                    passenger.getId());
    }

    /**
     * Any passenger not in the driver slot is placed at the turret ring.
     */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Driver sits in the hull, the gunner in the turret ring.
        return passenger.getId() == entityData.get(DATA_DRIVER)
                ? onHull(DRIVER_RIGHT, DRIVER_UP, DRIVER_FORWARD)
                : onHull(0, SEAT_Y, RING_FORWARD);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        super.positionRider(passenger, callback);
        // Each rider's body and head yaw turn by the hull's yaw change this tick, so a 3° hull
        // turn adds 3° to the rider's view.
        float turned = getYRot() - yRotO; // one law for driver and gunner alike
        passenger.setYRot(passenger.getYRot() + turned);
        passenger.setYHeadRot(passenger.getYHeadRot() + turned);
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Candidate spots are 2.3625 blocks to either side and 4.2375 behind, each tried at the
        // same level, one block up and one down; the first safe one wins, and the superclass is
        // the fallback.
        Vec3 fwd = Vec3.directionFromRotation(0, getYRot());
        // Rotating the forward vector by 90° in the horizontal plane gives the sideways axis.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x).scale(2.3625);
        for (Vec3 spot : new Vec3[] { position().add(side),
                position().subtract(side),
                position().add(fwd.scale(-4.2375)) }) {
            for (int up : new int[] { 0, 1, -1 }) {
                Vec3 standing = net.minecraft.world.entity.vehicle.DismountHelper
                        .findSafeDismountLocation(passenger.getType(), level(),
                                net.minecraft.core.BlockPos.containing(spot).above(up), true);
                if (standing != null)
                    return standing;
            }
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only an empty hand on an intact hull interacts. A rider gets seat -1, so clicking never
        // re-boards; the clicked seat only gates boarding, and boardAny chooses the seat.
        if (!player.getItemInHand(hand).isEmpty() || isWreck())
            return InteractionResult.PASS;
        int seat = player.isPassenger() ? -1 : clickedSeat(player);
        if (level().isClientSide)
            return InteractionResult.SUCCESS;
        if (seat >= 0)
            boardAny(player);
        return InteractionResult.CONSUME;
    }

    @Override
    public void packUp() {
        // Passengers are ejected before the item drops and the entity is discarded.
        ejectPassengers();
        spawnAtLocation(withMarkings(new ItemStack(ModItems.DERIVATSIYA.get())));
        discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage is ignored on the client, on a removed or wrecked hull, and from the vehicle's
        // own passengers.
        if (level().isClientSide || isInvulnerableTo(source)
                || isRemoved() || isWreck()
                || hasPassenger(source.getEntity()))
            return false;
        // Explosions deal double and everything else half: 30 blast damage removes 60 health, 30
        // melee removes 15.
        health -= source.is(DamageTypeTags.IS_EXPLOSION)
                ? amount * BLAST_FACTOR : amount * ARMOUR;
        entityData.set(DATA_HEALTH, Math.max(0, health));
        // Once health reaches 0 the hull becomes a wreck, and every later hit is refused by the
        // isWreck check.
        if (health <= 0)
            knockOut();
        return true;
    }

    private void knockOut() {
        // markWrecked comes first, so hatch sounds, radar and later damage see a wreck during the
        // rest of the teardown. The explosion uses Level.ExplosionInteraction.NONE and a silent
        // sound, and the distant-sound payload carries the audible report instead.
        Vec3 c = position().add(0, 1.5, 0);
        markWrecked(); // the wreck stands for WRECK_TICKS
        entityData.set(DATA_TARGET, -1);
        trigger = false;
        level().broadcastEntityEvent(this, EVENT_DESTROYED);
        ejectPassengers();
        LOADED.remove(this);
        AirDefenceSites.get(((ServerLevel) level()).getServer()).remove(getUUID()); // wrecks aren't sites
        level().explode(this, null, null, c.x, c.y, c.z,
                4f, false, Level.ExplosionInteraction.NONE,
                ModParticles.FLASH.get(), ModParticles.FLASH.get(), ModSounds.SILENT);
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, c.x, c.y, c.z, DistantSoundPayload.HEARING_RANGE,
                DistantSoundPayload.explosion(this, c.x, c.y, c.z, 6f));
    }

    @Override
    public ItemStack getPickResult() {
        // The pick result is a plain item, unlike packUp, which adds markings.
        return new ItemStack(ModItems.DERIVATSIYA.get());
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Only intact hulls on the server are registered in LOADED.
        if (!level().isClientSide && !isWreck()) LOADED.add(this);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        // LOADED is left on every removal, but the site record is dropped only for removals that
        // destroy the entity, not for chunk unloads.
        LOADED.remove(this);
        // Removed for good: drop the site record.
        if (getRemovalReason() != null && getRemovalReason().shouldDestroy()
                && level() instanceof ServerLevel server)
            AirDefenceSites.get(server.getServer()).remove(getUUID());
    }

    // Spare rounds, server-authoritative; DATA_RESERVE is the client's
    // mirror of it.
    private int reserve = MAX_AMMO * 2;
    /**
     * Tick of the last shot, compared with tickCount for the top-up delay; it is not written to
     * the save, so it starts at 0 after loading.
     */
    private int lastShot;
    /** Quiet ticks before a part-spent drum gets topped up. */
    private static final int TOP_UP_AFTER = 200;

    @Override
    public int reserve() {
        // The client has only the synced mirror; the server reads the field directly.
        return level().isClientSide ? entityData.get(DATA_RESERVE) : reserve;
    }

    @Override
    public void setReserve(int rounds) {
        // Clamped to 0..maxReserve(), so negative or oversize values cannot be stored.
        reserve = net.minecraft.util.Mth.clamp(rounds, 0, maxReserve());
    }

    @Override
    public int resupply(int rounds) {
        // Accepts only what fits, never below 0: with 40 rounds of room, an offer of 100 takes 40
        // and returns 40, and a negative offer takes 0.
        int took = Math.max(0, Math.min(rounds, maxReserve() - reserve));
        reserve += took;
        // Feeding an emptied drum starts the swap at once.
        if (took > 0 && ammo() <= 0 && reload == 0) reload = RELOAD_TICKS;
        return took;
    }

    // ---- fire control rules ----
    private FireRules rules = FireRules.DEFAULT;

    @Override
    public FireRules rules() {
        // Fire rules start at FireRules.DEFAULT and are replaced by setRules or by loading.
        return rules;
    }

    @Override
    public void setRules(FireRules rules) {
        this.rules = rules;
    }

    // ---- persistence ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Gun pitch, target, designation and cooldowns are not saved; they start fresh after
        // loading.
        super.addAdditionalSaveData(tag);
        tag.putInt("Ammo", ammo());
        tag.putByte("Mode", (byte) mode().ordinal());
        tag.putLong("Rules", rules.pack());
        tag.putLongArray("RulesOwn", rules.own());
        tag.putInt("Reserve", reserve);
        tag.putFloat("Health", health);
        tag.putFloat("Turret", turretYaw());
        tag.putInt("Reload", reload);
        if (owner != null)
            tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing ammo entry loads as a full drum, and any stored value is clamped to 0..148.
        entityData.set(DATA_AMMO, tag.contains("Ammo") ? net.minecraft.util.Mth.clamp(tag.getInt("Ammo"), 0, MAX_AMMO) : MAX_AMMO);
        // The raw byte is stored; mode() clamps it on read.
        entityData.set(DATA_MODE, tag.getByte("Mode"));
        // Without a saved Rules entry the current rules stay as they are.
        if (tag.contains("Rules"))
            rules = FireRules.unpack(tag.getLong("Rules"))
                    .withOwn(tag.getLongArray("RulesOwn"));
        // A missing reserve loads as the maximum, and any stored value is clamped to it.
        reserve = tag.contains("Reserve") ? net.minecraft.util.Mth.clamp(tag.getInt("Reserve"), 0, maxReserve()) : maxReserve();
        entityData.set(DATA_TURRET, tag.getFloat("Turret"));
        // A missing health entry loads as full health, and the synced mirror is set to match.
        health = tag.contains("Health") ? tag.getFloat("Health") : MAX_HEALTH;
        entityData.set(DATA_HEALTH, health);
        // A drum change in progress resumes where it stopped.
        reload = tag.getInt("Reload");
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    // ---- animation ----

    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.derivatsiya.idle");
    /** Driver hatch: opened while a driver is seated, held open. */
    private static final RawAnimation HATCH_OPEN =
            RawAnimation.begin().thenPlayAndHold("animation.derivatsiya.hatch_open");
    /** Dead hull: play the destruction once, then loop the wreck. */
    private static final RawAnimation DESTROY =
            RawAnimation.begin().thenPlay("animation.derivatsiya.destroy")
                    .thenLoop("animation.derivatsiya.wreck");
    private static final RawAnimation BURNING =
            RawAnimation.begin().thenLoop("animation.derivatsiya.wreck");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // For the first 40 ticks of a wreck the destruction plays, after which the burning wreck
        // loops; an intact hull stops this controller.
        controllers.add(new AnimationController<>(this, "wreck", 0, state -> {
            if (!isWreck())
                return PlayState.STOP;
            return state.setAndContinue(wreckAge() < 40 ? DESTROY : BURNING);
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler())
                // Particle keyframes of the wreck animation.
                .setParticleKeyframeHandler(event -> ClientHooks.vehicleParticle(
                        this, event.getKeyframeData().getEffect(),
                        event.getKeyframeData().getLocator())));
        // The camouflage net has its own controller.
        controllers.add(CamoNet.controller(this, "derivatsiya"));
        // Idle loops only while someone is aboard an intact hull, blending in over 4 ticks.
        controllers.add(new AnimationController<>(this, "main", 4,
                state -> !isWreck() && !getPassengers().isEmpty()
                        ? state.setAndContinue(IDLE) : PlayState.STOP));
        // The hatch holds open while a driver is seated and closes when none is; a wreck stops it.
        controllers.add(new AnimationController<>(this, "hatch", 0, state -> {
            if (isWreck())
                return PlayState.STOP;
            return state.setAndContinue(driver() != null ? HATCH_OPEN : HATCH_CLOSE);
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler()));
    }

    // Driver hatch closing, held shut.
    private static final RawAnimation HATCH_CLOSE = RawAnimation.begin().thenPlayAndHold("animation.derivatsiya.hatch_close");

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the cache created when the entity was built.
        return cache;
    }
}
