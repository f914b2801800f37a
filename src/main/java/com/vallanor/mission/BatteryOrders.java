package com.vallanor.mission;

import com.vallanor.entity.Artillery;
import com.vallanor.entity.MunitionChunkLoader;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Orders for batteries that are not loaded: the battery's chunk is held until the battery appears and takes the order, or until
 * the wait runs out.
 */
public final class BatteryOrders {
    /** How long to wait for the battery to load, in ticks. */
    private static final int WAIT = 300;

    private record Pending(UUID battery, ResourceKey<Level> dimension, long chunk, UUID ticket, UUID player, BlockPos target, int rounds, int area, long until) {}

    private static final List<Pending> PENDING = new ArrayList<>();

    private BatteryOrders() {}

    /** Give a battery an order — at once if it is loaded; otherwise load its chunk and deliver the order when it appears. An
     *  unloaded battery with no target gets nothing. Any earlier pending order for the same battery is dropped. */
    public static void give(ServerLevel level, AirDefenceSites.Site site, ServerPlayer player, @Nullable BlockPos target, int rounds, int area) {
        PENDING.removeIf(p -> p.battery().equals(site.uuid()) && letGo(level.getServer(), p));
        if (level.getEntity(site.uuid()) instanceof Artillery a) {
            a.order(player, target, rounds, area);
            return;
        }
        if (target == null) return;
        long chunk = ChunkPos.asLong(BlockPos.containing(site.x(), 0, site.z()));
        UUID ticket = UUID.nameUUIDFromBytes(("vallanor:order:" + site.uuid()).getBytes(StandardCharsets.UTF_8));
        MunitionChunkLoader.hold(level, ticket, chunk, true);
        PENDING.add(new Pending(site.uuid(), level.dimension(), chunk, ticket, player.getUUID(), target, rounds, area, level.getGameTime() + WAIT));
        player.displayClientMessage(Component.translatable("message.vallanor.battery.linking"), true);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) return;
        MinecraftServer server = event.getServer();
        PENDING.removeIf(p -> {
            ServerLevel level = server.getLevel(p.dimension());
            ServerPlayer player = server.getPlayerList().getPlayer(p.player());
            if (level == null || player == null) return letGo(server, p);
            if (!(level.getEntity(p.battery()) instanceof Artillery a)) {
                if (level.getGameTime() <= p.until()) return false;
                player.displayClientMessage(Component.translatable("message.vallanor.battery.lost").withStyle(ChatFormatting.RED), true);
                return letGo(server, p);
            }
            a.order(player, p.target(), p.rounds(), p.area());
            return letGo(server, p);
        });
    }

    /** Release the hold on the battery's chunk; always true, for use inside {@link List#removeIf}. */
    private static boolean letGo(MinecraftServer server, Pending p) {
        ServerLevel level = server.getLevel(p.dimension());
        if (level != null) MunitionChunkLoader.letGo(level, p.ticket(), p.chunk(), true);
        return true;
    }
}
