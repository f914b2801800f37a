package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;

import java.util.ArrayList;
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
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Pantsir-S1 air defence vehicle: the {@link SkynexEntity} cannon turret plus twelve
 * launch tubes. Without an operator the deployed vehicle launches missiles at air
 * targets by itself; an operator launches on the target under the sight mark. The
 * missile magazine refills all at once some time after the last launch.
 */
public class PantsirEntity extends SkynexEntity {

    public static final int MAX_AMMO = 500;     // gun ammo capacity
    public static final int MISSILES = 12;      // one per tube
    public static final double MISSILE_RANGE = 1600.0;

    private static final double MISSILES_FROM = 0.6;
    private static final int LAUNCH_GAP = 60;       // ticks between automatic launches
    private static final int MISSILE_RELOAD = 1800; // ticks after the last launch until the magazine refills
    private static final int MISSILE_SEARCH = 5;    // ticks between target scans
    private static final float RATE = 1.0F;
    private static final float MAX_HEALTH = 130.0F;
    private static final float GUN_SPREAD = 0.5F;
    private static final float GUN_HITS = 0.80F;
    // kill / miss odds handed to each missile
    private static final float MISSILE_KILL = 0.45F;
    private static final float MISSILE_MISS = 0.42F;

    // entity events: EVENT_LAUNCH + tube index marks a launch from that tube,
    // EVENT_RELOAD a full magazine reload
    public static final byte EVENT_RELOAD = 99;
    public static final byte EVENT_LAUNCH = 100;
    private static final double MISSILE_CONE = 5;
    private static final double COS_CONE = Math.cos(Math.toRadians(MISSILE_CONE));
    // operator launches: cooldown, sight cone around the gun line and minimum range
    private static final int GUNNER_GAP = 15;
    private static final double SIGHT_CONE = 6;
    private static final double SIGHT_MIN = 24;
    private static final double COS_SIGHT = Math.cos(Math.toRadians(SIGHT_CONE));

    // chassis and axle layout
    private static final GroundVehicle.Body BODY = new GroundVehicle.Body(5.1, 5.15, 1.45,
            3.3F, 10, 5.8, 0.75, 0.18, 0.010, 0.028, 0.985, 0.002, 30);
    private static final WheeledVehicle.Axles AXLES = new WheeledVehicle.Axles(
            new double[]{3.625, 1.5625, -2.1625, -3.625},
            new double[]{1, 0.6, 0, 0}, 1.053125, 0.675, 32);

    private static final double TURRET_FORWARD = -1.875;
    private static final double TRUNNION_AHEAD = -0.75;
    private static final double TRUNNION_Y = 3.5;
    private static final double SENSOR_Y = 4.5;
    // barrel offsets, cycled by the remaining ammo count
    private static final double[] BARREL_RIGHT = {-0.7625, 0.7625, -0.85, 0.85};
    private static final double BARREL_UP = 0.025;
    private static final double MUZZLE = 3.03125;
    private static final double[] TUBE_RIGHT = { // tube offsets, in 1/16 block
            -18.45, -23.45, -18.45, -23.45, -18.45, -23.45,
            18.45, 23.45, 18.45, 23.45, 18.45, 23.45,
    };
    private static final double[] TUBE_UP = {
            -5.0, -5.0, -0.35, -0.35, 4.3, 4.3,
            -5.0, -5.0, -0.35, -0.35, 4.3, 4.3,
    };
    private static final double TUBE_AHEAD = 3.0875;
    // launch order alternates between the left and right tube blocks
    private static final int[] ORDER = {0, 6, 1, 7, 2, 8, 3, 9, 4, 10, 5, 11};
    private static final Vec3 DRIVER = new Vec3(-0.575, 1.8, 3.57);
    private static final Vec3 OPERATOR = new Vec3(0.575, 1.95, 3.57);
    private static final float RIDER_SCALE = 0.85F;
    private static final double EYE_LIFT = -0.125; // driver sits 2px lower
    private static final AABB[] DOORS = {
            new AABB(-20 / 16.0, 25.6 / 16.0, 56.32 / 16.0, -16 / 16.0, 49.6 / 16.0, 78.24 / 16.0),
            new AABB(16 / 16.0, 25.6 / 16.0, 56.32 / 16.0, 20 / 16.0, 49.6 / 16.0, 78.24 / 16.0)
    };
    private static final AABB[] SEATS = {
            new AABB(-13.28 / 16.0, 27.04 / 16.0, 52.16 / 16.0, -5.12 / 16.0, 44.0 / 16.0, 63.36 / 16.0),
            new AABB(5.12 / 16.0, 27.04 / 16.0, 52.16 / 16.0, 13.28 / 16.0, 44.0 / 16.0, 63.36 / 16.0)
    };

