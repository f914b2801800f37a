package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.HimarsEntity;
import com.vallanor.entity.HimarsRocketEntity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * The HIMARS model: a wheeled rig, rocket and cap bones for each tube, and a turning launcher.
 */
class HimarsModel extends WheeledRenderer.Model<HimarsEntity> {

    HimarsModel(String model, int axles) {
        super(unit -> model, model, WheeledRenderer.Rig.numbered(axles));
    }

    @Override
    public void setCustomAnimations(HimarsEntity entity, long instanceId, AnimationState<HimarsEntity> state) {
        super.setCustomAnimations(entity, instanceId, state);
        if (entity.isWreck()) return;
        for (int i = 0; i < entity.tubes(); i++) {
            boolean loaded = entity.loaded(i);
            // The caps stay on while the rocket is leaving the tube.
            boolean capped = loaded || entity.leavingTube(i);
            getBone("rocket_" + i).ifPresent(b -> b.setHidden(!loaded));
            getBone("cap_" + i).ifPresent(b -> b.setHidden(!capped));
            getBone("cap_back_" + i).ifPresent(b -> b.setHidden(!capped));
        }
        // The launcher turns against the body.
        float yaw = Mth.rotLerp(state.getPartialTick(), entity.launcherO, entity.launcher) * Mth.DEG_TO_RAD;
        getBone("launcher").ifPresent(b -> b.setRotY(b.getInitialSnapshot().getRotY() - yaw));
    }

    /**
     * Renders a launched rocket, with a glow at its motor while it burns.
     */
    static class Rocket extends GeoEntityRenderer<HimarsRocketEntity> {

        // Additive, double-sided, and writing no depth.
        private static final RenderType GLOW = RenderType.create("vallanor_motor_glow",
                DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 4096, false, true,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setDepthTestState(RenderStateShard.LEQUAL_DEPTH_TEST)
                        .setCullState(RenderStateShard.NO_CULL)
                        .createCompositeState(false));

        /** Distance beyond which the glow grows so it stays visible far off. */
        private static final double GROWS_FROM = 40.0;

        Rocket(EntityRendererProvider.Context context, String model) {
            super(context, new DefaultedEntityGeoModel<>(VallaNor.id(model)));
            shadowRadius = 0f;
        }

        @Override
        public void render(HimarsRocketEntity entity, float entityYaw, float partialTick,
                           PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
            if (!entity.opened()) {
                super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
                if (entity.burning()) glow(entity, partialTick, poseStack, buffer);
            }
        }

        private void glow(HimarsRocketEntity entity, float partialTick, PoseStack poseStack,
                          MultiBufferSource buffer) {
            Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
            Vec3 left = new Vec3(camera.getLeftVector());
            Vec3 up = new Vec3(camera.getUpVector());
            // The nozzle, behind the heading. The glow faces the camera through the camera's own vectors.
            Vec3 back = Vec3.directionFromRotation(
                    Mth.lerp(partialTick, entity.xRotO, entity.getXRot()),
                    Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot()))
                    .scale(-entity.nozzle());
            Vec3 fire = back.add(0.0, 0.2, 0.0);
            // Grows with distance past GROWS_FROM so it does not shrink to nothing.
            double d = entity.getPosition(partialTick).add(fire).distanceTo(camera.getPosition());
            float grow = (float) Math.max(1.0, Math.pow(d / GROWS_FROM, 0.75));
            float thrust = entity.thrust(partialTick);
            if (thrust <= 0.01f) return;
            float night = SkyGlow.night(partialTick);
            float flicker = 0.85f + 0.15f * entity.getRandom().nextFloat();
            VertexConsumer vc = buffer.getBuffer(GLOW);
            Matrix4f m = poseStack.last().pose();
            // Brighter at night, and dimming with the thrust.
            float halo = (0.35f + 0.65f * night) * flicker * thrust * thrust;
            float size = grow * (0.45f + 0.55f * thrust);
            int g = Math.round(150 + 94 * thrust); // from a white flame down to a red one
            int b = Math.round(70 + 144 * thrust);
            SkyGlow.oval(vc, m, fire, left.scale(9.0f * size), up.scale(9.0f * size), 255, 120, 40, 0.16f * halo);
            SkyGlow.oval(vc, m, fire, left.scale(3.6 * size), up.scale(3.6 * size), 255, 168, 72, 0.50f * halo);
            // The core: near-white at full thrust.
            SkyGlow.oval(vc, m, fire, left.scale(1.0 * size), up.scale(1.0 * size), 255, g, b, 0.95f * flicker * thrust);
        }

        @Override
        protected void applyRotations(HimarsRocketEntity entity, PoseStack poseStack, float ageInTicks,
                                      float rotationYaw, float partialTick, float nativeScale) {
            // Point the model along the rocket's interpolated heading.
            float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
            float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
            poseStack.translate(0.0, 0.2, 0.0);
            poseStack.mulPose(Axis.YP.rotationDegrees(180 - yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        }
    }
}
