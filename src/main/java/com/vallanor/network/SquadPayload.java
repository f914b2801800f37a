/*
 * Carries a squad roster from server to client: send wraps two parallel lists in a payload for one
 * player, the stream codec writes each list as a length-prefixed sequence, and handle queues the
 * client-side update.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.SquadClient;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: the squad members' UUIDs and their display names.
 */
public record SquadPayload(List<UUID> members, List<String> names) implements CustomPacketPayload {
    public static final Type<SquadPayload> TYPE = new Type<>(VallaNor.id("squad"));

    /**
     * Each list is capped at 64 entries by its list codec; the two lists are encoded
     * independently, so nothing here checks that they have equal length or that members and names
     * line up by index.
     */
    public static final StreamCodec<ByteBuf, SquadPayload> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC.apply(ByteBufCodecs.list(64)), SquadPayload::members,
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(64)), SquadPayload::names,
            SquadPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void send(ServerPlayer player, List<UUID> members, List<String> names) {
        PacketDistributor.sendToPlayer(player, new SquadPayload(members, names));
    }

    public static void handle(SquadPayload payload, IPayloadContext ctx) {
        // enqueueWork defers SquadClient.set to the main thread instead of running it on the
        // network thread that decoded the packet.
        ctx.enqueueWork(() -> SquadClient.set(payload.members(), payload.names()));
    }
}
