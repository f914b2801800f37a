/*
 * Announces a strike point to clients. send delivers a payload to every player within REACH of the
 * full 3D point, and handle queues ClientHooks.fallMark on the receiving client's game thread. The
 * height only picks recipients and never crosses the wire.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.ClientHooks;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Strike points announced to every player in range.
 */
public record FallMarkPayload(double x, double z) implements CustomPacketPayload {

    public static final Type<FallMarkPayload> TYPE = new Type<>(VallaNor.id("fall_mark"));

    public static final StreamCodec<ByteBuf, FallMarkPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, FallMarkPayload::x,
            ByteBufCodecs.DOUBLE, FallMarkPayload::z,
            FallMarkPayload::new);

    /**
     * Radius, in blocks, around (x, y, z) used to choose which players receive the mark.
     */
    private static final double REACH = 4500.0;

    public static void send(ServerLevel level, double x, double y, double z) {
        // Passing null as the excluded player means no one near the point is skipped.
        PacketDistributor.sendToPlayersNear(level, null, x, y, z, REACH,
                new FallMarkPayload(x, z));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FallMarkPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientHooks.fallMark(payload.x(), payload.z()));
    }
}
