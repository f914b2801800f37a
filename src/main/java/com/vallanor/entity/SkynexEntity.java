package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModItems;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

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
 * SKYNEX air-defence gun on a wheeled carrier. It drives like the other
 * wheeled vehicles; parked, it lowers its jacks and then engages guided
 * munitions with its cannon, either under a seated gunner or on its own
 * according to its {@link Strela10Entity.Mode}.
 *
 * <p>Deploying and stowing take {@link #deployTicks()} each. While
 * {@link Stance#DEPLOYING}, {@link Stance#RETURNING} or {@link Stance#STOWING}
 * the unit neither drives nor fires; only a {@link Stance#DEPLOYED} SKYNEX
 * engages, and only a {@link Stance#STOWED} one drives.
 *
 * <p>A knocked-out SKYNEX stays as a burning wreck for {@link #WRECK_TICKS}.
 */
public class SkynexEntity extends WheeledVehicle implements GeoEntity, CannonAirDefence {

    /** Rounds in the ready magazine; the rest sit in the reserve. */
    public static final int MAX_AMMO = 252;
    /** Server ticks to reload from the reserve (20 s). */
    public static final int RELOAD_TICKS = 400;
    /**
     * Rounds per tick; 0.8333 × 20 tps ≈ 1000 rounds per minute.
     */
    private static final float RATE = 0.8333333f;

    /** Slew rates in °/tick — the turret rotates faster than the barrels elevate. */
    private static final float TURRET_RATE = 7.0f;
    private static final float GUN_RATE = 5.0f;
    private static final float MIN_ELEVATION = -10.0f;
    private static final float MAX_ELEVATION = 85.0f;
    /**
     * Half-width, in degrees off the hull's nose, of the sector over the cab
     * that the barrels may only cross when raised to {@link #CAB_CLEAR}.
     */
    private static final float CAB_SECTOR = 38.0f;
    /** The barrels must be at least this elevated to pass over the cab. */
    private static final float CAB_CLEAR = 26.0f;
    /** Shot dispersion, degrees. */
    private static final float SPREAD = 0.35f;
    /** Aim window for unmanned engagement: turret and barrels within this many degrees of the wanted lay. */
    private static final float BOT_TOLERANCE = 2.0f;
    /**
     * Damage a round does to a living entity.
     */
    private static final float LIVING_DAMAGE = 14.0f;
    /** Damage a round does to anything not living (vehicles and the like). */
    private static final float VEHICLE_DAMAGE = 25.0f;
    /** Half-angle of the gunner's sight cone, degrees. */
    private static final float SIGHT_CONE = 25.0f;
    /**
     * Rounds in the first unmanned burst.
     */
    private static final int BURST = 17;
    /**
     * Base silence after an unmanned burst, in ticks.
     */
    private static final int BURST_PAUSE = 12;
    /**
     * A full target search runs every SEARCH_TICKS ticks.
     */
    private static final int SEARCH_TICKS = 4;
    private static final float MAX_HEALTH = 130.0f;
    /**
     * Multiplier on explosion damage.
     */
    private static final float BLAST_FACTOR = 2.0f;
    /** How long a killed SKYNEX burns as a wreck before it evaporates (server ticks). */
    public static final int WRECK_TICKS = 3600;

    /** Deploy/stow takes this long (and the reverse). */
    private static final int DEPLOY_TICKS = 80;
    /** Barrel elevation set while deploying and held before stowing. */
    private static final float DEPLOYED_GUN = 30.0f;

    /** Turret pivot's offset along the hull axis from the chassis centre (+Z forward). */
    private static final double TURRET_FORWARD = -0.8125;
    /** Cannon trunnion's forward offset from the turret pivot, along the barrel axis (at gun 0°). */
    private static final double TRUNNION_AHEAD = 1.25;
    /** Cannon trunnion's height above the hull origin. */
    private static final double TRUNNION_Y = 3.0875;
    /** Barrel length to the muzzle face, from the trunnion. */
    private static final double MUZZLE = 3.28125;
    /** Lift from the trunnion pivot to the barrel axis. */
    private static final double BARREL_UP = 0.09375;
    /** Sensor mast base above the hull origin. */
    private static final double SENSOR_Y = 2.80 + 0.75;

    /**
     * Driver's seat, the left (-X) of the pair.
     */
    private static final Vec3 DRIVER = new Vec3(-0.60, 1.85 - 0.1375, 2.93125);
    /** Gunner's seat, the right (+X) of the pair. */
    private static final Vec3 OPERATOR = new Vec3(0.60, 1.8625, 2.93125);
    private static final GroundVehicle.Body BODY =
            new Body(4.4625, 5.275, 1.27, 3.3f, 10, 4.25, 0.75, 0.18, 0.01, 0.028, 0.985, 0.002, 30.0);
    private static final WheeledVehicle.Axles AXLES = new Axles(
            new double[]{2.5625, -1.6875, -3.1875},
            new double[]{1.0, 0.0, 0.0}, 1.0375, 0.625, 32.0f);

    /** Turret yaw in degrees, relative to the hull's nose. */
    private static final EntityDataAccessor<Float> DATA_TURRET = SynchedEntityData.defineId(SkynexEntity.class, EntityDataSerializers.FLOAT);
    /** Barrel elevation in degrees. */
    private static final EntityDataAccessor<Float> DATA_GUN = SynchedEntityData.defineId(SkynexEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Rounds in the ready magazine.
     */
    private static final EntityDataAccessor<Integer> DATA_AMMO = SynchedEntityData.defineId(SkynexEntity.class, EntityDataSerializers.INT);
    /**
     * Mode ordinal; clamped when read.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE = SynchedEntityData.defineId(SkynexEntity.class, EntityDataSerializers.BYTE);
    /**
     * Entity id of the current target, or -1.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET = SynchedEntityData.defineId(SkynexEntity.class, EntityDataSerializers.INT);
    /** Seconds left on the reload clock; 0 = ready or stock-empty. */
    private static final EntityDataAccessor<Byte> DATA_RELOAD = SynchedEntityData.defineId(SkynexEntity.class, EntityDataSerializers.BYTE);
    /** Reserve rounds (synced so the gunner's sight can show loaded/reserve). */
    private static final EntityDataAccessor<Integer> DATA_RESERVE = SynchedEntityData.defineId(SkynexEntity.class, EntityDataSerializers.INT);
    /** Entity id of the gunner (barrels and free-aim), or -1. */
    private static final EntityDataAccessor<Integer> DATA_GUNNER = SynchedEntityData.defineId(SkynexEntity.class, EntityDataSerializers.INT);
    /** Remaining structural health, 0..maxHealth. */
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.defineId(SkynexEntity.class, EntityDataSerializers.FLOAT);
    /** The jack stance ({@link Stance} ordinal), synced from the server. */
    private static final EntityDataAccessor<Byte> DATA_STANCE = SynchedEntityData.defineId(SkynexEntity.class, EntityDataSerializers.BYTE);

    /** The deploy animation's phases. */
    public enum Stance { STOWED, DEPLOYING, DEPLOYED, RETURNING, STOWING }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Cab door open mask (bit 0 = driver's, bit 1 = gunner's). */
    private static final EntityDataAccessor<Byte> DATA_DOORS = SynchedEntityData.defineId(SkynexEntity.class, EntityDataSerializers.BYTE);
    /** Hit boxes of the two cab doors, hull space. */
    private static final net.minecraft.world.phys.AABB[] DOORS = {
            new net.minecraft.world.phys.AABB(-1.37, 1.55, 2.86, -1.03, 3.10, 3.99),
            new net.minecraft.world.phys.AABB(1.03, 1.55, 2.86, 1.37, 3.10, 3.99)};
    /** Hit boxes of the driver's and the gunner's seats, hull space. */
    private static final net.minecraft.world.phys.AABB[] SEATS = {
            new net.minecraft.world.phys.AABB(-1.00, 1.5, 2.6, -0.25, 3.1, 4.3),
            new net.minecraft.world.phys.AABB(0.25, 1.5, 2.6, 1.00, 3.1, 4.3)};
    /** Server ticks a door stays open after a crewman climbs out. */
    private static final int DOOR_TICKS = 30;
    /** Server ticks a door stays open after a crewman climbs in. */
    private static final int SHUT_BEHIND = 15;
    /** Server ticks a door opened by hand stays open. */
    private static final int LEFT_OPEN = 200;
    /** Server tick at which each door shuts again; 0 = none pending. */
    private final int[] shutAt = new int[2];
    /** Client: whether each door has moved, so a never-opened door plays no close animation. */
    private final boolean[] doorUsed = new boolean[2];
    /** Client: last seen mask, to catch the server's changes. */
    private byte doorsSeen;
    /** The owning player, if any. */
    @Nullable
    private UUID owner;
    /** Structural health, server side (mirrored for the client bars). */
    private float health = MAX_HEALTH;
    /** Server ticks left on the current reload; 0 = ready / stock-empty. */
    private int reload;
    /** Rounds left in the current unmanned burst. */
    private int burstLeft = BURST;
    /** Server ticks of silence after a burst. */
    private int burstPause;
    /** Server ticks in the current {@link Stance}. */
    private int stanceTicks;
    /** Externally designated entity id, verified before use; -1: none. */
    private int designated = -1;
    /** Fractional-round carry so a non-integer RATE paces exactly. */
    private float rounds;
    /** The crew's trigger, received from their client. */
    private boolean trigger;
    /** Id of the gunner holding the aim (free look does not slew the barrels then), or -1. */
    private int aimHeldBy = -1;

    /** Client-side smoothing state for the turret, barrel and radar. */
    public float turretO, turret, gunO, gun, recoil, radarO, radar;

    public SkynexEntity(EntityType<? extends SkynexEntity> type, Level level) {
        this(type, level, BODY, AXLES);
    }

    /** For subclasses with their own hull and axles. */
    protected SkynexEntity(EntityType<? extends SkynexEntity> type, Level level, GroundVehicle.Body body, WheeledVehicle.Axles axles) {
        super(type, level, body, axles);
        // From the overridable getters, so subclasses start with their own health and a reserve of
        // two magazines (504 here).
        health = maxHealth();
        reserve = maxAmmo() * 2;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The turret starts facing aft, as a stowed unit does.
        builder.define(DATA_TURRET, stowedTurret());
        builder.define(DATA_GUN, 0.0f);
        builder.define(DATA_AMMO, maxAmmo());
        builder.define(DATA_MODE, (byte) Strela10Entity.Mode.HOSTILE.ordinal());
        builder.define(DATA_TARGET, -1);
        builder.define(DATA_RELOAD, (byte) 0);
        builder.define(DATA_RESERVE, maxAmmo() * 2);
        builder.define(DATA_GUNNER, -1);
        builder.define(DATA_HEALTH, maxHealth());
        builder.define(DATA_STANCE, (byte) Stance.STOWED.ordinal());
        builder.define(DATA_DOORS, (byte) 0);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // doorUsed is still null while the superclass constructor defines the data
        if (DATA_DOORS.equals(key) && doorUsed != null) {
            byte now = entityData.get(DATA_DOORS);
            // XOR picks out the bits that changed since the last update. Once a door has changed,
            // it stays marked used.
            for (int d = 0; d < 2; d++) doorUsed[d] |= (((now ^ doorsSeen) >> d) & 1) != 0;
            doorsSeen = now;
        }
    }

    public boolean doorOpen(int door) { return (entityData.get(DATA_DOORS) >> door & 1) != 0; }
    public void setDoor(int door, boolean open) {
        byte b = entityData.get(DATA_DOORS);
        entityData.set(DATA_DOORS, (byte) (open ? b | 1 << door : b & ~(1 << door)));
    }

    /** Seat 1 (driver) uses door 0; seat 0 (gunner) uses door 1. */
    private static int doorOf(int seat) { return seat == 1 ? 0 : 1; }

    /**
     * Server only and never on a wreck. This overwrites any pending shut time, including a longer
     * one from a hand-opened door.
     */
    private void door(int seat, boolean in) {
        if (!level().isClientSide && !isWreck()) {
            setDoor(doorOf(seat), true);
            shutAt[doorOf(seat)] = tickCount + (in ? SHUT_BEHIND : DOOR_TICKS);
        }
    }

    /** The current deploy stance (also read on the client to drive the animations). */
    public Stance stance() {
        // Clamped so a byte out of range cannot index past the enum.
        int b = entityData.get(DATA_STANCE);
        return Stance.values()[Mth.clamp(b, 0, Stance.values().length - 1)];
    }

    /**
     * Every stance change restarts the deploy/stow timer.
     */
    private void setStance(Stance stance) {
        entityData.set(DATA_STANCE, (byte) stance.ordinal());
        stanceTicks = 0;
    }

    // ---- The deploy stance's contract ----

    /** SKYNEX must be jacked down before it engages. */
    @Override
    public boolean needsDeploying() { return true; }

    /** Only a fully deployed SKYNEX engages. */
    @Override
    public boolean deployed() { return stance() == Stance.DEPLOYED; }

    @Override
    public void deploy(boolean on) {
        if (isWreck()) return;
        Stance s = stance();
        // Deploys only from STOWED and only when practically at rest (|speed| < 0.01). The turret
        // and barrels jump to the deployed lay, and the client's smoothing eases them there.
        if (on && s == Stance.STOWED && Math.abs(speed) < 0.01) {
            setStance(Stance.DEPLOYING);
            entityData.set(DATA_TURRET, 0.0f);
            entityData.set(DATA_GUN, deployedGun());
        } else if (!on && s == Stance.DEPLOYED) {
            setStance(Stance.RETURNING);
            // Clears the trigger so a trigger still held does not fire after the next deployment.
            trigger = false;
        }
        // otherwise ignored: mid-transition, moving, or already in the asked stance
    }

    /** Only a stowed SKYNEX drives. */
    @Override
    protected boolean canDrive() {
        return stance() == Stance.STOWED;
    }

    // ---- CannonAirDefence contract ----

    @Override
    public float integrity() {
        return net.minecraft.util.Mth.clamp(entityData.get(DATA_HEALTH) / maxHealth(), 0.0f, 1.0f);
    }

    @Override
    public float turretShown(float partialTick) {
        return net.minecraft.util.Mth.rotLerp(partialTick, turretO, turret);
    }

    @Override
    public byte siteKind() {
        return SKYNEX;
    }

    @Override
    public Strela10Entity.Mode mode() {
        int b = entityData.get(DATA_MODE);
        // Clamped to ordinals 0..2, so a bad byte from save data or sync cannot index out of
        // range.
        return Strela10Entity.Mode.values()[Mth.clamp(b, 0, 2)];
    }

    @Override
    public void setMode(Strela10Entity.Mode mode) {
        entityData.set(DATA_MODE, (byte) mode.ordinal());
        // Server only. deploy() ignores the order unless stowed and stopped, so a mode set while
        // driving leaves the unit stowed.
        if (mode != Strela10Entity.Mode.OFF && !level().isClientSide) {
            deploy(true); // any active mode also orders a deployment
        }
    }

    @Override
    public int ammo() {
        return entityData.get(DATA_AMMO);
    }

    @Override
    public int maxAmmo() {
        return MAX_AMMO;
    }

    @Override
    public int reloadSeconds() {
        return entityData.get(DATA_RELOAD);
    }

    /** The turret's yaw relative to the hull's nose. */
    public float turretYaw() {
        return entityData.get(DATA_TURRET);
    }

    public float gunPitch() {
        return entityData.get(DATA_GUN);
    }

    @Override
    public float bearing() {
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
        return seated(DATA_GUNNER);
    }

    @Override
    public boolean board(Player player, int seat) {
        var slot = seat == 1 ? DATA_DRIVER : DATA_GUNNER;
        if (isWreck() || seated(slot) != null) return false;
        // A rider switching seats is not remounted; the old slot is cleared and the new one taken.
        if (player.getVehicle() == this) {
            // Already aboard: move from the other seat to this one.
            entityData.set(seat == 1 ? DATA_GUNNER : DATA_DRIVER, -1);
            entityData.set(slot, player.getId());
            return true;
        }
        // The slot is claimed before mounting so addPassenger finds the rider already seated and
        // does not assign the default seat. It is released if the mount is refused.
        entityData.set(slot, player.getId()); // claim the seat before mounting
        if (!player.startRiding(this)) {
            entityData.set(slot, -1);
            return false;
        }
        return true;
    }

    /** The munition currently targeted, if any. */
    @Override
    @Nullable
    public GuidedMunition currentTarget() {
        // Null when the id is -1 or no longer names a GuidedMunition.
        return level().getEntity(entityData.get(DATA_TARGET)) instanceof GuidedMunition m ? m : null;
    }

    /** The radar sweeps only while deployed and either in an active mode or manned. */
    @Override
    public boolean radarOn() {
        return !isWreck() && deployed() && (mode() != Strela10Entity.Mode.OFF || operator() != null);
    }

    /** Sensor azimuth (continuous, client-smoothed). */
    @Override
    public float radarSweep(float partialTick) {
        return net.minecraft.util.Mth.lerp(partialTick, radarO, radar);
    }

    /** Headlamp positions, hull space. */
    private static final Vec3[] HEADLAMPS = {
            new Vec3(-0.775, 0.86875, 4.1375),
            new Vec3(-0.9875, 0.86875, 4.1375),
            new Vec3(0.775, 0.86875, 4.1375),
            new Vec3(0.9875, 0.86875, 4.1375)
    };
    /** Tail lamp positions, hull space. */
    private static final Vec3[] TAILLAMPS = {
            new Vec3(-1.0125, 1.1375, -4.975),
            new Vec3(1.0125, 1.1375, -4.975)
    };

    @Override
    public Vec3[] headlamps() {
        return HEADLAMPS;
    }

    @Override
    public Vec3[] taillamps() {
        return TAILLAMPS;
    }

    /** Exhaust outlet, hull space. */
    @Override
    public Vec3 exhaust() {
        return new Vec3(1.0375, 3.7125, 1.79375);
    }

    /** World position of the cannon trunnion, following the turret. */
    @Override
    public Vec3 trunnion() {
        // The trunnion is trunnionAhead() out from the turret pivot along the laid heading; the
        // pivot sits turretForward() along the hull axis.
        float b = laidOnHull(bearing(), gunPitch())[0];
        float yaw = b * ((float) Math.PI / 180f);
        return onHullPoint(Mth.sin(yaw) * trunnionAhead(),
                trunnionY(),
                turretForward() + Mth.cos(yaw) * trunnionAhead());
    }

    /** Muzzle unit vector — what the barrels point along. */
    @Override
    public Vec3 gunDirection() {
        // pitch is measured up from the deck; the rotation's x angle is negative upwards
        return Vec3.directionFromRotation(-gunPitch(), bearing());
    }

    /** Muzzle world position. */
    public Vec3 muzzle() {
        // Raised BARREL_UP to the bore axis, then MUZZLE along the barrel. Level at 0°, the muzzle
        // is 3.28 ahead of the trunnion.
        return trunnion().add(0.0, BARREL_UP, 0.0).add(gunDirection().scale(MUZZLE));
    }

    // ---- Per-variant parameters, overridable by subclasses ----

    /** Model and animation name prefix. */
    protected String modelName() {
        return "skynex";
    }

    /** Name of the radar scan animation. */
    protected String scanAnimation() {
        return "scan";
    }

    /** What survives a pack-up — the item that redeploys this unit. */
    protected net.minecraft.world.item.Item vehicleItem() {
        return ModItems.SKYNEX.get();
    }

    /** Structural health when new. */
    protected float maxHealth() {
        return MAX_HEALTH;
    }

    /** Rounds per tick while firing. */
    protected float rate() {
        return RATE;
    }

    /** Turret slew rate, °/tick. */
    protected float turretRate() {
        return TURRET_RATE;
    }

    /** Barrel elevation rate, °/tick. */
    protected float gunRate() {
        return GUN_RATE;
    }

    protected float minElevation() {
        return MIN_ELEVATION;
    }

    protected float maxElevation() {
        return MAX_ELEVATION;
    }

    /** 4 s either way at 20 tps. */
    protected int deployTicks() {
        return DEPLOY_TICKS;
    }

    /** Barrel elevation set while deploying and held before stowing. */
    protected float deployedGun() {
        return DEPLOYED_GUN;
    }

    /** SKYNEX stows with the turret facing aft. */
    protected float stowedTurret() {
        return 180.0f;
    }

    /** The turret pivot and the cannon trunnion, chassis-relative. */
    protected double turretForward() {
        return TURRET_FORWARD;
    }

    protected double trunnionAhead() {
        return TRUNNION_AHEAD;
    }

    protected double trunnionY() {
        return TRUNNION_Y;
    }

    protected double sensorY() {
        return SENSOR_Y;
    }

    /** The crew seats. */
    protected Vec3 driverSeat() {
        return DRIVER;
    }

    protected Vec3 operatorSeat() {
        return OPERATOR;
    }

    /** The cab door and seat hit boxes. */
    protected net.minecraft.world.phys.AABB[] doors() {
        return DOORS;
    }

    protected net.minecraft.world.phys.AABB[] seats() {
        return SEATS;
    }

    /** Id of the distant shot sound. */
    protected byte shotSound() {
        return DistantSoundPayload.CANNON_SKYNEX;
    }

    /** Shot dispersion, degrees. */
    protected float spread() {
        return SPREAD;
    }

    /** Multiplier on the chance that a round hitting a munition downs it. */
    protected float hitFactor() {
        return 1.0f;
    }

    /** Display name on the fire-control computer. */
    public String computerName() {
        return "SKYNEX";
    }

    @Override
    public void tick() {
        super.tick();
        // Counts on both sides; only the server's count drives the stance changes.
        stanceTicks++;

        if (level().isClientSide) {
            turretO = turret;
            gunO = gun;
            radarO = radar;
            // Eases half the remaining gap each tick. wrapDegrees takes the short way, so 170°
            // toward -170° moves +10°, not -340°.
            turret += Mth.wrapDegrees(turretYaw() - turret) * 0.5f;
            gun += (gunPitch() - gun) * 0.5f;
            // 9°/tick is one full sweep every 40 ticks (2 s). The angle is left unwrapped, so
            // plain lerp interpolates it without a seam.
            if (radarOn()) radar += 9.0f;
            recoil *= 0.55f;
            return;
        }

        if (isWreck()) {
            // A wreck does nothing more on the server until it is discarded.
            if (wreckAge() > WRECK_TICKS) discard();
            return;
        }

        tickReload();

        // Doors shut when their timer runs out, or at once when the vehicle drives off.
        boolean drivingOff = Math.abs(speed()) > DRIVING_OFF;
        for (int d = 0; d < 2; d++) {
            // A shutAt of 0 means no pending shut. Driving off shuts every open door at once.
            if ((shutAt[d] > 0 && tickCount >= shutAt[d]) || (drivingOff && doorOpen(d))) {
                shutAt[d] = 0;
                setDoor(d, false);
            }
        }

        switch (stance()) {
            case DEPLOYING -> { if (stanceTicks >= deployTicks()) setStance(Stance.DEPLOYED); }
            case RETURNING -> {
                // swing the barrels home first, then fold the jacks
                slew(0.0f, deployedGun());
                // Within 1° on both axes before the jacks fold; the barrels end at deployedGun(),
                // not level.
                if (Math.abs(Mth.wrapDegrees(turretYaw())) < 1.0f && Math.abs(gunPitch() - deployedGun()) < 1.0f) {
                    setStance(Stance.STOWING);
                }
            }
            case STOWING -> {
                if (stanceTicks >= deployTicks()) {
                    setStance(Stance.STOWED);
                    // The aft-facing turret and level barrels are set in one step, not slewed.
                    entityData.set(DATA_TURRET, stowedTurret());
                    entityData.set(DATA_GUN, 0.0f);
                }
            }
            default -> { /* STOWED / DEPLOYED: no transition */ }
        }

        // No target is held in any stance other than DEPLOYED, so the sight and the fire-control
        // show none.
        if (!deployed()) { // not deployed: no target, no fire
            entityData.set(DATA_TARGET, -1);
            return;
        }

        Player op = operator();
        boolean fire = false;
        GuidedMunition target;

        if (op != null) {
            // Free aim: the gunner's look lays the barrels, unless he holds the aim.
            if (aimHeldBy != op.getId()) {
                // Turret yaw is taken relative to the hull. The pitch sign is flipped because the
                // player's x rotation is positive looking down.
                slew(Mth.wrapDegrees(op.getYRot() - getYRot()),
                        Mth.clamp(-op.getXRot(), minElevation(), maxElevation()));
            }
            // A manned gun fires on the trigger alone; the sighted munition only sets the shown
            // target.
            target = inSight(op.getLookAngle());
            fire = trigger;
        } else {
            // Clears the trigger left when the gunner went, so it cannot fire later.
            trigger = false;
            // Unmanned: search and engage on its own, unless switched OFF.
            target = mode() == Strela10Entity.Mode.OFF ? null : pickTarget();
            if (target == null) {
                // No target: hold the idle aim point if there is one, else keep the bearing.
                Vec3 other = mode() == Strela10Entity.Mode.OFF ? null : idleAim();
                if (other != null) {
                    slewAt(other);
                } else {
                    // Keeps the current turret bearing. Active modes hold the barrels at the
                    // deployed elevation; OFF lowers them to 0°.
                    slew(turretYaw(), mode() != Strela10Entity.Mode.OFF ? deployedGun() : 0.0f);
                }
                // With no target, the next engagement starts with a full BURST.
                burstLeft = BURST;
            } else {
                // Lay on the lead point for the round's speed, falling back to the target itself.
                Vec3 c = target.getBoundingBox().getCenter();
                // Keep 58.0 equal to the 58.0 passed to Ballistics.fire in shoot, or the lead
                // point will not match the round.
                Vec3 aim = Ballistics.lead(trunnion(), c, target.getDeltaMovement(), 58.0);
                Vec3 to = (aim == null ? c : aim).subtract(trunnion());
                // Minecraft yaw: 0° faces +Z and 90° faces -X. For example, to = (-1, 0, 0) gives
                // atan2(1, 0) = 90°.
                float bearing = (float) (Mth.atan2(-to.x, to.z) * (180.0f / (float) Math.PI));
                // Elevation above the horizontal: to = (0, 10, 10) gives 45°.
                float elevation = (float) (Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * (180.0f / (float) Math.PI));
                float wantTurret = Mth.wrapDegrees(bearing - getYRot());
                float wantGun = Mth.clamp(elevation, minElevation(), maxElevation());
                slew(wantTurret, wantGun);

                // Measured against the lay after this tick's slew. A gun still catching up by more
                // than BOT_TOLERANCE holds fire.
                boolean onTarget = Math.abs(Mth.wrapDegrees(wantTurret - turretYaw())) < BOT_TOLERANCE
                        && Math.abs(wantGun - gunPitch()) < BOT_TOLERANCE;
                // The pause counts down only on ticks with a target, so a gun without one keeps
                // any unfinished pause.
                if (burstPause > 0) {
                    burstPause--;
                } else if (onTarget && !holdFire(c.distanceTo(trunnion()))) {
                    fire = true;
                }
            }
        }

        entityData.set(DATA_TARGET, target == null ? -1 : target.getId());

        // Fractional carry: at 0.8333 a round leaves on 5 of every 6 ticks (carry runs 0.83, then
        // fires at 1.67, 1.5, 1.33, 1.17 and 1.0), about 16.7 rounds/s at 20 tps. At most one
        // round leaves per tick, so a rate() above 1 does not fire faster. The carry is kept
        // between bursts.
        if (fire && ammo() > 0) {
            rounds += rate();
            if (rounds >= 1.0f) {
                rounds -= 1.0f;
                shoot(op);
                if (op == null && --burstLeft <= 0) {
                    // After a burst an unmanned gun pauses before the next one.
                    burstLeft = rules.economy().burst(BURST);
                    burstPause = rules.economy().pause(BURST_PAUSE);
                }
            }
        }
    }

    /**
     * Syncs the reserve and runs the reload clock: an empty gun, or a partly
     * spent one idle for {@link #TOP_UP_AFTER} ticks, refills from the reserve.
     */
    private void tickReload() {
        if (!level().isClientSide && entityData.get(DATA_RESERVE) != reserve) {
            entityData.set(DATA_RESERVE, reserve);
        }
        // Reload starts when the magazine is empty, or when it is partly spent and no shot has
        // gone for more than TOP_UP_AFTER ticks. Nothing starts with the reserve at 0.
        if (!level().isClientSide && reload == 0 && reserve > 0
                && (ammo() <= 0 || (ammo() < maxAmmo() && tickCount - lastShot > TOP_UP_AFTER))) {
            reload = RELOAD_TICKS;
        }
        if (reload > 0 && --reload == 0) {
            // Takes only what fits and what the reserve holds: ammo 100 with reserve 50 loads 50.
            int take = Math.min(maxAmmo() - ammo(), reserve);
            reserve -= take;
            entityData.set(DATA_AMMO, ammo() + take);
            level().playSound(null, getX(), getY() + 2.5, getZ(),
                    SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.NEUTRAL, 1.0f, 0.7f);
        }
        // Rounds the tick count up to whole seconds: 400 gives 20, 1 gives 1, 0 gives 0.
        int seconds = (reload + 19) / 20;
        if (seconds != reloadSeconds()) entityData.set(DATA_RELOAD, (byte) seconds);
    }

    /** Point an unmanned gun lays on while it has no target, or null to hold its bearing. */
    @Nullable
    protected Vec3 idleAim() {
        return null;
    }

    /** Slew toward a world point. */
    protected void slewAt(Vec3 at) {
        Vec3 to = at.subtract(trunnion());
        float bearing = (float) (Mth.atan2(-to.x, to.z) * (180.0f / (float) Math.PI));
        float elevation = (float) (Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * (180.0f / (float) Math.PI));
        slew(Mth.wrapDegrees(bearing - getYRot()), Mth.clamp(elevation, minElevation(), maxElevation()));
    }

    /** The synced target id. */
    protected int gunTarget() {
        return entityData.get(DATA_TARGET);
    }

    /**
     * Steps the turret and barrels toward the wanted lay at their slew rates,
     * keeping the barrels out of the cab sector: a step that would end there
     * is cut to {@link #CAB_CLEAR} elevation, or the turret stops at the
     * sector's edge, or nothing moves.
     */
    private void slew(float wantTurret, float wantGun) {
        float t = turretYaw(), g = gunPitch();
        // The step is limited to the slew rate and taken the short way round through the wrapped
        // difference.
        float t1 = Mth.wrapDegrees(t + Mth.clamp(Mth.wrapDegrees(wantTurret - t), -turretRate(), turretRate()));
        float g1 = g + Mth.clamp(wantGun - g, -gunRate(), gunRate());
        if (intoCab(t1, g1)) {
            // Only barrels already at or above the clearance height are held at exactly CAB_CLEAR;
            // lower barrels cannot climb into the sector.
            if (g >= CAB_CLEAR && !intoCab(t1, CAB_CLEAR)) {
                g1 = CAB_CLEAR; // stop the barrels at the clearance height
            } else if (!intoCab(t, g1)) {
                // Parks the turret on the sector edge on the side it is on now: from 50° it stops
                // at +38°, from -50° at -38°.
                t1 = Math.copySign(CAB_SECTOR, Mth.wrapDegrees(t)); // stop the turret at the sector's edge
            } else {
                // Neither partial move keeps out of the sector, so the gun holds its lay this
                // tick.
                t1 = t; g1 = g;
            }
        }
        entityData.set(DATA_TURRET, t1);
        entityData.set(DATA_GUN, g1);
    }

    /** Turret inside the cab sector with the barrels below the clearance height. */
    protected boolean intoCab(float turret, float gun) {
        // Strict comparisons: a turret at exactly ±38° or barrels at exactly 26° count as clear of
        // the cab.
        return Math.abs(Mth.wrapDegrees(turret)) < CAB_SECTOR && gun < CAB_CLEAR;
    }

    /** The gunner holds (or releases) the aim; while held, his look no longer slews the barrels. */
    public void holdAim(Player gunner, boolean held) {
        aimHeldBy = held ? gunner.getId() : -1;
    }

    /**
     * The target for an unmanned gun: a valid designation first; between
     * searches the current target while it stays engageable; on a search
     * tick the nearest wanted munition in reach and in sight, slow ones
     * before fast ones.
     */
    @Nullable
    private GuidedMunition pickTarget() {
        Vec3 eye = trunnion();
        GuidedMunition ordered = AirDefence.ordered(this, designated(), eye, 800.0, m -> sees(eye, m));
        if (ordered != null) return ordered;
        // Three ticks in four reuse the current target without a new search. If it stops
        // qualifying, the gun has no target until the next search tick.
        if (tickCount % SEARCH_TICKS != 0) {
            Entity cur = level().getEntity(entityData.get(DATA_TARGET));
            return cur instanceof GuidedMunition m && m.isFlying()
                    && m.getState() != GuidedMunition.State.FALLING
                    && m.getBoundingBox().getCenter().distanceTo(eye) <= 800.0
                    && rules.engages(siteKind(), m) ? m : null;
        }
        // ALL engages everything in reach; otherwise our own munitions are spared.
        Strela10Entity.Mode mode = mode();
        return GuidedMunition.airborne(level()).stream()
                .filter(m -> { double d = m.getBoundingBox().getCenter().distanceTo(eye);
                    return d <= 800.0 && (mode == Strela10Entity.Mode.ALL || !AirDefence.ours(this, m)) && AirDefence.wanted(this, m); })
                .sorted(Comparator.comparingInt((GuidedMunition m) -> AirDefence.fast(m) ? 1 : 0).thenComparingDouble(m -> m.distanceToSqr(eye)))
                .filter(m -> sees(eye, m))
                .findFirst().orElse(null);
    }

    /** Nothing blocks the line from the trunnion to the target. */
    protected boolean sees(Vec3 eye, GuidedMunition m) {
        Vec3 at = m.getBoundingBox().getCenter();
        return Ballistics.clearLine(level(), eye, at, this);
    }

    /**
     * Keep equal to the 800.0 reach used in pickTarget.
     */
    @Override
    public double reach() { return 800.0; }

    /** Externally designate a contact by entity id; -1 clears it. */
    @Override
    public void designate(int id) { designated = id; }

    @Override
    public int designated() {
        // A designation whose entity no longer stands is dropped here.
        if (designated >= 0 && !AirDefence.standing(level(), designated)) designated = -1;
        return designated;
    }

    /** The airborne munition nearest the gunner's look direction, within the sight cone and 1000 m. */
    @Nullable
    private GuidedMunition inSight(Vec3 dir) {
        Vec3 eye = trunnion();
        // Starts at cos 25° ≈ 0.906, so only munitions within the cone count. The one nearest the
        // look line wins whatever its range. Anything past 1000 gets cos -1 and is skipped. A
        // munition at range 0 gives NaN, which never compares greater.
        double best = Math.cos(SIGHT_CONE * ((float) Math.PI / 180f));
        GuidedMunition seen = null;
        for (GuidedMunition m : GuidedMunition.airborne(level())) {
            Vec3 to = m.getBoundingBox().getCenter().subtract(eye);
            double range = to.length();
            double cos = range > 1000.0 ? -1.0 : to.dot(dir) / range;
            if (cos > best) {
                best = cos;
                seen = m;
            }
        }
        return seen;
    }

    private void shoot(@Nullable Player shooter) {
        // Each shot stamps lastShot for the top-up timer. Reload starts as soon as the last round
        // leaves if the reserve has any.
        int left = ammo() - 1;
        entityData.set(DATA_AMMO, left);
        lastShot = tickCount;
        if (left <= 0 && reserve > 0) reload = RELOAD_TICKS;

        float spread = spread() * ((float) Math.PI / 180f);
        // Independent Gaussian noise on each axis, then renormalised. The standard deviation is
        // spread() in radians (0.35° ≈ 0.0061).
        Vec3 dir = gunDirection()
                .add(random.nextGaussian() * spread, random.nextGaussian() * spread, random.nextGaussian() * spread)
                .normalize();
        Ballistics.fire((ServerLevel) level(), this, muzzle(), dir, 58.0, 1000.0,
                this::canHit,
                (e, at) -> {
                    // A round on a munition's part counts as a round on the munition.
                    GuidedMunition munition = e instanceof MunitionPart p ? p.getParent()
                            : e instanceof GuidedMunition m ? m : null;
                    if (munition == null) {
                        boolean vehicle = !(e instanceof LivingEntity);
                        e.hurt(level().damageSources().mobProjectile(this, shooter), vehicle ? VEHICLE_DAMAGE : LIVING_DAMAGE);
                    } else if (random.nextFloat() < GepardEntity.killChance(munition.getDeltaMovement().length()) * munition.hitOdds() * hitFactor()) {
                        munition.intercept(this);
                    } else {
                        // Not downed: the munition shows a near miss and flies on.
                        level().broadcastEntityEvent(munition, GuidedMunition.EVENT_GRAZE);
                    }
                },
                GepardEntity.fuse(this));
        // Shot effects on the clients; every third round is a tracer.
        level().broadcastEntityEvent(this, left % 3 == 0 ? EVENT_TRACER : EVENT_SHOT);

        DistantSoundPayload.shot(this, muzzle(), gunDirection(), left % 3 == 0, shotSound());
    }

    /** Rounds pass through this vehicle, its crew and its hull parts. */
    private boolean canHit(Entity e) {
        // Rounds pass through the vehicle, its riders and its hull parts.
        if (e == this || hasPassenger(e) || HullPart.of(e, this)) return false;
        if (!e.isPickable()) return false;
        // Munitions and their parts are always valid targets.
        GuidedMunition munition = e instanceof MunitionPart p ? p.getParent()
                : e instanceof GuidedMunition m ? m : null;
        if (munition != null) return true;
        // Projectiles, dropped items and hanging entities are not targets.
        return !(e instanceof net.minecraft.world.entity.projectile.Projectile)
                && !(e instanceof net.minecraft.world.entity.item.ItemEntity)
                && !(e instanceof net.minecraft.world.entity.decoration.HangingEntity);
    }

    /** Pull (or release) the trigger; only the gunner's counts. */
    @Override
    public void trigger(Player player, boolean down) {
        if (player == operator()) trigger = down;
    }

    /** A cannon round fired. */
    public static final byte EVENT_SHOT = 80;
    /** A tracer round fired. */
    public static final byte EVENT_TRACER = 81;
    /** The unit was knocked out: client blast effect at the wreck's centre. */
    public static final byte EVENT_DESTROYED = 84;

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_SHOT || id == EVENT_TRACER) {
            recoil = 1.0f;
            ClientHooks.cannonShot(this, muzzle(), gunDirection(), id == EVENT_TRACER);
            // a small kick to the suspension along the turret bearing
            suspension.kick(turretYaw(), 0.0006);
        } else if (id == EVENT_DESTROYED) {
            ClientHooks.blast(level(), position().add(0.0, 1.5, 0.0), 6.0f);
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** Two crew, players only. */
    protected boolean canAddPassenger(Entity passenger) {
        // At most two passengers, and only players.
        return !isWreck() && getPassengers().size() < 2 && passenger instanceof Player;
    }

    @Override
    protected void removePassenger(Entity passenger) {
        // The seat's door opens and the crewman steps out by it.
        if (passenger instanceof Player && (entityData.get(DATA_GUNNER) == passenger.getId()
                || entityData.get(DATA_DRIVER) == passenger.getId())) {
            // Seat 0 is the gunner's; anyone else leaving is treated as the driver.
            int s = entityData.get(DATA_GUNNER) == passenger.getId() ? 0 : 1;
            door(s, false);
            leaving(passenger, doors()[doorOf(s)]);
        }
        super.removePassenger(passenger);
        if (!level().isClientSide && entityData.get(DATA_GUNNER) == passenger.getId()) {
            entityData.set(DATA_GUNNER, -1);
            trigger = false;
        }
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        if (!level().isClientSide && entityData.get(DATA_GUNNER) != passenger.getId()
                && entityData.get(DATA_DRIVER) != passenger.getId()) {
            // Boarded without a chosen seat: gunner's seat first, then driver's.
            entityData.set(seated(DATA_GUNNER) == null ? DATA_GUNNER : DATA_DRIVER, passenger.getId());
        }
        // Seat index here: 0 for the gunner, 1 otherwise. door() maps it to the cab door.
        if (passenger instanceof Player) door(entityData.get(DATA_GUNNER) == passenger.getId() ? 0 : 1, true); // open the seat's door
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        Vec3 driver = driverSeat();
        return passenger.getId() == entityData.get(DATA_DRIVER)
                ? onHull(driver.x, driver.y, driver.z)
                // the gunner rides under the sensor mast, on the turret axis
                : onHull(0.0, sensorY() - 1.02, turretForward());
    }

    @Override
    @Nullable
    public GroundVehicle.SeenSeat seenSeat(Entity rider) {
        return rider.getId() == entityData.get(DATA_DRIVER)
                ? new GroundVehicle.SeenSeat(driverSeat().add(0.0, 0.15, 0.0), 0.0f)
                : new GroundVehicle.SeenSeat(operatorSeat(), 0.0f);
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        super.positionRider(passenger, callback);
        // Turns the rider with the hull by this tick's yaw change, so his view keeps its angle to
        // the hull.
        float turned = getYRot() - yRotO;
        passenger.setYRot(passenger.getYRot() + turned);
        passenger.setYHeadRot(passenger.getYHeadRot() + turned);
    }

    /** Out by the seat's door where possible, else the default spot. */
    @Override
    public Vec3 getDismountLocationForPassenger(net.minecraft.world.entity.LivingEntity passenger) {
        Vec3 out = dismountByDoor(passenger);
        return out != null ? out : super.getDismountLocationForPassenger(passenger);
    }

    /** Seat 1 is the driver's, seat 0 the gunner's. */
    @Override
    protected boolean seatFree(int seat) {
        return seated(seat == 1 ? DATA_DRIVER : DATA_GUNNER) == null;
    }

    @Override
    @Nullable
    protected Player standInDriver() {
        // With no driver, the gunner stands in.
        return operator();
    }

    @Override
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
        if (player.getItemInHand(hand).isEmpty() && !isWreck()) {
            // Riders cannot use the vehicle's seats or doors from inside it.
            if (player.isPassenger()) return net.minecraft.world.InteractionResult.PASS;
            // board the seat or work the door the player is looking at
            if (!useAt(player, player.getEyePosition(), player.getViewVector(1.0f))) {
                return net.minecraft.world.InteractionResult.PASS;
            }
            return net.minecraft.world.InteractionResult.sidedSuccess(level().isClientSide);
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    /**
     * Boards the aimed-at seat or toggles the aimed-at door; false when
     * nothing within 6 blocks is aimed at.
     */
    public boolean useAt(Player player, Vec3 eye, Vec3 look) {
        int[] use = pick(eye, look);
        if (use == null) return false;
        int seat = use[0], door = use[1];
        if (!level().isClientSide) {
            if (seat >= 0) {
                board(player, seat);
            } else {
                setDoor(door, !doorOpen(door));
                // A door opened by hand shuts after LEFT_OPEN ticks; one closed by hand cancels
                // any pending shut.
                shutAt[door] = doorOpen(door) ? tickCount + LEFT_OPEN : 0;
            }
        }
        return true;
    }

    /**
     * What the look line hits: {@code {seat, door}} — a free seat behind an
     * open door, or a door with seat -1. Null = nothing.
     */
    @Nullable
    private int[] pick(Vec3 eye, Vec3 look) {
        // Cast the look line in hull space, where the boxes live.
        Vec3 from = toHull(eye), to = toHull(eye.add(look.scale(6.0)));
        int seat = -1, door = -1;
        double best = Double.MAX_VALUE;
        for (int d = 0; d < 2; d++) {
            int s = d == 0 ? 1 : 0; // door 0 ↔ driver's seat, door 1 ↔ gunner's seat
            double at = doorOpen(d)
                    ? Math.min(hit(seats()[d], from, to), hit(doors()[d], from, to))
                    : hit(doors()[d], from, to); // a closed door hides the seat behind it
            // An open door whose seat is taken is skipped here.
            double claim = (!doorOpen(d) || seatFree(s)) ? at : Double.MAX_VALUE;
            if (claim < best) {
                best = claim;
                // A closed door yields seat -1: the click opens it instead of boarding.
                seat = doorOpen(d) ? s : -1;
                door = d;
            }
        }
        if (door < 0) // nothing usable: an open door can still be clicked shut
            for (int d = 0; d < 2; d++) {
                double at = doorOpen(d) ? hit(doors()[d], from, to) : Double.MAX_VALUE;
                if (at < best) {
                    best = at;
                    door = d;
                }
            }
        return door < 0 ? null : new int[]{seat, door};
    }

    /** Pack a parked SKYNEX into its redeployable item, with its markings. */
    @Override
    public void packUp() {
        // The crew is ejected before the item drops and the unit goes.
        ejectPassengers();
        spawnAtLocation(withMarkings(new ItemStack(vehicleItem())));
        discard();
    }

    /** Explosions do extra damage; the crew cannot damage their own vehicle. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerableTo(source) || isRemoved() || isWreck()
                || hasPassenger(source.getEntity())) return false;
        blastTyres(source);
        // Explosions count double: a 10-point blast takes 20 health.
        health -= source.is(DamageTypeTags.IS_EXPLOSION) ? amount * BLAST_FACTOR : amount;
        entityData.set(DATA_HEALTH, Math.max(0.0f, health));
        if (health <= 0.0f) knockOut();
        return true;
    }

    /** Knocked out: becomes a wreck, ejects the crew, leaves the site list and goes off with a harmless blast. */
    private void knockOut() {
        Vec3 c = position().add(0.0, 1.5, 0.0);
        // Wrecked before the crew is ejected, so door() in removePassenger sees a wreck and opens
        // no doors. A later hurt() also returns early, so this runs once.
        markWrecked();
        entityData.set(DATA_TARGET, -1);
        trigger = false;
        level().broadcastEntityEvent(this, EVENT_DESTROYED);
        ejectPassengers();
        LOADED.remove(this);
        AirDefenceSites.get(((ServerLevel) level()).getServer()).remove(getUUID());
        // visual-only explosion: no block damage, silent; the sound goes out below
        level().explode(this, null, new net.minecraft.world.level.ExplosionDamageCalculator() {
                    @Override
                    public boolean shouldDamageEntity(net.minecraft.world.level.Explosion explosion, Entity entity) {
                        return false; // the blast is for show: it hurts no one
                    }
                }, c.x, c.y, c.z, 4.0f, false,
                net.minecraft.world.level.Level.ExplosionInteraction.NONE,
                com.vallanor.registry.ModParticles.FLASH.get(),
                com.vallanor.registry.ModParticles.FLASH.get(),
                com.vallanor.registry.ModSounds.SILENT);
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, c.x, c.y, c.z, DistantSoundPayload.HEARING_RANGE, DistantSoundPayload.explosion(this, c.x, c.y, c.z, 6.0f));
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(vehicleItem());
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Only live server units join LOADED.
        if (!level().isClientSide && !isWreck()) LOADED.add(this);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        LOADED.remove(this);
        // Only a destroying removal drops the unit from the saved site list.
        if (getRemovalReason() != null && getRemovalReason().shouldDestroy() && level() instanceof ServerLevel server) AirDefenceSites.get(server.getServer()).remove(getUUID());
    }

    private int reserve = MAX_AMMO * 2;
    private int lastShot;
    /** Idle ticks after which a partly spent magazine is topped up. */
    private static final int TOP_UP_AFTER = 200; // 10 s idle
    /**
     * Clients read the synced copy; the server's field is the authority.
     */
    public int reserve() { return level().isClientSide ? entityData.get(DATA_RESERVE) : reserve; }
    public void setReserve(int rounds) { reserve = Mth.clamp(rounds, 0, maxReserve()); }
    public int resupply(int rounds) {
        // Takes at most the free room, and never a negative amount.
        int took = Math.max(0, Math.min(rounds, maxReserve() - reserve));
        reserve += took;
        // an empty gun starts reloading at once from the fresh rounds
        if (took > 0 && ammo() <= 0 && reload == 0) reload = RELOAD_TICKS;
        return took;
    }

    private FireRules rules = FireRules.DEFAULT;

    public FireRules rules() { return rules; }
    public void setRules(FireRules rules) { this.rules = rules; }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Ammo", ammo());
        tag.putByte("Mode", (byte) mode().ordinal());
        tag.putLong("Rules", rules.pack());
        tag.putLongArray("RulesOwn", rules.own());
        tag.putInt("Reserve", reserve);
        tag.putFloat("Health", health);
        tag.putInt("Reload", reload);
        Stance s = stance();
        // DEPLOYING is saved as deployed; RETURNING and STOWING load back as stowed.
        tag.putBoolean("Deployed", s == Stance.DEPLOYED || s == Stance.DEPLOYING);
        tag.putFloat("Turret", turretYaw());
        tag.putFloat("Gun", gunPitch());
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_AMMO, tag.contains("Ammo") ? Mth.clamp(tag.getInt("Ammo"), 0, maxAmmo()) : maxAmmo());
        // Stored unchecked; mode() clamps the byte when it is read.
        entityData.set(DATA_MODE, tag.getByte("Mode"));
        if (tag.contains("Rules")) rules = FireRules.unpack(tag.getLong("Rules")).withOwn(tag.getLongArray("RulesOwn"));
        reserve = tag.contains("Reserve") ? Mth.clamp(tag.getInt("Reserve"), 0, maxReserve()) : maxReserve();
        health = tag.contains("Health") ? tag.getFloat("Health") : maxHealth();
        entityData.set(DATA_HEALTH, health);
        reload = tag.getInt("Reload");
        boolean deployed = tag.getBoolean("Deployed");
        setStance(deployed ? Stance.DEPLOYED : Stance.STOWED); // no deploy/stow animation on load
        // A stowed unit loads with the turret aft and the barrels level, whatever was saved.
        entityData.set(DATA_TURRET, deployed ? tag.getFloat("Turret") : stowedTurret());
        entityData.set(DATA_GUN, deployed ? tag.getFloat("Gun") : 0.0f);
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    /** Jack, door and scan states read synced data, keeping clients in step. */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // All animation names are keyed off the model name, so subclasses reuse this as is.
        String prefix = "animation." + modelName() + ".";
        RawAnimation idle = RawAnimation.begin().thenLoop(prefix + "idle");
        RawAnimation destroy = RawAnimation.begin().thenPlay(prefix + "destroy").thenLoop(prefix + "wreck");
        RawAnimation burning = RawAnimation.begin().thenLoop(prefix + "wreck");
        controllers.add(CamoNet.controller(this, modelName()));
        controllers.add(new AnimationController<>(this, "main", 4, s -> {
            // The destroy animation plays for the first 30 ticks of the wreck; after that the
            // burning loop plays.
            if (isWreck()) return s.setAndContinue(wreckAge() < 30L ? destroy : burning);
            // The main animation stops while nobody is aboard.
            return driver() == null && operator() == null ? PlayState.STOP : s.setAndContinue(idle);
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>())
                .setParticleKeyframeHandler(event -> ClientHooks.vehicleParticle(this,
                        event.getKeyframeData().getEffect(),
                        event.getKeyframeData().getLocator())));
        // The deployment sequence (deploy / stow), held at the end.
        RawAnimation deploy = RawAnimation.begin().thenPlayAndHold(prefix + "deploy");
        RawAnimation stow = RawAnimation.begin().thenPlayAndHold(prefix + "stow");
        controllers.add(new AnimationController<>(this, "jacks", 4, s -> {
            if (isWreck()) return PlayState.STOP;
            return switch (stance()) {
                case STOWED -> PlayState.STOP;
                // The deploy animation is held through RETURNING, so the jacks stay down until
                // STOWING.
                case DEPLOYING, DEPLOYED, RETURNING -> s.setAndContinue(deploy);
                case STOWING -> s.setAndContinue(stow);
            };
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>()));
        // The cab doors: door 0 the driver's, door 1 the gunner's.
        for (int d = 0; d < 2; d++) {
            final int door = d;
            String name = d == 0 ? "cab_door_l" : "cab_door_r";
            RawAnimation open = RawAnimation.begin().thenPlayAndHold(prefix + name + "_open");
            RawAnimation close = RawAnimation.begin().thenPlayAndHold(prefix + name + "_close");
            // Transition 0: doors switch between open and close at once.
            controllers.add(new AnimationController<>(this, "door_" + d, 0, s ->
                    // a door that never moved plays no close animation
                    isWreck() ? PlayState.STOP
                            : doorUsed[door] || doorOpen(door)
                            ? s.setAndContinue(doorOpen(door) ? open : close)
                            : PlayState.STOP)
                    .setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>()));
        }

        RawAnimation scan = RawAnimation.begin().thenLoop(prefix + scanAnimation());
        controllers.add(new AnimationController<>(this, "scan", 10, s -> radarOn() ? s.setAndContinue(scan) : PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