    // lamp positions, in 1/16 block
    private static final Vec3[] HEADLAMPS = {
            new Vec3(-13.7 / 16, 26.9 / 16, 80.3 / 16),
            new Vec3(13.7 / 16, 26.9 / 16, 80.3 / 16),
            new Vec3(-14.0 / 16, 15.2 / 16, 81.5 / 16),
            new Vec3(14.0 / 16, 15.2 / 16, 81.5 / 16),
    };
    private static final Vec3[] TAILLAMPS = {
            new Vec3(-15.4 / 16, 19.4 / 16, -81.6 / 16),
            new Vec3(15.4 / 16, 19.4 / 16, -81.6 / 16),
    };

    private static final EntityDataAccessor<Integer> DATA_MISSILES =
            SynchedEntityData.defineId(PantsirEntity.class, EntityDataSerializers.INT);

    private final List<StrelaMissileEntity> inFlight = new ArrayList<>();
    private int launchGap;
    private int missileReload;
    @Nullable
    private Entity missileAim;

    /**
     * True if a missile in inFlight is flying at the target. The list is not saved, so missiles
     * launched before the entity was last loaded are not counted.
     */
    private boolean aloftAt(Entity target) {
        for (StrelaMissileEntity m : inFlight) {
            if (m.targetId() == target.getId()) return true;
        }
        return false;
    }

    public PantsirEntity(EntityType<? extends PantsirEntity> type, Level level) {
        super(type, level, BODY, AXLES);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Synced so clients can draw empty tubes through fired(). New vehicles start full.
        builder.define(DATA_MISSILES, MISSILES);
    }

    public int missiles() {
        return entityData.get(DATA_MISSILES);
    }

    /** Whether the given tube has already launched its missile. */
    public boolean fired(int tube) {
        // A tube is empty exactly when it is among the first MISSILES - missiles() entries of
        // ORDER. With 9 left, tubes 0, 6 and 1 are empty.
        int gone = MISSILES - missiles();
        for (int n = 0; n < gone; n++) if (ORDER[n] == tube) return true;
        return false;
    }

    @Override protected String modelName() { return "pantsir"; }
    @Override protected String scanAnimation() { return "radar_spin"; }
    @Override protected Item vehicleItem() { return ModItems.PANTSIR.get(); }
    @Override protected float maxHealth() { return MAX_HEALTH; }
    @Override public int maxAmmo() { return MAX_AMMO; }
    @Override protected float rate() { return RATE; }
    @Override protected float turretRate() { return 8F; }
    @Override protected float gunRate() { return 6F; }
    @Override protected float minElevation() { return -5F; }
    @Override protected float maxElevation() { return 82F; }
    @Override protected int deployTicks() { return 64; }
    @Override protected float deployedGun() { return 20F; }
    @Override protected float stowedTurret() { return 0F; }
    @Override protected double turretForward() { return TURRET_FORWARD; }
    @Override protected double trunnionAhead() { return TRUNNION_AHEAD; }
    @Override protected double trunnionY() { return TRUNNION_Y; }
    @Override protected double sensorY() { return SENSOR_Y; }
    @Override protected Vec3 driverSeat() { return DRIVER; }
    @Override protected Vec3 operatorSeat() { return OPERATOR; }

