package com.vallanor.entity;

import com.vallanor.client.ClientHooks;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A vehicle on the ground: a hull that rides its {@link Suspension}, driven by whoever sits at the
 * controls or by an autopilot order. Hull parts laid along it make it solid and hittable from any
 * side; its own box keeps mobs and walls out of the hull. Wheeled and tracked vehicles say how they
 * turn and what their running gear shows.
 */
public abstract class GroundVehicle extends Entity implements Nettable, Markable, LightSource {

    /**
     * The hull: how far it reaches ahead of and behind its centre, half its width, its height, how
     * many parts lie along it and the top of what stands on it; then how it drives: top speed ahead
     * and astern, acceleration and braking per tick, the share of its speed it keeps coasting, the
     * rolling loss per tick, and the steepest slope in degrees it still pulls up.
     */
    public record Body(double front, double rear, double halfWidth, float height, int parts, double roof,
                       double maxForward, double maxReverse, double accel, double brake,
                       double drag, double rolling, double climb) {
    }

    /** A box on the hull, clicked to take {@code seat}. */
    public record SeatSpot(int seat, AABB box) {
    }

    /** Where a rider is drawn: the hip on the hull, how far the rider faces off the hull's heading, and the size. */
    public record SeenSeat(Vec3 hip, float turn, float scale) {
        public SeenSeat(Vec3 hip, float turn) {
            this(hip, turn, 1.0F);
        }
    }

    /** Lamps for a vehicle that has none. */
    public static final Vec3[] NO_LAMPS = new Vec3[0];
    private static final SeatSpot[] NO_SEATS = new SeatSpot[0];

    /** Lights every vehicle's lamps, for the debug scenes. */
    public static boolean previewLights;

    /** Entity id of the driver, -1 for none. */
    protected static final EntityDataAccessor<Integer> DATA_DRIVER = SynchedEntityData.defineId(
            GroundVehicle.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_NET = SynchedEntityData.defineId(
            GroundVehicle.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_WRECK = SynchedEntityData.defineId(
            GroundVehicle.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<CompoundTag> DATA_MARKINGS = SynchedEntityData.defineId(
            GroundVehicle.class, EntityDataSerializers.COMPOUND_TAG);

    /** Obstacles up to this height over the hull's floor are climbed, not run into. */
    private static final double CLIMB = 1.05;
    /** How much the hull's box is shrunk so that touching a wall is not running into it. */
    private static final double SKIN = 0.01;
    /** Steps a hull turning against a wall backs off by, trying each in turn. */
    private static final double[] BACK_OFF = {0.05, 0.1, 0.2, 0.35};
    /** Reach of a click on a seat. */
    private static final double SEAT_REACH = 6.0;
    /** Share of a fragment's blow an armoured hull takes. */
    private static final float ARMOURED_SHARE = 0.1F;
    /** Cosine of the roll past which a rolling hull is going over, off its wheels. */
    private static final double OVER_COS = Math.cos(Math.toRadians(60));
    /** Roll past which the hull lies on its side and its parts are laid out that way. */
    private static final double SIDEWAYS = Math.sin(Math.toRadians(45));

    public final Body body;
    public final Suspension suspension;

    private final HullPart<GroundVehicle>[] parts;
    private final int bodyParts;
    private boolean partsOnSide;

    /** Speed along the heading, blocks per tick, on the side that drives the hull. */
    protected double speed;
    /** The autopilot's order: throttle and turn, each -1..1, left positive. */
    private float throttleOrder, turnOrder;
    /** This tick's controls on the driving side. */
    private float throttleIn;
    private boolean braking, pulling;

    /** Hull pitch and roll in degrees, for drawing. */
    public float pitch, pitchO;
    public float roll, rollO;

    /** Distance along the heading moved this tick and the one before. */
    private double seen, seenO;

    /** The engine note a client keeps running for this hull. */
    @Nullable
    public Object clientEngineSound;

    private int wreckAge;
    private int netOff;
    private Markings markings = Markings.EMPTY;

    private int lerpSteps;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;

    protected GroundVehicle(EntityType<? extends GroundVehicle> type, Level level, Body body,
                            Suspension.Contact[] contacts, boolean rolls, double massHeight) {
        this(type, level, body, contacts, rolls, massHeight, 0);
    }

    /** With {@code extraParts} more hull parts, laid out by {@link #placeExtraParts}. */
    protected GroundVehicle(EntityType<? extends GroundVehicle> type, Level level, Body body,
                            Suspension.Contact[] contacts, boolean rolls, double massHeight, int extraParts) {
        super(type, level);
        this.body = body;
        this.suspension = new Suspension(rolls ? withEdges(contacts, body) : contacts,
                body.front() + body.rear(), 2 * body.halfWidth(), body.height(), rolls, massHeight);
        this.bodyParts = Math.max(1, body.parts());
        parts = new HullPart[bodyParts + extraParts];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new HullPart<>(this, i < bodyParts ? along(i) : 0, 0, across(), body.height());
        }
        placeExtraParts(parts, bodyParts);
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
    }

    /** A rolling hull also bears on its edges once it lies over: its eight corners. */
    private static Suspension.Contact[] withEdges(Suspension.Contact[] contacts, Body body) {
        Suspension.Contact[] all = Arrays.copyOf(contacts, contacts.length + 8);
        int n = contacts.length;
        for (double forward : new double[] {body.front(), -body.rear()}) {
            for (double right : new double[] {-body.halfWidth(), body.halfWidth()}) {
                for (double lift : new double[] {0, body.height()}) {
                    all[n++] = Suspension.Contact.edge(right, forward, lift);
                }
            }
        }
        return all;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_DRIVER, -1);
        builder.define(DATA_NET, false);
        builder.define(DATA_WRECK, false);
        builder.define(DATA_MARKINGS, new CompoundTag());
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_MARKINGS.equals(key)) {
            markings = Markings.load(entityData.get(DATA_MARKINGS));
        }
        if (DATA_NET.equals(key) && level().isClientSide && !netted()) {
            netOff = CamoNet.REMOVE_TICKS;
        }
    }

