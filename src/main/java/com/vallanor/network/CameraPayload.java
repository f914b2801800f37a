/*
 * Carries a request from the client to watch a drone's camera, identified by its entity id. On the
 * server thread, the id is looked up in the player's own level. A match hands the player and drone
 * to OrionCamera.watch. Any other result shows an unavailable message.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.OrionEntity;
import com.vallanor.entity.PilotedMunition;
import com.vallanor.mission.OrionCamera;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: watch this drone's camera. Only Orion drones and piloted munitions have one;
 * otherwise the player is told the camera is unavailable.
 */
public record CameraPayload(int drone) implements CustomPacketPayload {

    public static final Type<CameraPayload> TYPE =
            new Type<>(VallaNor.id("camera"));

    public static final StreamCodec<ByteBuf, CameraPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CameraPayload::drone,
            CameraPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CameraPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // For an unknown id this returns null, which fails the instanceof test below and so
            // lands in the message branch.
            Entity e = player.serverLevel().getEntity(payload.drone());
            // The entity must be a GuidedMunition that is also an Orion drone or a piloted
            // munition. Other munitions and other entities get the message.
            if (e instanceof GuidedMunition drone
                    && (drone instanceof OrionEntity || drone instanceof PilotedMunition)) {
                OrionCamera.watch(player, drone);
            } else {
                // The true flag sends the translated text to the action bar instead of chat.
                player.displayClientMessage(Component.translatable("message.vallanor.camera.unavailable"), true);
            }
        });
    }
}
