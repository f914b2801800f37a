/*
 * Poses the arms of humanoid models for two held items, after the vanilla pose has been set up.
 * Both injections run at the tail of setupAnim, so whatever they write replaces vanilla's arm
 * rotations for that frame. A shoulder launcher in the main hand wins. The tablet pose applies
 * only when no launcher is held, so the two postures never both write to the arms.
 */
package com.vallanor.mixin;

import com.vallanor.item.ControlTabletItem;
import com.vallanor.item.ManpadsItem;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public abstract class HumanoidModelMixin<T extends LivingEntity> {
    /** Shoulder-launcher posture: both arms raised along the head's aim. */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void vallanor$shoulderLauncher(T entity, float limbSwing, float limbSwingAmount,
                                            float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Only the main-hand item is checked, so a launcher held in the off hand leaves the
        // vanilla pose alone.
        if (!(entity.getMainHandItem().getItem() instanceof ManpadsItem)) {
            return;
        }
        // The double cast lets the mixin reach the target model's public parts; at runtime this
        // object is the HumanoidModel itself.
        HumanoidModel<?> self = (HumanoidModel<?>) (Object) this;
        boolean right = entity.getMainArm() == HumanoidArm.RIGHT;
        // The shoulder arm is chosen by the entity's main-arm setting, so left-handed entities
        // mirror the pose.
        ModelPart shoulder = right ? self.rightArm : self.leftArm;
        ModelPart other = right ? self.leftArm : self.rightArm;
        shoulder.yRot = self.head.yRot;
        // Adding the head's pitch and yaw makes both arms track where the entity looks.
        shoulder.xRot = -1.5707964f + self.head.xRot;
        // The offset's sign flips with handedness, so the pose mirrors cleanly whichever arm holds
        // the launcher.
        other.yRot = (right ? 0.97f : -0.97f) + self.head.yRot;
        other.xRot = -1.6107963f + self.head.xRot;
    }

    /** Control tablet posture: both arms held forward in front of the chest. */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void vallanor$laptop(T entity, float limbSwing, float limbSwingAmount,
                                  float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        if (!(entity.getMainHandItem().getItem() instanceof ManpadsItem) && ControlTabletItem.held(entity)) {
            HumanoidModel<?> self = (HumanoidModel<?>) (Object) this;
            // Standing gives a tilt of -0.9; crouching gives -0.9 + 0.4 = -0.5, which offsets the
            // crouched body lean.
            float tilt = -0.9f + (self.crouching ? 0.4f : 0f);
            self.rightArm.xRot = tilt;
            self.leftArm.xRot = tilt;
            self.rightArm.yRot = -0.0822f;
            self.leftArm.yRot = 0.0822f;
            // Roll is zeroed so vanilla's idle sway cannot leak into the held pose.
            self.rightArm.zRot = 0f;
            self.leftArm.zRot = 0f;
        }
    }
}
