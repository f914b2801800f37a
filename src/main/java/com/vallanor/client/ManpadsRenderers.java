/*
 * Renders missile entities with a GeckoLib model whose geometry, texture and animation files are
 * all picked from the missile kind's model name. The renderer adds one render layer that keeps a
 * MeshLayer for each model name it meets and passes every bone to it. applyRotations replaces the
 * default entity rotation: it shifts the model by the same wobble that SmokeTrails computes, then
 * turns it to the interpolated yaw and pitch, and finally scales it by the kind's own factor.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.ManpadsMissileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Renderers for MANPADS entities. */
public final class ManpadsRenderers {
    /** Overall render scale of the missile model. */
    private static final float SCALE = 0.4F;

    private ManpadsRenderers() {
    }

    public static class Missile extends GeoEntityRenderer<ManpadsMissileEntity> {
        public Missile(EntityRendererProvider.Context context) {
            super(context, new Model());
            withScale(SCALE);
            // A zero radius means the missile casts no ground shadow.
            this.shadowRadius = 0.0F;
            // One extra mesh layer per missile model, created on first use.
            GeoRenderer<ManpadsMissileEntity> self = this;
            addRenderLayer(new GeoRenderLayer<>(this) {
                private final Map<String, MeshLayer<ManpadsMissileEntity>> byModel = new HashMap<>();

                @Override
                public void renderForBone(PoseStack poseStack, ManpadsMissileEntity animatable,
                                          GeoBone bone, RenderType renderType,
                                          MultiBufferSource bufferSource, VertexConsumer buffer,
                                          float partialTick, int packedLight, int packedOverlay) {
                    // A MeshLayer is built once per distinct model string and then reused.
                    // Missiles that share a kind's model share one layer.
                    byModel.computeIfAbsent(animatable.kind.model, m -> new MeshLayer<>(self, m))
                            .renderForBone(poseStack, animatable, bone, renderType, bufferSource,
                                    buffer, partialTick, packedLight, packedOverlay);
                }
            });
        }

        /**
         * Does not call super, so only the transforms below are applied, and nativeScale is not
         * used.
         */
        @Override
        protected void applyRotations(ManpadsMissileEntity entity, PoseStack poseStack, float ageInTicks,
                                      float rotationYaw, float partialTick, float nativeScale) {
            // Point the model along the interpolated heading and pitch.
            float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
            float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
            // Follow the same wobble offset as the smoke trail.
            Vec3 weave = SmokeTrails.wobble(entity, partialTick);
            // The translations come before the rotations, so the wobble and the lift are applied
            // along world axes, not the missile's own axes.
            poseStack.translate(weave.x, weave.y, weave.z);
            // Small upward offset of the model.
            poseStack.translate(0.0F, 0.125F, 0.0F);
            // The 180-degree offset combined with the negated yaw turns the model to face its
            // direction of travel.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
            // Per-kind model scale.
            poseStack.scale(entity.kind.drawn, entity.kind.drawn, entity.kind.drawn);
        }
    }

    /** Model, texture and animation are picked by the missile kind's model name. */
    private static class Model extends GeoModel<ManpadsMissileEntity> {
        @Override
        public ResourceLocation getModelResource(ManpadsMissileEntity entity) {
            // All three resource paths use the same name, so a model named k needs
            // geo/entity/k.geo.json, textures/entity/k.png and animations/entity/k.animation.json
            // to all exist.
            return VallaNor.id("geo/entity/" + entity.kind.model + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(ManpadsMissileEntity entity) {
            return VallaNor.id("textures/entity/" + entity.kind.model + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(ManpadsMissileEntity entity) {
            return VallaNor.id("animations/entity/" + entity.kind.model + ".animation.json");
        }
    }
}
