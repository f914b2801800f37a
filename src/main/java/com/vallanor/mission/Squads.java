/*
 * Keeps player squads in saved data on the overworld. Squads are stored in two maps: one from
 * lowercase name to squad, and one from player to squad. The create, add and remove methods update
 * both maps together, and load rebuilds both from NBT. Requests from players arrive through act,
 * which checks the leader's rights, changes the data, then calls sync to push every online player
 * their member list. The allied method treats two players as friends when they are the same
 * player, share a squad, or are both online on the same scoreboard team.
 */
package com.vallanor.mission;

import com.vallanor.network.SquadActionPayload;
import com.vallanor.network.SquadPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side squads: named groups with a leader, kept in the overworld's
 * SavedData and synced to each online player.
 */
public final class Squads extends SavedData {

    /**
     * Key under which this data is stored in the overworld's data storage.
     */
    private static final String NAME = "vallanor_squads";

    public static final class Squad {
        public final String name;
        public UUID leader;
        /**
         * Kept in insertion order, so sync lists members in the order they joined and the earliest
         * remaining member inherits leadership.
         */
        public final LinkedHashSet<UUID> members = new LinkedHashSet<>();

        Squad(String name, UUID leader) {
            this.name = name;
            this.leader = leader;
            members.add(leader);
        }
    }

    /**
     * Keyed by the lowercase name, so names that differ only in case collide; insertion order also
     * fixes the order squads are saved in.
     */
    private final Map<String, Squad> squads = new LinkedHashMap<>();
    /**
     * Reverse index that must stay in step with every squad's members set, so each player maps to
     * at most one squad.
     */
    private final Map<UUID, Squad> of = new HashMap<>();

    public static Squads get(MinecraftServer server) {
        // Loads the saved file on first use, or starts an empty instance if there is none; later
        // calls return the same cached object.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Squads::new, Squads::load, null), NAME);
    }

    /** Allied = same squad, or same vanilla team (team-games still mean allies). */
    public static boolean allied(@Nullable MinecraftServer server, @Nullable UUID a, @Nullable UUID b) {
        if (a == null || b == null) return false;
        if (a.equals(b)) return true;
        if (server == null) return false;
        Squad sa = get(server).of.get(a);
        // An identity check on the squad object; since sa must be non-null, two squadless players
        // never match here.
        if (sa != null && sa == get(server).of.get(b)) return true;
        // The team rule needs both players online, so an offline player counts as an ally only
        // through a shared squad.
        ServerPlayer pa = server.getPlayerList().getPlayer(a), pb = server.getPlayerList().getPlayer(b);
        return pa != null && pb != null && pa.getTeam() != null && pa.getTeam() == pb.getTeam();
    }

    @Nullable
    public Squad of(UUID player) { return of.get(player); }

    @Nullable
    public Squad named(String name) { return squads.get(name.toLowerCase(Locale.ROOT)); }

