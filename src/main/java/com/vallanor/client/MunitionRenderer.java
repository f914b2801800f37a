/*
 * Draws guided munitions with a GeckoLib model, shifting each by an interpolated drawn offset and
 * turning it by yaw, then pitch and roll pivoted at the model's centre height. Rendering is
 * skipped for detonated munitions, unless damage is animated and the munition was shot apart, and
 * for those that FarDrones draws instead. Under thermal sight, the texture, colour and light are
 * all swapped for a flat, full-bright look. The nested model hides the booster bone of Fp2
 * munitions and, without animated damage, the bones of lost wings.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.Fp2Entity;
import com.vallanor.entity.GuidedMunition;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.Color;

public class MunitionRenderer<T extends GuidedMunition> extends GeoEntityRenderer<T> {
    /**
     * When true, the model's animations show the damage, so a shot-apart munition stays visible
     * after detonation and its wing bones are not hidden here.
     */
    private final boolean animatedDamage;

    public MunitionRenderer(EntityRendererProvider.Context context, String name, boolean animatedDamage) {
        // The model gets the same flag, so the renderer and the model agree on how damage is
        // shown.
        super(context, new MunitionModel<>(name, animatedDamage));
        this.animatedDamage = animatedDamage;
        shadowRadius = 0.4f;
        addRenderLayer(new MeshLayer<>(this, name));
    }

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // A detonated munition is hidden unless both conditions hold; for example, a munition with
        // animated damage that was shot apart is still drawn so its break-up can be seen.
        if (entity.getState() == GuidedMunition.State.DETONATED
                && !(animatedDamage && entity.shotApart())) {
            return false;
        }
        // Skip the full model when FarDrones draws this entity instead.
        if (FarDrones.drawnFar(entity, camX, camY, camZ)) return false;
        return super.shouldRender(entity, frustum, camX, camY, camZ);
    }

    /** Under thermal sight the entity is drawn with a blank texture. */
    @Override
    public ResourceLocation getTextureLocation(T entity) {
        return ThermalSight.signature(entity)
                ? ThermalSight.BLANK : super.getTextureLocation(entity);
    }

    @Override
    public Color getRenderColor(T entity, float partialTick, int packedLight) {
        return ThermalSight.signature(entity)
                ? new Color(0xFFFF00FF) : super.getRenderColor(entity, partialTick, packedLight);
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        Vec3 off = entity.drawnOffset(partialTick);
        // The offset goes on its own pushed pose so it moves only this entity, and it is popped
        // before any other entity renders.
        poseStack.pushPose();
        poseStack.translate(off.x, off.y, off.z);
        // A thermal signature uses full brightness in place of world light, so it looks the same
        // in the dark as in daylight.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource,
                ThermalSight.signature(entity) ? LightTexture.FULL_BRIGHT : packedLight);
        poseStack.popPose();
    }

    /**
     * Replaces the default rotation: yaw as (180 - yaw) about Y, then pitch about X and roll about Z,
     * both applied around the model's centre height.
     */
    @Override
    protected void applyRotations(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick, float nativeScale) {
        // Yaw is interpolated between the previous and current rotation along the shortest turn,
        // so wrapping from 359 to 1 degree does not spin the model.
        float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = entity.drawnPitch(partialTick);
        float cy = (float) entity.spec().centerY();
        // With 180 minus yaw, a yaw of 0 gives a half turn and a yaw of 90 gives a quarter turn.
        poseStack.mulPose(Axis.YP.rotationDegrees(180F - yaw));
        // Moving up by the centre height before pitch and roll, then back afterwards, pivots both
        // about the model's middle instead of its base.
        poseStack.translate(0, cy, 0);
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-entity.getRoll(partialTick)));
        poseStack.translate(0, -cy, 0);
    }

    static class MunitionModel<T extends GuidedMunition> extends DefaultedEntityGeoModel<T> {
        private final boolean animatedDamage;

        MunitionModel(String name, boolean animatedDamage) {
            super(VallaNor.id(name));
            this.animatedDamage = animatedDamage;
        }

        @Override
        public void setCustomAnimations(T entity, long instanceId, AnimationState<T> state) {
            super.setCustomAnimations(entity, instanceId, state);
            // Only Fp2 munitions have a booster bone to toggle.
            if (entity instanceof Fp2Entity fp2) {
                getBone("booster").ifPresent(bone -> bone.setHidden(!fp2.boosterShown()));
            }
            if (!animatedDamage) {
                // Without animated damage, each wing bone hides once that wing is off.
                getBone("wing_right").ifPresent(b -> b.setHidden(
                        entity.wing(GuidedMunition.PartKind.WING_RIGHT) == GuidedMunition.WingState.OFF));
                getBone("wing_left").ifPresent(b -> b.setHidden(
                        entity.wing(GuidedMunition.PartKind.WING_LEFT) == GuidedMunition.WingState.OFF));
            }
        }
    }
}
