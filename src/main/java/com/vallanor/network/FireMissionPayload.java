/*
 * Carries a player's fire order from client to server for the artillery piece they ride. The
 * hand-written codec packs the vehicle id, an optional ground column, the round count and the area
 * into fixed-width fields. handle then rechecks on the game thread that the sender still rides
 * that same intact gun before calling Artillery.order.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.Artillery;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: a fire mission for the gun the player is riding.
 */
public record FireMissionPayload(int vehicle, Optional<BlockPos> target, int rounds, int area)
        implements CustomPacketPayload {

    public static final Type<FireMissionPayload> TYPE = new Type<>(VallaNor.id("fire_mission"));

    public static final StreamCodec<ByteBuf, FireMissionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeInt(p.vehicle());
                // A presence flag comes before the coordinates, so an absent target costs one
                // byte; only X and Z are sent, and the decoder rebuilds the target at Y 0.
                buf.writeBoolean(p.target().isPresent());
                if (p.target().isPresent()) {
                    buf.writeInt(p.target().get().getX());
                    buf.writeInt(p.target().get().getZ());
                }
                // Rounds go out as one signed byte and area as a signed short, so only -128..127
                // and -32768..32767 come back unchanged.
                buf.writeByte(p.rounds());
                buf.writeShort(p.area());
            },
            buf -> {
                int vehicle = buf.readInt();
                Optional<BlockPos> target = buf.readBoolean()
                        ? Optional.of(new BlockPos(buf.readInt(), 0, buf.readInt())) : Optional.empty();
                // Java evaluates arguments left to right, so the byte is read before the short,
                // which matches the write order.
                return new FireMissionPayload(vehicle, target, buf.readByte(), buf.readShort());
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FireMissionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // Packets that name another entity, or that arrive after the player dismounted or the
            // gun was wrecked, are dropped silently.
            if (!(player.getVehicle() instanceof Artillery gun)
                    || player.getVehicle().getId() != payload.vehicle() || gun.isWreck()) return;
            gun.order(player, payload.target().orElse(null), payload.rounds(), payload.area());
        });
    }
}
