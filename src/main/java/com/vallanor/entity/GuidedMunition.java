package com.vallanor.entity;

import com.vallanor.network.DistantSoundPayload;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A self-propelled guided munition that flies a route to a target and detonates.
 *
 * <p>The body carries {@link MunitionPart} shells, one per {@link PartDef}: the fuselage and two
 * wings. Each can be shot; a wing stops being a target once it comes off, and losing a wing sends
 * the munition falling.
 */
public abstract class GuidedMunition extends Entity implements GeoEntity, LightSource {
    /** What the munition is doing; synced to clients. */
    public enum State {
        /** Not launched: on the ground or carried. */
        IDLE,
        /** Boost climb after leaving the rail or the runway. */
        LAUNCH,
        /** Level flight along the route toward the target. */
        CRUISE,
        /** Final descent onto the aimed point. */
        DIVE,
        /** Out of control and falling. */
        FALLING,
        /** Exploded; lingers briefly for the effects. */
        DETONATED,
        /** Circling the target until re-routed or {@link #loiterTicks()} runs out. */
        LOITER,
        /** Rolling down a runway. */
        TAKEOFF,
        /** Released from a carrier and falling before guided flight begins. */
        DROP
    }

    public enum PartKind { BODY, WING_RIGHT, WING_LEFT }

    /** One hit-box shell, placed in body-local blocks. */
    public record PartDef(String name, PartKind kind, float width, float height, double right, double up,
            double forward) {}

    /**
     * Speeds are blocks per tick. turnRate is the share of heading error closed per tick at speed
     * 1. launchClimb is the vertical part added to a flat unit heading. centerY is the body
     * centre's height above the entity position. lingerTicks is how long DETONATED lasts before
     * removal.
     */
    public record Spec(double cruiseSpeed, double diveSpeed, double turnRate, int launchTicks, double launchClimb,
            double cruiseHeight, double diveSlope, float explosionPower, float bodyHealth, float wingHealth,
            double centerY, int lingerTicks) {}

