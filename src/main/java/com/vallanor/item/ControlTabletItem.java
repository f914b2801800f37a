/*
 * A GeckoLib-rendered item whose use opens the tablet screen on the client, through ClientHooks.
 * It passes the stack's link component, which may be null, and its mission plan, or the empty plan
 * if none is stored. The presence of the link component also decides the glint and which tooltip
 * line appears. The static held check lets other code ask whether an entity carries a tablet in
 * either hand.
 */
package com.vallanor.item;

import com.vallanor.client.ClientHooks;
import com.vallanor.registry.ModComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/** The control tablet: a GeckoLib-rendered item that opens the tablet screen on use, carrying an optional
 *  {@link TabletLink} and a {@link MissionPlan} as data components. Glints while linked. */
public class ControlTabletItem extends Item implements GeoItem {
    /**
     * One cache per item instance, handed to GeckoLib through getAnimatableInstanceCache even
     * though no controllers are registered.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ControlTabletItem(Properties props) { super(props); }

    /** Whether {@code who} holds a tablet in either hand. */
    public static boolean held(LivingEntity who) {
        return who.getMainHandItem().getItem() instanceof ControlTabletItem
                || who.getOffhandItem().getItem() instanceof ControlTabletItem;
    }

    // no animation controllers
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}
    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The screen opens only on the client; the server side does nothing beyond returning the
        // sided result, and the stack is never changed.
        if (level.isClientSide) ClientHooks.openTablet(hand, stack.get(ModComponents.TABLET_LINK.get()),
                stack.getOrDefault(ModComponents.MISSION_PLAN.get(), MissionPlan.EMPTY)); // ClientHooks for the screen class
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    /**
     * The glint depends only on whether a link component exists, not on what it points at.
     */
    @Override public boolean isFoil(ItemStack stack) { return stack.has(ModComponents.TABLET_LINK.get()); }

    @Override public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        // A null link means unlinked; otherwise the link's nameKey is translated and nested inside
        // the green linked line.
        TabletLink l = stack.get(ModComponents.TABLET_LINK.get());
        if (l == null) Tooltips.add(tip, "tooltip.vallanor.tablet.unlinked");
        else tip.add(Component.translatable("tooltip.vallanor.tablet.linked",
                Component.translatable(l.nameKey())).withStyle(ChatFormatting.GREEN));
    }
}
