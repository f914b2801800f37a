/*
 * Lets a client steer its piloted munition on the server. Each packet names the drone and carries
 * a heading, a detonate flag and a lock code. handle first checks on the game thread that the
 * sender is still looking through that exact munition while it flies. It then applies the lock
 * change and finally either detonates or steers.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.PilotedMunition;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: steer, lock or detonate the piloted munition the player is viewing through. */
public record HornetControlPayload(int drone, float yaw, float pitch, boolean detonate, int lock)
        implements CustomPacketPayload {

    /** Leave the current lock alone. */
    public static final int KEEP = -2;
    /** Drop the lock. */
    public static final int UNLOCK = -1;

    public static final Type<HornetControlPayload> TYPE =
            new Type<>(VallaNor.id("hornet_control"));

    public static final StreamCodec<ByteBuf, HornetControlPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, HornetControlPayload::drone,
                    ByteBufCodecs.FLOAT, HornetControlPayload::yaw,
                    ByteBufCodecs.FLOAT, HornetControlPayload::pitch,
                    ByteBufCodecs.BOOL, HornetControlPayload::detonate,
                    ByteBufCodecs.VAR_INT, HornetControlPayload::lock,
                    HornetControlPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(HornetControlPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!(player.getCamera() instanceof PilotedMunition hornet)
                    || hornet.getId() != payload.drone() || !hornet.isFlying()) return;
            // Lock codes: UNLOCK clears the lock, any value of 0 or above is an entity id to lock
            // onto, and KEEP or any other negative leaves the lock unchanged; for example, lock 57
            // calls lockOn(57).
            if (payload.lock() == UNLOCK) hornet.unlock();
            else if (payload.lock() >= 0) hornet.lockOn(payload.lock());
            // Detonation takes priority over steering, so a packet with detonate set ignores its
            // yaw and pitch, while the lock change above still runs first.
            if (payload.detonate()) hornet.detonate();
            else hornet.pilot(payload.yaw(), payload.pitch(), player.position());
        });
    }
}
