/*
 * Two return hooks on ClientLevel pass the vanilla sky colour and cloud colour, with the frame's
 * partial tick, through SkyGlow.sky and SkyGlow.clouds. Each hook replaces its result only when
 * SkyGlow hands back another Vec3.
 */
package com.vallanor.mixin;

import com.vallanor.client.SkyGlow;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Washes the sky and cloud colours with the glow of flares and fires at night. */
@Mixin(ClientLevel.class)
public abstract class SkyGlowMixin {
    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void vallanor$skyGlow(Vec3 pos, float partialTick, CallbackInfoReturnable<Vec3> cir) {
        Vec3 colour = cir.getReturnValue();
        Vec3 washed = SkyGlow.sky(colour, partialTick);
        // This is a reference comparison: returning the same instance means no change, while any
        // new Vec3 is set even if it is equal in value.
        if (washed != colour) {
            cir.setReturnValue(washed);
        }
    }

    @Inject(method = "getCloudColor", at = @At("RETURN"), cancellable = true)
    private void vallanor$cloudGlow(float partialTick, CallbackInfoReturnable<Vec3> cir) {
        Vec3 colour = cir.getReturnValue();
        Vec3 washed = SkyGlow.clouds(colour, partialTick);
        if (washed != colour) {
            cir.setReturnValue(washed);
        }
    }
}
