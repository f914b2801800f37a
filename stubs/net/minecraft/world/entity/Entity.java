// Stand-in for Minecraft's Entity.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Imitates Minecraft's Entity with far fewer behaviours. There is no custom name, silence, fire,
 * air, portal or below-world handling, and the level is never told when the entity moves.
 * Collision, water detection, riding and saving are rewritten more simply, so their results and
 * save format need not match the game's.
 */
public abstract class Entity implements SyncedDataHolder {
    public static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    private static final int FLAG_SHIFT_KEY_DOWN = 1;
    /**
     * The view scale is a constant 1 here; Minecraft's can be changed from the client's entity
     * distance option.
     */
    private static final double viewScale = 1.0;
    private static final double EPS = 1.0E-7;

    @FunctionalInterface public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    public int tickCount;
    public double xo, yo, zo;
    public float yRotO, xRotO;
    private float yRot, xRot;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private ChunkPos chunkPosition = new ChunkPos(0, 0);
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;
    protected boolean onGround;
    public boolean horizontalCollision, verticalCollision, verticalCollisionBelow;
    public boolean hurtMarked;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean hasImpulse;
    public int invulnerableTime;
    public float fallDistance;
    protected boolean wasTouchingWater;
    private boolean invulnerable;
    private RemovalReason removalReason;
    private Entity vehicle;
    private List<Entity> passengers = List.of();
    protected int boardingCooldown;
    private CompoundTag persistentData;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        this.setPos(0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_NO_GRAVITY, false);
        this.defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    // ---- identity ----

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public RandomSource getRandom() { return random; }
    public SynchedEntityData getEntityData() { return entityData; }
    public MinecraftServer getServer() { return level.getServer(); }
    public HolderLookup.Provider registryAccess() { return level.registryAccess(); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    /**
     * Always the entity type's description. Minecraft returns the custom name when one is set, and
     * this stub has no custom names.
     */
    public Component getName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    /**
     * Always null here; Minecraft looks up the team for the entity's scoreboard name in the
     * level's scoreboard.
     */
    public PlayerTeam getTeam() { return null; }
    public boolean is(Entity entity) { return this == entity; }
    public void sendSystemMessage(Component message) { }

    // ---- position and rotation ----

    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getEyeY() { return position.y + eyeHeight; }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return blockPosition; }
    public ChunkPos chunkPosition() { return chunkPosition; }
    public float getEyeHeight() { return eyeHeight; }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }

    public Vec3 getEyePosition(float partialTick) {
        double x = xo + (getX() - xo) * partialTick;
        double y = yo + (getY() - yo) * partialTick + eyeHeight;
        double z = zo + (getZ() - zo) * partialTick;
        return new Vec3(x, y, z);
    }

    public Vec3 getPosition(float partialTick) {
        return new Vec3(xo + (getX() - xo) * partialTick, yo + (getY() - yo) * partialTick, zo + (getZ() - zo) * partialTick);
    }

    /**
     * Unlike Minecraft's setPosRaw, this does not call the level's entity callback after a move;
     * only the cached block and chunk positions are updated.
     */
    public void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
            if (bx != blockPosition.getX() || by != blockPosition.getY() || bz != blockPosition.getZ()) {
                blockPosition = new BlockPos(bx, by, bz);
                if ((bx >> 4) != chunkPosition.x || (bz >> 4) != chunkPosition.z) chunkPosition = new ChunkPos(blockPosition);
            }
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
        reapplyPosition();
    }

    public void moveTo(double x, double y, double z) { moveTo(x, y, z, getYRot(), getXRot()); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        absMoveTo(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(Math.max(-90.0F, Math.min(90.0F, xRot)) % 360.0F);
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void absMoveTo(double x, double y, double z) {
        double cx = Math.max(-3.0E7, Math.min(3.0E7, x)), cz = Math.max(-3.0E7, Math.min(3.0E7, z));
        xo = cx; yo = y; zo = cz;
        setPos(cx, y, cz);
    }

    /**
     * Minecraft's version acts only on a server level and then also moves the passengers. This one
     * moves the entity alone, on either side.
     */
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public void dismountTo(double x, double y, double z) { teleportTo(x, y, z); }

    public void setOldPosAndRot() {
        xo = getX();
        yo = getY();
        zo = getZ();
        yRotO = getYRot();
        xRotO = getXRot();
    }

    protected void reapplyPosition() { setPos(position.x, position.y, position.z); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = xRot;
    }

    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) { }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : yRotO + (getYRot() - yRotO) * partialTick;
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : xRotO + (getXRot() - xRotO) * partialTick;
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getViewXRot(partialTick), getViewYRot(partialTick));
    }

    public Vec3 getLookAngle() { return calculateViewVector(getXRot(), getYRot()); }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double horizontal = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * horizontal, -Math.sin(pitch), Math.cos(yaw) * horizontal);
    }

    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot(wrapDegrees((float) -Math.toDegrees(Math.atan2(dy, horizontal))));
        setYRot(wrapDegrees((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F));
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    private static float wrapDegrees(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public double distanceTo(Entity other) { return Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { this.deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public boolean isNoGravity() { return entityData.get(DATA_NO_GRAVITY); }
    public void setNoGravity(boolean noGravity) { entityData.set(DATA_NO_GRAVITY, noGravity); }

    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    /** Where the last position packet put it; the stand-in sends exact positions, so this records nothing. */
    public void syncPacketPositionCodec(double x, double y, double z) { }

    public void lerpMotion(double x, double y, double z) { setDeltaMovement(x, y, z); }

    protected void lerpPositionAndRotationStep(int steps, double x, double y, double z, double yRot, double xRot) {
        double f = 1.0 / steps;
        double nx = getX() + (x - getX()) * f, ny = getY() + (y - getY()) * f, nz = getZ() + (z - getZ()) * f;
        double dyRot = ((yRot - getYRot()) % 360.0 + 540.0) % 360.0 - 180.0;
        setYRot(getYRot() + (float) (dyRot * f));
        setXRot(getXRot() + (float) ((xRot - getXRot()) * f));
        setPos(nx, ny, nz);
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    /** Moves by `movement`, clipped against block collision shapes and colliding entities (stepping up to maxUpStep() when on the ground). */
    public void move(MoverType type, Vec3 movement) {
        // Unlike Minecraft's move, this skips the sneaking edge back-off, the stuck-in-block speed
        // scaling, block callbacks such as stepOn and entityInside, and step sounds.
        if (noPhysics) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        AABB box = getBoundingBox();
        double mx = movement.x, my = movement.y, mz = movement.z;
        float step = maxUpStep();
        AABB area = box.expandTowards(mx, my, mz).inflate(EPS);
        if (step > 0.0F) area = area.expandTowards(0.0, step, 0.0);
        List<AABB> obstacles = collisionBoxes(area);
        double[] c = collide(obstacles, box, mx, my, mz);
        boolean downward = my < 0.0 && c[1] != my;
        if (step > 0.0F && (onGround || downward) && (c[0] != mx || c[2] != mz)) {
            double[] climbed = climb(obstacles, onGround ? box : box.move(0.0, c[1], 0.0), mx, my, mz, step);
            if (climbed != null && climbed[0] * climbed[0] + climbed[2] * climbed[2] > c[0] * c[0] + c[2] * c[2] + EPS) {
                if (!onGround) climbed[1] += c[1];
                c = climbed;
            }
        }
        double cx = c[0], cy = c[1], cz = c[2];
        if (cx * cx + cy * cy + cz * cz > EPS * EPS) setPos(getX() + cx, getY() + cy, getZ() + cz);
        boolean xBlocked = Math.abs(mx - cx) > EPS, zBlocked = Math.abs(mz - cz) > EPS;
        horizontalCollision = xBlocked || zBlocked;
        verticalCollision = my != cy;
        verticalCollisionBelow = verticalCollision && my < 0.0;
        onGround = verticalCollisionBelow;
        if (onGround) {
            // Damage comes straight from causeFallDamage with a multiplier of 1. In Minecraft the
            // landing block's fallOn makes that call, so blocks such as hay bales can scale the
            // damage or cancel it.
            if (fallDistance > 0.0F) causeFallDamage(fallDistance, 1.0F, level.damageSources().fall());
            fallDistance = 0.0F;
        } else if (cy < 0.0) {
            fallDistance -= (float) cy;
        }
        if (horizontalCollision || verticalCollision) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(xBlocked ? 0.0 : v.x, verticalCollision ? 0.0 : v.y, zBlocked ? 0.0 : v.z);
        }
    }

    /** Y first, then the larger horizontal axis, then the other. */
    private static double[] collide(List<AABB> obstacles, AABB box, double mx, double my, double mz) {
        double cy = clip(obstacles, box, 1, my);
        box = box.move(0, cy, 0);
        double cx, cz;
        if (Math.abs(mx) >= Math.abs(mz)) {
            cx = clip(obstacles, box, 0, mx);
            cz = clip(obstacles, box.move(cx, 0, 0), 2, mz);
        } else {
            cz = clip(obstacles, box, 2, mz);
            cx = clip(obstacles, box.move(0, 0, cz), 0, mx);
        }
        return new double[] {cx, cy, cz};
    }

    /** The move up by at most `step`, across, and back down onto what it climbed; null if it gets no further up. */
    private static double[] climb(List<AABB> obstacles, AABB box, double mx, double my, double mz, float step) {
        double up = clip(obstacles, box, 1, step);
        if (up <= EPS) return null;
        AABB raised = box.move(0, up, 0);
        double[] across = collide(obstacles, raised, mx, 0.0, mz);
        AABB moved = raised.move(across[0], 0, across[2]);
        double down = clip(obstacles, moved, 1, -up + Math.min(my, 0.0));
        return new double[] {across[0], up + down, across[2]};
    }

    /** Boxes of the block collision shapes and colliding entities within `area`. */
    private List<AABB> collisionBoxes(AABB area) {
        List<AABB> out = new ArrayList<>();
        int x0 = (int) Math.floor(area.minX) - 1, x1 = (int) Math.floor(area.maxX) + 1;
        int y0 = (int) Math.floor(area.minY) - 1, y1 = (int) Math.floor(area.maxY) + 1;
        int z0 = (int) Math.floor(area.minZ) - 1, z1 = (int) Math.floor(area.maxZ) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                for (int y = y0; y <= y1; y++) {
                    pos.set(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    VoxelShape shape = state.getCollisionShape(level, pos);
                    if (shape.isEmpty()) continue;
                    for (AABB b : shape.toAabbs()) {
                        AABB w = b.move(x, y, z);
                        if (w.intersects(area)) out.add(w);
                    }
                }
        // The world border adds no obstacle here, while Minecraft's collision includes it once the
        // box is near the border.
        for (VoxelShape shape : level.getEntityCollisions(this, area))
            for (AABB b : shape.toAabbs()) if (b.intersects(area)) out.add(b);
        return out;
    }

    /** How far `box` may go along `axis` (0 x, 1 y, 2 z) towards `wanted` before touching an obstacle it is not already in. */
    private static double clip(List<AABB> obstacles, AABB box, int axis, double wanted) {
        double allowed = wanted;
        for (AABB o : obstacles) {
            if (Math.abs(allowed) < EPS) return 0.0;
            if (!overlaps(box, o, (axis + 1) % 3) || !overlaps(box, o, (axis + 2) % 3)) continue;
            if (allowed > 0.0 && max(box, axis) - EPS <= min(o, axis)) allowed = Math.min(allowed, min(o, axis) - max(box, axis));
            else if (allowed < 0.0 && min(box, axis) + EPS >= max(o, axis)) allowed = Math.max(allowed, max(o, axis) - min(box, axis));
        }
        return allowed != wanted && Math.abs(allowed) < EPS ? 0.0 : allowed;
    }

    private static boolean overlaps(AABB a, AABB b, int axis) {
        return max(a, axis) - EPS > min(b, axis) && min(a, axis) + EPS < max(b, axis);
    }

    private static double min(AABB b, int axis) { return axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ; }

    private static double max(AABB b, int axis) { return axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ; }

    // ---- size ----

    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }

    public void refreshDimensions() {
        EntityDimensions next = getDimensions(getPose());
        dimensions = next;
        eyeHeight = next.eyeHeight();
        reapplyPosition();
    }

    public Pose getPose() { return pose; }

    /**
     * The pose is only a field here. In Minecraft it is synched data, and changing it refreshes
     * the dimensions through onSyncedDataUpdated, which this stub does not do.
     */
    public void setPose(Pose pose) {
        this.pose = pose;
    }


    // ---- flags ----

    private boolean getSharedFlag(int flag) { return (entityData.get(DATA_SHARED_FLAGS_ID) & (1 << flag)) != 0; }

    private void setSharedFlag(int flag, boolean on) {
        byte b = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (on ? b | (1 << flag) : b & ~(1 << flag)));
    }

    public boolean isShiftKeyDown() { return getSharedFlag(FLAG_SHIFT_KEY_DOWN); }
    public void setShiftKeyDown(boolean down) { setSharedFlag(FLAG_SHIFT_KEY_DOWN, down); }
    /**
     * Minecraft tests for the crouching pose instead; here holding shift alone counts.
     */
    public boolean isCrouching() { return isShiftKeyDown(); }
    public boolean isSpectator() { return false; }
    public boolean isInWater() { return wasTouchingWater; }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean isPickable() { return false; }
    public float getPickRadius() { return 0.0F; }
    public float maxUpStep() { return 0.0F; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canCollideWith(Entity other) { return other.canBeCollidedWith() && !isPassengerOfSameVehicle(other); }
    public boolean ignoreExplosion(net.minecraft.world.level.Explosion explosion) { return false; }
    public boolean isAlive() { return !isRemoved(); }
    /**
     * Minecraft also refuses to save a vehicle that carries exactly one player passenger; this
     * stub lacks that check.
     */
    public boolean shouldBeSaved() { return (removalReason == null || removalReason.shouldSave()) && !isPassenger(); }
    public boolean isMultipartEntity() { return false; }
    public PartEntity<?>[] getParts() { return null; }

    // ---- ticking ----

    public void tick() { baseTick(); }

    /**
     * Minecraft's baseTick also handles fire, lava, freezing, portals and falling below the world.
     * Only the water flag and the boarding and invulnerability counters are kept here.
     */
    public void baseTick() {
        wasTouchingWater = touchesWater();
        if (wasTouchingWater) fallDistance = 0.0F;
        if (boardingCooldown > 0) boardingCooldown--;
        if (invulnerableTime > 0) invulnerableTime--;
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    /** Whether the box dips into water (its fluid height in each cell it overlaps). */
    private boolean touchesWater() {
        // Only detects water; Minecraft's update also pushes the entity along the water's flow.
        AABB box = getBoundingBox().deflate(0.001);
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.floor(box.maxX);
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.floor(box.maxY);
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.floor(box.maxZ);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) {
                    pos.set(x, y, z);
                    net.minecraft.world.level.material.FluidState fluid = level.getFluidState(pos);
                    if (fluid.is(net.minecraft.tags.FluidTags.WATER) && y + fluid.getHeight(level, pos) >= box.minY) return true;
                }
        return false;
    }

    // ---- life ----

    public boolean isInvulnerableTo(DamageSource source) {
        // Lacks two of Minecraft's cases: damage from a creative-mode player also gets past
        // invulnerability, and fall damage cannot hurt entity types tagged as fall-damage immune.
        return isRemoved() || invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || fireImmune() && source.is(DamageTypeTags.IS_FIRE);
    }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        markHurt();
        return false;
    }

    protected void markHurt() { hurtMarked = true; }

    /** Called on landing after a fall of `fallDistance` blocks; true if it did any damage. */
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        for (Entity p : passengers) p.causeFallDamage(fallDistance, multiplier, source);
        return false;
    }


    public final boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }

    public void remove(RemovalReason reason) { setRemoved(reason); }

    public final void discard() { remove(RemovalReason.DISCARDED); }

    protected void setRemoved(RemovalReason reason) {
        boolean first = removalReason == null;
        if (first) removalReason = reason;
        if (removalReason.shouldDestroy()) stopRiding();
        for (Entity p : new ArrayList<>(passengers)) p.stopRiding();
        if (first) level.entityRemoved(this, reason);
    }

    /** Host: lets a removed entity be added again (the level calls it when it takes the entity back). */
    public void unsetRemoved() { removalReason = null; }

    public void onAddedToLevel() { }
    public void onRemovedFromLevel() { }
    public void onClientRemoval() { }
    public void handleEntityEvent(byte id) { }

    // ---- sound ----

    public net.minecraft.sounds.SoundSource getSoundSource() { return net.minecraft.sounds.SoundSource.NEUTRAL; }

    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        // Has no silence check; Minecraft plays nothing for a silent entity.
        level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    // ---- interaction ----

    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    public ItemStack getPickResult() { return null; }

    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }

    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // ---- riding ----

    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return passengers; }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity entity) { return entity != null && passengers.contains(entity); }

    public boolean hasPassenger(Predicate<Entity> test) {
        for (Entity p : passengers) if (test.test(p)) return true;
        return false;
    }

    public Entity getRootVehicle() {
        Entity e = this;
        while (e.isPassenger()) e = e.getVehicle();
        return e;
    }

    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }

    public LivingEntity getControllingPassenger() { return null; }

    public boolean isControlledByLocalInstance() {
        LivingEntity driver = getControllingPassenger();
        return driver instanceof Player p ? p.isLocalPlayer() : isEffectiveAi();
    }

    public boolean isEffectiveAi() { return !level.isClientSide; }

    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }

    public boolean startRiding(Entity vehicle, boolean force) {
        if (vehicle == this.vehicle || !vehicle.couldAcceptPassenger()) return false;
        for (Entity v = vehicle; v.vehicle != null; v = v.vehicle) if (v.vehicle == this) return false;
        if (vehicle == this) return false;
        if (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this))) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    protected boolean canRide(Entity vehicle) { return !isShiftKeyDown() && boardingCooldown <= 0; }
    protected boolean couldAcceptPassenger() { return true; }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }

    public void stopRiding() { removeVehicle(); }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) passengers.get(i).stopRiding();
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        List<Entity> next = new ArrayList<>(passengers);
        // Always appends. Minecraft puts a player first on the server side when the current first
        // passenger is not a player.
        next.add(passenger);
        passengers = java.util.Collections.unmodifiableList(next);
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        List<Entity> next = new ArrayList<>(passengers);
        next.remove(passenger);
        passengers = java.util.Collections.unmodifiableList(next);
        passenger.boardingCooldown = 60;
    }

    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }

    protected void positionRider(Entity passenger, MoveFunction callback) {
        if (!hasPassenger(passenger)) return;
        Vec3 at = getPassengerRidingPosition(passenger);
        Vec3 offset = passenger.getVehicleAttachmentPoint(this);
        callback.accept(passenger, at.x - offset.x, at.y - offset.y, at.z - offset.z);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, getDimensions(getPose()), 1.0F));
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        // Always straight up by the full height; Minecraft reads the passenger attachment points
        // defined for the entity type.
        return new Vec3(0.0, dimensions.height() * scale, 0.0);
    }

    public Vec3 getVehicleAttachmentPoint(Entity vehicle) { return Vec3.ZERO; }

    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return new Vec3(getX(), getBoundingBox().maxY, getZ());
    }

    // ---- saving ----

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Position and motion go into compounds with X, Y and Z, and rotation into two floats.
        // Minecraft writes Pos and Motion as lists of three doubles and Rotation as a list of two
        // floats, so saves do not carry over either way. Fire, air, custom name, tags and
        // passengers are not written.
        CompoundTag pos = new CompoundTag();
        pos.putDouble("X", getX());
        pos.putDouble("Y", getY());
        pos.putDouble("Z", getZ());
        tag.put("Pos", pos);
        CompoundTag motion = new CompoundTag();
        motion.putDouble("X", deltaMovement.x);
        motion.putDouble("Y", deltaMovement.y);
        motion.putDouble("Z", deltaMovement.z);
        tag.put("Motion", motion);
        tag.putFloat("YRot", getYRot());
        tag.putFloat("XRot", getXRot());
        tag.putFloat("FallDistance", fallDistance);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        if (isNoGravity()) tag.putBoolean("NoGravity", true);
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        // Reads only the layout that saveWithoutId writes, not Minecraft's list-based Pos, Motion
        // and Rotation.
        CompoundTag pos = tag.getCompound("Pos"), motion = tag.getCompound("Motion");
        setDeltaMovement(motion.getDouble("X"), motion.getDouble("Y"), motion.getDouble("Z"));
        double x = pos.getDouble("X"), y = pos.getDouble("Y"), z = pos.getDouble("Z");
        setPosRaw(x, y, z);
        setYRot(tag.getFloat("YRot"));
        setXRot(tag.getFloat("XRot"));
        setOldPosAndRot();
        setYHeadRot(getYRot());
        fallDistance = tag.getFloat("FallDistance");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        setNoGravity(tag.getBoolean("NoGravity"));
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData").copy();
        reapplyPosition();
        readAdditionalSaveData(tag);
    }

    // ---- synched data ----

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) { }

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) { }

    // ---- client side ----

    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        setId(packet.getId());
        setUUID(packet.getUUID());
        moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        setYHeadRot(packet.getYHeadRot());
        setDeltaMovement(packet.getXa(), packet.getYa(), packet.getZa());
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        double size = getBoundingBox().getSize();
        if (Double.isNaN(size)) size = 1.0;
        size *= 64.0 * viewScale;
        return distance < size * size;
    }

    public boolean shouldRender(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return shouldRenderAtSqrDistance(dx * dx + dy * dy + dz * dz);
    }

    public static double getViewScale() { return viewScale; }

    @Override
    public boolean equals(Object o) { return o instanceof Entity e && e.id == id; }

    @Override
    public int hashCode() { return id; }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + " " + String.format("%.2f, %.2f, %.2f", getX(), getY(), getZ()) + "]";
    }
}
