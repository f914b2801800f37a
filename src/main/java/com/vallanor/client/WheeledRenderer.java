/*
 * Draws wheeled vehicles with GeckoLib, moving the whole body and posing the named axle, wheel and
 * steering bones each frame. Model supplies geometry and texture paths from the entity's name and
 * sets bone positions and rotations from the entity's interpolated suspension and steering values,
 * using a Rig to find the bones. The renderer records the model name and texture before each
 * render so renderCubesOfBone can draw baked bones. The shared glowing flag is switched on by the
 * wreck glow and lamp layers while they draw, which sends bones to the lit path instead.
 * applyRotations stacks heave, yaw, pitch and roll onto the pose.
 */
package com.vallanor.client;

import com.vallanor.VallaNor;
import com.vallanor.entity.RadarTruckEntity;
import com.vallanor.entity.WheeledVehicle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renders a {@link WheeledVehicle}: the whole-body heave, pitch and roll
 * plus per-frame axle, wheel and steering animation of the rig each model
 * names.
 */
public class WheeledRenderer<T extends WheeledVehicle & GeoEntity> extends GeoEntityRenderer<T> {

    /** Wheel/axle/steer bone names of one body. */
    public record Rig(String[] axles, String[] wheelsLeft, String[] wheelsRight,
                      String[] steerLeft, String[] steerRight) {

        /**
         * Three axles with front, middle and rear bones; steer bones are named for the first axle
         * only.
         */
        public static final Rig KAMAZ = new Rig(
                new String[]{"axle_f", "axle_m", "axle_r"},
                new String[]{"wheel_fl", "wheel_ml", "wheel_rl"},
                new String[]{"wheel_fr", "wheel_mr", "wheel_rr"},
                new String[]{"steer_fl", "", ""},
                new String[]{"steer_fr", "", ""});

        /**
         * Two-axle body, with steer bones named for the front axle only.
         */
        public static final Rig CAR = new Rig(
                new String[]{"axle_f", "axle_r"},
                new String[]{"wheel_fl", "wheel_rl"},
                new String[]{"wheel_fr", "wheel_rr"},
                new String[]{"steer_fl", ""},
                new String[]{"steer_fr", ""});

        /** {@code axle_1}, {@code wheel_1l}, {@code wheel_1r}, {@code steer_1l}… */
        public static Rig numbered(int axles) {
            // All five arrays share one length, so index i names the bones of the same axle;
            // numbered(2) yields axle_1, axle_2, wheel_1l, wheel_2l and so on, and numbered(0)
            // yields empty arrays.
            String[] ax = new String[axles], wl = new String[axles], wr = new String[axles],
                    sl = new String[axles], sr = new String[axles];
            for (int i = 0; i < axles; i++) {
                ax[i] = "axle_" + (i + 1);
                wl[i] = "wheel_" + (i + 1) + "l";
                wr[i] = "wheel_" + (i + 1) + "r";
                sl[i] = "steer_" + (i + 1) + "l";
                sr[i] = "steer_" + (i + 1) + "r";
            }
            return new Rig(ax, wl, wr, sl, sr);
        }
    }

    /**
     * Geo model for a family of wheeled bodies. Geometry and texture follow
     * the entity's name (with a {@code _wreck} suffix for wrecks); the
     * animation file is shared by the family.
     */
    public static class Model<T extends WheeledVehicle & GeoEntity> extends GeoModel<T> {

        /** Bones hidden on every body: the windshield wipers. */
        private static final String[] WIPERS = {"wiper_l", "wiper_r", "wiper_tilt_l", "wiper_tilt_r"};

        private final Function<T, String> name;
        private final ResourceLocation animations;
        private final Rig rig;

        public Model(Function<T, String> name, String animationsFile, Rig rig) {
            this.name = name;
            this.animations = VallaNor.id("animations/entity/" + animationsFile + ".animation.json");
            this.rig = rig;
        }

        /**
         * Both resource paths go through this, so a wreck named truck loads
         * geo/entity/truck_wreck.geo.json and textures/entity/truck_wreck.png.
         */
        public String name(T entity) {
            return entity.isWreck() ? name.apply(entity) + "_wreck" : name.apply(entity);
        }

