/*
 * Carries a BUK console target choice from client to server as two var-int entity ids and applies
 * it on the server thread. The codec writes the BUK id, then the target id. The handler checks who
 * sent it before passing the target to that BUK's pick method.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.BukEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: pick this target from the BUK console. Only counts when the player rides
 * that BUK and is its operator.
 */
public record BukOrderPayload(int buk, int target) implements CustomPacketPayload {

    public static final Type<BukOrderPayload> TYPE =
            new Type<>(VallaNor.id("buk_order"));

    public static final StreamCodec<ByteBuf, BukOrderPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BukOrderPayload::buk,
            ByteBufCodecs.VAR_INT, BukOrderPayload::target,
            BukOrderPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BukOrderPayload payload, IPayloadContext context) {
        // Queued onto the main thread, where the vehicle and entity state are read.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The player must ride a BukEntity, that entity's id must match the buk field, and the
            // player must be its operator. If any check fails, the packet is dropped with no
            // reply.
            if (!(player.getVehicle() instanceof BukEntity buk)
                    || buk.getId() != payload.buk() || buk.operator() != player) return;
            buk.pick(payload.target(), player);
        });
    }
}
