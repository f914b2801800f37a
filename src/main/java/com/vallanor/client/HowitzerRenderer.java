/*
 * Draws a howitzer through GeckoLib, using the intact or the wrecked model and texture depending
 * on the gun's wreck state, and poses its turret, gun and running gear each frame. render() copies
 * the entity, partial tick, texture and model name into fields before handing off to the
 * superclass, and renderCubesOfBone() reads them bone by bone, so those fields only hold meaning
 * during one render call. A glowing flag, set by the lamp and emissive layers, sends every bone to
 * the lit lamp drawing instead. A Gear record supplies the wheel sizes that both the bone
 * rotations in Model and the belt outline in belt() use. Shell draws projectiles, turned to face
 * their yaw and pitch.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.HowitzerEntity;
import com.vallanor.entity.ShellEntity;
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
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renders a {@link HowitzerEntity}. The per-vehicle running gear
 * dimensions are carried in the {@link Gear} record.
 */
@SuppressWarnings("deprecation")
public class HowitzerRenderer extends GeoEntityRenderer<HowitzerEntity> {

    /**
     * Every number a vehicle's running gear is made of, in model units.
     */
    record Gear(double wheelY, double wheelR, double frontZ, double frontY,
                double frontR, double rearZ, double rearY, double rearR,
                double[] rollerZ, double rollerY, double rollerR,
                double halfThick, float halfWidth,
                TrackLinks.Skin skin) {
    }

    // ------------------------------------------------------------------
    // the three guns' running gear
    // ------------------------------------------------------------------

    static final Gear AKATSIYA = new Gear(
            7, 5.75,        // road-wheel height, radius
            -52, 12.80, 5.25, // front drive wheel: z, y, radius
            51, 11, 5.25,   // idler: z, y, radius
            new double[] {32, 16, -15, -31}, 15.40, 1.6, // top rollers
            0.8, 3.85f,     // half-thickness, half-width
            new TrackLinks.Skin(1.6, 3, 1024, 1024,
                    560, 0, 575, 6, 5, 548, 11, 551));
    /**
     * The M109 has an empty roller array and zero roller height and radius. With no rollers,
     * belt() returns the top run over the road wheels, and the roller loop in runningGear() runs
     * zero times, so the zero roller radius is never divided by.
     */
    static final Gear M109 = new Gear(
            6.50, 5.00,
            -42.60, 9.80, 3.75,
            41.80, 8.40, 3.90,
            new double[0], 0, 0, 0.8, 3.05f,
            new TrackLinks.Skin(1.6, 3, 1024, 512,
                    380, 0, 392, 6, 84, 444, 90, 447));
    static final Gear PZH2000 = new Gear(
            6.65, 6.00,
            -55.90, 13.50, 5.35,
            50.00, 14.05, 5.15,
            new double[] {29, 16.5, -11.5, -36}, 16.80, 1.0,
            0.4, 4.70f,
            new TrackLinks.Skin(0.8, 3, 1024, 1024,
                    246, 0, 265, 6, 477, 743, 483, 745));
    /**
     * Only used for track links. Model keeps its own reference to the same Gear for the wheel
     * rotations.
     */
    private final Gear gear;

    // Per-frame state captured in render() for use by renderCubesOfBone().
    private ResourceLocation bakedTexture;
    /**
     * Name with the "_wreck" suffix when wrecked, passed to BakedModels.drawBone as the model key.
     */
    private String bakedModel;
    /**
     * Null until the first render() call, which is why the track branch in renderCubesOfBone
     * checks it.
     */
    private HowitzerEntity current;
    private float partialTick;
    /**
     * True only while a lamp or emissive pass is drawing. Both switch it on around their draw and
     * off again, so normal passes draw cubes.
     */
    private boolean glowing;

