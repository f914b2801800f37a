/*
 * Lets a player change how many of one munition kind a carrier entity holds, through the control
 * tablet linked to that carrier. The handler resolves the hand, then set checks the tablet, its
 * link and the kind index. It also checks that the entity id names a carrier whose UUID equals the
 * linked munition, and only then passes the count to Stores.setCount.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.entity.Stores;
import com.vallanor.item.TabletLink;
import com.vallanor.registry.ModComponents;
import com.vallanor.registry.ModItems;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sets one store's carry count on the carrier linked to the control tablet in
 * the given hand.
 */
public record SetCarryPayload(boolean mainHand, int carrier, int kind, int count) implements CustomPacketPayload {

    public static final Type<SetCarryPayload> TYPE = new Type<>(VallaNor.id("set_carry"));
    public static final StreamCodec<ByteBuf, SetCarryPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SetCarryPayload::mainHand,
            ByteBufCodecs.VAR_INT, SetCarryPayload::carrier,
            ByteBufCodecs.VAR_INT, SetCarryPayload::kind,
            ByteBufCodecs.VAR_INT, SetCarryPayload::count,
            SetCarryPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetCarryPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            set(player, payload.mainHand() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND,
                    payload.carrier(), payload.kind(), payload.count());
        });
    }

    /**
     * The entity id alone is not enough, because the carrier's UUID must also equal the one stored
     * in the tablet's link. As a result, a tablet only adjusts the carrier it is linked to.
     */
    private static void set(ServerPlayer player, InteractionHand hand, int id, int kind, int count) {
        ItemStack tablet = player.getItemInHand(hand);
        if (!tablet.is(ModItems.CONTROL_TABLET.get())) return;
        TabletLink link = tablet.get(ModComponents.TABLET_LINK.get());
        MunitionTypes[] kinds = MunitionTypes.values();
        // The kind is an index into MunitionTypes.values(); with, say, five kinds, only 0 to 4
        // pass. A missing link stops the request before link.munition() or any entity lookup is
        // reached.
        if (link == null || kind < 0 || kind >= kinds.length
                || !(player.serverLevel().getEntity(id) instanceof Stores.Carrier c)
                || !((Entity) c).getUUID().equals(link.munition())) return;
        Stores.setCount(player, c, kinds[kind], count);
    }
}
