/*
 * Draws the container entity through GeckoLib and decides each frame between a normal pass and a
 * building-ghost pass from the global BuildingGhost.drawing() flag. The render type, the colour
 * and the per-bone cube drawing each read that same flag, so one frame stays fully ghosted or
 * fully normal. The anonymous model sets the net bone's visibility from entity state on every
 * animation tick.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.ContainerEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.Color;

/**
 * Client-side renderer for {@link ContainerEntity}, drawn from the {@code container_camo} model. The
 * {@code camo_net} bone is shown only while the entity reports its net as shown.
 *
 * <p>Uses the baked model when available, and a translucent tinted pass while drawn as a building
 * ghost.
 */
public class ContainerRenderer extends GeoEntityRenderer<ContainerEntity> {

    /**
     * Passed only to the baked-model path; the GeckoLib fallback gets its texture through the
     * model instead.
     */
    private static final ResourceLocation TEXTURE =
            VallaNor.id("textures/entity/container_camo.png");

    public ContainerRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new DefaultedEntityGeoModel<ContainerEntity>(VallaNor.id("container_camo")) {
            @Override
            public void setCustomAnimations(ContainerEntity entity, long instanceId,
                                            AnimationState<ContainerEntity> ts) {
                // The base animation runs first, then the net bone's hidden flag is set from
                // netShown() on every tick.
                super.setCustomAnimations(entity, instanceId, ts);
                getBone("camo_net").ifPresent(bone -> bone.setHidden(!entity.netShown()));
            }
        });
        // A radius of zero means no ground shadow is drawn under the container.
        this.shadowRadius = 0.0f;
    }

    /**
     * Replaces the inherited rotation without calling super, so yaw is the only rotation applied;
     * for example, a yaw of 30 gives a turn of 60 degrees about the Y axis.
     */
    @Override
    protected void applyRotations(ContainerEntity animatable, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        // Yaw only, offset by ninety degrees for the model's orientation.
        poseStack.mulPose(Axis.YP.rotationDegrees(90.0F - animatable.getYRot()));
    }

    @Override
    public RenderType getRenderType(ContainerEntity animatable,
            ResourceLocation texture,
            @Nullable MultiBufferSource bufferSource, float partialTick) {
        // A translucent type is needed so the alpha in the ghost tint can show.
        return BuildingGhost.drawing()
                ? RenderType.entityTranslucent(texture)
                : super.getRenderType(animatable, texture, bufferSource, partialTick);
    }

    @Override
    public Color getRenderColor(ContainerEntity animatable,
            float partialTick, int packedLight) {
        return BuildingGhost.drawing() ? BuildingGhost.tint()
                : super.getRenderColor(animatable, partialTick, packedLight);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone,
                                  VertexConsumer buffer, int packedLight,
                                  int packedOverlay, int colour) {
        // The baked path takes no buffer, overlay or colour, so ghost drawing must fall back to
        // super for the tint to reach the vertices.
        if (BakedModels.available() && !BuildingGhost.drawing()) {
            BakedModels.drawBone(this, "container_camo", bone, poseStack, TEXTURE, packedLight);
        } else {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        }
    }

}
