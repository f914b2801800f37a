// Stand-in for NeoForge's TicketController: forced chunks are recorded (every chunk is loaded here anyway).
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class TicketController {
    private final ResourceLocation id;
    private final LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<UUID, TicketSet>> tickets = new HashMap<>();
    boolean registered;

    public TicketController(ResourceLocation id) {
        this(id, null);
    }

    public TicketController(ResourceLocation id, LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public ResourceLocation id() {
        return id;
    }

    /**
     * Only UUID owners are taken; NeoForge also offers overloads that take a block position or an
     * entity as owner.
     */
    public boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!registered) throw new IllegalStateException("Ticket controller " + id + " was not registered");
        long pos = ChunkPos.asLong(chunkX, chunkZ);
        if (add) {
            TicketSet set = tickets.computeIfAbsent(level, l -> new LinkedHashMap<>())
                    .computeIfAbsent(owner, o -> new TicketSet(new LongOpenHashSet(), new LongOpenHashSet()));
            return (ticking ? set.ticking() : set.nonTicking()).add(pos);
        }
        Map<UUID, TicketSet> byOwner = tickets.get(level);
        TicketSet set = byOwner == null ? null : byOwner.get(owner);
        if (set == null) return false;
        boolean removed = (ticking ? set.ticking() : set.nonTicking()).remove(pos);
        if (set.ticking().isEmpty() && set.nonTicking().isEmpty()) byOwner.remove(owner);
        return removed;
    }

    // Host-internal: the tickets held in a level, by owner.
    public Map<UUID, TicketSet> ticketsOf(ServerLevel level) {
        return tickets.getOrDefault(level, Map.of());
    }

    void removeAllTickets(ServerLevel level, UUID owner) {
        Map<UUID, TicketSet> byOwner = tickets.get(level);
        if (byOwner != null) byOwner.remove(owner);
    }

    // Host-internal: as the world loads, the controller's callback sees the tickets it holds there.
    public void validate(ServerLevel level) {
        if (callback != null) callback.validateTickets(level, new TicketHelper(this, level));
    }
}
