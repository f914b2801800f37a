/*
 * Carries a reroute order from the command post console to the server, which hands a guided
 * munition a new flat route and target. The handler first needs a live, non-wrecked post whose
 * console the sender is at. It then needs a guided munition that the post counts as the sender's
 * own. Only after both checks is the target resolved, range-checked and passed to reroute.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.CommandPostEntity;
import com.vallanor.entity.GuidedMunition;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Reroutes a guided munition in flight from the command post console. Only the
 * route's horizontal positions are passed on; their altitudes are dropped.
 */
public record PostCoursePayload(int post, int drone, List<BlockPos> route, BlockPos target)
        implements CustomPacketPayload {

    public static final Type<PostCoursePayload> TYPE = new Type<>(VallaNor.id("post_course"));
    /**
     * The route uses a list codec limited to 16 positions. The post, drone, route and target are
     * read in this order.
     */
    public static final StreamCodec<ByteBuf, PostCoursePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PostCoursePayload::post,
            ByteBufCodecs.VAR_INT, PostCoursePayload::drone,
            BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(16)), PostCoursePayload::route,
            BlockPos.STREAM_CODEC, PostCoursePayload::target,
            PostCoursePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PostCoursePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!(player.level().getEntity(payload.post()) instanceof CommandPostEntity post)
                    || post.isRemoved() || post.isWreck() || !post.atConsole(player)) return;
            if (!(player.level().getEntity(payload.drone()) instanceof GuidedMunition drone) || !post.own(player, drone)) return;

            // Targets more than 30000 blocks from the munition are refused.
            Vec3 target = LaunchPayload.surface(player.serverLevel(), payload.target());
            // Distance is measured in x and z only. A target at dx 18000, dz 24000 gives a hypot
            // of exactly 30000 and is still accepted, while anything farther is dropped.
            if (Math.hypot(target.x - drone.getX(), target.z - drone.getZ()) > 30000.0) {
                return;
            }
            // Each route point is moved to its block centre and its y is set to 0. For example,
            // block (10, 64, -3) becomes (10.5, 0, -2.5).
            drone.reroute(payload.route().stream()
                    .map(p -> new Vec3(p.getX() + 0.5, 0, p.getZ() + 0.5)).toList(), target);
        });
    }
}
