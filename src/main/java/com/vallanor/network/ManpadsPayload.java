/*
 * Carries one byte of launcher control from client to server. On the server thread, the handler
 * maps that byte to the launcher item's aim or fire calls, with aim taking true to raise and false
 * to lower. The codec sends the byte as is, and the handler switches over the three constants.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.item.ManpadsItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** The launcher's controls, relayed to the server: raising, lowering and firing. */
public record ManpadsPayload(byte action) implements CustomPacketPayload {
    /** Raises the launcher. */
    public static final byte AIM = 0;
    /** Lowers the launcher. */
    public static final byte LOWER = 1;
    /** Fires the launcher. */
    public static final byte FIRE = 2;

    public static final Type<ManpadsPayload> TYPE = new Type<>(VallaNor.id("manpads"));
    public static final StreamCodec<ByteBuf, ManpadsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BYTE, ManpadsPayload::action, ManpadsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ManpadsPayload payload, IPayloadContext context) {
        // The work is queued onto the main thread so the item calls run against the world rather
        // than on the network thread. A context without a server player does nothing.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            // A byte outside the three constants matches no case, and the request is dropped
            // without effect.
            switch (payload.action()) {
                case AIM -> ManpadsItem.aim(player, true);
                case LOWER -> ManpadsItem.aim(player, false);
                case FIRE -> ManpadsItem.fire(player);
            }
        });
    }
}
