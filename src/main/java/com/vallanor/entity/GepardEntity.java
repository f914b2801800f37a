package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModItems;
import com.vallanor.registry.ModParticles;
import com.vallanor.registry.ModSounds;

import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.item.Item;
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
 * Gepard self-propelled anti-aircraft gun: a twin 35 mm cannon on a tracked hull with a surveillance radar.
 *
 * <p>With a gunner aboard the turret and barrels follow the gunner's look and fire on the trigger. Without one, the gun picks flying
 * munitions itself according to its mode and {@link FireRules} and fires in bursts with a pause between them. Spent rounds are refilled
 * from a reserve.</p>
 */
public class GepardEntity extends TrackedVehicle implements GeoEntity, CannonAirDefence {

    /**
     * Detection radius for flying threats.
     */
    public static final double SEARCH_RANGE = 1000.0;
    /**
     * Engagement radius.
     */
    public static final double ENGAGE_RANGE = 800.0;
    /**
     * Effective range.
     */
    public static final double RANGE = 1000.0;
    /**
     * Round speed, blocks per tick.
     */
    public static final double ROUND_SPEED = 58.0;
    /**
     * Magazine capacity, rounds.
     */
    public static final int MAX_AMMO = 640;
    /**
     * Ticks to reload the magazine from the reserve (20 s).
     */
    public static final int RELOAD_TICKS = 20 * 20;

    /** Turret traverse, deg/tick. */
    private static final float TURRET_RATE = 6.0f;
    /** Barrel elevation rate, deg/tick. */
    private static final float GUN_RATE = 5.0f;
    /** Lowest barrel elevation. */
    private static final float MIN_ELEVATION = -5.0f;
    /** Highest barrel elevation. */
    private static final float MAX_ELEVATION = 85.0f;

    /** Round dispersion, deg. */
    private static final float SPREAD = 0.35f;

    /** Aim error, deg, within which the automatic gunner fires. */
    private static final float BOT_TOLERANCE = 2.0f;
    /** Damage of a round to a living entity. */
    private static final float LIVING_DAMAGE = 14.0f;
    /** Damage of a round to anything else, such as a vehicle. */
    private static final float VEHICLE_DAMAGE = 25.0f;

    /** Half-angle of the gunner's sight cone, deg. */
    private static final float SIGHT_CONE = 25.0f;

    /**
     * Rounds per automatic burst.
     */
    public static final int BURST = 20;
    /** Ticks between automatic bursts. */
    public static final int BURST_PAUSE = 12;

    /**
     * Full target scan every this many ticks; between scans the current target is kept while it stays valid.
     */
    private static final int SEARCH_TICKS = 4;

    private static final float MAX_HEALTH = 120.0f;

    /** Damage multiplier for explosions. */
    private static final float BLAST_FACTOR = 2.0f;
    /**
     * Damage multiplier for everything else.
     */
    private static final float ARMOUR = 0.4f;

    /** A wreck burns for three minutes before it is removed. */
    public static final int WRECK_TICKS = 60 * 60;

    /**
     * Chance that one hit brings down a slow flying munition.
     */
    public static final float BEST_KILL_CHANCE = 0.02f;
    /** Fuse distance to a flying munition. */
    public static final double PROXIMITY = 2.5;
    /** Kill chance factor of a fuse burst compared to a direct hit. */
    public static final float FRAGMENTS = 0.4f;
    /** Munition speed up to which the kill chance is full. */
    public static final double EASY_SPEED = 2.5;

    /**
     * The four shot events must stay consecutive from EVENT_SHOT_RIGHT to EVENT_TRACER_LEFT,
     * because handleEntityEvent tests them as a range.
     */
    public static final byte EVENT_SHOT_RIGHT  = 80;
    public static final byte EVENT_SHOT_LEFT   = 81;
    public static final byte EVENT_TRACER_RIGHT= 82;
    public static final byte EVENT_TRACER_LEFT = 83;
    public static final byte EVENT_DESTROYED    = 84;

