/*
 * On a block click, the server creates the vehicle entity from the supplied type, faces it on the
 * player's nearest quarter turn and seats it in the block beside the clicked face or one block
 * higher. It then runs the placement hook, applies markings and sets any air-defence vehicle to
 * OFF before spawning it and using up one item. The tooltip lists the fixed text plus the stack's
 * markings.
 */
package com.vallanor.item;

import com.vallanor.entity.AirDefence;
import com.vallanor.entity.GroundVehicle;
import com.vallanor.entity.Markings;
import com.vallanor.entity.Strela10Entity;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.gameevent.GameEvent;

/**
 * Places a ground vehicle at the clicked block face; the item is consumed.
 *
 * @param <T>       the entity type spawned
 * @param placedBy  runs after construction and before the vehicle joins the world
 */
public class VehicleItem<T extends GroundVehicle> extends Item {
    private final Supplier<? extends EntityType<T>> type;
    private final String tooltip;
    private final BiConsumer<T, Player> placedBy;

    public VehicleItem(Supplier<? extends EntityType<T>> type, String tooltip, BiConsumer<T, Player> placedBy, Properties properties) {
        super(properties);
        this.type = type;
        this.tooltip = tooltip;
        this.placedBy = placedBy;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Clients return SUCCESS without spawning; only the server places the vehicle.
        if (!(context.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        T vehicle = type.get().create(level);
        // A null entity fails before anything is changed, so no item is used.
        if (vehicle == null) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        // Yaw snaps to the nearest multiple of 90: 130° gives round(1.44)=1, so 90°; 225° gives
        // round(2.5)=3, so 270°.
        float yaw = player == null ? 0F : Math.round(player.getYRot() / 90F) * 90F;

        // Snap to the block grid, then try one block higher if there is no room.
        boolean fits = false;
        // Tries up=0 then up=1 and stops at the first fit; on success the vehicle keeps the
        // position that fitted.
        for (int up = 0; up <= 1 && !fits; up++) {
            vehicle.moveTo(pos.getX() + 0.5, pos.getY() + up, pos.getZ() + 0.5, yaw, 0F);
            fits = vehicle.fitsHere();
        }
        if (!fits) {
            if (player != null) player.displayClientMessage(Component.translatable("message.vallanor.vehicle.no_room").withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        // The hook is skipped without a player, and markings and mode set after it override what
        // it sets.
        if (player != null) placedBy.accept(vehicle, player);
        vehicle.setMarkings(Markings.of(context.getItemInHand()));
        if (vehicle instanceof AirDefence site) site.setMode(Strela10Entity.Mode.OFF);

        level.addFreshEntity(vehicle);
        // The event is raised at the first block tried, even when the vehicle sits one block
        // higher.
        level.gameEvent(player, GameEvent.ENTITY_PLACE, pos);
        context.getItemInHand().consume(1, player);
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        Tooltips.add(tooltip, this.tooltip);
        Tooltips.markings(tooltip, stack);
    }
}
