package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.network.FallMarkPayload;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModParticles;
import com.vallanor.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A HIMARS or TORNADO rocket in flight. Its whole path is fixed at launch and computed from the synced
 * launch data, so server and client follow the same curve: a boost along the launch direction, a free
 * ballistic arc up to the apogee, then a cubic dive onto the target.
 * <p>
 * Cluster rounds open above the target and drop bomblets scattered around it over the following ticks.
 */
public class HimarsRocketEntity extends Entity implements GeoEntity, MunitionChunkLoader.Carried {

    private static final double START_SPEED = 1.0;
    private static final int BURN = 24;                    // motor burn, ticks
    private static final int BURN_OUT = 20;                // thrust fades out over this many ticks
    private static final double GRAVITY = 0.7;
    private static final double DIVE_TURN = 0.45;          // second dive control point height, as a fraction of the drop
    private static final int DIVE_POINTS = 64;             // sampled points along the dive curve
    private static final double LOST_BELOW = 64;            // this far below the target the round arrives where it is
    private static final float HE_POWER = 14f;
    private static final float BIG_HE_POWER = 18f;
    private static final float BOMBLET_POWER = 2.5f;
    private static final int BOMBLETS = 50;
    private static final int BIG_BOMBLETS = 72;
    private static final double SPREAD = 45;
    private static final double BIG_SPREAD = 60;
    private static final double BURST_HEIGHT = 90;
    private static final double BIG_BURST_HEIGHT = 110;
    private static final int FALL_MIN = 10, FALL_MORE = 25;  // ticks before a bomblet lands: minimum plus a random extra
    public static final double NOZZLE = 2.1;                // nozzle offset of the standard rocket
    public static final double BIG_NOZZLE = 3.9;            // nozzle offset of the TORNADO rocket
    private static final double MOTOR_BACK = 2.0;           // smoke source offset aft
    private static final float HARM = 1.5f;
    private static final net.minecraft.world.level.ExplosionDamageCalculator WARHEAD = new WarheadBlast(HARM);
    public static final byte EVENT_BURST = 60;

