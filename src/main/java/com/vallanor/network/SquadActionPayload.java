/*
 * Relays a squad request from a player to the server as an action byte and a target player UUID.
 * On the main thread, the handler passes both, along with the sending server player, to the squad
 * logic.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.mission.Squads;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A squad action sent by a player: add, remove or leave.
 */
public record SquadActionPayload(byte action, UUID player) implements CustomPacketPayload {

    /** Adds the given player. */
    public static final byte ADD = 0;
    /** Removes the given player. */
    public static final byte REMOVE = 1;
    /** Leaves the squad. */
    public static final byte LEAVE = 2;

    public static final Type<SquadActionPayload> TYPE = new Type<>(VallaNor.id("squad_action"));
    /**
     * The action goes first as one byte, then the UUID through Minecraft's UUID stream codec.
     */
    public static final StreamCodec<ByteBuf, SquadActionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BYTE, SquadActionPayload::action,
            UUIDUtil.STREAM_CODEC, SquadActionPayload::player,
            SquadActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SquadActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a server-side player acts on the request. The byte is passed on as received, so
            // which constant it matches is handled in Squads.act.
            if (context.player() instanceof ServerPlayer me) {
                Squads.act(me, payload.action(), payload.player());
            }
        });
    }
}
