/*
 * Sends a list of jet snapshots from server to client, where `JetClient.accept` takes them on the
 * client's main thread. The codec writes a var-int count, then each entry's fields in a fixed
 * order, and the decoder reads them back in that same order.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.JetClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: a list of jets with their position, heading, height, speed,
 * missile count and flying state. The decoder reads at most 64 entries.
 */
public record JetsPayload(List<Jet> jets) implements CustomPacketPayload {
    public static final Type<JetsPayload> TYPE = new Type<>(VallaNor.id("jets"));

    public record Jet(int id, float x, float z, float yaw, float height, float speed,
            int missiles, boolean flying) {
    }

    public static final StreamCodec<FriendlyByteBuf, JetsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                // The encoder writes every entry but the decoder reads at most 64: a list of 70
                // would leave six entries' bytes unread, so senders need to keep the list within
                // 64.
                buf.writeVarInt(p.jets().size());
                for (Jet j : p.jets()) {
                    buf.writeVarInt(j.id());
                    buf.writeFloat(j.x());
                    buf.writeFloat(j.z());
                    buf.writeFloat(j.yaw());
                    buf.writeFloat(j.height());
                    buf.writeFloat(j.speed());
                    buf.writeVarInt(j.missiles());
                    buf.writeBoolean(j.flying());
                }
            },
            buf -> {
                // The cap also bounds the list capacity that is allocated from a count read off
                // the wire.
                int n = Math.min(buf.readVarInt(), 64);
                List<Jet> jets = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Java evaluates arguments left to right, so the reads follow the constructor
                    // order id, x, z, yaw, height, speed, missiles, flying, matching the writes
                    // above.
                    jets.add(new Jet(buf.readVarInt(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readVarInt(), buf.readBoolean()));
                }
                return new JetsPayload(jets);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(JetsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> JetClient.accept(payload));
    }
}
