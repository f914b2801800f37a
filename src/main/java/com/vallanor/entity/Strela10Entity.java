package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.item.ManpadsItem;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;
import com.vallanor.registry.ModParticles;
import com.vallanor.registry.ModSounds;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.player.Player;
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
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Strela-10 surface-to-air missile system: four heat-seeking rounds on a turning launcher, on a
 * tracked hull.
 *
 * <p>With an operator aboard the launcher follows the operator's look, the seeker locks on what it
 * is aimed at, and a round goes only once locked. Without one, the site picks flying munitions
 * itself by its mode and {@link FireRules}, lays the launcher on them and launches once its seeker
 * holds a lock. Spent rounds come back from the reserve, one at a time, by the clock. The SAM
 * vehicles are built on the same logic and change its hooks.</p>
 */
public class Strela10Entity extends TrackedVehicle implements AirDefence, GeoEntity {

    /** What the site fires at on its own. */
    public enum Mode {
        /** Nothing. */
        OFF,
        /** Munitions that are not its own side's. */
        HOSTILE,
        /** Every flying munition. */
        ALL
    }

    /**
     * Tube count as well: tubes() returns it and tubeExit lays out exactly four mouths.
     */
    public static final int MAX_AMMO = 4;
    /** Acquisition range, blocks. */
    public static final double SEARCH_RANGE = 1200;
    /** Engagement range, blocks. */
    public static final double ENGAGE_RANGE = 1000;

    /** Road wheel stations along the hull, in model pixels. */
    public static final double[] WHEEL_Z = {-34.0, -20.4, -6.8, 6.8, 20.4, 34.0};

    /**
     * Wheel stations go from model pixels to blocks and change sign: -34.0 becomes 2.125.
     */
    private static final TrackedVehicle.Chassis CHASSIS = new TrackedVehicle.Chassis(
            3.6, 3.05, 1.34, 1.9f, 5, 1.1,
            Arrays.stream(WHEEL_Z).map(z -> -z / 16.0).toArray(),
            new Suspension.Contact[] {
                    new Suspension.Contact(-1.1, 2.9, 0.3, false),
                    new Suspension.Contact(1.1, 2.9, 0.3, false),
                    new Suspension.Contact(-1.1, -2.65, 0.3, false),
                    new Suspension.Contact(1.1, -2.65, 0.3, false),
                    new Suspension.Contact(0, -1.8, 0.4, false),
                    new Suspension.Contact(0, 0, 0.4, false),
                    new Suspension.Contact(0, 1.8, 0.4, false)},
            2.3, 0.6, 0.18, 0.012, 0.045, 3.2f, 32);

    /** Turret ring on the hull, and the launcher's pivot over it. */
    private static final double TURRET_FORWARD = -0.3;
    /**
     * Pivot height over the turret ring; onLauncher builds every launcher point from here.
     */
    private static final double TRUNNION_UP = 2.0;
    /** Tube mouths off the pivot: across, over and ahead along the launcher. */
    private static final double TUBE_SIDE = 0.55;
    /**
     * The four mouths sit in a 2 by 2 block, this far above and below the pivot line.
     */
    private static final double TUBE_OVER = 0.18;
    private static final double MOUTH_AHEAD = 0.9;

    private static final Vec3 DRIVER = new Vec3(-0.75, 1.0, 2.6);
    private static final double OPERATOR_UP = 1.55;
    private static final Vec3[] HEADLAMPS = {new Vec3(-1.0, 1.3, 3.55), new Vec3(1.0, 1.3, 3.55)};

    /** Clickable seats: the driver's (1) at the front left, the operator's (0) in the turret. */
    private static final GroundVehicle.SeatSpot[] SEAT_SPOTS = {
            new GroundVehicle.SeatSpot(1, new AABB(-1.3, 1.1, 2.2, -0.3, 2.1, 3.3)),
            new GroundVehicle.SeatSpot(0, new AABB(-0.9, 1.6, -1.2, 0.9, 2.9, 0.6))};

    /**
     * Degrees per tick; slew moves at most this much each server tick.
     */
    private static final float TURRET_RATE = 8.0f;
    private static final float LAUNCHER_RATE = 8.0f;
    /**
     * The lower limit is fixed here; only the upper one can be changed through maxElevation().
     */
    private static final float MIN_ELEVATION = -5.0f;
    private static final float MAX_ELEVATION = 85.0f;
    /** Aim error, deg, within which the site launches on its own. */
    private static final float AIM_TOLERANCE = 10.0f;
    /** Ticks the seeker must hold a contact before it is locked on. */
    public static final int LOCK_TICKS = 12;
    /** Half-angle of the operator's sight, deg. */
    private static final float SIGHT_CONE = 12.0f;
    /** Ticks between rounds: the site ripples off its rounds while the target closes. */
    private static final int LAUNCH_GAP = 3;
    /** Ticks to bring one round up from the reserve (15 s). */
    private static final int AUTO_RELOAD = 300;
    /**
     * Closer than this, measured from the pivot, no round goes, by the site or the operator.
     */
    private static final double MIN_RANGE = 20.0;

