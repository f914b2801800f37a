package com.vallanor.item;

import com.vallanor.entity.HimarsEntity;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/** A HIMARS rocket pod carrying one {@link HimarsEntity.Ammo} type. Its tooltip key is the description id
 *  with the {@code item.} prefix swapped for {@code tooltip.}. */
public class HimarsPodItem extends Item {
    public final HimarsEntity.Ammo ammo;

    public HimarsPodItem(HimarsEntity.Ammo ammo, Properties props) {
        super(props);
        this.ammo = ammo;
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        Tooltips.add(tip, getDescriptionId().replaceFirst("^item\\.", "tooltip."));
    }
}
