package com.vallanor.mission;

import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.JetAutopilot;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.Su24mEntity;
import com.vallanor.network.SitesPayload;
import com.vallanor.network.TrackPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Holds staggered launches and fires each one once its game time is reached.
 * Also periodically sends munition tracks and site lists to players.
 */
public final class SalvoScheduler {

    private SalvoScheduler() {}

    /**
     * One launch. For a fresh munition the {@code type} is spawned at the
     * {@code site} and launched on {@code route}; for a munition that already
     * exists ({@code existing} set) no entity is spawned - it is launched on the
     * route if it is idle. Fires once the level's game time reaches {@code time}.
     */
    public record Launch(
            ResourceKey<Level> dimension, long time, @Nullable UUID owner,
            @Nullable MunitionTypes type, @Nullable UUID existing,
            Vec3 site, float yaw, List<Vec3> route, Vec3 target, int altitude,
            /** Jet tasking: stores (also hung on a carrier), speed and mission. */
            List<MunitionTypes> stores, int speed, int mission) {

        /** Rocket/LM launch with no aircraft tasking. */
        public Launch(ResourceKey<Level> d, long t, @Nullable UUID o, @Nullable MunitionTypes tp,
                      @Nullable UUID ex, Vec3 s, float y, List<Vec3> r, Vec3 tg, int alt) {
            this(d, t, o, tp, ex, s, y, r, tg, alt, List.of(), 0, 0);
        }
    }

    /**
     * Launches are kept in scheduling order and the whole list is scanned every tick. Launches
     * that become due on the same tick fire in the order they were scheduled.
     */
    private static final List<Launch> pending = new ArrayList<>();

    public static void schedule(Launch launch) {
        pending.add(launch);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Track and site sends happen every TRACK_INTERVAL ticks: with 10, that is twice a second
        // at 20 ticks per second. They run before the launches, so a munition fired on this tick
        // first shows up in the next send.
        if (server.getTickCount() % TRACK_INTERVAL == 0) {
            sendTracks(server);
            sendSites(server);
        }
        // The early return skips building an iterator on the common tick with nothing queued.
        if (pending.isEmpty()) return;
        Iterator<Launch> it = pending.iterator();
        while (it.hasNext()) {
            Launch l = it.next();
            ServerLevel level = server.getLevel(l.dimension());
            if (level == null) { it.remove(); continue; }     // drop the missing-dimension one, then keep scanning
            // Each launch is compared against its own dimension's game time, not the overworld's.
            if (level.getGameTime() >= l.time()) {            // ready to fire
                // The launch is removed before firing, so it is never fired twice, even when fire
                // returns early or throws.
                it.remove();
                fire(level, l);
            }
        }
    }

    // Track send cadence (ticks).
    private static final int TRACK_INTERVAL = 10;
    // Players who had a non-empty track set last send - so we know who to clear
    // once their tracks are gone (one empty packet, not an endless stream).
    private static final Set<UUID> tracked = new HashSet<>();

    /** Drop state that must not outlive a world (stale entity refs / chunk scopes). */
    public static void onServerStopping(ServerStoppingEvent event) {
        // All of this is static state, which outlives a world on the same server process. Every
        // cache that holds entities or chunk scopes is emptied here.
        pending.clear();
        tracked.clear();
        com.vallanor.entity.GuidedMunition.TRACKED.clear();
        com.vallanor.entity.AirDefence.LOADED.clear();
        com.vallanor.entity.CommandPostEntity.LOADED.clear();
        com.vallanor.entity.Ballistics.clear();
        com.vallanor.entity.MunitionChunkLoader.clear();
        com.vallanor.entity.AirDefenceWatch.clear();
        Supplies.clear();
        com.vallanor.network.FarDronesPayload.clear();
        com.vallanor.entity.SiteChunks.clear();
    }

