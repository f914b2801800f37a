/*
 * Streams a snapshot of target tracks from server to client with a hand-written codec. A count
 * prefix comes first, then each track's fields in fixed order. handle passes the decoded list to
 * ClientTracks on the main thread. The encoder and decoder must keep the same field order and
 * limits, or every later field is misread.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.mission.ClientTracks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server -> client: the target tracks. */
public record TrackPayload(List<Track> tracks) implements CustomPacketPayload {
    public static final Type<TrackPayload> TYPE = new Type<>(VallaNor.id("tracks"));

    /**
     * One track holds an id, a type string of at most 32 characters on the wire, a position, a
     * yaw, a state byte, and a target point given only by x and z.
     */
    public record Track(int id, String type, float x, float y, float z, float yaw, byte state,
            float targetX, float targetZ) {
    }

    public static final StreamCodec<FriendlyByteBuf, TrackPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.tracks().size());
                for (Track t : payload.tracks()) {
                    buf.writeVarInt(t.id());
                    // writeUtf throws an encoder exception if the type string exceeds 32
                    // characters, so the limit must match readUtf(32) below.
                    buf.writeUtf(t.type(), 32);
                    buf.writeFloat(t.x());
                    buf.writeFloat(t.y());
                    buf.writeFloat(t.z());
                    buf.writeFloat(t.yaw());
                    buf.writeByte(t.state());
                    buf.writeFloat(t.targetX());
                    buf.writeFloat(t.targetZ());
                }
            },
            buf -> {
                // Clamping at 512 bounds both the list preallocation and the number of tracks read
                // when the count is very large or corrupt.
                int n = Math.min(buf.readVarInt(), 512);
                List<Track> tracks = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Java evaluates constructor arguments left to right, so the reads follow the
                    // write order: id, type, x, y, z, yaw, state, targetX, targetZ.
                    tracks.add(new Track(buf.readVarInt(), buf.readUtf(32),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readByte(), buf.readFloat(), buf.readFloat()));
                }
                return new TrackPayload(tracks);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TrackPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientTracks.accept(payload.tracks()));
    }
}
