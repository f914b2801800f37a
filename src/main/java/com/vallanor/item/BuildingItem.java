package com.vallanor.item;

import com.vallanor.entity.Building;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Template for placeable {@link Building}s. Shared: the yaw-snapped, doorway-stepped placement transform,
 * the refusal message, the tooltip and the spawn itself. Per-building bits ride the constructor:
 * {@link #name} is the translation key suffix, {@link #type} the registered entity type, and
 * {@link #doorway} how far the building is stepped out in front of the clicked block.
 */
public class BuildingItem<T extends Entity & Building> extends Item {
    /** Each player's extra build rotation in degrees, kept in memory only. */
    private static final Map<UUID, Integer> TURNS = new ConcurrentHashMap<>();

    public static int turn(Player player) { return TURNS.getOrDefault(player.getUUID(), 0); }

    public static void setTurn(Player player, int degrees) {
        TURNS.put(player.getUUID(), Math.floorMod(degrees, 360));
    }

    private final Supplier<EntityType<T>> type;
    private final double doorway;
    private final String name;

    public BuildingItem(Properties props, Supplier<EntityType<T>> type, double doorway, String name) {
        super(props);
        this.type = type;
        this.doorway = doorway;
        this.name = name;
    }

    @Nullable public T create(Level level) { return type.get().create(level); }

    /** The placement transform: {@code entity} lands at {@code pos} stepped {@link #doorway} ahead, yaw snapped
     *  to a multiple of 90 degrees plus the player's {@code turnDegrees}. */
    public void place(Entity entity, BlockPos pos, float playerYaw, int turnDegrees) {
        float yaw = Math.round(playerYaw / 90.0F) * 90.0F;
        Vec3 forward = Vec3.directionFromRotation(0.0F, yaw).scale(doorway);
        entity.moveTo(pos.getX() + 0.5 + forward.x, pos.getY(), pos.getZ() + 0.5 + forward.z,
                Mth.wrapDegrees(yaw + turnDegrees), 0.0F);
    }

    /** The message for a placement refusal. */
    public Component refusalMessage(String reason) {
        return Component.translatable("message.vallanor." + name + "." + reason);
    }

    @Override public InteractionResult useOn(UseOnContext ctx) {
        if (!(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        BlockPos pos = ctx.getClickedPos().relative(ctx.getClickedFace());
        Player p = ctx.getPlayer();

        T building = create(level);
        if (building == null) return InteractionResult.FAIL;
        place(building, pos, p != null ? p.getYRot() : 0.0F, p != null ? turn(p) : 0);
        if (p != null) building.setOwner(p.getUUID());
        String refusal = building.refusal();
        if (refusal != null) {
            if (p != null) p.displayClientMessage(refusalMessage(refusal).copy().withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        level.addFreshEntity(building);
        level.gameEvent(p, GameEvent.ENTITY_PLACE, pos);
        ctx.getItemInHand().consume(1, p);
        return InteractionResult.CONSUME;
    }

    @Override public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
        Tooltips.add(tip, "tooltip.vallanor." + name);
        Tooltips.add(tip, "tooltip.vallanor.building");
    }
}
