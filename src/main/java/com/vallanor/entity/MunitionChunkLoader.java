package com.vallanor.entity;

import com.vallanor.VallaNor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Force-loads the chunks a munition needs: the 3x3 around it and the chunks along its path ahead.
 * Also ticks munitions and carried entities by hand while they sit in chunks that do not tick.
 */
public final class MunitionChunkLoader {

    /** How many ticks of horizontal travel ahead of the munition are kept loaded. */
    private static final int LOOKAHEAD_TICKS = 30;
    /** However fast it flies, never ask for more road than this. */
    private static final double LOOKAHEAD_MAX = 640.0;
    /** A release waiting on an unloaded chunk is forced through after this many ticks. */
    private static final int LOAD_WAIT_TICKS = 1_200;
    /** How often the slower checks run, in server ticks. */
    private static final int CHECK_TICKS = 20;

    /**
     * The munitions' own ticket controller. Entity tickets left over from a previous run are dropped
     * when the world loads.
     */
    public static final TicketController TICKETS = new TicketController(VallaNor.id("munitions"), (level, helper) -> new ArrayList<>(helper.getEntityTickets().keySet()).forEach(helper::removeAllTickets));

    /** Entities kept running by hand, with the tick count they had when last checked. */
    private static final Map<Entity, Integer> CARRIED = new WeakHashMap<>();

    /** Starts keeping the entity running. */
    public static void carry(Entity round) { CARRIED.put(round, null); }

