package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * A tracked air-defence vehicle: a gun turret like the Gepard's, plus eight missile tubes that
 * fire one at a time and reload together after a while.
 */
public class TunguskaEntity extends GepardEntity {
    public static final int MAX_AMMO = 1_000;

    public static final int MISSILES = 8;

    /** How far the missiles reach, and the unit's reported reach. */
    public static final double MISSILE_RANGE = 1_200.0;

    private static final double MISSILES_FROM = 0.60;

    /** Ticks between launches, and ticks after the last launch until the magazine refills. */
    private static final int LAUNCH_GAP = 60;
    private static final int MISSILE_RELOAD = 1_800;

    /** The missile target search runs every this many ticks. */
    private static final int MISSILE_SEARCH = 5;

    /** The odds handed to each missile on launch. */
    private static final float MISSILE_KILL = 0.50F;
    private static final float MISSILE_MISS = 0.50F;

    private static final float MAX_HEALTH = 110.0F;

    /** Client ticks the radar must have been on before {@link #radarOn()} reports it. */
    private static final int RADAR_UP_TICKS = 44;

    // ---- Entity event bytes ----
    /** The magazine was refilled. */
    public static final byte EVENT_RELOAD = 99;

    /** A missile launch broadcasts {@code EVENT_LAUNCH + tube}, so a client shows it at that tube. */
    public static final byte EVENT_LAUNCH = 100;

    // Wheel centres along the hull, in block px.
    private static final double[] WHEEL_Z = {-39.6, -23.4, -7.2, 9.2, 25.6, 41.4};

    /**
     * Wheel z is flipped and converted from px to blocks. For example, -39.6 px becomes 2.475.
     */
    private static final TrackedVehicle.Chassis CHASSIS = new TrackedVehicle.Chassis(
            4.05625,
            4.0,
            1.61875, 2.0625F,
            5, 1.4,
            Arrays.stream(WHEEL_Z).map(z -> -z / 16).toArray(),
            new Suspension.Contact[] {
                    new Suspension.Contact(-1.4,  3.1625, 0.41875, false),
                    new Suspension.Contact( 1.4,  3.1625, 0.41875, false),
                    new Suspension.Contact(-1.4, -3.3375, 0.36875, false),
                    new Suspension.Contact( 1.4, -3.3375, 0.36875, false),
                    new Suspension.Contact( 0.0, -2.0,    0.45,    false),
                    new Suspension.Contact( 0.0,  0.0,    0.45,    false),
                    new Suspension.Contact( 0.0,  2.0,    0.45,    false),
            },
            3.4, 0.55,
            0.16, 0.01, 0.035, 2.8F,
            30.0);

    // ---- Turret and gun geometry ----
    private static final double RING_FORWARD = 0.175;
    private static final double RING_Y = 2.0;
    private static final double TRUNNION_BACK = -0.6125;
    private static final double TRUNNION_Y = 2.80;
    private static final double GUN_SIDE = 0.89375;
    private static final double BARREL_UP = 0.0;
    private static final double MUZZLE = 1.80625;

    /** The launcher pivot, behind the turret ring. */
    private static final double PACK_BACK = 0.4875;
    private static final double PACK_Y = 2.56875;

    // The eight tubes: sideways and upward offsets in px from the pivot, four per side.
    // ORDER is the firing order.
    private static final double TUBE_AHEAD = 1.9125;
    private static final double[] TUBE_RIGHT = {-17.8, -20.8, -17.8, -20.8,  17.8,  20.8,  17.8,  20.8};
    private static final double[] TUBE_UP =    { -1.5,  -1.5,   1.5,   1.5,   -1.5,  -1.5,   1.5,   1.5};
    private static final int[] ORDER = {3, 7, 2, 6, 1, 5, 0, 4};

    // ---- Seats ----
    private static final double SEAT_Y = 2.2925;
    private static final Vec3 DRIVER = new Vec3(-0.8875, 1.55, 2.95);
    private static final SeatSpot[] SEAT_SPOTS = {
            new SeatSpot(1, new AABB(
                    DRIVER.x - 0.45, 1.6, DRIVER.z - 0.50,
                    DRIVER.x + 0.45, 2.6, DRIVER.z + 0.50)),
            new SeatSpot(0, new AABB(
                    -1.50, 2.1, -1.425,
                     1.50, 3.4, 1.7750000000000001)),
    };