    /** Send each player the sites in their dimension. Allied sites carry their
     *  current state, refreshed from live entities where loaded and otherwise
     *  taken from the saved snapshot; other sites appear only where the player
     *  spotted them, at that last seen state. */
    private static void sendSites(MinecraftServer server) {
        AirDefenceSites saved = AirDefenceSites.get(server);
        // Live builds refresh their snapshot (and the UUID -> sensor-brain map).
        Map<UUID, com.vallanor.entity.AirDefence> live = new HashMap<>();
        // Iterating a copy lets LOADED change while snapshots are written without breaking the
        // loop.
        for (com.vallanor.entity.AirDefence d : java.util.List.copyOf(com.vallanor.entity.AirDefence.LOADED)) {
            if (!d.entity().isRemoved()) {
                saved.update(d);
                live.put(d.entity().getUUID(), d);
            }
        }
        // Loaded artillery refreshes its snapshot too; removed guns and wrecks are skipped.
        for (com.vallanor.entity.Artillery a : java.util.List.copyOf(com.vallanor.entity.Artillery.LOADED)) {
            net.minecraft.world.entity.Entity e = (net.minecraft.world.entity.Entity) a;
            if (!e.isRemoved() && !a.isWreck()) {
                saved.update(e, a.siteKind(), a.rounds(), a.owner(), (float) a.maxRange(),
                        a.stowed() ? 0 : 1);
            }
        }
        // Ages are measured on the overworld clock. The division by 20 turns ticks into seconds,
        // e.g. seen 250 ticks ago gives age 12. Max keeps the age at zero or above when a sighting
        // time is ahead of now.
        long now = server.overworld().getGameTime();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            List<SitesPayload.Site> sites = new ArrayList<>();
            for (AirDefenceSites.Site s : saved.all()) {
                if (s.dimension() != player.level().dimension()) continue;
                if (!Squads.allied(server, player.getUUID(), s.owner())) {
                    // Enemy or unowned: only what you saw is on your map, and
                    // only at the spot you saw it - frozen and aged, rather than
                    // the true current state.
                    AirDefenceSites.Spotted seen = saved.spotted(player.getUUID(), s.uuid());
                    if (seen != null) {
                        // For a site you only spotted, the ammo, mode, manned and allied fields
                        // are zeroed or false. The position, bearing and heading are the ones
                        // recorded at the sighting.
                        sites.add(new SitesPayload.Site(s.uuid().hashCode(), seen.kind(),
                                (float) seen.x(), (float) seen.z(), seen.bearing(),
                                (short) 0, (byte) 0, false, false,
                                (int) Math.max(0, (now - seen.time()) / 20), seen.heading()));
                    }
                    continue;
                }
                com.vallanor.entity.AirDefence d = live.get(s.uuid());
                // An allied site carries its saved ammo and mode, the allied flag and age -1. The
                // heading is the live entity's yaw while it is loaded.
                sites.add(new SitesPayload.Site(
                        s.uuid().hashCode(), s.kind(),
                        (float) s.x(), (float) s.z(),
                        s.bearing(), (short) s.ammo(), (byte) s.mode(),
                        // manned only while loaded with an operator
                        d != null && d.operator() != null, true, -1,
                        d != null ? d.entity().getYRot() : s.heading()
                ));
            }
            // Spotted command posts (kind COMMAND_POST) in this dimension, listed
            // at their last seen state.
            for (java.util.Map.Entry<UUID, AirDefenceSites.Spotted> e
                    : saved.spottedBy(player.getUUID()).entrySet()) {
                AirDefenceSites.Spotted seen = e.getValue();
                // Only command posts are listed from the sighting table. Other kinds of site are
                // listed through saved.all() in the loop above.
                if (seen.kind() != AirDefenceSites.COMMAND_POST
                        || seen.dimension() != player.level().dimension()) continue;
                sites.add(new com.vallanor.network.SitesPayload.Site(
                        e.getKey().hashCode(), seen.kind(),
                        (float) seen.x(), (float) seen.z(), seen.bearing(),
                        (short) 0, (byte) 0, false, false,
                        (int) Math.max(0, (now - seen.time()) / 20), seen.heading()));
            }
            // A payload is sent even when the list is empty, so the client's site list always
            // matches the latest one.
            PacketDistributor.sendToPlayer(player, new SitesPayload(sites));
        }
    }

    private static void sendTracks(MinecraftServer server) {
        Map<UUID, List<TrackPayload.Track>> byOwner = new HashMap<>();
        for (com.vallanor.entity.GuidedMunition m : List.copyOf(com.vallanor.entity.GuidedMunition.TRACKED)) {
            // Removed munitions and munitions with no owner are never sent to anyone.
            if (m.isRemoved() || m.ownerId() == null) continue;
            // Tracks are grouped by owner, so the alliance check runs once per owner per player
            // rather than once per munition.
            byOwner.computeIfAbsent(m.ownerId(), k -> new ArrayList<>())
                   .add(new TrackPayload.Track(m.getId(), com.vallanor.entity.MunitionTypes.of(m).id,
                           (float) m.getX(), (float) m.getY(), (float) m.getZ(), m.getYRot(),
                           (byte) m.getState().ordinal(), (float) m.target().x, (float) m.target().z));
        }
        // Send each online player the munitions their squad/team launched; a
        // player is cleared only when their set empties.
        Set<UUID> next = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            List<TrackPayload.Track> theirs = new ArrayList<>();
            for (Map.Entry<UUID, List<TrackPayload.Track>> e : byOwner.entrySet()) {
                if (Squads.allied(server, player.getUUID(), e.getKey())) theirs.addAll(e.getValue());
            }
            if (!theirs.isEmpty()) next.add(player.getUUID());
            // Always send to a player who currently has tracks, and once (empty)
            // to one who had them last send - so their map clears cleanly.
            if (!theirs.isEmpty() || tracked.contains(player.getUUID())) {
                PacketDistributor.sendToPlayer(player, new TrackPayload(theirs));
            }
        }
        // The set is rebuilt from scratch, so players who went offline or lost their tracks drop
        // out of it.
        tracked.clear();
        tracked.addAll(next);
    }

    private static void fire(ServerLevel level, Launch l) {
        // A jet is handed to Su24mEntity.sendOff instead of being spawned here, and `existing` is
        // ignored. An out-of-range mission index is clamped, e.g. with three missions, 7 becomes 2
        // and -1 becomes 0.
        if (l.type() == MunitionTypes.SU24M) {
            // Load the site's chunk before sending the jet off.
            level.getChunk((int) Math.floor(l.site().x) >> 4, (int) Math.floor(l.site().z) >> 4);
            Su24mEntity.sendOff(level, l.owner(), l.site(), l.yaw(), l.route(), l.target(),
                    l.altitude(), l.stores(), l.speed(),
                    JetAutopilot.Mission.values()[net.minecraft.util.Mth.clamp(l.mission(),
                            0, JetAutopilot.Mission.values().length - 1)]);
            return;
        }
        GuidedMunition munition;
        if (l.existing() != null) {
            // Munition already in the world - no new entity, just launch it.
            // It is only launched while it is idle.
            net.minecraft.world.entity.Entity e = level.getEntity(l.existing());
            // If the entity is not loaded, is not a GuidedMunition or is already flying, the
            // launch is dropped without a retry.
            if (!(e instanceof GuidedMunition m) || !m.isIdle()) return;
            munition = m;
            // The munition is launched from where it stands; it is not moved and no stores are
            // hung.
            munition.launch(l.route(), l.target(), l.altitude(), l.owner());
            return;
        }
        // A fresh munition: spawn it at the site and launch it aloft on the route.
        level.getChunk((int) Math.floor(l.site().x) >> 4, (int) Math.floor(l.site().z) >> 4);
        munition = l.type().entity().create(level);
        // If create returns null, nothing is spawned and the launch is dropped.
        if (munition == null) return;
        // The spawn height comes from aloftY for the requested altitude, not from site.y alone.
        munition.moveTo(l.site().x, munition.aloftY(l.site().x, l.site().y, l.site().z, l.altitude()), l.site().z, l.yaw(), 0f);
        // The entity is added to the level first, then its stores are hung, then it is launched.
        // Stores must be on the stations before launchAloft runs.
        level.addFreshEntity(munition);
        // A carrier arrives with the stores hung on its stations (before launch).
        if (munition instanceof com.vallanor.entity.Stores.Carrier carrier) {
            for (MunitionTypes kind : l.stores()) com.vallanor.entity.Stores.hang(carrier, kind);
        }
        munition.launchAloft(l.route(), l.target(), l.altitude(), l.owner());
    }
}
