/*
 * Packing runs from a static entity-interaction event handler, not from an item-use override. It
 * maps multipart hitboxes to their parent, and skips riders, non-Packable targets and wrecked
 * vehicles. On the server it plays a sound and calls packUp. On both sides it cancels the event.
 */
package com.vallanor.item;

import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.Packable;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Right-click a {@link Packable} machine and it packs itself up. Does nothing while riding or on a wrecked vehicle.
 */
public class WrenchItem extends Item {
    public WrenchItem(Properties properties) { super(properties); }

    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getItemStack().getItem() instanceof WrenchItem)) return;
        // Clicking any part of a multipart entity acts on the parent entity.
        Entity hit = event.getTarget() instanceof PartEntity<?> part ? part.getParent() : event.getTarget();
        Player player = event.getEntity();
        // These early returns leave the event uncancelled, so normal interaction still goes ahead.
        if (!(hit instanceof Packable packable) || player.isPassenger() || (hit instanceof GroundVehicle vehicle && vehicle.isWreck())) return;
        if (!player.level().isClientSide) {
            // With a null player the sound reaches everyone nearby, the user included. It plays
            // one block above the entity's position at pitch 1.3.
            player.level().playSound(null, hit.getX(), hit.getY() + 1, hit.getZ(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 1F, 1.3F);
            packable.packUp();
        }
        // Cancelling on both sides stops any further interaction handling and gives both sides the
        // same result.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(player.level().isClientSide));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Tooltips.add(tooltip, "tooltip.vallanor.wrench");
    }
}
