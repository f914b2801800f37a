/*
 * Turns a client's crew command into server-side actions on a vehicle. handle runs on the main
 * thread and resolves the entity id in the player's level. It first tries the Su-24M path, which
 * acts only on SIT and EXIT. Otherwise it needs a ground vehicle that already carries the player
 * or lies within reach, and the action byte picks a branch that dispatches by concrete type. A
 * command that does not fit the entity's type does nothing and sends no reply.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.AirDefence;
import com.vallanor.entity.ArmyTruckEntity;
import com.vallanor.entity.CannonAirDefence;
import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.HowitzerEntity;
import com.vallanor.entity.PantsirEntity;
import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.entity.SkynexEntity;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.entity.Su24mEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> server: a crew command on a vehicle. */
public record StrelaCommandPayload(int entityId, byte action, byte arg)
        implements CustomPacketPayload {
    /**
     * Codes for the action byte. No code 5 is defined, so a packet carrying 5 falls to the default
     * branch. The arg byte means a mode index for MODE and an on/off flag for FIRE, DEPLOY and
     * HOLD.
     */
    public static final byte MODE = 0, SIT = 1, PACK_UP = 2, FIRE = 3, DEPLOY = 4, EXIT = 6,
            HOLD = 7, SWITCH = 8, MISSILE = 9;

    public static final Type<StrelaCommandPayload> TYPE =
            new Type<>(VallaNor.id("strela_command"));

    /**
     * entityId travels as a VarInt, while action and arg are single signed bytes, so arg can range
     * from -128 to 127.
     */
    public static final StreamCodec<ByteBuf, StrelaCommandPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StrelaCommandPayload::entityId,
            ByteBufCodecs.BYTE, StrelaCommandPayload::action,
            ByteBufCodecs.BYTE, StrelaCommandPayload::arg,
            StrelaCommandPayload::new);

    /**
     * Reach for ground vehicles, in blocks, compared against squared distance so no square root is
     * needed: 12 blocks becomes 144.
     */
    private static final double REACH = 12.0;

    /** Boarding range for the Su-24M. */
    private static final double JET_REACH = 14.0;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StrelaCommandPayload packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player
                    && player.level().getEntity(packet.entityId) instanceof Su24mEntity jet
                    && !jet.isRemoved()) {
                // Boarding requires that the player rides nothing and is less than 14 blocks away,
                // a squared distance under 196. Exiting only requires that the jet carries the
                // player.
                if (packet.action == SIT && !player.isPassenger()
                        && player.distanceToSqr(jet) < JET_REACH * JET_REACH) {
                    jet.board(player);
                } else if (packet.action == EXIT && jet.hasPassenger(player)) {
                    player.stopRiding();
                }
                // Returning here ends the handler for a jet, so any other action code sent for it
                // has no effect.
                return;
            }
            if (ctx.player() instanceof ServerPlayer player
                    && player.level().getEntity(packet.entityId) instanceof GroundVehicle thing
                    && !thing.isRemoved()) {
                boolean mounted = thing.hasPassenger(player);
                // A mounted player may command from any distance, but a dismounted one must be
                // within REACH.
                if (!mounted && player.distanceToSqr(thing) > REACH * REACH) {
                    return;
                }
                // site stays null for vehicles that are not air-defence units, which turns MODE,
                // PACK_UP and the first FIRE branch into no-ops for them.
                AirDefence site = thing instanceof AirDefence ad ? ad : null;
                switch (packet.action) {
                    case MODE -> {
                        if (site != null) {
                            // Wrap the index into the valid mode range.
                            int count = Strela10Entity.Mode.values().length;
                            // floorMod keeps negative bytes in range. With three modes, for
                            // example, arg -1 selects index 2 and arg 4 selects index 1.
                            site.setMode(Strela10Entity.Mode.values()[Math.floorMod(packet.arg, count)]);
                        }
                    }
                    case SIT -> {
                        if (!player.isPassenger()) {
                            // Boarding is type-specific, so dispatch by type.
                            if (thing instanceof CannonAirDefence ca) {
                                ca.boardAny(player);
                            } else if (thing instanceof Strela10Entity s) {
                                s.boardAny(player);
                            } else if (thing instanceof HowitzerEntity h) {
                                h.boardAny(player);
                            }
                        }
                    }
                    case PACK_UP -> {
                        if (site != null) {
                            site.packUp();
                        }
                    }
                    case FIRE -> {
                        if (site != null) {
                            // Any nonzero arg counts as true.
                            site.trigger(player, packet.arg != 0);
                        } else if (thing instanceof HowitzerEntity hi) {
                            hi.trigger(player, packet.arg != 0);
                        }
                    }
                    case DEPLOY -> {
                        if (thing instanceof CannonAirDefence ca) {
                            ca.deploy(packet.arg != 0);
                        } else if (thing instanceof RadarTruckEntity radar && mounted
                                && !radar.deploy(packet.arg != 0) && packet.arg != 0) {
                            player.displayClientMessage(
                                    Component.translatable("message.vallanor.radar.stop_first")
                                            .withStyle(ChatFormatting.YELLOW), true);
                        }
                    }
                    case HOLD -> {
                        // Only the current Skynex operator may toggle holding aim.
                        if (thing instanceof SkynexEntity skynex && skynex.operator() == player) {
                            skynex.holdAim(player, packet.arg != 0);
                        }
                    }
                    case SWITCH -> {
                        if (mounted) {
                            if (thing instanceof SkynexEntity sk) {
                                // board receives seat argument 1 when the player is the current
                                // operator and 0 otherwise.
                                sk.board(player, sk.operator() == player ? 1 : 0);
                            } else if (thing instanceof ArmyTruckEntity truck) {
                                truck.switchSeat(player);
                            } else if (thing instanceof HowitzerEntity h) {
                                h.switchSeat(player);
                            }
                        }
                    }
                    case MISSILE -> {
                        if (mounted && thing instanceof PantsirEntity pantsir) {
                            pantsir.gunnerLaunch(player);
                        }
                    }
                    case EXIT -> {
                        if (mounted) {
                            // A mounted player already skipped the reach test, so leaving works at
                            // any distance.
                            player.stopRiding();
                        }
                    }
                    // Unrecognised action codes, including 5, are dropped.
                    default -> {
                    }
                }
            }
        });
    }
}