    /** Holds the 3x3 chunks around {@code cell}. */
    public static void holdAround(ServerLevel level, UUID owner, long cell) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                hold(level, owner, ChunkPos.asLong(ChunkPos.getX(cell) + dx, ChunkPos.getZ(cell) + dz), true);
    }

    /** Lets go of what {@link #holdAround} took. */
    public static void letGoAround(ServerLevel level, UUID owner, long cell) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                letGo(level, owner, ChunkPos.asLong(ChunkPos.getX(cell) + dx, ChunkPos.getZ(cell) + dz), true);
    }

    /** A carried entity that can renew its own chunks. */
    public interface Carried {
        /** Holds the chunks it needs again. */
        void refreshChunks(ServerLevel level);
    }

    private record Letting(ServerLevel level, UUID owner, long chunk, boolean ticking) {}

    /** Releases waiting for their chunk to load, with the game time they were queued. */
    private static final Map<Letting, Long> letting = new LinkedHashMap<>();

    private final Entity owner;
    private final Set<Long> forced = new HashSet<>();
    /** The chunk under the munition when the loader last worked. */
    private long center = Long.MIN_VALUE;

    MunitionChunkLoader(Entity owner) {
        this.owner = owner;
    }

    /**
     * Recomputes the held chunks whenever the owner enters a new chunk: the 3x3 around it plus the
     * chunks along its horizontal velocity.
     */
    void update(ServerLevel level) {
        var chunk = owner.chunkPosition();
        // Recomputes only on entering a new chunk, so a change of velocity inside one chunk keeps
        // the old road until refresh resets center.
        if (chunk.toLong() == center) return;
        center = chunk.toLong();

        Set<Long> wanted = new HashSet<>();
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                wanted.add(ChunkPos.asLong(chunk.x + dx, chunk.z + dz));
        Vec3 velocity = owner.getDeltaMovement();
        // Horizontal speed times 30 ticks, capped. At 4 blocks a tick the road is 120 blocks,
        // sampled at 8, 16 ... 112; at 30 blocks a tick, 900 is cut to 640.
        double road = Math.min(LOOKAHEAD_MAX, Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z) * LOOKAHEAD_TICKS);
        // With no horizontal motion the road is 0 and the sampling loop never runs, so this
        // direction goes unused.
        Vec3 flat = new Vec3(velocity.x, 0, velocity.z).normalize();
        // Sample the path every 8 blocks so no chunk along it is skipped.
        for (double d = 8; d < road; d += 8)
            wanted.add(ChunkPos.asLong(BlockPos.containing(owner.position().add(flat.scale(d)))));

        // Only the difference is touched: chunks in both sets keep their ticket untouched, and
        // chunks that were dropped are let go before new ones are held.
        for (long old : forced)
            if (!wanted.contains(old)) letGo(level, owner.getUUID(), old);
        for (long id : wanted)
            if (!forced.contains(id)) hold(level, owner.getUUID(), id);

        forced.clear();
        forced.addAll(wanted);
    }

    /** Lets go of every chunk held; the next {@link #update} takes them up again from scratch. */
    void releaseAll(ServerLevel level) {
        for (long chunk : forced)
            letGo(level, owner.getUUID(), chunk);
        forced.clear();
        // Resetting center makes the next update recompute even if the owner has not changed
        // chunk.
        center = Long.MIN_VALUE;
    }

    /**
     * Weak keys let removed munitions drop out without explicit cleanup.
     */
    private static final Map<GuidedMunition, Long> stuckLogged = new WeakHashMap<>();

    int held() {
        return forced.size();
    }

    /** Measures the held set again at once. */
    void refresh(ServerLevel level) {
        center = Long.MIN_VALUE;
        update(level);
    }

    static void hold(ServerLevel level, UUID owner, long chunk) {
        hold(level, owner, chunk, true);
    }

    static void letGo(ServerLevel level, UUID owner, long chunk) {
        letGo(level, owner, chunk, true);
    }

    /** Loads {@code chunk} until that owner lets it go, cancelling any release still waiting for it. */
    public static void hold(ServerLevel level, UUID owner, long chunk, boolean ticking) {
        // Cancels a queued release for the same level, owner, chunk and ticking flag, so a
        // deferred release cannot later drop a chunk that is held again.
        letting.remove(new Letting(level, owner, chunk, ticking));
        TICKETS.forceChunk(level, owner, ChunkPos.getX(chunk), ChunkPos.getZ(chunk), true, ticking);
    }

    /**
     * Lets it go. A chunk that is loaded is released now; otherwise the release waits until the chunk
     * exists or {@link #LOAD_WAIT_TICKS} have passed.
     */
    public static void letGo(ServerLevel level, UUID owner, long chunk, boolean ticking) {
        if (level.getChunkSource().hasChunk(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)))
            TICKETS.forceChunk(level, owner, ChunkPos.getX(chunk), ChunkPos.getZ(chunk), false, ticking);
        else
            letting.putIfAbsent(new Letting(level, owner, chunk, ticking), level.getGameTime());
    }

    /** Carries out waiting releases, then runs munitions and carried entities the server skips. */
    public static void onServerTick(ServerTickEvent.Post event) {
        for (Iterator<Map.Entry<Letting, Long>> it = letting.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            var k = entry.getKey();
            int x = ChunkPos.getX(k.chunk()), z = ChunkPos.getZ(k.chunk());
            // Released once the chunk exists, or after more than LOAD_WAIT_TICKS game ticks (1,200
            // ticks, a minute at 20 ticks a second) even if it never loaded.
            if (k.level().getChunkSource().hasChunk(x, z) || k.level().getGameTime() - entry.getValue() > LOAD_WAIT_TICKS) {
                TICKETS.forceChunk(k.level(), k.owner(), x, z, false, k.ticking());
                it.remove();
            }
        }

        boolean settle = event.getServer().getTickCount() % CHECK_TICKS == 0;
        if (settle)
            SiteChunks.tick();

        carryRounds(settle);

        // Iterates a copy so the tracked set can change while munitions are ticked.
        for (var m : List.copyOf(GuidedMunition.TRACKED)) {
            if (m.isRemoved() || m.isIdle() || !(m.level() instanceof ServerLevel level))
                continue;
            var pos = m.blockPosition();
            // In a ticking chunk the server runs the munition already.
            if (level.isPositionEntityTicking(pos))
                continue;
            // Outside a loaded chunk the munition is not ticked; it only renews its chunks on the
            // slower check.
            if (level.hasChunkAt(pos))
                level.tickNonPassenger(m);
            if (settle && m.isFlying()) {
                m.refreshChunks(level);
                long now = level.getGameTime();
                var told = stuckLogged.get(m);
                // Log each stuck munition at most once per wait period.
                if (told == null || now - told > LOAD_WAIT_TICKS) {
                    stuckLogged.put(m, now);
                    VallaNor.LOGGER.info("{} at {} {} is on land that does not tick (chunk {}loaded, {} chunks held): flown by hand", m.getType().toShortString(), pos.toShortString(), m.getState(), level.hasChunkAt(pos) ? "" : "not ", m.chunksHeld());
                }
            }
        }
    }

    /** Ticks each carried entity whose tick count has not moved since the last check. */
    private static void carryRounds(boolean settle) {
        // Iterates a copy because the loop removes and puts entries.
        for (var round : List.copyOf(CARRIED.keySet())) {
            if (round.isRemoved() || !(round.level() instanceof ServerLevel level)) {
                CARRIED.remove(round);
                continue;
            }
            Integer done = CARRIED.get(round);
            // A null entry comes from carry and only records the count. An unchanged count means
            // the server skipped this entity since the last tick.
            if (done == null || done != round.tickCount) {
                // The server ticked it since the last check.
                CARRIED.put(round, round.tickCount);
                continue;
            }
            var pos = round.blockPosition();
            if (level.hasChunkAt(pos)) level.tickNonPassenger(round);
            // Records the count after the manual tick, so the next check compares against it.
            CARRIED.put(round, round.tickCount);
            if (settle && round instanceof Carried carried && !level.isPositionEntityTicking(pos))
                carried.refreshChunks(level);
        }
    }

    /** Forgets every release still waiting. */
    public static void clear() {
        // Queued releases are dropped without their tickets being released.
        letting.clear();
    }
}
