/*
 * Delivers a fragment burst from server to client. The codec sends the position as three doubles,
 * the seed as a variable-length long and the kind as one byte. handle passes all five values to
 * ClientHooks.fragments.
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
 * Server -> client: a burst of fragments at a point, scattered client-side from
 * the seed.
 */
public record FragmentsPayload(double x, double y, double z, long seed, byte kind)
        implements CustomPacketPayload {

    public static final Type<FragmentsPayload> TYPE = new Type<>(VallaNor.id("fragments"));

    public static final StreamCodec<ByteBuf, FragmentsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, FragmentsPayload::x,
            ByteBufCodecs.DOUBLE, FragmentsPayload::y,
            ByteBufCodecs.DOUBLE, FragmentsPayload::z,
            ByteBufCodecs.VAR_LONG, FragmentsPayload::seed,
            ByteBufCodecs.BYTE, FragmentsPayload::kind,
            FragmentsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FragmentsPayload p, IPayloadContext context) {
        // enqueueWork moves the call off the network thread and onto the client's main thread.
        context.enqueueWork(() -> ClientHooks.fragments(p.x(), p.y(), p.z(), p.seed(), p.kind()));
    }
}