    // the driver sits slightly lower than the other seat
    @Override protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        Vec3 at = super.getPassengerAttachmentPoint(passenger, dimensions, scale);
        // Only the rider whose id matches the synced driver id is lowered, by 0.125 block.
        return passenger.getId() == entityData.get(DATA_DRIVER) ? at.add(0, EYE_LIFT, 0) : at;
    }

    // riders are shown at a reduced scale
    @Override @Nullable
    public GroundVehicle.SeenSeat seenSeat(Entity rider) {
        GroundVehicle.SeenSeat seat = super.seenSeat(rider);
        return seat == null ? null : new GroundVehicle.SeenSeat(seat.hip(), seat.turn(), RIDER_SCALE);
    }
    @Override protected AABB[] doors() { return DOORS; }
    @Override protected AABB[] seats() { return SEATS; }
    @Override protected boolean intoCab(float turret, float gun) { return false; }
    @Override protected byte shotSound() { return DistantSoundPayload.CANNON_35; }

    @Override protected float spread() { return GUN_SPREAD; }
    @Override protected float hitFactor() { return GUN_HITS; }

    @Override public String computerName() { return "PANTSIR-S1"; }
    @Override public byte siteKind() { return PANTSIR; }
    @Override public double reach() { return MISSILE_RANGE; }

    @Override public Vec3[] headlamps() { return HEADLAMPS; }
    @Override public Vec3[] taillamps() { return TAILLAMPS; }

    @Override public Vec3 exhaust() { return new Vec3(-11.0 / 16, 52.0 / 16, 46.6 / 16); }

    @Override public Vec3 muzzle() {
        // floorMod keeps the index in 0..3, so successive rounds step through the four barrels as
        // ammo falls.
        return onLauncher(BARREL_RIGHT[Math.floorMod(ammo(), BARREL_RIGHT.length)], BARREL_UP, MUZZLE);
    }

    /** Launch point of the given tube. */
    public Vec3 tubeExit(int tube) {
        // Tube offsets are in 1/16 block and divided here, while TUBE_AHEAD is already in blocks.
        // Tube 7 sits 23.45/16 ≈ 1.47 blocks to the side and 5/16 ≈ 0.31 blocks down.
        return onLauncher(TUBE_RIGHT[tube] / 16, TUBE_UP[tube] / 16, TUBE_AHEAD);
    }

    // a point offset from the trunnion along the turret's side, its up axis and the gun line,
    // so it follows both traverse and elevation
    private Vec3 onLauncher(double right, double up, double ahead) {
        Vec3 along = gunDirection();
        // Zero pitch gives a level side axis that follows traverse but not elevation.
        Vec3 side = Vec3.directionFromRotation(0F, bearing() + 90F);
        Vec3 over = side.cross(along).normalize(); // perpendicular to side and gun line
        return trunnion().add(side.scale(right)).add(over.scale(up)).add(along.scale(ahead));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || isWreck()) return;
        // Dropping removed missiles lets aloftAt() release a target once its missile is gone, so
        // it can be engaged again.
        inFlight.removeIf(Entity::isRemoved);
        if (launchGap > 0) launchGap--;
        // the magazine refills all at once
        if (missiles() < MISSILES && --missileReload <= 0) {
            entityData.set(DATA_MISSILES, MISSILES);
            level().broadcastEntityEvent(this, EVENT_RELOAD);
            level().playSound(null, getX(), getY() + 3, getZ(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                    SoundSource.NEUTRAL, 1.2F, 0.6F);
        }
        // without an operator the deployed vehicle picks its own missile target and
        // launches once the launcher is laid on it
        if (deployed() && mode() != Strela10Entity.Mode.OFF && missiles() > 0
                && operator() == null) {
            missileAim = missileTarget();
            if (missileAim != null && launchGap <= 0 && laidOn(missileAim)) {
                launch(missileAim);
                missileAim = null;
            }
        } else {
            // With an operator aboard, or when stowed, switched off or empty, idleAim() no longer
            // steers the turret onto a missile target.
            missileAim = null;
        }
    }

    @Override
    @Nullable
    protected Vec3 idleAim() {
        return missileAim != null && !missileAim.isRemoved() ? centre(missileAim) : null;
    }

    // automatic missile target: a designated one first, then the held aim, then the
    // nearest wanted munition, then a jet
    @Nullable
    private Entity missileTarget() {
        Vec3 eye = trunnion();
        GuidedMunition ordered = AirDefence.ordered(this, designated(), eye, MISSILE_RANGE,
                m -> sees(eye, m));
        // Skipped while one of our missiles already flies at it.
        if (ordered != null && !aloftAt(ordered) && forMissiles(ordered, eye)) return ordered;
        // finish the shot already committed to before thinking about anything else
        if (holds(missileAim, eye)) return missileAim;
        // Only the designated target and the held aim are checked every tick. Other ticks return
        // null here, which clears missileAim in tick().
        if (tickCount % MISSILE_SEARCH != 0) return null;
        // The scan sorts by distance before the sight check, so findFirst runs the line-of-sight
        // test only until the nearest visible munition turns up.
        Strela10Entity.Mode mode = mode();
        // only ALL mode also engages our own munitions
        GuidedMunition munition = GuidedMunition.airborne(level()).stream()
                .filter(m -> !aloftAt(m) && m.getState() != GuidedMunition.State.FALLING
                        && forMissiles(m, eye)
                        && (mode == Strela10Entity.Mode.ALL || !AirDefence.ours(this, m))
                        && AirDefence.wanted(this, m))
                .sorted(java.util.Comparator.comparingDouble(m -> m.distanceToSqr(eye)))
                .filter(m -> sees(eye, m)).findFirst().orElse(null);
        if (munition != null) return munition;
        return Su24mEntity.nearestFor(this, eye, MISSILE_RANGE, mode == Strela10Entity.Mode.ALL,
                jet -> !aloftAt(jet));
    }

    private boolean holds(@Nullable Entity e, Vec3 eye) {
        if (e == null || e.isRemoved() || aloftAt(e)) return false;
        if (e instanceof GuidedMunition m) return m.isFlying()
                && m.getState() != GuidedMunition.State.FALLING && forMissiles(m, eye)
                && (mode() == Strela10Entity.Mode.ALL || !AirDefence.ours(this, m))
                && AirDefence.wanted(this, m)
                && sees(eye, m);
        // Jets are held only while heat targets, in range and in clear line of sight, with no
        // 480-block ring.
        return e instanceof Su24mEntity jet && jet.heatTarget()
                && jet.middle().distanceTo(eye) <= MISSILE_RANGE
                && Ballistics.clearLine(level(), eye, jet.middle(), this);
    }

    // the gun is tracking the target, or the target is inside the 5-degree cone of the gun line
    private boolean laidOn(Entity e) {
        if (gunTarget() == e.getId()) return true;
        Vec3 to = centre(e).subtract(trunnion());
        double d = to.length();
        // The 0.01 guard avoids dividing by a near-zero length. A dot product of at least cos 5°,
        // about 0.996, means the target is within 5 degrees of the gun line.
        return d > 0.01 && to.scale(1 / d).dot(gunDirection()) >= COS_CONE;
    }

    private static Vec3 centre(Entity e) {
        // Jets are aimed at middle() rather than their box centre.
        return e instanceof Su24mEntity jet ? jet.middle() : e.getBoundingBox().getCenter();
    }

    // within missile range, and beyond 480 blocks unless the munition is fast
    private static boolean forMissiles(GuidedMunition m, Vec3 eye) {
        double d = m.getBoundingBox().getCenter().distanceTo(eye);
        // Munitions closer than 480 blocks qualify only if fast.
        return d <= MISSILE_RANGE && (d > 480.0 || AirDefence.fast(m));
    }

    /** Operator launch at the target under the sight mark. */
    public void gunnerLaunch(Player player) {
        if (operator() != player || isWreck() || !deployed() || missiles() <= 0
                || launchGap > 0) return;
        Vec3 eye = trunnion();
        List<Entity> candidates = new ArrayList<>(GuidedMunition.airborne(level()));
        // The box is a cube around the trunnion. missileCan() then limits candidates to a sphere
        // from 24 to 1600 blocks.
        candidates.addAll(level().getEntitiesOfClass(Su24mEntity.class,
                new AABB(eye, eye).inflate(MISSILE_RANGE)));
        Entity target = sightTarget(candidates);
        if (target != null) {
            launch(target);
            // Set after launch(), which wrote the 60-tick automatic gap, so operator launches are
            // spaced 15 ticks instead.
            launchGap = GUNNER_GAP;
        }
    }

    // the current gun target if a missile can reach it, else the candidate closest to
    // the gun line within the sight cone
    public @Nullable Entity sightTarget(Iterable<? extends Entity> candidates) {
        Vec3 eye = trunnion();
        Vec3 line = gunDirection();
        GuidedMunition tracked = currentTarget();
        // A tracked target wins even outside the sight cone, as long as a missile can reach it.
        if (tracked != null && missileCan(tracked, eye)) return tracked;
        Entity best = null;
        // Starting at cos 6°, about 0.995, admits only candidates inside the sight cone. Each
        // match raises the bar, so the candidate closest to the gun line wins. A candidate at the
        // trunnion gets -1 and never qualifies.
        double nearest = COS_SIGHT;
        for (Entity e : candidates) {
            Vec3 to = centre(e).subtract(eye);
            double d = to.length();
            double cos = d > 0.01 ? to.dot(line) / d : -1;
            if (cos > nearest && missileCan(e, eye)) {
                best = e;
                nearest = cos;
            }
        }
        return best;
    }

    // flying, between the minimum and missile range, and in clear line of sight
    private boolean missileCan(Entity e, Vec3 eye) {
        // Operator launches use this rather than forMissiles(): a 24-block minimum, no speed
        // condition, and no check of mode or ownership.
        boolean flying = e instanceof GuidedMunition m
                ? m.isFlying() && m.getState() != GuidedMunition.State.FALLING
                : e instanceof Su24mEntity jet && jet.heatTarget();
        if (!flying || e.isRemoved()) return false;
        double d = centre(e).distanceTo(eye);
        return d >= SIGHT_MIN && d <= MISSILE_RANGE
                && Ballistics.clearLine(level(), eye, centre(e), this);
    }

    private void launch(Entity target) {
        StrelaMissileEntity missile = ModEntities.TOR_MISSILE.get().create(level());
        // On failure nothing is spent: count, gap and reload timer stay as they were.
        if (missile == null) return;
        // Tubes empty in ORDER sequence, so the number already launched picks the next tube. With
        // 5 left, 12 - 5 = 7 selects ORDER[7], tube 9. Both callers launch only with at least one
        // missile, which keeps the index in 0..11.
        int tube = ORDER[MISSILES - missiles()];
        Vec3 exit = tubeExit(tube);
        missile.fire(exit, gunDirection(), target);
        missile.setShooter(this);
        missile.setOdds(MISSILE_KILL, MISSILE_MISS);
        level().addFreshEntity(missile);
        inFlight.add(missile);
        entityData.set(DATA_MISSILES, missiles() - 1);
        launchGap = LAUNCH_GAP;
        // Every launch restarts the reload, so the magazine refills 1800 ticks after the last
        // launch, not the first.
        missileReload = MISSILE_RELOAD;
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, exit.x, exit.y, exit.z, 400,
                DistantSoundPayload.torLaunch(exit.x, exit.y, exit.z));
        level().broadcastEntityEvent(this, (byte) (EVENT_LAUNCH + tube)); // the client launch plume
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Launch events carry the tube index, 100 to 111. The reload event is consumed here and
        // never reaches the parent handler.
        if (id >= EVENT_LAUNCH && id < EVENT_LAUNCH + MISSILES) {
            ClientHooks.missileLaunch(level(), tubeExit(id - EVENT_LAUNCH), gunDirection(), position());
        } else if (id != EVENT_RELOAD) {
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
        // Clamped to 0..12 so launch() and fired() stay inside ORDER. A save without the key
        // starts full.
        entityData.set(DATA_MISSILES, tag.contains("Missiles")
                ? Mth.clamp(tag.getInt("Missiles"), 0, MISSILES) : MISSILES);
        missileReload = tag.getInt("MissileReload");
    }
}