    /**
     * State, and WingState below, travel as their ordinal in a byte and are saved the same way.
     * Reordering an enum changes what synced and saved values mean.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
        SynchedEntityData.defineId(GuidedMunition.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_WING_RIGHT =
        SynchedEntityData.defineId(GuidedMunition.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_WING_LEFT =
        SynchedEntityData.defineId(GuidedMunition.class, EntityDataSerializers.BYTE);
    /** Bank angle (degrees) so every client banks the same way the server flies it. */
    private static final EntityDataAccessor<Float> DATA_ROLL =
        SynchedEntityData.defineId(GuidedMunition.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_SHOT_APART =
        SynchedEntityData.defineId(GuidedMunition.class, EntityDataSerializers.BOOLEAN);
    /** Control-link jamming (0-100), synced for clients. */
    private static final EntityDataAccessor<Byte> DATA_JAM =
        SynchedEntityData.defineId(GuidedMunition.class, EntityDataSerializers.BYTE);

    /** A cruise missile gives up eventually rather than flying to the edge of the world. */
    private static final int MAX_FLIGHT_TICKS = 18_000;

    /** Other mods' anti-air missiles, found by entity type tag. */
    private static final TagKey<EntityType<?>> FOREIGN_AA = TagKey.create(Registries.ENTITY_TYPE,
        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("superbwarfare", "aa_missile"));
    /** Range within which foreign missiles are considered. */
    private static final double FOREIGN_SEEN = 64.0;
    /** A missile only goes for us inside this cone (degrees) off its heading. */
    private static final double FOREIGN_CONE = 30.0;
    /** Most a chasing missile turns per tick, in degrees. */
    private static final double FOREIGN_TURN = 12.0;
    /** How close it has to get before its fuse goes off. */
    private static final double FOREIGN_FUSE = 3.5;
    /** Odds a chasing missile aims off to one side. */
    private static final float FOREIGN_NEAR_MISS = 0.45F;
    /** Falloff radius of the blast damage dealt to foreign vehicles nearby. */
    private static final double FOREIGN_REACH = 4.0;

    /** Per foreign missile id: the sideways offset a wide-aiming missile leads by. */
    private static final Map<Integer, Vec3> FOREIGN_WIDE = new java.util.HashMap<>();

    /** Per foreign missile id: the id of the munition it chases, or -1. Decided once, so it never re-rolls per tick. */
    private static final Map<Integer, Integer> FOREIGN_CHASE = new java.util.HashMap<>();
    /** Argument for the warhead's blast damage calculator. */
    private static final float WARHEAD_HARM = 1.5F;
    private static final net.minecraft.world.level.ExplosionDamageCalculator WARHEAD =
        new WarheadBlast(WARHEAD_HARM);
    /** Chance an intercept blows the munition apart in the air rather than shearing its wings off. */
    private static final float AIR_BURST_CHANCE = 0.7F;

    public static final float HIT_FLARE = 2.5F;

    /** Every munition in flight on the server. Weak, so tracking never keeps one alive. */
    public static final java.util.Set<GuidedMunition> TRACKED =
        java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** Flying munitions, rebuilt at most once per game tick. */
    private static java.util.List<GuidedMunition> airborne = java.util.List.of();
    /**
     * Starts at Long.MIN_VALUE so the first call always builds.
     */
    private static long airborneTick = Long.MIN_VALUE;

    public static java.util.List<GuidedMunition> airborne(net.minecraft.world.level.Level level) {
        long now = level.getGameTime();
        if (now != airborneTick) {
            airborneTick = now;
            airborne = TRACKED.stream()
                .filter(m -> !m.isRemoved() && m.isFlying() && m.getState() != State.FALLING)
                .toList();
        }
        // The shared list is rebuilt only when the game time differs from the last build, then
        // filtered per call to the asking level. Callers always get a fresh list.
        return airborne.stream().filter(m -> m.level() == level).toList();
    }

    private final MunitionPart[] parts;
    private final MunitionChunkLoader chunks = new MunitionChunkLoader(this);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    // server-side flight state
    private Vec3 target = Vec3.ZERO;

    /** Waypoints flown before heading for the target. */
    private final java.util.List<Vec3> route = new java.util.ArrayList<>();
    private int routeIndex;

    /** Cruise height above the terrain, never below {@link #minAltitude()}. */
    private double altitude;

    @org.jetbrains.annotations.Nullable
    private UUID owner;
    /** Entity being launched from — tracked during LAUNCH so the carrier's collision can't detonate the missile on its own deck. */
    @org.jetbrains.annotations.Nullable
    private Entity launcher;
    private int stateTicks;
    private int flightTicks;
    private double speed;

    /** TAKEOFF: ticks since reaching liftoff speed. */
    private int rotating;
    /** TAKEOFF: ground level of the strip, so the climb-out shapes off the runway and not whatever is underfoot now. */
    private double stripY;
    /** The LAUNCH that follows a takeoff climbs at capped settings until near cruise speed. */
    private boolean climbingOut;
    /** Flat heading at launch; LAUNCH holds it before turning toward the target. */
    private Vec3 launchHeading = Vec3.ZERO;

    /** Launch position, where the control link has to reach. */
    @org.jetbrains.annotations.Nullable
    private Vec3 station;
    /** Where GNSS currently puts the aircraft versus where it is — grows while jammed, decays once the signal clears. */
    private Vec3 navError = Vec3.ZERO;
    /** The direction the drift has settled into. Re-rolling it every tick is a random walk that goes nowhere. */
    private Vec3 drift = Vec3.ZERO;
    /** Ticks left in which CRUISE heading changes are capped to {@link #WIDE_TURN} degrees per tick. */
    private int wideTurn;

    private float bodyHealth;
    private float wingRightHealth;
    private float wingLeftHealth;
    /** +1 after losing the right wing, -1 the left, 0 both. */
    private int fallSide;

    // client-side interpolation for the tracked entity
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ, lerpYRot, lerpXRot;

    // client-side visual roll, easing toward the synced value so banking isn't stepwise
    private float roll, rollO;

    /** Drawn pitch, eased toward the actual pitch each client tick; NaN until first set. */
    private float nose = Float.NaN, noseO;

    /** Client-side engine sound handle, managed by the client hooks. */
    @org.jetbrains.annotations.Nullable
    public Object clientEngineSound;

    /** Client-only render offset, decaying to zero each tick. */
    private Vec3 drawnOffset = Vec3.ZERO;
    private Vec3 drawnOffsetO = Vec3.ZERO;

    protected GuidedMunition(EntityType<? extends GuidedMunition> type, Level level) {
        super(type, level);
        List<PartDef> defs = partDefs();
        parts = new MunitionPart[defs.size()];
        for (int i = 0; i < parts.length; i++) parts[i] = new MunitionPart(this, defs.get(i));
        // Reserve a block of ids: one for the body, then one per part.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
        bodyHealth = spec().bodyHealth();
        wingRightHealth = wingLeftHealth = spec().wingHealth();
    }

    // ---- the subclass's tune ----

    public abstract Spec spec();

    /** Whether it flies on a jet engine with a glowing exhaust. */
    public boolean jetEngine() {
        return false;
    }

    /** Exhaust offset behind the body centre, in blocks. */
    public double exhaustBack() {
        return 1.9;
    }

    /** Exhaust offset above the body centre, in blocks. */
    public double exhaustUp() {
        return 0.0;
    }

    /** Whether launch is a rocket boost, with its flare and launch sound. */
    public boolean rocketLaunch() {
        return true;
    }

    /**
     * Takes off down a runway instead of launching straight off the ground. If the strip is not
     * clear the owner is told and it launches normally.
     */
    protected boolean runwayTakeoff() {
        return false;
    }

    /** Whether it starts from the ground; by default, whether it takes off from a runway. */
    public boolean groundLaunch() {
        return runwayTakeoff();
    }

    /**
     * Thrust one tick of the takeoff roll adds, as a fraction of cruise speed. Shared by the strip
     * query and the roll itself, so the two agree.
     */
    private static final double RUN_ACCEL = 0.0032;

    private double runPush(int tick) {
        // Thrust ramps linearly over SPOOL_TICKS. Tick 0 pushes cruiseSpeed * 0.0032 / 30, and
        // full thrust arrives from tick 29 on.
        return spec().cruiseSpeed() * RUN_ACCEL * Math.min(1.0, (tick + 1) / (double) SPOOL_TICKS);
    }

    /** Ground run needed to reach liftoff speed and rotate, in blocks. */
    public int runwayLength() {
        double liftoff = spec().cruiseSpeed() * LIFTOFF;
        double v = 0.05;
        double run = 0.0;
        // The 1000-tick cap bounds the loop if the push is too small to reach liftoff speed.
        for (int t = 0; v < liftoff && t < 1000; t++) {
            v += runPush(t);
            run += v;
        }
        // Room for the rotation, plus a margin.
        return (int) Math.ceil(run + liftoff * ROTATE_TICKS / 2.0) + 4;
    }

    /**
     * Whether the strip ahead of {@code from} along {@code dir} is loaded, solid, dry and free of
     * obstacles for {@link #runwayLength()} blocks.
     */
    public boolean runwayClear(Vec3 from, Vec3 dir) {
        net.minecraft.world.level.Level level = level();
        // Probed half a block up so a position resting exactly on a block top resolves to the
        // block above it.
        BlockPos start = BlockPos.containing(from.x, from.y + 0.5, from.z);
        // Settle onto the surface if it stands up to three blocks above it.
        for (int i = 0; i < 3 && level.getBlockState(start.below())
                .getCollisionShape(level, start.below()).isEmpty(); i++) {
            start = start.below();
        }
        int y = start.getY();
        Vec3 flat = new Vec3(dir.x, 0, dir.z).normalize();
        Vec3 side = new Vec3(-flat.z, 0, flat.x);
        for (int d = 0; d <= runwayLength(); d++) {
            // The centreline and one block either side.
            for (int s = -1; s <= 1; s++) {
                Vec3 p = from.add(flat.scale(d)).add(side.scale(s));
                BlockPos feet = BlockPos.containing(p.x, y, p.z);
                // Unloaded chunks count as blocked.
                if (!level.hasChunkAt(feet)) return false;
                BlockPos below = feet.below();
                net.minecraft.world.level.block.state.BlockState under = level.getBlockState(below);
                if (under.getCollisionShape(level, below).isEmpty()) return false;
                if (!under.getFluidState().isEmpty()) return false;
                for (int up = 0; up < 3; up++) {
                    BlockPos at = feet.above(up);
                    if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /** Ticks for thrust to spool up to full on the takeoff roll. */
    private static final int SPOOL_TICKS = 30;

    /** Ticks over which the nose rises to {@link #ROTATE_PITCH} after liftoff speed. */
    private static final int ROTATE_TICKS = 16;
    /** Nose attitude added during rotation. */
    private static final float ROTATE_PITCH = 4.0F;
    /** Fraction of cruise speed at which rotation begins. */
    private static final double LIFTOFF = 0.3;
    /** Per-tick gravity during the drop. */
    private static final double DROP_GRAVITY = 0.045;
    /** Per-tick horizontal drag during the drop. */
    private static final double DROP_DRAG = 0.992;
    /** Downward push that starts a drop. */
    private static final double DROP_PUSH = 0.15;
    /** Share of drop gravity still felt once the wings are out. */
    private static final double WINGED_SINK = 0.35;
    /** Per-tick damping of the sink rate in the winged glide. */
    private static final double WINGED_DAMPING = 0.94;
    /**
     * Climb ratio for the takeoff climb, and the vertical part of the LAUNCH heading after a
     * takeoff.
     */
    private static final double CLIMB_OUT = 0.16;
    /** Height above the ground at which the takeoff hands over to LAUNCH. */
    private static final double GEAR_UP = 8.0;

    /** Most the heading may swing per tick during a wide turn, in degrees. */
    private static final float WIDE_TURN = 1.5F;
    /** Heading error to the target (degrees) below which the wide turn ends early. */
    private static final float WIDE_TURN_ALIGNED = 6.0F;
    /** How long the wide turn may last before normal tracking takes over. */
    private static final int WIDE_TURN_TICKS = 200;

    /** Ticks over which the takeoff climb eases in. */
    private static final int CLIMB_EASE = 40;

    /** Share of the remaining pitch error closed each client tick, and the most closed per tick. */
    private static final float NOSE_EASE = 0.3F;
    private static final float NOSE_RATE = 6.0F;
    /** Default ticks of drop before guided flight takes over. */
    public static final int DROP_TICKS = 18;

    protected int dropTicks() {
        return DROP_TICKS;
    }

    /** Drop tick at which the wings open and the fall flattens into a glide; never by default. */
    protected int wingsOutAt() {
        return Integer.MAX_VALUE;
    }

    /** Share of horizontal speed kept per drop tick. */
    protected double dropDrag() {
        return DROP_DRAG;
    }

    /** Whether the wings are still folded: on the ground, or early in a drop. */
    public boolean wingsFolded() {
        return isIdle() || getState() == State.DROP && dropAge < wingsOutAt();
    }

    public double pylonBack() {
        return 0.365625;
    }

    // ---- config hooks ----

    /** Ticks to circle before diving; 0 circles until re-routed. */
    protected int loiterTicks() {
        return 0;
    }

    /** Radius to circle the target at; 0 dives straight onto it. */
    protected double loiterRadius() {
        return 0;
    }

    /** Flight-time cap; past this it falls. */
    protected int maxFlightTicks() {
        return MAX_FLIGHT_TICKS;
    }

    /** Lowest cruise height above terrain it may be given. */
    protected double minAltitude() {
        return 50;
    }

    /** Who launched it, or null. */
    @org.jetbrains.annotations.Nullable
    public UUID ownerId() {
        return owner;
    }

    /** The standing aimpoint. */
    public Vec3 target() {
        return target;
    }

    protected abstract List<PartDef> partDefs();
    protected abstract Item item();

    // ---- data sync ----

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_STATE, (byte) State.IDLE.ordinal());
        builder.define(DATA_WING_RIGHT, (byte) WingState.OK.ordinal());
        builder.define(DATA_WING_LEFT, (byte) WingState.OK.ordinal());
        builder.define(DATA_ROLL, 0.0F);
        builder.define(DATA_SHOT_APART, false);
        builder.define(DATA_JAM, (byte) 0);
    }

    /**
     * Stored by ordinal; see the clamps on read.
     */
    public enum WingState { OK, DAMAGED, OFF }

    // ---- synced reads ----

    /** True once an intercept blew it apart in the air. */
    public boolean shotApart() {
        return entityData.get(DATA_SHOT_APART);
    }

    public State getState() {
        // Clamped so a bad byte from a save or the sync cannot index past the enum.
        return State.values()[Mth.clamp(entityData.get(DATA_STATE), 0, State.values().length - 1)];
    }

    private void setState(State state) {
        entityData.set(DATA_STATE, (byte) state.ordinal());
        stateTicks = 0;
    }

    public WingState wing(PartKind side) {
        byte b = entityData.get(side == PartKind.WING_RIGHT ? DATA_WING_RIGHT : DATA_WING_LEFT);
        // 0..2 matches the three WingState values. A new WingState needs this clamp and the ones
        // in readAdditionalSaveData widened.
        return WingState.values()[Mth.clamp(b, 0, 2)];
    }

    private void setWing(PartKind side, WingState state) {
        entityData.set(side == PartKind.WING_RIGHT ? DATA_WING_RIGHT : DATA_WING_LEFT, (byte) state.ordinal());
    }

    public boolean isIdle() {
        return getState() == State.IDLE;
    }

    /** Emits the munition's own light: launch flare, engine glow, and a glow while falling with a wing off. */
    @Override
    public void lights(LightSource.Sink sink) {
        if (!isFlying()) return;

        double cy = spec().centerY();
        boolean jet = jetEngine();
        if (getState() == State.LAUNCH && rocketLaunch()) {
            sink.add(localToWorld(0, cy, jet ? -1.9 : -1.5, 0), 14);
        } else if (jet && getState() != State.FALLING && engineRunning()) {
            sink.add(localToWorld(0, cy, -1.9, 0), 8);
        }
        if (getState() == State.FALLING
                && (wing(PartKind.WING_RIGHT) == WingState.OFF || wing(PartKind.WING_LEFT) == WingState.OFF)) {
            sink.add(localToWorld(0, cy, 0, 0), 11);
        }
    }

    public boolean isFlying() {
        State s = getState();
        return s != State.IDLE && s != State.DETONATED;
    }

    /** Pitch to draw at: the eased nose once there is one, else the plain interpolated pitch. */
    public float drawnPitch(float partialTick) {
        return Float.isNaN(nose) ? Mth.lerp(partialTick, xRotO, getXRot())
                                 : Mth.lerp(partialTick, noseO, nose);
    }

    /**
     * Steps {@link #nose} toward the current pitch by a share of the gap, clamped per tick. While
     * riding, or before the first step, it adopts the pitch outright.
     */
    private void easeNose() {
        if (Float.isNaN(nose) || isPassenger()) {
            nose = noseO = getXRot();
            return;
        }
        noseO = nose;
        // Closes 30% of the pitch gap, at most 6° a tick: a 30° gap moves 6, a 10° gap moves 3.
        nose += Mth.clamp((getXRot() - nose) * NOSE_EASE, -NOSE_RATE, NOSE_RATE);
    }

    // ---- bank ----
    public float getRoll(float partialTick) {
        return Mth.lerp(partialTick, rollO, roll);
    }

    /** Carrier side: set the drawn bank directly. */
    public void bankWith(float bank) {
        roll = bank;
    }

    /** Synced bank (degrees), server-authoritative. */
    private float syncedRoll() {
        return entityData.get(DATA_ROLL);
    }

    /** Synced bank, in degrees. */
    public float bank() {
        return syncedRoll();
    }

    /** Carrier side: place, face and stage a carried munition for this tick. */
    public void standIn(Vec3 at, float yaw, float pitch, float bank, State state) {
        // Previous values are saved before placing, so client interpolation spans from the last
        // placement. The state is written directly, so stateTicks is not reset.
        xo = getX(); yo = getY(); zo = getZ();
        yRotO = getYRot(); xRotO = getXRot();
        rollO = roll;
        setPos(at.x, at.y, at.z);
        setYRot(yaw);
        setXRot(pitch);
        easeNose();
        roll = bank;
        entityData.set(DATA_STATE, (byte) state.ordinal());
        tickCount++;
    }

    // ---- launch ----

    /** Launches at a target at the default cruise height, owned by the player. */
    public void launch(Vec3 target, Player launcher) {
        launch(List.of(), target, spec().cruiseHeight(), launcher.getUUID());
    }

    /** Launches along a route to a target at the given cruise height. */
    public void launch(List<Vec3> route, Vec3 target, double altitude, @org.jetbrains.annotations.Nullable UUID launcher) {
        station = position();
        this.route.clear();
        this.route.addAll(route);
        routeIndex = 0;
        this.altitude = Math.max(altitude, minAltitude());
        this.target = target;
        owner = launcher;

        // On a rail the rail fires it.
        if (getVehicle() instanceof LaunchRail rail) {
            rail.fire(this);
            return;
        }

        // Runway aircraft roll down the strip when there is room; otherwise the owner is told.
        if (runwayTakeoff() && !isPassenger()) {
            if (runwayClear(position(), forwardFlat())) {
                takeoff();
                return;
            }
            // Falls through to a normal launch after the owner is told.
            tell(Component.translatable("message.vallanor.runway.blocked", runwayLength()));
        }

        // Flat heading plus launchClimb as its vertical part: a launchClimb of 1 leaves at 45°.
        start(forwardFlat().add(0, spec().launchClimb(), 0).normalize());
    }

    /** Shows a message to the owner, if they are online. */
    private void tell(net.minecraft.network.chat.Component text) {
        if (owner != null && level() instanceof ServerLevel server
            && server.getPlayerByUUID(owner) instanceof Player player) {
            player.displayClientMessage(text, true);
        }
    }

    /** Begins the takeoff roll; {@link #tickTakeoff()} hands over to LAUNCH once airborne. */
    private void takeoff() {
        flightTicks = 0;
        speed = 0.05;
        rotating = 0;
        stripY = getY();
        setDeltaMovement(Vec3.ZERO);
        setXRot(0.0F);
        setState(State.TAKEOFF);
        if (level() instanceof ServerLevel server) {
            TRACKED.add(this);
            chunks.update(server);
        }
    }

    /** Takeoff roll: accelerate along the strip's heading, rotate, then climb out. */
    private void tickTakeoff() {
        Spec sp = spec();
        // The ground roll never exceeds 80% of cruise speed.
        double spooled = sp.cruiseSpeed() * 0.8;
        speed = Math.min(speed + runPush(stateTicks), spooled);

        if (speed >= sp.cruiseSpeed() * LIFTOFF) rotating++;
        // Wheels leave the ground after 8 ticks of rotation.
        boolean off = rotating > 8;

        Vec3 fwd = forwardFlat();
        double climb = 0;
        if (off) {
            // Smoothstep the climb in, but never less than what clears the ground ahead.
            double t = Mth.clamp((rotating - 8) / (double) CLIMB_EASE, 0, 1);
            // Smoothstep: halfway through CLIMB_EASE t is 0.5, which gives half of CLIMB_OUT,
            // 0.08.
            climb = Math.max(CLIMB_OUT * t * t * (3.0 - 2.0 * t), clearing(fwd));
        }
        // While rolling, -0.08 keeps it pressed onto the strip.
        Vec3 v = new Vec3(fwd.x * speed, off ? speed * climb : -0.08, fwd.z * speed);
        move(MoverType.SELF, v);

        if (horizontalCollision) {
            // Still on the ground: give up. Already lifting: go straight to the climb.
            if (!off) { abortTakeoff(); return; }
            setState(State.LAUNCH);
            return;
        }
        setDeltaMovement(v);
        float nose = Math.min(rotating / (float) ROTATE_TICKS, 1.0F) * ROTATE_PITCH;
        // A climb ratio becomes degrees via atan. Negative xRot is nose up.
        setXRot(-(nose + (float) Math.toDegrees(Math.atan(climb))));
        bankToward(0, 0.2F);
        double ground = level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
            getBlockX(), getBlockZ());
        // Hands over to LAUNCH at GEAR_UP blocks over the ground directly below, not over the
        // strip.
        if (off && getY() - ground > GEAR_UP) {
            climbingOut = true;
            setState(State.LAUNCH);
        }
    }

    /** The steepest climb that clears ground rising above the strip within 32 blocks ahead, capped at 0.45. */
    private double clearing(Vec3 fwd) {
        double need = 0;
        for (int d = 4; d <= 32; d += 4) {
            BlockPos at = BlockPos.containing(getX() + fwd.x * d, getY(), getZ() + fwd.z * d);
            if (!level().hasChunkAt(at)) continue;
            double top = level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                at.getX(), at.getZ());
            if (top <= stripY + 0.5) continue; // at strip height: a kerb or a marking, not a wall
            // Climb ratio needed to pass 1.5 blocks over the ground at d. A wall 10 blocks up at 8
            // ahead needs about 1.44, which the 0.45 cap limits.
            need = Math.max(need, (top + 1.5 - getY()) / d);
        }
        return Math.min(need, 0.45);
    }

    private void abortTakeoff() {
        speed = 0;
        setDeltaMovement(Vec3.ZERO);
        setXRot(0.0F);
        setState(State.IDLE);
        if (level() instanceof ServerLevel server) {
            TRACKED.remove(this);
            chunks.releaseAll(server);
        }
        tell(Component.translatable("message.vallanor.runway.aborted"));
    }

    /** Fired off a {@link LaunchRail} along the rail's direction. Called by the rail. */
    public void leaveRail(Vec3 at, Vec3 dir, Entity launcher) {
        stopRiding();
        moveTo(at.x, at.y, at.z, (float) (Mth.atan2(-dir.x, dir.z) * Mth.RAD_TO_DEG),
            (float) (-Mth.atan2(dir.y, Math.sqrt(dir.x * dir.x + dir.z * dir.z)) * Mth.RAD_TO_DEG));
        this.launcher = launcher;
        start(dir);
    }

    /** Starts already in level cruise at altitude, heading for the first waypoint or the target. */
    public void launchAloft(List<Vec3> route, Vec3 target, double altitude, @org.jetbrains.annotations.Nullable UUID launcher) {
        this.route.clear();
        this.route.addAll(route);
        routeIndex = 0;
        this.altitude = Math.max(altitude, minAltitude());
        this.target = target;
        owner = launcher;
        setPos(getX(), aloftY(getX(), getY(), getZ(), this.altitude), getZ());
        Vec3 nav = route.isEmpty() ? target : route.get(0);
        Vec3 dir = new Vec3(nav.x - getX(), 0, nav.z - getZ());
        dir = dir.lengthSqr() > 1.0E-6 ? dir.normalize() : forwardFlat();
        flightTicks = 0;
        speed = spec().cruiseSpeed();
        setDeltaMovement(dir.scale(speed));
        faceVelocity();
        setState(State.CRUISE);
        if (level() instanceof ServerLevel server) {
            TRACKED.add(this);
            chunks.update(server);
        }
    }

    /**
     * Y to start an aloft flight at: no lower than {@code y} nor than the cruise height above the
     * ground, and kept 4 blocks under the build limit.
     */
    public double aloftY(double x, double y, double z, double altitude) {
        double ground = level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
            Mth.floor(x), Mth.floor(z));
        // Ground 64, altitude 80 and y 100 give 144; the result is never above the build limit
        // minus 4.
        return Math.min(Math.max(y, ground + Math.max(altitude, minAltitude())), level().getMaxBuildHeight() - 4);
    }