    private static final float MAX_HEALTH = 90.0f;
    private static final float BLAST_FACTOR = 2.0f;
    /**
     * Explosions count double and the rest half: 10 blast damage takes 20 of the 90, 10 of
     * anything else takes 5.
     */
    private static final float ARMOUR = 0.5f;
    /** A wreck burns for three minutes before it is removed. */
    public static final int WRECK_TICKS = 60 * 60;
    /** Full target scan every this many ticks. */
    private static final int SEARCH_TICKS = 4;

    /**
     * Sent by knockOut and caught in handleEntityEvent before super, so it must not share a number
     * with any event the superclasses handle.
     */
    public static final byte EVENT_DESTROYED = 84;

    private static final EntityDataAccessor<Float> DATA_TURRET = SynchedEntityData.defineId(Strela10Entity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_LAUNCHER = SynchedEntityData.defineId(Strela10Entity.class,
            EntityDataSerializers.FLOAT);
    /**
     * Only the synced value holds the loaded rounds; there is no server-side field for it.
     */
    private static final EntityDataAccessor<Integer> DATA_AMMO = SynchedEntityData.defineId(Strela10Entity.class,
            EntityDataSerializers.INT);
    /**
     * Mode ordinal as a byte; mode() clamps it when reading.
     */
    private static final EntityDataAccessor<Byte> DATA_MODE = SynchedEntityData.defineId(Strela10Entity.class,
            EntityDataSerializers.BYTE);
    /** Entity id of the contact the seeker holds, -1 for none. */
    private static final EntityDataAccessor<Integer> DATA_TARGET = SynchedEntityData.defineId(Strela10Entity.class,
            EntityDataSerializers.INT);
    /** Ticks the seeker has held it. */
    private static final EntityDataAccessor<Integer> DATA_LOCK = SynchedEntityData.defineId(Strela10Entity.class,
            EntityDataSerializers.INT);
    /** Seconds until the next round is up, 0 when none is coming. */
    private static final EntityDataAccessor<Byte> DATA_RELOAD = SynchedEntityData.defineId(Strela10Entity.class,
            EntityDataSerializers.BYTE);
    /**
     * Copy of the server-only reserve field, refreshed in tickReload, for clients to read.
     */
    private static final EntityDataAccessor<Integer> DATA_RESERVE = SynchedEntityData.defineId(Strela10Entity.class,
            EntityDataSerializers.INT);
    /** The operator seat's rider id, -1 for none. */
    private static final EntityDataAccessor<Integer> DATA_OPERATOR = SynchedEntityData.defineId(Strela10Entity.class,
            EntityDataSerializers.INT);
    /**
     * Health for clients, never below 0, unlike the field.
     */
    private static final EntityDataAccessor<Float> DATA_HEALTH = SynchedEntityData.defineId(Strela10Entity.class,
            EntityDataSerializers.FLOAT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private UUID owner;
    private float health;
    /**
     * Server-only, kept within 0..maxReserve() by every path that sets it.
     */
    private int reserve;
    /** Ticks the round now coming up from the reserve has been on its way. */
    private int autoReload;
    /**
     * Far in the past so the first launch is not held back by the launch gap.
     */
    private int lastLaunch = -1000;
    /**
     * Entity id of an ordered target, -1 for none; cleared lazily by designated().
     */
    private int designated = -1;
    private FireRules rules = FireRules.DEFAULT;
    private ManpadsItem.Seeker seeker = ManpadsItem.Seeker.NONE;
    /**
     * Weak keys: a round nothing else holds drops out on its own; removed ones are pruned in
     * missilesInFlight.
     */
    private final Set<StrelaMissileEntity> inFlight = Collections.newSetFromMap(new WeakHashMap<>());

    /** Turret and launcher as drawn, eased toward the synced ones, and a tick ago. */
    public float turret, turretO;
    /**
     * Client-side only, eased in tick.
     */
    public float launcher, launcherO;

    public Strela10Entity(EntityType<? extends Strela10Entity> type, Level level) {
        this(type, level, CHASSIS);
    }

    protected Strela10Entity(EntityType<? extends Strela10Entity> type, Level level, TrackedVehicle.Chassis chassis) {
        super(type, level, chassis);
        // maxHealth and maxReserve run before a subclass's fields are set, so overrides must
        // return constants.
        health = maxHealth();
        reserve = maxReserve();
    }

    /** On a hull and running gear of its own. */
    protected Strela10Entity(EntityType<? extends Strela10Entity> type, Level level, TrackedVehicle.Chassis chassis,
                             GroundVehicle.Body body, Suspension.Contact[] contacts) {
        super(type, level, chassis, body, contacts);
        health = maxHealth();
        reserve = maxReserve();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TURRET, 0.0f);
        builder.define(DATA_LAUNCHER, 0.0f);
        // Called from the entity's constructor, before any constructor body, so these overrides
        // too must not depend on fields.
        builder.define(DATA_AMMO, maxAmmo());
        // A new site engages hostile munitions on its own until told otherwise.
        builder.define(DATA_MODE, (byte) Mode.HOSTILE.ordinal());
        builder.define(DATA_TARGET, -1);
        builder.define(DATA_LOCK, 0);
        builder.define(DATA_RELOAD, (byte) 0);
        builder.define(DATA_RESERVE, maxReserve());
        builder.define(DATA_OPERATOR, -1);
        builder.define(DATA_HEALTH, maxHealth());
    }

    /* ---------- the AirDefence contract ---------- */

    @Override
    public byte siteKind() {
        return STRELA;
    }

    @Override
    public Mode mode() {
        // A raw byte from a save can be out of range; clamping keeps values() from throwing. The 2
        // must follow Mode's size.
        return Mode.values()[Mth.clamp(entityData.get(DATA_MODE), 0, 2)];
    }

    @Override
    public void setMode(Mode mode) {
        entityData.set(DATA_MODE, (byte) mode.ordinal());
    }

    @Override
    public int ammo() {
        return entityData.get(DATA_AMMO);
    }

    private void setAmmo(int ammo) {
        entityData.set(DATA_AMMO, Mth.clamp(ammo, 0, maxAmmo()));
    }

    @Override
    public int maxAmmo() {
        return MAX_AMMO;
    }

    @Override
    public int reserve() {
        // The client sees the synced copy, which may lag the server by up to a tick.
        return level().isClientSide ? entityData.get(DATA_RESERVE) : reserve;
    }

    @Override
    public void setReserve(int rounds) {
        reserve = Mth.clamp(rounds, 0, maxReserve());
    }

    @Override
    public int resupply(int rounds) {
        // Takes only what fits: with room for 2, an offer of 5 takes 2. A negative offer takes 0.
        int took = Math.max(0, Math.min(rounds, maxReserve() - reserve));
        reserve += took;
        return took;
    }

    @Override
    public float integrity() {
        return Mth.clamp(entityData.get(DATA_HEALTH) / maxHealth(), 0.0f, 1.0f);
    }

    @Override
    public float bearing() {
        // World yaw: hull heading plus the turret's turn off it.
        return getYRot() + turretYaw();
    }

    @Override
    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
    }

