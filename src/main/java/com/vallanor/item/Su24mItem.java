/*
 * An item that spawns a Su-24M one block out from the clicked face, turned to the player's yaw,
 * and only where the jet's bounding box fits. Owner, markings, spawning and using up the stack all
 * happen on the server. Both sides return a sided success.
 */
package com.vallanor.item;

import com.vallanor.entity.Markings;
import com.vallanor.entity.Su24mEntity;
import com.vallanor.registry.ModEntities;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Places a Su-24M at the clicked block face, owned by the placing player. */
public class Su24mItem extends Item {
    public Su24mItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // Offsetting by the clicked face puts the jet in the open block beside that face, not
        // inside the clicked block.
        BlockPos spawnPos = context.getClickedPos().relative(context.getClickedFace());
        Player player = context.getPlayer();

        Su24mEntity jet = ModEntities.SU24M.get().create(level);
        // Entity creation can return null; fail rather than consume the item with nothing placed.
        if (jet == null) return InteractionResult.FAIL;

        Vec3 bottom = Vec3.atBottomCenterOf(spawnPos);
        // Yaw falls back to 0 when the context has no player.
        jet.moveTo(bottom.x, bottom.y, bottom.z, player == null ? 0F : player.getYRot(), 0F);
        // The check comes after moveTo because the bounding box follows the entity's position.
        // Failing here on both sides keeps the stack untouched.
        if (!level.noCollision(jet, jet.getBoundingBox())) return InteractionResult.FAIL;

        if (!level.isClientSide) {
            jet.setOwner(player == null ? null : player.getUUID());
            jet.setMarkings(Markings.of(context.getItemInHand()));
            level.addFreshEntity(jet);
            // Creative players keep their item; with no player the stack is always shrunk.
            if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }

        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The translated text is split on newlines so each line becomes its own gray tooltip row.
        for (String line : Component.translatable("tooltip.vallanor.su24m").getString().split("\n")) {
            tooltip.add(Component.literal(line).withStyle(ChatFormatting.GRAY));
        }
        Tooltips.markings(tooltip, stack);
    }
}
