/*
 * Provides GeckoLib renderers for the Strela-10 vehicle and its missile. Vehicle.render stores the
 * entity, partial tick, texture and baked model name in fields before calling super.render.
 * GeckoLib then calls renderCubesOfBone once per bone, and that method reads those fields. The
 * glowing flag is switched on by the lamp layer callback and by the wreck's emissive layer, and
 * while it is on every bone goes to LampLayers.renderLit. VehicleModel chooses the wreck or intact
 * resources and poses the turret, launcher, hatch and running gear. The Missile renderer swaps
 * texture, colour and light for a thermal signature and offsets its pose by the smoke-trail
 * wobble.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.Strela10Entity;
import com.vallanor.entity.StrelaMissileEntity;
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
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;
import software.bernie.geckolib.util.Color;

/** Renderers for the Strela-10 and its missile. */
public final class StrelaRenderers {
    private StrelaRenderers() {}

    /** The Strela-10 vehicle, with track belts drawn link by link when close. */
    public static class Vehicle extends GeoEntityRenderer<Strela10Entity> {
        // Track belt geometry, in model units.
        private static final double WHEEL_Y = 6.25;
        private static final double WHEEL_R = 5.0;
        private static final double END_Y = 9.0;
        private static final double END_R = 4.2;
        private static final double SPROCKET_Z = -45.0;
        private static final double IDLER_Z = 46.0;
        // The belt loops around the wheels, so its radius is larger than each wheel's.
        private static final double BELT_WHEEL = 5.6;
        private static final double BELT_END = 5.36;
        private static final float TRACK_X = 19.5f;
        private static final float TRACK_HALF = 3.0f; // half the belt's width
        /**
         * A single link skin is shared by both belts and passed to TrackLinks.draw.
         */
        private static final TrackLinks.Skin TRACK = new TrackLinks.Skin(1.5, 3.0, 1024, 512,
                248f, 0f, 260f, 6f, 0f, 416f, 6f, 419f);

        /**
         * These four fields are refreshed at the start of each render call. The per-bone callbacks
         * do not receive the entity or partial tick, so they read them here.
         */
        private ResourceLocation bakedTexture;
        private String bakedModel;
        private Strela10Entity current;
        private float partialTick;
        private boolean glowing; // set while the lamp-masked submesh is being drawn

        public Vehicle(EntityRendererProvider.Context context) {
            super(context, new VehicleModel());
            this.shadowRadius = 1.6F;
            addRenderLayer(new LampLayers<>(this, on -> glowing = on));
            addRenderLayer(new MarkingLayer<>(this));
            // Emissive layer, drawn only for the wreck.
            addRenderLayer(new AutoGlowingGeoLayer<Strela10Entity>(this) {
                @Override
                public void render(PoseStack poseStack, Strela10Entity animatable, BakedGeoModel bakedModel,
                        RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                        float partialTick, int packedLight, int packedOverlay) {
                    // This layer only draws for a wreck whose texture GlowMasks reports as lit.
                    // Intact vehicles get their light from LampLayers instead.
                    if (!animatable.isWreck() || !GlowMasks.lit(getTextureResource(animatable))) return;
                    // The flag is set only around super.render, so any bone drawn by this layer
                    // goes through LampLayers.renderLit. Clearing it afterwards returns later
                    // bones to normal drawing.
                    glowing = true;
                    super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer,
                            partialTick, packedLight, packedOverlay);
                    glowing = false;
                }
            });
        }

        @Override
        public void render(Strela10Entity entity, float entityYaw, float partialTick, PoseStack poseStack,
                MultiBufferSource bufferSource, int packedLight) {
            bakedTexture = getTextureLocation(entity);
            bakedModel = entity.isWreck() ? "strela10_wreck" : "strela10";
            current = entity;
            this.partialTick = partialTick;
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        }

