/*
 * Draws the Derivatsiya vehicle with GeckoLib. render() stores the texture, model name, entity and
 * partial tick in fields before handing off to GeckoLib, and the per-bone hook reads them back. A
 * glowing flag, set by the lamp layer callback or the wreck glow layer, sends bones to lit
 * drawing. Close to the camera, the two track bones are replaced by links laid around wheel
 * circles built in belt(). The nested Model picks resources by wreck state and poses turret, gun,
 * barrel, sensor and running-gear bones from interpolated entity values.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.DerivatsiyaEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renders the Derivatsiya: bones go through the baked model when available,
 *  and up close the tracks are drawn as links wrapped around the wheels. */
public class DerivatsiyaRenderer extends GeoEntityRenderer<DerivatsiyaEntity> {

    /**
     * WHEEL_R and END_R turn belt travel into spin in runningGear, as rotation = -travel / radius;
     * 31.4 pixels over WHEEL_R 5 gives about -6.28 rad, one full turn.
     */
    private static final double WHEEL_Y = 6.5, WHEEL_R = 5.0;
    private static final double END_Y = 9.5, END_R = 4.5, SPROCKET_Z = 47.0, IDLER_Z = -45.0;
    /**
     * The BELT_ radii size the circles the links wrap in belt(). They are kept apart from the spin
     * radii, so the belt circle (5.75, 5.25) can differ from the radius used for rotation (5.0,
     * 4.5).
     */
    private static final double ROLLER_Y = 12.5, BELT_WHEEL = 5.75, BELT_END = 5.25, BELT_ROLLER = 2.23;
    private static final double[] ROLLER_Z = {30.0, 4.5, -22.0};
    /**
     * Links span x from TRACK_X - TRACK_HALF to TRACK_X + TRACK_HALF, mirrored for the right side,
     * which gives -24.8 to -18.6 there.
     */
    private static final float TRACK_X = 21.7f, TRACK_HALF = 3.1f;
    private static final TrackLinks.Skin TRACK = new TrackLinks.Skin(
            1.5, 3.0, 1024, 512, 340, 0, 352, 6, 397, 470, 403, 473);

    /**
     * These fields hold per-frame state written by render() and read during the bone pass. current
     * stays null until the first render, which the track check guards against.
     */
    private ResourceLocation bakedTexture;
    private String bakedModel;
    private DerivatsiyaEntity current;
    private float partialTick;
    private boolean glowing;

