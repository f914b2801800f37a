package com.vallanor.mission;

import com.vallanor.entity.AirDefence;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Saved record of air-defence, command, depot and artillery sites (kind, position, bearing, ammunition, mode, owner, heading),
 * and of the sites each player has {@link #spotted spotted}.
 */
public final class AirDefenceSites extends SavedData {
    /**
     * This is the storage key of the saved file, so renaming it leaves existing records unread.
     */
    private static final String NAME = "vallanor_strela_sites";
    /** A command post. */
    public static final byte COMMAND_POST = 10;
    /** An ammunition depot. */
    public static final byte DEPOT = 11;
    /** The HIMARS battery's kind. */
    public static final byte HIMARS = 12;
    /** The Tornado MLRS battery's kind. */
    public static final byte TORNADO = 13;
    /** The Akatsiya SPG's kind. */
    public static final byte AKATSIYA = 14;
    /** The M109 howitzer's kind. */
    public static final byte M109 = 15;
    /** The PzH 2000's kind. */
    public static final byte PZH2000 = 16;

    /** Three fire-support figures by artillery kind; unlisted kinds get the M109's. */
    public static int[] artilleryNumbers(byte kind) {
        // Each call returns a new array, so callers may change it without affecting others.
        return switch (kind) {
            case HIMARS -> new int[]{6, 150, 6};
            case TORNADO -> new int[]{12, 200, 12};
            case M109 -> new int[]{36, 100, 10};
            case AKATSIYA -> new int[]{40, 100, 10};
            case PZH2000 -> new int[]{54, 100, 10};
            default -> new int[]{36, 100, 10};
        };
    }

    public static boolean artillery(byte kind) { return kind == HIMARS || kind == TORNADO || kind == M109 || kind == PZH2000 || kind == AKATSIYA; }

    /** Whether a kind fires: every kind below {@link #COMMAND_POST}, and the Buk kinds. */
    public static boolean shoots(byte kind) { return kind < COMMAND_POST || kind == AirDefence.BUK || kind == AirDefence.BUK_M3; }

    /** One recorded site. */
    public record Site(UUID uuid, byte kind, ResourceKey<Level> dimension, double x, double z, float bearing, int ammo, int mode, @Nullable UUID owner, float heading) {
        @Nullable
        public UUID owner() {
            return owner;
        }
    }

    /** A site as one player last saw it: kind, position, bearing, game time and heading. */
    public record Spotted(byte kind, ResourceKey<Level> dimension, double x, double z, float bearing, long time, float heading) {}

    /**
     * Insertion-ordered, so all() and save list sites in first-recorded order. Re-recording a site
     * keeps its place.
     */
    private final Map<UUID, Site> sites = new LinkedHashMap<>();
    /** The sites each player has spotted, by site UUID. */
    private final Map<UUID, Map<UUID, Spotted>> spotted = new HashMap<>();

    public static AirDefenceSites get(MinecraftServer server) {
        // Always kept in the overworld's data storage, so one record holds sites from every
        // dimension.
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(AirDefenceSites::new, AirDefenceSites::load, null), NAME);
    }

    /**
     * This is a live view of the map, not a copy.
     */
    public Collection<Site> all() { return sites.values(); }

    /** Re-record an air-defence site's position and state. */
    public void update(AirDefence m) {
        var e = m.entity();
        // The mode is saved by ordinal, so reordering the mode enum changes what existing saves
        // mean.
        Site site = new Site(e.getUUID(), m.siteKind(), e.level().dimension(), e.getX(), e.getZ(), m.bearing(), m.ammo(), m.mode().ordinal(), m.owner(), e.getYRot());
        // put returns the previous site, and records compare every field. Unchanged data therefore
        // skips setDirty, while a first record (previous null) always sets it.
        if (!site.equals(sites.put(site.uuid(), site))) setDirty();
    }

    /** Re-record any other site's position and stock (kind, remaining stock, owner, bearing), with mode 0. */
    public void update(Entity e, byte kind, int ammo, @Nullable UUID owner, float bearing) { update(e, kind, ammo, owner, bearing, 0); }

    /** As {@link #update(Entity, byte, int, UUID, float)}, with the site's mode. */
    public void update(Entity e, byte kind, int ammo, @Nullable UUID owner, float bearing, int mode) {
        Site site = new Site(e.getUUID(), kind, e.level().dimension(), e.getX(), e.getZ(), bearing, ammo, mode, owner, e.getYRot());
        if (!site.equals(sites.put(site.uuid(), site))) setDirty();
    }

    /** Store {@code reach} in a depot's bearing field and persist it; no-op for anything but a depot. */
    public void setReach(UUID store, float reach) {
        Site s = sites.get(store);
        // An unknown UUID or any kind other than DEPOT returns without marking the data dirty.
        if (s != null && s.kind() == DEPOT)
            sites.put(store, new Site(s.uuid(), s.kind(), s.dimension(), s.x(), s.z(), reach, s.ammo(), s.mode(), s.owner(), s.heading()));
        else return;
        setDirty();
    }

    /** Forget a site, and every player's spotted report of it. */
    public void remove(UUID uuid) {
        if (sites.remove(uuid) != null) setDirty();
        // Emptied per-player maps are kept, not removed.
        for (Map<UUID, Spotted> seen : spotted.values()) {
            if (seen.remove(uuid) != null) setDirty();
        }
    }

    /** Record that {@code player} spotted the site at game time {@code time}, replacing any earlier report of it. */
    public void spot(UUID player, AirDefence m, long time) { spot(player, m.entity(), m.siteKind(), m.bearing(), time); }

    /** As {@link #spot(UUID, AirDefence, long)}, for any entity with a given kind and bearing. */
    public void spot(UUID player, Entity object, byte kind, float bearing, long time) {
        spotted.computeIfAbsent(player, k -> new LinkedHashMap<>())
            .put(object.getUUID(), new Spotted(kind, object.level().dimension(), object.getX(), object.getZ(), bearing, time, object.getYRot()));
        // This marks the data dirty on every call, even when the report is unchanged.
        setDirty();
    }

    /** What one player has spotted, by site UUID. */
    public Map<UUID, Spotted> spottedBy(UUID player) { return spotted.getOrDefault(player, Map.of()); }

    /** One player's last report of one site, or null if there is none. */
    public @Nullable Spotted spotted(UUID player, UUID site) {
        Map<UUID, Spotted> seen = spotted.get(player);
        return seen == null ? null : seen.get(site);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Site s : sites.values()) {
            CompoundTag t = new CompoundTag();
            t.putUUID("Id", s.uuid());
            t.putByte("Kind", s.kind());
            t.putString("Dim", s.dimension().location().toString());
            t.putDouble("X", s.x());
            t.putDouble("Z", s.z());
            t.putFloat("Bearing", s.bearing());
            t.putFloat("Heading", s.heading());
            t.putInt("Ammo", s.ammo());
            t.putInt("Mode", s.mode());
            // Owner is written only when present, and load reads an absent Owner as null.
            if (s.owner() != null) t.putUUID("Owner", s.owner());
            list.add(t);
        }
        tag.put("Sites", list);
        ListTag seen = new ListTag();
        spotted.forEach((player, by) -> by.forEach((site, s) -> {
            CompoundTag t = new CompoundTag();
            t.putUUID("Player", player);
            t.putUUID("Site", site);
            t.putByte("Kind", s.kind());
            t.putString("Dim", s.dimension().location().toString());
            t.putDouble("X", s.x());
            t.putDouble("Z", s.z());
            t.putFloat("Bearing", s.bearing());
            t.putFloat("Heading", s.heading());
            t.putLong("Time", s.time());
            seen.add(t);
        }));
        tag.put("Spotted", seen);
        return tag;
    }

    /**
     * Fills the maps directly rather than through update, so a freshly loaded record is not marked
     * dirty.
     */
    private static AirDefenceSites load(CompoundTag tag, HolderLookup.Provider registries) {
        AirDefenceSites data = new AirDefenceSites();
        for (Tag e : tag.getList("Sites", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) e;
            var dim = ResourceLocation.tryParse(t.getString("Dim"));
            // A site with an unparseable dimension or no Id is dropped without notice.
            if (dim == null || !t.hasUUID("Id")) continue;
            Site s = new Site(t.getUUID("Id"), t.getByte("Kind"), ResourceKey.create(Registries.DIMENSION, dim),
                t.getDouble("X"), t.getDouble("Z"), t.getFloat("Bearing"), t.getInt("Ammo"), t.getInt("Mode"),
                t.hasUUID("Owner") ? t.getUUID("Owner") : null, t.contains("Heading") ? t.getFloat("Heading") : t.getFloat("Bearing"));
            data.sites.put(s.uuid(), s);
        }
        for (Tag e : tag.getList("Spotted", Tag.TAG_COMPOUND)) {
            CompoundTag t = (CompoundTag) e;
            // A report without Dim counts as overworld, but a Dim that fails to parse skips the
            // report.
            var dim = t.contains("Dim") ? ResourceLocation.tryParse(t.getString("Dim")) : Level.OVERWORLD.location();
            if (!t.hasUUID("Player") || !t.hasUUID("Site") || dim == null) continue;
            data.spotted.computeIfAbsent(t.getUUID("Player"), k -> new LinkedHashMap<>())
                .put(t.getUUID("Site"), new Spotted(t.getByte("Kind"), ResourceKey.create(Registries.DIMENSION, dim),
                    t.getDouble("X"), t.getDouble("Z"), t.getFloat("Bearing"), t.getLong("Time"), t.contains("Heading") ? t.getFloat("Heading") : t.getFloat("Bearing")));
        }
        return data;
    }
}