    /** The seated operator, or null. */
    @Override
    @Nullable
    public Player operator() {
        return seated(DATA_OPERATOR);
    }

    @Override
    public double reach() {
        return engageRange();
    }

    @Override
    @Nullable
    public GuidedMunition currentTarget() {
        // A -1 id, a gone entity or one that is not a munition all give null.
        return level().getEntity(entityData.get(DATA_TARGET)) instanceof GuidedMunition m ? m : null;
    }

    @Override
    public void designate(int id) {
        designated = id;
    }

    @Override
    public int designated() {
        // An ordered target that no longer stands is forgotten here, on reading.
        if (designated >= 0 && !AirDefence.standing(level(), designated)) designated = -1;
        return designated;
    }

    @Override
    public FireRules rules() {
        return rules;
    }

    @Override
    public void setRules(FireRules rules) {
        this.rules = rules;
    }

    /** A trigger press from the operator launches, if the seeker holds a lock. */
    @Override
    public void trigger(Player player, boolean fire) {
        // Releasing the trigger does nothing.
        if (fire) operatorFire(player);
    }

    /* ---------- readouts ---------- */

    /** Turret turn off the hull's heading, deg. */
    public float turretYaw() {
        return entityData.get(DATA_TURRET);
    }

    /** Launcher elevation, deg. */
    public float launcherPitch() {
        return entityData.get(DATA_LAUNCHER);
    }

    @Override
    public float turretShown(float partialTick) {
        // rotLerp turns the short way across the ±180° seam.
        return Mth.rotLerp(partialTick, turretO, turret);
    }

    /** Seconds until the next round comes up from the reserve, 0 when none is coming. */
    public int reloadSeconds() {
        return entityData.get(DATA_RELOAD);
    }

    /** Whether the seeker holds a lock. */
    public boolean locked() {
        return entityData.get(DATA_TARGET) >= 0 && entityData.get(DATA_LOCK) >= LOCK_TICKS;
    }

    /** How far the lock has built, 0..1. */
    public float lockProgress() {
        // 6 of the 12 lock ticks give 0.5.
        return entityData.get(DATA_TARGET) < 0 ? 0
                : Mth.clamp(entityData.get(DATA_LOCK) / (float) LOCK_TICKS, 0, 1);
    }

    /** The way a round leaves the launcher. */
    public Vec3 launchDirection() {
        // Minecraft pitch is negative upward, so positive elevation is negated.
        return Vec3.directionFromRotation(-launcherPitch(), bearing());
    }

    /** This site's rounds still in the air. */
    public Set<StrelaMissileEntity> missilesInFlight() {
        inFlight.removeIf(Entity::isRemoved);
        return inFlight;
    }

    /* ---------- tuning seams ---------- */