    public DerivatsiyaRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        this.shadowRadius = 2f;
        // The callback lets LampLayers switch glowing on and off, so bones it draws take the lit
        // branch in renderCubesOfBone.
        addRenderLayer(new LampLayers<>(this, on -> this.glowing = on));
        addRenderLayer(new MarkingLayer<>(this));
        addRenderLayer(new AutoGlowingGeoLayer<>(this) {
            @Override
            public void render(PoseStack poseStack, DerivatsiyaEntity animatable, BakedGeoModel bakedModel,
                               RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                               float partialTick, int packedLight, int packedOverlay) {
                // This layer draws only wrecks whose texture GlowMasks reports as lit; every other
                // case returns without drawing.
                if (!animatable.isWreck() || !GlowMasks.lit(getTextureResource(animatable))) {
                    return;
                }
                // glowing is raised only around this pass and cleared afterwards, so later normal
                // passes do not draw bones as lit.
                DerivatsiyaRenderer.this.glowing = true;
                super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer,
                        partialTick, packedLight, packedOverlay);
                DerivatsiyaRenderer.this.glowing = false;
            }
        });
    }

    @Override
    public void render(DerivatsiyaEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The fields must be set before super.render, because GeckoLib calls renderCubesOfBone
        // from inside it.
        this.bakedTexture = getTextureLocation(entity);
        this.bakedModel = Model.name(entity);
        this.current = entity;
        this.partialTick = partialTick;
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        // Lit passes are checked first, so they never take the track-link or baked-model path.
        if (glowing) {
            LampLayers.renderLit(this, poseStack, bone, buffer, packedLight, packedOverlay, colour);
            return;
        }
        // Track bones become links only for a live vehicle near the camera; wrecks and distant
        // views fall through to normal bone drawing.
        boolean right = bone.getName().equals("track_r");
        if ((right || bone.getName().equals("track_l"))
                && current != null && !current.isWreck() && TrackLinks.near(poseStack)) {
            // up close the track is drawn as individual links around the wheels
            float x = right ? -TRACK_X : TRACK_X;
            // Track position is interpolated between ticks and scaled by 16, so a value of 0.5
            // becomes a run of 8 for the links.
            double run = Mth.lerp(partialTick, right ? current.trackPosRO : current.trackPosLO,
                    right ? current.trackPosR : current.trackPosL) * 16;
            TrackLinks.draw(poseStack, buffer, TRACK,
                    belt(current, right), x - TRACK_HALF, x + TRACK_HALF, run, packedLight, packedOverlay);
            return;
        }
        // The baked path draws with the cached model name and texture instead of the passed buffer
        // and colour.
        if (BakedModels.available()) {
            BakedModels.drawBone(this, bakedModel, bone, poseStack, bakedTexture, packedLight);
        } else {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        }
    }

    /**
     * Builds the circles in a fixed order: road wheels in WHEEL_Z order, each raised by its
     * interpolated suspension travel, then the sprocket, the three rollers in ROLLER_Z order, then
     * the idler. Both wheel arrays must hold at least WHEEL_Z.length entries.
     */
    private List<TrackLinks.Wheel> belt(DerivatsiyaEntity e, boolean right) {
        float[] now = right ? e.wheelR : e.wheelL;
        float[] before = right ? e.wheelRO : e.wheelLO;
        List<TrackLinks.Wheel> wheels = new ArrayList<>();
        for (int i = 0; i < DerivatsiyaEntity.WHEEL_Z.length; i++) {
            wheels.add(new TrackLinks.Wheel(DerivatsiyaEntity.WHEEL_Z[i],
                    WHEEL_Y + Mth.lerp(partialTick, before[i], now[i]), BELT_WHEEL));
        }
        wheels.add(new TrackLinks.Wheel(SPROCKET_Z, END_Y, BELT_END));
        for (double z : ROLLER_Z) {
            wheels.add(new TrackLinks.Wheel(z, ROLLER_Y, BELT_ROLLER));
        }
        wheels.add(new TrackLinks.Wheel(IDLER_Z, END_Y, BELT_END));
        return wheels;
    }

    @Override
    protected void applyRotations(DerivatsiyaEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        // Heave is applied before any rotation. Pitch and roll come after yaw, so they turn about
        // the hull's own axes. rotLerp takes the short way across the wrap, so 350 to 10 passes
        // through 0.
        poseStack.translate(0, entity.heaveOffset(partialTick), 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(
                180 - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, entity.pitchO, entity.pitch)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, entity.rollO, entity.roll)));
    }

    /** Picks model and texture by wreck state and drives the camo net, turret,
     *  gun, barrel, sensor and running gear bones. */
    static class Model extends GeoModel<DerivatsiyaEntity> {

        /**
         * Wreck and intact models share one animation file.
         */
        private static final ResourceLocation ANIMATIONS =
                VallaNor.id("animations/entity/derivatsiya.animation.json");

        /**
         * The same name picks the geo file, the texture and the baked-model key used by the
         * renderer.
         */
        static String name(DerivatsiyaEntity entity) {
            return entity.isWreck() ? "derivatsiya_wreck" : "derivatsiya";
        }
        @Override
        public ResourceLocation getModelResource(DerivatsiyaEntity entity) {
            return VallaNor.id("geo/entity/" + name(entity) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(DerivatsiyaEntity entity) {
            return VallaNor.id("textures/entity/" + name(entity) + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(DerivatsiyaEntity entity) {
            return ANIMATIONS;
        }

        @Override
        public void setCustomAnimations(DerivatsiyaEntity entity, long instanceId,
                                        AnimationState<DerivatsiyaEntity> state) {
            super.setCustomAnimations(entity, instanceId, state);
            // Net visibility is refreshed every frame, for wrecks too.
            getBone("camo_net").ifPresent(b -> b.setHidden(!entity.netShown()));
            float pt = state.getPartialTick();
            // Wrecks return early, so turret, gun, barrel, sensor and wheel bones keep their
            // animated pose.
            if (entity.isWreck()) {
                // effect bones track their matrices so their world positions are known
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones()) {
                    if (bone.getName().startsWith("fx_")) {
                        bone.setTrackingMatrices(true);
                    }
                }
                return;
            }
            // turret yaw and gun pitch, laid relative to the hull
            float[] laid = entity.laidOnHull(
                    Mth.rotLerp(pt, entity.yRotO, entity.getYRot()) + Mth.rotLerp(pt, entity.turretO, entity.turret),
                    Mth.lerp(pt, entity.gunO, entity.gun));
            getBone("turret").ifPresent(b -> b.setRotY(-laid[0] * Mth.DEG_TO_RAD));
            getBone("gun").ifPresent(b -> b.setRotX(laid[1] * Mth.DEG_TO_RAD));
            // The barrel slides back by three units per unit of recoil.
            getBone("barrel").ifPresent(b -> b.setPosZ(entity.recoil * 3f));
            // The sensor sweeps sinusoidally within ±25 degrees; a sensor angle of 90 gives the
            // full 25.
            getBone("sensor").ifPresent(b -> b.setRotY(Mth.sin(
                    Mth.lerp(pt, entity.sensorO, entity.sensor) * Mth.DEG_TO_RAD)
                    * 25f * Mth.DEG_TO_RAD));
            runningGear(entity, pt, "r",
                    entity.trackPosRO, entity.trackPosR, entity.wheelRO, entity.wheelR);
            runningGear(entity, pt, "l",
                    entity.trackPosLO, entity.trackPosL, entity.wheelLO, entity.wheelL);
        }

        /** Spins the road wheels, sprocket and idler with the belt travel and
         *  sets each road wheel's suspension travel. */
        private void runningGear(DerivatsiyaEntity e, float pt, String side,
                                 double runO, double run, float[] travelO, float[] travel) {
            // belt travel in model pixels
            double px = Mth.lerp(pt, runO, run) * 16;
            // Bone names are 1-based, so index 0 drives roadwheel_r1 or roadwheel_l1.
            for (int i = 0; i < DerivatsiyaEntity.WHEEL_Z.length; i++) {
                float t = Mth.lerp(pt, travelO[i], travel[i]);
                getBone("roadwheel_" + side + (i + 1)).ifPresent(b -> {
                    // At 10 pixels of travel a road wheel sits at -2 rad.
                    b.setRotX((float) (-px / WHEEL_R));
                    // This is the same interpolated travel belt() adds to WHEEL_Y, so the drawn
                    // wheels and the link circles stay aligned.
                    b.setPosY(t);
                });
            }
            // Sprocket and idler share END_R, so both turn at the same rate for a given travel.
            getBone("sprocket_" + side).ifPresent(b -> b.setRotX((float) (-px / END_R)));
            getBone("idler_" + side).ifPresent(b -> b.setRotX((float) (-px / END_R)));
        }
    }
}
