/*
 * Carries a fire command with a target point from client to server, which passes it to the jet the
 * sender rides. A NaN y marks a ground target, and the server then works out the point itself from
 * x and z. As with the control payload, the work is queued onto the main thread and ignored unless
 * the player's vehicle is a jet with the matching id.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.Su24mEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: the pilot fired. {@code y} NaN = ground target. */
public record JetFirePayload(int jet, double x, double y, double z) implements CustomPacketPayload {
    public static final Type<JetFirePayload> TYPE = new Type<>(VallaNor.id("jet_fire"));

    public static final StreamCodec<ByteBuf, JetFirePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, JetFirePayload::jet,
            ByteBufCodecs.DOUBLE, JetFirePayload::x,
            ByteBufCodecs.DOUBLE, JetFirePayload::y,
            ByteBufCodecs.DOUBLE, JetFirePayload::z,
            JetFirePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(JetFirePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player
                    && player.getVehicle() instanceof Su24mEntity jet
                    && jet.getId() == payload.jet()) {
                // For a NaN y, only x and z are used, floored to a block position by
                // `BlockPos.containing`, and the target comes from `LaunchPayload.surface` on the
                // player's level.
                Vec3 target = Double.isNaN(payload.y())
                        ? LaunchPayload.surface(player.serverLevel(),
                                BlockPos.containing(payload.x(), 0, payload.z()))
                        : new Vec3(payload.x(), payload.y(), payload.z());
                jet.launch(player, target);
            }
        });
    }
}
