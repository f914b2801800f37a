/*
 * Sends one impact for rendering to every player within RANGE. send quantises the surface normal,
 * marks the hit as metal when no block state is given, records the point for last() and
 * broadcasts. The codec packs both flags into one byte, and handle rebuilds the normal and block
 * state for ClientHooks.impact on the client's game thread.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.ClientHooks;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.Nullable;

/**
 * Server -> client: one munition impact for the client to render - the point, the
 * surface normal, what was hit (a block, or metal when there's none), whether it
 * exploded and how big it was.
 */
public record ImpactPayload(double x, double y, double z, byte nx, byte ny, byte nz,
                            boolean metal, boolean explosive, int block, float size)
        implements CustomPacketPayload {

    public static final Type<ImpactPayload> TYPE = new Type<>(VallaNor.id("impact"));

    public static final StreamCodec<ByteBuf, ImpactPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeDouble(p.x()); buf.writeDouble(p.y()); buf.writeDouble(p.z());
                buf.writeByte(p.nx()); buf.writeByte(p.ny()); buf.writeByte(p.nz());
                // Bit 1 holds metal and bit 2 explosive, so a metal explosive hit writes 3 and the
                // decoder tests each bit back out.
                buf.writeByte((p.metal() ? 1 : 0) | (p.explosive() ? 2 : 0));
                // For a metal hit the block id written is 0, and the client never looks it up.
                ByteBufCodecs.VAR_INT.encode(buf, p.block());
                buf.writeFloat(p.size());
            },
            buf -> {
                double x = buf.readDouble(), y = buf.readDouble(), z = buf.readDouble();
                byte nx = buf.readByte(), ny = buf.readByte(), nz = buf.readByte();
                int flags = buf.readByte();
                return new ImpactPayload(x, y, z, nx, ny, nz,
                        (flags & 1) != 0, (flags & 2) != 0,
                        ByteBufCodecs.VAR_INT.decode(buf), buf.readFloat());
            });

    /** Sent to players within this reach of the impact. */
    public static final double RANGE = 420.0;

    /** The most recent impact point sent. */
    private static @Nullable Vec3 last;

    /**
     * The value is static, so it is shared by every level and every call on this side; it stays
     * null until the first send and is overwritten on each send, whatever the level.
     */
    public static @Nullable Vec3 last() {
        return last;
    }

    public static void send(ServerLevel level, Vec3 at, Vec3 normal,
                            @Nullable BlockState ground, boolean explosive, float size) {
        last = at;
        // Unit normal quantised to a byte per axis.
        Vec3 n = normal.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : normal.normalize();
        // The normal n above falls back to straight up when its length is under 0.001. Otherwise
        // each axis is scaled by 127 and rounded; for example, (1, 1, 0) normalises to about
        // (0.707, 0.707, 0) and is sent as (90, 90, 0).
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE,
                new ImpactPayload(at.x, at.y, at.z,
                        (byte) Math.round(n.x * 127), (byte) Math.round(n.y * 127), (byte) Math.round(n.z * 127),
                        ground == null, explosive,
                        ground == null ? 0 : Block.getId(ground), size));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ImpactPayload p, IPayloadContext context) {
        // Dividing by 127 undoes the send-side scaling, so (90, 90, 0) comes back as about (0.709,
        // 0.709, 0), close to unit length but not exact.
        context.enqueueWork(() -> ClientHooks.impact(new Vec3(p.x(), p.y(), p.z()),
                new Vec3(p.nx(), p.ny(), p.nz()).scale(1.0 / 127.0),
                p.metal(), p.explosive(),
                p.metal() ? null : Block.stateById(p.block()), p.size()));
    }
}
