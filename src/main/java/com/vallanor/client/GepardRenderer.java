/*
 * A GeckoLib renderer shared by three tracked vehicles, each configured by a Build record of
 * running-gear geometry, track skin and bone names. render saves the texture, model name, entity
 * and partial tick into fields that renderCubesOfBone reads during the same call. For track bones
 * that pass the TrackLinks.near test, renderCubesOfBone draws generated links wrapped around the
 * wheel circles from belt instead of the bone's cubes; other bones go through BakedModels when it
 * is available, or through GeckoLib's default path. The glowing flag is set by the lamp layers and
 * by the wreck glow layer around their own drawing, and it routes cubes to the lit path. The
 * nested Model chooses geo, texture and animation files by Build and wreck state, and each frame
 * it poses the turret, weapons, radar, missile caps and running gear.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.GepardEntity;
import com.vallanor.entity.TunguskaEntity;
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

/** All three vehicles share this renderer, each through one Model plus a Build. */
public class GepardRenderer extends GeoEntityRenderer<GepardEntity> {

    /** Per-vehicle running-gear geometry, track skin and bone names. */
    public record Build(String model,
                        double wheelY, double wheelR,
                        double sprocketZ, double sprocketY, double sprocketR,
                        double idlerZ, double idlerY, double idlerR,
                        double[] rollerZ, double rollerY, double rollerR,
                        double halfThick, float halfWidth,
                        TrackLinks.Skin track,
                        String radarBone, String[] guns, String[] launchers, String dish) {

        /** Single "guns" bone, no launchers and no dish. */
        public Build(String model, double wheelY, double wheelR,
                     double sprocketZ, double sprocketY, double sprocketR,
                     double idlerZ, double idlerY, double idlerR,
                     double[] rollerZ, double rollerY, double rollerR,
                     double halfThick, float halfWidth,
                     TrackLinks.Skin track, String radarBone) {
            // Defaults to a single "guns" bone, empty launchers and a null dish. Model checks for
            // that null before posing a dish.
            this(model, wheelY, wheelR, sprocketZ, sprocketY, sprocketR, idlerZ, idlerY, idlerR,
                    rollerZ, rollerY, rollerR, halfThick, halfWidth, track, radarBone,
                    new String[]{"guns"}, new String[0], null);
        }
    }

    /**
     * Lengths are in model pixels (1/16 block), matching the ×16 applied to track positions. The
     * four return roller Z values are listed from front to rear.
     */
    public static final Build GEPARD = new Build("gepard_new",
            8.0, 5.5, 39.0, 13.0, 5.0, -49.5, 13.5, 4.5,
            new double[]{32, 10, -12, -34}, 16.5, 1.5,
            1.25, 4.5f,
            new TrackLinks.Skin(2.5, 3.0, 1024, 512, 544.0f, 0.0f, 562.0f, 6.0f, 838.0f, 445.0f, 844.0f, 450.0f),
            "radar_spin");

    /**
     * With empty rollerZ, belt routes the return strand back over the road wheels, and runningGear
     * spins no rollers.
     */
    public static final Build SHILKA = new Build("shilka",
            6.1, 5.25, 40.1, 9.8, 3.8, -39.7, 10.0, 3.5,
            new double[0], 0, 0, // no return rollers: the belt returns over the road wheels
            0.55, 3.0f,
            new TrackLinks.Skin(1.1, 3.0, 1024, 512, 690.0f, 0.0f, 702.0f, 6.0f, 144.0f, 448.0f, 150.0f, 450.0f),
            "search_radar");

