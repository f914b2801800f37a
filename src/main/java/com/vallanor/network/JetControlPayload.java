/*
 * Packs a client-side jet's control state into a network payload and, on the server, hands it to
 * the jet the sending player is riding. `of` folds five booleans into one bit-mask byte, the codec
 * sends the id, three floats and that byte, and `handle` turns each bit back into a boolean for
 * `pilotSays`. The handler's work is queued onto the main thread, and it drops the payload unless
 * the player's current vehicle is a jet whose id matches.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.Su24mEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server, while the player is flying: the pilot's throttle, roll and
 * speed plus a set of state/control flags, handed to the jet the player rides.
 */
public record JetControlPayload(int jet, float throttle, float roll, float speed, byte flags) implements CustomPacketPayload {
    /** Landing gear command. */
    public static final byte GEAR = 1;
    /** Client's airborne flag. */
    public static final byte AIRBORNE = 2;
    /** Client crash report. */
    public static final byte CRASH = 4;
    /** Pilot held flare-dispense. */
    public static final byte FLARES = 8;
    /** Pilot held chaff-dispense. */
    public static final byte CHAFF = 16;

    public static final Type<JetControlPayload> TYPE = new Type<>(VallaNor.id("jet_control"));

    /**
     * The order of fields here is the wire order: a var-int id, then throttle, roll and speed as
     * floats, then the flag byte.
     */
    public static final StreamCodec<ByteBuf, JetControlPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, JetControlPayload::jet,
            ByteBufCodecs.FLOAT, JetControlPayload::throttle,
            ByteBufCodecs.FLOAT, JetControlPayload::roll,
            ByteBufCodecs.FLOAT, JetControlPayload::speed,
            ByteBufCodecs.BYTE, JetControlPayload::flags,
            JetControlPayload::new);

    public static JetControlPayload of(Su24mEntity jet) {
        // Flares and chaff are set only while airborne, so a held key on the ground sends nothing;
        // for example, gear down, airborne and flare key held gives 1 | 2 | 8 = 11.
        byte flags = (byte) ((jet.gearCommand ? GEAR : 0)
                | (jet.airborne ? AIRBORNE : 0)
                | (jet.crashed ? CRASH : 0)
                | (jet.airborne && jet.flareKey ? FLARES : 0)
                | (jet.airborne && jet.chaffKey ? CHAFF : 0));
        // Speed is narrowed to a float to fit the wire format.
        return new JetControlPayload(jet.getId(), jet.throttle, jet.roll, (float) jet.speed, flags);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(JetControlPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // The id check stops a payload built for one jet from steering a different jet the
            // player has since boarded.
            if (context.player() instanceof ServerPlayer player
                    && player.getVehicle() instanceof Su24mEntity jet
                    && jet.getId() == payload.jet()) {
                jet.pilotSays(player, payload.throttle(), payload.roll(), payload.speed(),
                        (payload.flags() & GEAR) != 0, (payload.flags() & AIRBORNE) != 0,
                        (payload.flags() & CRASH) != 0, (payload.flags() & FLARES) != 0,
                        (payload.flags() & CHAFF) != 0);
            }
        });
    }
}