    // ---- Lights ----
    private static final Vec3[] HEADLAMPS = {
            new Vec3(-1.2125, 1.68125, 4.0125),
            new Vec3( 1.2125, 1.68125, 4.0125),
    };
    private static final Vec3[] TAILLAMPS = {
            new Vec3(-1.2, 1.83125, -4.025),
            new Vec3( 1.2, 1.83125, -4.025),
    };

    // ---- Synced ----
    private static final EntityDataAccessor<Integer> DATA_MISSILES =
            SynchedEntityData.defineId(TunguskaEntity.class, EntityDataSerializers.INT);

    // ---- Server-only ----
    private final List<StrelaMissileEntity> inFlight = new ArrayList<>();

    private int launchGap;

    private int missileReload;

    /** Client only: how many ticks the radar has been on in a row. */
    private int radarUp;

    /** The radar was raised at some point, so {@link #radarRaised()} reports it lowered rather than unset. */
    private boolean radarWasUp;

    /** True while one of our missiles in flight is aimed at this target. */
    private boolean aloftAt(Entity target) {
        // This matches by entity id. Removed missiles are pruned at the start of each server tick,
        // so a missile that has gone stops reserving its target.
        for (StrelaMissileEntity m : inFlight) if (m.targetId() == target.getId()) return true;
        return false;
    }

    public TunguskaEntity(EntityType<? extends TunguskaEntity> type, Level level) {
        super(type, level, CHASSIS);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // A new vehicle starts with a full magazine.
        b.define(DATA_MISSILES, MISSILES);
    }

    public int missiles() {
        return entityData.get(DATA_MISSILES);
    }

    /** True once this tube has fired its missile in the current magazine. */
    public boolean fired(int tube) {
        // Tubes empty in ORDER, so the first MISSILES - missiles() entries are the spent ones. For
        // example, with 5 left, tubes 3, 7 and 2 have fired.
        int gone = MISSILES - missiles();
        for (int n = 0; n < gone; n++) if (ORDER[n] == tube) return true;
        return false;
    }

    @Override
    protected String animationPrefix() {
        return "tunguska";
    }

    @Override
    protected String hatchAnimation() {
        return "commander_hatch";
    }

    @Override
    protected boolean hatchManned() {
        return operator() != null;
    }

    @Override
    protected String burningAnimation() {
        return "wreck";
    }

    @Override
    protected Item vehicleItem() {
        return ModItems.TUNGUSKA.get();
    }

    @Override
    public byte siteKind() {
        return TUNGUSKA;
    }

    @Override
    public int maxAmmo() {
        return MAX_AMMO;
    }

    @Override
    protected float maxHealth() {
        return MAX_HEALTH;
    }

    @Override
    protected float turretRate() {
        return 7.0F;
    }

    @Override
    protected float gunRate() {
        return 6.0F;
    }

    @Override
    protected float minElevation() {
        return -9.0F;
    }

    @Override
    protected float maxElevation() {
        return 85.0F;
    }

    @Override
    protected double ringForward() {
        return RING_FORWARD;
    }

    @Override
    protected double ringY() {
        return RING_Y;
    }

    @Override
    protected double trunnionBack() {
        return TRUNNION_BACK;
    }

    @Override
    protected double trunnionY() {
        return TRUNNION_Y;
    }

    @Override
    protected double gunSide() {
        return GUN_SIDE;
    }

    @Override
    protected double barrelUp() {
        return BARREL_UP;
    }

    @Override
    protected double muzzleAhead() {
        return MUZZLE;
    }

    @Override
    protected double seatY() {
        return SEAT_Y;
    }

    @Override
    protected Vec3 driverSpot() {
        return DRIVER;
    }

    @Override
    protected double hullHalfWidth() {
        return 1.61875;
    }

    @Override
    protected double hullRear() {
        return 4.0;
    }

    @Override
    public double[] wheelZ() {
        return WHEEL_Z;
    }

    @Override
    protected byte shotSound() {
        return DistantSoundPayload.CANNON_35;
    }