    /** Released by a carrier munition, keeping its heading and owner. */
    public void dropFrom(GuidedMunition carrier, Vec3 target) {
        dropFrom(carrier, target, -1);
    }

    /** Released by a carrier munition with an explicit cruise height; 0 or less uses the default. */
    public void dropFrom(GuidedMunition carrier, Vec3 target, double altitude) {
        dropFrom(carrier.getDeltaMovement(), carrier.forward(), carrier.ownerId(), target, altitude);
    }

    /** Released from a carrier moving at {@code velocity}: falls for {@link #dropTicks()}, then cruises. */
    public void dropFrom(Vec3 velocity, Vec3 forward, @org.jetbrains.annotations.Nullable UUID owner, Vec3 target, double altitude) {
        stopRiding();
        route.clear();
        routeIndex = 0;
        this.altitude = Math.max(altitude > 0 ? altitude : spec().cruiseHeight(), minAltitude());
        this.target = target;
        this.owner = owner;
        flightTicks = 0;
        // Keep only the carrier's horizontal velocity; DROP_PUSH starts the fall.
        Vec3 v = velocity.multiply(1, 0, 1);
        // A carrier barely moving horizontally lends its facing instead of its velocity.
        Vec3 flat = v.lengthSqr() > 1.0E-4 ? v.normalize() : forward.multiply(1, 0, 1).normalize();
        // At least 30% of cruise, so a slow carrier does not drop a stalled munition.
        speed = Math.max(v.length(), spec().cruiseSpeed() * 0.3);
        setDeltaMovement(flat.scale(speed).add(0, -DROP_PUSH, 0));
        faceVelocity();
        setState(State.DROP);
        if (level() instanceof ServerLevel server) {
            TRACKED.add(this);
            chunks.update(server);
        }
    }

