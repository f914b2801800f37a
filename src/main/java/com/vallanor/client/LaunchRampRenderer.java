package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.LaunchRampEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** GeckoLib renderer for {@link LaunchRampEntity}. */
public class LaunchRampRenderer<T extends LaunchRampEntity> extends GeoEntityRenderer<T> {
    public LaunchRampRenderer(EntityRendererProvider.Context context) {
        this(context, "launch_ramp", 1.2f);
    }

    /** Any rig: a model name and a shadow radius. */
    public LaunchRampRenderer(EntityRendererProvider.Context context, String model, float shadow) {
        super(context, new DefaultedEntityGeoModel<>(VallaNor.id(model)));
        this.shadowRadius = shadow;
    }

    @Override
    protected void applyRotations(T entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        // 180 - yaw maps the entity's facing angle onto the model.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - entity.getYRot()));
    }
}
