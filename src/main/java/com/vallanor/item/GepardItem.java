/*
 * Deploys a Gepard entity when the kit is used on a block face, doing the work only on the server.
 * The entity is created in the block next to the clicked face and turned to face a right angle. If
 * it does not fit there, it is tried one block higher. Only once it fits does it get an owner,
 * mode off and the kit's markings before being added to the world. A place game event is then
 * emitted and one kit is consumed. With no room the player is told and the kit is kept.
 */
package com.vallanor.item;

import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.Markings;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.registry.ModEntities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.gameevent.GameEvent;

/** The deployment kit for a {@link GepardEntity} — right-click a surface to deploy. */
public class GepardItem extends Item {
    public GepardItem(Properties props) { super(props); }

    @Override public InteractionResult useOn(UseOnContext ctx) {
        // The client reports success without placing anything, leaving creation to the server.
        if (!(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos pos = ctx.getClickedPos().relative(ctx.getClickedFace());
        GepardEntity gepard = ModEntities.GEPARD.get().create(level);
        // A null result from create ends with failure before anything is spent.
        if (gepard == null) return InteractionResult.FAIL;
        // Rounds the player's yaw to the nearest multiple of 90: 130 gives 1.44, rounding to 1, so
        // 90; -50 gives -0.56, rounding to -1, so -90. With no player the yaw is 0.
        float yaw = ctx.getPlayer() != null ? Math.round(ctx.getPlayer().getYRot() / 90.0F) * 90.0F : 0.0F;
        gepard.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0.0F);
        // fitsHere is checked after each moveTo, so the position must already be set when it is
        // tested.
        if (!gepard.fitsHere()) {
            gepard.moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yaw, 0.0F); // try one up
            if (!gepard.fitsHere()) {
                if (ctx.getPlayer() != null)
                    ctx.getPlayer().displayClientMessage(
                            Component.translatable("message.vallanor.gepard.no_room").withStyle(ChatFormatting.RED), true);
                // The entity made here was never added to the level, so failing leaves nothing
                // behind.
                return InteractionResult.FAIL;
            }
        }
        if (ctx.getPlayer() != null) gepard.setOwner(ctx.getPlayer().getUUID());
        gepard.setMode(Strela10Entity.Mode.OFF); // placed switched off
        gepard.setMarkings(Markings.of(ctx.getItemInHand())); // inheriting whatever the kit was painted
        level.addFreshEntity(gepard);
        level.gameEvent(ctx.getPlayer(), GameEvent.ENTITY_PLACE, pos);
        // Reached only after the entity was added, so a failed placement costs no kit.
        ctx.getItemInHand().consume(1, ctx.getPlayer());
        return InteractionResult.CONSUME;
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        Tooltips.add(tip, "tooltip.vallanor.gepard");
        Tooltips.markings(tip, stack);
    }
}