        @Override
        public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                int packedLight, int packedOverlay, int colour) {
            // While a glow layer is active, every bone is drawn lit here, including the track
            // bones.
            if (glowing) { LampLayers.renderLit(this, poseStack, bone, buffer, packedLight, packedOverlay, colour); return; }
            boolean right = bone.getName().equals("track_r");
            // Track bones are replaced by individual links only on an intact vehicle that
            // TrackLinks.near accepts for this pose. In every other case they fall through to the
            // normal cube drawing.
            if ((right || bone.getName().equals("track_l"))
                    && current != null && !current.isWreck() && TrackLinks.near(poseStack)) {
                float x = right ? TRACK_X : -TRACK_X;
                double run = Mth.lerp(partialTick, right ? current.trackPosRO : current.trackPosLO,
                        right ? current.trackPosR : current.trackPosL) * 16;
                // The belt spans TRACK_HALF on each side of TRACK_X, which is mirrored for the
                // left track. For example, the right belt runs from x = 16.5 to 22.5.
                TrackLinks.draw(poseStack, buffer, TRACK, belt(current, right), x - TRACK_HALF, x + TRACK_HALF,
                        run, packedLight, packedOverlay);
                return;
            }
            // When baked models are available, the bone comes from the wreck or intact baked model
            // chosen in render. Otherwise GeckoLib's cubes are used.
            if (BakedModels.available()) BakedModels.drawBone(this, bakedModel, bone, poseStack, bakedTexture, packedLight);
            else super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        }

        /** The belt path at the wheels' interpolated heights: road wheels, idler, road wheels
         *  in reverse, sprocket. */
        private List<TrackLinks.Wheel> belt(Strela10Entity e, boolean right) {
            float[] now = right ? e.wheelR : e.wheelL, was = right ? e.wheelRO : e.wheelLO;
            int n = Strela10Entity.WHEEL_Z.length;
            double[] y = new double[n];
            // Each wheel's height is WHEEL_Y plus its interpolated travel offset. For example, a
            // travel of 0.5 puts the wheel at 6.75.
            for (int i = 0; i < n; i++) y[i] = WHEEL_Y + Mth.lerp(partialTick, was[i], now[i]);
            List<TrackLinks.Wheel> wheels = new ArrayList<>();
            // For n road wheels the list holds 2n + 2 entries, for example 12 with five wheels.
            // The wheels are listed forward, then the idler, then the wheels in reverse, then the
            // sprocket, so the last entry returns to the start and closes the loop.
            for (int i = 0; i < n; i++) wheels.add(new TrackLinks.Wheel(Strela10Entity.WHEEL_Z[i], y[i], BELT_WHEEL));
            wheels.add(new TrackLinks.Wheel(IDLER_Z, END_Y, BELT_END));
            for (int i = n - 1; i >= 0; i--) wheels.add(new TrackLinks.Wheel(Strela10Entity.WHEEL_Z[i], y[i], BELT_WHEEL));
            wheels.add(new TrackLinks.Wheel(SPROCKET_Z, END_Y, BELT_END));
            return wheels;
        }

        @Override
        protected void applyRotations(Strela10Entity entity, PoseStack poseStack, float ageInTicks,
                float rotationYaw, float partialTick, float nativeScale) {
            // The heave is applied before the rotations. Yaw is applied before pitch and roll, so
            // pitch and roll act about the vehicle's own turned axes.
            poseStack.translate(0.0F, entity.heaveOffset(partialTick), 0.0F);
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
            poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, entity.pitchO, entity.pitch)));
            poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, entity.rollO, entity.roll)));
        }
    }

    static class VehicleModel extends DefaultedEntityGeoModel<Strela10Entity> {
        private static final ResourceLocation WRECK_MODEL = VallaNor.id("geo/entity/strela10_wreck.geo.json");
        private static final ResourceLocation WRECK_TEXTURE = VallaNor.id("textures/entity/strela10_wreck.png");
        /**
         * The hatch's open angle is 100 degrees, converted to radians because GeckoLib bone
         * rotations are in radians.
         */
        private static final float HATCH_OPEN = (float) Math.toRadians(100f);

        VehicleModel() { super(VallaNor.id("strela10")); }

        @Override
        public ResourceLocation getModelResource(Strela10Entity entity) {
            return entity.isWreck() ? WRECK_MODEL : super.getModelResource(entity);
        }

        @Override
        public ResourceLocation getTextureResource(Strela10Entity entity) {
            return entity.isWreck() ? WRECK_TEXTURE : super.getTextureResource(entity);
        }

        @Override
        public void setCustomAnimations(Strela10Entity entity, long instanceId, AnimationState<Strela10Entity> state) {
            super.setCustomAnimations(entity, instanceId, state);

            // The net is shown or hidden before the wreck check below, so this applies to the
            // wreck as well.
            getBone("camo_net").ifPresent(bone -> bone.setHidden(!entity.netShown()));

            // the wreck has no moving parts
            if (entity.isWreck()) return;
            float pt = state.getPartialTick();
            float turret = Mth.rotLerp(pt, entity.turretO, entity.turret);
            float launcher = Mth.lerp(pt, entity.launcherO, entity.launcher);

            // Turret yaw is negated and turned into radians for the bone. Launcher elevation is
            // converted with its sign kept.
            getBone("turret").ifPresent(bone -> bone.setRotY(-turret * Mth.DEG_TO_RAD));
            getBone("launcher").ifPresent(bone -> bone.setRotX(launcher * Mth.DEG_TO_RAD));
            // the driver's hatch stands open while someone drives
            getBone("driver_hatch").ifPresent(bone -> bone.setRotX(entity.driver() != null ? HATCH_OPEN : 0f));

            // road wheels, sprockets and idlers follow each track's travel
            runningGear(entity, pt, "l", entity.trackPosLO, entity.trackPosL, entity.wheelLO, entity.wheelL);
            runningGear(entity, pt, "r", entity.trackPosRO, entity.trackPosR, entity.wheelRO, entity.wheelR);
        }

        private void runningGear(Strela10Entity e, float pt, String side, double runO, double run, float[] travelO, float[] travel) {
            // px is the interpolated track position in model units, 16 per block.
            double px = Mth.lerp(pt, runO, run) * 16;
            for (int i = 0; i < travel.length; i++) {
                float t = Mth.lerp(pt, travelO[i], travel[i]);
                getBone("roadwheel_" + side + (i + 1)).ifPresent(bone -> {
                    // A wheel's rotation is the distance travelled divided by its radius. For
                    // example, px = 10 turns a road wheel by -2 radians. Bone names count from 1
                    // while the travel array starts at 0.
                    bone.setRotX((float) (-px / Vehicle.WHEEL_R));
                    // posY takes the wheel's interpolated travel without the WHEEL_Y base that
                    // belt adds.
                    bone.setPosY(t);
                });
            }
            // The sprocket and the idler share END_R, so they turn at the same rate.
            getBone("sprocket_" + side).ifPresent(bone -> bone.setRotX((float) (-px / Vehicle.END_R)));
            getBone("idler_" + side).ifPresent(bone -> bone.setRotX((float) (-px / Vehicle.END_R)));
        }
    }

    /** The missile in flight. */
    public static class Missile extends GeoEntityRenderer<StrelaMissileEntity> {
        /**
         * Lifts the model by 0.125 blocks before rotating, so the missile pivots about its own
         * axis.
         */
        private static final float AXIS_Y = 0.125f; // 2/16 block

        public Missile(EntityRendererProvider.Context context) {
            super(context, new DefaultedEntityGeoModel<>(VallaNor.id("strela_missile")));
            this.shadowRadius = 0.0F;
        }

        /** Under thermal sight the missile is drawn as a flat, fully lit signature. */
        @Override
        public ResourceLocation getTextureLocation(StrelaMissileEntity entity) {
            // With a thermal signature, this texture swap, the colour override and the full-bright
            // light in render work together to draw a single flat, bright shape.
            return ThermalSight.signature(entity) ? ThermalSight.BLANK : super.getTextureLocation(entity);
        }

        @Override
        public Color getRenderColor(StrelaMissileEntity entity, float partialTick, int packedLight) {
            return ThermalSight.signature(entity) ? new Color(ThermalSight.SIGNATURE) : super.getRenderColor(entity, partialTick, packedLight);
        }

        @Override
        public void render(StrelaMissileEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
                MultiBufferSource bufferSource, int packedLight) {
            super.render(entity, entityYaw, partialTick, poseStack, bufferSource,
                    ThermalSight.signature(entity) ? ThermalSight.FULL_BRIGHT : packedLight);
        }

        @Override
        protected void applyRotations(StrelaMissileEntity entity, PoseStack poseStack, float ageInTicks,
                float rotationYaw, float partialTick, float nativeScale) {
            float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
            float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
            // The wobble is added before the lift and the rotations, so it moves the missile in
            // world-aligned axes. The pitch is negated for the model's X axis.
            Vec3 weave = SmokeTrails.wobble(entity, partialTick);
            poseStack.translate(weave.x, weave.y, weave.z);
            poseStack.translate(0.0F, AXIS_Y, 0.0F);
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        }
    }
}
