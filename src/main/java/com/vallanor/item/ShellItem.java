package com.vallanor.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A howitzer shell, loaded through the gun's rear door. Its tooltip key is the description id
 *  with the {@code item.} prefix swapped for {@code tooltip.}. */
public class ShellItem extends Item {
    public ShellItem(Properties props) {
        super(props);
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        Tooltips.add(tip, getDescriptionId().replaceFirst("^item\\.", "tooltip."));
    }
}
