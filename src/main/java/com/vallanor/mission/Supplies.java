package com.vallanor.mission;

import com.vallanor.entity.AirDefence;
import com.vallanor.entity.ContainerEntity;
import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.MunitionChunkLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Rearming of air defences from munition containers in range. Keeps the
 * reserve of vehicles that are not loaded, the crates paid out by stores
 * that are not loaded, and holds the chunk of a short battery awake for a
 * while so it can rearm.
 *
 * @see com.vallanor.entity.AirDefence#resupply(int)
 */
public final class Supplies extends SavedData {

    private static final String NAME = "vallanor_supplies";

    /** The chunk held for a battery, and the tick until which it is held.
     *  The level and chunk are kept by value so the hold can still be
     *  released after the unit itself is gone. */
    private record Awake(ServerLevel level, long chunk, long until) {}

    /** Battery UUID to the chunk held awake while it rearms. At most
     *  MOST_AT_ONCE at a time. */
    private static final Map<UUID, Awake> awake = new HashMap<>();

    /** Battery UUID to the tick it was released while still short. */
    private static final Map<UUID, Long> rested = new HashMap<>();

    /** The longest a battery's chunk is held while it waits to rearm:
     *  ninety seconds. */
    private static final int MOST_AWAKE = 20 * 90;

    /** How long a battery released while still short waits before its
     *  chunk may be held again: five minutes. */
    private static final int REST = 20 * 60 * 5;

    /** How many batteries may have their chunk held at once. */
    private static final int MOST_AT_ONCE = 4;

    /** How often the rearming runs, in ticks (2 seconds). */
    public static final int EVERY = 40;

    /** Rest time for a battery that was never released: far enough in the
     *  past that it never blocks a hold. */
    private static final long DEFAULT_RESTED = Long.MIN_VALUE / 2;

    /** Per-vehicle reserve bookkeeping, kept while the vehicle is not
     *  loaded. */
    private static final class Vehicle {
        int reserve;
        int max;
        /** Rounds already paid for from a store but not yet delivered to
         *  the vehicle. */
        int owed;
    }

    /** Keyed by the vehicle's entity UUID. */
    private final Map<UUID, Vehicle> vehicles = new HashMap<>();

    /** Crates paid out by stores that were not loaded, keyed by the
     *  STORE's UUID; taken off the store when it loads again. */
    private final Map<UUID, Integer> taken = new HashMap<>();

    /** Ranges set for stores, keyed by the STORE's UUID; applied to the
     *  store when it loads. */
    private final Map<UUID, Integer> reaches = new HashMap<>();

    public void setReach(MinecraftServer server, UUID store, int blocks) {
        // The range is kept twice: in the site row, which handOut reads for an unloaded store, and
        // in reaches, which arrive applies to the store when it joins.
        AirDefenceSites.get(server).setReach(store, blocks);
        reaches.put(store, blocks);
        setDirty();
    }

