/*
 * Lets a player holding the control tablet load one munition type onto launch rails picked by
 * entity id. `handle` maps the hand flag and the munition id, then `load` checks the tablet and
 * the type, fills each listed rail while the player has stock, and calls `take` to remove one item
 * per munition loaded. Each request ends with one status message: how many were loaded, that the
 * munition is missing, or that the rails are full.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.LaunchRail;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.registry.ModItems;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> server: load munitions of one type onto the selected launch rails.
 * The client names the rails and the munition; the server checks the tablet and
 * the munition type and takes the munitions out of the player's inventory.
 */
public record LoadRailsPayload(boolean mainHand, List<Integer> rails, String munition)
        implements CustomPacketPayload {
    public static final Type<LoadRailsPayload> TYPE = new Type<>(VallaNor.id("load_rails"));

    /**
     * The codec decodes at most 32 rail ids; a longer list makes decoding throw.
     */
    public static final int MAX_RAILS = 32;

    public static final StreamCodec<ByteBuf, LoadRailsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, LoadRailsPayload::mainHand,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list(MAX_RAILS)), LoadRailsPayload::rails,
            ByteBufCodecs.STRING_UTF8, LoadRailsPayload::munition,
            LoadRailsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(LoadRailsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                load(player, payload.mainHand() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND,
                        payload.rails(), MunitionTypes.byId(payload.munition()));
            }
        });
    }

    private static void load(ServerPlayer player, InteractionHand hand, List<Integer> rails, MunitionTypes type) {
        // The tablet is checked in the named hand when the server processes the payload, not when
        // it was sent.
        if (!player.getItemInHand(hand).is(ModItems.CONTROL_TABLET.get())) {
            return;
        }
        if (!LaunchRail.fitsRamp(type)) {
            player.displayClientMessage(Component.translatable("message.vallanor.launcher.wrong_drone"), true);
            return;
        }
        // Creative players fill rails without needing or using up items.
        boolean creative = player.getAbilities().instabuild;
        int loaded = 0;
        for (int id : rails) {
            Entity e = player.serverLevel().getEntity(id);
            // 9.0E8 is a squared distance, so rails up to 30,000 blocks away count; ids that are
            // missing or not rails are skipped without a message.
            if (!(e instanceof LaunchRail rail) || e.distanceToSqr(player) > 9.0E8) {
                continue; // gone, or out of range
            }
            // Loading stops when the rail is full, stock runs out or `loadNew` fails. Stock is
            // checked before `loadNew`, so a rail never takes a munition the player cannot pay
            // for.
            while (rail.hasRoom()
                    && (creative || player.getInventory().countItem(type.item()) > 0)
                    && rail.loadNew(type)) {
                if (!creative) {
                    take(player, type);
                }
                loaded++;
            }
        }
        // If nothing was loaded, a survival player with none of the item gets the missing-munition
        // message; every other case, including creative or ids that matched no rail, reports full
        // rails.
        if (loaded > 0) {
            player.displayClientMessage(Component.translatable("message.vallanor.rails.loaded",
                    loaded, type.item().getDescription()), true);
        } else if (!creative && player.getInventory().countItem(type.item()) == 0) {
            player.displayClientMessage(Component.translatable("message.vallanor.no_munition",
                    type.item().getDescription()), true);
        } else {
            player.displayClientMessage(Component.translatable("message.vallanor.rails.full"), true);
        }
    }

    /** Consume one munition of the loading type. */
    private static void take(ServerPlayer player, MunitionTypes type) {
        // Slots are scanned in index order, and the first matching stack loses one item.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(type.item())) {
                stack.shrink(1);
                return;
            }
        }
    }
}
