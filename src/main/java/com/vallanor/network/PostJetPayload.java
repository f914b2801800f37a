/*
 * Carries a strike order from the command post console to the server: the jet, a target block and
 * a fire flag. The handler checks, in order, that the sender stands at the console of a live,
 * non-wrecked post and that the entity is a jet owned by the sender. It then checks that the
 * resolved target lies within 30000 blocks horizontally before passing the target and flag to the
 * jet.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.CommandPostEntity;
import com.vallanor.entity.Su24mEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Orders a jet from the command post console to a target, and whether it
 * should fire on it.
 */
public record PostJetPayload(int post, int jet, BlockPos target, boolean fire) implements CustomPacketPayload {

    public static final Type<PostJetPayload> TYPE = new Type<>(VallaNor.id("post_jet"));
    /**
     * Field order in this composite is the wire order: post, jet, target, then the fire flag as a
     * boolean.
     */
    public static final StreamCodec<ByteBuf, PostJetPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PostJetPayload::post,
            ByteBufCodecs.VAR_INT, PostJetPayload::jet,
            BlockPos.STREAM_CODEC, PostJetPayload::target,
            ByteBufCodecs.BOOL, PostJetPayload::fire,
            PostJetPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PostJetPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!(player.level().getEntity(payload.post()) instanceof CommandPostEntity post)
                    || post.isRemoved() || post.isWreck() || !post.atConsole(player)) return;

            // Only the jet's owner can order it.
            if (!(player.level().getEntity(payload.jet()) instanceof Su24mEntity jet)
                    || !player.getUUID().equals(jet.owner())) return;

            // Targets more than 30000 blocks from the jet are ignored.
            Vec3 target = LaunchPayload.surface(player.serverLevel(), payload.target());
            // Only x and z enter the distance, so a difference in altitude never causes a refusal.
            if (Math.hypot(target.x - jet.getX(), target.z - jet.getZ()) > 30000.0) return;
            jet.order(target, payload.fire());
        });
    }
}
