// Stand-in for Minecraft's ServerLevel.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** The server's overworld: the flat level with its server, saved data, forced chunks and weather. */
public class ServerLevel extends Level {
    /**
     * Host-internal: where broadcastEntityEvent sends (entity, event id); the client mirror sets it to
     * call handleEntityEvent on its copy. Null: the event goes nowhere.
     */
    public static volatile BiConsumer<Entity, Byte> entityEventSink;

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final LongSet forcedChunks = new LongOpenHashSet();
    private int clearWeatherTime;
    private int rainTime;

    public ServerLevel(MinecraftServer server, GameRules gameRules) {
        super(false, OVERWORLD, gameRules);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.savedDataDir(), registryAccess());
    }

    @Override
    protected ChunkSource makeChunkSource() {
        return new ServerChunkCache(this);
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return (ServerChunkCache) super.getChunkSource();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    /** Every entity of the level (parts included) that the test accepts and the predicate keeps. */
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (Entity e : allEntities()) {
            T t = test.tryCast(e);
            if (t != null && predicate.test(t)) out.add(t);
            if (e.isMultipartEntity() && e.getParts() != null) {
                for (Entity part : e.getParts()) {
                    T p = test.tryCast(part);
                    if (p != null && predicate.test(p)) out.add(p);
                }
            }
        }
        return out;
    }

    /** Adds a joining player to the level (through addFreshEntity, so it posts EntityJoinLevelEvent). */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    public boolean setChunkForced(int x, int z, boolean forced) {
        synchronized (forcedChunks) {
            long k = ChunkPos.asLong(x, z);
            return forced ? forcedChunks.add(k) : forcedChunks.remove(k);
        }
    }

    public LongSet getForcedChunks() {
        synchronized (forcedChunks) {
            return new LongOpenHashSet(forcedChunks);
        }
    }

    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    /** Particles are drawn by nobody here; returns how many players the packet would have reached. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx,
            double dy, double dz, double speed) {
        int reached = 0;
        for (ServerPlayer p : players()) {
            if (p.distanceToSqr(x, y, z) < 32.0 * 32.0) reached++;
        }
        return reached;
    }

    @Override
    public void broadcastEntityEvent(Entity entity, byte id) {
        BiConsumer<Entity, Byte> sink = entityEventSink;
        if (sink != null) sink.accept(entity, id);
    }

    /** Host-internal: game time + 1, and day time with it while the daylight rule holds. */
    public void advanceTime() {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        if (clearWeatherTime > 0) clearWeatherTime--;
        if (rainTime > 0) rainTime--;
    }
}
