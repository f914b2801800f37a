/*
 * Turns a client's release request into a call to the viewed Orion's release. The request is
 * dropped unless the sender is a server player whose camera is that very drone and the target is
 * in range. It is refused with a message if the link is lost. The target point and altitude are
 * normalised before the call.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.Jamming;
import com.vallanor.entity.OrionEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: release the Orion's carried load at the target. NaN y → the surface at x/z;
 * altitude ≤ 0 → -1, otherwise clamped to 50..250. Ignored when the target is more than 30000
 * blocks away horizontally; refused while the link is jammed.
 */
public record CarryReleasePayload(int drone, double x, double y, double z, int altitude) implements CustomPacketPayload {

    public static final Type<CarryReleasePayload> TYPE =
            new Type<>(VallaNor.id("carry_release"));

    /**
     * The composite codec passes fields to the constructor in the listed order, so this order is
     * the wire format.
     */
    public static final StreamCodec<ByteBuf, CarryReleasePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CarryReleasePayload::drone,
            ByteBufCodecs.DOUBLE, CarryReleasePayload::x,
            ByteBufCodecs.DOUBLE, CarryReleasePayload::y,
            ByteBufCodecs.DOUBLE, CarryReleasePayload::z,
            ByteBufCodecs.VAR_INT, CarryReleasePayload::altitude,
            CarryReleasePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CarryReleasePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // A request for a drone the player no longer views, or for a different id, is dropped
            // silently.
            if (!(player.getCamera() instanceof OrionEntity orion)
                    || orion.getId() != payload.drone()) return;
            // Only x and z count, so a NaN y still passes. A distance of exactly 30000 is accepted
            // because the test is >.
            if (Math.hypot(payload.x() - orion.getX(), payload.z() - orion.getZ()) > 30000.0) return;
            if (orion.linkJam() >= Jamming.LOST) {
                player.displayClientMessage(Component.translatable("message.vallanor.jam.no_link")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            // isNaN is needed here because NaN never compares equal to itself.
            Vec3 target = Double.isNaN(payload.y())
                    ? LaunchPayload.surface(player.serverLevel(),
                    BlockPos.containing(payload.x(), 0, payload.z()))
                    : new Vec3(payload.x(), payload.y(), payload.z());
            // For example, 0 or less gives -1, 30 gives 50, 300 gives 250 and 120 stays 120.
            int altitude = payload.altitude() <= 0 ? -1 : Mth.clamp(payload.altitude(), 50, 250);
            // The confirmation appears only when release reports success.
            if (orion.release(target, altitude)) {
                player.displayClientMessage(Component.translatable("message.vallanor.carry.released"), true);
            }
        });
    }
}
