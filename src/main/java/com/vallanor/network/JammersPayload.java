/*
 * Ships the current list of jammer sites from server to client. The codec writes a VarInt count,
 * then each site's kind string and its six other fields in record order, and the decoder reads
 * them back in the same order. handle passes the rebuilt list to JamClient.accept on the client's
 * game thread.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.JamClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: a list of jammer sites for {@link JamClient}.
 */
public record JammersPayload(List<Site> jammers) implements CustomPacketPayload {

    public static final Type<JammersPayload> TYPE = new Type<>(VallaNor.id("jammers"));

    /** One jammer: its kind, horizontal position, heading, link and GNSS strengths,
     *  and whether it's on. */
    public record Site(String kind, float x, float z, float yaw,
                       float link, float gnss, boolean on) {}

    public static final StreamCodec<FriendlyByteBuf, JammersPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.jammers().size());
                for (Site s : p.jammers()) {
                    // Kind strings are capped at 32 characters by both writeUtf and readUtf, so
                    // the two limits must change together.
                    buf.writeUtf(s.kind(), 32);
                    buf.writeFloat(s.x());
                    buf.writeFloat(s.z());
                    buf.writeFloat(s.yaw());
                    buf.writeFloat(s.link());
                    buf.writeFloat(s.gnss());
                    buf.writeBoolean(s.on());
                }
            },
            buf -> {
                // The decoder reads at most 256 sites whatever count was sent, and it presizes the
                // list with that capped number rather than the raw count.
                int n = Math.min(buf.readVarInt(), 256);
                List<Site> sites = new ArrayList<>(n);
                // Constructor arguments evaluate left to right, so the reads follow x, z, yaw,
                // link, gnss and on exactly as they were written.
                for (int i = 0; i < n; i++)
                    sites.add(new Site(buf.readUtf(32),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(), buf.readBoolean()));
                return new JammersPayload(sites);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(JammersPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> com.vallanor.client.JamClient.accept(payload));
    }
}