    public static Supplies get(MinecraftServer server) {
        return server.overworld()
                .getDataStorage().computeIfAbsent(new Factory<>(Supplies::new, Supplies::load, null), NAME);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % EVERY == 0) {
            get(event.getServer()).handOut(event.getServer());
        }
    }

    /** A returning defence receives the rounds owed to it; a returning
     *  store takes its pending range and the crates paid out while it was
     *  away. */
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof AirDefence d) get(level.getServer()).arrive(d);
        else if (event.getEntity() instanceof ContainerEntity store) get(level.getServer()).arrive(store);
    }

    /** An unloading (not destroyed) defence leaves its reserve in the
     *  records; an unloading store updates its site row. */
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only an unload leaves a record. A removal that destroys the entity is skipped, and its
        // record is later pruned once no site knows the id.
        if (event.getEntity().getRemovalReason() == null || event.getEntity().getRemovalReason().shouldDestroy()) return;
        if (event.getEntity() instanceof AirDefence d) {
            Supplies data = get(level.getServer());
            UUID id = d.entity().getUUID();
            Vehicle v = data.vehicles.computeIfAbsent(id, k -> new Vehicle());
            v.reserve = d.reserve();
            v.max = d.maxReserve();
            data.setDirty();
        } else if (event.getEntity() instanceof ContainerEntity store) {
            AirDefenceSites.get(level.getServer())
                    .update(store, AirDefenceSites.DEPOT, store.crates(), store.owner(), store.range());
        }
    }

    /** Rounds owed to a vehicle but not yet delivered. */
    public int owed(UUID id) {
        Vehicle v = vehicles.get(id);
        return v == null ? 0 : v.owed;
    }

    /** Crates paid out by a store while it was not loaded. */
    public int taken(UUID id) {
        return taken.getOrDefault(id, 0);
    }

    private void arrive(AirDefence d) {
        Vehicle v = vehicles.get(d.entity().getUUID());
        if (v != null && v.owed > 0) {
            d.resupply(v.owed);
            v.owed = 0;
            setDirty();
        }
    }

    private void arrive(ContainerEntity store) {
        UUID id = store.getUUID();
        // Removing the entries means each pending range and each crate count is applied to the
        // store exactly once.
        Integer reach = reaches.remove(id);
        if (reach != null) {
            store.setRange(reach);
            setDirty();
        }
        Integer gave = taken.remove(id);
        if (gave != null) {
            // One crate is taken off the store for each crate paid out while it was away.
            for (int i = 0; i < gave; i++) store.takeCrate();
            setDirty();
        }
    }

    private void handOut(MinecraftServer server) {
        AirDefenceSites sites = AirDefenceSites.get(server);

        /* Live defences: deliver what they are owed and keep the recorded
         * reserve in step with the entity. */
        Map<UUID, AirDefence> live = new HashMap<>();
        // The loop runs over a copy, so it is unaffected if the loaded set changes during the
        // pass.
        for (AirDefence d : List.copyOf(AirDefence.LOADED)) {
            if (!d.entity().isRemoved()) {
                live.put(d.entity().getUUID(), d);
                Vehicle v = vehicles.computeIfAbsent(d.entity().getUUID(), id -> new Vehicle());
                if (v.owed > 0) {
                    d.resupply(v.owed);
                    v.owed = 0;
                }
                if (v.reserve != d.reserve() || v.max != d.maxReserve()) {
                    v.reserve = d.reserve();
                    v.max = d.maxReserve();
                    setDirty();
                }
            }
        }

        /* Loaded stores are the authority; a store without a live entity
         * is read from its site row. */
        Map<UUID, ContainerEntity> stores = new HashMap<>();
        for (ContainerEntity c : List.copyOf(ContainerEntity.LOADED)) {
            if (!c.isRemoved()) stores.put(c.getUUID(), c);
        }

        // This one snapshot of sites is used for depots, batteries, holds and pruning alike.
        List<AirDefenceSites.Site> all = List.copyOf(sites.all());
        for (AirDefenceSites.Site depot : all) {
            if (depot.kind() != AirDefenceSites.DEPOT) continue;
            ContainerEntity store = stores.get(depot.uuid());
            // A store that is not loaded has its site row's ammo less the crates already paid out
            // while away. Ammo 5 with 3 taken leaves 2; the result is never below 0.
            int total = store == null ? Math.max(0, depot.ammo() - taken(depot.uuid()))
                    // A store that cooked off carries nothing.
                    : (store.cookingOff() ? 0 : store.crates());
            /* A live store's own range; otherwise the site row's, clamped. */
            double reach = store != null
                    ? store.range()
                    : Mth.clamp(depot.bearing(), 32.0F, 2560.0F);
            double cx = store != null ? store.getX() : depot.x();
            double cz = store != null ? store.getZ() : depot.z();
            for (AirDefenceSites.Site s : all) {
                // Stop once this store is empty; total drops by one per crate given.
                if (total <= 0) break;
                if (!AirDefenceSites.shoots(s.kind())
                        || s.dimension() != depot.dimension()) continue;
                // Owners must match only when both sides have one; a null owner on either side
                // allows the pair.
                if (depot.owner() != null && s.owner() != null
                        && !depot.owner().equals(s.owner())) continue;
                AirDefence d = live.get(s.uuid());
                double x = d != null ? d.entity().getX() : s.x();
                double z = d != null ? d.entity().getZ() : s.z();
                // Distance is horizontal only, and squared on both sides to avoid a square root.
                if (Mth.square(x - cx) + Mth.square(z - cz) > reach * reach) continue;

                int crate = AirDefence.crateRounds(s.kind());
                /* A crate is only handed out if there is room for at least
                 * half of it. */
                int enough = Math.max(1, crate / 2);
                boolean gave;
                if (d != null) {
                    /* Wrecks are not resupplied. */
                    gave = !(d.entity() instanceof GroundVehicle g && g.isWreck())
                            && d.maxReserve() - d.reserve() >= enough && d.resupply(crate) > 0;
                    Vehicle v = vehicles.get(s.uuid());
                    if (v != null) v.reserve = d.reserve();
                } else {
                    Vehicle v = vehicles.get(s.uuid());
                    // An unloaded vehicle can take at most max - reserve - owed. With max 40,
                    // reserve 25 and owed 10, room is 5, so a 12-round crate (enough 6) is
                    // refused. A vehicle never recorded has room 0 and gets nothing.
                    int room = v == null ? 0 : v.max - v.reserve - v.owed;
                    gave = room >= enough;
                    // Owed grows by at most the room, so reserve plus owed never exceeds max.
                    if (gave) v.owed += Math.min(crate, room);
                }
                if (gave) {
                    total--;
                    if (store != null) store.takeCrate();
                    else taken.merge(depot.uuid(), 1, Integer::sum);
                    setDirty();
                }
            }
        }

        // Holds are set and released before pruning below. The pruning joins its three removeIf
        // calls with |, not ||, so every map is pruned even after an earlier one has changed.
        wake(server, all, live);

        /* Forget records of vehicles and stores no site knows any more. */
        if (vehicles.keySet()
                .removeIf(id -> !live.containsKey(id)
                        && all.stream().noneMatch(s -> s.uuid().equals(id)))
                | taken.keySet()
                .removeIf(id -> all.stream().noneMatch(s -> s.uuid().equals(id)))
                | reaches.keySet()
                .removeIf(id -> all.stream().noneMatch(s -> s.uuid().equals(id)))) {
            setDirty();
        }
    }

    /** Whether a battery's loaded ammo is below its maximum. */
    private static boolean shortOfAmmo(byte kind, int ammo) {
        return ammo < AirDefence.maxAmmo(kind);
    }

    private void wake(MinecraftServer server, List<AirDefenceSites.Site> all,
                      Map<UUID, AirDefence> live) {
        long now = server.getTickCount();
        for (AirDefenceSites.Site s : all) {
            // The cap counts holds across all levels; once four are held, no more are taken this
            // pass.
            if (awake.size() >= MOST_AT_ONCE) break;
            if (!AirDefenceSites.shoots(s.kind()) || awake.containsKey(s.uuid())) continue;
            /* Skip batteries still resting after being released short. */
            if (now - rested.getOrDefault(s.uuid(), DEFAULT_RESTED) < REST) continue;
            ServerLevel level = server.getLevel(s.dimension());
            AirDefence d = live.get(s.uuid());
            // A site whose dimension has no loaded level is skipped.
            if (level == null) continue;
            /* A battery in an already ticking chunk needs no hold. */
            if (d != null && level.isPositionEntityTicking(d.entity().blockPosition())) continue;
            /* Only hold a battery that is short and has reserve or owed
             * rounds to load. */
            Vehicle v = vehicles.get(s.uuid());
            boolean rounds = (d != null ? d.reserve() > 0 || owed(s.uuid()) > 0
                    : v == null || v.reserve > 0 || v.owed > 0);
            if (!shortOfAmmo(s.kind(), d != null ? d.ammo() : s.ammo()) || !rounds) continue;

            double x = d != null ? d.entity().getX() : s.x();
            double z = d != null ? d.entity().getZ() : s.z();
            // Block to chunk uses floor and a shift of 4, so x = -1.5 becomes block -2 and chunk
            // -1, not chunk 0.
            long chunk = ChunkPos.asLong(Mth.floor(x) >> 4, Mth.floor(z) >> 4);
            MunitionChunkLoader.hold(level, key(s.uuid()), chunk, true);
            awake.put(s.uuid(), new Awake(level, chunk, now + MOST_AWAKE));
        }

        /* Let go when the battery is full or has nothing left to load, when
         * its site is gone, or when its time runs out. One released while
         * still short rests before it may be held again. */
        Iterator<Map.Entry<UUID, Awake>> it = awake.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Awake> e = it.next();
            AirDefence d = live.get(e.getKey());
            // Only a live battery can count as loaded. A hold on an unloaded one ends only when
            // its site is gone or its time runs out.
            boolean loaded = d != null && (!shortOfAmmo(d.siteKind(), d.ammo())
                    || d.reserve() <= 0 && owed(e.getKey()) <= 0);
            boolean gone = all.stream().noneMatch(s -> s.uuid().equals(e.getKey()));
            if (loaded || gone || now >= e.getValue().until()) {
                MunitionChunkLoader.letGo(e.getValue().level(),
                        key(e.getKey()), e.getValue().chunk(), true);
                // Only a hold that timed out while the battery was still short starts a rest.
                if (!loaded && !gone) rested.put(e.getKey(), now);
                it.remove();
            }
        }
    }

    /** The loader ticket id for a battery's hold, derived from the
     *  battery's id so it stays distinct from it. */
    private static UUID key(UUID vehicle) {
        // Flipping bits of the high half gives a ticket id that differs from the battery's own id
        // but is the same on every call, so letGo releases exactly the ticket that hold took.
        return new UUID(vehicle.getMostSignificantBits() ^ 0x535550504C59L, vehicle.getLeastSignificantBits());
    }

    /** Whether a battery's chunk is currently held for rearming. */
    public static boolean awake(UUID id) {
        return awake.containsKey(id);
    }

    /** Forgets the in-memory holds and rest times. */
    public static void clear() {
        awake.clear();
        rested.clear();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        vehicles.forEach((id, v) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", id);
            t.putInt("Reserve", v.reserve);
            t.putInt("Max", v.max);
            t.putInt("Owed", v.owed);
            list.add(t);
        });
        tag.put("Vehicles", list);
        ListTag gave = new ListTag();
        taken.forEach((id, n) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", id);
            t.putInt("Crates", n);
            gave.add(t);
        });
        tag.put("Taken", gave);
        ListTag set = new ListTag();
        reaches.forEach((id, n) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", id);
            t.putInt("Reach", n);
            set.add(t);
        });
        tag.put("Reaches", set);
        return tag;
    }

    private static Supplies load(CompoundTag tag, HolderLookup.Provider registries) {
        Supplies data = new Supplies();
        // Type 10 is the compound tag. Entries without an Id are dropped on load.
        for (Tag e : tag.getList("Vehicles", 10)) {
            CompoundTag t = (CompoundTag) e;
            if (t.hasUUID("Id")) {
                Vehicle v = new Vehicle();
                v.reserve = t.getInt("Reserve");
                v.max = t.getInt("Max");
                v.owed = t.getInt("Owed");
                data.vehicles.put(t.getUUID("Id"), v);
            }
        }
        for (Tag e : tag.getList("Taken", 10)) {
            CompoundTag t = (CompoundTag) e;
            if (t.hasUUID("Id")) data.taken.put(t.getUUID("Id"), t.getInt("Crates"));
        }
        for (Tag e : tag.getList("Reaches", 10)) {
            CompoundTag t = (CompoundTag) e;
            if (t.hasUUID("Id")) data.reaches.put(t.getUUID("Id"), t.getInt("Reach"));
        }
        return data;
    }
}
