/*
 * Every EVERY ticks, collects guided munitions in flight and, for each site that shoots and is not
 * switched OFF, checks for a munition in the same level within the site's engagement range plus
 * MARGIN. For such a site it asks MunitionChunkLoader to hold the site's chunk and pushes the
 * expiry STAY_AWAKE ticks ahead. A later pass releases holds whose expiry has passed. All state is
 * the static awake map; clear() only empties it.
 */
package com.vallanor.entity;

import com.vallanor.mission.AirDefenceSites;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Держит загруженным чанк зенитной позиции, пока в пределах её досягаемости
 * летят ракеты, чтобы комплекс мог по ним стрелять.
 */
public final class AirDefenceWatch {

    /** Запас к дальности поражения, на котором ракету уже учитывают. */
    private static final double MARGIN = 200;
    /** Период опроса в тиках и сколько тиков чанк держится
     *  после последней замеченной рядом ракеты. */
    private static final int EVERY = 20, STAY_AWAKE = 600;

    /** Удерживаемый чанк и тик, до которого его держать. */
    private record Awake(ServerLevel level, long chunk, long until) {
    }

    /** Чанки, удерживаемые этим классом, по uuid позиции. */
    private static final Map<UUID, Awake> awake = new HashMap<>();

    private AirDefenceWatch() {
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.getTickCount();
        // Here now is a multiple of 20, so every until (now + 600) is too, and expiries are
        // reached exactly on a polling tick.
        if (now % EVERY != 0) return;

        List<GuidedMunition> flying = new ArrayList<>();
        // Iterating a copy keeps the loop independent of changes to TRACKED while it runs.
        for (GuidedMunition m : List.copyOf(GuidedMunition.TRACKED)) {
            if (!m.isRemoved() && m.isFlying()) flying.add(m);
        }
        if (!flying.isEmpty()) {
            for (AirDefenceSites.Site site : AirDefenceSites.get(server).all()) {
                if (!AirDefenceSites.shoots(site.kind())
                        || site.mode() == Strela10Entity.Mode.OFF.ordinal()) continue;
                ServerLevel level = server.getLevel(site.dimension());
                double reach = AirDefence.engageRange(site.kind()) + MARGIN;
                // Only horizontal X/Z distance counts, compared squared: with engageRange 3000,
                // reach is 3200, so a munition 3100 blocks away keeps the site awake.
                if (level == null || flying.stream().noneMatch(m -> m.level() == level
                        && Mth.square(m.getX() - site.x()) + Mth.square(m.getZ() - site.z()) <= reach * reach)) {
                    continue;
                }
                // Flooring before the shift maps x = -0.5 to block -1, hence chunk -1.
                long chunk = ChunkPos.asLong(Mth.floor(site.x()) >> 4, Mth.floor(site.z()) >> 4);
                Awake was = awake.get(site.uuid());
                // A new hold is taken only when the chunk or level changed, releasing the previous
                // one first; otherwise only the expiry is extended.
                if (was == null || was.chunk() != chunk || was.level() != level) {
                    if (was != null) MunitionChunkLoader.letGo(was.level(), site.uuid(), was.chunk());
                    MunitionChunkLoader.hold(level, site.uuid(), chunk);
                }
                awake.put(site.uuid(), new Awake(level, chunk, now + STAY_AWAKE));
            }
        }

        Iterator<Map.Entry<UUID, Awake>> it = awake.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Awake> e = it.next();
            if (now >= e.getValue().until()) {
                MunitionChunkLoader.letGo(e.getValue().level(), e.getKey(), e.getValue().chunk());
                it.remove();
            }
        }
    }

    public static void clear() {
        awake.clear();
    }
}
