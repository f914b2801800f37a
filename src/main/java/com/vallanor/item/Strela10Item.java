/*
 * Spawns a Strela-10 entity from the item on the server next to the clicked block face, trying
 * that block and then the one above. The yaw is snapped to a multiple of 90 degrees. When neither
 * height fits, the player gets a red action-bar message and nothing is consumed. Otherwise the
 * entity gets its owner, OFF mode and the stack's markings before it is spawned. The tooltip shows
 * a fixed line plus the stack's markings.
 */
package com.vallanor.item;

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

/**
 * Предмет установки «Стрела-10»: ставит машину у кликнутой грани
 * (или на блок выше, если там тесно), развёрнутой по ближайшей
 * стороне света, выключенной и с маркировкой предмета.
 */
public class Strela10Item extends Item {

    public Strela10Item(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getLevel() instanceof ServerLevel level) {
            BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
            Strela10Entity s = ModEntities.STRELA10.get().create(level);
            if (s == null) return InteractionResult.FAIL;
            // Rounds to the nearest quarter turn: yaw 130 gives 1.44, rounded to 1, so 90; yaw -50
            // gives -0.56, rounded to -1, so -90. Without a player the yaw is 0.
            float yaw = context.getPlayer() == null ? 0f
                    : Math.round(context.getPlayer().getYRot() / 90f) * 90f;
            boolean fit = false;
            // The loop stops at the first height that fits, so the entity keeps that position; if
            // both fail, it is left at the upper one.
            for (int i = 0; i <= 1 && !fit; i++) {
                s.moveTo(pos.getX() + 0.5, pos.getY() + i, pos.getZ() + 0.5, yaw, 0f);
                fit = s.fitsHere();
            }
            if (!fit) {
                if (context.getPlayer() != null) {
                    // The true flag shows the message over the hotbar instead of in chat.
                    context.getPlayer().displayClientMessage(Component.translatable(
                            "message.vallanor.strela.no_room").withStyle(ChatFormatting.RED), true);
                }
                return InteractionResult.FAIL;
            }
            // A placement without a player leaves the owner unset.
            if (context.getPlayer() != null) s.setOwner(context.getPlayer().getUUID());
            // установка ставится выключенной
            s.setMode(Strela10Entity.Mode.OFF);
            // маркировка переносится с предмета
            s.setMarkings(Markings.of(context.getItemInHand()));
            level.addFreshEntity(s);
            level.gameEvent(context.getPlayer(), GameEvent.ENTITY_PLACE, pos);
            context.getItemInHand().consume(1, context.getPlayer());
            return InteractionResult.CONSUME;
        }
        // The client only reports success; the server spawns the entity.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        Tooltips.add(tooltip, "tooltip.vallanor.strela10");
        // Markings are appended after the description line.
        Tooltips.markings(tooltip, stack);
    }
}