    /**
     * Takes a new course. Refused while not under guidance: on the ground, taking off, falling,
     * diving or dropping.
     *
     * @return whether the new course was taken
     */
    public boolean reroute(List<Vec3> route, Vec3 target) {
        State state = getState();
        // Only LAUNCH, CRUISE and LOITER take a new course.
        if (!isFlying() || state == State.TAKEOFF || state == State.FALLING || state == State.DIVE || state == State.DROP) {
            return false;
        }
        this.route.clear();
        this.route.addAll(route);
        routeIndex = 0;
        this.target = target;
        // Leaves the circle; wideTurn then swings it onto the new course gradually.
        if (state == State.LOITER) setState(State.CRUISE);
        wideTurn = WIDE_TURN_TICKS;
        return true;
    }

    /** The route not yet flown, then the target. */
    public List<Vec3> course() {
        // Returns a new list. The min keeps subList in range if routeIndex is past the end.
        List<Vec3> ahead = new java.util.ArrayList<>(route.subList(Math.min(routeIndex, route.size()), route.size()));
        if (target != null) ahead.add(target);
        return ahead;
    }

    void refreshChunks(ServerLevel server) {
        chunks.refresh(server);
    }

    /** How many chunks it is keeping loaded. */
    int chunksHeld() {
        return chunks.held();
    }

    // ---- shared machinery ----

    private void start(Vec3 dir) {
        flightTicks = 0;

        Vec3 flat = new Vec3(dir.x, 0, dir.z);
        launchHeading = flat.lengthSqr() > 1.0E-6 ? flat.normalize() : forwardFlat();
        wideTurn = WIDE_TURN_TICKS;

        // Leaves at 40% of cruise; tickGuided accelerates it from there.
        speed = spec().cruiseSpeed() * 0.4;
        setDeltaMovement(dir.scale(speed));
        setState(State.LAUNCH);
        if (level() instanceof ServerLevel server) {
            TRACKED.add(this);
            chunks.update(server);
        }

        // The launch roar carries far, like the explosion does.
        if (rocketLaunch()) {
            level().broadcastEntityEvent(this, EVENT_LAUNCH);
            if (level() instanceof ServerLevel server) {
                PacketDistributor.sendToPlayersNear(server, null, getX(), getY(), getZ(), DistantSoundPayload.HEARING_RANGE,
                        DistantSoundPayload.droneLaunch(getX(), getY(), getZ()));
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            clientTick();
        } else {
            serverTick();
        }
        updateParts();
    }

    private void clientTick() {
        drawnOffsetO = drawnOffset;
        // Keeps 72% of the offset each tick and snaps to Vec3.ZERO under 0.01 blocks.
        drawnOffset = drawnOffset.lengthSqr() < 1.0E-4 ? Vec3.ZERO : drawnOffset.scale(0.72);

        dropAge = getState() == State.DROP ? dropAge + 1 : 0;

        // Ease toward the last server position; riding, the carrier places us.
        if (isPassenger()) {
            lerpSteps = 0;
        } else if (lerpSteps > 0) {
            lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, lerpXRot);
            lerpSteps--;
        }

        easeNose();

        // Drawn bank eases toward the synced one.
        rollO = roll;
        // Closes half the bank gap each tick, going the short way round.
        roll += Mth.wrapDegrees(syncedRoll() - roll) * 0.5F;

        com.vallanor.client.ClientHooks.munitionTick(this);
    }

    private void serverTick() {
        stateTicks++;
        State state = getState();

        if (state == State.DETONATED) {
            if (stateTicks > spec().lingerTicks()) discard();
            return;
        }

        // A foreign AA missile that reached us ends this tick.
        if (isFlying() && state != State.FALLING && foreignMissileBy()) return;

        if (state == State.IDLE) {
            tickIdle();
        } else {
            flightTicks++;
            chunks.update((ServerLevel) level());
            // Jamming is not updated while falling.
            if (state != State.FALLING) jam();

            if (state == State.FALLING) {
                tickFalling();
            } else if (state == State.DROP) {
                tickDrop();
            } else if (state == State.TAKEOFF) {
                tickTakeoff();
            } else {
                tickGuided(state);
            }

            // 18000 ticks is 15 minutes at 20 ticks a second; past the cap it falls rather than
            // detonating.
            if (flightTicks > maxFlightTicks() && state != State.FALLING) cripple();
        }

        // Removed outright 64 blocks under the world bottom.
        if (getY() < level().getMinBuildHeight() - 64) discard();
    }

    /** On the ground: settle under gravity, damp out horizontal drift. Carried loads never reach here. */
    private void tickIdle() {
        if (isPassenger()) return;
        Vec3 v = getDeltaMovement().add(0, -0.04, 0);
        move(MoverType.SELF, v);
        v = getDeltaMovement();
        // On the ground, horizontal drift halves each tick and vertical motion is dropped. In the
        // air there is 2% drag.
        setDeltaMovement(onGround() ? v.multiply(0.5, 0, 0.5) : v.scale(0.98));
    }

    // ---- guidance ----

    private void tickGuided(State state) {
        Spec sp = spec();
        Vec3 aim = aimed();

        // Head for the next waypoint, then the aimpoint; a waypoint counts as reached within range.
        boolean onRoute = routeIndex < route.size();
        // The navigation error shifts waypoints as well as the target, so jamming displaces the
        // whole route.
        Vec3 dest = onRoute ? route.get(routeIndex).add(navError) : aim;
        double gdx = dest.x - getX(), gdz = dest.z - getZ();
        // A waypoint counts as reached within max(8, 3 * speed) blocks horizontally; at speed 4
        // that is 12. Only X and Z are compared.
        if (onRoute && gdx * gdx + gdz * gdz < Math.pow(Math.max(8, speed * 3), 2)) {
            routeIndex++;
            onRoute = routeIndex < route.size();
            dest = onRoute ? route.get(routeIndex).add(navError) : aim;
            gdx = dest.x - getX();
            gdz = dest.z - getZ();
        }

        Vec3 toTarget = aim.subtract(position().add(0, sp.centerY(), 0));
        double horiz = Math.sqrt(toTarget.x * toTarget.x + toTarget.z * toTarget.z);
        double groundDist = Math.sqrt(gdx * gdx + gdz * gdz);
        Vec3 flatToTarget = groundDist > 1.0E-3 ? new Vec3(gdx / groundDist, 0, gdz / groundDist) : forwardFlat();

        double wantSpeed = sp.cruiseSpeed();
        double turn = sp.turnRate();
        Vec3 desired;

        if (state == State.LAUNCH) {
            double t = Math.min(1.0, stateTicks / (double) sp.launchTicks());
            // Hold the launch heading; after a takeoff, blend from the nose toward the destination.
            Vec3 heading = !climbingOut && !(launchHeading.lengthSqr() < 1.0E-6)
                ? launchHeading
                : forwardFlat().scale(1 - t).add(flatToTarget.scale(t)).normalize();
            desired = heading.add(0, climbingOut ? CLIMB_OUT : sp.launchClimb(), 0).normalize();
            turn *= climbingOut ? 0.8 : 1.5;
            if (stateTicks >= sp.launchTicks()) setState(State.CRUISE);
        } else if (state == State.CRUISE) {
            // Hold the cruise height above the terrain ahead.
            double cruiseY = Math.min(terrainHeightAhead() + altitude, level().getMaxBuildHeight() - 4);
            double maxClimb = climbingOut ? 0.2 : 0.4;
            // The climb demand is 4% of the height error: 5 blocks low asks for 0.2, and 10 or
            // more hits the 0.4 cap, or 0.2 while climbing out.
            double climb = Mth.clamp((cruiseY - getY()) * 0.04, -maxClimb, maxClimb);
            desired = new Vec3(flatToTarget.x, climb, flatToTarget.z).normalize();
            double vertical = (getY() + sp.centerY()) - aim.y;
            // Past the last waypoint: loiter near the target, or dive once close enough for the slope.
            if (!onRoute && loiterRadius() > 0 && horiz < loiterRadius() * 1.5) {
                setState(State.LOITER);
            } else if (!onRoute && loiterRadius() <= 0
                       && horiz < Math.max(6, vertical * sp.diveSlope() + speed * 3)) {
                setState(State.DIVE);
            }
        } else if (state == State.LOITER) {
            // Circle the target, steering back toward the loiter radius.
            double r = Math.max(1.0E-3, horiz);
            double radius = loiterRadius();
            Vec3 out = new Vec3(-toTarget.x / r, 0, -toTarget.z / r);
            Vec3 tangent = new Vec3(-out.z, 0, out.x);
            // The radial correction is (radius - r) / radius * 3, clamped to ±1.5. On the radius
            // the path is pure tangent. At radius 40 and r 60 it gets the full 1.5 inward.
            Vec3 flat = tangent.add(out.scale(Mth.clamp((radius - r) / radius * 3, -1.5, 1.5))).normalize();
            turn *= 3.0;
            double cruiseY = Math.min(terrainHeightAhead() + altitude, level().getMaxBuildHeight() - 4);
            double climb = Mth.clamp((cruiseY - getY()) * 0.04, -0.4, 0.4);
            desired = new Vec3(flat.x, climb, flat.z).normalize();
            if (loiterTicks() > 0 && stateTicks >= loiterTicks()) setState(State.DIVE);
        } else {
            // DIVE: straight at the ground under the aimpoint.
            Vec3 diveGoal = diveAim();
            Vec3 toGround = diveGoal.subtract(position().add(0, sp.centerY(), 0));
            // If the goal is not at least half a block below the body centre, it heads straight
            // down.
            desired = toGround.y < -0.5 ? toGround.normalize() : new Vec3(0, -1, 0);
            wantSpeed = sp.diveSpeed();
            turn *= 2.5;
            if (stateTicks > DIVE_TICKS_MAX) cripple();
        }

        // A live pilot overrides the course.
        Vec3 piloted = state == State.LAUNCH ? null : pilotDirection();
        if (piloted != null) {
            desired = piloted;
            wantSpeed = piloted.y < -0.35 ? sp.diveSpeed() : sp.cruiseSpeed();
            turn = sp.turnRate() * 3.0;
            wideTurn = 0;
            if (state != State.CRUISE) setState(State.CRUISE);
        }

        if (climbingOut && (speed >= sp.cruiseSpeed() * 0.97 || state == State.DIVE || state == State.LOITER)) {
            climbingOut = false;
        }

        // The climb-out accelerates gently; otherwise a quicker ramp toward the wanted speed.
        double accel = climbingOut
            ? sp.cruiseSpeed() * 0.0045
            : 0.02 + sp.cruiseSpeed() * 0.016;
        // Slows up to 1.25 times as fast as it speeds up.
        speed += Mth.clamp(wantSpeed - speed, -accel * 1.25, accel);

        // Turn rate compounds with speed, keeping the turn radius roughly constant.
        Vec3 dir = getDeltaMovement().lengthSqr() > 1.0E-6 ? getDeltaMovement().normalize() : forward();
        // Turn rate compounds with speed: the share of the heading error closed this tick is 1 -
        // (1 - turn)^speed. With turn 0.1 and speed 2 that is 1 - 0.81 = 0.19, against 0.1 at
        // speed 1. The 0.95 cap keeps the base positive, so Math.pow never sees a negative base
        // with a fractional exponent.
        Vec3 next = dir.add(desired.subtract(dir).scale(1 - Math.pow(1 - Math.min(turn, 0.95), speed))).normalize();

        // The counter runs in every state. The 200 ticks include LAUNCH, but the cap is applied
        // only in CRUISE.
        if (wideTurn > 0) {
            wideTurn--;
            if (state == State.CRUISE) {
                next = wideTurn(dir, next);
                double h = Math.sqrt(next.x * next.x + next.z * next.z);
                double off = h < 1.0E-6 ? 0 : Math.acos(Mth.clamp(
                    (next.x * flatToTarget.x + next.z * flatToTarget.z) / h, -1, 1)) * Mth.RAD_TO_DEG;
                // Angle between the new flat heading and the destination, in degrees.
                if (off < WIDE_TURN_ALIGNED) wideTurn = 0; // pointed at it — track normally from here
            } else if (state != State.LAUNCH) {
                wideTurn = 0; // the turn belongs to the launch and to cruise; nothing else takes it
            }
        }

        // Bank by how far the heading swung this tick.
        float oldYaw = getYRot();
        setDeltaMovement(next.scale(speed));
        faceVelocity();
        float yawRate = Mth.wrapDegrees(getYRot() - oldYaw);
        // Banks 8° per degree of yaw swing this tick, capped at 55: a 2° swing asks for 16°.
        bankToward(Mth.clamp(yawRate * 8.0F, -55.0F, 55.0F), 0.15F);
        flyAndCollide();
    }

