/*
 * Sends the centre of a blast and the windows it broke, each window paired with a block-state id,
 * for the client to turn into shards. The two lists are parallel: index i of blocks belongs to
 * index i of windows. STREAM_CODEC writes the centre as three doubles and then at most MOST
 * position and id pairs. handle replays each pair into ClientHooks.shards on the main thread.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.ClientHooks;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Windows broken by a blast: the blast's centre, each broken window and the id of
 * its block state, so the client can throw shards outward from the blast.
 */
public record BlastShardsPayload(Vec3 from, List<BlockPos> windows, List<Integer> blocks)
        implements CustomPacketPayload {
    public static final Type<BlastShardsPayload> TYPE =
            new Type<>(VallaNor.id("blast_shards"));

    /** most windows read from one payload */
    public static final int MOST = 512;

    public static final StreamCodec<ByteBuf, BlastShardsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeDouble(p.from().x);
                buf.writeDouble(p.from().y);
                buf.writeDouble(p.from().z);
                // The writer clips too, so a blast with 600 windows sends only the first 512
                // pairs; blocks must hold an entry at every index below count.
                int count = Math.min(p.windows().size(), MOST);
                ByteBufCodecs.VAR_INT.encode(buf, count);
                for (int i = 0; i < count; i++) {
                    BlockPos.STREAM_CODEC.encode(buf, p.windows().get(i));
                    ByteBufCodecs.VAR_INT.encode(buf, p.blocks().get(i));
                }
            },
            buf -> {
                Vec3 from = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
                // The reader clips to MOST as well, which bounds both presized lists.
                int n = Math.min(ByteBufCodecs.VAR_INT.decode(buf), MOST);
                List<BlockPos> windows = new ArrayList<>(n);
                List<Integer> blocks = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    windows.add(BlockPos.STREAM_CODEC.decode(buf));
                    blocks.add(ByteBufCodecs.VAR_INT.decode(buf));
                }
                return new BlastShardsPayload(from, windows, blocks);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BlastShardsPayload p, IPayloadContext ctx) {
        // Every call also receives the payload's total window count, the same value for each pair;
        // Block.stateById turns each sent id back into a block state.
        ctx.enqueueWork(() -> {
            for (int i = 0; i < p.windows().size(); i++) {
                ClientHooks.shards(p.from(), p.windows().get(i),
                        Block.stateById(p.blocks().get(i)),
                        p.windows().size());
            }
        });
    }
}
