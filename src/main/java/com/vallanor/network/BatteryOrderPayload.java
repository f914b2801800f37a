/*
 * Moves a battery order from a client to the server and carries it out there. The codec is
 * hand-written, so the optional target costs one flag byte when absent. The handler runs on the
 * server thread. It finds the post by entity id in the sender's level, drops the order silently if
 * any guard fails, and otherwise calls orderBattery.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.CommandPostEntity;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent by the controller's panel to order one battery of a command post: an optional
 * {@code target} column (x, z), a round count and an area. The post is only obeyed
 * while it stands, is not a wreck and the sender is at its console.
 */
public record BatteryOrderPayload(int post, int battery, Optional<BlockPos> target,
                                  int rounds, int area) implements CustomPacketPayload {
    public static final Type<BatteryOrderPayload> TYPE =
            new Type<>(VallaNor.id("battery_order"));

    public static final StreamCodec<ByteBuf, BatteryOrderPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.post());
                buf.writeInt(p.battery());
                // The presence flag is written first, and the reader must consume fields in
                // exactly this order.
                buf.writeBoolean(p.target().isPresent());
                if (p.target().isPresent()) {
                    buf.writeInt(p.target().get().getX());
                    // Only x and z are sent; the target's Y is lost in transit.
                    buf.writeInt(p.target().get().getZ());
                }
                // Only the low 8 bits survive, and readByte sign-extends. Rounds therefore arrive
                // intact only within -128..127; 130 arrives as -126.
                buf.writeByte(p.rounds());
                // Area is kept only within -32768..32767 for the same reason.
                buf.writeShort(p.area());
            },
            buf -> {
                int post = buf.readInt();
                int battery = buf.readInt();
                Optional<BlockPos> target = buf.readBoolean()
                        ? Optional.of(new BlockPos(buf.readInt(), 0, buf.readInt()))
                        : Optional.empty();
                return new BatteryOrderPayload(post, battery, target, buf.readByte(), buf.readShort());
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BatteryOrderPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // This rejects any context whose player is not a ServerPlayer.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            Entity e = player.level().getEntity(payload.post());
            // The id is looked up in the sender's own level, so a post in another dimension is not
            // found.
            if (!(e instanceof CommandPostEntity post) || e.isRemoved()
                    || post.isWreck() || !post.atConsole(player)) return;
            // An absent target reaches orderBattery as null.
            post.orderBattery(player, payload.battery(),
                    payload.target().orElse(null), payload.rounds(), payload.area());
        });
    }
}