        @Override
        public ResourceLocation getModelResource(T entity) {
            return VallaNor.id("geo/entity/" + name(entity) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(T entity) {
            return VallaNor.id("textures/entity/" + name(entity) + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(T entity) {
            return animations;
        }

        @Override
        public void setCustomAnimations(T entity, long instanceId, AnimationState<T> state) {
            super.setCustomAnimations(entity, instanceId, state);
            // The camouflage net follows the entity's flag.
            getBone("camo_net").ifPresent(b -> b.setHidden(!entity.netShown()));
            for (String wiper : WIPERS)
                getBone(wiper).ifPresent(b -> b.setHidden(true));

            // Returning here also skips the steering wheel and antenna, so a wreck keeps whatever
            // pose its animation gives those bones.
            if (entity.isWreck()) {
                // Wrecks skip the running gear; their fx_ bones keep tracking matrices.
                for (GeoBone bone : getAnimationProcessor().getRegisteredBones())
                    if (bone.getName().startsWith("fx_"))
                        bone.setTrackingMatrices(true);
                return;
            }

            // Every value below is interpolated between the previous and current tick by the
            // partial tick, so motion stays smooth between ticks.
            float pt = state.getPartialTick();
            var axles = entity.axles;
            // Wheels turn with the distance rolled.
            float spin = (float) (-Mth.lerp(pt, entity.rolledO, entity.rolled) / axles.wheelRadius());
            // Shown steer scaled by the lock, in radians.
            float steer = Mth.lerp(pt, entity.steerShownO, entity.steerShown)
                    * axles.lock() * Mth.DEG_TO_RAD;

            // The loop stops at the shorter of the rig's axle list and the entity's axle list, so
            // a rig with extra bones or an entity with extra axles does not index past either end.
            for (int i = 0; i < rig.axles().length && i < axles.forward().length; i++) {
                float travel = Mth.lerp(pt, entity.axleTravelO[i], entity.axleTravel[i]);
                float tilt = Mth.lerp(pt, entity.axleTiltO[i], entity.axleTilt[i]);
                getBone(rig.axles()[i]).ifPresent(b -> {
                    b.setPosY(travel);
                    b.setRotZ(-tilt);
                });
                getBone(rig.wheelsLeft()[i]).ifPresent(b -> b.setRotX(spin));
                getBone(rig.wheelsRight()[i]).ifPresent(b -> b.setRotX(spin));

                float angle = (float) (steer * axles.steer()[i]);
                // An axle whose steer factor and angle are both zero leaves its steer bones
                // untouched, so their animated rotation stays.
                if (angle != 0f || axles.steer()[i] != 0f) {
                    getBone(rig.steerLeft()[i]).ifPresent(b -> b.setRotY(angle));
                    getBone(rig.steerRight()[i]).ifPresent(b -> b.setRotY(angle));
                }
            }

            // The steering wheel turns eight times the road-wheel steer angle.
            getBone("steering_wheel").ifPresent(b -> b.setRotY(steer * 8f));
            if (entity instanceof RadarTruckEntity radar) {
                // The antenna yaw comes in degrees and is converted to radians for the bone.
                float yaw = radar.antennaYaw(pt) * Mth.DEG_TO_RAD;
                getBone("antenna_mount").ifPresent(b -> b.setRotY(yaw));
            }
        }
    }

    /** Glow layer for wrecks whose texture has a lit glow mask. */
    private static class WreckGlow<T extends WheeledVehicle & GeoEntity> extends AutoGlowingGeoLayer<T> {
        private final WheeledRenderer<T> renderer;

        WreckGlow(WheeledRenderer<T> renderer) {
            super(renderer);
            this.renderer = renderer;
        }

        @Override
        public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                           int packedLight, int packedOverlay) {
            // Only wrecks whose texture has a lit glow mask draw this layer; anything else returns
            // before touching the shared flag.
            if (!animatable.isWreck() || !GlowMasks.lit(getTextureResource(animatable)))
                return;
            // Raising the flag around the parent render makes renderCubesOfBone use the lit path
            // for this pass, and lowering it afterwards returns the next passes to normal drawing.
            renderer.glowing = true;
            super.render(poseStack, animatable, bakedModel, renderType,
                    bufferSource, buffer, partialTick, packedLight, packedOverlay);
            renderer.glowing = false;
        }
    }

    /**
     * Set by WreckGlow and by the lamp layer's callback, and read in renderCubesOfBone to choose
     * the lit path.
     */
    private boolean glowing;

    /** Remember which model and texture are on screen for the baked bones. */
    private String bakedName;
    private net.minecraft.resources.ResourceLocation bakedTexture;

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // Filled before super.render so every bone drawn in this frame uses this entity's model
        // name and texture. The cast holds because the constructor only accepts a Model.
        bakedName = ((Model<T>) getGeoModel()).name(entity);
        bakedTexture = getTextureLocation(entity);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    public WheeledRenderer(EntityRendererProvider.Context context, Model<T> model) {
        super(context, model);
        this.shadowRadius = 2.2f;
        // Layers are added in this order: wreck glow, lamps, then markings.
        addRenderLayer(new WreckGlow<>(this));
        addRenderLayer(new LampLayers<>(this, on -> glowing = on));
        addRenderLayer(new MarkingLayer<>(this));
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, int colour) {
        // Baked drawing is used only outside a glowing pass; a glowing pass always takes the lit
        // path, and GeckoLib's own cube drawing is the fallback when baked models are unavailable.
        if (!glowing && BakedModels.available())
            BakedModels.drawBone(this, bakedName, bone, poseStack, bakedTexture, packedLight);
        else if (glowing)
            LampLayers.renderLit(this, poseStack, bone, buffer, packedLight, packedOverlay, colour);
        else super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
    }

    @Override
    protected void applyRotations(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick, float nativeScale) {
        // whole-body motion: the centre heaves, pitches and rolls
        poseStack.translate(0, entity.heaveOffset(partialTick), 0);
        // rotLerp takes the short way round the circle: from 350 to 10 at partial tick 0.5 it
        // gives 0 rather than 180.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot())));
        poseStack.mulPose(Axis.XP.rotationDegrees(Mth.lerp(partialTick, entity.pitchO, entity.pitch)));
        float roll = Mth.rotLerp(partialTick, entity.rollO, entity.roll);
        // A rolling suspension turns about the mass' height instead of the ground line.
        if (entity.suspension.rolls) {
            // Translating up, rotating, then translating back makes the roll pivot sit massHeight
            // above the origin, for example 1.2 blocks for a mass height of 1.2.
            poseStack.translate(0, entity.suspension.massHeight, 0);
            poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
            poseStack.translate(0, -entity.suspension.massHeight, 0);
        } else poseStack.mulPose(Axis.ZP.rotationDegrees(roll));
    }
}