    /**
     * Two guns with per-side recoil, two launchers, and a track-radar dish that follows half the
     * gun elevation.
     */
    public static final Build TUNGUSKA = new Build("tunguska",
            6.3, 5.4, 53.4, 11.6, 4.8, -50.6, 12.0, 4.4,
            new double[]{33.4, 1.0, -31.4}, 14.9, 1.5,
            0.45, 3.0f,
            new TrackLinks.Skin(0.9, 3.0, 1024, 1024, 544.0f, 0.0f, 556.0f, 6.0f, 83.0f, 578.0f, 89.0f, 580.0f),
            "search_radar",
            new String[]{"gun_l", "gun_r"},
            new String[]{"missiles_l", "missiles_r"}, "track_radar");

    private final Build build;
    /**
     * The fields below are per-frame state written in render and read in renderCubesOfBone. One
     * renderer instance serves every entity of its type, so the values are only valid inside a
     * render call.
     */
    private ResourceLocation bakedTexture;
    private String bakedModel;
    /**
     * Stays null until the first render; renderCubesOfBone checks for that before drawing tracks.
     */
    private GepardEntity current;
    private float partialTick;
    private boolean glowing;

    public GepardRenderer(EntityRendererProvider.Context ctx) {
        this(ctx, GEPARD);
    }

