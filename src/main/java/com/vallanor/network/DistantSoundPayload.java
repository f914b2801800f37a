package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.ClientHooks;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → client: a sound to be heard at a distance. Gun shots are sent only to players beyond
 * the gun's tracking distance and within {@value #HEARING_RANGE} blocks.
 * @param kind 0 explosion · 1 launch · 2 35 mm cannon · 3 57 mm cannon · 4 drone launch · 5 SKYNEX cannon · 6 HIMARS launch · 7 howitzer · 8 shell blast · 9 Tor launch · 10 Roland launch · 11 Stinger launch.
 *        Shots carry the gun's id and barrel direction; source −1 means no source entity.
 */
public record DistantSoundPayload(byte kind, double x, double y, double z, float power,
                                  int source, float dx, float dy, float dz) implements CustomPacketPayload {

    /** Sound kinds. */
    public static final byte EXPLOSION = 0;
    public static final byte LAUNCH = 1;
    public static final byte CANNON_35 = 2;
    public static final byte CANNON_57 = 3;
    public static final byte DRONE_LAUNCH = 4;
    public static final byte CANNON_SKYNEX = 5;
    public static final byte HIMARS_LAUNCH = 6;
    public static final byte HOWITZER = 7;
    public static final byte SHELL_BLAST = 8;
    public static final byte TOR_LAUNCH = 9;
    public static final byte ROLAND_LAUNCH = 10;
    public static final byte STINGER_LAUNCH = 11;

    public static final Type<DistantSoundPayload> TYPE =
            new Type<>(VallaNor.id("distant_sound"));

    public static final StreamCodec<FriendlyByteBuf, DistantSoundPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeByte(p.kind());
                buf.writeDouble(p.x());
                buf.writeDouble(p.y());
                buf.writeDouble(p.z());
                buf.writeFloat(p.power());
                buf.writeVarInt(p.source());
                buf.writeFloat(p.dx());
                buf.writeFloat(p.dy());
                buf.writeFloat(p.dz());
            },
            buf -> new DistantSoundPayload(buf.readByte(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readFloat(), buf.readVarInt(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat()));

    /** Distance in blocks beyond which gun shots are not sent. */
    public static final double HEARING_RANGE = 3200;

    /** An explosion without a source entity. */
    public static DistantSoundPayload explosion(double x, double y, double z, float power) {
        return new DistantSoundPayload(EXPLOSION, x, y, z, power, -1, 0, 0, 0);
    }

    /**
     * An explosion tied to its source entity; dy is 1 when the burst is less than 8 blocks
     * above the terrain.
     */
    public static DistantSoundPayload explosion(Entity source, double x, double y, double z, float power) {
        return new DistantSoundPayload(EXPLOSION, x, y, z, power, source.getId(),
                0, onGround(source, x, y, z) ? 1 : 0, 0);
    }

    /** A blast marked with source Integer.MAX_VALUE; dy is 1 when on the ground. */
    public static DistantSoundPayload blast(double x, double y, double z, float power, boolean onGround) {
        return new DistantSoundPayload(EXPLOSION, x, y, z, power, Integer.MAX_VALUE,
                0, onGround ? 1 : 0, 0);
    }

    /** A rocket blast: on the ground (dy 1) with dz set to 1. */
    public static DistantSoundPayload rocketBlast(double x, double y, double z, float power) {
        return new DistantSoundPayload(EXPLOSION, x, y, z, power, Integer.MAX_VALUE,
                0, 1, 1);
    }

    /** Whether y is less than 8 blocks above the terrain at x/z. */
    private static boolean onGround(Entity source, double x, double y, double z) {
        int top = source.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                Mth.floor(x), Mth.floor(z));
        return y - top < 8;
    }

    public static DistantSoundPayload launch(double x, double y, double z) {
        return new DistantSoundPayload(LAUNCH, x, y, z, 0, -1, 0, 0, 0);
    }

    public static DistantSoundPayload himarsLaunch(double x, double y, double z) {
        return new DistantSoundPayload(HIMARS_LAUNCH, x, y, z, 0, -1, 0, 0, 0);
    }

    /** Shell blast, on the ground (dy 1). */
    public static DistantSoundPayload shellBlast(double x, double y, double z, float power) {
        return new DistantSoundPayload(SHELL_BLAST, x, y, z, power, Integer.MAX_VALUE,
                0, 1, 0);
    }

    public static DistantSoundPayload torLaunch(double x, double y, double z) {
        return new DistantSoundPayload(TOR_LAUNCH, x, y, z, 0, -1, 0, 0, 0);
    }

    public static DistantSoundPayload rolandLaunch(double x, double y, double z) {
        return new DistantSoundPayload(ROLAND_LAUNCH, x, y, z, 0, -1, 0, 0, 0);
    }

    public static DistantSoundPayload stingerLaunch(double x, double y, double z) {
        return new DistantSoundPayload(STINGER_LAUNCH, x, y, z, 0, -1, 0, 0, 0);
    }

    /** Howitzer shot; the pitch rides in the power field. */
    public static DistantSoundPayload howitzer(double x, double y, double z, float pitch) {
        return new DistantSoundPayload(HOWITZER, x, y, z, pitch, -1, 0, 0, 0);
    }

    public static DistantSoundPayload droneLaunch(double x, double y, double z) {
        return new DistantSoundPayload(DRONE_LAUNCH, x, y, z, 0, -1, 0, 0, 0);
    }

    /**
     * Muzzle report for a gun: sent to players horizontally farther than the gun's tracking
     * distance less 24 blocks (at least 32) and within hearing range. Carries the gun's id and
     * barrel direction; power is 1 for a tracer round.
     */
    public static void shot(Entity gun, Vec3 muzzle, Vec3 dir, boolean tracer, byte kind) {
        ServerLevel level = (ServerLevel) gun.level();
        double seen = Math.max(32, tracked(gun) - 24);
        DistantSoundPayload round = null;
        for (ServerPlayer p : level.players()) {
            double flat2 = Mth.square(p.getX() - muzzle.x) + Mth.square(p.getZ() - muzzle.z);
            if (flat2 <= seen * seen) continue; // near players track the gun themselves
            if (p.distanceToSqr(muzzle) >= HEARING_RANGE * HEARING_RANGE) continue;
            if (round == null) {
                // Built once and shared by every listener.
                round = new DistantSoundPayload(kind, muzzle.x, muzzle.y, muzzle.z,
                        tracer ? 1 : 0, gun.getId(), (float) dir.x, (float) dir.y, (float) dir.z);
            }
            PacketDistributor.sendToPlayer(p, round);
        }
    }

    /** Distance (blocks) within which clients track ``entity``: its scaled tracking range, capped by view distance. */
    public static double tracked(Entity entity) {
        ServerLevel level = (ServerLevel) entity.level();
        int range = level.getServer().getScaledTrackingDistance(
                entity.getType().clientTrackingRange() * 16);
        return Math.min(range, level.getServer().getPlayerList().getViewDistance() * 16.0);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DistantSoundPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientHooks.distantSound(payload));
    }
}
