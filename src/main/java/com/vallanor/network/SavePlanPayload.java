/*
 * Stores a mission plan sent by the client onto a control tablet held by the player. The hand flag
 * picks the main or off hand, and on the main thread the plan is set as the tablet's mission plan
 * component.
 */
package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.item.MissionPlan;
import com.vallanor.registry.ModComponents;
import com.vallanor.registry.ModItems;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Saves a mission plan to the control tablet in the given hand.
 */
public record SavePlanPayload(boolean mainHand, MissionPlan plan) implements CustomPacketPayload {

    public static final Type<SavePlanPayload> TYPE = new Type<>(VallaNor.id("save_plan"));
    /**
     * The hand flag is read before the plan, and the plan is decoded with its own codec.
     */
    public static final StreamCodec<ByteBuf, SavePlanPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SavePlanPayload::mainHand,
            MissionPlan.STREAM_CODEC, SavePlanPayload::plan,
            SavePlanPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SavePlanPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ItemStack stack = context.player().getItemInHand(payload.mainHand()
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            // Nothing is stored unless the item in that hand is a control tablet. A plan already
            // on the tablet is replaced, not merged.
            if (stack.is(ModItems.CONTROL_TABLET.get())) {
                stack.set(ModComponents.MISSION_PLAN.get(), payload.plan());
            }
        });
    }
}