    /** Squad request from a player: ADD takes the online player `who` into your
     *  squad (created if you have none), REMOVE removes the squadmate `who`, LEAVE leaves.
     *  Only a squad's leader may take or remove members. */
    public static void act(ServerPlayer me, byte action, UUID who) {
        MinecraftServer server = me.server;
        Squads data = get(server);
        if (action == SquadActionPayload.ADD) {
            Squads.Squad mine = data.of(me.getUUID());
            ServerPlayer them = server.getPlayerList().getPlayer(who);
            // The target must be online and not yourself, and you must be squadless or the leader;
            // a squadless sender becomes leader of a new squad inside take.
            if (them != null && them != me
                    && (mine == null || me.getUUID().equals(mine.leader))) take(me, them);
        } else if (action == SquadActionPayload.REMOVE) {
            Squads.Squad mine = data.of(me.getUUID());
            // Only your own squad's members can be kicked, and only by its leader;
            // you can't kick yourself.
            if (mine != null && me.getUUID().equals(mine.leader)
                    && !who.equals(me.getUUID()) && data.of(who) == mine) {
                data.remove(who);
                ServerPlayer them = server.getPlayerList().getPlayer(who);
                if (them != null) them.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                        "message.vallanor.squad.removed_you", me.getDisplayName())
                        .withStyle(net.minecraft.ChatFormatting.YELLOW));
            }
        } else if (action == SquadActionPayload.LEAVE) {
            data.remove(me.getUUID());
        }
        // Runs after every request, including rejected or unknown actions, so clients always get
        // the current state.
        sync(server);
    }

    /** Add `them` to me's squad, creating one named after me if I'm loner. */
    public static void take(ServerPlayer me, ServerPlayer them) {
        Squads data = get(me.server);
        Squad mine = data.of(me.getUUID());
        // The squad is named after the sender's profile name, and create adds a number suffix if
        // that name is taken.
        if (mine == null) mine = data.create(me.getGameProfile().getName(), me.getUUID());
        // The add method first pulls them out of any previous squad, handing leadership there on
        // if they led it.
        data.add(mine, them.getUUID());
        me.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "message.vallanor.squad.with", them.getDisplayName())
                .withStyle(net.minecraft.ChatFormatting.GREEN), true);
        them.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                "message.vallanor.squad.joined_by", me.getDisplayName())
                .withStyle(net.minecraft.ChatFormatting.GREEN));
    }

    /** Push each online player their squad (ids + names). */
    public static void sync(MinecraftServer server) {
        Squads data = get(server);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Squad s = data.of(p.getUUID());
            // A squadless player gets an empty list, which lets their client clear the squad.
            List<UUID> ids = s == null ? List.of() : new ArrayList<>(s.members);
            List<String> names = new ArrayList<>();
            for (UUID id : ids) names.add(nameOf(server, id));
            SquadPayload.send(p, ids, names);
        }
    }

    private static String nameOf(MinecraftServer server, UUID id) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p != null) return p.getGameProfile().getName();
        var cache = server.getProfileCache();
        // Without a cached profile, an offline player is shown by the first 8 characters of their
        // UUID.
        return cache == null ? id.toString().substring(0, 8)
                : cache.get(id).map(com.mojang.authlib.GameProfile::getName)
                .orElse(id.toString().substring(0, 8));
    }

    // --- mutations ---

    public Squad create(String name, UUID leader) {
        String base = name;
        int n = 2;
        while (named(name) != null) name = base + " " + n++;
        Squad s = new Squad(name, leader);
        squads.put(name.toLowerCase(Locale.ROOT), s);
        of.put(leader, s);
        setDirty();
        return s;
    }

    public void add(Squad squad, UUID player) {
        // Keeps the one-squad-per-player rule; re-adding a current member moves them to the end of
        // the join order.
        remove(player); // one squad at a time
        squad.members.add(player);
        of.put(player, squad);
        setDirty();
    }

    @Nullable
    public Squad remove(UUID player) {
        Squad s = of.remove(player);
        if (s == null) return null;
        s.members.remove(player);
        if (s.members.isEmpty()) {
            // An emptied squad is dropped from the name map, which frees its name for reuse.
            squads.remove(s.name.toLowerCase(Locale.ROOT));
        } else if (player.equals(s.leader)) {
            // Leadership passes to the earliest-joined member still present.
            s.leader = s.members.iterator().next();
        }
        setDirty();
        return s;
    }

    // --- persistence ---

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider r) {
        ListTag list = new ListTag();
        for (Squad s : squads.values()) {
            CompoundTag t = new CompoundTag();
            t.putString("Name", s.name);
            t.put("Leader", net.minecraft.nbt.NbtUtils.createUUID(s.leader));
            ListTag members = new ListTag();
            for (UUID m : s.members) members.add(net.minecraft.nbt.NbtUtils.createUUID(m));
            t.put("Members", members);
            list.add(t);
        }
        tag.put("Squads", list);
        return tag;
    }

    private static Squads load(CompoundTag tag, HolderLookup.Provider r) {
        Squads data = new Squads();
        // Type 10 selects compound tags; for Members, type 11 selects the int-array tags that
        // createUUID writes.
        for (Tag e : tag.getList("Squads", 10)) {
            CompoundTag t = (CompoundTag) e;
            // The constructor already adds the leader, so the leader's entry in the saved Members
            // list is simply ignored as a duplicate.
            Squad s = new Squad(t.getString("Name"), net.minecraft.nbt.NbtUtils.loadUUID(t.get("Leader")));
            for (Tag m : t.getList("Members", 11))
                s.members.add(net.minecraft.nbt.NbtUtils.loadUUID(m));
            data.squads.put(s.name.toLowerCase(Locale.ROOT), s);
            // The reverse index is rebuilt from the member lists only, so it matches what was
            // saved.
            for (UUID m : s.members) data.of.put(m, s);
        }
        return data;
    }
}