    /** Acquisition range, blocks. */
    public double searchRange() {
        return SEARCH_RANGE;
    }

    /** Engagement range, blocks. */
    public double engageRange() {
        return ENGAGE_RANGE;
    }

    /** Closest a target may be for a launch. */
    protected double minRange() {
        return MIN_RANGE;
    }

    protected float turretRate() {
        return TURRET_RATE;
    }

    protected float launcherRate() {
        return LAUNCHER_RATE;
    }

    protected float maxElevation() {
        return MAX_ELEVATION;
    }

    /** Launcher elevation held with nothing to aim at. */
    protected float restElevation() {
        return 0.0f;
    }

    /** Aim error, deg, within which the site launches on its own. */
    protected float aimTolerance() {
        return AIM_TOLERANCE;
    }

    /** Fewest ticks between two launches. */
    protected int launchGap() {
        return LAUNCH_GAP;
    }

    /** Ticks to bring up one round from the reserve; 0 or less brings none. */
    protected int autoReloadTicks() {
        return AUTO_RELOAD;
    }

    /** Whether the reload waits while rounds are still in the tubes. */
    protected boolean holdReload() {
        return false;
    }

    protected float maxHealth() {
        return MAX_HEALTH;
    }

    /** Damage multiplier for explosions. */
    protected float blastFactor() {
        return BLAST_FACTOR;
    }

    /** Damage multiplier for everything else. */
    protected float armour() {
        return ARMOUR;
    }

    /** Tubes on the launcher. */
    public int tubes() {
        return MAX_AMMO;
    }

    /** The tube the next round leaves from. */
    protected int nextTube() {
        // Tubes empty in order: 4 rounds fire from tube 0, 3 from tube 1. The floor keeps a count
        // above maxAmmo at tube 0.
        return Math.max(0, maxAmmo() - ammo());
    }

    /** A new round, not yet in the world. */
    @Nullable
    protected StrelaMissileEntity newMissile() {
        // May be null; launch then returns false and nothing is spent.
        return ModEntities.STRELA_MISSILE.get().create(level());
    }

    /** Ticks a round takes to fly a distance. */
    protected double flightTicks(double distance) {
        return StrelaMissileEntity.flightTicks(distance);
    }

    /** The item this vehicle packs up into. */
    protected Item vehicleItem() {
        return ModItems.STRELA10.get();
    }

    /** The round's item, loaded by hand. */
    protected Item missileItem() {
        return ModItems.STRELA_MISSILE.get();
    }

    /** Translation key of the site's name. */
    protected String nameKey() {
        return "entity.vallanor.strela10";
    }

    /** Whether the launcher is laid on the target now; always, unless the launcher has to come up first. */
    protected boolean laying() {
        return true;
    }

    /** Whether a round may leave now. */
    protected boolean canLaunch() {
        return true;
    }

    /** Whether rounds leave at the rest elevation, turning only the turret toward the target. */
    protected boolean launchesFromRest() {
        return false;
    }

    /** Whether targets are picked and launches ordered at a console rather than by the site or its operator. */
    protected boolean consoleOperated() {
        return false;
    }

    /** The target picked at the console, or null. */
    @Nullable
    protected Entity consoleTarget() {
        return null;
    }

    /** Whether the console has ordered a launch. */
    protected boolean consoleCleared() {
        return false;
    }

    /** The console's launch order has been carried out. */
    protected void consoleFired() {
    }

    /** A round has left. */
    protected void missileAway() {
    }

    /** A round has left this tube: the animation's turn. */
    protected void launched(int tube) {
    }