    // ------------------------------------------------------------------ tick

    @Override
    public void tick() {
        super.tick();
        if (isWreck()) wreckAge++;
        if (netOff > 0) netOff--;

        boolean local = isControlledByLocalInstance();
        double accel = 0, lateral = 0;
        if (local) {
            lerpSteps = 0;
            double was = speed;
            float turned = drive();
            accel = speed - was;
            lateral = speed * turned * Mth.DEG_TO_RAD;
        } else {
            follow();
        }

        suspension.tick(this, accel, lateral, local);
        if (local) {
            if (suspension.rolls && suspension.rests()
                    && (suspension.overhang() != null || Math.cos(suspension.roll) < OVER_COS)) tipOver();
            // The driving side carries the hull at the suspension's height.
            setPos(getX(), suspension.heave, getZ());
            if (level().isClientSide) syncPacketPositionCodec(getX(), getY(), getZ());
        }
        setOnGround(suspension.rests());
        pitchO = pitch;
        rollO = roll;
        pitch = (float) Math.toDegrees(suspension.pitch);
        roll = (float) Math.toDegrees(suspension.roll);

        float yaw = getYRot() * Mth.DEG_TO_RAD;
        seenO = seen;
        seen = (getX() - xo) * -Mth.sin(yaw) + (getZ() - zo) * Mth.cos(yaw);
        if (!local) {
            // What the hull is seen doing stands for the controls nobody here holds.
            braking = Math.abs(seenO) - Math.abs(seen) > 2 * body.rolling() + 0.002;
            pulling = Math.abs(seen) - Math.abs(seenO) > 0.001;
            if (!level().isClientSide) report(seen, getYRot() - yRotO);
        }

        settled(local);
        runningGear();
        placeParts();

        if (level().isClientSide) {
            ClientHooks.vehicleTick(this);
        } else {
            if (lying() != 0 && !getPassengers().isEmpty()) ejectPassengers();
            shoulder();
        }
    }

