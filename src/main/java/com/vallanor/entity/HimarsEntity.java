package com.vallanor.entity;

import com.vallanor.client.ClientHooks;
import com.vallanor.item.HimarsPodItem;
import com.vallanor.mission.AirDefenceSites;
import com.vallanor.network.DistantSoundPayload;
import com.vallanor.registry.ModEntities;
import com.vallanor.registry.ModItems;
import com.vallanor.registry.ModParticles;
import com.vallanor.registry.ModSounds;

import java.util.Arrays;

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
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * M142 HIMARS: an {@link ArmyTruckEntity} carrying a six-tube rocket pod on a turntable.
 *
 * <p>The pod geometry lives in a {@link Pod} record so a subclass can swap it. The pod is fixed at
 * 45° elevation; the launcher slews in yaw, deploys only while standing still, fires one tube at a
 * time and folds again once nothing is wanted.
 *
 * <p>Two pod kinds, {@link Ammo#HE} and {@link Ammo#CLUSTER}, are loaded by hand; loading locks out
 * driving while it runs.
 */
public class HimarsEntity extends ArmyTruckEntity implements Artillery {
    public enum Ammo {
        /**
         * Ordinals are stored in synced data and in the "Ammo" and "Loading" tags. Reordering or
         * inserting constants changes what existing saves load as.
         */
        NONE, HE, CLUSTER;

        public String key() {
            // Locale.ROOT keeps the key the same in every default locale.
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * The ordinal is synced as a byte, so the order of these constants is part of the client
     * protocol.
     */
    public enum Stance {STOWED, DEPLOYING, DEPLOYED, STOWING}

    /**
     * The pod, in model pixels. It turns about {@code (pivotUp, pivotForward)}, is tipped up by
     * {@code elevation} about its hinge, and each tube sits at a {@code (tubeRight, tubeUp)} pair on
     * its face; {@code mouth} is the distance from the hinge out to the tube mouths.
     */
    protected record Pod(
            double pivotUp,
            double pivotForward,
            double hingeBack,
            double hingeUp,
            double mouth,
            double[] tubeRight,
            double[] tubeUp,
            float elevation) {
        public int tubes() {
            return tubeRight.length;
        }
    }

    /**
     * The HIMARS pod: two rows of three tubes.
     */
    private static final Pod HIMARS_POD = new Pod(
            21.2, -26,
            28.6, 25.4,
            56.35,
            new double[] {5.6, 0, -5.6, 5.6, 0, -5.6},
            new double[] {11.2, 11.2, 11.2, 5.6, 5.6, 5.6},
            45f);

    /** Degrees the launcher turns per tick. */
    private static final float SLEW = 1.5f;
    /** Degrees off the bearing that still count as laid. */
    private static final float LAID = 0.5f;
    /** Ticks the launcher stays deployed without orders before it folds. */
    private static final int STAY_UP = 160;
    /** Ticks to wait after deploying, or after losing the lay, before firing. */
    private static final int FIRST_WAIT = 30;
    private static final int LOAD_TICKS = 160;

    public static final byte EVENT_FIRE = 100;
    public static final byte EVENT_LOAD = 120;

    private static final EntityDataAccessor<Byte> DATA_STANCE = SynchedEntityData.defineId(HimarsEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_LAUNCHER = SynchedEntityData.defineId(HimarsEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_TUBES = SynchedEntityData.defineId(HimarsEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_AMMO = SynchedEntityData.defineId(HimarsEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_LOADING = SynchedEntityData.defineId(HimarsEntity.class, EntityDataSerializers.BOOLEAN);

    protected final Pod pod;

    /**
     * Aim point for each tube that still has to fire; cleared when it fires or when the tube turns out
     * to be empty.
     */
    private final Vec3[] mission;
    /** Where each fired tube's rocket goes, and the tick it leaves. */
    private final Vec3[] leaving;
    private final int[] leaveAt;
    private int stanceTicks;
    private int gap;
    /** Ticks left to stay deployed without orders before the launcher folds. */
    private int stayUp;
    private int loadLeft;
    /** Chunks held for the launcher and for the target, {@code Long.MIN_VALUE} when none. */
    private long heldLand = Long.MIN_VALUE;
    private long heldTarget = Long.MIN_VALUE;
    /** The pod being loaded, held until {@link #load} seats it. */
    private Ammo incoming = Ammo.NONE;
    @Nullable
    private Player orderedBy;
    /**
     * Scatter radius of the current order; 0 aims with ranging.
     */
    private int area;
    private final Artillery.Ranging ranging = new Artillery.Ranging();

    /**
     * Tick each tube last fired, for its launch animation.
     */
    private final int[] firedAt;
    /**
     * Tick of the last {@link #EVENT_LOAD}, for the reload animation.
     */
    private int loadedAt = -100;
    /**
     * Set when an event arrives so the matching animation restarts: one per tube, and one for the
     * reload.
     */
    private final boolean[] restart;

    /**
     * Client-side turntable yaw, eased toward {@link #launcherYaw()}, and its value last tick.
     */
    public float launcherO;
    public float launcher;

    /**
     * m Circular error probable of the flight software; {@link #fall} scatters with
     * σ = CEP / √(2 ln 2).
     */
    private static final double CEP = 5;

    public HimarsEntity(EntityType<? extends HimarsEntity> type, Level level) {
        this(type, level, Kind.HIMARS, HIMARS_POD);
    }

    /**
     * For subclasses with their own kind and {@link Pod}.
     */
    protected HimarsEntity(EntityType<? extends HimarsEntity> type, Level level, Kind kind, Pod pod) {
        super(type, level, kind);
        this.pod = pod;
        int tubes = pod.tubes();
        mission = new Vec3[tubes];
        leaving = new Vec3[tubes];
        leaveAt = new int[tubes];
        firedAt = new int[tubes];
        // Starting at -100 keeps the fire animations from playing when the entity spawns.
        Arrays.fill(firedAt, -100);
        // The extra last slot is the reload animation's restart flag.
        restart = new boolean[tubes + 1];
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STANCE, (byte) Stance.STOWED.ordinal());
        builder.define(DATA_LAUNCHER, 0f);
        builder.define(DATA_TUBES, 0);
        builder.define(DATA_AMMO, (byte) Ammo.NONE.ordinal());
        builder.define(DATA_LOADING, false);
    }

// Rocket

    /**
     * The pod item that carries {@code ammo}, or null for none.
     */
    @Nullable
    public Item podItem(Ammo ammo) {
        return switch (ammo) {
            case NONE -> null;
            case HE -> ModItems.HIMARS_POD_HE.get();
            case CLUSTER -> ModItems.HIMARS_POD_CLUSTER.get();
        };
    }

    /**
     * The rocket entity a subclass flies.
     */
    protected net.minecraft.world.entity.EntityType<HimarsRocketEntity> rocketType() {
        return ModEntities.HIMARS_ROCKET.get();
    }

    /**
     * Ticks to run the erector either way.
     */
    protected int deployTicks() {
        return 52;
    }

    /**
     * Ticks between rockets.
     */
    protected int salvoGap() {
        // The result is 90 to 129 ticks, since nextInt(40) gives 0 to 39.
        return SALVO_GAP + random.nextInt(SALVO_GAP_VAR);
    }

    /**
     * Offset along the tube axis from the mouth, in blocks, where a rocket is spawned.
     */
    protected double exit() {
        // A negative offset spawns the rocket two blocks back inside the tube, behind the mouth.
        return -2;
    }

    @Override
    public double minRange() {
        return 150;
    }

    @Override
    public double maxRange() {
        return 3000;
    }

    /**
     * Fixed dispersion that does not grow with range.
     */
    @Override
    public double[] spread(double far) {
        return new double[] {12, 12};
    }

    /**
     * Guided rockets fly to the aim point; unguided ones take theirs from ranging.
     */
    protected boolean guided() {
        return true;
    }

    /**
     * Scatter the impact point about the target, clamped to 3σ.
     */
    protected Vec3 fall(Vec3 target) {
        // GAUSS is CEP / √(2 ln 2) = 5 / 1.1774 ≈ 4.2466 blocks. Clamping each axis at ±3σ keeps
        // any one axis within about 12.7 blocks of the target.
        double sigma = GAUSS;

        return target.add(
                Mth.clamp(random.nextGaussian(), -3, 3) * sigma,
                0,
                Mth.clamp(random.nextGaussian(), -3, 3) * sigma);
    }

    @Override
    public boolean loading() {
        return entityData.get(DATA_LOADING);
    }

    public Stance stance() {
        // The clamp turns an out-of-range synced byte into the last stance instead of throwing.
        return Stance.values()[Mth.clamp(entityData.get(DATA_STANCE), 0, Stance.values().length - 1)];
    }

    private void setStance(Stance stance) {
        entityData.set(DATA_STANCE, (byte) stance.ordinal());
        stanceTicks = 0;
    }

    public float launcherYaw() {
        return entityData.get(DATA_LAUNCHER);
    }

    public Ammo ammo() {
        return Ammo.values()[Mth.clamp(entityData.get(DATA_AMMO), 0, Ammo.values().length - 1)];
    }

    public int tubes() {
        return pod.tubes();
    }

    @Override
    public boolean loaded(int tube) {
        return (entityData.get(DATA_TUBES) >> tube & 1) != 0;
    }

    public int rockets() {
        return Integer.bitCount(entityData.get(DATA_TUBES) & full());
    }

    private int full() {
        // The tube mask has one bit per tube: six tubes give (1 << 6) - 1 = 63. Java takes shift
        // counts mod 32, so a pod with more than 31 tubes would give a wrong mask.
        return (1 << pod.tubes()) - 1;
    }

    @Override
    public String panelName() {
        return kind.model;
    }

    @Override
    public byte siteKind() {
        return AirDefenceSites.HIMARS;
    }

// Chunk holding

    /**
     * Registers the launcher with {@link Artillery#LOADED} on the server.
     */
    @Override
    public void onAddedToLevel() {
        super.onAddedToLevel();
        // Wrecks are never registered, so they cannot take orders.
        if (!level().isClientSide && !isWreck())
            Artillery.LOADED.add(this);
    }

    /**
     * Hold the chunks around the launcher while it has work.
     */
    private void holdLand() {
        if (heldLand == Long.MIN_VALUE && level() instanceof ServerLevel server) {
            heldLand = chunkPosition().toLong();
            MunitionChunkLoader.holdAround(server, getUUID(), heldLand);
        }
    }

    /**
     * Hold the target's chunk, letting go of the previous one.
     */
    private void holdTarget(BlockPos target) {
        long chunk = ChunkPos.asLong(target);
        // Ordering the same chunk again keeps the existing hold rather than releasing and
        // re-taking it.
        if (chunk == heldTarget || !(level() instanceof ServerLevel server))
            return;

        letGoOfTarget();
        heldTarget = chunk;
        MunitionChunkLoader.hold(server, getUUID(), heldTarget, false);
    }

    private void letGoOfTarget() {
        if (heldTarget != Long.MIN_VALUE && level() instanceof ServerLevel server)
            MunitionChunkLoader.letGo(server, getUUID(), heldTarget, false);

        heldTarget = Long.MIN_VALUE;
    }

    private void letGoOfLand() {
        letGoOfTarget();

        if (heldLand != Long.MIN_VALUE && level() instanceof ServerLevel server)
            MunitionChunkLoader.letGoAround(server, getUUID(), heldLand);

        heldLand = Long.MIN_VALUE;
    }

    @Override
    public void onRemovedFromLevel() {
        super.onRemovedFromLevel();
        letGoOfLand();
        Artillery.LOADED.remove(this);

        // The site record is dropped only when the entity is destroyed, not when its chunk
        // unloads.
        if (getRemovalReason() != null && getRemovalReason().shouldDestroy() && level() instanceof ServerLevel server)
            AirDefenceSites.get(server.getServer()).remove(getUUID());
    }

    /**
     * Estimated time of flight in seconds.
     */
    @Override
    public double flightSeconds(double far) {
        // At 3000 blocks this gives 3000 · 1.45 / 300 + 1 = 15.5 s; at 150 blocks it gives about
        // 1.73 s.
        return far * 1.45 / 300 + 1;
    }

    @Override
    public int rounds() {
        return rockets();
    }

    @Override
    public int capacity() {
        return pod.tubes();
    }

    /**
     * Number of distinct tube columns on the pod face.
     */
    @Override
    public int slotColumns() {
        // The HIMARS pod has tube columns at 5.6, 0 and -5.6, so this is 3.
        return (int) Arrays.stream(pod.tubeRight()).distinct().count();
    }

    @Override
    public int maxSalvo() {
        return pod.tubes();
    }

    @Nullable
    @Override
    public String ammoKey() {
        return ammo() == Ammo.NONE ? null : ammo().key();
    }

    @Override
    public String stanceKey() {
        return "launcher." + stance().name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public boolean stowed() {
        return stance() == Stance.STOWED;
    }

    /**
     * Drives only with the launcher stowed and no loading under way.
     */
    @Override
    protected boolean canDrive() {
        return stance() == Stance.STOWED && !loading() && super.canDrive();
    }

    @Override
    protected Component whyNotDriving() {
        if (stance() != Stance.STOWED)
            return Component.translatable("message.vallanor.artillery.deployed");
        else if (loading())
            return Component.translatable("message.vallanor.himars.loading");
        else
            return super.whyNotDriving();
    }

// Geometry & orders

    /**
     * World position of a tube's mouth for a launcher yaw: the tube is tipped up by the pod's
     * elevation about its hinge, turned by {@code yaw}, and placed on the hull.
     */
    public Vec3 mouth(int tube, float yaw) {
        double e = pod.elevation() * Mth.DEG_TO_RAD;
        double u = pod.tubeUp()[tube];
        // This rotates the tube's offset on the pod face by the elevation. For tube 0 at 45°,
        // ahead = (56.35 - 11.2) · 0.7071 ≈ 31.93 and up = (56.35 + 11.2) · 0.7071 ≈ 47.77 model
        // pixels.
        double ahead = pod.mouth() * Math.cos(e) - u * Math.sin(e);
        double up = pod.mouth() * Math.sin(e) + u * Math.cos(e);

        // Turn in the horizontal frame about the pivot, then place the point on the hull.
        double r = pod.tubeRight()[tube];
        double f = -pod.hingeBack() + ahead;
        double a = yaw * Mth.DEG_TO_RAD;
        double right = r * Math.cos(a) + f * Math.sin(a);
        double forward = -r * Math.sin(a) + f * Math.cos(a);

        // Model pixels are divided by 16 to get blocks.
        return onHullPoint(right / 16, (pod.hingeUp() + up) / 16, (pod.pivotForward() + forward) / 16);
    }

    /**
     * Unit vector along the tubes for a launcher yaw, at the pod's fixed elevation.
     */
    public Vec3 tubeDirection(float yaw) {
        double e = pod.elevation() * Mth.DEG_TO_RAD;
        double a = yaw * Mth.DEG_TO_RAD;

        // Subtracting the hull origin turns the placed point back into a direction.
        Vec3 d = onHullPoint(Math.cos(e) * Math.sin(a), Math.sin(e), Math.cos(e) * Math.cos(a))
                .subtract(onHullPoint(0, 0, 0));

        return d.normalize();
    }

    /**
     * The yaw that points the tubes at {@code target}.
     */
    private float bearingTo(Vec3 target) {
        Vec3 pivot = onHullPoint(0, pod.pivotUp() / 16, pod.pivotForward() / 16);
        // atan2(-dx, dz) follows Minecraft's yaw convention, where 0 faces +Z and positive yaw
        // turns toward -X. Subtracting the hull yaw makes the bearing relative to the truck.
        float bearing = (float) (Mth.atan2(-(target.x - pivot.x), target.z - pivot.z) * Mth.RAD_TO_DEG);

        return Mth.wrapDegrees(bearing - getYRot());
    }

    @Override
    public boolean order(Player player, @Nullable BlockPos target, int count, int area) {
        // Every order first cancels the outstanding missions, even one that is then rejected for
        // range or for having no loaded tubes.
        Arrays.fill(mission, null);

        if (target == null) {
            // A null target is a cease-fire. Zeroing stayUp lets a deployed launcher slew home and
            // fold at once instead of waiting STAY_UP ticks.
            stayUp = 0;
            return false;
        }

        // Range is the horizontal distance from the truck's own position to the block centre, not
        // from the pivot.
        double far = Math.hypot(target.getX() + 0.5 - getX(), target.getZ() + 0.5 - getZ());

        if (far < minRange() || far > maxRange()) {
            player.displayClientMessage(
                    Component.translatable("message.vallanor.artillery.out_of_range", (int) minRange(), (int) maxRange())
                            .withStyle(ChatFormatting.RED),
                    true);
            return false;
        }

        int laid = 0;
        // The height is left NaN because nothing here reads it. bearingTo uses only x and z, fall
        // adds nothing to y, and launchRocket takes the ground height from the heightmap.
        Vec3 aim = new Vec3(target.getX() + 0.5, Double.NaN, target.getZ() + 0.5);

        // Missions go to the lowest-numbered loaded tubes, up to count of them. A count of zero or
        // less lays nothing and returns false.
        for (int tube = 0; tube < pod.tubes() && laid < count; tube++)
            if (loaded(tube)) {
                mission[tube] = aim;
                laid++;
            }

        if (laid == 0)
            return false;

        // Ranging is only aimed for point fire; area fire scatters through Artillery.inArea
        // instead.
        this.area = Mth.clamp(area, 0, 300);
        if (this.area == 0) ranging.aimAt(aim, random);
        orderedBy = player;
        holdLand();
        holdTarget(target);

        player.displayClientMessage(
                (Math.abs(speed()) > 0.02 && stance() == Stance.STOWED)
                        ? Component.translatable("message.vallanor.artillery.stopping")
                        : Component.translatable("message.vallanor.artillery.ordered", laid),
                true);
        return true;
    }

    private boolean firing() {
        for (Vec3 t : mission)
            if (t != null)
                return true;

        return false;
    }

// Fire cycle

    @Override
    public void tick() {
        super.tick();
        stanceTicks++;

        if (level().isClientSide) {
            launcherO = launcher;
            // The displayed yaw closes half the remaining gap each tick; 10° off becomes 5°, then
            // 2.5°.
            launcher += Mth.wrapDegrees(launcherYaw() - launcher) * 0.5f;
            return;
        }

        if (isWreck())
            return;

        // Decrementing only while positive seats the pod exactly once, LOAD_TICKS ticks after
        // startLoading.
        if (loadLeft > 0 && --loadLeft == 0)
            load(incoming);

        // Launch the rockets of tubes that have fired.
        for (int tube = 0; tube < pod.tubes(); tube++)
            if (leaving[tube] != null && tickCount >= leaveAt[tube]) {
                launchRocket(tube, leaving[tube]);
                leaving[tube] = null;
            }

        boolean wanted = firing();
        // Nothing wanted and folded for a while: release the held chunks.
        if (!wanted && stance() == Stance.STOWED && stanceTicks > 20) letGoOfLand();
        switch (stance()) {
            case STOWED -> {
                // Deploying waits for the truck to stop, and canDrive refuses to move it until
                // stowed again. That is why a moving truck's order answers "stopping".
                if (wanted && Math.abs(speed()) < 0.02) {
                    setStance(Stance.DEPLOYING);

                    level().playSound(null, getX(), getY() + 2, getZ(), SoundEvents.PISTON_EXTEND, SoundSource.NEUTRAL, 1.5f, 0.6f);
                }
            }

            case DEPLOYING -> {
                if (stanceTicks >= deployTicks()) {
                    setStance(Stance.DEPLOYED);
                    gap = FIRST_WAIT;
                }
            }

            case DEPLOYED -> {
                if (wanted) {
                    // STAY_UP is reset on every tick with orders. The 160-tick countdown starts
                    // only once the last mission is gone.
                    stayUp = STAY_UP;
                    lay();
                } else if (stayUp > 0)
                    stayUp--;
                else if (slew(0)) {
                    setStance(Stance.STOWING);

                    level().playSound(null, getX(), getY() + 2, getZ(), SoundEvents.PISTON_CONTRACT, SoundSource.NEUTRAL, 1.5f, 0.6f);
                }
            }

            case STOWING -> {
                if (stanceTicks >= deployTicks()) {
                    setStance(Stance.STOWED);
                    entityData.set(DATA_LAUNCHER, 0f);
                }
            }
        }
    }

    /**
     * Slew to the first outstanding mission that has something to go with it, and launch when laid.
     */
    private void lay() {
        if (gap > 0)
            gap--;

        // Missions on empty tubes are dropped.
        int tube = -1;
        for (int i = 0; i < pod.tubes(); i++) {
            if (mission[i] != null && loaded(i)) {
                tube = i;
                break;
            } else if (mission[i] != null)
                mission[i] = null;
        }

        if (tube < 0)
            return;

        boolean laid = slew(bearingTo(mission[tube]));

        // Not laid yet: wait at least FIRST_WAIT ticks once it is.
        if (!laid && gap < FIRST_WAIT)
            gap = FIRST_WAIT;

        if (laid && gap == 0) {
            fire(tube, mission[tube]);
            mission[tube] = null;
            // The next rocket waits 90 to 129 ticks, and the launcher must stay laid for it.
            gap = salvoGap();
        }
    }

    /**
     * Turn one tick toward {@code want}; true once within {@link #LAID} degrees of it.
     */
    private boolean slew(float want) {
        float now = launcherYaw();
        float d = Mth.wrapDegrees(want - now);

        entityData.set(DATA_LAUNCHER, Mth.wrapDegrees(now + Mth.clamp(d, -SLEW, SLEW)));

        // The test uses the error from before this tick's step. The tick that reports laid has
        // also closed the last ≤ 0.5° exactly. A full 180° turn takes 120 ticks at 1.5° a tick.
        return Math.abs(d) <= LAID;
    }

    /**
     * Shoot {@code tube}, arming its rocket at the scattered impact point.
     */
    private void fire(int tube, Vec3 target) {
        // Empty the tube and tell the clients.
        entityData.set(DATA_TUBES, entityData.get(DATA_TUBES) & ~(1 << tube));
        // The event id carries the tube index, which is how the client knows which mouth to show.
        level().broadcastEntityEvent(this, (byte) (EVENT_FIRE + tube));

        // Area fire scatters over the area, guided rockets take the aim point, the rest are ranged;
        // fall() adds the CEP on top.
        leaving[tube] = fall(area > 0 ? Artillery.inArea(random, target, area) : (guided() ? target : ranging.next(target, random)));
        leaveAt[tube] = tickCount;

        var m = mouth(tube, launcherYaw());
        PacketDistributor.sendToPlayersNear(
                (ServerLevel) level(),
                null,
                m.x, m.y, m.z,
                DistantSoundPayload.HEARING_RANGE,
                DistantSoundPayload.himarsLaunch(m.x, m.y, m.z)
        );

        // Recoil kicks the suspension.
        suspension.kick(launcherYaw() + 180, 0.0015);
    }

    private void launchRocket(int tube, Vec3 target) {
        Vec3 dir = tubeDirection(launcherYaw());

        Vec3 from = mouth(tube, launcherYaw()).add(dir.scale(exit()));

        int x = Mth.floor(target.x), z = Mth.floor(target.z);
        // If the target chunk is not loaded, the heightmap cannot be read, and the rocket is given
        // the launch height instead.
        double ground = level().hasChunkAt(BlockPos.containing(target.x, 0, target.z))
                ? level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                : from.y;

        HimarsRocketEntity.launch(
                (ServerLevel) level(),
                rocketType(),
                from,
                dir,
                new Vec3(target.x, ground, target.z),
                ammo(),
                orderedBy != null ? orderedBy.getUUID() : owner());
    }

// Production

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (!isWreck() && stack.getItem() instanceof HimarsPodItem load) {
            // The client always answers SUCCESS for a pod item; only the server checks the
            // conditions and consumes the item.
            if (level().isClientSide)
                return InteractionResult.SUCCESS;
            else if (load != podItem(load.ammo))
                player.displayClientMessage(Component.translatable("message.vallanor.himars.wrong_rockets").withStyle(ChatFormatting.RED), true);
            else if (loading())
                player.displayClientMessage(Component.translatable("message.vallanor.himars.loading").withStyle(ChatFormatting.RED), true);
            else if (rockets() > 0)
                player.displayClientMessage(Component.translatable("message.vallanor.himars.still_loaded", rockets()).withStyle(ChatFormatting.RED), true);
            else if (stance() != Stance.STOWED)
                player.displayClientMessage(Component.translatable("message.vallanor.artillery.deployed").withStyle(ChatFormatting.RED), true);
            else {
                startLoading(load.ammo);
                stack.consume(1, player);

                player.displayClientMessage(Component.translatable("message.vallanor.himars.loaded", load.getDescription()), true);

                return InteractionResult.CONSUME;
            }

            return InteractionResult.FAIL;
        } else {
            return super.interact(player, hand);
        }
    }

    public void startLoading(Ammo ammo) {
        incoming = ammo;
        loadLeft = LOAD_TICKS;

        entityData.set(DATA_LOADING, true);
        // Ammo reads NONE while loading; the new kind is held in incoming until load seats it.
        entityData.set(DATA_AMMO, (byte) Ammo.NONE.ordinal());
    }

    public void load(Ammo ammo) {
        loadLeft = 0;

        entityData.set(DATA_LOADING, false);
        entityData.set(DATA_AMMO, (byte) ammo.ordinal());
        entityData.set(DATA_TUBES, full());

        level().broadcastEntityEvent(this, EVENT_LOAD);
    }

    /**
     * Only a pod being loaded or still full comes back as an item.
     */
    @Override
    public void packUp() {
        Item load = podItem(loading() ? incoming : ammo());

        // A partly fired pod comes back as nothing; only a full pod or one still being loaded is
        // returned.
        if (load != null && (loading() || rockets() == pod.tubes()))
            spawnAtLocation(new ItemStack(load));

        super.packUp();
    }

    /**
     * A knocked-out launcher drops its orders and its site; rockets still in the pod go up with it.
     */
    @Override
    protected void knockOut() {
        // The count must be taken before super.knockOut and the explosion. Six rockets give power
        // min(12, 3 + 6) = 9.
        int left = rockets();
        Arrays.fill(mission, null);
        Artillery.LOADED.remove(this);

        // The level is cast to ServerLevel, so this must only be called on the server.
        AirDefenceSites.get(((ServerLevel) level()).getServer()).remove(getUUID());

        super.knockOut();

        if (left > 0) {
            var c = onHullPoint(0, 2.2, (pod.pivotForward() - pod.hingeBack() + pod.mouth() / 2) / 16);
            float power = Math.min(12, 3 + left);
            level().explode(this, null, new WarheadBlast(1), c.x, c.y, c.z, power, false, Level.ExplosionInteraction.TNT,
                    ModParticles.FLASH.get(), ModParticles.FLASH.get(), ModSounds.SILENT);

            PacketDistributor.sendToPlayersNear((ServerLevel) level(), null, c.x, c.y, c.z, DistantSoundPayload.HEARING_RANGE,
                    DistantSoundPayload.blast(c.x, c.y, c.z, power, true));

            // The tubes are emptied after the blast so the same rockets cannot go up twice.
            entityData.set(DATA_TUBES, 0);
        }
    }

// Model animation

    /**
     * Client side of the fire and load events.
     */
    @Override
    public void handleEntityEvent(byte id) {
        // Fire events take ids from EVENT_FIRE up to EVENT_FIRE + tubes - 1. This range is tested
        // before EVENT_LOAD, so a pod with more than 20 tubes would read the load event as a shot
        // from tube 20.
        if (id >= EVENT_FIRE && id < EVENT_FIRE + pod.tubes()) {
            int tube = id - EVENT_FIRE;
            firedAt[tube] = tickCount;
            restart[tube] = true;

            var m = mouth(tube, launcherYaw());
            ClientHooks.himarsLaunch(level(), m, tubeDirection(launcherYaw()), pod.mouth() / 16, position());
        } else if (id == EVENT_LOAD) {
            loadedAt = tickCount;
            restart[pod.tubes()] = true;
        } else
            super.handleEntityEvent(id);
    }

    /**
     * Is tube {@code tube} inside its launch animation right now.
     */
    public boolean leavingTube(int tube) {
        // The launch animation runs for 13 ticks after the fire event.
        return tickCount - firedAt[tube] < 13;
    }

// Lamps & exhaust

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
        return new Vec3(15.8 / 16, 2.95, 25.0 / 16);
    }

    @Override
    public Vec3 exhaustDirection() {
        return new Vec3(0, 1, 0);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putByte("Ammo", (byte) ammo().ordinal());
        tag.putInt("Tubes", entityData.get(DATA_TUBES));

        Stance s = stance();
        // DEPLOYING is saved as deployed and STOWING as stowed. Missions and stayUp are not saved,
        // so a launcher loaded deployed has no orders and slews home at once.
        tag.putBoolean("Deployed", s == Stance.DEPLOYED || s == Stance.DEPLOYING);
        tag.putFloat("Launcher", launcherYaw());
        if (loading())
            tag.putByte("Loading", (byte) incoming.ordinal());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);

        // A stray byte here is caught by the clamp in ammo().
        entityData.set(DATA_AMMO, tag.getByte("Ammo"));
        // The mask drops bits beyond this pod's tubes.
        entityData.set(DATA_TUBES, tag.getInt("Tubes") & full());

        boolean up = tag.getBoolean("Deployed");

        setStance(up ? Stance.DEPLOYED : Stance.STOWED);
        entityData.set(DATA_LAUNCHER, up ? tag.getFloat("Launcher") : 0f);

        // Saved mid-load: comes back fully loaded with the incoming pod.
        if (tag.contains("Loading")) {
            entityData.set(DATA_AMMO, tag.getByte("Loading"));
            entityData.set(DATA_TUBES, full());
        }
    }

// Geckolib

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        super.registerControllers(controllers);

        RawAnimation deploy = RawAnimation.begin().thenPlayAndHold(anim("deploy"));
        RawAnimation stow = RawAnimation.begin().thenPlayAndHold(anim("stow"));

        controllers.add(new AnimationController<HimarsEntity>(this, "launcher", 0, state -> {
            if (isWreck()) return PlayState.STOP;
            return switch (stance()) {
                case STOWED -> PlayState.STOP;

                // deploy plays and holds its last frame through DEPLOYED, so the pod stays raised.
                case DEPLOYING, DEPLOYED -> state.setAndContinue(deploy);
                case STOWING -> state.setAndContinue(stow);
            };
        }));

        // One controller per tube, so each launch animates on its own.
        for (int tube = 0; tube < pod.tubes(); tube++) {
            int t = tube;
            RawAnimation fire = RawAnimation.begin().thenPlayAndHold(anim("fire_" + t));

            controllers.add(new AnimationController<HimarsEntity>(this, "tube_" + t, 0, state -> {
                if (isWreck() || !leavingTube(t)) return PlayState.STOP;
                // The restart flag forces a reset, so a tube fired again while its animation is
                // still within range replays from the start.
                if (restart[t]) {
                    restart[t] = false;
                    state.getController().forceAnimationReset();
                }
                return state.setAndContinue(fire);
            }));
        }

        RawAnimation reload = RawAnimation.begin().thenPlayAndHold(anim("reload"));
        controllers.add(new AnimationController<HimarsEntity>(this, "reload", 0, state -> {
            // The reload animation runs for 17 ticks after the load event.
            if (isWreck() || tickCount - loadedAt >= 17) return PlayState.STOP;
            if (restart[pod.tubes()]) {
                restart[pod.tubes()] = false;
                state.getController().forceAnimationReset();
            }
            return state.setAndContinue(reload);
        }));
    }

    private static final Vec3[] HEADLAMPS = {new Vec3(-13.5 / 16, 13.5 / 16, 58.0 / 16), new Vec3(13.5 / 16, 13.5 / 16, 58.0 / 16)};
    private static final Vec3[] TAILLAMPS = {new Vec3(-15.0 / 16, 14.0 / 16, -58.5 / 16), new Vec3(15.0 / 16, 14.0 / 16, -58.5 / 16)};
    /** σ of the impact scatter that goes with {@link #CEP}. */
    private static final double GAUSS = 4.246645150331238;
    private static final int SALVO_GAP = 90, SALVO_GAP_VAR = 40;
}
