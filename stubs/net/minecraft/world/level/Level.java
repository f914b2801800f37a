// Stand-in for Minecraft's Level.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * A level of the stand-in: flat ground without end (bedrock at {@link #MIN_Y}, stone up to the
 * floor's top block at {@link #FLAT_TOP_Y}, air above), the blocks set over it, and the entities in it.
 */
public abstract class Level implements LevelAccessor, BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.withDefaultNamespace("the_end"));

    /** The lowest y of the world (bedrock). */
    public static final int MIN_Y = -64;
    /** One above the highest y of the world. */
    public static final int MAX_Y = 320;
    /** Host-internal: the y of the flat ground's top block (game-test rooms put their relative y=1 here). */
    public static final int FLAT_TOP_Y = -50;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();

    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> placed = new ConcurrentHashMap<>();
    private final Map<Long, Integer> columnTop = new ConcurrentHashMap<>();
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final ChunkSource chunkSource;
    private final DamageSources damageSources = new DamageSources();
    private final TickRateManager tickRateManager = new TickRateManager();
    private final GameRules gameRules;
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected final Map<UUID, Entity> entitiesByUuid = new LinkedHashMap<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;

    protected Level(boolean clientSide, ResourceKey<Level> dimension, GameRules gameRules) {
        this.isClientSide = clientSide;
        this.dimension = dimension;
        this.gameRules = gameRules;
        this.chunkSource = makeChunkSource();
    }

    protected Level(boolean clientSide) {
        this(clientSide, OVERWORLD, new GameRules());
    }

    protected Level() {
        this(false);
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    /** The chunk source this level hands out (ServerLevel makes a ServerChunkCache). */
    protected ChunkSource makeChunkSource() {
        return new ChunkSource(this);
    }

    // ---- blocks ----

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    private static long column(int x, int z) {
        return ChunkPos.asLong(x, z);
    }

    /** The generated flat ground at a position. */
    public static BlockState generated(int y) {
        if (y == MIN_Y) return Blocks.BEDROCK.defaultBlockState();
        if (y > MIN_Y && y <= FLAT_TOP_Y) return Blocks.STONE.defaultBlockState();
        return Blocks.AIR.defaultBlockState();
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() < MAX_Y && Math.abs(pos.getX()) < 30000000 && Math.abs(pos.getZ()) < 30000000;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        // Outside the build height this gives plain air, unlike Minecraft, which gives void air
        // there.
        if (y < MIN_Y || y >= MAX_Y) return Blocks.AIR.defaultBlockState();
        BlockState s = placed.get(key(pos.getX(), y, pos.getZ()));
        return s != null ? s : generated(y);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /** Sets the block; unless told the shape is known, neighbours update their shapes against it. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!isInWorldBounds(pos)) return false;
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long k = key(x, y, z);
        if (state == generated(y)) {
            placed.remove(k);
        } else {
            placed.put(k, state);
        }
        if (!state.isAir()) columnTop.merge(column(x, z), y, Math::max);
        // Only neighbour shapes are updated here; Minecraft also runs the old block's onRemove,
        // the new block's onPlace and, with UPDATE_NEIGHBORS, neighborChanged on the blocks around
        // it.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            BlockPos at = pos.immutable();
            for (Direction d : Direction.values()) {
                BlockPos n = at.relative(d);
                BlockState ns = getBlockState(n);
                if (ns.isAir()) continue;
                BlockState updated = ns.updateShape(d.getOpposite(), state, this, n, at);
                if (updated != ns) setBlock(n, updated, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft - 1);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Breaks the block to air, dropping it as an item when asked (and it has one). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (dropBlock && !isClientSide) {
            // The drop is one item of the block itself, not the loot table that Minecraft uses.
            ItemStack drop = new ItemStack(state.getBlock());
            if (!drop.isEmpty()) Block.popResource(this, pos, drop);
        }
        // The block always becomes air here, unlike Minecraft, which puts the block of the
        // position's fluid state, so a waterlogged block leaves its water behind.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** The y of the first block above the column's top block for the heightmap (exact, following set blocks). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(FLAT_TOP_Y, columnTop.getOrDefault(column(x, z), MIN_Y));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top, z);
        for (int y = top; y >= MIN_Y; y--) {
            pos.setY(y);
            if (type.isOpaque().test(getBlockState(pos))) return y + 1;
        }
        return MIN_Y;
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public boolean canSeeSky(BlockPos pos) {
        // This stub decides from the MOTION_BLOCKING height, while Minecraft compares sky light,
        // so a block such as glass, which stops motion but lets light through, gives different
        // answers.
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public boolean hasChunk(int x, int z) {
        // Every chunk counts as present here, unlike Minecraft, which reports only chunks that its
        // chunk source has loaded.
        return true;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public boolean isLoaded(BlockPos pos) {
        // Only the world bounds are checked here; Minecraft also needs the position's chunk to be
        // loaded.
        return isInWorldBounds(pos);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        // Every position ticks entities here, unlike Minecraft, which asks whether that position's
        // chunk is entity-ticking.
        return true;
    }

    /** Whether no block collision shape and no collidable entity (other than the given one) overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        int x0 = Mth.floor(box.minX) - 1, x1 = Mth.floor(box.maxX) + 1;
        int y0 = Mth.floor(box.minY) - 1, y1 = Mth.floor(box.maxY) + 1;
        int z0 = Mth.floor(box.minZ) - 1, z1 = Mth.floor(box.maxZ) + 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    pos.set(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) continue;
                    for (AABB b : state.getCollisionShape(this, pos).toAabbs()) {
                        if (b.move(x, y, z).intersects(box)) return false;
                    }
                }
            }
        }
        return getEntityCollisions(entity, box).isEmpty();
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    /** The boxes of the entities the given one collides with inside the box. */
    public List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        AABB area = box.inflate(1.0E-7);
        for (Entity other : getEntities(entity, area, e -> e.canBeCollidedWith())) {
            if (entity != null && (!entity.canCollideWith(other) || ownPart(entity, other)
                    || other.getRootVehicle() == entity.getRootVehicle())) continue;
            out.add(Shapes.create(other.getBoundingBox()));
        }
        return out;
    }

    private static boolean ownPart(Entity entity, Entity other) {
        if (!entity.isMultipartEntity() || entity.getParts() == null) return false;
        for (Entity part : entity.getParts()) {
            if (part == other) return true;
        }
        return false;
    }

    // ---- entities ----

    /** Adds the entity unless its UUID is taken or EntityJoinLevelEvent is cancelled, then calls onAddedToLevel. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        synchronized (entities) {
            if (entitiesByUuid.containsKey(entity.getUUID()) || entities.containsKey(entity.getId())) return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return false;
        synchronized (entities) {
            entities.put(entity.getId(), entity);
            entitiesByUuid.put(entity.getUUID(), entity);
        }
        entity.onAddedToLevel();
        return true;
    }

    /** Host-internal: called by Entity#remove once its removal reason is set. */
    public void entityRemoved(Entity entity, Entity.RemovalReason reason) {
        boolean had;
        synchronized (entities) {
            had = entities.get(entity.getId()) == entity;
            if (had) {
                entities.remove(entity.getId());
                entitiesByUuid.remove(entity.getUUID());
            }
        }
        if (!had) return;
        NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        entity.onRemovedFromLevel();
    }

    /** Host-internal: the entities in the level, in the order they were added (a copy). */
    public List<Entity> allEntities() {
        synchronized (entities) {
            return new ArrayList<>(entities.values());
        }
    }

    public Iterable<Entity> getAllEntities() {
        return allEntities();
    }

    public Entity getEntity(int id) {
        Entity e;
        synchronized (entities) {
            e = entities.get(id);
        }
        if (e != null) return e;
        for (Entity owner : allEntities()) {
            if (!owner.isMultipartEntity() || owner.getParts() == null) continue;
            for (Entity part : owner.getParts()) {
                if (part.getId() == id) return part;
            }
        }
        return null;
    }

    public Entity getEntity(UUID uuid) {
        synchronized (entities) {
            return entitiesByUuid.get(uuid);
        }
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e != except && e.getBoundingBox().intersects(box) && predicate.test(e)) out.add(e);
            if (e.isMultipartEntity() && e.getParts() != null) {
                for (Entity part : e.getParts()) {
                    if (part != except && part.getBoundingBox().intersects(box) && predicate.test(part)) out.add(part);
                }
            }
        }
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> !e.isSpectator());
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities((Entity) null, box, x -> true)) {
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(cls), box, predicate);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) {
        return getEntitiesOfClass(cls, box, e -> !e.isSpectator());
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e instanceof Player p) out.add(p);
        }
        return out;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players()) {
            if (p.getUUID().equals(uuid)) return p;
        }
        return null;
    }

    /** Ticks an entity, then its passengers after it (contract: setOldPosAndRot, tickCount++, tick / rideTick). */
    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        entity.tick();
        for (Entity passenger : new ArrayList<>(entity.getPassengers())) tickPassenger(entity, passenger);
    }

    private void tickPassenger(Entity vehicle, Entity passenger) {
        if (passenger.isRemoved() || passenger.getVehicle() != vehicle) {
            passenger.stopRiding();
            return;
        }
        passenger.setOldPosAndRot();
        passenger.tickCount++;
        passenger.rideTick();
        for (Entity next : new ArrayList<>(passenger.getPassengers())) tickPassenger(passenger, next);
    }

    /** Host-internal: ticks every entity that rides nothing (passengers after their vehicle); players are left out. */
    public void tickEntities() {
        for (Entity e : allEntities()) {
            if (e.isRemoved() || e.isPassenger() || e instanceof Player) continue;
            tickNonPassenger(e);
        }
    }

    public void broadcastEntityEvent(Entity entity, byte id) {
    }

    // ---- explosions ----

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT, TRIGGER;
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire,
            ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, Vec3 at,
            float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, damageSource, calculator, at.x, at.y, at.z, radius, fire, interaction);
    }

    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x,
            double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, damageSource, calculator, x, y, z, radius, fire, interaction, ParticleTypes.EXPLOSION,
                ParticleTypes.EXPLOSION, SoundEvents.GENERIC_EXPLODE);
    }

    /** Makes the explosion, gathers and hurts (posting ExplosionEvent.Detonate), then breaks blocks as the interaction says. */
    public Explosion explode(Entity source, DamageSource damageSource, ExplosionDamageCalculator calculator, double x,
            double y, double z, float radius, boolean fire, ExplosionInteraction interaction, ParticleOptions small,
            ParticleOptions large, Holder<SoundEvent> sound) {
        Explosion.BlockInteraction blocks = switch (interaction) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK -> decay(GameRules.RULE_BLOCK_EXPLOSION_DROP_DECAY);
            case MOB -> getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)
                    ? decay(GameRules.RULE_MOB_EXPLOSION_DROP_DECAY) : Explosion.BlockInteraction.KEEP;
            case TNT -> decay(GameRules.RULE_TNT_EXPLOSION_DROP_DECAY);
            case TRIGGER -> Explosion.BlockInteraction.TRIGGER_BLOCK;
        };
        // No ExplosionEvent.Start is posted here, so nothing can cancel the explosion, unlike
        // NeoForge's Level, which returns the explosion unexploded when that event is cancelled.
        Explosion explosion = new Explosion(this, source, damageSource, calculator, x, y, z, radius, fire, blocks, small,
                large, sound);
        if (!isClientSide) {
            explosion.explode();
            explosion.finalizeExplosion(true);
        }
        return explosion;
    }

    private Explosion.BlockInteraction decay(GameRules.Key<GameRules.BooleanValue> rule) {
        return getGameRules().getBoolean(rule) ? Explosion.BlockInteraction.DESTROY_WITH_DECAY
                : Explosion.BlockInteraction.DESTROY;
    }

    // ---- sounds, particles and game events: nothing plays or draws ----

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch) {
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy,
            double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy,
            double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
            double dx, double dy, double dz) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, Vec3 pos) {
    }

    public void destroyBlockProgress(int id, BlockPos pos, int progress) {
    }

    // ---- time, weather, rules, registries ----

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    /** Host-internal: sets the game time (the client level copies the server's). */
    public void setGameTime(long time) {
        this.gameTime = time;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public float getTimeOfDay(float partialTick) {
        // The dimension's fixed time is ignored, so the Nether and the End follow dayTime here,
        // unlike Minecraft, which holds them at a fixed time of day.
        double t = dayTime / 24000.0 - 0.25;
        double d = t - Math.floor(t);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    public int getSkyDarken() {
        // Rain and thunder are not counted here; Minecraft darkens the sky further while they
        // last.
        float f = 1.0F - (Mth.cos(getTimeOfDay(1.0F) * (float) (Math.PI * 2)) * 2.0F + 0.5F);
        f = Mth.clamp(f, 0.0F, 1.0F);
        return (int) (f * 11.0F);
    }

    public float getSkyDarken(float partialTick) {
        // Rain and thunder are left out here too, though Minecraft's client dims the sky for them.
        float f = 1.0F - (Mth.cos(getTimeOfDay(partialTick) * (float) (Math.PI * 2)) * 2.0F + 0.2F);
        f = Mth.clamp(f, 0.0F, 1.0F);
        return (1.0F - f) * 0.8F + 0.2F;
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return thundering;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return null;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.INSTANCE;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public TickRateManager tickRateManager() {
        return tickRateManager;
    }

    public RandomSource getRandom() {
        return random;
    }

}