    /** One tick of driving, on the side that simulates the hull. Returns how far it turned. */
    private float drive() {
        Player at = controller();
        float throttle = throttleOrder, steer = turnOrder;
        boolean brake = false;
        if (level().isClientSide) {
            float[] in = at != null ? ClientHooks.driverInput() : new float[3];
            throttle = in[0];
            steer = in[1];
            brake = in[2] > 0;
        }
        if (!(canDrive() && !isWreck() && !netted())) {
            if (level().isClientSide && at != null && (throttle != 0 || steer != 0) && tickCount % 20 == 0) {
                Component why = whyNotDriving();
                if (why != null) at.displayClientMessage(why, true);
            }
            throttle = 0;
            steer = 0;
            brake = true;
        }

        boolean grounded = suspension.grounded();
        // A hull that has lost some of its pull (a flat tyre) gathers way slower and tops out lower.
        double pull = topSpeed();
        double top = body.maxForward() * pull, back = body.maxReverse() * pull;
        boolean against = throttle * speed < 0;
        if (!grounded) {
            // Nothing under the running gear: it keeps its way.
        } else if (brake || against) {
            speed = speed > 0 ? Math.max(0, speed - body.brake()) : Math.min(0, speed + body.brake());
        } else if (throttle > 0 && !tooSteep(1)) {
            speed = speed > top ? Math.max(top, speed * body.drag()) : Math.min(top, speed + body.accel() * pull * throttle);
        } else if (throttle < 0 && !tooSteep(-1)) {
            speed = speed < -back ? Math.min(-back, speed * body.drag()) : Math.max(-back, speed + body.accel() * pull * throttle);
        } else {
            speed *= body.drag();
            speed = Math.abs(speed) <= body.rolling() ? 0 : speed - Math.signum(speed) * body.rolling();
        }
        throttleIn = throttle;
        braking = grounded && (brake || against) && speed != 0;
        pulling = throttle != 0 && !braking;

        float rate = turn(steer, speed, grounded);
        double x = getX(), z = getZ();
        float heading = (getYRot() - rate / 2) * Mth.DEG_TO_RAD;
        float turned = advance(-Mth.sin(heading) * speed, Mth.cos(heading) * speed, -rate);
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double moved = (getX() - x) * -Mth.sin(yaw) + (getZ() - z) * Mth.cos(yaw);
        // Run into something: the way it lost is gone.
        if (Math.abs(moved) < Math.abs(speed) - 1.0e-4) speed = moved;
        report(moved, turned);
        return turned;
    }

    /** Whether the slope ahead (or astern, for {@code way} -1) is too steep to pull up. */
    private boolean tooSteep(int way) {
        return Math.toDegrees(suspension.pitch) * way > body.climb();
    }

    /**
     * Moves the hull by (dx, dz) and turns it by {@code dyaw}, as far as the ground around it allows:
     * a turn into a wall backs off from it, a run into one stops flush against it. Returns the turn
     * made.
     */
    private float advance(double dx, double dz, float dyaw) {
        double x = getX(), z = getZ();
        float yaw = getYRot();
        if (dx == 0 && dz == 0 && dyaw == 0) return 0;
        // Free to go, or already inside something and left to work its way out.
        if (!hullBlocked(x + dx, z + dz, yaw + dyaw) || hullBlocked(x, z, yaw)) {
            place(x + dx, z + dz, yaw + dyaw);
            return dyaw;
        }
        if (dyaw != 0) {
            float a = yaw * Mth.DEG_TO_RAD;
            double fx = -Mth.sin(a), fz = Mth.cos(a);
            for (double back : BACK_OFF) {
                for (int way : new int[] {-1, 1}) {
                    double bx = x + dx + fx * back * way, bz = z + dz + fz * back * way;
                    if (!hullBlocked(bx, bz, yaw + dyaw)) {
                        place(bx, bz, yaw + dyaw);
                        return dyaw;
                    }
                }
            }
        }
        // As far as it goes without turning.
        double free = 0, stuck = 1;
        for (int i = 0; i < 8; i++) {
            double mid = (free + stuck) / 2;
            if (hullBlocked(x + dx * mid, z + dz * mid, yaw)) stuck = mid;
            else free = mid;
        }
        if (free > 0) place(x + dx * free, z + dz * free, yaw);
        return 0;
    }

