package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.client.FarDrones;
import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.Su24mEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> client: the flying munitions and jets between {@link #NEAR} and
 * {@link #RANGE} blocks of a player, so the client can draw them beyond entity
 * tracking - see {@link FarDrones}.
 */
public record FarDronesPayload(List<Drone> drones) implements CustomPacketPayload {

    public static final Type<FarDronesPayload> TYPE = new Type<>(VallaNor.id("far_drones"));

    /** Horizontal reach of the feed; farther drones are left out. */
    public static final double RANGE = 2000.0;
    /** Sent once every this many ticks. */
    private static final int EVERY = 4;
    /** One far drone: entity id, entity type id, position, rotation and a state byte. */
    public record Drone(int id, int type, double x, double y, double z,
                        float yaw, float pitch, float roll, byte state) {}

    /** Drones this close or closer are left out. */
    private static final double NEAR = 64.0;

    public static final StreamCodec<FriendlyByteBuf, FarDronesPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.drones().size());
                for (Drone d : p.drones()) {
                    buf.writeVarInt(d.id());
                    buf.writeVarInt(d.type());
                    buf.writeDouble(d.x()); buf.writeFloat((float) d.y()); buf.writeDouble(d.z());
                    buf.writeFloat(d.yaw()); buf.writeFloat(d.pitch()); buf.writeFloat(d.roll());
                    buf.writeByte(d.state());
                }
            },
            buf -> {
                int n = Math.min(buf.readVarInt(), 512);
                List<Drone> out = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    out.add(new Drone(buf.readVarInt(), buf.readVarInt(),
                            buf.readDouble(), buf.readFloat(), buf.readDouble(),
                            buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readByte()));
                }
                return new FarDronesPayload(out);
            });

    /** Who's been fed a non-empty set - so each gets one final empty one when it
     *  clears. */
    private static final Set<UUID> sentTo = new HashSet<>();

    public static void tick(MinecraftServer server) {
        if (server.getTickCount() % EVERY != 0) return;
        // Gathered once, then culled per player by distance.
        List<GuidedMunition> flying = new ArrayList<>();
        for (GuidedMunition m : List.copyOf(GuidedMunition.TRACKED))
            if (!m.isRemoved() && m.isFlying()) flying.add(m);
        // Flying, intact jets too.
        List<Su24mEntity> jets = new ArrayList<>();
        for (Su24mEntity jet : List.copyOf(Su24mEntity.LOADED))
            if (!jet.isRemoved() && !jet.isWreck() && jet.flying()) jets.add(jet);
        if (flying.isEmpty() && jets.isEmpty() && sentTo.isEmpty()) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            List<Drone> near = new ArrayList<>();
            for (GuidedMunition m : flying) {
                // Squared horizontal distance, no sqrt per drone.
                double dx = m.getX() - player.getX();
                double dz = m.getZ() - player.getZ();
                double d2 = dx * dx + dz * dz;
                if (m.level() != player.level()
                        || d2 > RANGE * RANGE || d2 <= NEAR * NEAR) continue;
                near.add(new Drone(m.getId(),
                        BuiltInRegistries.ENTITY_TYPE.getId(m.getType()),
                        m.getX(), m.getY(), m.getZ(), m.getYRot(), m.getXRot(), m.bank(),
                        (byte) m.getState().ordinal()));
            }
            for (Su24mEntity jet : jets) {
                double dx = jet.getX() - player.getX(), dz = jet.getZ() - player.getZ();
                double d2 = dx * dx + dz * dz;
                if (jet.level() != player.level() || d2 > RANGE * RANGE || d2 <= NEAR * NEAR) continue;
                near.add(new Drone(jet.getId(),
                        BuiltInRegistries.ENTITY_TYPE.getId(jet.getType()),
                        jet.getX(), jet.getY(), jet.getZ(), jet.getYRot(), jet.getXRot(),
                        jet.rollNow(),
                        // Jets carry their throttle in the state byte, 0-100.
                        (byte) Math.round(Math.max(0.0f, Math.min(1.0f, jet.throttleShown())) * 100.0f)));
            }
            if (near.isEmpty() && !sentTo.remove(player.getUUID())) continue;
            if (!near.isEmpty()) sentTo.add(player.getUUID());
            PacketDistributor.sendToPlayer(player, new FarDronesPayload(near));
        }
    }

    /** Forgets which players were sent drones. */
    public static void clear() {
        sentTo.clear();
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FarDronesPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> FarDrones.accept(payload.drones()));
    }
}