    public GepardRenderer(EntityRendererProvider.Context ctx, Build build) {
        super(ctx, new Model(build));
        this.build = build;
        this.shadowRadius = 2.0f;
        // The lamp layers switch glowing through this callback while they draw.
        addRenderLayer(new LampLayers<>(this, on -> glowing = on));
        addRenderLayer(new MarkingLayer<>(this));
        // Glow mask for wrecks whose texture has one
        addRenderLayer(new AutoGlowingGeoLayer<GepardEntity>(this) {
            @Override
            public void render(PoseStack poseStack, GepardEntity animatable, BakedGeoModel bakedModel,
                               RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                               float partialTick, int packedLight, int packedOverlay) {
                // Draws only for wrecks whose texture has a lit glow mask.
                if (!animatable.isWreck() || !GlowMasks.lit(getTextureResource(animatable))) {
                    return;
                }
                glowing = true; // route bone cubes through the lit path
                super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer,
                        partialTick, packedLight, packedOverlay);
                // Reset so that later layers and the next entity go back to normal cube drawing.
                glowing = false;
            }
        });
    }

    @Override
    public void render(GepardEntity animatable, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // These must be saved before super.render, because GeckoLib calls renderCubesOfBone from
        // inside it.
        bakedTexture = getTextureLocation(animatable);
        bakedModel = Model.name(build, animatable);
        current = animatable;
        this.partialTick = partialTick;
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        if (glowing) {
            LampLayers.renderLit(this, poseStack, bone, buffer, packedLight, packedOverlay, colour);
            return;
        }
        boolean right = bone.getName().equals("track_R");
        // The && binds first, so any bone other than track_R or track_L takes the normal path. A
        // track bone also takes it when there is no current entity, the entity is a wreck, or
        // TrackLinks.near rejects the pose.
        if (!right && !bone.getName().equals("track_L") || current == null || current.isWreck()
                || !TrackLinks.near(poseStack)) {
            if (BakedModels.available()) {
                BakedModels.drawBone(this, bakedModel, bone, poseStack, bakedTexture, packedLight);
            } else {
                super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
            }
            return;
        }
        float x = bone.getPivotX(); // lateral pivot of the track bone
        // Interpolated belt travel converted to model pixels; a track position of 0.5 gives 8.
        double run = Mth.lerp(partialTick,
                right ? current.trackPosRO : current.trackPosLO,
                right ? current.trackPosR : current.trackPosL) * 16;
        // The links span halfWidth on either side of the bone pivot, for example 9 pixels wide on
        // the Gepard.
        TrackLinks.draw(poseStack, buffer, build.track(), belt(current, right),
                x - build.halfWidth(), x + build.halfWidth(), run, packedLight, packedOverlay);
    }

    /** Wheel circles in belt order: road wheels, sprocket, return rollers (or the road wheels again), idler. */
    private List<TrackLinks.Wheel> belt(GepardEntity e, boolean right) {
        // The now and before arrays are read at every index of wheelZ, so they must be at least
        // that long.
        float[] now = right ? e.wheelR : e.wheelL;
        float[] before = right ? e.wheelRO : e.wheelLO;
        double[] z = e.wheelZ();
        // Each radius grows by half the link thickness, so the belt's centreline clears the wheel
        // surface.
        double t = build.halfThick();
        List<TrackLinks.Wheel> wheels = new ArrayList<>();
        for (int i = 0; i < z.length; i++) {
            wheels.add(new TrackLinks.Wheel(z[i],
                    build.wheelY() + Mth.lerp(partialTick, before[i], now[i]), build.wheelR() + t));
        }
        // The sprocket comes after the road wheels; the idler closes the loop last, giving one
        // closed circuit.
        wheels.add(new TrackLinks.Wheel(build.sprocketZ(), build.sprocketY(), build.sprocketR() + t));
        if (build.rollerZ().length > 0) {
            for (double rz : build.rollerZ()) {
                wheels.add(new TrackLinks.Wheel(rz, build.rollerY(), build.rollerR() + t)); // return strand, rearward
            }
        } else {
            // Walking the road wheels in reverse keeps the return strand moving toward the idler.
            // A vehicle with n road wheels gets 2n + 2 circles.
            for (int i = z.length - 1; i >= 0; i--) { // return strand over the road wheels
                wheels.add(new TrackLinks.Wheel(z[i],
                        build.wheelY() + Mth.lerp(partialTick, before[i], now[i]), build.wheelR() + t));
            }
        }
        wheels.add(new TrackLinks.Wheel(build.idlerZ(), build.idlerY(), build.idlerR() + t));
        return wheels;
    }

    @Override
    protected void applyRotations(GepardEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick, float nativeScale) {
        // The heave is applied before any rotation, so it moves the vehicle straight up or down in
        // world space.
        poseStack.translate(0.0f, entity.heaveOffset(partialTick), 0.0f);
        // rotLerp takes the short way across the ±180° wrap, so yaw does not spin the long way
        // round between ticks.
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0f - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        // Pitch and then roll are applied after yaw, so both tilt about the hull's own axes.
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, entity.pitchO, entity.pitch)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, entity.rollO, entity.roll)));
    }

    /** One GeckoLib model serving every vehicle; the Build selects the resources and which bones animate. */
    static class Model extends GeoModel<GepardEntity> {

        private final Build build;
        private final ResourceLocation animations;

        Model(Build build) {
            this.build = build;
            // A single animation file per Build; unlike the model and texture, it is not switched
            // for wrecks.
            this.animations = VallaNor.id("animations/entity/" + build.model() + ".animation.json");
        }

        static String name(Build build, GepardEntity entity) {
            // For example, "shilka" becomes "shilka_wreck".
            return entity.isWreck() ? build.model() + "_wreck" : build.model();
        }

        @Override
        public ResourceLocation getModelResource(GepardEntity entity) {
            return VallaNor.id("geo/entity/" + name(build, entity) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(GepardEntity entity) {
            return VallaNor.id("textures/entity/" + name(build, entity) + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(GepardEntity entity) {
            return animations;
        }

        @Override
        public void setCustomAnimations(GepardEntity entity, long instanceId, AnimationState<GepardEntity> state) {
            super.setCustomAnimations(entity, instanceId, state);
            getBone("camo_net").ifPresent(b -> b.setHidden(!entity.netShown()));

            float pt = state.getPartialTick();
            if (entity.isWreck()) {
                for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
                    if (bone.getName().startsWith("fx_")) {
                        // fx_ bones track their world matrices, so their positions can be read
                        // back after rendering.
                        bone.setTrackingMatrices(true);
                    }
                }
                return; // wrecks skip aiming and running gear
            }

            // laid[0] drives turret yaw and laid[1] drives elevation. Both come from the
            // interpolated sum of hull and turret yaw and the interpolated gun angle.
            float[] laid = entity.laidOnHull(
                    Mth.rotLerp(pt, entity.yRotO, entity.getYRot()) + Mth.rotLerp(pt, entity.turretO, entity.turret),
                    Mth.lerp(pt, entity.gunsO, entity.guns));
            getBone("turret").ifPresent(b -> b.setRotY(-laid[0] * Mth.DEG_TO_RAD));
            for (String gun : build.guns()) {
                // A bone ending in _r or _l takes that side's recoil. The single "guns" bone takes
                // the larger of the two.
                float kick = gun.endsWith("_r") ? entity.recoilRight
                        : gun.endsWith("_l") ? entity.recoilLeft
                        : Math.max(entity.recoilRight, entity.recoilLeft);
                getBone(gun).ifPresent(b -> {
                    b.setRotX(laid[1] * Mth.DEG_TO_RAD);
                    // The bone slides 0.6 units along Z per unit of recoil.
                    b.setPosZ(kick * 0.6f); // recoil slide
                });
            }
            for (String launcher : build.launchers()) { // identical elevation, no recoil
                getBone(launcher).ifPresent(b -> b.setRotX(laid[1] * Mth.DEG_TO_RAD));
            }
            if (build.dish() != null) { // dish follows half the gun elevation
                getBone(build.dish()).ifPresent(b -> b.setRotX(laid[1] * 0.5f * Mth.DEG_TO_RAD));
            }

            if (entity instanceof TunguskaEntity tunguska) {
                // Caps cap_0 to cap_7 are hidden once the matching tube has fired.
                for (int k = 0; k < 8; k++) {
                    boolean gone = tunguska.fired(k);
                    getBone("cap_" + k).ifPresent(b -> b.setHidden(gone));
                }
            }

            // Otherwise the radar bone is left to the animation file.
            if (entity.radarTurnedByCode()) {
                getBone(build.radarBone()).ifPresent(b -> b.setRotY(-Mth.lerp(pt, entity.radarO, entity.radar) * Mth.DEG_TO_RAD));
            }

            runningGear(entity, pt, "R", entity.trackPosRO, entity.trackPosR, entity.wheelRO, entity.wheelR);
            runningGear(entity, pt, "L", entity.trackPosLO, entity.trackPosL, entity.wheelLO, entity.wheelL);
        }

        /** Spins wheels, rollers, sprocket and idler by belt travel over their radius, and applies
         *  the road wheels' suspension travel. */
        private void runningGear(GepardEntity e, float pt, String side, double runO, double run,
                                 float[] travelO, float[] travel) {
            // Belt travel in pixels, shared by every rotating part on one side.
            double px = Mth.lerp(pt, runO, run) * 16;
            for (int i = 0; i < e.wheelZ().length; i++) {
                float t = Mth.lerp(pt, travelO[i], travel[i]);
                getBone("wheel_" + side + (i + 1)).ifPresent(b -> {
                    // Travel over radius gives the rolling angle in radians. For example, 11
                    // pixels on the 5.5 pixel Gepard wheel gives −2 rad. Bone names run from
                    // wheel_R1 upward in wheelZ order.
                    b.setRotX((float) (-px / build.wheelR()));
                    b.setPosY(t);
                });
            }
            // Bone numbering starts at 1. When rollerZ is empty, as on the Shilka, this loop does
            // nothing.
            for (int i = 1; i <= build.rollerZ().length; i++) { // return rollers
                getBone("roller_" + side + i).ifPresent(b -> b.setRotX((float) (-px / build.rollerR())));
            }
            // The sprocket and idler use their own radii, so at the same belt travel they turn
            // faster than the larger road wheels.
            getBone("sprocket_" + side).ifPresent(b -> b.setRotX((float) (-px / build.sprocketR())));
            getBone("idler_" + side).ifPresent(b -> b.setRotX((float) (-px / build.idlerR())));
        }
    }
}
