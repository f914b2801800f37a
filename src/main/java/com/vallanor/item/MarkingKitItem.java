package com.vallanor.item;

import com.vallanor.client.ClientHooks;
import com.vallanor.entity.Markable;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Набор маркировки: ПКМ по {@link Markable} открывает редактор маркировки.
 * Сам предмет при этом не расходуется.
 */
public class MarkingKitItem extends Item {

    /** Дальность работы набора, блоки. */
    public static final double REACH = 16.0;

    public MarkingKitItem(Properties properties) {
        super(properties);
    }

    /**
     * Клик по части составной сущности переводится на её родителя
     * ({@link PartEntity#getParent}). Взаимодействие отменяется, редактор
     * открывается на клиенте; в транспорте или на сущности, не принимающей
     * маркировку, игрок получает сообщение.
     */
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getItemStack().getItem() instanceof MarkingKitItem)) return;
        Entity target = event.getTarget() instanceof PartEntity<?> part
                ? part.getParent() : event.getTarget();
        if (!(target instanceof Markable markable)) return;
        Player player = event.getEntity();
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(player.level().isClientSide));
        if (!player.level().isClientSide) return;
        if (player.isPassenger()) {
            player.displayClientMessage(Component.translatable(
                    "message.vallanor.markings.inside")
                    .withStyle(ChatFormatting.YELLOW), true);
        } else if (!markable.takesMarkings()) {
            player.displayClientMessage(Component.translatable(
                    "message.vallanor.markings.cannot")
                    .withStyle(ChatFormatting.YELLOW), true);
        } else {
            ClientHooks.openMarkings(target);
        }
    }

    /** Набор в любой руке; в творческом режиме — всегда. */
    public static boolean equipped(Player player) {
        if (player.getAbilities().instabuild) return true;
        return player.getItemInHand(InteractionHand.MAIN_HAND)
                        .getItem() instanceof MarkingKitItem
                || player.getItemInHand(InteractionHand.OFF_HAND)
                        .getItem() instanceof MarkingKitItem;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Tooltips.add(tooltip, "tooltip.vallanor.marking_kit");
    }
}