    private static final EntityDataAccessor<Vector3f> DATA_FROM =
            SynchedEntityData.defineId(HimarsRocketEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_DIR =
            SynchedEntityData.defineId(HimarsRocketEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> DATA_TO =
            SynchedEntityData.defineId(HimarsRocketEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> DATA_BURNOUT =
            SynchedEntityData.defineId(HimarsRocketEntity.class, EntityDataSerializers.FLOAT);   // exit speed, solved at launch
    private static final EntityDataAccessor<Integer> DATA_FIRED =
            SynchedEntityData.defineId(HimarsRocketEntity.class, EntityDataSerializers.INT);     // game time at launch
    /**
     * Before launch data arrives no catch-up jump is made, and the rocket steps by local ticks.
     */
    private static final int NOT_FIRED = Integer.MIN_VALUE;
    private static final EntityDataAccessor<Boolean> DATA_OPEN =
            SynchedEntityData.defineId(HimarsRocketEntity.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private HimarsEntity.Ammo ammo = HimarsEntity.Ammo.HE;
    @Nullable private UUID owner;                          // who fired it — credit for fragment/bomblet kills
    private int flown;                                     // ticks flown
    private double topAt = Double.NaN;                     // time of the apogee; NaN = dive not laid out yet
    private double topRun;                                 // horizontal speed at the apogee (the dive's fixed run)
    @Nullable private Vec3[] divePoints;                   // dive curve points, index 0 @topAt
    @Nullable private double[] diveTimes;                  // per-point arrival times
    @Nullable private MunitionChunkLoader chunks;          // forced chunks along the flight (null on the client)
    private long targetChunk = Long.MIN_VALUE;             // held impact-area chunk, released on removal
    private final List<net.minecraft.world.phys.Vec3> bomblets = new ArrayList<>();
    private final List<Integer> bombletAt = new ArrayList<>(); // landing tick per bomblet (parallel list)
    private boolean done;

    public HimarsRocketEntity(EntityType<? extends HimarsRocketEntity> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /** Launch from the battery toward an impact point: sets up the synced state, places the
     *  rocket and holds chunks along the flight and at the impact area. */
    public static void launch(ServerLevel level, EntityType<HimarsRocketEntity> type,
                              Vec3 from, Vec3 dir, Vec3 to, HimarsEntity.Ammo ammo, @Nullable UUID owner) {
        HimarsRocketEntity rocket = type.create(level);
        // create may return null, and then nothing is launched and no chunks are held.
        if (rocket == null) return;
        Vec3 way = dir.normalize();
        rocket.ammo = ammo;
        rocket.owner = owner;
        rocket.entityData.set(DATA_FROM, from.toVector3f());
        rocket.entityData.set(DATA_DIR, way.toVector3f());
        rocket.entityData.set(DATA_TO, to.toVector3f());
        // Burnout speed solved once so the arc reaches the target.
        rocket.entityData.set(DATA_BURNOUT, (float) burnout(from, way, to));
        // The game time is cast to int. Both sides compute the tick gap from this same value.
        rocket.entityData.set(DATA_FIRED, (int) level.getGameTime());
        rocket.moveTo(from.x, from.y, from.z);
        rocket.face(way);
        // All flight data is set before the entity is added, so the first sync already carries the
        // full path.
        level.addFreshEntity(rocket);
        rocket.chunks = new MunitionChunkLoader(rocket);
        rocket.chunks.update(level);
        MunitionChunkLoader.carry(rocket);
        rocket.targetChunk = net.minecraft.world.level.ChunkPos.asLong(BlockPos.containing(to));
        // Held under the rocket's UUID with the same flag that onRemovedFromLevel uses to let it
        // go.
        MunitionChunkLoader.hold(level, rocket.getUUID(), rocket.targetChunk, true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_FROM, new Vector3f());
        // Defaults give a rocket that climbs straight up at speed 1 if it was never set up by
        // launch().
        builder.define(DATA_DIR, new Vector3f(0, 1, 0));
        builder.define(DATA_TO, new Vector3f());
        builder.define(DATA_BURNOUT, 1f);
        builder.define(DATA_OPEN, false);
        builder.define(DATA_FIRED, NOT_FIRED);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Before opening, the client computes the path itself from the synced launch data, so
        // server position updates are ignored and cannot pull it off the curve.
        if (opened()) super.lerpTo(x, y, z, yRot, xRot, steps);
    }

    @Override
    public void lerpMotion(double x, double y, double z) {
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_FROM.equals(key) || DATA_DIR.equals(key) || DATA_TO.equals(key)
                || DATA_BURNOUT.equals(key)) {
            // The client first builds the entity with default data, so any later change to the
            // launch data discards the dive laid out from the old values.
            topAt = Double.NaN;
        }
    }

    public boolean opened() {
        return entityData.get(DATA_OPEN);
    }

    public boolean big() {
        return getType() == ModEntities.TORNADO_ROCKET.get();
    }

    /** Nozzle offset for this rocket. */
    public double nozzle() {
        return big() ? BIG_NOZZLE : NOZZLE;
    }

    private Vec3 from() {
        return new Vec3(entityData.get(DATA_FROM));
    }

    private Vec3 dir() {
        return new Vec3(entityData.get(DATA_DIR));
    }

    private Vec3 to() {
        return new Vec3(entityData.get(DATA_TO));
    }

    private double burnout() {
        return entityData.get(DATA_BURNOUT);
    }

    /** Solve the burnout speed for a shot: the boost accelerates along dir, then gravity carries it onto the target. */
    static double burnout(Vec3 from, Vec3 dir, Vec3 to) {
        // A near-vertical launch would make the slope below divide by almost zero, so the
        // horizontal share is floored at 0.05.
        double horizontal = Math.max(Math.hypot(dir.x, dir.z), 0.05);
        double tan = dir.y / horizontal;
        // First guess from the flat-range formula: for 1000 blocks of range, sqrt(0.7 × 1000) ≈
        // 26.5 per tick.
        double exitV = Math.sqrt(GRAVITY * Math.max(1, Math.hypot(to.x - from.x, to.z - from.z)));
        // The burnout point moves with the exit speed, because the boost covers (1 + exitV) / 2 ×
        // BURN blocks, so the solve is repeated eight times to settle both together.
        for (int i = 0; i < 8; i++) {
            Vec3 out = from.add(dir.scale((1 + exitV) / 2 * BURN));
            double hflat = Math.max(1, Math.hypot(to.x - out.x, to.z - out.z));
            // Height the arc must lose below the straight launch line to reach the target. It is
            // floored at 5 % of the range so the square root below always gets a positive value,
            // even when the target sits above that line.
            double drop = Math.max(hflat * tan - (to.y - out.y), hflat * 0.05);
            // From the ballistic path y = x·tan − g·x² / (2·v²·h²), solved for v at the target
            // distance.
            exitV = Math.sqrt(GRAVITY * hflat * hflat / (2 * horizontal * horizontal * drop));
        }
        return exitV;
    }

    private Vec3 burntOut() {
        return from().add(dir().scale((1 + burnout()) / 2 * BURN));
    }

    private Vec3 free() {
        // Velocity after burnout: the launch climb kept, the horizontal part turned toward the target.
        Vec3 d = dir();
        Vec3 out = burntOut();
        Vec3 to = to();
        double horizontal = Math.hypot(d.x, d.z);
        double hdx = to.x - out.x, hdz = to.z - out.z;
        double hflat = Math.hypot(hdx, hdz);
        double exit = burnout();
        // If the burnout point is already over the target, the launch heading is kept instead of
        // dividing by a zero distance.
        double tx = hflat > 1.0e-3 ? hdx / hflat : d.x / Math.max(horizontal, 1.0e-3);
        double tz = hflat > 1.0e-3 ? hdz / hflat : d.z / Math.max(horizontal, 1.0e-3);
        return new Vec3(tx * exit * horizontal, exit * d.y, tz * exit * horizontal);
    }

    /** Lays out the dive: finds the apogee of the free arc, then samples a cubic Bézier from there
     *  down to the target, with arrival times from the speed along the descent. */
    private void layDive() {
        Vec3 out = burntOut();
        Vec3 free = free();
        Vec3 to = to();
        // Ticks from burnout to the apogee. It is 0 when the rocket is already sinking at burnout,
        // so the apogee is the burnout point.
        double up = Math.max(0, free.y / GRAVITY);
        Vec3 top = out.add(free.x * up, free.y * up - GRAVITY * up * up / 2, free.z * up);
        double hdx = to.x - top.x, hdz = to.z - top.z;
        double hflat = Math.hypot(hdx, hdz);
        double drop = top.y - to.y;
        // Horizontal speed does not change on the free arc, so this is also the horizontal speed
        // at the apogee.
        topRun = Math.hypot(free.x, free.z);
        divePoints = null;
        diveTimes = null;
        // No dive when the apogee is within a block of the target horizontally, less than a block
        // above it, or past it (the target lies against the direction of travel). An infinite
        // topAt keeps the ballistic branch in use and stops the dive from being laid out again
        // every tick.
        if (hflat < 1 || drop < 1.0 || free.x * hdx + free.z * hdz <= 0) {
            topAt = Double.POSITIVE_INFINITY; // no dive to aim — sail the ballistic arc to ground
            return;
        }
        // Apogee time counted from launch. It equals diveTimes[0], which keeps the ballistic arc
        // and the dive continuous.
        topAt = BURN + up;
        // Control points: level off halfway across, then come down steeply over the target.
        Vec3 p1 = top.add(hdx * 0.5, 0, hdz * 0.5);
        Vec3 p2 = to.add(0, drop * DIVE_TURN, 0);
        divePoints = new Vec3[DIVE_POINTS + 1];
        diveTimes = new double[DIVE_POINTS + 1];
        double at = topAt;
        for (int i = 0; i <= DIVE_POINTS; i++) {
            double s = (double) i / DIVE_POINTS, u = 1 - s;
            Vec3 p = top.scale(u * u * u).add(p1.scale(3 * u * u * s)).add(p2.scale(3 * u * s * s)).add(to.scale(s * s * s));
            // Segment time is its length over the mean of the speeds at its two ends. Speeds stay
            // above zero because a dive is only laid out with horizontal motion toward the target,
            // so the times strictly increase.
            if (i > 0) at += p.distanceTo(divePoints[i - 1]) / ((diving(divePoints[i - 1].y, top.y) + diving(p.y, top.y)) / 2);
            divePoints[i] = p;
            diveTimes[i] = at;
        }
    }

    /** Speed at height y on the way down: the apogee's horizontal run plus what the fall from the top adds. */
    private double diving(double y, double top) {
        return Math.sqrt(topRun * topRun + 2 * GRAVITY * Math.max(0, top - y));
    }

    /** Position t ticks after launch: accelerating along the launch direction during the burn, then
     *  the free arc up to the apogee, then the dive curve, continuing straight on past its end. */
    private Vec3 at(double t) {
        // Speed rises linearly from 1 to the burnout speed. At t = BURN this gives BURN × (1 +
        // burnout) / 2, the same point burntOut() returns.
        if (t <= BURN)
            return from().add(dir().scale(1 * t + (burnout() - 1) * t * t / (2 * BURN)));
        if (topAt != topAt) layDive(); // dive not laid out yet
        if (divePoints == null || t <= topAt) {
            double leaving = t - BURN;
            return burntOut().add(free().scale(leaving)).add(0, -GRAVITY * leaving * leaving / 2, 0);
        }
        // Past the last sample the rocket keeps going along the final tangent at the speed it has
        // there, until it hits a block or drops LOST_BELOW under the target.
        if (t >= diveTimes[DIVE_POINTS]) {
            Vec3 tip = divePoints[DIVE_POINTS];
            Vec3 tangent = tip.subtract(divePoints[DIVE_POINTS - 1]).normalize();
            return tip.add(tangent.scale(diving(tip.y, divePoints[0].y) * (t - diveTimes[DIVE_POINTS])));
        }
        // Here topAt < t < the last time, so the search always stops within the array.
        int i = 1;
        while (diveTimes[i] < t) i++;
        return divePoints[i - 1].lerp(divePoints[i], (t - diveTimes[i - 1]) / (diveTimes[i] - diveTimes[i - 1]));
    }

    /** Velocity at the same instants: exact during the burn and the free arc, a one-tick central
     *  difference along the dive. */
    private Vec3 velocity(double t) {
        if (t <= BURN)
            return dir().scale(1 + (burnout() - 1) * t / BURN);
        if (topAt != topAt) layDive(); // dive not laid out yet
        if (divePoints == null || t <= topAt)
            return free().add(0, -GRAVITY * (t - BURN), 0);
        // The dive is sampled points, not a formula, so the velocity is taken as the position
        // change over the tick centred on t.
        return at(t + 0.5).subtract(at(t - 0.5));
    }

    public boolean burning() {
        return flown < BURN + BURN_OUT;
    }

    /** Motor throttle: full during the burn, then eased from 1 to 0 over BURN_OUT ticks. */
    public float thrust(float partialTick) {
        // Thrust depends only on flown, so server and client agree without syncing it.
        float f = flown + partialTick - BURN;
        if (f <= 0) return 1;
        float t = net.minecraft.util.Mth.clamp(1f - f / BURN_OUT, 0, 1);
        // Smoothstep: 10 ticks after the burn t = 0.5, so the throttle is 0.5. It reaches 0 at
        // BURN + BURN_OUT = 44 ticks, the same point where burning() turns false.
        return t * t * (3 - 2 * t);
    }

    private void face(Vec3 d) {
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        setYRot((float) (net.minecraft.util.Mth.atan2(-d.x, d.z) * (180.0F / (float) Math.PI)));
        setXRot((float) (-net.minecraft.util.Mth.atan2(d.y, h) * (180.0F / (float) Math.PI)));
    }

    /** Nose direction from the current rotation. */
    public Vec3 forward() {
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    @Override
    public void tick() {
        super.tick();
        if (opened()) {
            if (!level().isClientSide) tickBomblets();
            return;
        }
        int fired = entityData.get(DATA_FIRED);
        int due = (int) level().getGameTime() - fired;
        // Catch up to the game clock when it has run ahead of the flight: the server jumps on any
        // gap, the client only on gaps of more than two ticks.
        boolean jumped = fired != NOT_FIRED
                && (level().isClientSide ? Math.abs(due - (flown + 1)) > 2 : due > flown + 1);
        // Flight time is counted from the synced launch tick rather than only by local ticks. A
        // missed tick, or a wait for a chunk, is made up by jumping straight to the due time,
        // capped at LONGEST_FLIGHT.
        int t = jumped ? net.minecraft.util.Mth.clamp(due, 1, LONGEST_FLIGHT) : flown + 1;
        Vec3 was = position();
        Vec3 next = at(t);
        Vec3 v = velocity(t);
        // Never step into a chunk that isn't loaded yet: keep the forced chunks moving and wait.
        if (!level().isClientSide && !level().hasChunkAt(net.minecraft.core.BlockPos.containing(next))) {
            // flown stays unchanged while waiting, so once the chunk is loaded the next tick sees
            // the gap and jumps ahead.
            if (chunks == null) chunks = new MunitionChunkLoader(this);
            chunks.update((ServerLevel) level());
            return;
        }
        flown = t;
        // After a jump the position difference would span several ticks, so the exact velocity is
        // used instead.
        setDeltaMovement(jumped ? v : next.subtract(was));
        face(v);
        if (level().isClientSide) {
            setPos(next.x, next.y, next.z);
            // Old position set equal to the new one, so the renderer draws no streak across the
            // jump.
            if (jumped) { setOldPosAndRot(); return; } // snap without interpolating
            if (burning()) {
                // Motor flame and smoke trail at the nozzle.
                Vec3 tip = forward().scale(NOZZLE - nozzle());
                // The offset is zero for the standard rocket. For the TORNADO it moves the effects
                // 1.8 blocks aft, and the smoke source sits 2.0 or 3.8 blocks back.
                ClientHooks.rocketMotor(level(), was.add(tip), next.add(tip), forward(), flown, thrust(0f));
                ClientHooks.motorSmoke(this, 0, MOTOR_BACK + nozzle() - NOZZLE,
                        big() ? 3.2 : 2.5, thrust(0f), big() ? 1.9 : 1.6);
            }
            return;
        }
        ServerLevel server = (ServerLevel) level();
        if (chunks == null) chunks = new MunitionChunkLoader(this);
        chunks.update(server);
        // No block collision in the first ticks, so the rocket clears its own launcher.
        if (flown > 3) {
            var hit = level().clip(new net.minecraft.world.level.ClipContext(was, next,
                    net.minecraft.world.level.ClipContext.Block.COLLIDER,
                    net.minecraft.world.level.ClipContext.Fluid.NONE, this));
            if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                arrive(hit.getLocation());
                return;
            }
        }
        setPos(next.x, next.y, next.z);
        boolean descending = v.y < 0;
        // A cluster round opens on the way down once it is within burst height above the target's
        // level. It opens even before any block collision.
        if (ammo == HimarsEntity.Ammo.CLUSTER && descending
                && next.y - to().y <= (big() ? BIG_BURST_HEIGHT : BURST_HEIGHT)) {
            open(next);
        } else if ((descending && next.y < to().y - LOST_BELOW) || flown >= LONGEST_FLIGHT) {
            // Fell well past the target height, or flew too long: end the flight here.
            arrive(next);
        }
    }

    private static final int LONGEST_FLIGHT = 6000;
    private static final float TOP_HIT = 45f;              // strike on a vehicle a bomblet lands on

    /** Ends the flight: a cluster round opens, an HE round explodes. */
    private void arrive(Vec3 at) {
        if (ammo == HimarsEntity.Ammo.CLUSTER) open(at);
        else { blast(at, big() ? BIG_HE_POWER : HE_POWER); finish(); }
    }

    private void open(Vec3 at) {
        entityData.set(DATA_OPEN, true);
        setPos(at.x, at.y, at.z);
        level().broadcastEntityEvent(this, EVENT_BURST);
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, at.x, at.y, at.z, DistantSoundPayload.HEARING_RANGE,
                DistantSoundPayload.explosion(this, at.x, at.y, at.z, 2f));
        RandomSource rng = random;
        Vec3 center = to();
        int count = big() ? BIG_BOMBLETS : BOMBLETS;
        double spread = big() ? BIG_SPREAD : SPREAD;
        for (int i = 0; i < count; i++) {
            double a = rng.nextDouble() * Math.PI * 2;
            double r = Math.sqrt(rng.nextDouble()) * spread; // uniform over the disc, not bunched at the center
            // The y value is not used. The landing height is read from the heightmap when the
            // bomblet comes down.
            bomblets.add(new Vec3(center.x + Math.cos(a) * r, 0, center.z + Math.sin(a) * r));
            // Lands 10 to 34 ticks after opening, since nextInt(25) returns 0 to 24.
            bombletAt.add(tickCount + FALL_MIN + rng.nextInt(FALL_MORE));
        }
    }

    /** The highest vehicle, hull part or Su-24M standing over the ground in this column, if any. */
    @Nullable
    private Entity roofUnder(double x, double z, int ground) {
        Entity top = null;
        // A 0.3-block-wide column from the ground up to 24 blocks. The highest box top wins, so a
        // bomblet strikes the uppermost hull.
        for (Entity e : level().getEntities(this,
                new net.minecraft.world.phys.AABB(x - 0.15, ground, z - 0.15, x + 0.15, ground + 24, z + 0.15),
                p -> p instanceof GroundVehicle || p instanceof HullPart || p instanceof Su24mEntity)) {
            if (top == null || e.getBoundingBox().maxY > top.getBoundingBox().maxY) top = e;
        }
        return top;
    }

    private void tickBomblets() {
        // Walks backwards so that removing index i leaves the unvisited indices in place. Both
        // parallel lists are always removed at the same index.
        for (int i = bomblets.size() - 1; i >= 0; i--) {
            if (tickCount < bombletAt.get(i)) continue;
            net.minecraft.world.phys.Vec3 b = bomblets.get(i);
            int ground = level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    net.minecraft.util.Mth.floor(b.x), net.minecraft.util.Mth.floor(b.z));
            net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(b.x, ground + 0.2, b.z);
            Entity roof = roofUnder(b.x, b.z, ground);
            if (roof != null) {
                // Landed on a vehicle: burst on its top and strike it.
                at = new net.minecraft.world.phys.Vec3(b.x, roof.getBoundingBox().maxY + 0.1, b.z);
                Fragments.strike((ServerLevel) level(), this, owner == null ? null
                                : ((ServerLevel) level()).getPlayerByUUID(owner),
                        roof, TOP_HIT);
            }
            blast(at, BOMBLET_POWER);
            bomblets.remove(i);
            bombletAt.remove(i);
        }
        // The opened rocket stays alive only to drop its bomblets and is discarded once the last
        // one lands.
        if (bomblets.isEmpty()) finish();
    }

    private void blast(net.minecraft.world.phys.Vec3 at, float power) {
        ServerLevel level = (ServerLevel) level();
        level.explode(this, null, WARHEAD, at.x, at.y, at.z, power, false,
                Level.ExplosionInteraction.TNT, ModParticles.FLASH.get(), ModParticles.FLASH.get(), ModSounds.SILENT);
        WarheadBlast.crater(level, at, power);
        // Warhead-sized blasts throw warhead fragments, the rest bomblet fragments.
        Fragments.burst(level, this, owner == null ? null : level.getPlayerByUUID(owner), at,
                power >= HE_POWER ? Fragments.Kind.WARHEAD : Fragments.Kind.BOMBLET);
        // Blast wave and follow-up destruction only for the bigger blasts.
        if (power >= 4f) { BlastWave.blast(level, at, power); Destruction.after(level, at, power); }
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, DistantSoundPayload.HEARING_RANGE,
                DistantSoundPayload.rocketBlast(at.x, at.y, at.z, power));
        FallMarkPayload.send(level, at.x, at.y, at.z);
    }

    private void finish() {
        // Guards against more than one discard.
        if (done) return;
        done = true;
        discard();
    }

    @Override
    public void refreshChunks(ServerLevel level) {
        if (chunks == null) chunks = new MunitionChunkLoader(this);
        chunks.refresh(level);
    }

    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        if (level().isClientSide) ClientHooks.roundAdded(this);
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        if (level() instanceof ServerLevel server) {
            // Releases the flight chunks and the impact-area chunk however the rocket leaves the
            // level.
            if (chunks != null) chunks.releaseAll(server);
            if (targetChunk != Long.MIN_VALUE) MunitionChunkLoader.letGo(server, getUUID(), targetChunk, true);
        }
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_BURST) ClientHooks.clusterOpen(level(), position());
        else super.handleEntityEvent(id);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn out to 512 blocks.
        return distance < 512 * 512;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {

    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {

    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Each rocket model has its own animation names.
        String model = big() ? "tornado_rocket" : "himars_rocket";
        // Fins play the launch animation once and then hold the last frame, while the spin loops.
        RawAnimation open = RawAnimation.begin().thenPlayAndHold("animation." + model + ".launch");
        RawAnimation spin = RawAnimation.begin().thenLoop("animation." + model + ".fly");
        controllers.add(new AnimationController<>(this, "fins", 0,
                state -> state.setAndContinue(open)));
        controllers.add(new AnimationController<>(this, "spin", 0,
                state -> state.setAndContinue(spin)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
