package com.vallanor.item;

import com.vallanor.entity.LaunchRampEntity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A launch ramp kit: right-click a surface to set up one {@link LaunchRampEntity}, pointing the way
 * the player looks. Placement fails if the spot is obstructed; a creative player keeps the kit.
 */
public class LaunchRampItem extends Item {
    // Resolved lazily, at use time.
    private final Supplier<? extends EntityType<? extends LaunchRampEntity>> type;
    private final String tooltip;

    public LaunchRampItem(Supplier<? extends EntityType<? extends LaunchRampEntity>> type, String tooltip,
                          Properties props) {
        super(props);
        this.type = type;
        this.tooltip = tooltip;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        BlockPos at = ctx.getClickedPos().relative(ctx.getClickedFace());
        Player player = ctx.getPlayer();
        LaunchRampEntity ramp = type.get().create(level);
        if (ramp == null) return InteractionResult.FAIL;
        Vec3 foot = Vec3.atBottomCenterOf(at);
        ramp.moveTo(foot.x, foot.y, foot.z, player == null ? 0 : player.getYRot(), 0); // launches away from the player
        if (!level.noCollision(ramp, ramp.getBoundingBox())) return InteractionResult.FAIL;
        if (!level.isClientSide) {
            level.addFreshEntity(ramp);
            if (player == null || !player.getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        Tooltips.add(lines, tooltip);
    }
}
