/*
 * Draws the tracked SAM vehicles through GeckoLib, each renderer built from its own running gear,
 * model name and road wheel positions. Before each frame, render stores the entity, its texture,
 * its model name and the partial tick in fields. renderCubesOfBone reads these fields during the
 * draw, since it is given no entity. Track bones seen up close are replaced by links laid over the
 * belt of wheels built by belt; other bones, and all bones farther away, go through the baked
 * model path when BakedModels is available, and otherwise are drawn the usual way. The glowing
 * flag is shared with the layers. A lamp pass or a wreck's glow pass sets it, so every bone is
 * drawn lit and the mesh layer stays out of that pass. Model poses the bones from the entity state
 * each frame.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.BukEntity;
import com.vallanor.entity.RolandEntity;
import com.vallanor.entity.SamVehicle;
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

/**
 * Draws the SAM vehicles. Up close the tracks are laid link by link over the running gear;
 * otherwise the track bones are drawn like any other.
 *
 * <p>Each vehicle has its own running gear dimensions.
 */
public class SamRenderer extends GeoEntityRenderer<SamVehicle> {

    /**
     * The running gear of one vehicle type, shared by its renderer and its Model. The radii set
     * how far the wheels turn for each unit of track run, and the skin gives the link texture that
     * TrackLinks uses.
     */
    static final HowitzerRenderer.Gear TOR = new HowitzerRenderer.Gear(
            5.7, 4.75, -43.1, 9.0, 4.25, 47.3, 9.0, 4.25,
            new double[] {21.0, -2.2, -25.4}, 10.6, 1.2, 0.6, 4.2f,
            new TrackLinks.Skin(1.2, 3.0, 1024, 1024, 372, 0, 389, 6, 426, 511, 432, 513));
    static final HowitzerRenderer.Gear ROLAND = new HowitzerRenderer.Gear(
            6.7, 5.75, -46.2, 9.6, 4.75, 43.2, 9.8, 4.5,
            new double[] {22.75, -3.15, -28.6}, 11.6, 1.2, 0.6, 3.6f,
            new TrackLinks.Skin(1.2, 3.0, 1024, 512, 454, 0, 468, 6, 135, 444, 141, 446));
    static final HowitzerRenderer.Gear BUK = new HowitzerRenderer.Gear(
            6.0, 5.1, -56.9, 11.4, 4.6, 52.3, 11.3, 4.4,
            new double[] {30.0, 0.0, -30.0}, 14.5, 1.5, 0.45, 3.8f,
            new TrackLinks.Skin(0.9, 3.0, 1024, 1024, 586, 0, 601, 6, 626, 670, 632, 672));
    static final HowitzerRenderer.Gear BUK_M3 = new HowitzerRenderer.Gear(
            6.2, 5.3, -52.9, 12.4, 4.4, 50.3, 10.8, 5.2,
            new double[] {27.2, 0.0, -27.2}, 15.4, 1.4, 0.45, 3.8f,
            new TrackLinks.Skin(0.9, 3.0, 1024, 1024, 910, 0, 925, 6, 846, 764, 852, 766));

    private final HowitzerRenderer.Gear gear;
    /**
     * There is one Z position per road wheel. belt and runningGear index the entity's wheel travel
     * arrays by the same i, so those arrays need at least this many entries.
     */
    private final double[] wheelZ;

    /**
     * These four are set in render before super.render and read while it draws. current stays null
     * until the first frame, so the tracks are drawn as plain bones until then.
     */
    private ResourceLocation bakedTexture;
    private String bakedModel;
    private SamVehicle current;
    private float partialTick;
    /** Set while a lit pass is drawing. */
    private boolean glowing;

