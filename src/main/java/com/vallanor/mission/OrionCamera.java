/*
 * Switches a player's view onto a flying guided munition and later puts them back. watch checks
 * that the player may use it, then begin saves the player's dimension, position, rotation and game
 * mode under one persistent-data key and puts them in spectator. On each post-tick while that key
 * exists, a camera back on the player triggers leave, which restores the saved state. Otherwise,
 * once a second, chunks around the munition's projected position are held under the player's UUID.
 * The held chunk keys live in a static per-player map that is diffed on each refresh and released
 * on leave or logout.
 */
package com.vallanor.mission;

import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.MunitionChunkLoader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class OrionCamera {
    private OrionCamera() {}

    /**
     * The presence of this tag is the only thing that marks a player as watching.
     */
    private static final String KEY = "vallanor_camera";

    /**
     * Multiplied by 20 ticks per second to project the munition's position forward.
     */
    private static final int AHEAD_SECONDS = 5;

    /**
     * Radius in chunks of the disc held around the projected point.
     */
    private static final int AHEAD_RADIUS = 6;

    /**
     * Chunks this class asked MunitionChunkLoader to hold for each player, so refreshes release
     * and hold only the difference.
     */
    private static final Map<UUID, Set<Long>> ahead = new HashMap<>();

    public static void watch(ServerPlayer player, GuidedMunition orion) {
        // Players with instabuild, such as those in creative mode, may watch any munition, not
        // just their own.
        boolean theirs = player.getUUID().equals(orion.ownerId()) || player.getAbilities().instabuild;
        if (!theirs || !orion.isFlying() || orion.getState() == GuidedMunition.State.DETONATED
                || orion.level() != player.level()) {
            player.displayClientMessage(Component.translatable("message.vallanor.camera.unavailable"), true);
            return;
        }

        begin(player);
        player.setCamera(orion);
    }

    private static void begin(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // An existing save is kept so that watching a second munition does not overwrite the real
        // starting spot with a spectator position and mode.
        if (data.contains(KEY)) {
            return;
        }
        CompoundTag saved = new CompoundTag();
        saved.putString("Dimension", player.level().dimension().location().toString());
        saved.putDouble("X", player.getX());
        saved.putDouble("Y", player.getY());
        saved.putDouble("Z", player.getZ());
        saved.putFloat("Yaw", player.getYRot());
        saved.putFloat("Pitch", player.getXRot());
        saved.putInt("Mode", player.gameMode.getGameModeForPlayer().getId());
        data.put(KEY, saved);
        player.setGameMode(GameType.SPECTATOR);
    }

    public static boolean watching(ServerPlayer player) {
        return player.getPersistentData().contains(KEY);
    }

    /** Puts the player back where they stood, at the mode they had before. */
    public static void leave(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.contains(KEY)) {
            return;
        }

        CompoundTag saved = data.getCompound(KEY);
        // The key is removed before restoring, so a repeated call returns early and watching
        // reports false straight away.
        data.remove(KEY);
        letGoAhead(player);
        if (player.getCamera() != player) {
            player.setCamera(player);
        }

        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(saved.getString("Dimension")));
        // If the saved dimension no longer resolves, the player is teleported within their current
        // level instead.
        ServerLevel level = player.server.getLevel(dimension);
        player.teleportTo(level != null ? level : player.serverLevel(),
                saved.getDouble("X"), saved.getDouble("Y"), saved.getDouble("Z"),
                saved.getFloat("Yaw"), saved.getFloat("Pitch"));
        player.setGameMode(GameType.byId(saved.getInt("Mode")));
    }

    /** Ends the watch once the camera is back on the player, otherwise keeps chunks ahead of the camera loaded. */
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !watching(player)) {
            return;
        }
        if (player.getCamera() == player) {
            leave(player);
            return;
        }
        // Every 20 ticks, so the held area refreshes about once a second.
        if (player.tickCount % 20 == 0) {
            loadAhead(player, player.getCamera());
        }
    }

    private static void loadAhead(ServerPlayer player, Entity drone) {
        ServerLevel level = player.serverLevel();
        Vec3 v = drone.getDeltaMovement();
        // For example, a velocity of 0.5 blocks per tick along x projects 0.5 × 20 × 5 = 50 blocks
        // ahead; y is left unprojected because only the chunk column matters.
        ChunkPos c = new ChunkPos(BlockPos.containing(
                drone.getX() + v.x * 20 * AHEAD_SECONDS,
                drone.getY(),
                drone.getZ() + v.z * 20 * AHEAD_SECONDS));

        Set<Long> want = new HashSet<>();
        for (int dx = -AHEAD_RADIUS; dx <= AHEAD_RADIUS; dx++) {
            for (int dz = -AHEAD_RADIUS; dz <= AHEAD_RADIUS; dz++) {
                // This keeps a round disc rather than a square; with radius 6 that is 113 chunks.
                if (dx * dx + dz * dz <= AHEAD_RADIUS * AHEAD_RADIUS) {
                    want.add(ChunkPos.asLong(c.x + dx, c.z + dz));
                }
            }
        }

        // Chunks left behind are released before new ones are held, and chunks in both sets are
        // left untouched.
        Set<Long> had = ahead.getOrDefault(player.getUUID(), Set.of());
        for (long chunk : had) {
            if (!want.contains(chunk)) {
                MunitionChunkLoader.letGo(level, player.getUUID(), chunk, false);
            }
        }
        for (long chunk : want) {
            if (!had.contains(chunk)) {
                MunitionChunkLoader.hold(level, player.getUUID(), chunk, false);
            }
        }
        ahead.put(player.getUUID(), want);
    }

    private static void letGoAhead(ServerPlayer player) {
        // Null when no refresh has run since the watch began, or when the chunks were already
        // released.
        Set<Long> had = ahead.remove(player.getUUID());
        if (had == null) {
            return;
        }
        for (long chunk : had) {
            MunitionChunkLoader.letGo(player.serverLevel(), player.getUUID(), chunk, false);
        }
    }

    /** A player who quits mid-watch comes back standing where they started. */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // leave returns immediately unless the player still carries the saved tag from an
        // unfinished watch.
        if (event.getEntity() instanceof ServerPlayer player) {
            leave(player);
        }
    }

    /** A player who quits mid-watch lets go of the chunks ahead of the camera. */
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            letGoAhead(player);
        }
    }
}