    /**
     * A hull tipping over an edge or going over turns about its mass, but what it rests on stays
     * put: rolling over that, the hull comes off sideways by the mass' height for each radian.
     */
    private void tipOver() {
        double turned = Mth.wrapDegrees(Math.toDegrees(suspension.roll - suspension.rollO)) * Mth.DEG_TO_RAD;
        if (Math.abs(turned) < 1.0e-4) return;
        double out = -suspension.massHeight * turned;
        float a = getYRot() * Mth.DEG_TO_RAD;
        double x = getX() - Mth.cos(a) * out, z = getZ() - Mth.sin(a) * out;
        if (!hullBlocked(x, z, getYRot())) place(x, z, getYRot());
    }

    private void place(double x, double z, float yaw) {
        setYRot(yaw);
        setPos(x, getY(), z);
    }

    /** Steps toward the position a remote side last heard of. */
    private void follow() {
        if (lerpSteps <= 0) return;
        double f = 1.0 / lerpSteps;
        setPos(getX() + (lerpX - getX()) * f, getY() + (lerpY - getY()) * f, getZ() + (lerpZ - getZ()) * f);
        setYRot(getYRot() + Mth.wrapDegrees(lerpYRot - getYRot()) * (float) f);
        setXRot(getXRot() + (lerpXRot - getXRot()) * (float) f);
        lerpSteps--;
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        lerpSteps = 3;
    }

    /** Pushes living things out of the way of the hull, to whichever side has room. */
    private void shoulder() {
        AABB hull = footprint().inflate(0.5, 0, 0.5);
        for (Entity e : level().getEntities(this, hull, e -> e instanceof LivingEntity && e.isAlive()
                && !e.isPassenger() && !e.isSpectator())) {
            if (e.getY() >= getY() + body.height() || e.getY() + e.getBbHeight() <= getY()) continue;
            Vec3 at = flat(e.position());
            double half = e.getBbWidth() / 2;
            double out = body.halfWidth() + half + 0.05;
            if (Math.abs(at.x) >= body.halfWidth() + half || at.z > body.front() + half || at.z < -body.rear() - half) {
                continue;
            }
            int first = at.x >= 0 ? 1 : -1;
            for (int side : new int[] {first, -first}) {
                Vec3 spot = local(side * out, 0, at.z);
                AABB box = e.getBoundingBox().move(spot.x - e.getX(), 0, spot.z - e.getZ());
                if (level().noCollision(e, box)) {
                    e.setPos(spot.x, e.getY(), spot.z);
                    break;
                }
            }
        }
    }

    /** The box around the hull as it stands. */
    private AABB footprint() {
        double reach = Math.max(Math.max(body.front(), body.rear()), body.halfWidth());
        return new AABB(getX() - reach, getY(), getZ() - reach, getX() + reach, getY() + body.height(), getZ() + reach);
    }

    // ------------------------------------------------------------------ driving

    /** Orders the hull to drive with this throttle and turn (each -1..1, left positive) while nobody drives it. */
    public void autopilot(float throttle, float turn) {
        throttleOrder = Mth.clamp(throttle, -1, 1);
        turnOrder = Mth.clamp(turn, -1, 1);
    }

    /** Stops the hull dead. */
    public void halt() {
        speed = 0;
    }

    /** Speed along the heading, blocks per tick. */
    public double speed() {
        return isControlledByLocalInstance() ? speed : groundSpeed();
    }

    /** How far the hull really went along its heading last tick, on any side. */
    public double groundSpeed() {
        return seen;
    }

    /** Whether the engine is pulling. */
    public boolean pulling() {
        return pulling && !isWreck();
    }

