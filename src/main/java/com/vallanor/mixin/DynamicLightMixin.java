/*
 * Hooks the static LevelRenderer.getLightColor at its return. When DynamicLights reports a higher
 * block light for the position than the vanilla packed value holds, it repacks the value with that
 * block light and the original sky light.
 */
package com.vallanor.mixin;

import com.vallanor.client.light.DynamicLights;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Raises the block light the client reads at a block to the light of nearby flashes and glows. */
@Mixin(LevelRenderer.class)
public abstract class DynamicLightMixin {
    @Inject(method = "getLightColor(Lnet/minecraft/world/level/BlockAndTintGetter;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;)I",
            at = @At("RETURN"), cancellable = true)
    private static void vallanor$dynamicLight(BlockAndTintGetter level, BlockState state, BlockPos pos,
                                               CallbackInfoReturnable<Integer> cir) {
        int block = DynamicLights.level(pos);
        int packed = cir.getReturnValueI();
        // Only a raise is applied: vanilla block 5 with dynamic 12 becomes 12 and keeps its sky
        // part, while dynamic 3 leaves 5 alone.
        if (block > LightTexture.block(packed)) {
            cir.setReturnValue(LightTexture.pack(block, LightTexture.sky(packed)));
        }
    }
}