    public SamRenderer(EntityRendererProvider.Context context, HowitzerRenderer.Gear gear, String model,
                       double[] wheelZ) {
        // The Model gets the same gear and wheel positions, so the bone poses and the link belt
        // agree.
        super(context, new Model(gear, model, wheelZ));
        this.gear = gear;
        this.wheelZ = wheelZ;
        this.shadowRadius = 2f;
        // The lamp layers switch glowing on and off around their own lit pass through this
        // callback.
        addRenderLayer(new LampLayers<>(this, on -> glowing = on));
        addRenderLayer(new MarkingLayer<>(this));
        addRenderLayer(new MeshLayer<>(this, model) {
            /** Skipped on a wreck and during a lit pass. */
            @Override
            public void renderForBone(PoseStack poseStack, SamVehicle animatable, GeoBone bone,
                                       RenderType renderType,
                                       MultiBufferSource bufferSource,
                                       VertexConsumer buffer,
                                       float partialTick, int packedLight, int packedOverlay) {
                // Skipping the mesh during a lit pass keeps it from being drawn a second time,
                // lit.
                if (animatable.isWreck() || glowing) return;
                super.renderForBone(poseStack, animatable, bone, renderType, bufferSource, buffer,
                        partialTick, packedLight, packedOverlay);
            }
        });
        // A wreck's fires are drawn lit through its glow mask.
        addRenderLayer(new AutoGlowingGeoLayer<>(this) {
            @Override
            public void render(PoseStack poseStack, SamVehicle animatable,
                               BakedGeoModel bakedModel,
                               RenderType renderType,
                               MultiBufferSource bufferSource,
                               VertexConsumer buffer,
                               float partialTick, int packedLight, int packedOverlay) {
                // Only a wreck gets this pass.
                if (!animatable.isWreck()) return;
                // Only textures that have a glow mask.
                if (!GlowMasks.lit(getTextureResource(animatable))) return;
                // The flag is set only for the duration of this pass, so renderCubesOfBone draws
                // every bone lit and the mesh layer skips.
                glowing = true;
                super.render(poseStack, animatable, bakedModel, renderType, bufferSource, buffer,
                        partialTick, packedLight, packedOverlay);
                glowing = false;
            }
        });
    }

    @Override
    public void render(SamVehicle entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // These are captured here because renderCubesOfBone is given no entity.
        bakedTexture = getTextureLocation(entity);
        // A wreck's name gets the _wreck suffix, so its baked geometry is looked up under that
        // name.
        bakedModel = ((Model) getGeoModel()).name(entity);
        current = entity;
        this.partialTick = partialTick;
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                   int packedLight, int packedOverlay, int colour) {
        // A lit pass draws every bone lit.
        if (glowing) { LampLayers.renderLit(this, poseStack, bone, buffer, packedLight, packedOverlay, colour); return; }
        boolean right = bone.getName().equals("track_R");
        // Anything that is not a track bone, or that belongs to a wreck or is far away, falls back
        // to normal bone drawing.
        if (!(right || bone.getName().equals("track_L")) || current == null || current.isWreck()
                || !TrackLinks.near(poseStack)) {
            if (BakedModels.available()) BakedModels.drawBone(this, bakedModel, bone, poseStack, bakedTexture, packedLight);
            else super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
            return;
        }
        // The bone's pivot X is the centre line of the track. The links span from x minus
        // halfWidth to x plus halfWidth.
        float x = bone.getPivotX();
        // The track position is interpolated between ticks and scaled by 16 to convert blocks to
        // model pixels. For example, 0.25 blocks of travel gives a run of 4.
        double run = Mth.lerp(partialTick,
                right ? current.trackPosRO : current.trackPosLO,
                right ? current.trackPosR : current.trackPosL) * 16.0;
        TrackLinks.draw(poseStack, buffer, gear.skin(), belt(current, right),
                x - gear.halfWidth(), x + gear.halfWidth(), run, packedLight, packedOverlay);
    }