    @Override
    protected SeatSpot[] seatSpots() {
        return SEAT_SPOTS;
    }

    @Override
    public Vec3[] headlamps() {
        return HEADLAMPS;
    }

    @Override
    public Vec3[] taillamps() {
        return TAILLAMPS;
    }

    @Override
    public Vec3 exhaust() {
        return new Vec3(1.225, 1.7, -4.0875);
    }

    @Override
    public double reach() {
        return MISSILE_RANGE;
    }

    /** On only once the radar has been running for {@link #RADAR_UP_TICKS} client ticks. */
    @Override
    public boolean radarOn() {
        return super.radarOn() && radarUp >= RADAR_UP_TICKS;
    }

    /** Null for a wreck or a radar never raised; otherwise whether it is raised now. */
    @Override
    @Nullable
    protected Boolean radarRaised() {
        if (isWreck()) return null;
        // This reads the undelayed super.radarOn(), so raising shows at once. It also latches
        // radarWasUp, which turns later lowered states into FALSE.
        if (super.radarOn()) { radarWasUp = true; return Boolean.TRUE; }
        return radarWasUp ? Boolean.FALSE : null;
    }

    /** Where a missile leaves the given tube, in world space. */
    public Vec3 tubeExit(int tube) {
        // This is the turret yaw relative to the hull. The launcher pivot sits PACK_BACK behind
        // the ring and swings with the turret.
        float t = laidOnHull(bearing(), gunPitch())[0] * Mth.DEG_TO_RAD;
        Vec3 pivot = onHullPoint(
                -Mth.sin(t) * PACK_BACK, PACK_Y, RING_FORWARD - Mth.cos(t) * PACK_BACK);
        Vec3 along = gunDirection();
        Vec3 side = Vec3.directionFromRotation(0, bearing() + 90);
        // This vector is perpendicular to both the barrel and the side axis, so the up offsets
        // tilt with gun elevation.
        Vec3 over = side.cross(along).normalize();
        // Offsets are in px, and dividing by 16 gives blocks. For example, tube 1 sits -20.8 / 16
        // = -1.3 blocks to the side.
        return pivot.add(side.scale(TUBE_RIGHT[tube] / 16))
                .add(over.scale(TUBE_UP[tube] / 16))
                .add(along.scale(TUBE_AHEAD));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // Any client tick with the radar off resets the count, so radarOn() needs 44 unbroken
            // ticks.
            radarUp = super.radarOn() ? radarUp + 1 : 0;
            // Ease the radar back to straight ahead while it is not on.
            if (!radarOn()) radar -= Mth.wrapDegrees(radar) * 0.3F;
            return;
        }
        // A wreck neither reloads nor launches, and its partial magazine stays as it was.
        if (isWreck()) return;

        // ---- Reloads ----
        inFlight.removeIf(Entity::isRemoved);
        if (launchGap > 0) launchGap--;

        // The countdown only runs while the magazine is short. Each launch resets it to
        // MISSILE_RELOAD, so the refill comes 1800 ticks after the last launch, not the first.
        if (missiles() < MISSILES && --missileReload <= 0) {
            entityData.set(DATA_MISSILES, MISSILES);
            level().broadcastEntityEvent(this, EVENT_RELOAD);
            level().playSound(null, getX(), getY() + 3, getZ(),
                    SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.NEUTRAL, 1.2F, 0.6F);
        }

