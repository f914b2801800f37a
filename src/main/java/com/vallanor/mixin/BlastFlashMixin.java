/*
 * Injects at the return of ClientLevel.getSkyDarken, runs the vanilla value through
 * BlastFlash.skyLight for the same frame, and swaps in the result only when it differs.
 */
package com.vallanor.mixin;

import com.vallanor.client.BlastFlash;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Brightens the client's sky light by the light of blasts and running engines. */
@Mixin(ClientLevel.class)
public abstract class BlastFlashMixin {
    @Inject(method = "getSkyDarken", at = @At("RETURN"), cancellable = true)
    private void vallanor$blastLight(float partialTick, CallbackInfoReturnable<Float> cir) {
        float sky = cir.getReturnValueF();
        float lit = BlastFlash.skyLight(sky);
        // Exact float comparison: an unchanged value leaves the callback's original return in
        // place.
        if (lit != sky) {
            cir.setReturnValue(lit);
        }
    }
}