    /** Caps the yaw change from {@code dir} to {@code next} at {@link #WIDE_TURN} degrees, keeping its climb. */
    private static Vec3 wideTurn(Vec3 dir, Vec3 next) {
        double h = Math.sqrt(next.x * next.x + next.z * next.z);
        if (dir.x * dir.x + dir.z * dir.z < 1.0E-6 || h < 1.0E-6) return next;

        // Minecraft yaw convention: yaw = atan2(-x, z).
        double from = Mth.atan2(-dir.x, dir.z);
        double to = Mth.atan2(-next.x, next.z);
        double d = Mth.wrapDegrees((to - from) * Mth.RAD_TO_DEG);
        if (Math.abs(d) <= WIDE_TURN) return next;

        double yaw = from + Math.copySign(WIDE_TURN, d) * Mth.DEG_TO_RAD;
        // Rebuilt with the same horizontal length and the same Y, so the climb is kept and the
        // vector stays unit length.
        return new Vec3(-Math.sin(yaw) * h, next.y, Math.cos(yaw) * h);
    }

    private Vec3 diveAim() {
        Vec3 target = aimed();
        double groundY = target.y;
        BlockPos under = BlockPos.containing(target);
        if (level().hasChunkAt(under)) {
            // OCEAN_FLOOR ignores water, so over the sea the aim is the seabed. It is only lowered
            // from the target height, never raised.
            groundY = Math.min(groundY, level().getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.OCEAN_FLOOR, under.getX(), under.getZ()));
        }
        // Aim just inside the surface so the dive angle holds until the hull reaches it.
        return new Vec3(target.x, groundY - 1.0, target.z);
    }

    /**
     * Direct-hit damage is explosionPower times this.
     */
    private static final float DIRECT_HIT = 12.0F;
    /**
     * 400 ticks, 20 seconds at 20 ticks a second; a longer dive gives up and falls.
     */
    private static final int DIVE_TICKS_MAX = 400;

    /** Whether an air-defence site notices this munition; always, by default. */
    public boolean noticedBy(net.minecraft.world.entity.Entity site) {
        return true;
    }

    /** Multiplier on explosion power for damage to an entity it hits directly. */
    protected float directHit() {
        return DIRECT_HIT;
    }

    /** Eases the synced bank toward {@code target} at {@code rate} per tick. */
    private void bankToward(float target, float rate) {
        float r = syncedRoll();
        // wrapDegrees makes it bank the short way: from 350° toward 0 it moves +10 * rate.
        entityData.set(DATA_ROLL, r + Mth.wrapDegrees(target - r) * rate);
    }

    /** Client: ticks spent in DROP, for the wing fold. */
    private int dropAge;

    /** Unpowered drop: falls along its heading, gliding once the wings are out, then cruises. */
    private void tickDrop() {
        Vec3 v = getDeltaMovement();
        Vec3 fwd = forwardFlat();
        double hs = Math.sqrt(v.x * v.x + v.z * v.z) * dropDrag();
        double vy = Math.max(v.y - DROP_GRAVITY, -1.5);
        // Wings out: only part of gravity, with the sink rate damped.
        if (stateTicks >= wingsOutAt()) vy = (v.y - DROP_GRAVITY * WINGED_SINK) * WINGED_DAMPING;
        setDeltaMovement(fwd.x * hs, vy, fwd.z * hs);
        faceVelocity();
        bankToward(0, 0.2F);
        flyAndCollide();
        // Drop over: carry on at the current speed under guidance.
        if (getState() == State.DROP && stateTicks >= dropTicks()) {
            // Cruise resumes at the full velocity length, vertical part included.
            speed = getDeltaMovement().length();
            setState(State.CRUISE);
            level().broadcastEntityEvent(this, EVENT_IGNITE);
        }
    }

    /** Most navigation error added per tick at full GNSS jamming, in blocks. */
    private static final double DRIFT = 0.4;
    /** Cap on the navigation error, in blocks. */
    private static final double MOST_DRIFT = 220.0;

    /** Updates the synced link jamming and walks the GNSS navigation error while jammed. */
    private void jam() {
        Vec3 at = position().add(0, spec().centerY(), 0);
        double link = Jamming.link(level(), at, controlStation(), linkHardness());
        // Stored in hundredths, so 1.0 shows as 100.
        byte shown = (byte) Math.round(link * 100);
        if (entityData.get(DATA_JAM) != shown) entityData.set(DATA_JAM, shown);
        double gnss = Jamming.gnss(level(), at);
        if (gnss > 0.15) {
            // The drift direction is picked once and then only nudged. At full jamming the error
            // grows by up to 0.4 blocks a tick, capped at 220. Once the signal clears it shrinks
            // by 10% a tick: from 220 it drops under 0.01 in about 95 ticks and is then zeroed.
            if (drift.lengthSqr() < 1.0E-6) {
                double a = random.nextDouble() * Math.PI * 2;
                drift = new Vec3(Math.cos(a), 0, Math.sin(a));
            }
            drift = drift.add(random.nextGaussian() * 0.08, 0, random.nextGaussian() * 0.08).normalize();
            Vec3 more = navError.add(drift.scale(DRIFT * gnss));
            navError = more.length() > MOST_DRIFT ? more.normalize().scale(MOST_DRIFT) : more;
        } else if (navError.lengthSqr() > 1.0E-4) {
            navError = navError.scale(0.9);
        } else {
            navError = Vec3.ZERO;
        }
    }

    /** The target as the jammed navigation sees it. */
    protected Vec3 aimed() {
        return target.add(navError);
    }

    public float linkJam() {
        return entityData.get(DATA_JAM) / 100.0F;
    }

    /** Current GNSS navigation error, in blocks. */
    public double navigationError() {
        return navError.length();
    }

    /** Where the control link has to reach; the launch point by default. */
    @org.jetbrains.annotations.Nullable
    protected Vec3 controlStation() {
        return station;
    }

    /** How strongly jamming bites on the control link; 1 by default. */
    protected double linkHardness() {
        return 1;
    }

    /** Direction a live pilot is steering, or null to fly the course. */
    @org.jetbrains.annotations.Nullable
    protected Vec3 pilotDirection() {
        return null;
    }

    public double cruiseAltitude() {
        return altitude;
    }

    public void setCruiseAltitude(double altitude) {
        this.altitude = Math.max(altitude, minAltitude());
    }

    /** Whether the engine runs: flying, and not in the unpowered drop. */
    public boolean engineRunning() {
        return isFlying() && getState() != State.DROP;
    }

    /** Uncontrolled: yaws and rolls toward the lost wing, sinks, and noses onto its path. */
    private void tickFalling() {
        Spec sp = spec();
        setYRot(getYRot() + fallSide * 7.0F);
        // With both wings gone the target is always 30° past the current bank, so it keeps rolling
        // at 30 * 0.12 = 3.6° per tick. With one wing gone it settles at ±80°.
        bankToward(fallSide == 0 ? syncedRoll() + 30.0F : fallSide * 80.0F, 0.12F);

        Vec3 v = getDeltaMovement();
        Vec3 fwd = forwardFlat();
        // Horizontal speed decays 3% a tick but never below 45% of cruise. Sink grows 0.05 per
        // tick up to 1.8.
        double hs = Math.max(sp.cruiseSpeed() * 0.45, Math.sqrt(v.x * v.x + v.z * v.z) * 0.97);
        double vy = Math.max(v.y - 0.05, -1.8);
        setDeltaMovement(fwd.x * hs, vy, fwd.z * hs);
        setXRot((float) (-Mth.atan2(vy, hs) * Mth.RAD_TO_DEG));
        flyAndCollide();
    }

    // ---- enemy AA missiles shooting ME ----

    private boolean foreignMissileBy() {
        Vec3 c = position().add(0, spec().centerY(), 0);
        // Pruning only runs past 32 entries, and each id is checked against this munition's level.
        // FOREIGN_WIDE keeps only ids still in FOREIGN_CHASE.
        if (FOREIGN_CHASE.size() > 32) {
            FOREIGN_CHASE.keySet().removeIf(id -> level().getEntity(id) == null);
            FOREIGN_WIDE.keySet().retainAll(FOREIGN_CHASE.keySet());
        }
        for (var e : level().getEntities(this, getBoundingBox().inflate(FOREIGN_SEEN),
                x -> x.getType().is(FOREIGN_AA) && x.isAlive())) {
            Vec3 m = e.position();
            Vec3 v = e.getDeltaMovement();
            Vec3 to = c.subtract(m);
            double speed = v.length(), range = to.length();

            // Whether a missile chases us is rolled once per missile, not every tick.
            Integer chasing = FOREIGN_CHASE.get(e.getId());
            if (chasing == null) {
                if (speed < 1.0E-3 || range > FOREIGN_SEEN
                        || v.dot(to) / (speed * range) < Math.cos(FOREIGN_CONE * Mth.DEG_TO_RAD)) continue;
                // Chase odds are (1 - miss chance) * hitOdds(). For example, a miss chance of 0.3
                // with hitOdds 1 gives a 0.7 chance to chase. A missed roll is stored as -1 and is
                // never re-rolled.
                chasing = random.nextFloat() < (1 - StrelaMissileEntity.STRELA.missChance()) * hitOdds()
                    ? getId() : -1;
                FOREIGN_CHASE.put(e.getId(), chasing);
                if (chasing == getId() && random.nextFloat() < FOREIGN_NEAR_MISS) {
                    FOREIGN_WIDE.put(e.getId(), new Vec3(random.nextGaussian(), random.nextGaussian(),
                        random.nextGaussian()).normalize().scale(5 + random.nextDouble() * 4));
                }
            }
            if (chasing != getId()) continue;

            // Closest point of the missile's last step to us, for the fuse.
            Vec3 from = new Vec3(e.xo, e.yo, e.zo);
            Vec3 d = m.subtract(from);
            // Closest point on the missile's last step (previous to current position), with t
            // clamped to 0..1. A missile fast enough to jump past us within one tick still fuses.
            double t = d.lengthSqr() < 1.0E-9 ? 0 : Mth.clamp(c.subtract(from).dot(d) / d.lengthSqr(), 0, 1);
            Vec3 at = from.add(d.scale(t));
            if (at.distanceTo(c) <= FOREIGN_FUSE || range <= FOREIGN_FUSE) {
                Entity by = e instanceof net.minecraft.world.entity.projectile.Projectile p ? p.getOwner() : null;
                FOREIGN_CHASE.remove(e.getId());
                e.discard();
                GuidedMunition self = this;
                // The blast is attributed to the missile, which is already discarded. The
                // calculator spares this munition and its parts so intercept() alone decides their
                // fate. Returning true ends this tick's server logic.
                level().explode(e, null, new net.minecraft.world.level.ExplosionDamageCalculator() {
                    // Spare this munition and its parts; intercept() decides what happens to it.
                    @Override public boolean shouldDamageEntity(net.minecraft.world.level.Explosion ex, Entity who) {
                        return who != self
                            && !(who instanceof MunitionPart part && part.getParent() == self);
                    }
                }, at.x, at.y, at.z, 2.5F, false, net.minecraft.world.level.Level.ExplosionInteraction.NONE);
                intercept(by);
                return true;
            }

            // Flown past: it gives up.
            if (v.dot(to) < 0) {
                FOREIGN_CHASE.put(e.getId(), -1);
                FOREIGN_WIDE.remove(e.getId());
                continue;
            }
            if (speed <= 1.0E-3) continue;

            // Lead the target; a wide missile aims off to one side of the line of sight.
            Vec3 lead = c.add(getDeltaMovement().scale(range / Math.max(speed, 1)));
            Vec3 wide = FOREIGN_WIDE.get(e.getId());
            if (wide != null) {
                Vec3 los = to.scale(1 / Math.max(range, 1.0E-3));
                // Removes the line-of-sight component so the offset is purely sideways. It is then
                // rescaled to the rolled length of 5 to 9 blocks.
                Vec3 side = wide.subtract(los.scale(wide.dot(los)));
                if (side.lengthSqr() > 1.0E-4) lead = lead.add(side.normalize().scale(wide.length()));
            }

            // Turn at most FOREIGN_TURN degrees a tick toward the lead point.
            Vec3 dir = StrelaMissileEntity.turnToward(
                v.scale(1 / speed), lead.subtract(m).normalize(), FOREIGN_TURN * Mth.DEG_TO_RAD);
            e.setDeltaMovement(dir.scale(speed));
            e.hasImpulse = true;
        }
        return false;
    }

    // ---- movement + collision ----

    /** Moves one tick, detonating on the first entity in the swept path or on hitting a block. */
    private void flyAndCollide() {
        Vec3 motion = getDeltaMovement();
        // The first launch ticks are spared collision so it does not hit whatever fired it.
        boolean grace = getState() == State.LAUNCH && stateTicks < 6;
        if (!grace) {
        AABB swept = getBoundingBox().expandTowards(motion).inflate(0.2);
        // Other munitions, their parts and Strela missiles never set it off here. Foreign vehicles
        // count even when they are not collidable.
        for (Entity e : level().getEntities(this, swept,
                x -> (x.canBeCollidedWith() || ForeignVehicles.is(x))
                    && !(x instanceof GuidedMunition) && !(x instanceof MunitionPart)
                    && !(x instanceof StrelaMissileEntity)
                    // not the mount it was fired from
                    && !fromLauncher(x))) {
            // A hit on a vehicle's part entity damages the parent vehicle.
            Entity vehicle = e instanceof PartEntity<?> part ? part.getParent() : e;
            Vec3 from = position();
            Vec3 to = from.add(motion);
            // Move to the point of impact before going off.
            java.util.Optional<Vec3> hit = e.getBoundingBox().inflate(getBbWidth() / 2.0F).clip(from, to);
            hit.ifPresent(p -> setPos(p.x, p.y, p.z));

            float harm = spec().explosionPower() * directHit();
            // Set before detonate() so the foreign-vehicle falloff loop there skips the entity
            // already hurt directly, and does not damage it twice.
            struckId = vehicle.getId();
            if (ForeignVehicles.is(vehicle)) {
                vehicle.hurt(ForeignVehicles.blast(level(), this, firedBy()), harm * ForeignVehicles.HARM_SCALE);
            } else {
                vehicle.hurt(level().damageSources().explosion(this, null), harm);
            }
            detonate();
            return;
        }
        }

        move(MoverType.SELF, motion);
        // A penetrator bores into what it hit before detonating.
        if (!grace && (horizontalCollision || verticalCollision)) {
            if (penetration() > 0 && getState() != State.FALLING) boreAndDetonate(motion);
            else detonate();
        }
    }

    /** Solid blocks it bores through before detonating; 0 for none. */
    protected int penetration() {
        return 0;
    }

    /** Furthest a penetrator bores, in blocks. */
    private static final double BORE_PATH = 6.0;

    /**
     * Breaks up to {@link #penetration()} blocks along the flight path, within {@link #BORE_PATH}
     * blocks, then detonates there. Unbreakable or blast-proof blocks stop it.
     */
    private void boreAndDetonate(Vec3 motion) {
        if (motion.lengthSqr() < 1.0e-6) { detonate(); return; }
        Vec3 dir = motion.normalize();
        double cy = spec().centerY();
        Vec3 start = position().add(0, cy, 0);
        Vec3 end = start;
        BlockPos last = null;
        int bored = 0;
        // Samples every 0.2 blocks along the path. last ensures each block is tested once even
        // though several samples fall inside it.
        for (double s = 0; s <= BORE_PATH && bored < penetration(); s += 0.2) {
            Vec3 p = start.add(dir.scale(s));
            BlockPos b = BlockPos.containing(p);
            if (!b.equals(last)) {
                last = b;
                net.minecraft.world.level.block.state.BlockState st = level().getBlockState(b);
                if (!st.isAir() && !st.getCollisionShape(level(), b).isEmpty()) {
                    // A negative destroy speed marks an unbreakable block. Explosion resistance of
                    // 600 or more counts as blast-proof. Either one ends the bore.
                    if (st.getDestroySpeed(level(), b) < 0 || st.getBlock().getExplosionResistance() >= 600) break;
                    level().destroyBlock(b, false, this);
                    bored++;
                }
            }
            end = p;
        }
        // Stopped by the block count, it detonates at the centre of the last block broken;
        // otherwise at the last point sampled.
        if (bored >= penetration() && last != null) end = Vec3.atCenterOf(last);
        // The path was traced from the body centre, so centerY is taken back off to get the entity
        // position.
        setPos(end.x, end.y - cy, end.z);
        detonate();
    }

    /** A freshly launched round is not hitting the thing it was fired from. */
    private boolean fromLauncher(Entity e) {
        // The launcher is ignored only during LAUNCH.
        return launcher != null && getState() == State.LAUNCH && (e == launcher || com.vallanor.entity.HullPart.of(e, launcher));
    }

    @Override
    public boolean canCollideWith(Entity entity) {
        // Its own parts and, during LAUNCH, the launcher never block it.
        return !fromLauncher(entity) && !(entity instanceof MunitionPart part && part.getParent() == this) && super.canCollideWith(entity);
    }

    /** Scales the odds that a foreign AA missile goes after it. */
    public float hitOdds() {
        return 1.0F;
    }

    /** Id of the entity it hit directly, spared the blast's vehicle damage. */
    private int struckId = -1;

    /** The launching player, if they are in this level. */
    @org.jetbrains.annotations.Nullable
    private Entity firedBy() {
        java.util.UUID by = ownerId();
        return by == null ? null : level().getPlayerByUUID(by);
    }

    /** Bearing and pitch follow the velocity so the model noses into the dive. */
    private void faceVelocity() {
        Vec3 v = getDeltaMovement();
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        setYRot((float) (Mth.atan2(-v.x, v.z) * Mth.RAD_TO_DEG));
        setXRot((float) (-Mth.atan2(v.y, h) * Mth.RAD_TO_DEG));
    }

    /** Highest ground under the next 12 ticks of flight, sampled about every 6 blocks through loaded chunks. */
    private double terrainHeightAhead() {
        Vec3 v = getDeltaMovement();
        BlockPos here = blockPosition();
        double h = level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, here.getX(), here.getZ());
        double reach = Math.sqrt(v.x * v.x + v.z * v.z) * 12.0; // 12-tick look-ahead
        // One sample per 6 blocks of 12-tick reach, 1 to 32 samples: speed 3 covers 36 blocks in 6
        // samples.
        int steps = Math.max(1, Math.min(32, (int) Math.ceil(reach / 6.0)));
        for (int i = 1; i <= steps; i++) {
            double t = 12.0 * i / steps;
            BlockPos ahead = BlockPos.containing(getX() + v.x * t, getY(), getZ() + v.z * t);
            // Stops at the first unloaded chunk, keeping the highest ground seen so far.
            if (!level().hasChunkAt(ahead)) break; // unloaded — can't see it, don't guess
            h = Math.max(h, level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING,
                ahead.getX(), ahead.getZ()));
        }
        return h;
    }

    // ---- changing state ----

    /** Explodes once, on the server; the body lingers for the effects. */
    public void detonate() {
        // Runs at most once, and only on the server. A second call finds DETONATED and returns.
        if (level().isClientSide || getState() == State.DETONATED) return;
        setState(State.DETONATED);
        setDeltaMovement(Vec3.ZERO);
        // Snap clients to the exact point it went off.
        ((ServerLevel) level()).getChunkSource().broadcast(this, new net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket(this));
        level().broadcastEntityEvent(this, EVENT_DETONATE);
        Vec3 c = position().add(0, spec().centerY(), 0);
        level().explode(this, null, WARHEAD, c.x, c.y, c.z, spec().explosionPower(), false,
            net.minecraft.world.level.Level.ExplosionInteraction.TNT,
            com.vallanor.registry.ModParticles.FLASH.get(), com.vallanor.registry.ModParticles.FLASH.get(),
            com.vallanor.registry.ModSounds.SILENT);
        WarheadBlast.crater((ServerLevel) level(), c, spec().explosionPower());
        BlastWave.blast((ServerLevel) level(), c, spec().explosionPower());
        Destruction.after((ServerLevel) level(), c, spec().explosionPower());
        Fragments.burst((ServerLevel) level(), this, firedBy(), c, Fragments.Kind.forPower(spec().explosionPower()));
        // Foreign vehicles nearby take blast damage falling off with distance; the one hit directly is spared.
        for (Entity e : level().getEntities(this, new AABB(c, c).inflate(8.0), ForeignVehicles::is)) {
            // Linear falloff over FOREIGN_REACH: 1 at contact, 0.5 at 2 blocks, nothing past 4,
            // even though the search box reaches 8.
            double near = 1.0 - Math.sqrt(e.getBoundingBox().distanceToSqr(c)) / FOREIGN_REACH;
            if (e.getId() != struckId && near > 0) {
                e.hurt(ForeignVehicles.blast(level(), this, firedBy()),
                    (float) (spec().explosionPower() * directHit() * ForeignVehicles.HARM_SCALE * near));
            }
        }
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, c.x, c.y, c.z, DistantSoundPayload.HEARING_RANGE,
                DistantSoundPayload.explosion(this, c.x, c.y, c.z, spec().explosionPower()));
    }

    /** Shot down: usually blows apart in the air, otherwise loses both wings and falls. */
    public void intercept() {
        intercept(null);
    }

    /** As {@link #intercept()}, recording the kill for whoever shot it down, if known. */
    public void intercept(@org.jetbrains.annotations.Nullable Entity by) {
        // A munition already falling is not intercepted again, so a kill is recorded once at most.
        if (level().isClientSide || !isFlying() || getState() == State.FALLING) return;
        if (by != null && level() instanceof ServerLevel server) {
            java.util.UUID side = by instanceof com.vallanor.entity.AirDefence d ? d.owner()
                : by instanceof net.minecraft.world.entity.player.Player p ? p.getUUID() : null;
            com.vallanor.mission.AirDefenceKills.get(server.getServer())
                .record(side, com.vallanor.entity.MunitionTypes.of(this), server.getDayTime());
        }
        // 70% of intercepts detonate it in the air. The rest shear both wings: Float.MAX_VALUE
        // takes any health to zero, so both come OFF.
        if (random.nextFloat() < AIR_BURST_CHANCE) {
            entityData.set(DATA_SHOT_APART, true);
            detonate();
            return;
        }
        level().broadcastEntityEvent(this, EVENT_HIT);
        Vec3 c = position().add(0, spec().centerY(), 0);
        PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, c.x, c.y, c.z, DistantSoundPayload.HEARING_RANGE,
            DistantSoundPayload.explosion(this, c.x, c.y, c.z, 2.5f));
        damageWing(PartKind.WING_RIGHT, Float.MAX_VALUE);
        damageWing(PartKind.WING_LEFT, Float.MAX_VALUE);
    }

    /** Gives up guidance and falls. */
    public void cripple() {
        if (getState() != State.FALLING) setState(State.FALLING);
    }

    // ---- part logic ----

    /** The body always counts, wings only until they come off; nothing does after detonation. */
    public boolean isPartActive(PartDef def) {
        if (getState() == State.DETONATED) return false;
        return def.kind() == PartKind.BODY || wing(def.kind()) != WingState.OFF;
    }

    boolean hurtPart(MunitionPart part, DamageSource source, float amount) {
        if (level().isClientSide || getState() == State.DETONATED || !isPartActive(part.def)) return false;

        // On the ground: a player hitting it picks it up; explosions and fire set it off.
        if (getState() == State.IDLE) {
            // Only a direct hit by the player picks it up; a projectile the player fired does not.
            // No item drops in creative.
            if (source.getEntity() instanceof Player player && source.getDirectEntity() == player) {
                if (!player.getAbilities().instabuild) spawnAtLocation(new ItemStack(item()));
                discard();
                return true;
            }
            if (source.is(DamageTypeTags.IS_EXPLOSION) || source.is(DamageTypeTags.IS_FIRE)) {
                detonate();
                return true;
            }
            return false;
        }

        level().broadcastEntityEvent(this, EVENT_HIT);
        if (part.def.kind() == PartKind.BODY) {
            bodyHealth -= amount;
            if (bodyHealth <= 0) intercept();
        } else {
            damageWing(part.def.kind(), amount);
        }
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved() && getState() != State.DETONATED;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Hits on the body itself count as hits on the first part.
        return parts.length > 0 && hurtPart(parts[0], source, amount);
    }

    private void damageWing(PartKind side, float amount) {
        // Health may go negative; only crossing zero matters.
        float hp = (side == PartKind.WING_RIGHT ? wingRightHealth : wingLeftHealth) - amount;
        if (side == PartKind.WING_RIGHT) wingRightHealth = hp;
        else wingLeftHealth = hp;

        WingState current = wing(side);
        if (hp <= 0 && current != WingState.OFF) {
            setWing(side, WingState.OFF);
            level().broadcastEntityEvent(this, side == PartKind.WING_RIGHT ? EVENT_WING_RIGHT_OFF : EVENT_WING_LEFT_OFF);
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.HOSTILE, 2.0F, 0.7F);
            boolean right = wing(PartKind.WING_RIGHT) == WingState.OFF;
            boolean left = wing(PartKind.WING_LEFT) == WingState.OFF;
            // +1 with only the right wing gone, -1 with only the left, 0 with both. tickFalling
            // yaws 7° per tick times this.
            fallSide = right && left ? 0 : (right ? 1 : -1);
            if (getState() != State.FALLING) setState(State.FALLING);
        } else if (hp <= spec().wingHealth() / 2 && current == WingState.OK) {
            setWing(side, WingState.DAMAGED);
        }
    }

    /** Right-clicking an idle munition with a control tablet links the tablet to it. */
    @Override
    public InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
        // A munition carried by another hands the click to its carrier.
        if (getVehicle() instanceof GuidedMunition carrier) return carrier.interact(player, hand);

        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(com.vallanor.registry.ModItems.CONTROL_TABLET.get())) return InteractionResult.PASS;
        if (!level().isClientSide) {
            // Only an idle munition can be linked.
            if (isIdle()) {
                stack.set(com.vallanor.registry.ModComponents.TABLET_LINK.get(),
                        new com.vallanor.item.TabletLink(getUUID(), getType().getDescriptionId()));
                player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                        "message.vallanor.linked", getName()), true);
            } else {
                player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                        "message.vallanor.already_launched"), true);
            }
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(item());
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    /** Parts take the ids reserved after the body's in the constructor. */
    @Override
    public void setId(int id) {
        super.setId(id);
        // parts is only assigned after super(...) returns, so any setId reaching here before that
        // finds it null.
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
        }
    }

    /** Rotates the body-local offsets into the world frame and re-pins each shell. */
    private void updateParts() {
        for (MunitionPart part : parts) {
            PartDef d = part.def;
            Vec3 p = localToWorld(d.right(), d.up(), d.forward(), 1);
            part.setOldPosAndRot();
            // Shells are positioned by their bottom, so centre them vertically on the point.
            part.setPos(p.x, p.y - d.height() / 2f, p.z);
        }
    }

    /** Body-local {@code right/up/forward} blocks to a world point, using this tick's orientation. */
    public Vec3 localToWorld(double right, double up, double forward, float partialTick) {
        // The client uses interpolated orientation and eased pitch and bank; the server uses the
        // raw values.
        float yaw = (level().isClientSide ? Mth.rotLerp(partialTick, yRotO, getYRot()) : getYRot()) * Mth.DEG_TO_RAD;
        float pitch = (level().isClientSide ? drawnPitch(partialTick) : getXRot()) * Mth.DEG_TO_RAD;
        float rollRad = (level().isClientSide ? getRoll(partialTick) : syncedRoll()) * Mth.DEG_TO_RAD;

        Vec3 f = Vec3.directionFromRotation(pitch * Mth.RAD_TO_DEG, yaw * Mth.RAD_TO_DEG);
        Vec3 r0 = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 u0 = r0.cross(f);
        Vec3 r = r0.scale(Mth.cos(rollRad)).subtract(u0.scale(Mth.sin(rollRad)));
        Vec3 u = u0.scale(Mth.cos(rollRad)).add(r0.scale(Mth.sin(rollRad)));

        // rotate about the body centre, centerY above the entity position
        double cy = spec().centerY();
        Vec3 base = (level().isClientSide ? getPosition(partialTick) : position()).add(0, cy, 0);
        // Up offsets are measured from the entity position, so centerY is taken back off after
        // rotating about the centre.
        return base.add(r.scale(right)).add(u.scale(up - cy)).add(f.scale(forward));
    }

    /** Unit vector the body faces. */
    public Vec3 forward() {
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    private Vec3 forwardFlat() {
        return Vec3.directionFromRotation(0, getYRot());
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        // Always ease over three client ticks, whatever step count is sent.
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        lerpSteps = 3;
    }

    /** Where the server last placed it, while still easing there; otherwise the current values. */
    public double lerpTargetX() { return lerpSteps > 0 ? lerpX : getX(); }
    public double lerpTargetY() { return lerpSteps > 0 ? lerpY : getY(); }
    public double lerpTargetZ() { return lerpSteps > 0 ? lerpZ : getZ(); }
    public float lerpTargetXRot() { return lerpSteps > 0 ? (float) lerpXRot : getXRot(); }
    public float lerpTargetYRot() { return lerpSteps > 0 ? (float) lerpYRot : getYRot(); }

    /** Client entry for the munition's feedback events. */
    @Override
    public void handleEntityEvent(byte id) {
        // Event bytes 80 to 86 are handled here as one contiguous range; new events must stay
        // inside it.
        if (id >= EVENT_DETONATE && id <= EVENT_IGNITE) {
            // Snap to the server position before showing a detonation or hit.
            if ((id == EVENT_DETONATE || id == EVENT_HIT) && lerpSteps > 0) {
                moveTo(lerpX, lerpY, lerpZ, getYRot(), getXRot());
                lerpSteps = 0;
            }
            com.vallanor.client.ClientHooks.munitionEvent(this, id);
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** Enlarged so the trail and glow do not pop at the frustum edge. */
    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(2.5);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn out to 1600 blocks.
        return distance < 1600D * 1600D;
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ---- drawn offset ----

    public void drawnFrom(Vec3 offset) {
        drawnOffsetO = offset;
        drawnOffset = offset;
    }

    /** The decaying render offset, interpolated for the frame. */
    public Vec3 drawnOffset(float partialTick) {
        // Identity comparison works because the decay above assigns Vec3.ZERO itself.
        return drawnOffsetO == Vec3.ZERO && drawnOffset == Vec3.ZERO ? Vec3.ZERO
            : drawnOffsetO.lerp(drawnOffset, partialTick);
    }

    /** Registers the munition with the client hooks once it appears. */
    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        com.vallanor.client.ClientHooks.munitionTracked(this);
    }

    @Override
    public void onClientRemoval() {
        super.onClientRemoval();
        if (isFlying() && !isPassenger()) com.vallanor.client.ClientHooks.munitionUntracked(this);
    }

    /** Stops tracking it and releases the chunks it held. */
    @Override
    public void remove(RemovalReason reason) {
        super.remove(reason);
        if (level() instanceof ServerLevel server) {
            TRACKED.remove(this);
            chunks.releaseAll(server);
        }
    }

    /** Saves the flight state. */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putByte("State", (byte) getState().ordinal());
        tag.putByte("WingRight", (byte) wing(PartKind.WING_RIGHT).ordinal());
        tag.putByte("WingLeft", (byte) wing(PartKind.WING_LEFT).ordinal());
        tag.putDouble("TargetX", target.x);
        tag.putDouble("TargetY", target.y);
        tag.putDouble("TargetZ", target.z);
        if (owner != null) tag.putUUID("Owner", owner);
        net.minecraft.nbt.ListTag routeTag = new net.minecraft.nbt.ListTag();
        for (Vec3 p : route) {
            CompoundTag point = new CompoundTag();
            point.putDouble("X", p.x);
            // Only X and Z are saved; waypoints load with Y 0, and guidance compares waypoints
            // horizontally.
            point.putDouble("Z", p.z);
            routeTag.add(point);
        }
        tag.put("Route", routeTag);
        tag.putInt("RouteIndex", routeIndex);
        tag.putDouble("Altitude", altitude);
        tag.putInt("StateTicks", stateTicks);
        tag.putInt("FlightTicks", flightTicks);
        tag.putDouble("Speed", speed);
        tag.putFloat("BodyHealth", bodyHealth);
        tag.putFloat("WingRightHealth", wingRightHealth);
        tag.putFloat("WingLeftHealth", wingLeftHealth);
        tag.putInt("FallSide", fallSide);
        tag.putFloat("Roll", syncedRoll());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        State state = State.values()[Mth.clamp(tag.getByte("State"), 0, State.values().length - 1)];
        // An expended munition does not come back: it loads as IDLE and is removed.
        entityData.set(DATA_STATE, (byte) (state == State.DETONATED ? State.IDLE : state).ordinal());
        if (state == State.DETONATED) discard();
        entityData.set(DATA_WING_RIGHT, (byte) Mth.clamp(tag.getByte("WingRight"), 0, 2));
        entityData.set(DATA_WING_LEFT, (byte) Mth.clamp(tag.getByte("WingLeft"), 0, 2));
        target = new Vec3(tag.getDouble("TargetX"), tag.getDouble("TargetY"), tag.getDouble("TargetZ"));
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        route.clear();
        // 10 is the NBT compound tag type.
        for (net.minecraft.nbt.Tag t : tag.getList("Route", 10)) {
            CompoundTag point = (CompoundTag) t;
            route.add(new Vec3(point.getDouble("X"), 0, point.getDouble("Z")));
        }
        routeIndex = tag.getInt("RouteIndex");
        altitude = tag.contains("Altitude") ? tag.getDouble("Altitude") : spec().cruiseHeight();
        stateTicks = tag.getInt("StateTicks");
        flightTicks = tag.getInt("FlightTicks");
        speed = tag.getDouble("Speed");
        // Older saves without health keep the constructor's full health.
        if (tag.contains("BodyHealth")) {
            bodyHealth = tag.getFloat("BodyHealth");
            wingRightHealth = tag.getFloat("WingRightHealth");
            wingLeftHealth = tag.getFloat("WingLeftHealth");
        }
        fallSide = tag.getInt("FallSide");
        entityData.set(DATA_ROLL, tag.getFloat("Roll"));

        // Rejoin the tracked set if it was in flight.
        if (!level().isClientSide && state != State.IDLE && state != State.DETONATED) TRACKED.add(this);
    }

    // Entity event bytes sent to clients.
    public static final byte EVENT_DETONATE = 80;
    public static final byte EVENT_WING_RIGHT_OFF = 81;
    public static final byte EVENT_WING_LEFT_OFF = 82;
    public static final byte EVENT_HIT = 83;
    public static final byte EVENT_LAUNCH = 84;
    public static final byte EVENT_GRAZE = 85;
    /** Drop over, guided flight begins (server → client). */
    public static final byte EVENT_IGNITE = 86;
}