    /*
     * Synced state.
     */
    private static final EntityDataAccessor<Float> DATA_TURRET = SynchedEntityData.defineId(GepardEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_GUNS = SynchedEntityData.defineId(GepardEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_AMMO = SynchedEntityData.defineId(GepardEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_MODE = SynchedEntityData.defineId(GepardEntity.class,
            EntityDataSerializers.BYTE);
    /*
     * Entity id of the engaged munition, -1 for none.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET = SynchedEntityData.defineId(GepardEntity.class,
            EntityDataSerializers.INT);
    /*
     * Remaining reload time, whole seconds.
     */
    private static final EntityDataAccessor<Byte> DATA_RELOAD = SynchedEntityData.defineId(GepardEntity.class,
            EntityDataSerializers.BYTE);
    /*
     * Reserve rounds beyond the magazine, mirrored for the client.
     */
    private static final EntityDataAccessor<Integer> DATA_RESERVE = SynchedEntityData.defineId(GepardEntity.class,
            EntityDataSerializers.INT);
    /*
     * Gunner seat's rider entity id, -1 for none.
     */
    private static final EntityDataAccessor<Integer> DATA_GUNNER = SynchedEntityData.defineId(GepardEntity.class,
            EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.defineId(GepardEntity.class,
            EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /*
     * Hull dimensions in blocks.
     */
    private static final double HULL_FRONT = 58f / 16f;
    private static final double HULL_REAR = 63f / 16f;
    private static final double HULL_HALF_WIDTH = 27f / 16f;

    /**
     * Road wheel stations along the hull, in pixels.
     */
    public static final double[] WHEEL_Z = {-40.0, -29.0, -18.0, -7.0, 5.0, 16.0, 27.0};
    /**
     * Wheel stations are converted from pixels to blocks with their sign flipped; -40 px becomes
     * 2.5 blocks.
     */
    private static final TrackedVehicle.Chassis CHASSIS = new TrackedVehicle.Chassis(HULL_FRONT, HULL_REAR, HULL_HALF_WIDTH, 30f / 16f,
            5, 21.5f / 16f,
            Arrays.stream(WHEEL_Z).map(z -> -z / 16.0).toArray(), new Suspension.Contact[] {
                    new Suspension.Contact(-21.5f / 16f, 49.5f / 16f, 6.5f / 16f, false),
                    new Suspension.Contact(21.5f / 16f, 49.5f / 16f, 6.5f / 16f, false),
                    new Suspension.Contact(-21.5f / 16f, -39f / 16f, 5.5f / 16f, false),
                    new Suspension.Contact(21.5f / 16f, -39f / 16f, 5.5f / 16f, false),
                    new Suspension.Contact(0, -2.2, 7f / 16f, false),
                    new Suspension.Contact(0, 0, 7f / 16f, false),
                    new Suspension.Contact(0, 2.2, 7f / 16f, false) }, 2.9, 0.55, 0.16, 0.009, 0.035, 2.6f, 31.0);

    /*
     * --- Turret -----------------------------------------------------------------------------------------
     */
    /** Turret ring centre on the hull. */
    public static final double RING_FORWARD = 4.5 / 16.0;
    public static final double RING_Y = 27.5 / 16.0;

    /** Gun trunnion relative to the ring. */
    public static final double TRUNNION_BACK = 3.0 / 16.0;
    public static final double TRUNNION_Y = 37.0 / 16.0;

    /**
     * Sideways offset of each barrel from the trunnion.
     */
    public static final double GUN_SIDE = 19.3 / 16.0;
    public static final double BARREL_UP = 0.0;

    /** Muzzle distance ahead of the trunnion along the barrel. */
    public static final double MUZZLE = 55.0 / 16.0;

    /*
     * --- Seats ------------------------------------------------------------------------------------------
     */
    /** Gunner seat height. */
    private static final double SEAT_Y = 2.55;
    /**
     * Driver seat position on the hull.
     */
    private static final double DRIVER_RIGHT = 11.0 / 16.0;

    private static final double DRIVER_UP = 1.23;
    private static final double DRIVER_FORWARD = 40.0 / 16.0;

    public GepardEntity(EntityType<? extends GepardEntity> type, Level level) {
        this(type, level, CHASSIS);
    }

    protected GepardEntity(EntityType<? extends GepardEntity> type, Level level, Chassis chassis) {
        super(type, level, chassis);
        // The field initializers have already run with the class constants; these lines run after
        // them so a subclass gets its own maxima.
        health = maxHealth();
        reserve = maxAmmo() * 2;
    }

    /* ------------------------- state ------------------------- */

    /**
     * Owning player.
     */
    @Nullable
    private UUID owner;

    private float health = MAX_HEALTH;

    /** Ticks until the magazine is refilled; 0 when not reloading. */
    private int reload;

    /**
     * Rounds left in the current automatic burst. Counted only while no gunner is aboard; reset to a full burst when there is no
     * target. Server-side only.
     */
    private int burstLeft = BURST;
    /** Ticks of pause left before the next automatic burst. */
    private int burstPause;

    /**
     * The player-ordered target's entity id (-1 = none), preferred by the automatic target pick. A stale id is dropped by
     * {@link #designated()}.
     */
    private int designated = -1;

    /** The gunner's trigger state, mirrored on the server. */
    private boolean trigger;

    /** Alternates the twin barrels. */
    private boolean rightBarrel;

    /*
     * Interpolated orientation so the guns do not stutter at 20 Hz.
     */
    public float turretO, turret;
    public float gunsO, guns;

    /**
     * Radar antenna rotation, advanced per client tick while the radar is on. Client-only, so it stays out of entity data.
     */
    public float radarO, radar;
    /*
     * Barrel recoil for the renderer, set full on the firing side and decayed on the client.
     */
    public float recoilRight, recoilLeft;

    /**
     * Entity's constructor calls this before any field of this class or a subclass is initialized,
     * so maxAmmo() and maxHealth() overrides must return constants and not read instance fields.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TURRET, 0.0f);
        builder.define(DATA_GUNS, 0.0f);
        builder.define(DATA_AMMO, maxAmmo());
        builder.define(DATA_MODE, (byte) Strela10Entity.Mode.HOSTILE.ordinal());
        builder.define(DATA_TARGET, -1);
        builder.define(DATA_RELOAD, (byte) 0);
        builder.define(DATA_RESERVE, maxAmmo() * 2);
        builder.define(DATA_GUNNER, -1);
        builder.define(DATA_HEALTH, maxHealth());
    }

    /* ---------- the CannonAirDefence contract ---------- */

    @Override
    public float integrity() {
        // The health fraction is clamped to 0..1 even if the synced health exceeds the maximum.
        return Mth.clamp(entityData.get(DATA_HEALTH) / maxHealth(), 0.0f, 1.0f);
    }

    @Override
    public float turretShown(float partialTick) {
        return Mth.rotLerp(partialTick, this.turretO, this.turret);
    }

    @Override
    public byte siteKind() {
        return GEPARD;
    }

    @Override
    public Strela10Entity.Mode mode() {
        // The mode byte is read raw from the save, so it is clamped before indexing. A negative
        // byte gives the first mode and anything above 2 gives the third.
        return Strela10Entity.Mode.values()[Mth.clamp(entityData.get(DATA_MODE), 0, 2)];
    }

    @Override
    public void setMode(Strela10Entity.Mode mode) {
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

    @Override
    public int reloadSeconds() {
        return entityData.get(DATA_RELOAD);
    }

    public float turretYaw() {
        return entityData.get(DATA_TURRET);
    }

    /** Barrel elevation above horizontal, deg (negative = depressed). */
    public float gunPitch() {
        return entityData.get(DATA_GUNS);
    }

    @Override
    public float bearing() {
        return getYRot() + turretYaw();
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    @Override
    @Nullable
    public UUID owner() {
        return owner;
    }

    /** The seated gunner, or null. */
    @Override
    @Nullable
    public Player operator() {
        return seated(DATA_GUNNER);
    }

    /** Headlamp positions on the hull, left and right. */
    private static final Vec3[] HEADLAMPS = { new Vec3(-17.4 / 16.0, 23.0 / 16.0, 57.2 / 16.0),
            new Vec3( 17.4 / 16.0, 23.0 / 16.0, 57.2 / 16.0), };

    @Override
    public Vec3[] headlamps() {
        return HEADLAMPS;
    }

    /* ---------- passengers: driver seat + gunner seat ---------- */

    /*
     * Clickable seat boxes on the hull: the driver's seat (1) at the front, the gunner's seat (0) in the turret.
     */
    private static final GroundVehicle.SeatSpot[] SEAT_SPOTS = {
            new GroundVehicle.SeatSpot(1, new AABB(4.6 / 16.0, 22.4 / 16.0, 32.8 / 16.0,
                    174.0 / 160.0, 36.8 / 16.0, 47.2 / 16.0)),
            new GroundVehicle.SeatSpot(0, new AABB(-23.2 / 16.0, 33.6 / 16.0, -18.7 / 16.0,
                    23.2 / 16.0, 65.6 / 16.0, 27.7 / 16.0)) };

    @Override
    protected GroundVehicle.SeatSpot[] seatSpots() {
        return SEAT_SPOTS;
    }

    @Override
    protected boolean seatFree(int seat) {
        return seated(seat == SEAT_DRIVER ? DATA_DRIVER : DATA_GUNNER) == null;
    }

    @Override
    @Nullable
    protected Player standInDriver() {
        return operator();
    }

    @Override
    public boolean board(Player player, int seat) {
        EntityDataAccessor<Integer> slot = seat == SEAT_DRIVER ? DATA_DRIVER : DATA_GUNNER;
        if (isWreck() || seated(slot) != null) return false;
        // Already aboard: move over from the other seat.
        if (player.getVehicle() == this) {
            // When switching seats, the old seat is freed first. The check above already ensured
            // the new seat is empty.
            entityData.set(seat == SEAT_DRIVER ? DATA_GUNNER : DATA_DRIVER, -1);
            entityData.set(slot, player.getId());
            return true;
        }
        // The seat is claimed before startRiding, so addPassenger sees it taken and does not
        // assign another one. If mounting fails, the claim is undone.
        entityData.set(slot, player.getId());
        if (!player.startRiding(this)) {
            entityData.set(slot, -1);
            return false;
        }
        return true;
    }

    /* ---------- shared geometry, cannon flavour ---------- */

    /** The munition resolved from the DATA_TARGET id, or null. */
    @Override
    @Nullable
    public GuidedMunition currentTarget() {
        // An id of -1 or a vanished entity fails the instanceof test and gives null.
        return level().getEntity(entityData.get(DATA_TARGET)) instanceof GuidedMunition m ? m : null;
    }

    @Override
    public boolean radarOn() {
        // Off when wrecked or netted; otherwise on unless switched off with nobody at the guns.
        return !isWreck() && !netted() && (mode() != Strela10Entity.Mode.OFF || operator() != null);
    }

    /** World point of the trunnion: the cradle axis on the ring, swung with the turret. */
    @Override
    public Vec3 trunnion() {
        return onTurret(0.0, 0.0);
    }

    /**
     * World point at (side, up) from the trunnion, turned with the turret.
     */
    private Vec3 onTurret(double side, double up) {
        // The first angle from laidOnHull is in degrees and is converted to radians here.
        float t = laidOnHull(bearing(), gunPitch())[0] * (float) (Math.PI / 180.0);
        double sin = Mth.sin(t), cos = Mth.cos(t);
        // The (side, back) offset is rotated by that angle about the ring centre. At angle 0 with
        // no side offset, the point is (0, 37/16, 1.5/16) on the hull.
        return onHullPoint(-sin * trunnionBack() + cos * side, trunnionY() + up,
                ringForward() - cos * trunnionBack() - sin * side);
    }

    /** Facing unit vector of the twin cannon. */
    @Override
    public Vec3 gunDirection() {
        return Vec3.directionFromRotation(-gunPitch(), bearing());
    }

    @Override
    public float radarSweep(float partialTick) {
        return Mth.lerp(partialTick, this.radarO, this.radar);
    }

    /**
     * The radar antenna is turned by code rather than by animation.
     */
    public boolean radarTurnedByCode() {
        return true;
    }

    /** World position of the right or left muzzle. */
    public Vec3 muzzle(boolean right) {
        // Each muzzle is the barrel's side-offset point moved MUZZLE blocks along the gun
        // direction.
        return onTurret(right ? gunSide() : -gunSide(), barrelUp()).add(gunDirection().scale(muzzleAhead()));
    }

    /* ---------- animation ---------- */

    /**
     * Prefix of the animation names.
     */
    protected String animationPrefix() {
        return "gepard";
    }

    /** Which hatch animation the hatch controller plays. */
    protected String hatchAnimation() {
        return "hatch";
    }

    /** Whether the hatch controller opens the hatch: when a driver is seated. */
    protected boolean hatchManned() {
        return driver() != null;
    }

    /** The burning-wreck loop the wreck controller holds after the destroy animation. */
    protected String burningAnimation() {
        return "destroyed_burning";
    }

    /** The item this vehicle is packed up into. */
    protected Item vehicleItem() {
        return ModItems.GEPARD.get();
    }

    /* ---------- tuning seams ---------- */

    protected float maxHealth() {
        return MAX_HEALTH;
    }

    protected float turretRate() {
        return TURRET_RATE;
    }

    protected float gunRate() {
        return GUN_RATE;
    }

    protected float minElevation() {
        return MIN_ELEVATION;
    }

    protected float maxElevation() {
        return MAX_ELEVATION;
    }

    /* ---------- body offset seams ---------- */

    protected double ringForward() {
        return RING_FORWARD;
    }

    protected double ringY() {
        return RING_Y;
    }

    protected double trunnionBack() {
        return TRUNNION_BACK;
    }

    protected double trunnionY() {
        return TRUNNION_Y;
    }

    protected double gunSide() {
        return GUN_SIDE;
    }

    protected double barrelUp() {
        return BARREL_UP;
    }

    protected double muzzleAhead() {
        return MUZZLE;
    }

    protected double seatY() {
        return SEAT_Y;
    }

    protected Vec3 driverSpot() {
        return new Vec3(DRIVER_RIGHT, DRIVER_UP, DRIVER_FORWARD);
    }

    /* ---------- radar seam ---------- */

    /**
     * Radar mast state for the radar controller: folded while netted, raised while the net comes off, otherwise null (no animation).
     */
    @Nullable
    protected Boolean radarRaised() {
        // This has three states: false folds the mast, true raises it, and null leaves it
        // unanimated.
        return netted() ? Boolean.FALSE : netComingOff() ? Boolean.TRUE : null;
    }

    /* ---------- hull geometry seams ---------- */

    /**
     * Hull half-width, blocks.
     */
    protected double hullHalfWidth() {
        return HULL_HALF_WIDTH;
    }

    /**
     * Hull length behind the centre, blocks.
     */
    protected double hullRear() {
        return HULL_REAR;
    }

    /* ---------- chassis seams ---------- */

    /**
     * Road wheel stations along the hull, in pixels.
     */
    public double[] wheelZ() {
        return WHEEL_Z;
    }

    /** The distant shot sound id sent with each shot. */
    protected byte shotSound() {
        return DistantSoundPayload.CANNON_35;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            turretO = turret;
            gunsO = guns;
            radarO = radar;
            // Each client tick closes half the remaining gap, wrapping yaw so it crosses ±180 the
            // short way. The radar's 9 deg per tick makes one turn in 40 ticks.
            turret += Mth.wrapDegrees(turretYaw() - turret) * 0.5f;
            guns += (gunPitch() - guns) * 0.5f;
            if (radarOn()) radar += 9.0f;
            // Recoil decays by 0.55 per client tick, so a full kick is under 0.1 after four ticks.
            recoilRight *= 0.55f;
            recoilLeft *= 0.55f;
            return;
        }

        if (isWreck()) {
            if (wreckAge() > WRECK_TICKS) discard();
            return;
        }

        tickReload();

        Player op = operator();
        GuidedMunition target;
        boolean fire = false;
        if (op != null) {
            slew(Mth.wrapDegrees(op.getYRot() - getYRot()),
                    Mth.clamp(-op.getXRot(), minElevation(), maxElevation()));
            // With a gunner aboard, the target is only what lies in the sight cone and is used for
            // display. Firing follows the trigger alone.
            target = inSight(op.getLookAngle());
            fire = trigger;
        } else {
            // The trigger is cleared while the seat is empty so a stale press cannot fire once a
            // gunner boards.
            trigger = false;
            target = mode() == Strela10Entity.Mode.OFF ? null : pickTarget();
            if (target == null) {
                // Hold the turret's bearing and park the guns at a standby elevation.
                slew(turretYaw(), mode() != Strela10Entity.Mode.OFF ? 15.0f
                        : driver() != null ? 25.0f : 0.0f);
                // The next target is met with a full burst.
                burstLeft = rules.economy().burst(BURST);
            } else {
                Vec3 c = target.getBoundingBox().getCenter();
                // If lead gives no solution (null), the gun aims straight at the munition's
                // centre.
                Vec3 aim = Ballistics.lead(trunnion(), c, target.getDeltaMovement(), ROUND_SPEED);
                Vec3 to = (aim != null ? aim : c).subtract(trunnion());
                // This converts to the vehicle's yaw convention, where 0 faces +z and yaw grows
                // toward -x. The factor is degrees per radian.
                float bearing = (float) (Mth.atan2(-to.x, to.z) * 57.2957763671875);
                // The elevation is the angle above the horizontal distance to the aim point.
                float elevation = (float) (Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z))
                        * 57.2957763671875);
                float wantTurret = Mth.wrapDegrees(bearing - getYRot());
                float wantGuns = Mth.clamp(elevation, minElevation(), maxElevation());
                slew(wantTurret, wantGuns);
                // turretYaw() and gunPitch() already hold this tick's slew step, so a target
                // within one step of the guns counts as on target on the same tick.
                boolean onTarget = Math.abs(Mth.wrapDegrees(wantTurret - turretYaw())) < BOT_TOLERANCE
                        && Math.abs(wantGuns - gunPitch()) < BOT_TOLERANCE;
                // Wait out the pause between bursts before firing again.
                if (burstPause > 0) burstPause--;
                else if (onTarget && !holdFire(c.distanceTo(trunnion()))) fire = true;
            }
        }
        entityData.set(DATA_TARGET, target == null ? -1 : target.getId());
        if (fire && ammo() > 0) {
            shoot(op);
            // Only automatic fire counts bursts; a gunner fires as long as the trigger is held.
            if (op == null && --burstLeft <= 0) {
                burstLeft = rules.economy().burst(BURST);
                burstPause = rules.economy().pause(BURST_PAUSE);
            }
        }
    }

    private void tickReload() {
        // The reserve is mirrored to the client only when it changes, so entity data is not resent
        // every tick.
        if (!level().isClientSide && entityData.get(DATA_RESERVE) != reserve) entityData.set(DATA_RESERVE, reserve);
        // Reload from the reserve when the magazine is empty, or when it is part-spent and the gun has been quiet for a while.
        if (!level().isClientSide && reload == 0 && reserve > 0
                && (ammo() <= 0 || ammo() < maxAmmo() && tickCount - lastShot > TOP_UP_AFTER))
            reload = RELOAD_TICKS;
        if (reload > 0 && --reload == 0) {
            // This takes as much of the reserve as fits. With 0 rounds loaded and 300 in reserve,
            // all 300 are loaded and the reserve drops to 0.
            int take = Math.min(maxAmmo() - ammo(), reserve);
            reserve -= take;
            entityData.set(DATA_AMMO, ammo() + take);
            level().playSound(null, getX(), getY() + ringY(), getZ(),
                    SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.NEUTRAL, 1.0f, 0.7f);
        }
        // This rounds up to whole seconds: 400 ticks give 20, 21 ticks give 2, 1 tick gives 1 and
        // 0 gives 0. A full reload fits easily in the synced byte.
        int seconds = (reload + 19) / 20;
        if (seconds != reloadSeconds()) entityData.set(DATA_RELOAD, (byte) seconds);
    }

    /** Turns toward the wanted azimuth/elevation at the turret and gun rates. */
    private void slew(float wantTurret, float wantGuns) {
        float t = turretYaw(), g = gunPitch();
        // The difference is wrapped so the turret turns the short way. From 170 toward -170 the
        // gap is +20, clamped to 6, giving 176. Elevation is neither wrapped nor clamped to its
        // limits here, so callers pass clamped values.
        entityData.set(DATA_TURRET, Mth.wrapDegrees(t + Mth.clamp(
                Mth.wrapDegrees(wantTurret - t), -turretRate(), turretRate())));
        entityData.set(DATA_GUNS, g + Mth.clamp(wantGuns - g, -gunRate(), gunRate()));
    }

    /**
     * Ordered target first, else the best visible munition inside {@link #ENGAGE_RANGE}: slow ones before fast ones, then nearest.
     */
    @Nullable
    private GuidedMunition pickTarget() {
        Vec3 eye = trunnion();
        // An ordered target is honoured on every tick, not just on scan ticks.
        GuidedMunition ordered = AirDefence.ordered(this, designated(), eye, ENGAGE_RANGE, m -> sees(eye, m));
        if (ordered != null) return ordered;

        // Between scans, keep the current target while it stays valid.
        if (tickCount % SEARCH_TICKS != 0) {
            if (level().getEntity(entityData.get(DATA_TARGET)) instanceof GuidedMunition current
                    && current.isFlying() && current.getState() != GuidedMunition.State.FALLING
                    && current.getBoundingBox().getCenter().distanceTo(eye) <= ENGAGE_RANGE
                    && rules.engages(siteKind(), current)) return current;
            // Losing the target between scans leaves the gun without one until the next scan, and
            // tick() then refills the burst.
            return null;
        }

        Strela10Entity.Mode mode = mode();
        // The sort puts slow munitions (key 0) before fast ones (key 1), then nearer ones by
        // squared distance. The line-of-fire filter comes after sorting, so clear-line checks stop
        // at the first visible candidate.
        return GuidedMunition.airborne(level()).stream()
                .filter(m -> m.getBoundingBox().getCenter().distanceTo(eye) <= ENGAGE_RANGE)
                // Skip our own only when not ALL-hostile.
                .filter(m -> mode == Strela10Entity.Mode.ALL || !AirDefence.ours(this, m))
                .filter(m -> AirDefence.wanted(this, m))
                .sorted(Comparator
                        .comparingInt((GuidedMunition m) -> AirDefence.fast(m) ? 1 : 0)
                        .thenComparingDouble(m -> m.distanceToSqr(eye)))
                .filter(m -> sees(eye, m)).findFirst().orElse(null);
    }

    /** Clear line of fire to the munition. */
    private boolean sees(Vec3 eye, GuidedMunition m) {
        Vec3 at = m.getBoundingBox().getCenter();
        return Ballistics.clearLine(level(), eye, at, this);
    }

    @Override
    public double reach() {
        return ENGAGE_RANGE;
    }

    @Override
    public void designate(int id) {
        designated = id;
    }

    @Override
    public int designated() {
        // A designation whose munition no longer stands is cleared here, when it is read.
        if (designated >= 0 && !AirDefence.standing(level(), designated)) designated = -1;
        return designated;
    }

    /**
     * The flying munition within {@link #RANGE} closest to the look direction {@code dir}, inside the sight cone, or null.
     */
    @Nullable
    private GuidedMunition inSight(Vec3 dir) {
        Vec3 eye = trunnion();
        // Only munitions within SIGHT_CONE of the look direction qualify; cos 25 deg is about
        // 0.906. Out-of-range munitions get -1, which always fails.
        double best = Math.cos(SIGHT_CONE * (float) (Math.PI / 180.0));
        GuidedMunition seen = null;
        for (GuidedMunition m : GuidedMunition.airborne(level())) {
            Vec3 to = m.getBoundingBox().getCenter().subtract(eye);
            double range = to.length();
            // A munition exactly at the trunnion gives 0/0 = NaN here. The comparison below is
            // false for NaN, so it is skipped. dir is assumed to be a unit vector.
            double cos = range > RANGE ? -1.0 : to.dot(dir) / range;
            if (cos > best) {
                best = cos;
                seen = m;
            }
        }
        return seen;
    }

    /**
     * One round, alternating the twin barrels; every third round is a tracer.
     */
    private void shoot(@Nullable Player shooter) {
        rightBarrel = !rightBarrel;
        // The tracer test below uses the count left after this round. A count of 639 is a tracer
        // because 639 % 3 == 0, and so is the last round, at 0.
        int left = ammo() - 1;
        entityData.set(DATA_AMMO, left);
        // lastShot feeds the TOP_UP_AFTER delay in tickReload.
        lastShot = tickCount;
        // Shot empty: start reloading from the reserve.
        if (left <= 0 && reserve > 0)
            reload = RELOAD_TICKS;
        Vec3 from = muzzle(rightBarrel);
        // SPREAD is converted to radians and added as Gaussian noise on each axis of the unit
        // direction, which is then renormalized.
        float spread = SPREAD * 0.017453292f;
        Vec3 dir = gunDirection().add(random.nextGaussian() * spread, random.nextGaussian() * spread, random.nextGaussian() * spread)
                .normalize();

        Ballistics.fire((ServerLevel) level(), this, from, dir, ROUND_SPEED, RANGE,
                this::canHit, (e, at) -> {
                    // A hit on a munition part counts against its parent munition.
                    GuidedMunition munition = e instanceof MunitionPart p ? p.getParent() : e instanceof GuidedMunition m ? m : null;
                    if (munition == null) {
                        boolean vehicle = !(e instanceof LivingEntity);
                        e.hurt(level().damageSources().mobProjectile(this, shooter),
                                vehicle ? VEHICLE_DAMAGE : LIVING_DAMAGE);
                    } else if (random.nextFloat() < killChance(munition.getDeltaMovement().length()) * munition.hitOdds()) {
                        munition.intercept(this);
                    } else {
                        level().broadcastEntityEvent(munition, GuidedMunition.EVENT_GRAZE);
                    }
                }, fuse(this));

        boolean tracer = left % 3 == 0;
        level().broadcastEntityEvent(this, rightBarrel
                ? tracer ? EVENT_TRACER_RIGHT : EVENT_SHOT_RIGHT
                : tracer ? EVENT_TRACER_LEFT : EVENT_SHOT_LEFT);
        DistantSoundPayload.shot(this, muzzle(rightBarrel), gunDirection(), tracer, shotSound());
    }

    /**
     * Proximity fuse: a round passing within {@link #PROXIMITY} of a flying munition may bring it down with fragments, at
     * {@link #FRAGMENTS} of the direct-hit chance.
     */
    public static Ballistics.Fuse fuse(Entity gun) {
        return new Ballistics.Fuse(PROXIMITY, (munition, at) -> {
            if (gun.getRandom().nextFloat()
                    < killChance(munition.getDeltaMovement().length())
                    * munition.hitOdds() * FRAGMENTS) {
                munition.intercept(gun);
            }
        });
    }

    /** Kill chance of a hit: full up to EASY_SPEED, then falling linearly with speed down to a fifth. */
    public static float killChance(double speed) {
        // Speeds of 2.5 or less give 0.02. At 5.5 the chance is 0.01. From 7.3 upward it stays at
        // the floor of 0.004. Fuse bursts multiply this by 0.4, so 0.008 at most.
        return BEST_KILL_CHANCE * (float) Mth.clamp(1.0 - (speed - EASY_SPEED) / 6.0, 0.2, 1.0);
    }

    /**
     * What a round can hit: flying munitions and their parts, and other pickable entities except this vehicle, its riders and hull
     * parts, projectiles, item entities and hanging entities.
     */
    private boolean canHit(Entity e) {
        if (e == this) return false;
        if (hasPassenger(e)) return false;
        if (HullPart.of(e, this)) return false;
        if (!e.isPickable()) return false;
        GuidedMunition munition = e instanceof MunitionPart p ? p.getParent() : e instanceof GuidedMunition m ? m : null;
        // Munitions are accepted before the projectile test, so they stay hittable even if they
        // are projectiles.
        if (munition != null) return true; // intercept
        if (e instanceof Projectile || e instanceof ItemEntity) return false;
        return !(e instanceof HangingEntity);
    }

    @Override
    public void trigger(Player player, boolean down) {
        // Only the current gunner's trigger is accepted; anyone else's press is ignored.
        if (player == operator()) trigger = down;
    }

    /*
     * --- Effects ----------------------------------------------------------------------------------------
     */

    @Override
    public void handleEntityEvent(byte id) {
        if (id >= EVENT_SHOT_RIGHT && id <= EVENT_TRACER_LEFT) {
            boolean right = id == EVENT_SHOT_RIGHT || id == EVENT_TRACER_RIGHT;
            if (right) recoilRight = 1.0f;
            else recoilLeft = 1.0f;
            ClientHooks.gepardShot(this, right, id == EVENT_TRACER_RIGHT || id == EVENT_TRACER_LEFT);
            // Each shot gives the suspension a small kick along the turret bearing.
            suspension.kick(turretYaw(), 0.0012);
        } else if (id == EVENT_DESTROYED) {
            ClientHooks.blast(level(), position().add(0.0, 1.5, 0.0), 6.0f);
        } else super.handleEntityEvent(id);
    }

    /* ---------- riding ---------- */

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // There are at most two riders, and only players; a wreck takes none.
        return !isWreck() && getPassengers().size() < 2 && passenger instanceof Player;
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        hatch(passenger);
        // When the gunner leaves, the trigger is released so automatic fire takes over cleanly.
        if (!level().isClientSide && entityData.get(DATA_GUNNER) == passenger.getId()) {
            entityData.set(DATA_GUNNER, -1);
            trigger = false;
        }
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        hatch(passenger);
        // A rider mounted without board() takes the gunner seat if it is free, otherwise the
        // driver seat.
        if (!level().isClientSide && entityData.get(DATA_GUNNER) != passenger.getId()
                && entityData.get(DATA_DRIVER) != passenger.getId())
            entityData.set(seated(DATA_GUNNER) == null ? DATA_GUNNER : DATA_DRIVER, passenger.getId());
    }

    /** Hatch sound when a player gets in or out. */
    private void hatch(Entity passenger) {
        if (level().isClientSide || !(passenger instanceof Player) || isWreck()) return;
        level().playSound(null, getX(), getY() + 2.0, getZ(), SoundEvents.IRON_TRAPDOOR_OPEN,
                SoundSource.NEUTRAL, 1.0f, 0.9f);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        Vec3 driver = driverSpot();
        // Any rider who is not the driver sits in the gunner seat above the ring.
        return passenger.getId() == entityData.get(DATA_DRIVER) ? onHull(driver.x, driver.y, driver.z)
                : onHull(0.0, seatY(), ringForward());
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // Riders turn with the hull.
        super.positionRider(passenger, callback);
        // Riders are turned by the hull's yaw change this tick, so their view stays fixed relative
        // to the hull.
        float turned = getYRot() - this.yRotO;
        passenger.setYRot(passenger.getYRot() + turned);
        passenger.setYHeadRot(passenger.getYHeadRot() + turned);
    }

    /** Safe dismount spot around the hull: one side, then the other, then behind. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Vec3 fwd = Vec3.directionFromRotation(0.0f, getYRot());
        // Side spots lie 0.8 blocks beyond the hull side, about 2.49 blocks from the centre. Each
        // spot is tried level, one block up, then one block down.
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x).scale(hullHalfWidth() + 0.8);
        for (Vec3 spot : new Vec3[] { position().add(side), position().subtract(side),
                position().add(fwd.scale(-hullRear() - 0.8)) })
            for (int up : new int[] { 0, 1, -1 }) {
                Vec3 good = DismountHelper.findSafeDismountLocation(passenger.getType(), level(),
                        BlockPos.containing(spot).above(up), true);
                if (good != null) return good;
            }
        return super.getDismountLocationForPassenger(passenger);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (!player.getItemInHand(hand).isEmpty() || isWreck()) return InteractionResult.PASS;
        // A player already aboard gets -1, so clicking again does not board.
        int seat = player.isPassenger() ? -1 : clickedSeat(player);
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (seat >= 0) boardAny(player);
        return InteractionResult.CONSUME;
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(vehicleItem());
    }

    /* ------------------------- damage & effect ------------------------- */

    @Override
    public void packUp() {
        ejectPassengers();
        spawnAtLocation(withMarkings(new ItemStack(vehicleItem())));
        discard();
    }

    /** Explosions hit hard, other damage is reduced by armour; a wreck takes no damage. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Riders cannot damage their own vehicle, and a wreck ignores all damage, so knockOut runs
        // only once.
        if (level().isClientSide || isInvulnerableTo(source) || isRemoved() || isWreck()
                || hasPassenger(source.getEntity())) return false;
        // A 10-point explosion costs 20 health and any other 10-point hit costs 4. The synced
        // health is floored at 0, while the field may go negative.
        health -= source.is(DamageTypeTags.IS_EXPLOSION) ? amount * BLAST_FACTOR
                : amount * ARMOUR;
        entityData.set(DATA_HEALTH, Math.max(0.0f, health));
        if (health <= 0.0f) knockOut();
        return true;
    }

    /**
     * Turns the vehicle into a burning wreck with a blast.
     */
    private void knockOut() {
        Vec3 c = position().add(0.0, 1.5, 0.0);

        // The vehicle is marked as a wreck first, so hatch() stays silent for the ejected riders
        // and canAddPassenger refuses new ones.
        markWrecked();
        entityData.set(DATA_TARGET, -1);
        trigger = false;
        level().broadcastEntityEvent(this, EVENT_DESTROYED);
        ejectPassengers();
        LOADED.remove(this);
        AirDefenceSites.get(((ServerLevel) level()).getServer()).remove(getUUID());

        // The visible blast comes from ClientHooks.blast; the explosion itself only uses the flash particle and no sound.
        level().explode(this, null, null, c.x, c.y, c.z,
                4.0f, false, Level.ExplosionInteraction.NONE,
                ModParticles.FLASH.get(), ModParticles.FLASH.get(), ModSounds.SILENT);
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, c.x, c.y, c.z, DistantSoundPayload.HEARING_RANGE,
                DistantSoundPayload.explosion(this, c.x, c.y, c.z, 6.0f));
    }

    /* ---------- loaded tracking and reserve ---------- */

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Track loaded, intact guns.
        if (!level().isClientSide && !isWreck()) LOADED.add(this);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        LOADED.remove(this);
        // Forget the site only when destroyed; unloading keeps the record.
        if (getRemovalReason() != null && getRemovalReason().shouldDestroy() && level() instanceof ServerLevel server)
            AirDefenceSites.get(server.getServer()).remove(getUUID());
    }

    /** Reserve rounds beyond the magazine: two magazines' worth. */
    private int reserve = MAX_AMMO * 2;

    /**
     * Tick of the last shot.
     */
    private int lastShot;

    /**
     * Ticks without a shot (10 s) after which a part-spent magazine is topped up from the reserve.
     */
    private static final int TOP_UP_AFTER = 10 * 20;

    @Override
    public int reserve() {
        return level().isClientSide ? entityData.get(DATA_RESERVE) : reserve;
    }

    @Override
    public void setReserve(int rounds) {
        reserve = Mth.clamp(rounds, 0, maxReserve());
    }

    @Override
    public int resupply(int rounds) {
        // A negative request, or a full reserve, takes nothing. The return value is what was
        // actually added.
        int took = Math.max(0, Math.min(rounds, maxReserve() - reserve));
        reserve += took;
        // An empty gun that gets rounds starts reloading.
        if (took > 0 && ammo() <= 0 && reload == 0) reload = RELOAD_TICKS;
        return took;
    }

    /* ---------- fire control ---------- */

    /**
     * The rules deciding which munitions this gun engages and how it spends its rounds.
     */
    private FireRules rules = FireRules.DEFAULT;

    @Override
    public FireRules rules() {
        return rules;
    }

    @Override
    public void setRules(FireRules rules) {
        this.rules = rules;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Ammo", ammo());
        tag.putByte("Mode", (byte) mode().ordinal());
        tag.putLong("Rules", rules.pack());
        tag.putLongArray("RulesOwn", rules.own());
        tag.putInt("Reserve", reserve);
        tag.putFloat("Health", health);
        tag.putFloat("Turret", turretYaw());
        tag.putInt("Reload", reload);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing ammo tag loads a full magazine, and a stored count is clamped to the magazine.
        entityData.set(DATA_AMMO, tag.contains("Ammo") ? Mth.clamp(tag.getInt("Ammo"), 0, maxAmmo()) : maxAmmo());
        // The mode is stored unchecked; mode() clamps it when read.
        entityData.set(DATA_MODE, tag.getByte("Mode"));
        // Saves without rules keep the default rules.
        if (tag.contains("Rules")) rules = FireRules.unpack(tag.getLong("Rules")).withOwn(tag.getLongArray("RulesOwn"));
        // A missing reserve tag gives a full reserve.
        reserve = tag.contains("Reserve") ? Mth.clamp(tag.getInt("Reserve"), 0, maxReserve()) : maxReserve();
        entityData.set(DATA_TURRET, tag.getFloat("Turret"));
        health = tag.contains("Health") ? tag.getFloat("Health") : maxHealth();
        entityData.set(DATA_HEALTH, health);
        // A reload in progress resumes where it stopped. The seconds shown update on the next
        // server tick.
        reload = tag.getInt("Reload");
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        String prefix = "animation." + animationPrefix() + ".";
        RawAnimation IDLE = RawAnimation.begin().thenLoop(prefix + "idle");
        RawAnimation RADAR_FOLD = RawAnimation.begin().thenPlayAndHold(prefix + "radar_fold");
        RawAnimation RADAR_RAISE = RawAnimation.begin().thenPlayAndHold(prefix + "radar_raise");
        RawAnimation HATCH_OPEN = RawAnimation.begin().thenPlayAndHold(prefix + hatchAnimation() + "_open");
        RawAnimation HATCH_CLOSE = RawAnimation.begin().thenPlayAndHold(prefix + hatchAnimation() + "_close");
        RawAnimation DESTROY = RawAnimation.begin().thenPlay(prefix + "destroy").thenLoop(prefix + burningAnimation());
        RawAnimation BURNING = RawAnimation.begin().thenLoop(prefix + burningAnimation());

        controllers.add(new AnimationController<>(this, "wreck", 0, state -> {
            if (!isWreck()) return PlayState.STOP;
            // The destroy animation plays only during the first 40 ticks of the wreck. A wreck
            // loaded later goes straight to the burning loop.
            return state.setAndContinue(wreckAge() < 40 ? DESTROY : BURNING);
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>())
                .setParticleKeyframeHandler(event -> ClientHooks.vehicleParticle(this,
                        event.getKeyframeData().getEffect(), event.getKeyframeData().getLocator())));
        // Camo net.
        controllers.add(CamoNet.controller(this, animationPrefix()));

        // Radar mast folding and raising.
        controllers.add(new AnimationController<>(this, "radar", 0, state -> {
            Boolean up = radarRaised();
            // When the mast is neither folding nor raising, the controller stops and leaves the
            // model as it is.
            if (up == null) return PlayState.STOP;
            return state.setAndContinue(up ? RADAR_RAISE : RADAR_FOLD);
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>()));

        // Idle loop while crewed and intact.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            return !isWreck() && !getPassengers().isEmpty() ? state.setAndContinue(IDLE) : PlayState.STOP;
        }));

        controllers.add(new AnimationController<>(this, "hatch", 0, state -> {
            if (isWreck()) return PlayState.STOP;
            return state.setAndContinue(hatchManned() ? HATCH_OPEN : HATCH_CLOSE);
        }).setSoundKeyframeHandler(new AutoPlayingSoundKeyframeHandler<>()));

    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

}