    /** Share of the body's pull it has now: of its top speed and of its acceleration. */
    protected double topSpeed() {
        return 1.0;
    }

    /** Whether the hull will drive now. */
    protected boolean canDrive() {
        return !isWreck() && !netted();
    }

    /** Why the hull won't drive, told to a driver who tries; null to say nothing. */
    @Nullable
    protected Component whyNotDriving() {
        return netted() ? Component.translatable("message.vallanor.vehicle.netted") : null;
    }

    /**
     * How fast the hull turns, in degrees per tick (left positive), for a turn input, a speed along
     * the heading and whether the running gear has ground under it.
     */
    protected abstract float turn(float turn, double speed, boolean grounded);

    /** Tells everyone watching what the hull did: moved along its heading and turned by (degrees). */
    protected abstract void report(double moved, float turned);

    /** Advances what the running gear shows, every tick on every side. */
    protected abstract void runningGear();

    /** Whether the running gear is at rest, with nothing turning it. */
    protected abstract boolean atRest();

    /** Whether the hull is moving, for its animations. */
    protected boolean rolling() {
        return Math.abs(speed()) >= 0.01 || !atRest();
    }

    /** Called each tick once the suspension has moved; {@code local} on the side that drives. */
    protected void settled(boolean local) {
    }

    /** 0 standing on its running gear, -1 or 1 on its left or right side, 2 on its roof. */
    protected int lying() {
        return 0;
    }

    /** Whether the hull has room where it stands. */
    public boolean fitsHere() {
        return !blocked(getX(), getY() + SKIN, getY() + body.height(), getZ(), getYRot());
    }

    /** Whether the hull, standing at (x, z) with this yaw, would run into blocks above what it climbs. */
    public boolean hullBlocked(double x, double z, float yaw) {
        return blocked(x, getY() + CLIMB, getY() + body.height(), z, yaw);
    }

