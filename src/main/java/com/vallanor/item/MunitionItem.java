/*
 * Places the munition entity of a supplied type onto the block face a player clicks, but only for
 * types whose groundLaunch() allows it, and builds the item's tooltip. useOn first creates a
 * throwaway instance to check groundLaunch() on either side. On the server it creates a second
 * instance, positions it, rejects it if the spot collides, then spawns it and uses up one item.
 * The tooltip prefers a translated key named by the stack's munition type id and otherwise picks a
 * fixed key by comparing the entity type with registered types.
 */
package com.vallanor.item;

import com.vallanor.entity.GuidedMunition;
import com.vallanor.entity.MunitionTypes;
import com.vallanor.registry.ModEntities;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Боеприпас как предмет: ставит на землю сущность своего типа,
 * если этот тип допускает наземный пуск.
 */
public class MunitionItem extends Item {
    /**
     * The entity type is fetched through get() at each use, not at construction.
     */
    private final Supplier<? extends EntityType<? extends GuidedMunition>> type;

    public MunitionItem(Supplier<? extends EntityType<? extends GuidedMunition>> type,
                        Properties properties) {
        super(properties);
        this.type = type;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // боеприпасы без наземного пуска так не ставятся
        GuidedMunition shape = type.get().create(context.getLevel());
        // A null probe skips this check and placement goes ahead; ground-incapable types return
        // PASS so the click can be handled elsewhere.
        if (shape != null && !shape.groundLaunch()) return InteractionResult.PASS;
        if (context.getLevel() instanceof ServerLevel level) {
            // This is the block next to the clicked face: clicking the top of a block at y=64
            // targets y=65.
            BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
            GuidedMunition m = type.get().create(level);
            if (m == null) return InteractionResult.FAIL;
            float yaw = context.getPlayer() != null ? context.getPlayer().getYRot() : 0f;
            // Centred horizontally in the target block, standing at its floor, facing the player's
            // yaw with zero pitch.
            m.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yaw, 0f);
            // On a collision nothing is spawned and the item is kept.
            if (!level.noCollision(m)) return InteractionResult.FAIL;
            level.addFreshEntity(m);
            level.gameEvent(context.getPlayer(), GameEvent.ENTITY_PLACE, pos);
            context.getItemInHand().consume(1, context.getPlayer());
            return InteractionResult.CONSUME;
        }
        // On the client nothing is spawned here; the server does the placement.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        var t = type.get();
        // своя подсказка по id типа боеприпаса, если для неё есть перевод
        MunitionTypes meta = MunitionTypes.ofItem(stack);
        // Only keys the current language actually translates are used, so a type id without a
        // translation falls through to the fixed keys below.
        if (meta != null && Language.getInstance()
                .has("tooltip.vallanor." + meta.id)) {
            Tooltips.add(tooltip, "tooltip.vallanor." + meta.id);
            return;
        }
        // For example, HORNET and LANCET both map to the loitering key, and any unlisted type gets
        // the generic munition key.
        Tooltips.add(tooltip, t == ModEntities.ORION.get()
                ? "tooltip.vallanor.orion"
                : t == ModEntities.MQ9.get()
                ? "tooltip.vallanor.mq9"
                : t == ModEntities.HORNET.get() || t == ModEntities.LANCET.get()
                ? "tooltip.vallanor.loitering"
                : "tooltip.vallanor.munition");
    }
}