    /** The wheels the track runs over: the road wheels with their travel, then the rear, the rollers and the front. */
    private List<TrackLinks.Wheel> belt(SamVehicle e, boolean right) {
        // These are the suspension travel values for this tick and the previous one, interpolated
        // by partialTick.
        float[] now = right ? e.wheelR : e.wheelL;
        float[] before = right ? e.wheelRO : e.wheelLO;
        List<TrackLinks.Wheel> wheels = new ArrayList<>();
        for (int i = 0; i < wheelZ.length; i++) {
            // Each radius is enlarged by half the link thickness, so the links lie on the wheel's
            // surface rather than through it. For example, a wheel radius of 4.25 plus a half
            // thickness of 0.6 gives 4.85.
            wheels.add(new TrackLinks.Wheel(wheelZ[i],
                    gear.wheelY() + Mth.lerp(partialTick, before[i], now[i]),
                    gear.wheelR() + gear.halfThick()));
        }
        // After the road wheels come the rear wheel, the rollers and the front wheel, in that
        // order, to set the path of the belt.
        wheels.add(new TrackLinks.Wheel(gear.rearZ(), gear.rearY(), gear.rearR() + gear.halfThick()));
        for (double rz : gear.rollerZ())
            wheels.add(new TrackLinks.Wheel(rz, gear.rollerY(), gear.rollerR() + gear.halfThick()));
        wheels.add(new TrackLinks.Wheel(gear.frontZ(), gear.frontY(), gear.frontR() + gear.halfThick()));
        return wheels;
    }

