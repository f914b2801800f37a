/*
 * Carries a drone's new course from client to server, where the handler checks it before
 * re-routing. The handler goes ahead only if the sender is viewing through that drone, the link is
 * not lost, and the snapped target is within 30000 blocks horizontally. It then centres each
 * waypoint on its block and hands them to the drone.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.Jamming;
import com.vallanor.entity.OrionEntity;
import com.vallanor.item.MissionPlan;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Mission course - up to 16 grid-anchored waypoints plus the loiter point. Only the
 * drone the player is currently viewing through may be re-routed.
 */
public record DroneCoursePayload(int drone, java.util.List<BlockPos> route, BlockPos target) implements CustomPacketPayload {

    public static final Type<DroneCoursePayload> TYPE = new Type<>(VallaNor.id("drone_course"));

    /**
     * When the route list is decoded, it may hold at most MissionPlan.MAX_ROUTE entries, and a
     * longer list fails decoding.
     */
    public static final StreamCodec<ByteBuf, DroneCoursePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DroneCoursePayload::drone,
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MissionPlan.MAX_ROUTE)), DroneCoursePayload::route,
            BlockPos.STREAM_CODEC, DroneCoursePayload::target,
            DroneCoursePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DroneCoursePayload payload, IPayloadContext context) {
        // Runs on the server thread because it reads and changes entities.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // A mismatched camera or drone id is dropped without any message.
            if (!(player.getCamera() instanceof OrionEntity drone) || drone.getId() != payload.drone()) return;
            if (drone.linkJam() >= Jamming.LOST) {
                player.displayClientMessage(Component.translatable("message.vallanor.jam.no_link")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }
            Vec3 target = LaunchPayload.surface(player.serverLevel(), payload.target());
            // Only horizontal distance counts. For example, dx 24000 and dz 18000 give exactly
            // 30000, which still passes because the test is strict.
            if (Math.hypot(target.x - drone.getX(), target.z - drone.getZ()) > 30000.0) {
                player.displayClientMessage(Component.translatable("message.vallanor.too_far",
                        30000), true);
                return;
            }
            // Waypoints become block-centre points (x+0.5, z+0.5) with y set to 0.
            java.util.List<Vec3> route = payload.route().stream()
                    .map(p -> new Vec3(p.getX() + 0.5, 0.0, p.getZ() + 0.5)).toList();
            // There is feedback only when reroute returns true; a refusal is silent.
            if (drone.reroute(route, target)) {
                player.displayClientMessage(Component.translatable("message.vallanor.course.set",
                        route.size()), true);
            }
        });
    }
}
