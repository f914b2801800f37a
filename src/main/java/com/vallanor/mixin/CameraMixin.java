package com.vallanor.mixin;

import com.vallanor.client.Boarding;
import com.vallanor.client.HowitzerSight;
import com.vallanor.client.JetClient;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves the camera after vanilla setup: the howitzer sight, the jet chase view and
 * the boarding seat may each shift it away from the entity position.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {
    @Shadow
    public abstract Vec3 getPosition();

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Inject(method = "setup", at = @At("TAIL"))
    private void vallanor$glide(BlockGetter level, Entity entity, boolean detached,
                                 boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        Vec3 placed = this.getPosition();
        Vec3 at = HowitzerSight.eye(placed, partialTick);
        at = Boarding.camera(JetClient.chase(at, partialTick));
        if (at != placed) {
            this.setPosition(at);
        }
    }
}