    public HowitzerRenderer(EntityRendererProvider.Context context, Gear gear) {
        super(context, new Model(gear));
        this.gear = gear;
        // Shadow radius in blocks.
        this.shadowRadius = 2.0F;

        // The callback lets LampLayers switch the glowing flag that renderCubesOfBone checks.
        addRenderLayer(new LampLayers<>(this, on -> this.glowing = on));
        addRenderLayer(new MarkingLayer<>(this));
        // The emissive pass is only drawn once the gun is a wreck and its
        // texture has a lit glow mask.
        addRenderLayer(new AutoGlowingGeoLayer<>(this) {
            @Override
            public void render(PoseStack poseStack, HowitzerEntity animatable, BakedGeoModel bakedModel,
                               RenderType renderType,
                               MultiBufferSource bufferSource, VertexConsumer buffer,
                               float partialTick, int packedLight, int packedOverlay) {
                // Intact guns, and textures whose glow mask is not lit, get no emissive pass at
                // all.
                if (!animatable.isWreck()
                        || !GlowMasks.lit(getTextureResource(animatable))) return;
                HowitzerRenderer.this.glowing = true;
                super.render(poseStack, animatable, bakedModel, renderType,
                        bufferSource, buffer, partialTick, packedLight, packedOverlay);
                HowitzerRenderer.this.glowing = false;
            }
        });
    }