        // ---- Missile launches ----
        if (mode() == Strela10Entity.Mode.OFF || netted() || missiles() <= 0 || launchGap > 0) return;
        Entity target = missileTarget();
        // With no munition chosen, this wider search runs only on search ticks, and it skips
        // anything a missile of ours is already chasing.
        if (target == null && tickCount % MISSILE_SEARCH == 0) {
            target = Su24mEntity.nearestFor(this, trunnion(), MISSILE_RANGE,
                    mode() == Strela10Entity.Mode.ALL, j -> !aloftAt(j));
        }
        if (target == null) return;
        launch(target);
    }

    // ---- Missile targeting ----

    /** The munition to fire at: an ordered one if it qualifies, otherwise the nearest visible
     *  airborne one in missile range that none of our missiles is already chasing. */
    @Nullable
    private GuidedMunition missileTarget() {
        Vec3 eye = trunnion();
        GuidedMunition ordered = AirDefence.ordered(this, designated(), eye, MISSILE_RANGE,
                m -> sees(eye, m));
        if (ordered != null && !aloftAt(ordered) && forMissiles(ordered, eye)) return ordered;
        // An ordered target is checked every tick. The general munition scan runs only every
        // MISSILE_SEARCH ticks.
        if (tickCount % MISSILE_SEARCH != 0) return null;
        Strela10Entity.Mode mode = mode();
        // The sort comes before the sight check, so clearLine runs nearest-first and stops at the
        // first visible munition.
        return GuidedMunition.airborne(level()).stream()
                .filter(m -> !aloftAt(m) && m.getState() != GuidedMunition.State.FALLING
                        && forMissiles(m, eye)
                        && (mode == Strela10Entity.Mode.ALL
                            || !AirDefence.ours(this, m)))
                .filter(m -> AirDefence.wanted(this, m))
                .sorted(Comparator.comparingDouble(m -> m.distanceToSqr(eye)))
                .filter(m -> sees(eye, m))
                .findFirst().orElse(null);
    }

    private boolean sees(Vec3 eye, GuidedMunition m) {
        return Ballistics.clearLine(level(), eye, m.getBoundingBox().getCenter(), this);
    }

    /** Within missile range, and beyond 480 blocks unless the munition is fast. */
    private static boolean forMissiles(GuidedMunition m, Vec3 eye) {
        double d = m.getBoundingBox().getCenter().distanceTo(eye);
        // Slow munitions closer than 480 blocks are left to the gun. For example, one at 300
        // blocks qualifies only if AirDefence.fast is true.
        return d <= MISSILE_RANGE && (d > 480.0 || AirDefence.fast(m));
    }

    private void launch(Entity target) {
        StrelaMissileEntity missile = ModEntities.TUNGUSKA_MISSILE.get().create(level());
        // If creation fails, nothing is spent and the launch is not counted.
        if (missile == null) return;
        // The tube comes from the launch count so far, so it must be read before the count drops
        // at the decrement below. Launches only happen with missiles() above zero, so the index
        // stays within 0..7. For example, with 8 left it is ORDER[0], tube 3; with 1 left it is
        // ORDER[7], tube 4.
        int tube = ORDER[MISSILES - missiles()];
        Vec3 exit = tubeExit(tube);
        missile.fire(exit, gunDirection(), target);
        missile.setShooter(this);
        missile.setOdds(MISSILE_KILL, MISSILE_MISS);
        level().addFreshEntity(missile);
        inFlight.add(missile);
        entityData.set(DATA_MISSILES, missiles() - 1);
        launchGap = LAUNCH_GAP;
        missileReload = MISSILE_RELOAD;
        // Only players within 400 blocks of the tube exit get the launch sound.
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null,
                exit.x, exit.y, exit.z, 400,
                DistantSoundPayload.torLaunch(exit.x, exit.y, exit.z));
        // The highest value is 100 + 7 = 107, which still fits in a byte. handleEntityEvent
        // accepts exactly 100..107.
        level().broadcastEntityEvent(this, (byte) (EVENT_LAUNCH + tube));
    }

    // ---- Client ----

    @Override
    public void handleEntityEvent(byte id) {
        // The tube exit is recomputed from the client's turret pose, since the event carries only
        // the tube number.
        if (id >= EVENT_LAUNCH && id < EVENT_LAUNCH + MISSILES) {
            ClientHooks.missileLaunch(level(), tubeExit(id - EVENT_LAUNCH), gunDirection(), position());
        } else if (id == EVENT_RELOAD) {
            // The reload has no client effect.
        } else {
            super.handleEntityEvent(id);
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("Missiles", missiles());
        tag.putInt("MissileReload", missileReload);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The clamp keeps MISSILES - missiles() a valid ORDER index. A missing key loads a full
        // magazine.
        entityData.set(DATA_MISSILES, tag.contains("Missiles")
                ? Mth.clamp(tag.getInt("Missiles"), 0, MISSILES) : MISSILES);
        // An absent key reads as 0, so a short magazine loaded without it refills on the first
        // tick.
        missileReload = tag.getInt("MissileReload");
    }
}
