/*
 * Places a jammer entity against the clicked face and gives the item a multi-line gray tooltip.
 * useOn builds the entity from the supplied type, moves it into position, checks for collisions,
 * and then, on the server only, sets the owner, spawns the entity and uses up one kit.
 */
package com.vallanor.item;

import com.vallanor.entity.JammerEntity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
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
 * The jammer kit: right-click a surface to place one {@link JammerEntity}, facing the player.
 * Placement fails if the spot is obstructed; a creative player keeps the kit.
 */
public class JammerItem extends Item {
    // Resolved lazily, at use time.
    private final Supplier<? extends EntityType<JammerEntity>> type;
    /**
     * Translation key; its translated text may contain newlines.
     */
    private final String tooltip;

    public JammerItem(Supplier<? extends EntityType<JammerEntity>> type, String tooltip,
                      Properties props) {
        super(props);
        this.type = type;
        this.tooltip = tooltip;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // Targets the block next to the clicked face, so clicking the top of a block at y=64
        // places the jammer at y=65.
        BlockPos at = ctx.getClickedPos().relative(ctx.getClickedFace());
        Player player = ctx.getPlayer();
        JammerEntity jammer = type.get().create(level);
        if (jammer == null) return InteractionResult.FAIL;
        Vec3 foot = Vec3.atBottomCenterOf(at);
        jammer.moveTo(foot.x, foot.y, foot.z, player == null ? 0 : player.getYRot() + 180, 0); // faces the player
        // Runs after moveTo because the bounding box follows the entity's position. On failure
        // nothing is spawned and no kit is used.
        if (!level.noCollision(jammer, jammer.getBoundingBox())) return InteractionResult.FAIL;
        // The client only reports success. Spawning and item use happen on the server, so they
        // occur once.
        if (!level.isClientSide) {
            jammer.setOwner(player == null ? null : player.getUUID());
            level.addFreshEntity(jammer);
            if (player == null || !player.getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines, TooltipFlag flag) {
        // One gray tooltip line per line of the translated text.
        for (String line : Component.translatable(tooltip).getString().split("\n"))
            lines.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
    }
}