    @Override
    protected void applyRotations(SamVehicle entity, PoseStack poseStack, float ageInTicks,
                                   float rotationYaw, float partialTick, float nativeScale) {
        // Heave is applied before any rotation, so it moves the body straight up or down.
        float heave = entity.heaveOffset(partialTick);
        poseStack.translate(0f, heave, 0f);
        // rotLerp takes the short way across the wrap at plus or minus 180 degrees. The 180 offset
        // turns the model to face the entity's heading.
        float yaw = 180f - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        // Pitch and then roll are applied after yaw, so they tilt the body about its own axes.
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, entity.pitchO, entity.pitch)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, entity.rollO, entity.roll)));
    }

    /** Resources by model name, with a wreck's own, and the turret, launchers, missiles and running gear posed from the entity. */
    static class Model extends GeoModel<SamVehicle> {
        private final HowitzerRenderer.Gear gear;
        private final String model;
        private final double[] wheelZ;

        Model(HowitzerRenderer.Gear gear, String model, double[] wheelZ) {
            this.gear = gear;
            this.model = model;
            this.wheelZ = wheelZ;
        }

        /** A wreck has its own geometry and texture. */
        String name(SamVehicle entity) { return entity.isWreck() ? model + "_wreck" : model; }

        @Override
        public ResourceLocation getModelResource(SamVehicle entity) {
            return VallaNor.id("geo/entity/" + name(entity) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(SamVehicle entity) {
            return VallaNor.id("textures/entity/" + name(entity) + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(SamVehicle entity) { return VallaNor.id("animations/entity/" + model + ".animation.json"); }

        @Override
        public void setCustomAnimations(SamVehicle entity, long instanceId,
                                         AnimationState<SamVehicle> state) {
            super.setCustomAnimations(entity, instanceId, state);

            // The camo net is shown or hidden before the wreck check, so a wreck follows it too.
            getBone("camo_net").ifPresent(b -> b.setHidden(!entity.netShown()));
            float pt = state.getPartialTick();
            // A wreck is not posed; only its fx_ bones have their positions tracked.
            if (entity.isWreck()) {
                // Tracking matrices let the world positions of the fx_ bones be read after
                // rendering.
                for (GeoBone b : getAnimationProcessor().getRegisteredBones())
                    if (b.getName().startsWith("fx_")) b.setTrackingMatrices(true);
                return;
            }
            // Minecraft yaw turns clockwise when seen from above, GeckoLib's angles by the right hand rule, so they leave with opposite signs.
            getBone("turret").ifPresent(b -> b.setRotY(-entity.turretShown(pt) * Mth.DEG_TO_RAD));
            // This uses the same sign flip as the turret.
            getBone("search_radar").ifPresent(b -> b.setRotY(-entity.radarShown(pt) * Mth.DEG_TO_RAD));
            int ammo = entity.ammo();
            if (entity instanceof BukEntity buk && buk.launcherUp()) {
                float e = Mth.lerp(pt, buk.launcherO, buk.launcher) * Mth.DEG_TO_RAD;
                getBone("launcher").ifPresent(b -> b.setRotX(e));
            }
            if (entity instanceof RolandEntity roland) {
                if (roland.armsUp()) {
                    float e = Mth.lerp(pt, roland.launcherO, roland.launcher) * Mth.DEG_TO_RAD;
                    getBone("launcher_l").ifPresent((b) -> b.setRotX(e));
                    getBone("launcher_r").ifPresent((b) -> b.setRotX(e));
                }
                // One missile in each container.
                loaded("missile_l", ammo >= 1);
                // With ammo 1, missile_l is shown and missile_r is hidden. The caps then follow:
                // the left cap is hidden and the right cap is shown.
                loaded("missile_r", ammo >= 2);
                // A container's cap is hidden while its missile is in.
                getBone("container_l_cap").ifPresent((b) -> b.setHidden(ammo < 1));
                getBone("container_r_cap").ifPresent((b) -> b.setHidden(ammo < 2));
            } else {
                // The bones are missile_0 up to tubes minus 1, and each is shown while k is less
                // than ammo. For example, ammo 2 of 4 shows missile_0 and missile_1.
                for (int k = 0; k < entity.tubes(); k++) loaded("missile_" + k, k < ammo);
            }

            runningGear(entity, pt, "R", entity.trackPosRO, entity.trackPosR, entity.wheelRO, entity.wheelR);
            runningGear(entity, pt, "L", entity.trackPosLO, entity.trackPosL, entity.wheelLO, entity.wheelL);
        }

        private void loaded(String bone, boolean in) {
            getBone(bone).ifPresent(b -> {
                b.setHidden(!in);
                // A loaded missile is put back at rest in case an animation moved it.
                if (in) { b.setScaleX(1f); b.setScaleY(1f); b.setScaleZ(1f); b.setPosX(0f); b.setPosY(0f); b.setPosZ(0f); }
            });
        }

        private void runningGear(SamVehicle e, float pt, String side,
                                  double runO, double run, float[] travelO, float[] travel) {
            // This is the distance the track has run, in model pixels, and it drives every wheel's
            // turn.
            double px = Mth.lerp(pt, runO, run) * 16.0;
            for (int i = 0; i < wheelZ.length; i++) {
                float t = Mth.lerp(pt, travelO[i], travel[i]);
                // Road wheels turn with the track and ride their suspension travel.
                getBone("wheel_" + side + (i + 1)).ifPresent(b -> {
                    // The angle is the arc length divided by the radius, so a wheel rolls without
                    // slipping. For example, a run of 8 over a radius of 4 turns it by minus 2
                    // radians.
                    b.setRotX((float) (-px / gear.wheelR()));
                    b.setPosY(t);
                });
            }
            // The roller count comes from the gear, and the roller bones are also numbered from 1.
            for (int i = 1; i <= gear.rollerZ().length; i++) {
                int roller = i;
                getBone("roller_" + side + roller).ifPresent(b ->
                        b.setRotX((float) (-px / gear.rollerR())));
            }
            // The sprocket and idler each look up which end of the gear they sit at to find their
            // own radius.
            getBone("sprocket_" + side).ifPresent(b -> b.setRotX((float) (-px / endR(b))));
            getBone("idler_" + side).ifPresent(b -> b.setRotX((float) (-px / endR(b))));
        }

        /** An end wheel's own radius, read off where its bone sits: front or rear. */
        private double endR(GeoBone b) {
            // The bone takes the radius of whichever end Z its pivot is nearer to. A tie goes to
            // the rear.
            return Math.abs(b.getPivotZ() - gear.frontZ()) < Math.abs(b.getPivotZ() - gear.rearZ())
                    ? gear.frontR() : gear.rearR();
        }
    }
}
