package com.vallanor.mission;

import com.vallanor.entity.MunitionTypes;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Who shot what down, persisted on the overworld's data storage.
 *
 * <p>For each side it keeps three tallies by munition ({@link MunitionTypes}, indexed by ordinal): the current report day (offset
 * by {@link #DAY_TURNS}, so the day rolls over at 08:00), the day before it, and the all-time total.
 */
public final class AirDefenceKills extends SavedData {
    private static final String NAME = "vallanor_kills";

    /** Side used for kills with no side on record. */
    public static final UUID NOBODY = new UUID(0, 0);

    /** Game ticks the day is shifted by, so a day rolls over at 08:00 instead of at 06:00. */
    public static final long DAY_TURNS = 2000L;

    /** One side's tallies, one slot per {@link MunitionTypes} by ordinal. */
    private static final class Tally {
        long day;
        final int[] today = new int[MunitionTypes.values().length];
        final int[] before = new int[MunitionTypes.values().length];
        final int[] total = new int[MunitionTypes.values().length];

        /** Advance to {@code day}: the finished day's counts become {@code before} (zero if more than a day passed), today starts empty. */
        void roll(long day) {
            if (day <= this.day) return;
            System.arraycopy(day == this.day + 1 ? today : new int[MunitionTypes.values().length], 0, before, 0, MunitionTypes.values().length);
            Arrays.fill(today, 0);
            this.day = day;
        }
    }

    /** A side's standing for one report, numbers in {@link MunitionTypes} order. */
    public record Report(long day, int[] today, int[] before, int[] total) {}

    private final Map<UUID, Tally> sides = new HashMap<>();

    public static AirDefenceKills get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(AirDefenceKills::new, AirDefenceKills::load, null), NAME);
    }

    /** The report day game time {@code dayTime} belongs to, offset by {@link #DAY_TURNS}. */
    public static long reportDay(long dayTime) { return Math.floorDiv(dayTime - DAY_TURNS, 24000L); }

    /** Count one kill for {@code side} (null = {@link #NOBODY}), stamped with the report day of {@code dayTime}. */
    public void record(@Nullable UUID side, MunitionTypes type, long dayTime) {
        Tally t = sides.computeIfAbsent(side == null ? NOBODY : side, s -> new Tally());
        t.roll(reportDay(dayTime));
        t.today[type.ordinal()]++;
        t.total[type.ordinal()]++;
        setDirty();
    }

    /** Sum one report over any number of sides (null counts as {@link #NOBODY}, duplicates are folded), rolling each side's
     *  tallies forward to the report day first. */
    public Report report(Collection<UUID> of, long dayTime) {
        long day = reportDay(dayTime);
        int[] today = new int[MunitionTypes.values().length];
        int[] before = new int[MunitionTypes.values().length];
        int[] total = new int[MunitionTypes.values().length];
        // Fold nulls into NOBODY and drop duplicates so no side is counted twice.
        Set<UUID> once = new LinkedHashSet<>();
        for (UUID side : of) once.add(side == null ? NOBODY : side);
        for (UUID side : once) {
            Tally t = sides.get(side);
            if (t == null) continue;
            t.roll(day);
            for (int i = 0; i < today.length; i++) {
                today[i] += t.today[i];
                before[i] += t.before[i];
                total[i] += t.total[i];
            }
        }
        return new Report(day, today, before, total);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        sides.forEach((side, t) -> {
            CompoundTag s = new CompoundTag();
            s.putUUID("Side", side);
            s.putLong("Day", t.day);
            s.putIntArray("Today", t.today);
            s.putIntArray("Before", t.before);
            s.putIntArray("Total", t.total);
            list.add(s);
        });
        tag.put("Sides", list);
        return tag;
    }

    private static AirDefenceKills load(CompoundTag tag, HolderLookup.Provider registries) {
        AirDefenceKills kills = new AirDefenceKills();
        for (Tag e : tag.getList("Sides", Tag.TAG_COMPOUND)) {
            CompoundTag s = (CompoundTag) e;
            Tally t = new Tally();
            t.day = s.getLong("Day");
            copy(s.getIntArray("Today"), t.today);
            copy(s.getIntArray("Before"), t.before);
            copy(s.getIntArray("Total"), t.total);
            kills.sides.put(s.getUUID("Side"), t);
        }
        return kills;
    }

    /** Tolerate a different {@link MunitionTypes} length on either side of an update — extra kinds are dropped, missing ones stay 0. */
    private static void copy(int[] from, int[] to) { System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length)); }
}