    /** The launch report, heard far off. */
    protected void launchSound(Vec3 exit) {
        // Casts to ServerLevel, so call it only on the server, as launch is.
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, exit.x, exit.y, exit.z, 400,
                DistantSoundPayload.launch(exit.x, exit.y, exit.z));
    }

    /* ---------- geometry ---------- */

    /** A point on the launcher: across, over and ahead of its pivot, turned and raised with it. */
    private Vec3 onLauncher(double side, double over, double ahead) {
        float b = bearing() * Mth.DEG_TO_RAD;
        double e = launcherPitch() * Mth.DEG_TO_RAD;
        // Right of the bearing: at yaw 0, facing +z, this is -x.
        Vec3 r = new Vec3(-Mth.cos(b), 0, -Mth.sin(b));
        Vec3 f = new Vec3(-Mth.sin(b), 0, Mth.cos(b));
        // Turns ahead and over through the elevation; at 90° a mouth 0.9 ahead sits 0.9 straight
        // up and the 0.18 over becomes 0.18 behind.
        double along = ahead * Math.cos(e) - over * Math.sin(e);
        double up = ahead * Math.sin(e) + over * Math.cos(e);
        return local(0, TRUNNION_UP, TURRET_FORWARD).add(r.scale(side)).add(f.scale(along)).add(0, up, 0);
    }

    /** The launcher's pivot in the world. */
    public Vec3 trunnion() {
        return onLauncher(0, 0, 0);
    }

    /** Where a round leaves tube {@code tube}. */
    public Vec3 tubeExit(int tube) {
        // Tube 0 upper left, 1 upper right, 2 lower left, 3 lower right; 5 maps to 1, -1 to 3.
        int t = Math.floorMod(tube, 4);
        return onLauncher(t % 2 == 0 ? -TUBE_SIDE : TUBE_SIDE, t < 2 ? TUBE_OVER : -TUBE_OVER, MOUTH_AHEAD);
    }

    /* ---------- tick ---------- */

    @Override
    public void tick() {
        super.tick();
        // Clients only ease toward the synced angles; all targeting and launching stays on the
        // server.
        if (level().isClientSide) {
            turretO = turret;
            launcherO = launcher;
            // Wrapped so the drawn turret turns the short way; half the gap each tick.
            turret += Mth.wrapDegrees(turretYaw() - turret) * 0.5f;
            launcher += (launcherPitch() - launcher) * 0.5f;
            return;
        }
        if (isWreck()) {
            // A wreck shows no contact to the HUD or to currentTarget.
            entityData.set(DATA_TARGET, -1);
            if (wreckAge() > WRECK_TICKS) discard();
            return;
        }
        // Before targeting, so a round brought up this tick can leave this tick.
        tickReload();

        Player op = operator();
        // Console first, then the operator's sight, then the site's own pick, unless it is off or
        // netted.
        Entity seen = consoleOperated() ? consoleTarget()
                : op != null ? inSight(op.getLookAngle())
                : mode() == Mode.OFF || netted() ? null : pickTarget();
        seeker = seeker.next(seen);
        Entity target = seeker.target() >= 0 ? level().getEntity(seeker.target()) : null;
        // A target that has gone resets the seeker, so a lock never outlives its contact.
        if (target == null || target.isRemoved()) {
            seeker = ManpadsItem.Seeker.NONE;
            target = null;
        }
        entityData.set(DATA_TARGET, target == null ? -1 : target.getId());
        entityData.set(DATA_LOCK, seeker.ticks());

        // Stays false under an operator, so the site never launches on its own while someone sits
        // at the sight.
        boolean aimed = false;
        if (op != null && !consoleOperated()) {
            slew(Mth.wrapDegrees(op.getYRot() - getYRot()),
                    Mth.clamp(-op.getXRot(), MIN_ELEVATION, maxElevation()));
        } else if (target != null && laying()) {
            aimed = lay(target);
        } else {
            // Holds the turret where it is and brings the launcher back to rest.
            slew(turretYaw(), restElevation());
        }
        if (target == null || seeker.ticks() < LOCK_TICKS) return;

        double distance = target.getBoundingBox().getCenter().distanceTo(trunnion());
        if (consoleOperated()) {
            // consoleFired runs only after a round has left, so a failed launch leaves the order
            // standing.
            if (consoleCleared() && aimed && ready(distance) && launch(target)) consoleFired();
        } else if (op == null && aimed && mode() != Mode.OFF && ready(distance) && !holdFire(distance)) {
            launch(target);
        }
    }

    /** Brings up one round at a time from the reserve while the tubes are not full. */
    private void tickReload() {
        // Written only on change so the tracker sends nothing on quiet ticks.
        if (entityData.get(DATA_RESERVE) != reserve) entityData.set(DATA_RESERVE, reserve);
        int need = autoReloadTicks();
        // Any of these stops the clock and drops its progress; an interrupted reload starts over.
        if (ammo() >= maxAmmo() || reserve <= 0 || need <= 0 || holdReload() && ammo() > 0) {
            autoReload = 0;
        } else if (++autoReload >= need) {
            autoReload = 0;
            reserve--;
            setAmmo(ammo() + 1);
            level().playSound(null, getX(), getY() + 2.0, getZ(),
                    SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.NEUTRAL, 1.0f, 0.8f);
        }
        boolean coming = ammo() < maxAmmo() && reserve > 0 && need > 0;
        // Rounded up: with 300 ticks to go it shows 15, with 15 to go 1. Capped at 127 for the
        // byte.
        int seconds = coming ? (Math.max(0, need - autoReload) + 19) / 20 : 0;
        if (seconds != reloadSeconds()) entityData.set(DATA_RELOAD, (byte) Math.min(seconds, 127));
    }

    /** Turns the turret and launcher toward the wanted bearing and elevation at their rates. */
    private void slew(float wantTurret, float wantLauncher) {
        float t = turretYaw(), l = launcherPitch();
        // Wrapped both ways so the turret takes the short way: from -170 toward 170 at 8°/tick it
        // steps to -178.
        entityData.set(DATA_TURRET, Mth.wrapDegrees(t + Mth.clamp(
                Mth.wrapDegrees(wantTurret - t), -turretRate(), turretRate())));
        // Not wrapped or clamped to the elevation limits here; callers pass a clamped value.
        entityData.set(DATA_LAUNCHER, l + Mth.clamp(wantLauncher - l, -launcherRate(), launcherRate()));
    }

    /** Lays the launcher on where the target will be, half a flight on; true once it is laid. */
    private boolean lay(Entity target) {
        Vec3 eye = trunnion();
        Vec3 c = target.getBoundingBox().getCenter();
        // Lead uses the target's present velocity over half the flight, capped at 60 ticks.
        double ticks = Math.min(flightTicks(c.distanceTo(eye)), 60);
        Vec3 to = c.add(target.getDeltaMovement().scale(ticks * 0.5)).subtract(eye);
        // atan2(-x, z) matches Minecraft yaw, where 0 faces +z.
        float bearing = (float) (Mth.atan2(-to.x, to.z) * Mth.RAD_TO_DEG);
        float elevation = (float) (Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG);
        float wantTurret = Mth.wrapDegrees(bearing - getYRot());
        float wantLauncher = launchesFromRest() ? restElevation() : Mth.clamp(elevation, MIN_ELEVATION, maxElevation());
        slew(wantTurret, wantLauncher);
        // Compared after this tick's step, since slew has already written the new angles.
        return Math.abs(Mth.wrapDegrees(wantTurret - turretYaw())) < aimTolerance()
                && Math.abs(wantLauncher - launcherPitch()) < aimTolerance();
    }

    /** Whether a round may go at a target this far off. */
    private boolean ready(double distance) {
        return canLaunch() && ammo() > 0 && tickCount - lastLaunch >= launchGap()
                && distance >= minRange() && distance <= engageRange();
    }

    /**
     * Ordered target first, else the nearest visible munition the site wants inside its
     * engagement range; between scans the one held is kept while it stays up.
     */
    @Nullable
    private GuidedMunition pickTarget() {
        Vec3 eye = trunnion();
        double range = engageRange();
        // An ordered target outranks mode and range order, but must still pass takes and line of
        // sight.
        GuidedMunition ordered = AirDefence.ordered(this, designated(), eye, range, m -> takes(m) && sees(eye, m));
        if (ordered != null) return ordered;

        // On three ticks in four the held target is kept if still flying, not falling, in range
        // and allowed by the rules; nothing new is picked until the next scan.
        if (tickCount % SEARCH_TICKS != 0) {
            if (level().getEntity(entityData.get(DATA_TARGET)) instanceof GuidedMunition current
                    && current.isFlying() && current.getState() != GuidedMunition.State.FALLING
                    && current.getBoundingBox().getCenter().distanceTo(eye) <= range
                    && rules.engages(siteKind(), current)) return current;
            return null;
        }

        Mode mode = mode();
        // Line of sight is tested last and nearest first, so the ray checks stop at the first one
        // seen.
        return GuidedMunition.airborne(level()).stream()
                .filter(m -> m.getBoundingBox().getCenter().distanceTo(eye) <= range)
                .filter(m -> mode == Mode.ALL || !AirDefence.ours(this, m))
                .filter(m -> AirDefence.wanted(this, m) && takes(m))
                .sorted(Comparator.comparingDouble(m -> m.distanceToSqr(eye)))
                .filter(m -> sees(eye, m)).findFirst().orElse(null);
    }

    /** Clear line to the munition. */
    private boolean sees(Vec3 eye, GuidedMunition m) {
        return Ballistics.clearLine(level(), eye, m.getBoundingBox().getCenter(), this);
    }

    /** The flying munition within search range nearest the look {@code dir}, inside the sight, or null. */
    @Nullable
    private GuidedMunition inSight(Vec3 dir) {
        Vec3 eye = trunnion();
        // Only munitions inside the 12° half-angle qualify; the smallest angle wins, not the
        // shortest range.
        double best = Math.cos(SIGHT_CONE * Mth.DEG_TO_RAD);
        GuidedMunition seen = null;
        for (GuidedMunition m : GuidedMunition.airborne(level())) {
            if (m.getState() == GuidedMunition.State.FALLING) continue;
            Vec3 to = m.getBoundingBox().getCenter().subtract(eye);
            double range = to.length();
            // The look vector is unit length, so dot over range is the cosine. Out of range or
            // nearly on the pivot gives -1, which never wins, and the division never sees 0.
            double cos = range > searchRange() || range < 1.0e-3 ? -1.0 : to.dot(dir) / range;
            if (cos > best) {
                best = cos;
                seen = m;
            }
        }
        return seen;
    }

    /** The operator launches at what the seeker holds, once it holds a lock. */
    public boolean operatorFire(Player player) {
        // Only the seated operator, on the server, with a lock held.
        if (level().isClientSide || isWreck() || player != operator() || !locked()) return false;
        Entity target = level().getEntity(entityData.get(DATA_TARGET));
        if (target == null) return false;
        double distance = target.getBoundingBox().getCenter().distanceTo(trunnion());
        if (!canLaunch() || ammo() <= 0 || tickCount - lastLaunch < launchGap() || distance < minRange()) return false;
        return launch(target);
    }

    /** One round out of the next tube at the target. */
    private boolean launch(Entity target) {
        StrelaMissileEntity missile = newMissile();
        if (missile == null) return false;
        // Read before ammo drops, so the index names the tube this round leaves.
        int tube = nextTube();
        Vec3 exit = tubeExit(tube);
        // Leaves along the launcher's present pointing, not straight at the target.
        missile.fire(exit, launchDirection(), target);
        missile.setShooter(this);
        level().addFreshEntity(missile);
        inFlight.add(missile);
        setAmmo(ammo() - 1);
        lastLaunch = tickCount;
        launchSound(exit);
        launched(tube);
        missileAway();
        return true;
    }

    /* ---------- crew ---------- */

    @Override
    protected GroundVehicle.SeatSpot[] seatSpots() {
        return SEAT_SPOTS;
    }

    @Override
    protected boolean seatFree(int seat) {
        // Seat 1 is the driver's; any other number means the operator's.
        return seated(seat == 1 ? DATA_DRIVER : DATA_OPERATOR) == null;
    }

    /** With nobody at the levers, the operator drives. */
    @Override
    @Nullable
    protected Player standInDriver() {
        return operator();
    }

    /** Puts the player in the operator's seat (0) or the driver's (1); true on success. */
    public boolean board(Player player, int seat) {
        EntityDataAccessor<Integer> slot = seat == 1 ? DATA_DRIVER : DATA_OPERATOR;
        if (isWreck() || seated(slot) != null) return false;
        // Already aboard: move over from the other seat.
        if (player.getVehicle() == this) {
            // Moving over: the old seat is freed first.
            entityData.set(seat == 1 ? DATA_OPERATOR : DATA_DRIVER, -1);
            entityData.set(slot, player.getId());
            return true;
        }
        // Claimed before riding starts, so addPassenger finds the player already seated and keeps
        // the chosen seat; undone if riding fails.
        entityData.set(slot, player.getId());
        if (!player.startRiding(this)) {
            entityData.set(slot, -1);
            return false;
        }
        return true;
    }

    /** {@link #board} either seat, the operator's first. */
    public boolean boardAny(Player player) {
        return board(player, 0) || board(player, 1);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // At most two players and no other entities.
        return !isWreck() && lying() == 0 && getPassengers().size() < 2 && passenger instanceof Player;
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        hatch(passenger);
        // A rider who came in without board() takes the operator's seat if free, else the
        // driver's.
        if (!level().isClientSide && entityData.get(DATA_OPERATOR) != passenger.getId()
                && entityData.get(DATA_DRIVER) != passenger.getId())
            entityData.set(seated(DATA_OPERATOR) == null ? DATA_OPERATOR : DATA_DRIVER, passenger.getId());
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        hatch(passenger);
        if (!level().isClientSide && entityData.get(DATA_OPERATOR) == passenger.getId()) {
            entityData.set(DATA_OPERATOR, -1);
            // A new operator starts with no lock.
            seeker = ManpadsItem.Seeker.NONE;
        }
    }

    /** Hatch sound when a player gets in or out. */
    private void hatch(Entity passenger) {
        if (level().isClientSide || !(passenger instanceof Player) || isWreck()) return;
        level().playSound(null, getX(), getY() + 2.0, getZ(), SoundEvents.IRON_TRAPDOOR_OPEN,
                SoundSource.NEUTRAL, 1.0f, 0.9f);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Anyone who is not the driver sits at the operator's spot.
        return passenger == driver() ? onHull(DRIVER.x, DRIVER.y, DRIVER.z)
                : onHull(0, OPERATOR_UP, TURRET_FORWARD);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // Riders turn with the hull.
        super.positionRider(passenger, callback);
        // Riders turn by the hull's turn this tick, so their view holds relative to the hull.
        float turned = getYRot() - yRotO;
        passenger.setYRot(passenger.getYRot() + turned);
        passenger.setYHeadRot(passenger.getYHeadRot() + turned);
    }

    /** Safe ground beside the hull, one side then the other, then behind. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Vec3 fwd = Vec3.directionFromRotation(0.0f, getYRot());
        // The right side at yaw 0, far enough out to clear the hull.
        Vec3 side = new Vec3(-fwd.z, 0.0, fwd.x).scale(body.halfWidth() + 0.8);
        for (Vec3 spot : new Vec3[] {position().add(side), position().subtract(side),
                position().add(fwd.scale(-body.rear() - 0.8))})
            for (int up : new int[] {0, 1, -1}) {
                Vec3 good = DismountHelper.findSafeDismountLocation(passenger.getType(), level(),
                        BlockPos.containing(spot).above(up), true);
                if (good != null) return good;
            }
        return super.getDismountLocationForPassenger(passenger);
    }

    /** A round in hand loads it; an empty hand on a seat boards. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isWreck()) return InteractionResult.PASS;
        // A round in hand loads even while riding; it is spent on the server only.
        if (stack.is(missileItem())) {
            if (!level().isClientSide) loadByHand(player, stack);
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (!stack.isEmpty()) return InteractionResult.PASS;
        // Riders never board again from here.
        int seat = player.isPassenger() ? -1 : clickedSeat(player);
        // The client answers SUCCESS for the arm swing; the server decides.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (seat >= 0) boardAny(player);
        return InteractionResult.CONSUME;
    }

    /** Puts a round into a tube, else into the reserve. */
    private void loadByHand(Player player, ItemStack stack) {
        if (ammo() < maxAmmo()) {
            setAmmo(ammo() + 1);
        } else if (reserve < maxReserve()) {
            // A full tube set sends hand-loaded rounds to the reserve.
            reserve++;
        } else {
            player.displayClientMessage(Component.translatable("message.vallanor.sam.full",
                    Component.translatable(nameKey())).withStyle(ChatFormatting.GRAY), true);
            return;
        }
        // Spent only once a round went in; when both are full the item stays in hand.
        stack.consume(1, player);
        level().playSound(null, getX(), getY() + 2.0, getZ(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.NEUTRAL, 1.0f, 0.8f);
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(vehicleItem());
    }

    @Override
    public Vec3[] headlamps() {
        return HEADLAMPS;
    }

    /* ---------- damage ---------- */

    /** The vehicle, with its rounds still in the tubes. */
    @Override
    public void packUp() {
        ejectPassengers();
        spawnAtLocation(withMarkings(new ItemStack(vehicleItem())));
        // The loaded rounds drop as items beside the vehicle.
        if (ammo() > 0) spawnAtLocation(new ItemStack(missileItem(), ammo()));
        discard();
    }

    /** Explosions hit hard, other damage is reduced by armour; a wreck takes no damage. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerableTo(source) || isRemoved() || isWreck()
                || hasPassenger(source.getEntity())) return false;
        health -= source.is(DamageTypeTags.IS_EXPLOSION) ? amount * blastFactor() : amount * armour();
        entityData.set(DATA_HEALTH, Math.max(0.0f, health));
        // Runs once: after this the vehicle is a wreck and hurt returns early.
        if (health <= 0.0f) knockOut();
        return true;
    }

    /** Turns the vehicle into a burning wreck with a blast. */
    private void knockOut() {
        Vec3 c = position().add(0.0, 1.5, 0.0);
        // Marked before the blast, so the blast striking this entity returns early from hurt
        // instead of knocking it out again.
        markWrecked();
        seeker = ManpadsItem.Seeker.NONE;
        entityData.set(DATA_TARGET, -1);
        level().broadcastEntityEvent(this, EVENT_DESTROYED);
        ejectPassengers();
        LOADED.remove(this);
        AirDefenceSites.get(((ServerLevel) level()).getServer()).remove(getUUID());
        // Radius 3 with no block damage.
        level().explode(this, null, null, c.x, c.y, c.z, 3.0f, false, Level.ExplosionInteraction.NONE,
                ModParticles.FLASH.get(), ModParticles.FLASH.get(), ModSounds.SILENT);
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, c.x, c.y, c.z, DistantSoundPayload.HEARING_RANGE,
                DistantSoundPayload.explosion(this, c.x, c.y, c.z, 5.0f));
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Same point 1.5 blocks up as the server's blast.
        if (id == EVENT_DESTROYED) ClientHooks.blast(level(), position().add(0.0, 1.5, 0.0), 5.0f);
        else super.handleEntityEvent(id);
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Wrecks are never listed as loaded.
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

    /* ---------- persistence + animation ---------- */

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Ammo", ammo());
        tag.putInt("AutoReload", autoReload);
        tag.putByte("Mode", (byte) mode().ordinal());
        // Packed rules and the own list are saved together; reading takes both.
        tag.putLong("Rules", rules.pack());
        tag.putLongArray("RulesOwn", rules.own());
        tag.putInt("Reserve", reserve);
        tag.putFloat("Health", health);
        tag.putFloat("Turret", turretYaw());
        tag.putFloat("Launcher", launcherPitch());
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A save without ammo comes back with full tubes; setAmmo clamps the rest.
        setAmmo(tag.contains("Ammo") ? tag.getInt("Ammo") : maxAmmo());
        autoReload = Math.max(0, tag.getInt("AutoReload"));
        // Stored raw; mode() clamps whatever was saved.
        if (tag.contains("Mode")) entityData.set(DATA_MODE, tag.getByte("Mode"));
        // Saves without rules keep the default; a missing own list reads as empty.
        if (tag.contains("Rules")) rules = FireRules.unpack(tag.getLong("Rules")).withOwn(tag.getLongArray("RulesOwn"));
        // A save without a reserve comes back full.
        reserve = tag.contains("Reserve") ? Mth.clamp(tag.getInt("Reserve"), 0, maxReserve()) : maxReserve();
        health = tag.contains("Health") ? tag.getFloat("Health") : maxHealth();
        entityData.set(DATA_HEALTH, health);
        // Missing angles read as 0; the client's drawn angles ease to them.
        entityData.set(DATA_TURRET, tag.getFloat("Turret"));
        entityData.set(DATA_LAUNCHER, tag.getFloat("Launcher"));
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(CamoNet.controller(this, "strela10"));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