    private boolean blocked(double x, double bottom, double top, double z, float yaw) {
        float a = yaw * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(a), fz = Mth.cos(a);
        double hl = (body.front() + body.rear()) / 2 - SKIN, hw = body.halfWidth() - SKIN;
        double mid = (body.front() - body.rear()) / 2;
        double cx = x + fx * mid, cz = z + fz * mid;
        double ex = Math.abs(fx) * hl + Math.abs(fz) * hw, ez = Math.abs(fz) * hl + Math.abs(fx) * hw;
        if (top <= bottom) return false;
        BlockPos from = BlockPos.containing(cx - ex, bottom, cz - ez);
        BlockPos to = BlockPos.containing(cx + ex, top, cz + ez);
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            VoxelShape shape = level().getBlockState(pos).getCollisionShape(level(), pos);
            if (shape.isEmpty()) continue;
            for (AABB box : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
                if (box.maxY <= bottom || box.minY >= top) continue;
                double bx = (box.minX + box.maxX) / 2 - cx, bz = (box.minZ + box.maxZ) / 2 - cz;
                double hx = (box.maxX - box.minX) / 2, hz = (box.maxZ - box.minZ) / 2;
                if (Math.abs(bx) >= ex + hx || Math.abs(bz) >= ez + hz) continue;
                if (Math.abs(bx * fx + bz * fz) >= hl + Math.abs(fx) * hx + Math.abs(fz) * hz) continue;
                if (Math.abs(bz * fx - bx * fz) >= hw + Math.abs(fz) * hx + Math.abs(fx) * hz) continue;
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ crew

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        return isWreck() ? null : controller();
    }

    /** The player in the seat whose rider id {@code seat} holds, if they are aboard. */
    @Nullable
    protected Player seated(EntityDataAccessor<Integer> seat) {
        int id = entityData.get(seat);
        if (id < 0) return null;
        for (Entity rider : getPassengers()) {
            if (rider.getId() == id && rider instanceof Player p) return p;
        }
        return null;
    }

    /** The player at the wheel or the levers. */
    @Nullable
    public Player driver() {
        return seated(DATA_DRIVER);
    }

    /** Who drives when nobody sits at the wheel; nobody by default. */
    @Nullable
    protected Player standInDriver() {
        return null;
    }

    /** Who drives the hull now: the driver, else the stand-in. */
    @Nullable
    public Player controller() {
        Player driver = driver();
        return driver != null ? driver : standInDriver();
    }

    /** Whether a seat is free. */
    protected boolean seatFree(int seat) {
        return true;
    }

    /** The boxes clicked to take each seat, on the hull. */
    protected SeatSpot[] seatSpots() {
        return NO_SEATS;
    }

    /** The free seat whose box the player's look meets first, or -1. */
    protected int clickedSeat(Player player) {
        Vec3 eye = player.getEyePosition();
        Vec3 from = toHull(eye), to = toHull(eye.add(player.getViewVector(1.0F).scale(SEAT_REACH)));
        int seat = -1;
        double best = Double.MAX_VALUE;
        for (SeatSpot spot : seatSpots()) {
            double at = hit(spot.box(), from, to);
            if (at < best && seatFree(spot.seat())) {
                best = at;
                seat = spot.seat();
            }
        }
        return seat;
    }

    /** Where a rider is drawn; null when the rider sits inside, out of sight. */
    @Nullable
    public SeenSeat seenSeat(Entity rider) {
        return null;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        return !isWreck() && lying() == 0 && super.canAddPassenger(passenger);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        if (!level().isClientSide && entityData.get(DATA_DRIVER) == passenger.getId()) {
            entityData.set(DATA_DRIVER, -1);
        }
    }

    // ------------------------------------------------------------------ geometry

    /** A point on the hull (right, up, forward), as an offset from the hull's position, tilted with it. */
    public Vec3 onHull(double right, double up, double forward) {
        double lift = suspension.rolls ? suspension.massHeight : 0;
        double r = suspension.roll, p = suspension.pitch;
        // Roll about the long axis, at the mass' height when the hull rolls over.
        double x1 = right * Math.cos(r) - (up - lift) * Math.sin(r);
        double y1 = right * Math.sin(r) + (up - lift) * Math.cos(r) + lift;
        // Pitch about the cross axis.
        double f2 = forward * Math.cos(p) - y1 * Math.sin(p);
        double y2 = forward * Math.sin(p) + y1 * Math.cos(p);
        float a = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(a), fz = Mth.cos(a);
        return new Vec3(-fz * x1 + fx * f2, y2 + heave() - getY(), fx * x1 + fz * f2);
    }

    /** Height of the hull's floor as the suspension carries it; the position's until it has started. */
    private double heave() {
        return suspension.started() ? suspension.heave : getY();
    }

    /** A point on the hull, in the world. */
    public Vec3 onHullPoint(double right, double up, double forward) {
        return position().add(onHull(right, up, forward));
    }

    /** A point off the hull's position turned with its heading only, in the world. */
    public Vec3 local(double right, double up, double forward) {
        float a = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(a), fz = Mth.cos(a);
        return new Vec3(getX() - fz * right + fx * forward, getY() + up, getZ() + fx * right + fz * forward);
    }

    /** A world point in the level hull's frame (right, up, forward). */
    private Vec3 flat(Vec3 at) {
        float a = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(a), fz = Mth.cos(a);
        double dx = at.x - getX(), dz = at.z - getZ();
        return new Vec3(-fz * dx + fx * dz, at.y - getY(), fx * dx + fz * dz);
    }

    /** A world point in the hull's frame (right, up, forward): the inverse of {@link #onHullPoint}. */
    public Vec3 toHull(Vec3 at) {
        double lift = suspension.rolls ? suspension.massHeight : 0;
        return unturn(at.x - getX(), at.y - heave(), at.z - getZ(), lift);
    }

    /** Turns a world offset back into the hull's frame, about a roll axis {@code lift} up. */
    private Vec3 unturn(double dx, double dy, double dz, double lift) {
        float a = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(a), fz = Mth.cos(a);
        double x1 = -fz * dx + fx * dz, f2 = fx * dx + fz * dz;
        double r = suspension.roll, p = suspension.pitch;
        double forward = f2 * Math.cos(p) + dy * Math.sin(p);
        double y1 = dy * Math.cos(p) - f2 * Math.sin(p) - lift;
        double right = x1 * Math.cos(r) + y1 * Math.sin(r);
        double up = y1 * Math.cos(r) - x1 * Math.sin(r) + lift;
        return new Vec3(right, up, forward);
    }

    /**
     * How far along the line from {@code from} to {@code to} it first meets the box, 0 from inside it,
     * {@link Double#MAX_VALUE} if it misses.
     */
    protected static double hit(AABB box, Vec3 from, Vec3 to) {
        if (box.contains(from)) return 0.0;
        return box.clip(from, to).map(p -> p.distanceTo(from)).orElse(Double.MAX_VALUE);
    }

    /**
     * A world bearing and elevation (degrees) as laid on the tilted hull: the turret's turn off the
     * hull's heading and the gun's elevation over the hull's deck.
     */
    public float[] laidOnHull(float bearing, float elevation) {
        Vec3 d = Vec3.directionFromRotation(-elevation, bearing);
        Vec3 h = unturn(d.x, d.y, d.z, 0);
        return new float[] {(float) Math.toDegrees(Math.atan2(h.x, h.z)),
                (float) Math.toDegrees(Math.atan2(h.y, Math.sqrt(h.x * h.x + h.z * h.z)))};
    }

    /** How far the drawn hull rides over or under the entity's position. */
    public float heaveOffset(float partialTick) {
        if (!suspension.started()) return 0;
        return (float) (Mth.lerp(partialTick, suspension.heaveO, suspension.heave) - Mth.lerp(partialTick, yo, getY()));
    }

    /** The turret's turn off the hull's heading, as drawn; 0 for a hull without one. */
    public float turretShown(float partialTick) {
        return 0;
    }

    // ------------------------------------------------------------------ parts

    /** Forward offset of body part {@code i}: spread from tail to nose, the end parts flush with them. */
    private double along(int i) {
        double half = across() / 2;
        double first = -body.rear() + half, last = body.front() - half;
        return bodyParts == 1 ? (first + last) / 2 : first + (last - first) * i / (bodyParts - 1);
    }

    /** Width of a body part: the hull's, unless the hull is shorter than it is wide. */
    private float across() {
        return (float) Math.min(2 * body.halfWidth(), body.front() + body.rear());
    }

    /** Lays out the extra hull parts from index {@code from} on; none by default. */
    protected void placeExtraParts(HullPart<GroundVehicle>[] parts, int from) {
    }

    private void placeParts() {
        boolean onSide = Math.abs(Math.sin(suspension.roll)) > SIDEWAYS;
        if (onSide != partsOnSide) {
            partsOnSide = onSide;
            // Lying on its side the hull is as wide as it was tall, and as tall as it was wide.
            for (int i = 0; i < bodyParts; i++) {
                parts[i].place(along(i), 0, 0, onSide ? body.height() : across(),
                        onSide ? across() : body.height());
            }
        }
        for (int i = 0; i < bodyParts; i++) {
            set(parts[i], body.height() / 2.0);
        }
        placeExtraParts(parts, bodyParts);
        for (int i = bodyParts; i < parts.length; i++) {
            set(parts[i], parts[i].getBbHeight() / 2.0);
        }
    }

    /** Puts a part where its middle, {@code half} over its foot on the hull, is now. */
    private void set(HullPart<GroundVehicle> part, double half) {
        Vec3 c = onHullPoint(part.right, part.up + half, part.forward);
        part.setOldPosAndRot();
        part.setPos(c.x, c.y - part.getBbHeight() / 2, c.z);
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].setId(id + i + 1);
            }
        }
    }

    /** Lying over, only the parts stand in the way, not the box in the middle. */
    @Override
    public boolean canBeCollidedWith() {
        return lying() == 0 && !isRemoved();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        double reach = Math.max(Math.max(body.front(), body.rear()), body.halfWidth());
        return getBoundingBox().inflate(reach, Math.max(body.roof(), body.height()), reach);
    }

    // ------------------------------------------------------------------ wreck

    /** Whether the hull has been knocked out. */
    public boolean isWreck() {
        return entityData.get(DATA_WRECK);
    }

    /** Turns the hull into a wreck; it stops where it is. */
    protected void markWrecked() {
        entityData.set(DATA_WRECK, true);
        wreckAge = 0;
        halt();
        autopilot(0, 0);
    }

    /** Ticks since it was knocked out. */
    public int wreckAge() {
        return wreckAge;
    }

    /** What is left of the hull, 1 intact. */
    public float integrity() {
        return 1.0F;
    }

    /** Whether the hull is armoured against fragments. */
    protected boolean armoured() {
        return false;
    }

    /** Share of a fragment's full blow the hull takes. */
    public float fragmentShare() {
        return armoured() ? ARMOURED_SHARE : 1.0F;
    }

    // ------------------------------------------------------------------ looks

    /** Headlamps on the hull (right, up, forward). */
    public Vec3[] headlamps() {
        return NO_LAMPS;
    }

    /** Tail lamps on the hull. */
    public Vec3[] taillamps() {
        return NO_LAMPS;
    }

    /** The exhaust pipe's mouth on the hull, or null for none. */
    @Nullable
    public Vec3 exhaust() {
        return null;
    }

    /** The way the exhaust points, in the hull's frame. */
    public Vec3 exhaustDirection() {
        return new Vec3(0, 1, 0);
    }

    /** Pitch of the engine note against the common one. */
    public float engineTone() {
        return 1.0F;
    }

    /** Headlamps are on while someone drives at night. */
    public boolean lightsOn() {
        if (isWreck()) return false;
        if (previewLights) return true;
        long time = level().getDayTime() % 24000L;
        return controller() != null && time > 12800L && time < 23200L;
    }

    public boolean braking() {
        return braking && !isWreck() && (controller() != null || previewLights);
    }

    public boolean reversing() {
        return !isWreck() && (speed() < -0.01 || isControlledByLocalInstance() && throttleIn < 0 && speed <= 0
                && controller() != null);
    }

    /** The dashboard is lit while someone drives. */
    public boolean dashLit() {
        return !isWreck() && (controller() != null || previewLights);
    }

    public boolean searchlightOn() {
        return false;
    }

    @Override
    public void lights(LightSource.Sink sink) {
        if (lightsOn()) {
            for (Vec3 lamp : headlamps()) sink.add(onHullPoint(lamp.x, lamp.y, lamp.z), 12);
        }
        if (braking()) {
            for (Vec3 lamp : taillamps()) sink.add(onHullPoint(lamp.x, lamp.y, lamp.z), 5);
        }
    }

    // ------------------------------------------------------------------ net & markings

    @Override
    public boolean netted() {
        return entityData.get(DATA_NET);
    }

    @Override
    public void setNetted(boolean netted) {
        entityData.set(DATA_NET, netted);
    }

    @Override
    public boolean netComingOff() {
        return netOff > 0;
    }

    @Override
    public Markings markings() {
        return markings;
    }

    @Override
    public void setMarkings(Markings markings) {
        this.markings = markings;
        entityData.set(DATA_MARKINGS, markings.save());
    }

    @Override
    public boolean takesMarkings() {
        return !isWreck();
    }

    /** The vehicle's item, carrying its markings. */
    protected ItemStack withMarkings(ItemStack stack) {
        return markings.onto(stack);
    }

    // ------------------------------------------------------------------ nbt

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("CamoNet", netted());
        if (!markings.isEmpty()) tag.put("Markings", markings.save());
        if (isWreck()) tag.putInt("WreckAge", wreckAge);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        entityData.set(DATA_NET, tag.getBoolean("CamoNet"));
        setMarkings(Markings.load(tag.getCompound("Markings")));
        if (tag.contains("WreckAge")) {
            entityData.set(DATA_WRECK, true);
            wreckAge = tag.getInt("WreckAge");
        }
    }
}
