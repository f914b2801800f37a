package com.vallanor.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Keeps the chunks around every loaded, intact air-defence site loaded. The hold follows the
 * site as it moves between chunks and is released once the site is removed or wrecked.
 */
public final class SiteChunks {

    private static final Map<UUID, Long> HELD = new HashMap<>();
    private static final Map<UUID, ServerLevel> LEVELS = new HashMap<>();

    private SiteChunks() {}

    static void tick() {
        Set<UUID> standing = new HashSet<>();
        for (AirDefence d : List.copyOf(AirDefence.LOADED)) {
            Entity e = d.entity();
            if (e.isRemoved() || !(e.level() instanceof ServerLevel level)) {
                continue; // removed or client-side sites hold nothing
            }
            if (e instanceof GroundVehicle v && v.isWreck()) {
                continue; // wrecks hold nothing
            }
            UUID id = e.getUUID();
            long center = e.chunkPosition().toLong();
            Long was = HELD.get(id);
            if (was == null || was != center) {
                if (was != null) {
                    MunitionChunkLoader.letGoAround(LEVELS.get(id), id, was);
                }
                MunitionChunkLoader.holdAround(level, id, center);
                HELD.put(id, center);
                LEVELS.put(id, level);
            }
            standing.add(id);
        }
        // Release the holds of sites that are no longer standing.
        for (var it = HELD.entrySet().iterator(); it.hasNext(); ) {
            var held = it.next();
            if (!standing.contains(held.getKey())) {
                MunitionChunkLoader.letGoAround(LEVELS.remove(held.getKey()), held.getKey(), held.getValue());
                it.remove();
            }
        }
    }

    public static void clear() {
        HELD.clear();
        LEVELS.clear();
    }
}
