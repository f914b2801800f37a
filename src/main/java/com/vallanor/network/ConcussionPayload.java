/*
 * Sends the player's concussion state from server to client as two floats, suppression first and
 * stun second. On arrival the handler passes both values unchanged to ClientHooks.concussion,
 * which drives the effects.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.ClientHooks;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the player's concussion state — suppression and stun — handed to the client
 * hooks for the concussion effects.
 */
public record ConcussionPayload(float suppressed, float stunned) implements CustomPacketPayload {

    public static final Type<ConcussionPayload> TYPE =
            new Type<>(VallaNor.id("concussion"));

    public static final StreamCodec<ByteBuf, ConcussionPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, ConcussionPayload::suppressed,
            ByteBufCodecs.FLOAT, ConcussionPayload::stunned,
            ConcussionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ConcussionPayload payload, IPayloadContext context) {
        // Runs on the client main thread. The arguments follow the codec's field order:
        // suppressed, then stunned.
        context.enqueueWork(() ->
                ClientHooks.concussion(payload.suppressed(), payload.stunned()));
    }
}
