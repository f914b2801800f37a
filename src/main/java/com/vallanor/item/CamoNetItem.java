package com.vallanor.item;

import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.Nettable;
import com.vallanor.registry.ModItems;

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
 * A camouflage net. Right-click a {@link Nettable} machine and it goes over it, using up the net;
 * right-click one already under a net and the net comes off, back into the inventory. Does nothing
 * while riding or on a wrecked vehicle; a creative player keeps the net.
 */
public class CamoNetItem extends Item {
    public CamoNetItem(Properties properties) { super(properties); }

    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        ItemStack held = event.getItemStack();
        if (!(held.getItem() instanceof CamoNetItem)) return;
        Entity hit = event.getTarget() instanceof PartEntity<?> part ? part.getParent() : event.getTarget();
        Player player = event.getEntity();
        if (!(hit instanceof Nettable nettable) || !nettable.takesNet() || player.isPassenger()
                || (hit instanceof GroundVehicle vehicle && vehicle.isWreck())) return;
        if (!player.level().isClientSide) {
            if (nettable.netted()) uncover(player, hit);
            else cover(player, hit, held);
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.sidedSuccess(player.level().isClientSide));
    }

    /** Puts a net from {@code nets} over the target; false when it takes no net or is already under one. */
    public static boolean cover(Player player, Entity target, ItemStack nets) {
        if (!(target instanceof Nettable nettable) || !nettable.takesNet() || nettable.netted()
                || !(nets.getItem() instanceof CamoNetItem) || nets.isEmpty()) return false;
        nettable.setNetted(true);
        if (!player.getAbilities().instabuild) nets.shrink(1);
        target.level().playSound(null, target.getX(), target.getY() + 1, target.getZ(),
                SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 1F, 0.8F);
        return true;
    }

    /** Takes the net off the target and gives it to the player; false when it is under no net. */
    public static boolean uncover(Player player, Entity target) {
        if (!(target instanceof Nettable nettable) || !nettable.netted()) return false;
        nettable.setNetted(false);
        if (!player.getAbilities().instabuild) {
            ItemStack net = new ItemStack(ModItems.CAMO_NET.get());
            if (!player.getInventory().add(net)) player.drop(net, false);
        }
        target.level().playSound(null, target.getX(), target.getY() + 1, target.getZ(),
                SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 1F, 1.1F);
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Tooltips.add(tooltip, "tooltip.vallanor.camo_net");
    }
}
