/*
 * Sends one radar scope's returns to the client, where the decoded payload goes to the client
 * radar code on the main thread. The codec writes the radar id, then a count capped at 512. Each
 * return follows with its id, type, position and own flag, in a fixed order that the reader
 * repeats field for field.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.RadarClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Returns shown on a radar scope, sent to the client.
 *
 * @param radar the radar the scope belongs to
 * @param blips the returns, at most 512 read
 */
public record RadarScopePayload(int radar, List<Blip> blips) implements CustomPacketPayload {

    /** One return on the scope. */
    public record Blip(int id, String type, float x, float y, float z, boolean own) { }

    public static final Type<RadarScopePayload> TYPE = new Type<>(VallaNor.id("radar_scope"));
    public static final StreamCodec<FriendlyByteBuf, RadarScopePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.radar());
                // The cap is applied before the count is written. With 700 returns, the count
                // reads 512 and only the first 512 follow, keeping count and entries consistent.
                int n = Math.min(p.blips().size(), 512);
                buf.writeVarInt(n);
                for (Blip b : p.blips().subList(0, n)) {
                    buf.writeVarInt(b.id());
                    buf.writeUtf(b.type(), 32);
                    buf.writeFloat(b.x());
                    buf.writeFloat(b.y());
                    buf.writeFloat(b.z());
                    buf.writeBoolean(b.own());
                }
            },
            buf -> {
            int radar = buf.readVarInt();
            // Clamping again on read keeps the list capacity and the loop at 512 or below.
            int n = Math.min(buf.readVarInt(), 512);
            List<Blip> blips = new java.util.ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                blips.add(new Blip(buf.readVarInt(), buf.readUtf(32),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean()));
            }
            return new RadarScopePayload(radar, blips);
        });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RadarScopePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> RadarClient.scope(payload));
    }
}