    @Override
    public void render(HowitzerEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Captured before super.render because renderCubesOfBone receives only the pose, bone and
        // buffer, not the entity.
        this.bakedTexture = getTextureLocation(entity);
        this.bakedModel = Model.name(entity);
        this.current = entity;
        this.partialTick = partialTick;
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        if (glowing) {
            LampLayers.renderLit(this, poseStack, bone, buffer, packedLight, packedOverlay, colour);
            return;
        }
        // Track bones of an intact gun close to the camera are laid link by
        // link instead of drawn as cubes.
        final boolean right = bone.getName().equals("track_R");
        final boolean left = bone.getName().equals("track_L");
        // Only the two track bones qualify, and only while the gun is intact and TrackLinks.near
        // accepts the current pose. Wrecked tracks fall through to the ordinary drawing.
        if ((right || left) && current != null && !current.isWreck()
                && TrackLinks.near(poseStack)) {
            float x = bone.getPivotX();
            // Interpolated track travel in blocks, times 16 to get model pixels: a travel of 0.5
            // becomes a run of 8.
            double run = Mth.lerp(partialTick,
                    right ? current.trackPosRO : current.trackPosLO,
                    right ? current.trackPosR  : current.trackPosL) * 16;
            // The belt spans the bone pivot plus or minus halfWidth. For AKATSIYA, with a pivot x
            // of 20, it runs from 16.15 to 23.85.
            TrackLinks.draw(poseStack, buffer, gear.skin(),
                    belt(current, right), x - gear.halfWidth(), x + gear.halfWidth(), run,
                    packedLight, packedOverlay);
            return;
        }
        // Everything else: the baked model when available, otherwise the
        // regular cube renderer.
        if (BakedModels.available()) {
            BakedModels.drawBone(this, bakedModel, bone, poseStack, bakedTexture, packedLight);
            return;
        }
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    /**
     * Lists the wheels in the order the belt wraps them: the road wheels in wheelZ order, the rear
     * idler, the top rollers or the road wheels in reverse, then the front wheel, closing the
     * loop. Each radius is enlarged by halfThick so the belt's centre line passes outside the
     * wheel rim. For AKATSIYA a road wheel of 5.75 becomes 6.55. Road-wheel height is wheelY plus
     * the interpolated suspension travel.
     */
    private List<TrackLinks.Wheel> belt(HowitzerEntity e, boolean right) {
        List<TrackLinks.Wheel> wheels = new java.util.ArrayList<>();
        float[] now = right ? e.wheelR : e.wheelL;
        float[] before = right ? e.wheelRO : e.wheelLO;
        // wheelZ's length indexes the per-wheel travel arrays, so those arrays need at least as
        // many entries.
        double[] z = e.gun.wheelZ;
        for (int i = 0; i < z.length; i++) {
            wheels.add(new TrackLinks.Wheel(z[i],
                    gear.wheelY() + Mth.lerp(partialTick, before[i], now[i]),
                    gear.wheelR() + gear.halfThick()));
        }
        wheels.add(new TrackLinks.Wheel(
                gear.rearZ(), gear.rearY(), gear.rearR() + gear.halfThick()));
        if (gear.rollerZ().length > 0) {
            for (double rz : gear.rollerZ())
                wheels.add(new TrackLinks.Wheel(
                        rz, gear.rollerY(), gear.rollerR() + gear.halfThick()));
        } else {
            // the M109 carries the belt on its road wheels
            for (int i = z.length - 1; i >= 0; i--)
                wheels.add(new TrackLinks.Wheel(z[i],
                        gear.wheelY() + Mth.lerp(partialTick, before[i], now[i]),
                        gear.wheelR() + gear.halfThick()));
        }
        wheels.add(new TrackLinks.Wheel(
                gear.frontZ(), gear.frontY(), gear.frontR() + gear.halfThick()));
        return wheels;
    }

    /**
     * The heave is translated before any rotation, so it moves the hull straight up in the
     * entity's frame rather than along the tilted hull. Yaw uses rotLerp so a step from 179 to
     * -179 turns through 2 degrees, not 358. Pitch and roll are lerped plainly. "180 -" turns the
     * model to face the entity's heading.
     */
    @Override
    protected void applyRotations(HowitzerEntity entity, PoseStack poseStack, float ageInTicks,
                                  float rotationYaw, float partialTick, float nativeScale) {
        // heave, then hull yaw, pitch and roll
        poseStack.translate(0, entity.heaveOffset(partialTick), 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(
                180 - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        poseStack.mulPose(Axis.XP.rotationDegrees(
                Mth.lerp(partialTick, entity.pitchO, entity.pitch)));
        poseStack.mulPose(Axis.ZP.rotationDegrees(
                Mth.lerp(partialTick, entity.rollO, entity.roll)));
    }

    // ==================================================================
    // model — swaps the body and textures, shares the articulation
    // ==================================================================

    static class Model extends GeoModel<HowitzerEntity> {
        /**
         * The same Gear the renderer holds, needed here for the wheel radii.
         */
        private final Gear gear;

        Model(Gear gear) {
            this.gear = gear;
        }

        /** Which of the two builds a gun is in: whole, or shot apart. */
        static String name(HowitzerEntity entity) {
            // For a gun.model of "m109", the wreck resolves to "m109_wreck" for both the geo and
            // the texture paths.
            return entity.isWreck() ? entity.gun.model + "_wreck" : entity.gun.model;
        }

        @Override public ResourceLocation getModelResource(HowitzerEntity animatable) {
            return VallaNor.id("geo/entity/" + name(animatable) + ".geo.json");
        }

        @Override public ResourceLocation getTextureResource(HowitzerEntity animatable) {
            return VallaNor.id("textures/entity/" + name(animatable) + ".png");
        }

        @Override public ResourceLocation getAnimationResource(HowitzerEntity animatable) {
            // wrecks share the intact gun's animation file
            return VallaNor.id("animations/entity/" + animatable.gun.model + ".animation.json");
        }

        @Override
        public void setCustomAnimations(HowitzerEntity animatable, long instanceId,
                                        AnimationState<HowitzerEntity> animationState) {
            // The superclass runs first, so the manual rotations below overwrite whatever it set
            // on the same bones.
            super.setCustomAnimations(animatable, instanceId, animationState);

            // Not every model has a camouflage net.
            getBone("camo_net").ifPresent(b -> b.setHidden(!animatable.netShown()));

            float pt = animationState.getPartialTick();

            // A wreck takes no pose; its fx_ bones keep tracking matrices.
            if (animatable.isWreck()) {
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones())
                    if (bone.getName().startsWith("fx_")) bone.setTrackingMatrices(true);
                return;
            }

            // World bearing is hull yaw plus turret traverse. laidOnHull turns it and the gun
            // elevation into a yaw and pitch relative to the tilted hull, returned as laid[0] and
            // laid[1].
            if (animatable.stance() == HowitzerEntity.Stance.DEPLOYED) {
                // deployed: the lay is converted into the hull's own frame
                float bearing = Mth.rotLerp(pt, animatable.yRotO, animatable.getYRot())
                        + Mth.rotLerp(pt, animatable.turretO, animatable.turret);
                float gun = Mth.lerp(pt, animatable.gunO, animatable.gunShown);
                float[] laid = animatable.laidOnHull(bearing, gun);
                // Degrees become radians, and yaw is negated: a laid yaw of 90 gives a bone
                // rotation of about -1.571.
                getBone("turret").ifPresent(b -> b.setRotY(-laid[0] * Mth.DEG_TO_RAD));
                getBone("gun").ifPresent(b -> b.setRotX(laid[1] * Mth.DEG_TO_RAD));
            } else {
                // otherwise only the turret traverses
                float yaw = Mth.rotLerp(pt, animatable.turretO, animatable.turret);
                getBone("turret").ifPresent(b -> b.setRotY(-yaw * Mth.DEG_TO_RAD));
            }

            // Each side is posed from its own previous and current track and suspension values.
            runningGear(animatable, pt, "R", animatable.trackPosRO, animatable.trackPosR,
                    animatable.wheelRO, animatable.wheelR);
            runningGear(animatable, pt, "L", animatable.trackPosLO, animatable.trackPosL,
                    animatable.wheelLO, animatable.wheelL);
        }

        private void runningGear(HowitzerEntity e, float pt, String side,
                                 double runO, double run, float[] travelO, float[] travel) {
            double px = Mth.lerp(pt, runO, run) * 16; // travelled, in pixels
            for (int i = 0; i < e.gun.wheelZ.length; i++) {
                // Bones are numbered from 1, so index 0 poses wheel_R1 or wheel_L1.
                float t = Mth.lerp(pt, travelO[i], travel[i]);
                getBone("wheel_" + side + (i + 1)).ifPresent(b -> {
                    // Run divided by radius is the rolled angle in radians. 8 pixels over the M109
                    // road wheel radius of 5.0 gives -1.6, and a smaller wheel turns further for
                    // the same run.
                    b.setRotX((float) (-px / gear.wheelR()));
                    // suspension travel
                    b.setPosY(t);
                });
            }

            // Rollers are also numbered from 1. With the M109's empty roller array this loop does
            // nothing.
            for (int i = 1; i <= gear.rollerZ().length; i++)
                getBone("roller_" + side + i).ifPresent(b -> b.setRotX((float) (-px / gear.rollerR())));

            // The sprocket turns with the front radius and the idler with the rear radius,
            // matching the wheels belt() places at frontZ and rearZ.
            getBone("sprocket_" + side).ifPresent(b -> b.setRotX((float) (-px / gear.frontR())));
            getBone("idler_" + side).ifPresent(b -> b.setRotX((float) (-px / gear.rearR())));
        }
    }

    // ==================================================================
    // shells
    // ==================================================================

    static class Shell extends GeoEntityRenderer<ShellEntity> {
        /**
         * DefaultedEntityGeoModel derives the geo, texture and animation paths from the single id
         * built from the model string. Shells cast no shadow.
         */
        Shell(EntityRendererProvider.Context context, String model) {
            super(context, new DefaultedEntityGeoModel<>(
                    VallaNor.id(model)));
            this.shadowRadius = 0.0F;
        }

        @Override
        protected void applyRotations(ShellEntity entity, PoseStack poseStack, float ageInTicks,
                                      float rotationYaw, float partialTick, float nativeScale) {
            // Yaw is lerped with wrap-around and pitch plainly. Yaw is applied first, then the
            // negated pitch about X, so the shell noses up or down along its heading.
            float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
            float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
            poseStack.mulPose(Axis.YP.rotationDegrees(180 - yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        }

    }

}
