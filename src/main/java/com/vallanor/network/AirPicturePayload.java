/*
 * Carries one command post's picture to the client as six lists, each entry a nested record of
 * plain values. STREAM_CODEC writes the post number and then each list as a VarInt count followed
 * by its entries field by field. The reader reads them back in exactly that order, so the two
 * lambdas must always change together. The reader also clips each count before allocating and
 * keeps at most 64 track points per blip. handle queues the decoded payload for
 * ClientAirPicture.accept.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.ClientAirPicture;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The air picture for one command post: air contacts, ground units, radars, depots,
 * batteries and jammers, handed on the client to {@link ClientAirPicture}.
 */
public record AirPicturePayload(int post, List<Blip> blips, List<Unit> units,
                                List<Radar> radars, List<Depot> depots,
                                List<Battery> batteries, List<Jammer> jammers) implements CustomPacketPayload {
    /**
     * Registered payload id, returned by type() so this packet is matched to STREAM_CODEC and
     * handle.
     */
    public static final Type<AirPicturePayload> TYPE =
            new Type<>(VallaNor.id("air_picture"));

    /** one air contact */
    public record Blip(int id, String type, float x, float y, float z, float yaw, float speed, boolean own, boolean diving,
                       float altitude,
                       /* past track as x,z pairs (empty when the contact supplies no history) */
                       float[] course) {
        /**
         * Shared empty track used by the short constructor; it is written as a count of zero
         * pairs. Record equality compares course by reference, so two blips holding equal tracks
         * in separate arrays are not equal.
         */
        public static final float[] NO_COURSE = new float[0];

        /** a contact without altitude or track history */
        public Blip(int id, String type, float x, float y, float z, float yaw,
                    float speed, boolean own, boolean diving) {
            // Fills altitude with zero and the track with the shared NO_COURSE array.
            this(id, type, x, y, z, yaw, speed, own, diving, 0f, NO_COURSE);
        }
    }

    /** one ground unit */
    public record Unit(int id, byte kind, float x, float z, float bearing, short ammo,
                       short maxAmmo, byte mode, byte status, boolean manned, float reach,
                       int target, int designated) {}

    /** a radar with its range and whether it is up */
    public record Radar(int id, boolean kasta, float x, float z, float range, boolean up) {}

    /** a depot: position, facing, crates and range */
    public record Depot(int key, float x, float z, float yaw, int crates, int range) {}

    /**
     * a battery: position, facing, rounds against capacity, readiness and its
     * minimum / maximum range.
     */
    public record Battery(int key, byte kind, float x, float z, float yaw, short rounds,
                          short capacity, boolean ready, boolean loaded,
                          float minRange, float maxRange, short maxSalvo) {}

    /** a jammer with its link and GNSS values */
    public record Jammer(int id, String kind, float x, float z,
                         float link, float gnss, boolean on) {}

    /**
     * Upper bound on blips read from one payload; the other lists use their own literal caps in
     * the reader.
     */
    private static final int MAX = 512;

    public static final byte READY = 0;
    public static final byte STOWED = 1;
    public static final byte WRECK = 2;

    /**
     * Field widths must agree on both sides: ids and counts are VarInts, while depot and battery
     * keys and unit target and designated are fixed four-byte ints, and the narrow unit and
     * battery fields go out as single bytes or shorts.
     */
    public static final StreamCodec<FriendlyByteBuf, AirPicturePayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.post());
                buf.writeVarInt(p.blips().size());
                for (Blip b : p.blips()) {
                    buf.writeVarInt(b.id());
                    // writeUtf with a limit of 32 fails to encode a longer type string, matching
                    // the limit readUtf enforces when reading.
                    buf.writeUtf(b.type(), 32);
                    buf.writeFloat(b.x());
                    buf.writeFloat(b.y());
                    buf.writeFloat(b.z());
                    buf.writeFloat(b.yaw());
                    buf.writeFloat(b.speed());
                    buf.writeBoolean(b.own());
                    buf.writeBoolean(b.diving());
                    buf.writeFloat(b.altitude());
                    // The track goes out as its number of x,z pairs followed by every float; a
                    // six-float course writes 3 and then six floats.
                    buf.writeVarInt(b.course().length / 2);
                    for (float f : b.course()) buf.writeFloat(f);
                }
                // After its VarInt id each unit takes a fixed 36 bytes: one kind byte, three
                // floats, two shorts, two bytes, a boolean, a float and two ints.
                buf.writeVarInt(p.units().size());
                for (Unit u : p.units()) {
                    buf.writeVarInt(u.id());
                    buf.writeByte(u.kind());
                    buf.writeFloat(u.x());
                    buf.writeFloat(u.z());
                    buf.writeFloat(u.bearing());
                    buf.writeShort(u.ammo());
                    buf.writeShort(u.maxAmmo());
                    buf.writeByte(u.mode());
                    buf.writeByte(u.status());
                    buf.writeBoolean(u.manned());
                    buf.writeFloat(u.reach());
                    buf.writeInt(u.target());
                    buf.writeInt(u.designated());
                }
                buf.writeVarInt(p.radars().size());
                for (Radar r : p.radars()) {
                    buf.writeVarInt(r.id());
                    buf.writeBoolean(r.kasta());
                    buf.writeFloat(r.x());
                    buf.writeFloat(r.z());
                    buf.writeFloat(r.range());
                    buf.writeBoolean(r.up());
                }
                buf.writeVarInt(p.depots().size());
                for (Depot d : p.depots()) {
                    // Depot keys are fixed ints, unlike the VarInt ids of blips, units, radars and
                    // jammers.
                    buf.writeInt(d.key());
                    buf.writeFloat(d.x());
                    buf.writeFloat(d.z());
                    buf.writeFloat(d.yaw());
                    buf.writeVarInt(d.crates());
                    buf.writeVarInt(d.range());
                }
                buf.writeVarInt(p.batteries().size());
                // After its four-byte key each battery takes a fixed 29 bytes, so with the key it
                // is 33 in all.
                for (Battery b : p.batteries()) {
                    buf.writeInt(b.key());
                    buf.writeByte(b.kind());
                    buf.writeFloat(b.x());
                    buf.writeFloat(b.z());
                    buf.writeFloat(b.yaw());
                    buf.writeShort(b.rounds());
                    buf.writeShort(b.capacity());
                    buf.writeBoolean(b.ready());
                    buf.writeBoolean(b.loaded());
                    buf.writeFloat(b.minRange());
                    buf.writeFloat(b.maxRange());
                    buf.writeShort(b.maxSalvo());
                }
                buf.writeVarInt(p.jammers().size());
                for (Jammer j : p.jammers()) {
                    buf.writeVarInt(j.id());
                    buf.writeUtf(j.kind(), 32);
                    buf.writeFloat(j.x());
                    buf.writeFloat(j.z());
                    buf.writeFloat(j.link());
                    buf.writeFloat(j.gnss());
                    buf.writeBoolean(j.on());
                }
            },
            buf -> {
                // Reading mirrors the writer step by step; each count is clipped with Math.min so
                // the ArrayList presized from it stays bounded.
                int post = buf.readVarInt();
                int n = Math.min(buf.readVarInt(), MAX);
                List<Blip> blips = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    int id = buf.readVarInt();
                    String type = buf.readUtf(32);
                    float x = buf.readFloat();
                    float y = buf.readFloat();
                    float z = buf.readFloat();
                    float yaw = buf.readFloat();
                    float speed = buf.readFloat();
                    boolean own = buf.readBoolean();
                    boolean diving = buf.readBoolean();
                    float altitude = buf.readFloat();
                    // total is the number of pairs sent; only the first 64 are kept and the rest
                    // are skipped so the next field lines up. For total 70, c is 64, 128 floats
                    // are read and (70 - 64) * 2 * 4 = 48 bytes are skipped; for total 10 nothing
                    // is skipped.
                    int total = buf.readVarInt();
                    int c = Math.min(total, 64);
                    float[] course = new float[c * 2];
                    for (int k = 0; k < course.length; k++) course[k] = buf.readFloat();
                    buf.skipBytes((total - c) * 2 * Float.BYTES);
                    blips.add(new Blip(id, type, x, y, z, yaw, speed, own, diving, altitude, course));
                }
                // Units are clipped at 256, radars below at 64, and depots, batteries and jammers
                // at 128 each.
                int m = Math.min(buf.readVarInt(), 256);
                List<Unit> units = new ArrayList<>(m);
                for (int i = 0; i < m; i++) {
                    // Java evaluates constructor arguments left to right, so these inline reads
                    // consume fields in the order the writer emitted them.
                    units.add(new Unit(buf.readVarInt(), buf.readByte(), buf.readFloat(), buf.readFloat(),
                            buf.readFloat(), buf.readShort(), buf.readShort(), buf.readByte(), buf.readByte(),
                            buf.readBoolean(), buf.readFloat(), buf.readInt(), buf.readInt()));
                }
                int r = Math.min(buf.readVarInt(), 64);
                List<Radar> radars = new ArrayList<>(r);
                for (int i = 0; i < r; i++) {
                    radars.add(new Radar(buf.readVarInt(), buf.readBoolean(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(), buf.readBoolean()));
                }
                int s = Math.min(buf.readVarInt(), 128);
                List<Depot> depots = new ArrayList<>(s);
                for (int i = 0; i < s; i++) {
                    depots.add(new Depot(buf.readInt(), buf.readFloat(),
                            buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt()));
                }
                int bt = Math.min(buf.readVarInt(), 128);
                List<Battery> batteries = new ArrayList<>(bt);
                for (int i = 0; i < bt; i++) {
                    batteries.add(new Battery(buf.readInt(), buf.readByte(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readShort(), buf.readShort(), buf.readBoolean(), buf.readBoolean(),
                            buf.readFloat(), buf.readFloat(), buf.readShort()));
                }
                int jn = Math.min(buf.readVarInt(), 128);
                List<Jammer> jammers = new ArrayList<>(jn);
                for (int i = 0; i < jn; i++) {
                    // readUtf(32) matches the 32-character limit used when the jammer kind was
                    // written.
                    jammers.add(new Jammer(buf.readVarInt(), buf.readUtf(32),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                            buf.readBoolean()));
                }
                return new AirPicturePayload(post, blips, units, radars, depots, batteries, jammers);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork runs ClientAirPicture.accept on the game's main thread rather than on the
     * network thread that decoded the packet.
     */
    public static void handle(AirPicturePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientAirPicture.accept(payload));
    }
}
