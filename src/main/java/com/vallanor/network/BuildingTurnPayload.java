/*
 * Carries the building item's rotation as a VarInt. On receipt, it calls BuildingItem.setTurn for
 * the context's player on the main thread.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.item.BuildingItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The building item's chosen rotation, applied to the receiving side's player. */
public record BuildingTurnPayload(int turn) implements CustomPacketPayload {
    public static final Type<BuildingTurnPayload> TYPE = new Type<>(VallaNor.id("building_turn"));

    public static final StreamCodec<ByteBuf, BuildingTurnPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BuildingTurnPayload::turn, BuildingTurnPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BuildingTurnPayload payload, IPayloadContext ctx) {
        // ctx.player() is the sender on the server or the local player on the client, so the same
        // handler serves either direction it is registered for.
        ctx.enqueueWork(() -> BuildingItem.setTurn(ctx.player(), payload.turn()));
    }
}
