/*
 * Sends a client the position and size of an air burst. The client hands them to
 * ClientHooks.airburst on its main thread.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.ClientHooks;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Tells a client that a shell burst in the air at a point, with the burst's size. */
public record AirburstPayload(double x, double y, double z, float size) implements CustomPacketPayload {
    public static final Type<AirburstPayload> TYPE = new Type<>(VallaNor.id("airburst"));

    /**
     * Coordinates travel as full doubles, so a burst far from the origin keeps its exact position.
     */
    public static final StreamCodec<ByteBuf, AirburstPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, AirburstPayload::x,
            ByteBufCodecs.DOUBLE, AirburstPayload::y,
            ByteBufCodecs.DOUBLE, AirburstPayload::z,
            ByteBufCodecs.FLOAT, AirburstPayload::size,
            AirburstPayload::new);

    public static final double RANGE = 1500.0;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AirburstPayload payload, IPayloadContext ctx) {
        // The effect is queued on the main thread because client rendering state must not be
        // touched from the network thread.
        ctx.enqueueWork(() -> ClientHooks.airburst(payload.x(), payload.y(), payload.z(), payload.size()));
    }
}
