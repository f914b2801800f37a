/*
 * Carries the BUK console picture from server to client as a fixed header (buk, radar count,
 * picked target, ordered flag), then a count-prefixed list of tracks and one of missiles. The
 * writer and reader must handle the same fields in the same order, since nothing on the wire marks
 * field boundaries. On arrival the payload goes to the console screen on the client's main thread.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.BukConsoleScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: the BUK console picture — radar count, the picked target and whether it was
 * ordered, the tracks (id/type/position, own side, taking fire) and the interceptor missiles.
 * The reader caps tracks at 512 and missiles at 64.
 */
public record BukConsolePayload(int buk, int radars, int picked, boolean ordered,
                                List<Track> tracks, List<Missile> missiles) implements CustomPacketPayload {

    /**
     * The type string is limited to 32 characters in both the writer and the reader, so both
     * limits must change together.
     */
    public record Track(int id, String type, float x, float y, float z, boolean own, boolean takes) {}

    /** An interceptor missile with its position, target id and side. */
    public record Missile(float x, float y, float z, int target, boolean own) {}

    public static final Type<BukConsolePayload> TYPE =
            new Type<>(VallaNor.id("buk_console"));

    public static final StreamCodec<FriendlyByteBuf, BukConsolePayload> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeVarInt(p.buk());
                buf.writeVarInt(p.radars());
                buf.writeVarInt(p.picked());
                buf.writeBoolean(p.ordered());
                // The count is taken before writing so that the prefix equals the entries actually
                // sent: 600 tracks give tn = 512, and only the first 512 are written.
                int tn = Math.min(p.tracks().size(), 512);
                buf.writeVarInt(tn);
                for (Track t : p.tracks().subList(0, tn)) {
                    buf.writeVarInt(t.id());
                    // This 32 must match the readUtf(32) in the reader.
                    buf.writeUtf(t.type(), 32);
                    buf.writeFloat(t.x());
                    buf.writeFloat(t.y());
                    buf.writeFloat(t.z());
                    buf.writeBoolean(t.own());
                    buf.writeBoolean(t.takes());
                }
                // Same rule as for tracks: 70 missiles give mn = 64.
                int mn = Math.min(p.missiles().size(), 64);
                buf.writeVarInt(mn);
                for (Missile m : p.missiles().subList(0, mn)) {
                    buf.writeFloat(m.x());
                    buf.writeFloat(m.y());
                    buf.writeFloat(m.z());
                    buf.writeVarInt(m.target());
                    buf.writeBoolean(m.own());
                }
            }, buf -> {
                int buk = buf.readVarInt();
                int radars = buf.readVarInt();
                int picked = buf.readVarInt();
                boolean ordered = buf.readBoolean();
                // Capping the read count bounds the list allocation. The writer never sends more
                // than 512, so this cap removes nothing it produced.
                int n = Math.min(buf.readVarInt(), 512);
                List<Track> tracks = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Java evaluates arguments left to right, so the reads follow the writer's
                    // order: id, type, x, y, z, own, takes.
                    tracks.add(new Track(buf.readVarInt(), buf.readUtf(32),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readBoolean(), buf.readBoolean()));
                }
                int k = Math.min(buf.readVarInt(), 64);
                List<Missile> missiles = new ArrayList<>(k);
                for (int i = 0; i < k; i++) {
                    missiles.add(new Missile(buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readVarInt(), buf.readBoolean()));
                }
                return new BukConsolePayload(buk, radars, picked, ordered, tracks, missiles);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BukConsolePayload payload, IPayloadContext context) {
        // enqueueWork moves the screen update off the network thread.
        context.enqueueWork(() -> BukConsoleScreen.accept(payload));
    }
}
